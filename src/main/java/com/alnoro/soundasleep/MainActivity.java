/*
 * Builds a one-column screen with a status line and four buttons, binds the Audio service, and
 * turns its LEVEL_UPDATE broadcasts into status text. The service connection stores the service in
 * audio, which the button lambdas and play() then use. The receiver records the newest finished
 * recording, which play() reads. onCreate registers the receiver before binding; onDestroy
 * unregisters it, flushes the service's players and recorders, then unbinds.
 */
package com.alnoro.soundasleep;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

/**
 * The launcher. Binds Audio, shows its LEVEL_UPDATE broadcasts, and starts calibration, listening
 * and playback of the newest recording.
 */
public class MainActivity extends Activity {
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, which is why
	 * onDestroy checks it before flushing.
	 */
	private Audio audio = null;
	private TextView status;
	private LinearLayout layout;
	/**
	 * Package-visible so tests can reach the shown controller; each play() replaces it with a new
	 * one.
	 */
	MediaController controller = null;
	/**
	 * Index of the newest finished recording, -1 before the first.
	 */
	private int newest = -1;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cast requires the binder to be an Audio.MyBinder; any other binder throws
			// ClassCastException here.
			audio = ((Audio.MyBinder) service).getService();
			// setupAM runs before setup, and players are then prepared for as many recordings as
			// the service's rec count; AudioTest makes the same two setup calls after binding.
			audio.setupAM();
			audio.setup();
			audio.preparePlayers(audio.getRecCount());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audio = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int mode = intent.getIntExtra(Audio.MODE, 0);
			// MODE 5+n: recording n is finished.
			if (mode >= 5 && mode < 99)
			{
				// Example: MODE 6 sets newest to 1, while 99 and any mode below 5 leave it
				// unchanged.
				newest = mode - 5;
			}
			// Each broadcast replaces the whole line, with 0 for any missing extra, e.g. "MODE 4
			// LEVEL 0 COUNT 90 ERROR_CODE 0".
			status.setText("MODE " + mode + " LEVEL " + intent.getIntExtra(Audio.LEVEL, 0)
					+ " COUNT " + intent.getIntExtra(Audio.COUNT, 0)
					+ " ERROR_CODE " + intent.getIntExtra(Audio.ERROR_CODE, 0));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		layout.addView(status);
		// Each lambda reads audio when clicked, not now, so it uses whatever service the
		// connection has stored by then.
		addButton("Calibrate", v -> audio.runrun_cal());
		addButton("Listen", v -> audio.runrun());
		addButton("Stop", v -> audio.stop());
		addButton("Play", v -> play());
		setContentView(layout);

		// Registered before binding, so the receiver is in place by the time the service is
		// connected.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(Audio.LEVEL_UPDATE));
		bindService(new Intent(this, Audio.class), connection, Context.BIND_AUTO_CREATE);
	}

	private void addButton(String text, View.OnClickListener listener)
	{
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		layout.addView(button);
	}

	private void play()
	{
		// Before any recording has finished there is nothing to play.
		if (newest < 0)
		{
			return;
		}
		// preparePlayer() makes a new player, so the one from an earlier Play would keep playing.
		MediaPlayer previous = audio.getPlayer(newest);
		if (previous != null)
		{
			previous.release();
		}
		audio.preparePlayer(newest);
		controller = new MediaController(this);
		// The player is fetched again after preparePlayer, so the controller drives the new player
		// and not the one just released.
		controller.setMediaPlayer(new playerControl(audio.getPlayer(newest)));
		controller.setAnchorView(layout);
		controller.show();
		audio.play(newest);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered first, so no later broadcast writes to status while the activity is torn
		// down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (audio != null)
		{
			audio.flushPlayersAndRecorders();
		}
		unbindService(connection);
		super.onDestroy();
	}
}
