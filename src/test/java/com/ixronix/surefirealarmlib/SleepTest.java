/*
 * Drives the sleep-timer screen through Robolectric. Each test opens the frame activity, clicks
 * its Sleep tab and builds the sleep activity from the intent that click recorded. Tests act
 * through click handlers and check the displayed text, the stored general settings and the static
 * state of the audio service. Time-driven behaviour is tested by advancing the main looper clock
 * with idle and then running the scheduled timer task by hand, so a fade or stop happens at a
 * chosen moment. tearDown presses stop if the static playing flag is still set, then destroys the
 * sleep activity before the frame.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixronix.surefirealarmlib.AlarmServiceNot.GetAudioMode;
import com.ixronix.surefirealarmlib.Settings.GeneralT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The sleep tab, opened from the frame's Sleep button. The app's package is instrumented so
 * that its System.currentTimeMillis is Robolectric's clock, which idleFor advances. java.util.Timer
 * tasks run on their own threads in real time, so a test runs the task the code scheduled itself
 * (as its Timer would) and then idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {

	/**
	 * Kept so tearDown can destroy the frame after the sleep activity it started.
	 */
	ActivityController<IntroActivity> intro;
	ActivityController<SleepActivity> controller;
	SleepActivity sleep;

	@Before
	public void setUp() {
		// Statics survive between tests, so this resets them and fixes the clock before any
		// activity reads them.
		TestApp.fresh();
		intro = Robolectric.buildActivity(IntroActivity.class).setup();
		// The click starts nothing in Robolectric; it only records the intent, which the next line
		// consumes.
		intro.get().findViewById(R.id.mainMenuTab1).performClick();
		// Building from the recorded intent gives the sleep activity whatever extras the frame put
		// on it.
		controller = Robolectric.buildActivity(SleepActivity.class, shadowOf(intro.get()).getNextStartedActivity()).setup();
		// Gives the sleep window focus, as a user would see it, before the first idle runs the
		// posted work.
		controller.windowFocusChanged(true);
		sleep = controller.get();
		// Duration.ZERO runs only tasks already due, such as those posted during creation, without
		// moving the clock.
		idle(Duration.ZERO);
	}

	@After
	public void tearDown() {
		// Stopping through the button releases the service's players the same way a user would,
		// before the activities go.
		if (SleepActivity.isPlaying)
			sleep.bPlay.performClick();
		controller.pause().stop().destroy();
		intro.pause().stop().destroy();
	}

	static void idle(Duration d) {
		// idleFor moves the looper clock forward by d and runs every task that falls due within
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	String text(int id) {
		return ((TextView) sleep.findViewById(id)).getText().toString();
	}

	String general(GeneralT t) {
		// The enum's ordinal indexes the Settings.general key array; the result is the stored
		// string, such as "45".
		return IntroActivity.settings.generalSettings.getPairValue(Settings.general[t.ordinal()]);
	}

	/** What the screen's 6-second refresh shows now. */
	void refresh() {
		// Runs on the test thread, because the Timer thread would fire in real time; idling
		// afterwards runs the UI work it posted.
		sleep.updateTimerTask.run();
		idle(Duration.ZERO);
	}

	@Test
	public void minutesCycleOnlyWhileStopped() {
		assertEquals("30", text(R.id.textViewMinutes));
		String shown = "";
		for (int i = 0; i < 8; i++) {
			sleep.tvMinutes.performClick();
			shown += text(R.id.textViewMinutes) + " ";
		}
		// Eight clicks from 30 visit each of the eight options once and wrap back to 30.
		assertEquals("45 60 90 5 10 15 20 30 ", shown);
		// The remaining-minutes label also advances the choice: from 30 it moves to 45, and that
		// is written to sleepTime.
		sleep.tvMinutesRemaining.performClick();
		assertEquals("45", general(GeneralT.sleepTime));

		sleep.bPlay.performClick();
		// While playing, the click is ignored, so the stored 45 is unchanged.
		sleep.tvMinutes.performClick();
		assertEquals("45", general(GeneralT.sleepTime));
	}

	@Test
	public void playShowsStopAndRemainingThenStopStops() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("Play Ambient", sleep.bPlay.getText().toString());
		sleep.bPlay.performClick();
		idle(Duration.ZERO);
		assertTrue(SleepActivity.isPlaying);
		assertEquals(GetAudioMode.sleep, AlarmServiceNot.currState);
		assertTrue(IntroActivity.alarmService.mediaPlayer.isPlaying());
		assertEquals("Stop Ambient", sleep.bPlay.getText().toString());
		assertEquals(IntroActivity.PlaybackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The default is 30 minutes, so 10 minutes on the refresh shows 20 left and relabels the
		// caption.
		idle(Duration.ofMinutes(10));
		refresh();
		assertEquals("20", text(R.id.textViewMinutes));
		assertEquals("Min. Remaining", text(R.id.textViewMinutesRemaining));
		assertEquals("Playing All Ambient Sounds (touch for next)", text(R.id.textViewSleepSongName));

		sleep.bPlay.performClick();
		assertFalse(SleepActivity.isPlaying);
		assertEquals(GetAudioMode.stopped, AlarmServiceNot.currState);
		assertNull(IntroActivity.alarmService.mediaPlayer);
		assertEquals("Play Ambient", sleep.bPlay.getText().toString());
		// After stopping, the display returns to the stored 30, not to the remaining count.
		assertEquals("30", text(R.id.textViewMinutes));
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void fadesOverLastQuarterAndStopsAtEnd() {
		sleep.bPlay.performClick();
		AlarmServiceNot service = IntroActivity.alarmService;
		MediaPlayer mp1 = service.mediaPlayer, mp2 = service.mediaPlayer2;

		// The last quarter of 30 minutes starts at 22:30, so at 22:00 the fade task leaves full
		// volume.
		idle(Duration.ofMinutes(22)); // before the last quarter of 30 minutes
		service.fadeTimerTask.run();
		idle(Duration.ZERO);
		assertEquals(1f, shadowOf(mp1).getLeftVolume(), 0.001f);

		// 22:00 plus 4:15 is 26:15, which is 3:45 into the 7:30 fade, so both players sit at half
		// volume.
		idle(Duration.ofSeconds(4 * 60 + 15)); // 26:15, half way through the fade
		service.fadeTimerTask.run();
		idle(Duration.ZERO);
		assertEquals(0.5f, shadowOf(mp1).getLeftVolume(), 0.001f);
		assertEquals(0.5f, shadowOf(mp2).getLeftVolume(), 0.001f);

		// 26:15 plus 3:45 reaches 30:00, where the off task stops playback and releases the
		// player.
		idle(Duration.ofSeconds(3 * 60 + 45)); // the end
		service.offTimerTask.run();
		idle(Duration.ZERO);
		assertFalse(SleepActivity.isPlaying);
		assertEquals(GetAudioMode.stopped, AlarmServiceNot.currState);
		assertNull(service.mediaPlayer);
		assertEquals("Play Ambient", sleep.bPlay.getText().toString());
	}

	@Test
	public void randomizeStoredSkipAndPickPlays() {
		// Each click toggles the box and stores "On" or "Off" at once.
		sleep.cbRandomize.performClick();
		assertEquals("On", general(GeneralT.sleepRandomize));
		sleep.cbRandomize.performClick();
		assertEquals("Off", general(GeneralT.sleepRandomize));

		sleep.bPlay.performClick();
		// With randomize off, play stores sound index 12.
		assertEquals("12", general(GeneralT.sleepLastIndex));
		MediaPlayer first = IntroActivity.alarmService.mediaPlayer;
		// Touching the song name moves to the next index, 13, and builds a new MediaPlayer.
		sleep.tvSong.performClick();
		assertEquals("13", general(GeneralT.sleepLastIndex));
		assertNotSame(first, IntroActivity.alarmService.mediaPlayer);
		sleep.bPlay.performClick();

		sleep.cbRandomize.performClick(); // a pick plays the picked sound, randomized or not
		sleep.bMusic.performClick();
		AudioPicker picker = sleep.audioPicker;
		// List position 0 opens the ambient library, and the pick at position 5 is stored as index
		// 4, one less than the position.
		picker.musiclist.performItemClick(null, 0, 0); // Ambient Sounds Library
		picker.musiclist.performItemClick(null, 5, 5);
		assertTrue(SleepActivity.isPlaying);
		assertEquals(GetAudioMode.sleep, AlarmServiceNot.currState);
		assertEquals("4", general(GeneralT.sleepLastIndex));
		assertEquals("All Ambient Sounds", general(GeneralT.sleepAudioName));
	}
}
