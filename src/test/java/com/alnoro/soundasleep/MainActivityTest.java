/*
 * Runs MainActivity the way the launcher starts it, against an Audio service that FakeDevice has
 * registered for binding, and checks what its buttons and status line do. launch() resolves the
 * launch intent, checks that it names MainActivity, creates the activity through setup(), and
 * idles the main looper so the service connects. Buttons are found by their text in the window,
 * and click() retries through whenReady until the service is bound and ready. Tests watch the
 * collected MODE sequence, the status text, and the shadowed recorder and player states, one of
 * them read through reflection on a private field.
 */
package com.alnoro.soundasleep;

import static com.alnoro.soundasleep.FakeDevice.awaitMode;
import static com.alnoro.soundasleep.FakeDevice.microphone;
import static com.alnoro.soundasleep.FakeDevice.whenReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private Audio audio;
	private List<Integer> modes;
	/**
	 * Kept so a test can destroy the activity and check what onDestroy released.
	 */
	private ActivityController<? extends Activity> launched;
	private MainActivity activity;

	/**
	 * Starts the activity that the launcher starts, and lets it bind Audio.
	 */
	@Before
	@SuppressWarnings("unchecked")
	public void launch() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		audio = FakeDevice.service(app);
		modes = FakeDevice.modes(app);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Loaded by the name in the manifest's launch intent, so the test follows whatever
		// activity the launcher actually starts.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		launched = Robolectric.buildActivity(launcher, intent).setup();
		activity = (MainActivity) launched.get();
		// Delivers the binding, so onServiceConnected has set up the service before any click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<View> viewsWithText(String text)
	{
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	private void click(String text)
	{
		// Until the service is stored and its handler exists, a click throws NullPointerException;
		// whenReady retries every 10 ms, up to 200 times, before rethrowing.
		whenReady(() -> viewsWithText(text).get(0).performClick());
	}

	@Test
	public void start()
	{
		microphone(100);
		click("Listen");
		awaitMode(modes, 4);
		// With amplitude 100, the status after listening starts reads LEVEL 0 and COUNT 90.
		assertEquals("MODE 4 LEVEL 0 COUNT 90 ERROR_CODE 0", ((TextView) viewsWithText("MODE").get(0)).getText().toString());
		click("Stop");
		awaitMode(modes, 99);
	}

	@Test
	public void listenRecordsUntilRecCount()
	{
		audio.setRecCount(2);
		audio.setTimeout(1);
		microphone(20000);
		click("Listen");
		awaitMode(modes, 99);
		// With rec count 2, timeout 1 and loud input, two recordings finish as MODE 5 and 6, then
		// listening ends with 99.
		assertEquals(Arrays.asList(4, 3, 5, 4, 3, 6, 99), modes);
	}

	@Test
	public void stopEndsListening() throws Exception
	{
		microphone(100);
		click("Listen");
		awaitMode(modes, 4);
		click("Stop");
		awaitMode(modes, 99);
		// Quiet input never reaches MODE 3, so this stop ends listening with no recording made.
		assertFalse(modes.contains(3));

		// Stop during a recording finishes and releases it.
		microphone(20000);
		modes.clear();
		click("Listen");
		awaitMode(modes, 3);
		click("Stop");
		awaitMode(modes, 99);
		// mRecorder is private, so it is read through reflection to check its shadow state.
		Field recording = Audio.class.getDeclaredField("mRecorder");
		recording.setAccessible(true);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf((MediaRecorder) recording.get(audio)).getState());
	}

	@Test
	public void calibrateGivesTheMeanAmplitude()
	{
		microphone(300);
		click("Calibrate");
		awaitMode(modes, 2);
		assertEquals(1, (int) modes.get(0));
		// A constant amplitude of 300 reads back as LEVEL 299 with COUNT 300, and the
		// calibration's first broadcast is MODE 1.
		assertEquals("MODE 2 LEVEL 299 COUNT 300 ERROR_CODE 0", ((TextView) viewsWithText("MODE").get(0)).getText().toString());
	}

	@Test
	public void playShowsTheNewestRecording()
	{
		// Every data source reports a 1000 ms duration with no preparation delay, so players can
		// be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audio.setRecCount(1);
		audio.setTimeout(1);
		microphone(20000);
		click("Listen");
		awaitMode(modes, 99);
		click("Play");
		ShadowMediaPlayer first = shadowOf(audio.getPlayer(0));
		click("Play");
		// The second Play released the first player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, first.getState());

		ShadowMediaPlayer player = shadowOf(audio.getPlayer(0));
		// Recording index 0 is stored as file number 1.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundAsleep/SoundAsleep1.3gp";
		assertEquals(DataSource.toDataSource(path), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(activity.controller.isShowing());
		// The controller's pause button asks playerControl whether the player is playing.
		activity.controller.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

		launched.destroy();
		// Destroying the activity makes the service flush its players, so the playing one ends.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
}
