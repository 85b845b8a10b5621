/*
 * Tests app start-up. Launching the frame activity must create the static settings and audio
 * service, register the frame with Settings, and show its tabs, its header and an alarm ListView.
 * initializeApp must copy the stored theme, alarm count, looping fix and master switch into
 * statics. It must also keep the Settings it made on a second call. Both tests rely on
 * TestApp.fresh clearing statics first.
 */
package com.ixronix.surefirealarmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Without this, initializeApp would find the previous test's settings and skip reading the
		// new preferences.
		TestApp.fresh();
	}

	@Test
	public void launchShowsTheFrameWithItsTabsAndTheAlarmsList() {
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();

		assertNotNull(IntroActivity.settings);
		assertNotNull(IntroActivity.alarmService);
		assertEquals(activity, Settings.introActivity);
		assertEquals("Alarms", ((Button) activity.findViewById(R.id.mainMenuTab0)).getText().toString());
		assertEquals("Settings", ((Button) activity.findViewById(R.id.mainMenuTab3)).getText().toString());
		assertEquals("No Alarms Set To Ring", ((TextView) activity.findViewById(R.id.mainMenuHeader)).getText().toString());
		// The alarms list is the first child placed in the frame's stub layout.
		assertTrue(activity.mainMenu.lStub.getChildAt(0) instanceof ListView);
		// the per-alarm arrays exist once the app has started
		assertNotNull(AlarmMaster.isInSnooze);
		assertEquals(Settings.BuildT.plus, Settings.build);
	}

	@Test
	public void initializeAppReadsTheStoredThemeAlarmCountAndSwitches() {
		Context context = RuntimeEnvironment.getApplication();
		// The static maximum is set before Settings is constructed, so this instance uses the
		// value the app's own start-up uses.
		Settings.MAX_ALARMS_POSSIBLE = IntroActivity.MAX_ALARMS;
		Settings stored = new Settings(context);
		// Values are written through this instance so that initializeApp reads them back from
		// storage, not from memory.
		stored.generalSettings.setPair(Settings.general[Settings.GeneralT.theme.ordinal()], Settings.theme[Settings.ThemeT.pink.ordinal()]);
		stored.generalSettings.setPair(Settings.general[Settings.GeneralT.numMaxAlarms.ordinal()], "3");
		stored.generalSettings.setPair(Settings.general[Settings.GeneralT.loopingFix.ordinal()], Settings.loopingFix[Settings.LoopingFixT.off.ordinal()]);
		stored.generalSettings.setPair(Settings.general[Settings.GeneralT.masterSwitchIsOn.ordinal()], Settings.masterSwitchIsOn[Settings.MasterSwitchIsOnT.no.ordinal()]);

		IntroActivity.initializeApp(context, false, true, true);

		assertEquals(Settings.ThemeT.pink, Settings.currTheme);
		assertEquals(3, Settings.maxAlarms);
		// loopingFix "off" is read as the looping bug being absent.
		assertFalse(AlarmServiceNot.isBugPresent);
		assertFalse(AlarmMaster.masterSwitchOn);
		assertEquals("https://example.com/privacy", Settings.privacyPolicy);
		assertEquals(1, Settings.versionCode);

		// once per process: a second call keeps what the first one read
		Settings first = IntroActivity.settings;
		IntroActivity.initializeApp(context, false, true, true);
		// Identity, not equality: the second call must keep the same Settings object.
		assertTrue(first == IntroActivity.settings);
	}
}
