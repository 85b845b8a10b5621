/*
 * Runs the ringing flow end to end through the broadcasts that AlarmMaster schedules. Tests set
 * style pairs, add an alarm with alarm(), then call fire(), which moves SystemClock to the
 * scheduled trigger, fires it through the AlarmManager shadow and returns the activity it starts;
 * open() builds that activity. The static app and s are set again by start() before each test, and
 * s is the app's own settings object, so the helpers' writes are what the app reads. The tests
 * cover pre-alarm and alarm states, sound fallbacks, song lists, snoozes, shake, slide, the off
 * timer, clean-up at start, volume keys and the backup sound.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.*;
import static com.ixronix.surefirealarmlib.TestApp.now;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixronix.surefirealarmlib.Settings.AlarmTypeT;
import com.ixronix.surefirealarmlib.Settings.AlarmsT;
import com.ixronix.surefirealarmlib.Settings.ScalesT;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The ringing flow from the broadcast that AlarmMaster schedules. Every test starts on Wednesday
 * 12 June 2024, 09:00 local time (TestApp.fresh).
 */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {
	/**
	 * Static so the static helpers can use them; start() sets them again for every test.
	 */
	static Application app;
	static Settings s;

	@Before
	public void setUp() {
		start();
	}

	static void start() {
		TestApp.fresh();
		app = RuntimeEnvironment.getApplication();
		IntroActivity.initializeApp(app, false, true, true);
		// The same object the app uses, not a copy, so writes through s are seen by AlarmMaster
		// and the screens.
		s = IntroActivity.settings;
	}

	static void set(int n, AlarmsT pair, String value) {
		s.alarmSettings[n].setPair(Settings.alarms[pair.ordinal()], value);
	}

	static void style(int style, ScalesT pair, String value) {
		s.scaleSettings[style - 1].setPair(Settings.scales[pair.ordinal()], value);
	}

	/** Adds an alarm as the alarms tab stores it, due minutes from now with a 1-based style, and turns it on. */
	static int alarm(AlarmTypeT type, int minutes, int style) {
		// newAlarm adds the alarm in the last slot, at index maxAlarms - 1.
		AlarmMaster.newAlarm(app, s);
		int n = Settings.maxAlarms - 1;
		Calendar c = Calendar.getInstance();
		// The time is stored in 12-hour form: Calendar.HOUR gives 0 for twelve, which becomes 12,
		// e.g. 09:30 is 9, 30, AM; the month is stored 1-based.
		c.setTimeInMillis(now() + minutes * 60000L);
		set(n, AlarmsT.alarmType, Settings.alarmType[type.ordinal()]);
		set(n, AlarmsT.hour, String.valueOf(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)));
		set(n, AlarmsT.minute, String.valueOf(c.get(Calendar.MINUTE)));
		set(n, AlarmsT.amPm, Settings.amPm[c.get(Calendar.AM_PM)]);
		set(n, AlarmsT.month, String.valueOf(c.get(Calendar.MONTH) + 1));
		set(n, AlarmsT.day, String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
		set(n, AlarmsT.quickMinutes, String.valueOf(minutes));
		set(n, AlarmsT.scaleNum, String.valueOf(style));
		set(n, AlarmsT.lastDisableTime, String.valueOf(now()));
		set(n, AlarmsT.onOff, Settings.onOff[Settings.OnOffT.on.ordinal()]);
		// Scheduling comes after the alarm is turned on, so the new alarm is counted.
		AlarmMaster.scheduleNextAlarm(app, s);
		return n;
	}

	static ShadowAlarmManager.ScheduledAlarm next() {
		return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the clock to the scheduled broadcast, fires it and returns the screen it starts. */
	static Intent fire() {
		ShadowAlarmManager.ScheduledAlarm a = next();
		// The clock is moved first, so the receiver sees the trigger time as now.
		SystemClock.setCurrentTimeMillis(a.triggerAtTime);
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(a);
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	static PreAlarmActivity open(Intent i) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// The started class is read from the intent, so the same helper builds any of the screens.
		PreAlarmActivity a = (PreAlarmActivity) Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	static PreAlarmActivity ring(Class<?> screen) throws Exception {
		Intent i = fire();
		// Checks which screen the broadcast chose before building it.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return open(i);
	}

	static void slide(PreAlarmActivity a) {
		View slider = a.findViewById(R.id.imageViewSlider);
		// A move of 5000 px is far past the slider's end, so it counts as a full slide.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, 0, 0));
		idle();
	}

	/** Waits for work that the app's java.util.Timer threads post to the main looper. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about five seconds, idling each round so work posted by the
		// timers runs.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static MediaPlayer player() {
		return IntroActivity.alarmService.mediaPlayer;
	}

	static int alarmStream() {
		return app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM);
	}

	@Test
	public void broadcastOpensPreAlarmThenAlarmWithStyleSound() throws Exception {
		style(3, ScalesT.alarmVolume, Settings.alertVolume[Settings.AlertVolumeT.medium.ordinal()]);
		style(3, ScalesT.alarmFade, Settings.alertFadeIn[Settings.AlertFadeInT.sec5.ordinal()]);
		style(3, ScalesT.alarmVibePulse, Settings.alertVibrateType[Settings.AlertVibrateTypeT.shortPulse.ordinal()]);
		alarm(AlarmTypeT.daily, 30, 3);

		// Style 3's first broadcast opens the pre-alarm; the second opens the alarm screen.
		ring(PreAlarmActivity.class);
		assertEquals(AlarmServiceNot.GetAudioMode.preAlarm, AlarmServiceNot.currState);
		assertTrue(player().isPlaying());

		PreAlarmActivity a = ring(AlarmActivity1.class);
		assertEquals(AlarmServiceNot.GetAudioMode.alarm, AlarmServiceNot.currState);
		assertTrue(player().isPlaying());
		// The fade starts close to silent and, about six seconds on, reaches 0.32 for Medium; the
		// steps come from a Timer thread, hence await.
		assertTrue(shadowOf(player()).getLeftVolume() < 0.05f);
		// The short pulse vibrates as 150 ms, 300 ms.
		assertArrayEquals(new long[] { 150, 300 }, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		await(() -> Math.abs(shadowOf(player()).getLeftVolume() - 0.32f) < 0.001f);
	}

	@Test
	public void soundThatCannotOpenFallsBackToBackupTone() throws Exception {
		style(1, ScalesT.alarmAudioType, AudioPicker.sortType[AudioPicker.SortTypeT.all_songs.ordinal()]);
		style(1, ScalesT.alarmFile, "/sdcard/Music/gone.mp3");
		// Opening the file throws, so the alarm shows a toast and plays a looping backup tone
		// instead.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/gone.mp3"), new IOException("gone"));
		alarm(AlarmTypeT.daily, 30, 1);

		ring(AlarmActivity1.class);
		assertEquals("Error playing file.  Make Sure SD card is inserted", ShadowToast.getTextOfLatestToast());
		assertTrue(player().isPlaying());
		assertTrue(player().isLooping());
	}

	@Test
	public void songListReadBackFromSettingsPlaysSongAfterSong() throws Exception {
		// Registers the test provider under the "media" authority, so the song query reads its
		// rows.
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		Robolectric.buildContentProvider(AudioPickerTest.Media.class).create(info);
		style(1, ScalesT.alarmAudioType, AudioPicker.sortType[AudioPicker.SortTypeT.all_songs.ordinal()]);
		// a list leaves the file empty; read back from storage it is not the literal ""
		style(1, ScalesT.alarmFile, new String(""));
		// The style has a song list, so the player starts on one of the provider's songs.
		alarm(AlarmTypeT.daily, 30, 1);
		ring(AlarmActivity1.class);
		MediaPlayer first = player();
		assertTrue(first.isPlaying());
		List<DataSource> songs = Arrays.asList(DataSource.toDataSource("/sdcard/song.mp3"), DataSource.toDataSource("/sdcard/tune.mp3"));
		assertTrue(songs.contains(shadowOf(first).getDataSource()));
		// A finished song leads to a new player on another song from the list.
		shadowOf(first).invokeCompletionListener();
		idle();
		assertNotSame(first, player());
		assertTrue(player().isPlaying());
		assertTrue(songs.contains(shadowOf(player()).getDataSource()));
	}

	@Test
	public void snoozeButtonCountsDownProgressivelyToTheLimit() throws Exception {
		int n = alarm(AlarmTypeT.daily, 30, 3);
		ring(PreAlarmActivity.class);
		PreAlarmActivity a = ring(AlarmActivity1.class);
		// Each gap is three quarters of the one before: 600000 ms (10 minutes), then 450000, then
		// 337500; the next broadcast is that gap plus one second after now.
		long[] gaps = { 600000, 450000, 337500 };
		String[] texts = { "3 Snoozes Left", "2 Snoozes Left", "Last Snooze" };
		for (int i = 0; i < 3; i++) {
			assertEquals(texts[i], a.helper.bSnooze.getText().toString());
			a.helper.bSnooze.performClick();
			assertEquals(now() + gaps[i] + 1000, next().triggerAtTime);
			// A snooze opens the off screen, AlarmActivity2.
			Intent off = shadowOf(app).getNextStartedActivity();
			assertEquals(AlarmActivity2.class.getName(), off.getComponent().getClassName());
			if (i == 0) {
				PreAlarmActivity offScreen = open(off);
				assertEquals(View.INVISIBLE, offScreen.helper.bSnooze.getVisibility());
				// the style keeps the pre-alarm tone between snoozes
				assertEquals(AlarmServiceNot.GetAudioMode.preAlarm, AlarmServiceNot.currState);
				await(() -> offScreen.helper.tvNext2.getText().length() > 0);
				assertTrue(offScreen.helper.tvNext2.getText().toString().matches("\\(Alarm rings again in 10(\\.0)? Minutes\\)"));
			}
			a = ring(AlarmActivity1.class);
			assertEquals(AlarmServiceNot.GetAudioMode.alarm, AlarmServiceNot.currState);
		}
		// After three snoozes the button is hidden and the count of used snoozes stored is 3.
		assertEquals(View.INVISIBLE, a.helper.bSnooze.getVisibility());
		assertEquals("3", s.alarmSettings[n].getPairValue(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()]));
	}

	@Test
	public void shakeSnoozes() throws Exception {
		SensorManager sm = app.getSystemService(SensorManager.class);
		// The sensor must be added first, or there is no accelerometer to listen to.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		style(1, ScalesT.snoozeType, Settings.snoozeType[Settings.SnoozeTypeT.shake.ordinal()]);
		int n = alarm(AlarmTypeT.daily, 30, 1);
		PreAlarmActivity a = ring(AlarmActivity1.class);
		assertEquals("Shake to Snooze", a.helper.bSnooze.getText().toString());
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Five still readings, then one with x = 6, make one shake, which snoozes and unregisters
		// the listener.
		for (float x : new float[] { 0, 0, 0, 0, 0, 6 })
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { x, 0, 9.8f }).build());
		assertEquals("1", s.alarmSettings[n].getPairValue(Settings.alarms[AlarmsT.lastSnoozeUsed.ordinal()]));
		assertFalse(shadowOf(sm).hasListener(a.helper));
		assertEquals(AlarmActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void preAlarmSilence() throws Exception {
		alarm(AlarmTypeT.daily, 30, 3);
		PreAlarmActivity a = ring(PreAlarmActivity.class);
		// Pressing snooze during style 3's pre-alarm silences it until the alarm itself rings.
		a.helper.bSnooze.performClick();
		open(shadowOf(app).getNextStartedActivity());
		assertEquals(AlarmServiceNot.GetAudioMode.stopped, AlarmServiceNot.currState);
		ring(AlarmActivity1.class);
		assertTrue(player().isPlaying());
	}

	@Test
	public void preAlarmSkip() throws Exception {
		// With challenges off, a slide on the pre-alarm skips this ring, so the next broadcast is
		// a day later, within a second.
		style(3, ScalesT.challengeEnabled, Settings.challengeEnabled[Settings.ChallengeEnabledT.off.ordinal()]);
		alarm(AlarmTypeT.daily, 30, 3);
		long preAlarmBroadcast = next().triggerAtTime;
		PreAlarmActivity a = ring(PreAlarmActivity.class);
		slide(a);
		assertTrue(a.isFinishing());
		assertEquals(AlarmServiceNot.GetAudioMode.stopped, AlarmServiceNot.currState);
		assertEquals(preAlarmBroadcast + 24 * 3600000L, next().triggerAtTime, 1000);
	}

	@Test
	public void slideDismissesOrOpensTheChallenge() throws Exception {
		// The one-time alarm, due at 10 minutes with style 1, rings first; the daily one uses
		// style 4 with no pre-alarm.
		int once = alarm(AlarmTypeT.oneTime, 10, 1);
		style(4, ScalesT.preAlarmVolume, Settings.preAlarmVolume[Settings.PreAlarmVolumeT.noPreAlarm.ordinal()]);
		alarm(AlarmTypeT.daily, 30, 4);

		PreAlarmActivity a = ring(AlarmActivity1.class);
		slide(a);
		assertTrue(a.isFinishing());
		assertFalse(AlarmMaster.alarmActivityShouldBeRunning);
		assertEquals("Off", s.alarmSettings[once].getPairValue(Settings.alarms[AlarmsT.onOff.ordinal()]));
		// The slide turns the one-time alarm off and counts one disable.
		assertEquals("1", s.generalSettings.getPairValue(Settings.general[Settings.GeneralT.numAlarmDisablesHit.ordinal()]));
		// Six minutes after the dismiss the player has been released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		assertNull(player());

		a = ring(AlarmActivity1.class);
		// Style 4's disable button reads "(Challenge)", so a slide opens the challenge screen
		// instead of dismissing.
		assertEquals("(Challenge)", a.helper.bDisable.getText().toString());
		slide(a);
		assertTrue(a.isFinishing());
		assertEquals(ChallengeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alarmEndsAfterItsDurationToTheOffScreen() throws Exception {
		alarm(AlarmTypeT.daily, 30, 1);
		long alarmBroadcast = next().triggerAtTime;
		ring(AlarmActivity1.class);
		// the style's 10 minutes are up: the off timer (a java.util.Timer, on the wall clock) fires
		IntroActivity.alarmService.offTimerTask.run();
		idle();
		Intent off = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity2.class.getName(), off.getComponent().getClassName());
		assertEquals(AlarmServiceNot.GetAudioMode.stopped, AlarmServiceNot.currState);
		// The off timer ends this ring, so the next broadcast is a day after this one, within a
		// second.
		assertEquals(alarmBroadcast + 24 * 3600000L, next().triggerAtTime, 1000);

		PreAlarmActivity a = open(off);
		// The off screen does not keep the screen on.
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		await(() -> a.helper.tvNext2.getText().toString().startsWith("(Alarm rings again in"));
		slide(a);
		assertTrue(a.isFinishing());
		assertFalse(AlarmMaster.alarmActivityShouldBeRunning);
	}

	@Test
	public void pastAlarmsOffAtStartWhileADueOneStillRings() throws Exception {
		int once = alarm(AlarmTypeT.oneTime, 10, 1);
		int quick = alarm(AlarmTypeT.quick, 5, 1);
		int later = alarm(AlarmTypeT.oneTime, 120, 1);
		// Thirty minutes on, past the 10- and 5-minute alarms but not the 120-minute one.
		SystemClock.setCurrentTimeMillis(now() + 30 * 60000L);
		TestApp.fresh();
		// Starting IntroActivity turns off the alarms whose times have passed and keeps the later
		// one on.
		Robolectric.buildActivity(IntroActivity.class).setup();
		s = IntroActivity.settings;
		String onOff = Settings.alarms[AlarmsT.onOff.ordinal()];
		assertEquals("Off", s.alarmSettings[once].getPairValue(onOff));
		assertEquals("Off", s.alarmSettings[quick].getPairValue(onOff));
		assertEquals("On", s.alarmSettings[later].getPairValue(onOff));

		TestApp.fresh();
		// The broadcast still pending from before is fired and rings, while the later alarm stays
		// on.
		fire();
		assertEquals(AlarmMaster.AlarmState.alarmRinging, AlarmMaster.currAlarmState);
		assertEquals("On", IntroActivity.settings.alarmSettings[later].getPairValue(onOff));
	}

	@Test
	public void volumeKeys() throws Exception {
		alarm(AlarmTypeT.daily, 30, 3);
		PreAlarmActivity a = ring(PreAlarmActivity.class);
		// The alarm stream is set to 3 so one step down is visible.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		// one press, down and up, is one step
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(2, alarmStream());

		a = ring(AlarmActivity1.class);
		// On the alarm screen a key down is taken by the activity and the alarm stream stays at 2.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(2, alarmStream());
	}

	@Test
	public void backupSoundPlaysAfterTheChosenWait() throws Exception {
		// The backup wait is set to 10 minutes, and the alarm stream is lowered to 2 before
		// ringing.
		s.generalSettings.setPair(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()],
				Settings.backupWaitMinutes[Settings.BackupWaitMinutesT.min10.ordinal()]);
		alarm(AlarmTypeT.daily, 30, 1);
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		ring(AlarmActivity1.class);
		MediaPlayer alarmSound = player();
		// After 9 minutes the alarm player is still the same one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
		assertSame(alarmSound, player());
		// At 10 minutes a new, looping player starts and the alarm stream is raised to its
		// maximum.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertNotSame(alarmSound, player());
		assertTrue(player().isPlaying());
		assertTrue(player().isLooping());
		assertEquals(app.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_ALARM), alarmStream());
	}
}
