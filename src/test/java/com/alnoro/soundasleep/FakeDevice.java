package com.alnoro.soundasleep;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's part in the tests: a microphone of one constant amplitude, and the waits for
 * Audio's own looper thread.
 */
final class FakeDevice {
	/**
	 * The system's part in binding: creates Audio and hands its binder to whoever binds it.
	 */
	static Audio service(Application app)
	{
		Audio audio = Robolectric.setupService(Audio.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Audio.class), audio.onBind(null));
		return audio;
	}

	static void microphone(int level)
	{
		short amplitude = (short) level;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
			{
				// A real microphone blocks until the buffer is full.
				sleep(5);
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, amplitude);
				return sizeInShorts;
			}
		});
	}

	/**
	 * Collects the MODE of each LEVEL_UPDATE broadcast, in the order they arrive.
	 */
	static List<Integer> modes(Context context)
	{
		List<Integer> modes = new ArrayList<>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent)
			{
				modes.add(intent.getIntExtra(Audio.MODE, 0));
			}
		}, new IntentFilter(Audio.LEVEL_UPDATE));
		return modes;
	}

	static void awaitMode(List<Integer> modes, int mode)
	{
		for (int i = 0; i < 3000 && !modes.contains(mode); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		if (!modes.contains(mode))
		{
			fail("no MODE " + mode + " in " + modes);
		}
	}

	/**
	 * Audio's handler exists only once its thread has started its looper, a moment after setup().
	 */
	static void whenReady(Runnable start)
	{
		for (int i = 0; ; i++)
		{
			try
			{
				start.run();
				return;
			} catch (NullPointerException e)
			{
				if (i == 200)
				{
					throw e;
				}
				sleep(10);
			}
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}
}
