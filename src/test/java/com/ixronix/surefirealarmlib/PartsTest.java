/*
 * Checks, under Robolectric, the parts of the alarm library that need no ringing: the Settings
 * store kept in SharedPreferences, the safety rating from AlarmMaster.getSafetyText, the
 * alarm-time and time-till-alarm texts, the debug log ring and TimerLog, and HelpDialog's
 * show-once flags. Each test starts from TestApp.fresh() with the default zone forced to New York,
 * so the date maths and texts come out the same on any machine. tearDown puts the zone back and
 * turns the static debug log on again, because one test switches it off. The date helpers build
 * expected instants from TestApp.now(), so they follow the app's clock, not the real one.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixronix.surefirealarmlib.Settings.AlarmsT;
import com.ixronix.surefirealarmlib.Settings.GeneralT;
import com.ixronix.surefirealarmlib.Settings.ScalesT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The settings store, safety rating, time texts, debug and timer logs, help dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	/**
	 * Default zone saved before each test so tearDown can restore it for other test classes.
	 */
	private TimeZone zone;

	@Before
	public void setUp() {
		TestApp.fresh();
		zone = TimeZone.getDefault();
		// Calendar and the date texts use the default zone, so fixing it makes the expected local
		// times in every test stable.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		// debugLogIsOn is static and the debug-log test leaves it false; without this reset, later
		// tests would log nothing.
		Settings.debugLogIsOn = true;
	}

	private static Settings newSettings() {
		// The limit is a static, so it is set before every construction; otherwise a value left by
		// another test could size this instance differently, and these tests index slots up to 3.
		Settings.MAX_ALARMS_POSSIBLE = IntroActivity.MAX_ALARMS;
		return new Settings(RuntimeEnvironment.getApplication());
	}

	private static String general(Settings s, GeneralT g) {
		// Settings.general holds the stored pair names in GeneralT order, so the ordinal picks the
		// name.
		return s.generalSettings.getPairValue(Settings.general[g.ordinal()]);
	}

	private static String scale(ScalesT t) {
		return Settings.scales[t.ordinal()];
	}

	/** A local time in the test's zone. */
	private static long at(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so the result is an exact second;
		// callers pass a 1-based month, hence month - 1 for Calendar.
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTimeInMillis();
	}

	/** Now moved by years and days, then set to hourOfDay:minute:00. */
	private static Calendar fromNow(int years, int days, int hourOfDay, int minute) {
		Calendar c = Calendar.getInstance();
		// Starts from the app's clock; years are added before days, so fromNow(1, 0, 0, 15) is the
		// same date next year at 00:15.
		c.setTimeInMillis(TestApp.now());
		c.add(Calendar.YEAR, years);
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static long inDay(int days, int hourOfDay, int minute) {
		return fromNow(0, days, hourOfDay, minute).getTimeInMillis();
	}

	/** month/day of the year years from now at hourOfDay:minute. */
	private static long onDate(int years, int month, int day, int hourOfDay, int minute) {
		Calendar c = fromNow(years, 0, hourOfDay, minute);
		// Month and day are set after the year shift, so onDate(1, 2, 28, 19, 10) is 28 February
		// of next year at 19:10.
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DAY_OF_MONTH, day);
		return c.getTimeInMillis();
	}

	/** The app keeps the milliseconds of now; whole seconds are compared. */
	private static void assertSecond(long expected, long actual) {
		// Drops the milliseconds of the actual value only, e.g. 123456 becomes 123000, while
		// expected values are already whole seconds.
		assertEquals(expected, actual - actual % 1000);
	}

	// ----- settings store -----

	@Test
	public void settingsSurviveANewSettingsAndRefuseUnknownNamesAndValues() {
		Settings s = newSettings();
		// Slot 3 is changed while slot 2 is left alone, so a later read can tell stored values
		// from defaults.
		Settings.AlarmSettings alarm = s.alarmSettings[3];
		alarm.setPair(Settings.alarms[AlarmsT.name.ordinal()], "Gym");
		// The group accepts the full key with its "Scale Settings 1." prefix here and the bare
		// pair name further down; both reach the same stored value.
		s.scaleSettings[1].setPair("Scale Settings 1." + scale(ScalesT.alarmVolume), "Low");
		s.generalSettings.setPair(Settings.general[GeneralT.theme.ordinal()], "Pitch Black");

		// Days: one character per day; 0 and 6 are the ends of the string.
		assertFalse(alarm.getDay(0));
		assertTrue(alarm.getDay(1));
		alarm.setDay(0, true);
		alarm.setDay(6, true);
		alarm.setDay(3, false);
		// After these three writes the days pair reads "XXX.XXX": X for a day that is on, a dot
		// for one that is off, with day 3 in the middle.
		assertTrue(alarm.getDay(0) && alarm.getDay(6) && !alarm.getDay(3));

		// A copy, not the live map, so the refused writes below can be shown to leave storage
		// untouched.
		Map<String, ?> before = new HashMap<>(s.systemSettings.getAll());
		try {
			s.generalSettings.setPair("No Such Pair", "Yes");
			fail("unknown name accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// "Loud" is not one of the volume choices, so the write is refused even though the
			// pair name is valid.
			s.scaleSettings[1].setPair(scale(ScalesT.alarmVolume), "Loud");
			fail("unknown value accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(before, s.systemSettings.getAll());
		assertEquals("Low", s.scaleSettings[1].getPairValue(scale(ScalesT.alarmVolume)));

		// A second Settings reads the same SharedPreferences, so these checks prove the earlier
		// writes were stored, not just cached.
		Settings again = newSettings();
		assertEquals("Gym", again.alarmSettings[3].getPairValue(Settings.alarms[AlarmsT.name.ordinal()]));
		assertEquals("XXX.XXX", again.alarmSettings[3].getPairValue(Settings.alarms[AlarmsT.days.ordinal()]));
		// The index is the position of "Low" among the volume choices, the ordinal of
		// AlertVolumeT.low.
		assertEquals(Settings.AlertVolumeT.low.ordinal(), again.scaleSettings[1].getPairIndex(scale(ScalesT.alarmVolume)));
		assertEquals("Pitch Black", general(again, GeneralT.theme));
		// Slot 2 was never written, so it reads back the default name.
		assertEquals("Alarm", again.alarmSettings[2].getPairValue(Settings.alarms[AlarmsT.name.ordinal()]));

		// A stored value that is not among the choices is refused on reading as well.
		s.systemSettings.edit().putString("General Settings.Theme", "Purple").commit();
		// The value was put straight into SharedPreferences, bypassing setPair; a new Settings
		// still checks it against the choices when read.
		try {
			general(newSettings(), GeneralT.theme);
			fail("unknown stored value read");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void iconsAndOptionCountsFollowThePairsChoices() {
		SettingsGroup style = newSettings().scaleSettings[0];
		String volume = scale(ScalesT.alarmVolume);
		// The volume pair offers 6 choices and challengeLength 3; the count comes from the pair's
		// list of choices.
		assertEquals(6, (int) style.getPairNumSettings(volume));
		assertEquals(3, (int) style.getPairNumSettings(scale(ScalesT.challengeLength)));
		style.setPair(volume, "Medium");
		// With "Medium" set, the current icon is entry 4 of the black or white array; the
		// three-argument form picks entry 1 by index instead of by the stored value.
		assertEquals(Settings.alertVolumeBlack[4], style.getPairIcon(volume, true));
		assertEquals(Settings.alertVolumeWhite[4], style.getPairIcon(volume, false));
		assertEquals(Settings.alertVolumeBlack[1], style.getPairIcon(volume, 1, true));
		try {
			// alarmFile holds free text with no list of choices, so asking for a count is refused.
			style.getPairNumSettings(scale(ScalesT.alarmFile));
			fail("string pair has options");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// "Alarm Loudness" is not a pair name, so no icon can be found for it.
			style.getPairIcon("Alarm Loudness", true);
			fail("unknown pair has an icon");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void readAllFromSystemStoresDefaultsAndLegacyInstallsKeepSevenAlarmsAndNoHelp() {
		Settings s = newSettings();
		// A fresh store with nothing written yet reads 0 for the alarm limit and No for the first
		// help.
		assertEquals("0", general(s, GeneralT.numMaxAlarms));
		assertEquals("No", general(s, GeneralT.hasShownInitial));
		s.generalSettings.setPair(Settings.general[GeneralT.sleepTime.ordinal()], "45");
		// Writes every pair to storage; the 45 set just before is kept, while unset pairs get
		// their defaults, 46 entries in all.
		s.generalSettings.readAllFromSystem(true);
		SharedPreferences prefs = s.systemSettings;
		assertEquals(46, prefs.getAll().size());
		assertEquals("Sweet & Sour Orange", prefs.getString("General Settings.Theme", null));
		assertEquals("45", prefs.getString("General Settings.Sleep Time", null));
		assertEquals("15", prefs.getString("General Settings.Quick Alarm Minutes Previous 2", null));

		// A stored "No" is not legacy; a stored "Yes" is.
		prefs.edit().clear().putString("General Settings.Has Shown Main Help", "No").commit();
		// A store holding only this flag set to No still reads a limit of 0.
		assertEquals("0", general(newSettings(), GeneralT.numMaxAlarms));
		prefs.edit().putString("General Settings.Has Shown Main Help", "Yes").commit();
		// With the flag at Yes, a new Settings reads a limit of 7 and four help flags as shown,
		// while the custom-song help stays at No.
		Settings legacy = newSettings();
		assertEquals("7", general(legacy, GeneralT.numMaxAlarms));
		for (GeneralT g : new GeneralT[] {GeneralT.hasShownInitial, GeneralT.hasShownNewAlarm, GeneralT.hasShownStyleSet, GeneralT.hasShownRadioHelp})
			assertEquals(g.name(), "Yes", general(legacy, g));
		assertEquals("No", general(legacy, GeneralT.hasShownCustomSongSet));
	}

	// ----- safety rating -----

	@Test
	public void safetyTextRatesEachRuleAndTheWorstWins() {
		Settings s = newSettings();
		SettingsGroup style = s.scaleSettings[4];
		// Style 4's defaults rate High and give no reason text (null).
		assertEquals("High", AlarmMaster.getSafetyText(s, 4)[0]);
		assertNull(AlarmMaster.getSafetyText(s, 4)[1]);

		// Each of these three changes is a Medium rule; the reasons come one per line, each ending
		// in a newline, in a fixed order.
		style.setPair(scale(ScalesT.alarmVolume), "Use System Alarm Volume");
		style.setPair(scale(ScalesT.snoozeLimit), "3");
		style.setPair(scale(ScalesT.challengeDiff), "Extra Easy");
		String[] medium = AlarmMaster.getSafetyText(s, 4);
		assertEquals("Medium", medium[0]);
		assertEquals("Alarm volume uses system default - other apps may change this volume.\n"
				+ "Long snooze durations combined with a high snooze limit make total snooze length allowed very long.\n"
				+ "Wake challenge is set to the easiest difficulty level - you may disable your alarm without fully waking up.\n", medium[1]);

		// A 30-minute snooze and an SD-card song list are Low rules, and the worst rating wins;
		// with the very long snooze line present, the combined snooze-limit line is no longer
		// given.
		style.setPair(scale(ScalesT.snoozeDuration), "30 Minutes");
		style.setPair(scale(ScalesT.alarmAudioType), "All Songs");
		String[] low = AlarmMaster.getSafetyText(s, 4);
		assertEquals("Low", low[0]);
		assertEquals("Alarm volume uses system default - other apps may change this volume.\n"
				+ "Alarm uses a file from the SD card - the SD card may be removed, or a file may be corrupted.\n"
				+ "Snooze length is very long - just a couple of snoozes will make you late.\n"
				+ "Wake challenge is set to the easiest difficulty level - you may disable your alarm without fully waking up.\n", low[1]);

		style.setPair(scale(ScalesT.alarmAudioType), "Ambients");
		style.setPair(scale(ScalesT.snoozeDuration), "5 Minutes");
		// Challenges off and a display-only alarm during calls are further Low rules; the
		// challenge line comes last.
		style.setPair(scale(ScalesT.challengeEnabled), "Off");
		style.setPair(scale(ScalesT.alarmOnCall), "Display Only");
		String[] offAndSilentOnCall = AlarmMaster.getSafetyText(s, 4);
		assertEquals("Low", offAndSilentOnCall[0]);
		assertTrue(offAndSilentOnCall[1].contains("ambient tone"));
		assertTrue(offAndSilentOnCall[1].contains("silent if it rings during a phone call"));
		assertTrue(offAndSilentOnCall[1].endsWith("Wake challenges are disabled - you may disable your alarm without fully waking up.\n"));
		style.setPair(scale(ScalesT.alarmVolume), "Low");
		style.setPair(scale(ScalesT.snoozeLimit), "Unlimited");
		// Low volume, unlimited snoozes and shake to snooze each add their own line.
		style.setPair(scale(ScalesT.snoozeType), "Enabled with Shake to Snooze");
		String[] lowUnlimitedShake = AlarmMaster.getSafetyText(s, 4);
		assertEquals("Low", lowUnlimitedShake[0]);
		assertTrue(lowUnlimitedShake[1].startsWith("Alarm volume is set to low.\n"));
		assertTrue(lowUnlimitedShake[1].contains("Snoozes are unlimited.\nShake to Snooze is enabled"));
	}

	// ----- time texts -----

	@Test
	public void alarmTimeAndTimeTillAlarmTexts() {
		// -1 means no alarm: an empty text, or just the brackets when the third argument asks for
		// them.
		assertEquals("", AlarmMaster.alarmTime(-1, false, false));
		assertEquals("()", AlarmMaster.alarmTime(-1, false, true));
		// The same date reads "Today", the next "Tomorrow", later dates "Mon d"; the second
		// argument true leaves only the time.
		assertEquals("Today @ 12:00 PM", AlarmMaster.alarmTime(inDay(0, 12, 0), false, false));
		assertEquals("(Tomorrow @ 07:05 AM)", AlarmMaster.alarmTime(inDay(1, 7, 5), false, true));
		Calendar later = fromNow(0, 3, 23, 30);
		assertEquals(String.format(Locale.US, "%tb %<te @ 11:30 PM", later), AlarmMaster.alarmTime(later.getTimeInMillis(), false, false));
		assertEquals("11:30 PM", AlarmMaster.alarmTime(later.getTimeInMillis(), true, false));
		// The same day a year on is not today.
		Calendar nextYear = fromNow(1, 0, 0, 15);
		assertEquals(String.format(Locale.US, "%tb %<te @ 12:15 AM", nextYear), AlarmMaster.alarmTime(nextYear.getTimeInMillis(), false, false));

		// Targets are taken one second past the app's clock; the expected texts pin down the
		// rounding.
		long min = 60 * 1000L, now = TestApp.now() + 1000;
		assertEquals("", AlarmMaster.timeTillAlarm(-1, true));
		// A time already past shows 0 rather than a negative count.
		assertEquals("0 Minutes", AlarmMaster.timeTillAlarm(now - 2 * min, true));
		// Small counts keep one decimal (5.0, 1.5) while 12 and 58 show none; the short form
		// rounds to a whole number, so 90 minutes is "2 Hrs.".
		assertEquals("5.0 Minutes", AlarmMaster.timeTillAlarm(now + 5 * min, true));
		assertEquals("5 Min.", AlarmMaster.timeTillAlarm(now + 5 * min, false));
		assertEquals("58 Minutes", AlarmMaster.timeTillAlarm(now + 58 * min, true));
		// 59 minutes already reads as hours and 23 hours as days, so each unit takes over about
		// one minute or one hour early.
		assertEquals("1.0 Hours", AlarmMaster.timeTillAlarm(now + 59 * min, true));
		assertEquals("1.5 Hours", AlarmMaster.timeTillAlarm(now + 90 * min, true));
		assertEquals("2 Hrs.", AlarmMaster.timeTillAlarm(now + 90 * min, false));
		assertEquals("12 Hours", AlarmMaster.timeTillAlarm(now + 12 * 60 * min, true));
		assertEquals("1.0 Days", AlarmMaster.timeTillAlarm(now + 23 * 60 * min, true));
		assertEquals("1.5 Days", AlarmMaster.timeTillAlarm(now + 36 * 60 * min, true));
		assertEquals("12 Days", AlarmMaster.timeTillAlarm(now + 12 * 24 * 60 * min, false));
	}

	@Test
	public void alarmTimesAroundTwelveAmAndTwelvePm() {
		// Arguments are day offset, 12-hour hour, minute and AM (0) or PM (1): 12 AM is 00:00, 12
		// PM is 12:00, 11:59 PM is 23:59, and offset -1 is yesterday.
		assertSecond(inDay(0, 0, 0), AlarmMaster.getAlarmTimeDaily(0, 12, 0, 0));
		assertSecond(inDay(0, 12, 0), AlarmMaster.getAlarmTimeDaily(0, 12, 0, 1));
		assertSecond(inDay(0, 23, 59), AlarmMaster.getAlarmTimeDaily(0, 11, 59, 1));
		assertSecond(inDay(1, 0, 30), AlarmMaster.getAlarmTimeDaily(1, 12, 30, 0));
		assertSecond(inDay(-1, 11, 5), AlarmMaster.getAlarmTimeDaily(-1, 11, 5, 0));

		// 12 AM on Dec 31 first rolls into the next year, then steps back.
		assertSecond(onDate(0, 12, 31, 0, 0), AlarmMaster.getAlarmTimeOnce(0, 12, 31, 12, 0, 0));
		// The first argument is a year offset like onDate's: 0 keeps this year, 1 gives next year;
		// 7:10 PM becomes 19:10.
		assertSecond(onDate(0, 1, 1, 12, 0), AlarmMaster.getAlarmTimeOnce(0, 1, 1, 12, 0, 1));
		assertSecond(onDate(1, 1, 1, 0, 45), AlarmMaster.getAlarmTimeOnce(1, 1, 1, 12, 45, 0));
		assertSecond(onDate(1, 2, 28, 19, 10), AlarmMaster.getAlarmTimeOnce(1, 2, 28, 7, 10, 1));
	}

	// ----- debug log ring and TimerLog -----

	@Test
	public void debugLogRingWrapsAfterFiftyAndFormatsItsLines() {
		Settings.dnew();
		for (int i = 0; i < 53; i++)
			Settings.dwrite("line " + i);
		assertTrue(Settings.debugLogHasLooped);
		assertEquals(3, Settings.debugLogNext);
		assertEquals("line 52", Settings.debugLog[2]);
		assertEquals("line 3", Settings.debugLog[3]);
		assertEquals("line 49", Settings.debugLog[49]);

		Settings.dnew();
		// dout indents by six spaces and doutsub by ten in brackets; a time of -1 appends the
		// current time, while a given time, e.g. 14:01:02 plus 250 ms, appends "02:01:02.250 PM
		// Mar 7 30".
		Settings.dout("a");
		Settings.doutsub("b");
		Settings.dout("c", -1);
		Settings.doutsub("d", at(2030, 3, 7, 14, 1, 2) + 250);
		// dsection opens with two blank lines, the name, a rule and the time; once logging is off,
		// dout writes nothing, so five lines are kept.
		Settings.dsection("Start");
		Settings.debugLogIsOn = false;
		Settings.dout("not logged");
		assertEquals(5, Settings.debugLogNext);
		assertFalse(Settings.debugLogHasLooped);
		assertEquals("      a", Settings.debugLog[0]);
		assertEquals("          (b)", Settings.debugLog[1]);
		assertTrue(Settings.debugLog[2], Settings.debugLog[2].matches("      c \\((0\\d|1[0-2]):\\d\\d:\\d\\d\\.\\d{3}\\)"));
		assertEquals("          (d) (02:01:02.250 PM Mar 7 30)", Settings.debugLog[3]);
		assertTrue(Settings.debugLog[4], Settings.debugLog[4].matches("\n\nStart ========== \\d\\d:\\d\\d:\\d\\d\\.\\d{3} [AP]M [A-Z][a-z]{2} \\d{1,2}"));
	}

	@Test
	public void timerLogWrapsAfterAThousandAndMarksTheEnd() {
		// 1003 codes into 1000 slots: codes 1000 to 1002 land in slots 0 to 2, the cursor stops at
		// 3 and the count keeps the full total.
		for (int i = 0; i < 1003; i++)
			TimerLog.add(i % 70);
		assertEquals(1003, TimerLog.timerCount);
		assertEquals(3, TimerLog.timerCurrCode);
		assertEquals(1002 % 70, TimerLog.timerCodes[2]);
		assertEquals(999 % 70, TimerLog.timerCodes[999]);
		String log = TimerLog.get();
		// get() prints five slots per row: row 0 holds 1000 to 1002 mod 70 (20, 21, 22), then the
		// old 3 and 4, and the end mark follows the row holding the cursor.
		assertTrue(log.startsWith("timerCount: 1003\ntimerNextCode: 3\ntimerCodes[]: \n0: , 20, 21, 22, 3, 4\n^-- ENDS HERE ****\n5: , 5, "));
		assertEquals(log.indexOf("ENDS HERE"), log.lastIndexOf("ENDS HERE"));

		// The next write slot in the last row: the mark follows that row.
		TimerLog.reset();
		assertEquals(0, TimerLog.timerCount);
		for (int i = 0; i < 997; i++)
			TimerLog.add(TimerLog.AR);
		assertEquals(997, TimerLog.timerCurrCode);
		assertTrue(TimerLog.get().endsWith("\n995: , 7, 7, 17, 18, 19\n^-- ENDS HERE ****"));
	}

	// ----- help dialogs -----

	@Test
	public void eachHelpShowsOnceAndOnlyTheLastPageOfAChainMarksIt() {
		// HelpDialog reads and stores its flags through the static IntroActivity.settings, so that
		// field must be set first.
		IntroActivity.settings = newSettings();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HelpDialog help = new HelpDialog(activity);

		help.show(HelpDialog.HelpTypeT.initial, null);
		Dialog initial = ShadowDialog.getLatestDialog();
		assertTrue(initial.isShowing());
		assertEquals(help.showText[0], ((TextView) initial.findViewById(R.id.textViewHelp)).getText().toString());
		// The initial help has no picture, so its image view is hidden.
		assertEquals(View.GONE, initial.findViewById(R.id.imageViewHelp).getVisibility());
		initial.findViewById(R.id.buttonHelpOK).performClick();
		assertFalse(initial.isShowing());
		// Once OK has been pressed, showing the same help again opens no dialog, so the latest
		// dialog is still the old one.
		help.show(HelpDialog.HelpTypeT.initial, null);
		assertSame(initial, ShadowDialog.getLatestDialog());

		// Leaving after the first page of the pair brings it back.
		help.show(HelpDialog.HelpTypeT.newAlarm1, HelpDialog.HelpTypeT.newAlarm2);
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("Next", ((Button) first.findViewById(R.id.buttonHelpOK)).getText().toString());
		// Dismissing the first page of a pair leaves the shared flag at No, so the pair will show
		// again.
		first.dismiss();
		assertEquals("No", general(IntroActivity.settings, GeneralT.hasShownNewAlarm));
		help.show(HelpDialog.HelpTypeT.newAlarm1, HelpDialog.HelpTypeT.newAlarm2);
		first = ShadowDialog.getLatestDialog();
		// The first page's button reads Next and opens the second page, whose button reads OK.
		first.findViewById(R.id.buttonHelpOK).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		assertEquals(help.showText[2], ((TextView) second.findViewById(R.id.textViewHelp)).getText().toString());
		assertEquals("OK", ((Button) second.findViewById(R.id.buttonHelpOK)).getText().toString());

		// The pair shares one flag, stored for the next start.
		help.show(HelpDialog.HelpTypeT.newAlarm1, HelpDialog.HelpTypeT.newAlarm2);
		// After the chain has finished, neither the pair nor its last page alone opens a dialog.
		help.show(HelpDialog.HelpTypeT.newAlarm2, null);
		assertSame(second, ShadowDialog.getLatestDialog());
		// A new Settings reads the flags from storage, showing they were written, not just held in
		// memory.
		Settings again = newSettings();
		assertEquals("Yes", general(again, GeneralT.hasShownNewAlarm));
		assertEquals("Yes", general(again, GeneralT.hasShownInitial));
		assertEquals("No", general(again, GeneralT.hasShownStyleSet));
	}
}
