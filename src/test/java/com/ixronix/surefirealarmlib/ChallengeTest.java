/*
 * Exercises ChallengeActivity for each challenge type while an alarm rings. ring() sets daily
 * alarm 0 to the current minute, moves the clock one second on and schedules, so AlarmMaster
 * reports it ringing. style() then writes the challenge settings into scaleSettings[2], and
 * build() creates and resumes the activity with ISTEST false. The Choreographer is paused and the
 * main looper is driven only by idle(ms), so flashes, waits, drains and holds move only as a test
 * advances the clock. After a won challenge, assertDismissed checks the shared AlarmMaster static
 * state. Each test calls ring() before style() and build().
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixronix.surefirealarmlib.Settings.*;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The challenges, started as the alarm screen starts them (ISTEST false) while an alarm rings.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

	Application app;
	/**
	 * The clock at the ring, compared with the stamped lastDisableTime and the next alarm time.
	 */
	long due;

	@Before
	public void setUp() {
		TestApp.fresh();
		// Frames come only as the clock passes them: an animation must not move the clock on.
		ShadowChoreographer.setPaused(true);
		app = RuntimeEnvironment.getApplication();
	}

	static void idle(long ms) {
		// Advances the clock by ms and runs every task due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Alarm 0, daily at this minute on style 3 (index 2), rings now. */
	void ring() {
		IntroActivity.initializeApp(app, false, true, true);
		Settings s = IntroActivity.settings;
		AlarmMaster.newAlarm(app, s);
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(TestApp.now());
		// Calendar.HOUR runs 0 to 11, while the alarm stores 1 to 12.
		int hr = now.get(Calendar.HOUR);
		s.alarmSettings[0].setPair(Settings.alarms[AlarmsT.hour.ordinal()], String.valueOf(hr == 0 ? 12 : hr));
		s.alarmSettings[0].setPair(Settings.alarms[AlarmsT.minute.ordinal()], String.valueOf(now.get(Calendar.MINUTE)));
		// The AM/PM text is looked up by Calendar.AM_PM: 0 for AM, 1 for PM.
		s.alarmSettings[0].setPair(Settings.alarms[AlarmsT.amPm.ordinal()], Settings.amPm[now.get(Calendar.AM_PM)]);
		s.alarmSettings[0].setPair(Settings.alarms[AlarmsT.onOff.ordinal()], Settings.onOff[OnOffT.on.ordinal()]);
		// the broadcast fires a second after the alarm time
		SystemClock.setCurrentTimeMillis(TestApp.now() + 1000);
		AlarmMaster.scheduleNextAlarm(app, s);
		// Scheduling at a moment when the alarm is due must leave AlarmMaster in the ringing
		// state.
		assertEquals(AlarmMaster.AlarmState.alarmRinging, AlarmMaster.currAlarmState);
		// Set as it is while the alarm screen is up, so dismissal can be seen clearing it.
		AlarmMaster.alarmActivityShouldBeRunning = true;
		due = TestApp.now();
	}

	static void style(ChallengeTypeT type, ChallengeDiffT diff, ChallengeLengthT len) {
		SettingsGroup g = IntroActivity.settings.scaleSettings[2];
		g.setPair(Settings.scales[ScalesT.challengeEnabled.ordinal()], Settings.challengeEnabled[ChallengeEnabledT.on.ordinal()]);
		g.setPair(Settings.scales[ScalesT.challengeType.ordinal()], Settings.challengeType[type.ordinal()]);
		g.setPair(Settings.scales[ScalesT.challengeDiff.ordinal()], Settings.challengeDiff[diff.ordinal()]);
		g.setPair(Settings.scales[ScalesT.challengeLength.ordinal()], Settings.challengeLength[len.ordinal()]);
	}

	/**
	 * The challenge as the alarm screen's disableAlarmChallenge starts it, resumed but given no
	 * window: with no layout passes or animation frames to wait for, the clock alone times it.
	 */
	ActivityController<ChallengeActivity> build(Intent intent, Bundle saved) {
		return Robolectric.buildActivity(ChallengeActivity.class, intent)
				.create(saved).start().postCreate(saved).resume();
	}

	ActivityController<ChallengeActivity> build() {
		return build(new Intent(app, ChallengeActivity.class).putExtra("ISTEST", false), null);
	}

	ChallengeActivity challenge(ChallengeTypeT type, ChallengeDiffT diff, ChallengeLengthT len) {
		ring();
		style(type, diff, len);
		return build().get();
	}

	void assertDismissed(ChallengeActivity c) {
		// A won challenge finishes the activity, releases the wake lock and ends the ringing.
		assertTrue(c.isFinishing());
		assertFalse(AlarmMaster.alarmActivityShouldBeRunning);
		assertNull(AlarmMaster.wakeLock);
		assertEquals(AlarmMaster.AlarmState.noRinging, AlarmMaster.currAlarmState);
		assertTrue(Long.valueOf(IntroActivity.settings.alarmSettings[0].getPairValue(
				Settings.alarms[AlarmsT.lastDisableTime.ordinal()])) >= due);
		// More than 23 h after the ring means the next ring is tomorrow's.
		assertTrue(AlarmMaster.nextFutureNotPreAlarmTime > due + 23 * 3600 * 1000L);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The new broadcast is queued one second after the next alarm time.
		assertEquals(AlarmMaster.nextFutureAlarmTime + 1000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
	}

	// ----- memory

	int litCard(ChallengeActivity c) {
		// Returns -1 when no card is lit, y*10+x when exactly one is lit (row 1, column 2 gives
		// 12), and -2 when two or more are lit. A card counts as lit when its drawable is the
		// theme's icon 4.
		int lit = -1;
		for (int y = 0; y < c.maxRows; y++)
			for (int x = 0; x < c.maxRows; x++)
				if (shadowOf(c.ivCard[y][x].getDrawable()).getCreatedFromResId()
						== Settings.themeIcons[Settings.currTheme.ordinal()][4])
					lit = lit == -1 ? y * 10 + x : -2;
		return lit;
	}

	/** Watches the sequence flash, one card at a time, and returns it as y*10+x. */
	int[] watch(ChallengeActivity c, long wait) {
		// Waiting half a flash more samples the middle of each flash. With flashTime 750 and wait
		// 1500, the samples fall at 1875, 2625 and so on.
		idle(wait + c.flashTime / 2);
		int[] seq = new int[c.numFlashes];
		for (int i = 0; i < seq.length; i++) {
			seq[i] = litCard(c);
			assertTrue(seq[i] >= 0);
			idle(c.flashTime);
		}
		// After the last flash, no card stays lit.
		assertEquals(-1, litCard(c));
		return seq;
	}

	void tap(ChallengeActivity c, int card) {
		// Decodes y*10+x back into the grid indexes.
		c.ivCard[card / 10][card % 10].performClick();
	}

	@Test
	public void memory_repeatFlashedCards_missLightsGridAndReplays() {
		ring();
		style(ChallengeTypeT.memory, ChallengeDiffT.easy, ChallengeLengthT.len2);
		// Through the alarm screen: slide to dismiss opens the challenge.
		ActivityController<AlarmActivity1> alarm = Robolectric.buildActivity(AlarmActivity1.class).setup();
		View slider = alarm.get().findViewById(R.id.imageViewSlider);
		// A down event and then a 2000 px move along x drag the slider far enough to dismiss the
		// alarm screen.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2000, 0, 0));
		assertTrue(alarm.get().isFinishing());
		Intent intent = shadowOf(alarm.get()).getNextStartedActivity();
		// The alarm screen is torn down before the challenge is built from the intent it started.
		alarm.pause().stop().destroy();
		ChallengeActivity c = build(intent, null).get();

		assertEquals("(Challenge 1 of 2)", c.tvPlaysLeft.getText().toString());
		int[] seq = watch(c, 1500);
		// A wrong card lights the whole grid, then a new sequence follows.
		int wrong = seq[0] == 0 ? 1 : 0;
		tap(c, wrong);
		// A miss lights the whole grid.
		assertEquals(-2, litCard(c));
		idle(1500);
		assertEquals(-1, litCard(c));
		tap(c, seq[0]);  // no input until the new sequence has been shown
		assertEquals(0, c.numFlashed);
		// The new sequence starts at most one flash time after the grid goes dark.
		int[] won = watch(c, c.flashTime);
		for (int card : won)
			tap(c, card);
		assertEquals("(Challenge 2 of 2)", c.tvPlaysLeft.getText().toString());
		tap(c, won[0]);  // nor in the pause before the next one
		assertEquals(0, c.numFlashed);
		// A 2 s pause comes before the second round's sequence.
		for (int card : watch(c, 2000))
			tap(c, card);
		assertDismissed(c);
		// Winning also stops the alarm sound service.
		assertEquals(AlarmServiceNot.GetAudioMode.stopped, AlarmServiceNot.currState);
	}

	// ----- reflex

	String text(ChallengeActivity c) {
		return c.tvInstructions.getText().toString();
	}

	/** Moves the clock in steps of 50 ms until the target shows. */
	void waitForTarget(ChallengeActivity c) {
		// The clock counts from this call, so the loop fails once more than waitMaxTime has passed
		// without the target showing.
		for (long t = 0; c.ivMain.getVisibility() != View.VISIBLE; t += 50) {
			assertTrue(t <= c.waitMaxTime);
			idle(50);
		}
	}

	@Test
	public void reflex_tapInTheWindowWinsEachRound() {
		ChallengeActivity c = challenge(ChallengeTypeT.reflex, ChallengeDiffT.normal, ChallengeLengthT.len2);
		assertEquals("Get Ready...", text(c));
		// Before waitMinTime the target stays hidden.
		idle(c.waitMinTime - 50);
		assertEquals(View.GONE, c.ivMain.getVisibility());
		waitForTarget(c);
		c.ivMain.performClick();
		// A hit asks for a tap on the instructions, which starts the next round.
		assertEquals("Good Job!\n(Touch here to\nplay again)", text(c));
		assertEquals("(Challenge 2 of 2)", c.tvPlaysLeft.getText().toString());
		c.tvInstructions.performClick();
		assertEquals("Get Ready...", text(c));
		waitForTarget(c);
		c.ivMain.performClick();
		assertDismissed(c);
	}

	@Test
	public void reflex_jumpedTheGunAndTooSlow() {
		ChallengeActivity c = challenge(ChallengeTypeT.reflex, ChallengeDiffT.hard, ChallengeLengthT.len1);
		// A tap on the layout before the target shows counts as jumping the gun, and a new round
		// follows 2 s later.
		c.reflexLayout.performClick();
		assertTrue(text(c).startsWith("You jumped the gun!"));
		idle(2000);
		assertEquals("Get Ready...", text(c));
		waitForTarget(c);
		// Tapping tooSlowTime after the target appeared is too slow.
		idle(c.tooSlowTime);
		c.ivMain.performClick();
		assertTrue(text(c).startsWith("Too Slow!"));
		assertEquals(View.GONE, c.ivMain.getVisibility());
		c.tvInstructions.performClick();  // replay is armed only after 500 ms
		assertTrue(text(c).startsWith("Too Slow!"));
		idle(500);
		c.tvInstructions.performClick();
		assertEquals("Get Ready...", text(c));
		waitForTarget(c);
		c.ivMain.performClick();
		assertDismissed(c);
	}

	// ----- shake

	Sensor accelerometer() {
		// Registers a shadow accelerometer so the activity finds one;
		// shake_noAccelerometerDismisses skips this.
		Sensor a = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(a);
		return a;
	}

	/** Shakes along x (up 2 g, back, every 20 ms) until the round ends or n readings are sent. */
	void shake(ChallengeActivity c, Sensor a, int n) {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Readings alternate x = 0 and x = 19.6 (2 g) with z at gravity. The loop stops once the
		// round ends and isPlayingShake goes false.
		for (int i = 0; i < n && c.isPlayingShake; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(a).setValues(new float[]{i % 2 * 19.6f, 0, 9.8f}).build());
			idle(10);
		}
	}

	@Test
	public void shake_fillTheBarEachRound_drainsMeanwhile_pauseBetweenRoundsResumesIt() {
		Sensor a = accelerometer();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ring();
		style(ChallengeTypeT.shake, ChallengeDiffT.normal, ChallengeLengthT.len3);
		ActivityController<ChallengeActivity> ac = build();
		ChallengeActivity c = ac.get();
		idle(1000);
		assertEquals(0.14f, c.barHeight, 1e-4);  // from 0.2, 0.01 at once and every 200 ms
		// The bar's pixel height is barMaxHeight times barHeight, truncated.
		assertEquals((int) (c.barMaxHeight * c.barHeight), c.ivBar.getLayoutParams().height);
		shake(c, a, 1000);
		assertEquals("(Challenge 2 of 3)", c.tvPlaysLeft.getText().toString());
		assertEquals(View.VISIBLE, c.tvGetReady.getVisibility());
		// Readings in the 3 s pause add nothing.
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(a).setValues(new float[]{60, 60, 60}).build());
		// A new round resets the bar to 0.2, and readings during the pause leave it there.
		assertEquals(0.2f, c.barHeight, 1e-6);
		idle(3000);
		assertEquals(View.GONE, c.tvGetReady.getVisibility());
		assertTrue(c.isPlayingShake);
		shake(c, a, 1000);
		assertEquals("(Challenge 3 of 3)", c.tvPlaysLeft.getText().toString());
		// Paused in the 3 s pause: the listener goes, and resuming starts the next round.
		ac.pause();
		// Pausing unregisters the activity as a sensor listener, and resuming skips the rest of
		// the pause.
		assertFalse(shadowOf(sm).hasListener(c));
		ac.resume();
		assertEquals(View.GONE, c.tvGetReady.getVisibility());
		assertTrue(c.isPlayingShake);
		shake(c, a, 1000);
		assertDismissed(c);
	}

	@Test
	public void shake_noAccelerometerDismisses() {
		ChallengeActivity c = challenge(ChallengeTypeT.shake, ChallengeDiffT.normal, ChallengeLengthT.len3);
		// With no accelerometer, the activity shows a toast and dismisses the alarm at once.
		assertEquals("ERROR: No Accelerometer on device!", ShadowToast.getTextOfLatestToast());
		assertDismissed(c);
	}

	// ----- addition and equation

	/** The answer to the question on screen: "a+b=?" or "(a+b)X(c+d)=?". */
	static int solve(ChallengeActivity c) {
		// For "(3+4)X(5+6)=?": strip "=?", split on X, drop the parentheses and sum each factor to
		// get 7 and 11, then multiply to get 77. "a+b=?" has a single factor, so the result is its
		// sum.
		int product = 1;
		for (String f : c.tvEquation.getText().toString().replace("=?", "").split("X")) {
			int sum = 0;
			for (String n : f.replaceAll("[()]", "").split("\\+"))
				sum += Integer.parseInt(n);
			product *= sum;
		}
		return product;
	}

	static void dial(ChallengeActivity c, int n) {
		// Assumes every dial starts at 0 and presses each up arrow once per digit: 147 takes 1, 4
		// and 7 presses.
		for (int i = 0; i < n / 100; i++) c.ivHundredsUp.performClick();
		for (int i = 0; i < n / 10 % 10; i++) c.ivTensUp.performClick();
		for (int i = 0; i < n % 10; i++) c.ivOnesUp.performClick();
	}

	@Test
	public void addition_threeRounds_countsChallengeNofM() {
		ChallengeActivity c = challenge(ChallengeTypeT.addition, ChallengeDiffT.normal, ChallengeLengthT.len3);
		for (int round = 1; round <= 3; round++) {
			assertEquals("(Challenge " + round + " of 3)", c.tvPlaysLeft.getText().toString());
			int answer = solve(c);
			// The bounds hold for every normal addition answer; the upper one matches additionMax
			// for normal.
			assertTrue(answer >= 42 && answer <= 80);
			dial(c, answer);
			assertEquals(String.valueOf(answer % 10), c.tvOnes.getText().toString());
			c.bSolve.performClick();
		}
		assertDismissed(c);
	}

	@Test
	public void equation_threeDigitAnswer() {
		ChallengeActivity c = challenge(ChallengeTypeT.equation, ChallengeDiffT.xhard, ChallengeLengthT.len1);
		// An extra-hard equation can reach three digits, so the hundreds dial shows.
		assertEquals(View.VISIBLE, c.ivHundredsUp.getVisibility());
		assertTrue(c.tvEquation.getText().toString().matches("\\(\\d+\\+\\d+\\)X\\(\\d+\\+\\d+\\)=\\?"));
		int answer = solve(c);
		assertTrue(answer >= 64 && answer <= 225);
		dial(c, answer);
		c.bSolve.performClick();
		assertDismissed(c);
	}

	@Test
	public void math_wrongAnswerResetsTheDialsAndHoldsSolve2s_pauseEndsTheHold() {
		ring();
		style(ChallengeTypeT.addition, ChallengeDiffT.easy, ChallengeLengthT.len1);
		ActivityController<ChallengeActivity> ac = build();
		ChallengeActivity c = ac.get();
		// One more than the answer is wrong.
		dial(c, solve(c) + 1);
		c.bSolve.performClick();
		// A wrong answer resets every dial to 0.
		assertEquals("Wrong! Get ready...", c.tvTryAgain.getText().toString());
		assertEquals("0", c.tvTens.getText().toString());
		assertEquals("0", c.tvOnes.getText().toString());
		dial(c, solve(c));
		c.bSolve.performClick();
		// For 2 s after a wrong answer, Solve is ignored, so neither the correct answer nor the
		// tap at 1999 ms finishes the activity.
		idle(1999);
		c.bSolve.performClick();
		assertFalse(c.isFinishing());
		idle(1);
		assertEquals("Solve the Equation!", c.tvTryAgain.getText().toString());
		// Wrong again, and paused within the 2 s: Solve is taken after resuming.
		c.ivOnesUp.performClick();
		c.bSolve.performClick();
		ac.pause();
		ac.resume();
		assertEquals("Solve the Equation!", c.tvTryAgain.getText().toString());
		dial(c, solve(c));
		c.bSolve.performClick();
		assertDismissed(c);
	}

	// ----- rules

	@Test
	public void difficultyTables() {
		ring();
		// Each table is indexed by ChallengeDiffT ordinal. rows is the memory grid size, with one
		// flash fewer than rows. reflex holds the minimum wait, maximum wait and too-slow time.
		// shake holds the drain per redraw and the gain per shake.
		int[] rows = {3, 4, 4, 4, 5};
		long[] flash = {750, 750, 500, 166, 125};
		long[][] reflex = {{4000, 5000, 1300}, {3000, 5000, 900}, {3000, 6000, 700}, {2000, 6000, 400}, {2000, 6000, 500}};
		float[][] shake = {{0.001f, 1f}, {0.007f, 0.5f}, {0.01f, 0.325f}, {0.01f, 0.15f}, {0.01f, 0.0625f}};
		int[] additionMax = {20, 40, 80, 150, 300};
		int[] equationMax = {15, 50, 80, 120, 225};
		// Needed so the shake builds do not dismiss for lack of a sensor.
		accelerometer();
		for (ChallengeDiffT d : ChallengeDiffT.values()) {
			int i = d.ordinal();
			style(ChallengeTypeT.memory, d, ChallengeLengthT.len1);
			ChallengeActivity c = build().get();
			assertEquals(rows[i], c.maxRows);
			assertEquals(flash[i], c.flashTime);
			assertEquals(rows[i] - 1, c.numFlashes);
			int shown = 0;
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 5; x++)
					if (c.ivCard[y][x].getVisibility() == View.VISIBLE) shown++;
			// Only a rows x rows block of the 5x5 card array is visible.
			assertEquals(rows[i] * rows[i], shown);

			style(ChallengeTypeT.reflex, d, ChallengeLengthT.len1);
			c = build().get();
			assertArrayEquals(reflex[i], new long[]{c.waitMinTime, c.waitMaxTime, c.tooSlowTime});

			style(ChallengeTypeT.shake, d, ChallengeLengthT.len1);
			c = build().get();
			assertEquals(shake[i][0], c.removePerRedraw, 0);
			assertEquals(shake[i][1], c.addPerShake, 0);

			// The hundreds dial is hidden when no answer reaches 100.
			for (ChallengeTypeT t : new ChallengeTypeT[]{ChallengeTypeT.addition, ChallengeTypeT.equation}) {
				style(t, d, ChallengeLengthT.len1);
				c = build().get();
				int max = (t == ChallengeTypeT.addition ? additionMax : equationMax)[i];
				// Fifty fresh questions sample the range each difficulty allows.
				for (int q = 0; q < 50; q++) {
					c.newMathQuestion();
					assertTrue(c.answer >= 1 && c.answer <= max);
				}
				// The hundreds dial shows only when the maximum answer reaches 100.
				assertEquals(max >= 100 ? View.VISIBLE : View.GONE, c.tvHundreds.getVisibility());
				assertEquals(c.tvHundreds.getVisibility(), c.ivHundredsUp.getVisibility());
				assertEquals(c.tvHundreds.getVisibility(), c.ivHundredsDn.getVisibility());
			}
		}
	}

	@Test
	public void idleFor30sReturnsToTheAlarmScreen() {
		ChallengeActivity c = challenge(ChallengeTypeT.addition, ChallengeDiffT.easy, ChallengeLengthT.len1);
		idle(29000);
		c.ivOnesUp.performClick();  // input restarts the 30 s
		idle(29999);
		assertFalse(c.isFinishing());
		idle(1);
		assertTrue(c.isFinishing());
		// Timing out hands back to the alarm screen with ALARM_OFF false, and the alarm keeps
		// ringing.
		Intent next = shadowOf(c).getNextStartedActivity();
		assertEquals(AlarmActivity1.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("ALARM_OFF", true));
		assertTrue(AlarmMaster.alarmActivityShouldBeRunning);
		assertEquals(AlarmMaster.AlarmState.alarmRinging, AlarmMaster.currAlarmState);
	}

	@Test
	public void volumeKeyPressMovesTheAlarmStreamOneStep() {
		ChallengeActivity c = challenge(ChallengeTypeT.addition, ChallengeDiffT.easy, ChallengeLengthT.len1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// From volume 3, the volume-up key's down and up events are both consumed and raise the
		// alarm stream by exactly one step.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		assertTrue(c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void randomPicksOneOfTheFive_keptOnRecreate() {
		// The accelerometer is registered in case random picks shake.
		accelerometer();
		ring();
		style(ChallengeTypeT.random, ChallengeDiffT.easy, ChallengeLengthT.len2);
		ActivityController<ChallengeActivity> ac = build();
		ChallengeTypeT picked = ac.get().challengeType;
		assertNotEquals(ChallengeTypeT.random, picked);
		assertNotNull(ac.get().tvPlaysLeft);
		// Setting playsLeft to 1 of 2 must come back after recreation as "2 of 2", proving the
		// count is restored from saved state.
		ac.get().playsLeft = 1;
		Bundle saved = new Bundle();
		ac.pause().saveInstanceState(saved).stop().destroy();
		ChallengeActivity c = build(ac.getIntent(), saved).get();
		assertEquals(picked, c.challengeType);
		assertEquals("(Challenge 2 of 2)", c.tvPlaysLeft.getText().toString());

		// the five are equally likely: memory about 100 of 500 picks, not a third of them
		int memory = 0;
		for (int i = 0; i < 500; i++) {
			// Only create() runs, which is enough to read the type that was picked.
			ActivityController<ChallengeActivity> p = Robolectric.buildActivity(ChallengeActivity.class, ac.getIntent()).create();
			if (p.get().challengeType == ChallengeTypeT.memory) memory++;
			p.destroy();
		}
		assertTrue("memory " + memory, memory > 65 && memory < 134);
	}
}
