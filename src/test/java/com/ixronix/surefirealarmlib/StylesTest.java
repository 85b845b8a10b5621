/*
 * Tests the style list and each style's settings screen, built as the app builds them. A tall
 * screen qualifier makes Robolectric lay out every row, so getChildAt can reach any position.
 * setUp resets statics and runs initializeApp, so IntroActivity.settings holds the defaults that
 * every screen reads. Helpers open a settings screen with the same SCALE extra the list sends,
 * find rows and icons, and read which drawable resource an icon was built from. Results are
 * checked against stored scale values, row text, icon resources, alert dialogs and the alarm
 * manager's schedule.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronix.surefirealarmlib.Settings.ScalesT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The styles tab and a style's settings, opened as the app opens them, and the rules
 * they rest on: the safety rating and the API 23 volume rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class StylesTest {

	Settings settings;

	@Before
	public void setUp() {
		TestApp.fresh();
		// Populates IntroActivity.settings and the other statics that the activities opened below
		// read at creation.
		IntroActivity.initializeApp(RuntimeEnvironment.getApplication(), false, true, true);
		settings = IntroActivity.settings;
	}

	static void idle() {
		// 100 ms lets work posted after a click run; page flips refill the list only then, as the
		// page test shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static String scale(int scaleNum, ScalesT key) {
		// scaleNum is zero-based: index 2 is the screen titled Style 3.
		return IntroActivity.settings.scaleSettings[scaleNum].getPairValue(Settings.scales[key.ordinal()]);
	}

	/** The style's settings screen, started with the intent the styles list sends. */
	static LevelSettingsListActivity open(int scaleNum) {
		// The "SCALE" extra selects the style, as the list's intent does in the first test.
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("SCALE", scaleNum);
		LevelSettingsListActivity a = Robolectric.buildActivity(LevelSettingsListActivity.class, intent).setup().get();
		idle();
		return a;
	}

	static View row(LevelSettingsListActivity a, int position) {
		// getChildAt returns only laid-out rows, so positions work here only because the tall
		// screen fits every row.
		return ((ListView) a.findViewById(R.id.scrollSettings)).getChildAt(position);
	}

	static ImageView icon(View row, int i) {
		return (ImageView) ((ViewGroup) row.findViewById(R.id.layoutIcons)).getChildAt(i);
	}

	static int res(ImageView v) {
		// The resource id a drawable was created from tells which icon is shown, for comparison
		// with the app's icon arrays.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void styleListShowsEnabledStylesAndOpensSettings() {
		// Each character marks one style: X at positions 0, 2 and 3 shows styles 1, 3 and 4, so
		// the list holds the add row plus three.
		settings.generalSettings.setPair(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()], "X-XX-");
		settings.scaleSettings[2].setPair(Settings.scales[ScalesT.alarmVolume.ordinal()], "Silent");
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.mainMenuTab2).performClick();
		LevelListActivity list = Robolectric.buildActivity(LevelListActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
		idle();

		ListView lv = list.listView;
		assertEquals(4, lv.getChildCount());
		assertEquals("(+) Add New Style", ((TextView) lv.getChildAt(0)).getText().toString());
		View first = lv.getChildAt(1), third = lv.getChildAt(2);
		assertEquals("1. Babbling Brook", text(first, R.id.levelText));
		assertEquals("Safety: Low", text(first, R.id.levelSafety));
		assertEquals("3. Silent", text(third, R.id.levelText));
		assertEquals("4. Standard Alarm Clock", text(lv.getChildAt(3), R.id.levelText));
		assertEquals("Safety: High", text(lv.getChildAt(3), R.id.levelSafety));
		// After fresh the theme is orange, ordinal 0, and the third row is style 3, index 2.
		assertEquals((int) Settings.themeIcons[0][2], res((ImageView) third.findViewById(R.id.levelIcon)));
		// style 1: volume, vibration and the snooze pair (no pre-alarm, no challenge);
		// style 3: all eight
		ViewGroup icons = (ViewGroup) first.findViewById(R.id.layoutRow1);
		// Style 1 shows volume, vibration and the two snooze icons; pre-alarm and challenge icons
		// are left out.
		assertEquals(4, icons.getChildCount());
		assertEquals((int) Settings.snoozeDurationWhite[Settings.SnoozeDurationT.min30.ordinal()], res((ImageView) icons.getChildAt(2)));
		assertEquals(8, ((ViewGroup) third.findViewById(R.id.layoutRow1)).getChildCount());

		// Position 0 is the add row, and clicking it starts no settings screen.
		shadowOf(lv).performItemClick(0);
		assertNull(shadowOf(list).getNextStartedActivity());
		// Position 2 is style 3 because style 2 is disabled, hence the "Style 3 Alarm" title.
		shadowOf(lv).performItemClick(2);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(LevelSettingsListActivity.class.getName(), intent.getComponent().getClassName());
		LevelSettingsListActivity s = Robolectric.buildActivity(LevelSettingsListActivity.class, intent).setup().get();
		assertEquals("Style 3 Alarm", ((TextView) s.findViewById(R.id.textViewCatagory)).getText().toString());
	}

	@Test
	public void styleRowIconsShowTheStoredChoicesAfterARestart() {
		SettingsGroup style5 = settings.scaleSettings[4];
		style5.setPair(Settings.scales[ScalesT.alarmVibePulse.ordinal()], "Full Vibrate");
		style5.setPair(Settings.scales[ScalesT.preAlarmOffset.ordinal()], "15 Minutes");
		style5.setPair(Settings.scales[ScalesT.challengeType.ordinal()], "Shake Game");
		// The stored preferences stay, but the statics are cleared, so the list reads the choices
		// back from storage as after a restart.
		TestApp.fresh();
		LevelListActivity list = Robolectric.buildActivity(LevelListActivity.class).setup().get();
		idle();
		// volume, vibration, pre-alarm volume and offset, challenge type and difficulty
		ViewGroup icons = (ViewGroup) list.listView.getChildAt(5).findViewById(R.id.layoutRow1);
		// "Full Vibrate", "15 Minutes" and "Shake Game" are options 3, 3 and 2 of their icon
		// arrays.
		assertEquals((int) Settings.alertVibrateTypeWhite[3], res((ImageView) icons.getChildAt(1)));
		assertEquals((int) Settings.preAlarmOffsetWhite[3], res((ImageView) icons.getChildAt(3)));
		assertEquals((int) Settings.challengeTypeWhite[2], res((ImageView) icons.getChildAt(4)));
	}

	@Test
	public void eachStyleNamesThePreAlarmToneItsPointerPlays() {
		for (int i = 0; i < 5; i++)
			assertEquals(AudioPicker.ambientTitles[Integer.parseInt(scale(i, ScalesT.preAlarmFile))], scale(i, ScalesT.preAlarmAudioName));
	}

	@Test
	public void pagesFlipFromTheirButtons() {
		LevelSettingsListActivity a = open(1);
		ListView lv = (ListView) a.findViewById(R.id.scrollSettings);
		TextView title = (TextView) a.findViewById(R.id.textViewCatagory);
		// The alarm page of style 2 has seven rows.
		assertEquals(7, lv.getChildCount());
		assertEquals("Clean Beep", text(row(a, 1), R.id.levelTextFile));

		int[] buttons = {R.id.buttonTestPreAlarm, R.id.buttonTestAlarm, R.id.buttonTestSnooze, R.id.buttonTestChallenge};
		String[] titles = {"Style 2 Alarm", "Style 2 Pre-Alarm", "Style 2 Snooze", "Style 2 Challenge"};
		String[] tests = {"Test\nAlarm", "Test\nPre-Alarm", "Snooze\nSettings", "Test\nChallenge"};
		String[] firstRows = {"Percent of Alarm Volume", "Percent of Alarm Volume", "Snooze", "Challenge"};
		int[] rows = {7, 4, 5, 4};
		// The order 1, 2, 3, 0 visits every page and ends back on the alarm page.
		for (int page : new int[] {1, 2, 3, 0}) {
			// The button for the page being shown turns into its test button; the others keep
			// their page labels.
			a.findViewById(buttons[page]).performClick();
			// The adapter empties at once and refills only after the looper runs.
			assertEquals(0, lv.getAdapter().getCount());
			idle();
			assertEquals(titles[page], title.getText().toString());
			assertEquals(rows[page], lv.getChildCount());
			assertEquals(firstRows[page], text(row(a, 0), R.id.levelText));
			assertEquals(tests[page], ((TextView) a.findViewById(buttons[page])).getText().toString());
		}
		// Leaving the pre-alarm page restores its button's label.
		assertEquals("Pre-Alarm\nSettings", ((TextView) a.findViewById(buttons[1])).getText().toString());
	}

	@Test
	public void tappingAnIconStoresItAndUpdatesTheSafety() {
		LevelSettingsListActivity a = open(3);
		TextView safety = (TextView) a.findViewById(R.id.textViewSafety);
		assertEquals("Safety: High", safety.getText().toString());
		// At High there are no warnings to show, so the label takes no clicks.
		assertFalse(safety.hasOnClickListeners());

		View fade = row(a, 3);
		// Icon 2 of the fade row is "30 Seconds": the chosen icon turns black with a background,
		// and the others stay white.
		icon(fade, 2).performClick();
		assertEquals("30 Seconds", scale(3, ScalesT.alarmFade));
		assertEquals("30 Seconds", text(fade, R.id.levelTextDesc));
		assertEquals((int) Settings.alertFadeInBlack[2], res(icon(fade, 2)));
		assertEquals((int) Settings.alertFadeInWhite[0], res(icon(fade, 0)));
		assertNotNull(icon(fade, 2).getBackground());
		// A slow fade lowers the rating to Med. and makes the label open a details dialog.
		assertEquals("Safety: Med. (touch for details)", safety.getText().toString());
		safety.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Safety Warnings:", shadowOf(d).getTitle().toString());
		assertEquals("Alarm fades in slowly, which is less likely to wake you up.\n", lastMessage());
		d.dismiss();

		// a "once" duration with a library tone warns and rates low
		icon(row(a, 2), 3).performClick();
		// Icon 3 of the duration row is the "once" option.
		assertEquals("Do Not Loop Audio", scale(3, ScalesT.alarmDuration));
		assertTrue(lastMessage().startsWith("Alarm duration is set to \"once\""));
		assertEquals("Safety: Low (touch for details)", safety.getText().toString());
	}

	@Test
	public void preAlarmOffsetReschedules() {
		AlarmMaster.newAlarm(RuntimeEnvironment.getApplication(), settings);
		Settings.AlarmSettings alarm = settings.alarmSettings[0];
		alarm.setPair(Settings.alarms[Settings.AlarmsT.alarmType.ordinal()], "Quick Alarm");
		alarm.setPair(Settings.alarms[Settings.AlarmsT.quickMinutes.ordinal()], "60");
		// Measuring from the fixed clock makes the 60-minute quick alarm ring 60 minutes from now.
		alarm.setPair(Settings.alarms[Settings.AlarmsT.lastDisableTime.ordinal()], "" + TestApp.now());
		alarm.setPair(Settings.alarms[Settings.AlarmsT.onOff.ordinal()], "On");
		AlarmMaster.scheduleNextAlarm(RuntimeEnvironment.getApplication(), settings);
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The next trigger is the pre-alarm, five minutes before the alarm, so adding five minutes
		// recovers the alarm time.
		long alarmTime = shadowOf(am).getNextScheduledAlarm().triggerAtTime + 5 * 60000;

		LevelSettingsListActivity a = open(2);
		// On the alarm page this button opens the pre-alarm page, whose row 2 holds the offset
		// icons.
		a.findViewById(R.id.buttonTestAlarm).performClick();
		idle();
		// Icon 4 is "30 Minutes", and the change reschedules at once: the trigger moves from 5 to
		// 30 minutes before the alarm.
		icon(row(a, 2), 4).performClick();
		assertEquals("30 Minutes", scale(2, ScalesT.preAlarmOffset));
		assertEquals(alarmTime - 30 * 60000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void testButtonsPlayOrRefuse() {
		LevelSettingsListActivity a = open(1);
		// On the alarm page this button reads "Test Alarm" and plays the alarm sound.
		a.findViewById(R.id.buttonTestPreAlarm).performClick();
		assertEquals(AlarmServiceNot.GetAudioMode.alarm, AlarmServiceNot.currState);
		assertEquals(101, IntroActivity.alarmService.playingAlarmNum);
		idle();
		assertTrue(IntroActivity.alarmService.mediaPlayer.isPlaying());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alarm should be playing.  If not, check Alarm Volume setting.", lastMessage());
		// The dialog's OK button stops the test sound.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AlarmServiceNot.GetAudioMode.stopped, AlarmServiceNot.currState);

		// The first click opens the pre-alarm page, and the second tests the pre-alarm.
		a.findViewById(R.id.buttonTestAlarm).performClick();
		idle();
		a.findViewById(R.id.buttonTestAlarm).performClick();
		assertEquals(AlarmServiceNot.GetAudioMode.preAlarm, AlarmServiceNot.currState);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lastMessage().startsWith("Pre-Alarm should be playing."));
		// Cancelling the dialog stops playback as OK does.
		d.cancel();
		idle();
		assertEquals(AlarmServiceNot.GetAudioMode.stopped, AlarmServiceNot.currState);

		// Style 2 has challenges off, so the second click refuses with a message and starts
		// nothing.
		a.findViewById(R.id.buttonTestChallenge).performClick();
		idle();
		a.findViewById(R.id.buttonTestChallenge).performClick();
		assertEquals("Challenges not enabled!  Enable challenges to test.", lastMessage());
		assertNull(shadowOf(a).getNextStartedActivity());

		LevelSettingsListActivity b = open(2);
		// Style 3 has a challenge: the intent marks a test and carries the style index, which the
		// challenge activity reads into scaleNum.
		b.findViewById(R.id.buttonTestChallenge).performClick();
		idle();
		b.findViewById(R.id.buttonTestChallenge).performClick();
		Intent intent = shadowOf(b).getNextStartedActivity();
		assertEquals(ChallengeActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("ISTEST", false));
		assertEquals(2, intent.getIntExtra("TESTSCALE", -1));
		assertEquals(2, Robolectric.buildActivity(ChallengeActivity.class, intent).setup().get().scaleNum);

		LevelSettingsListActivity c = open(0);
		// Style 1 has the pre-alarm off, so testing it refuses and nothing plays.
		c.findViewById(R.id.buttonTestAlarm).performClick();
		idle();
		c.findViewById(R.id.buttonTestAlarm).performClick();
		assertEquals("Please turn on pre-alarm to test.", lastMessage());
		assertEquals(AlarmServiceNot.GetAudioMode.stopped, AlarmServiceNot.currState);
	}

	@Test
	public void api23VolumeRowsUsePercentLabelsAndTheirIcons() {
		LevelSettingsListActivity a = open(1);
		LevelSettingsListAdapter ad = a.adapter;
		View volume = row(a, 0);
		ViewGroup icons = (ViewGroup) volume.findViewById(R.id.layoutIcons);
		// "Use System Alarm Volume" (index 0) is not offered: icon i stands for option i + 1
		assertEquals(5, icons.getChildCount());
		// Options are indexed from 1, so icon 2 shows entry 3, black because it is the stored
		// choice.
		assertEquals("50%", text(volume, R.id.levelTextDesc));
		assertEquals((int) ad.api23alertVolumeBlack[3], res(icon(volume, 2)));
		assertEquals((int) ad.api23alertVolumeWhite[5], res(icon(volume, 4)));
		// Icon 4 is option 5, "Full", which the row describes as "Same as System"; the old choice
		// reverts to white.
		icon(volume, 4).performClick();
		assertEquals("Full", scale(1, ScalesT.alarmVolume));
		assertEquals("Same as System", text(volume, R.id.levelTextDesc));
		assertEquals((int) ad.api23alertVolumeBlack[5], res(icon(volume, 4)));
		assertEquals((int) ad.api23alertVolumeWhite[3], res(icon(volume, 2)));
		// Icon 0 is option 1, "Silent".
		icon(volume, 0).performClick();
		assertEquals("Silent", scale(1, ScalesT.alarmVolume));
		assertEquals("Silent", text(volume, R.id.levelTextDesc));

		// Flipping to the pre-alarm page rebuilds row 0 as the pre-alarm volume, labelled as a
		// percent of alarm volume.
		a.findViewById(R.id.buttonTestAlarm).performClick();
		idle();
		View pre = row(a, 0);
		assertEquals("25%", text(pre, R.id.levelTextDesc));
		assertEquals((int) ad.api23preAlarmVolumeBlack[2], res(icon(pre, 1)));
		// Icon 3 is option 4, "Medium", shown as 75%; the icon for option 2 returns to white.
		icon(pre, 3).performClick();
		assertEquals("Medium", scale(1, ScalesT.preAlarmVolume));
		assertEquals("75%", text(pre, R.id.levelTextDesc));
		assertEquals((int) ad.api23preAlarmVolumeBlack[4], res(icon(pre, 3)));
		assertEquals((int) ad.api23preAlarmVolumeWhite[2], res(icon(pre, 1)));
	}
}
