/*
 * Drives Radio.LoadStation with a station that lists local paths, checking that it tries the
 * sources in order, skips those that throw or are refused, waits on one that is still preparing,
 * and moves on when the player reports an error. load() builds a Radio and a RadioReturn that
 * records each callback in calls, runs the task, waits for its result, then idles the main looper
 * so the work it posts runs. The tests then read calls, the player's data source and the loading
 * dialog.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Radio.LoadStation against sources on this machine only. The media shadow decides per
 * source: "ok" opens, "stall" is still preparing until the test fails or answers it, "unknown" is
 * refused (IllegalArgumentException) and "broken" throws an IOException.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	private Activity activity;
	/**
	 * Paths in the activity's files directory; the shadow matches them by data source, so the
	 * files need not exist.
	 */
	private String ok, stall, unknown, broken;
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		TestApp.fresh();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		String dir = activity.getFilesDir().getPath();
		ok = dir + "/ok.mp3";
		stall = dir + "/stall.mp3";
		unknown = dir + "/unknown.mp3";
		broken = dir + "/broken.mp3";
		// MediaInfo gives a 1000 ms duration; a preparation delay of 0 prepares at once, -1 never
		// prepares by itself.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(toDataSource(ok)) ? new ShadowMediaPlayer.MediaInfo(1000, 0)
				: ds.equals(toDataSource(stall)) ? new ShadowMediaPlayer.MediaInfo(1000, -1) : null);
		ShadowMediaPlayer.addException(toDataSource(broken), new IOException("no stream"));
	}

	private MediaPlayer load(String... files) throws Exception {
		MediaPlayer player = new MediaPlayer();
		// As on a device: a source can only be set on an idle player.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		Radio radio = new Radio();
		radio.setContext(activity);
		Radio.RadioReturn radioReturn = new Radio.RadioReturn() {
			public void started() { calls.add("started"); }
			public void canceled(boolean error) { calls.add("canceled " + error); }
			public void finished(Radio.StationError stationError) { calls.add("finished"); }
		};
		// LoadStation and LoadStationData are inner classes, so they are made from this Radio.
		Radio.LoadStation task = radio.new LoadStation();
		task.execute(radio.new LoadStationData(radioReturn, player, new Radio.RadioStation("Test", "Local", files), activity,
				() -> calls.add("prepared")));
		// The task returns noError even when every source fails; failure is reported only through
		// the canceled callback.
		assertEquals(Radio.StationError.noError, task.get(10, TimeUnit.SECONDS));
		// Runs what the task posted to the main thread, such as closing the dialog and the
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	@Test
	public void fallsBackThroughTheListAndPlaysTheFirstSourceThatOpens() throws Exception {
		// The broken and unknown sources fail at once, so the player settles on the stalled one
		// with the dialog up and no callback yet.
		MediaPlayer player = load(broken, unknown, stall, ok);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals(toDataSource(stall), shadowOf(player).getDataSource());
		assertEquals(Arrays.asList(), calls);

		// An error on the stalled source moves on to ok; "prepared" is reported before "started"
		// and the dialog closes.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("prepared", "started"), calls);
		assertEquals(toDataSource(ok), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertFalse(loading.isShowing());
	}

	@Test
	public void reportsAnErrorWhenAllFailAndNoErrorOnAUserCancel() throws Exception {
		// Both sources fail before any prepares, so canceled is called with true and the dialog is
		// closed.
		load(unknown, broken);
		assertEquals(Arrays.asList("canceled true"), calls);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		calls.clear();
		// The stalled source is the last one, so its error ends the list with the same error
		// report.
		MediaPlayer player = load(broken, stall);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("canceled true"), calls);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The user backs out while the first source is preparing: nothing starts or is tried later.
		calls.clear();
		player = load(stall, ok);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("canceled false"), calls);
		// A late prepare or error after the cancel starts nothing and tries no further source.
		shadowOf(player).invokePreparedListener();
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("canceled false"), calls);
		assertFalse(player.isPlaying());
		assertEquals(toDataSource(stall), shadowOf(player).getDataSource());
	}
}
