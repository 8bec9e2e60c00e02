/*
 * Drives the Audio service directly through its binder under Robolectric, with FakeDevice
 * supplying the microphone level and the waits. bind() makes Audio bindable, binds it, and idles
 * the main looper so the service is stored. It then runs setupAM and setup, and only afterwards
 * starts collecting modes, so the list holds only broadcasts sent after setup. Each test sets
 * options or shadowed system state, starts listening through whenReady, and checks the MODE
 * sequence or what the shadowed vibrator, telephony or audio manager recorded.
 */
package com.alnoro.soundasleep;

import static com.alnoro.soundasleep.FakeDevice.awaitMode;
import static com.alnoro.soundasleep.FakeDevice.microphone;
import static com.alnoro.soundasleep.FakeDevice.whenReady;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Audio's public calls, made as a client that bound the service makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private Application app;
	private Audio audio;
	private List<Integer> modes;

	@Before
	public void bind()
	{
		app = RuntimeEnvironment.getApplication();
		FakeDevice.service(app);
		app.bindService(new Intent(app, Audio.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				audio = ((Audio.MyBinder) service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// Binding delivers onServiceConnected through the main looper, so audio stays null until
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		audio.setupAM();
		audio.setup();
		modes = FakeDevice.modes(app);
	}

	/**
	 * Listens on quiet input until listening has started, then stops.
	 */
	private void listenAndStop()
	{
		microphone(100);
		// Cleared so awaitMode looks only at this run's broadcasts and not at the 99 left by an
		// earlier call.
		modes.clear();
		whenReady(audio::runrun);
		awaitMode(modes, 4);
		audio.stop();
		awaitMode(modes, 99);
	}

	@Test
	public void triggerLevelIsCapped()
	{
		// A level of 90 gives 11574, while 101 is capped to 32766, one below the largest short
		// value.
		audio.setTriggerLevel(90);
		assertEquals(11574, audio.getTriggerLinear());
		audio.setTriggerLevel(101);
		assertEquals(32766, audio.getTriggerLinear());
	}

	@Test
	public void finishedRecordingVibrates()
	{
		audio.setVibrate(true);
		audio.setRecCount(2);
		audio.setTimeout(1);
		microphone(20000);
		whenReady(audio::runrun);
		awaitMode(modes, 5);
		// The buzz cannot trigger the next recording for 2.1 s.
		FakeDevice.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// At 1.5 s the buzz is still within its 2100 ms pattern (500+200+500+400+500). Listening
		// has restarted (4), but no second recording (3) has begun.
		assertEquals(Arrays.asList(4, 3, 5, 4), modes);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] {0, 500, 200, 500, 400, 500}, shadowOf(vibrator).getPattern());
		// Once the buzz is over, loud input starts the second recording, which finishes as MODE 6;
		// with a rec count of 2, listening then ends with 99.
		awaitMode(modes, 99);
		assertEquals(Arrays.asList(4, 3, 5, 4, 3, 6, 99), modes);
	}

	@Test
	public void ringingPhoneHoldsTheTrigger()
	{
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Idling delivers the call-state change on the main looper before listening starts.
		shadowOf(Looper.getMainLooper()).idle();
		microphone(20000);
		whenReady(audio::runrun);
		awaitMode(modes, 4);
		FakeDevice.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Loud input for 500 ms still brings no MODE 3 while the phone rings; after the state goes
		// idle, the same input brings it.
		assertFalse(modes.contains(3));

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		awaitMode(modes, 3);
		audio.stop();
		awaitMode(modes, 99);
	}

	@Test
	public void listeningTakesAudioFocus()
	{
		ShadowAudioManager manager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		audio.setMuteMusic(false);
		listenAndStop();
		// With muting off, listening requests no audio focus at all.
		assertNull(manager.getLastAudioFocusRequest());

		audio.setMuteMusic(true);
		listenAndStop();
		// With resume on, the request is transient; with resume off, it is a full AUDIOFOCUS_GAIN.
		// In both cases the service itself is the listener that onDestroy later abandons.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, manager.getLastAudioFocusRequest().durationHint);
		assertSame(audio, manager.getLastAudioFocusRequest().listener);

		audio.setResumeMusic(false);
		listenAndStop();
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, manager.getLastAudioFocusRequest().durationHint);

		audio.onDestroy();
		assertSame(audio, manager.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void musicVolumeMovesOneStep()
	{
		AudioManager manager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting from 5, one step up gives 6 and two steps down give 4.
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		audio.musicVolumeUp();
		assertEquals(6, manager.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.musicVolumeDown();
		audio.musicVolumeDown();
		assertEquals(4, manager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
