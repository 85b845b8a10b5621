package com.ixronix.surefirealarmlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.widget.ListView;

/**
 * The start and root screen: it sets the app up once per process and shows the alarms tab inside
 * the MainMenu frame.
 */
@SuppressLint("InflateParams")
public class IntroActivity extends Activity {

	public static Settings settings;
	public static AlarmServiceNot alarmService;
	static Context appContext;

	/**
	 * A fixed count, not below the seven alarms that legacy installs hold.
	 */
	static final int MAX_ALARMS = 10;

	MainMenu mainMenu;
	ListView listView;
	AlarmListAdapter adapter;

	/**
	 * Sets the app up once per process: the build and its texts, the stored settings, the alarm
	 * service and the schedule. reinitialize reads everything again in a process that already has
	 * it. A receiver passes disableOldAlarms false, so the alarm whose broadcast woke the process is
	 * not switched off as past before it rings; scheduleAlarms false leaves the scheduling to the
	 * caller.
	 */
	public static void initializeApp(Context context, boolean reinitialize, boolean disableOldAlarms, boolean scheduleAlarms) {
		if (settings != null && !reinitialize)
			return;
		appContext = context.getApplicationContext();

		Settings.MAX_ALARMS_POSSIBLE = MAX_ALARMS;
		try {
			Settings.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Settings.versionCode = 0;
		}
		boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (Settings.PACKAGE_FREE.equals(context.getPackageName()))
			Settings.build = debuggable ? Settings.BuildT.freeDebug : Settings.BuildT.free;
		else
			Settings.build = debuggable ? Settings.BuildT.plusDebug : Settings.BuildT.plus;
		Settings.privacyPolicy = context.getString(R.string.privacy_policy);
		Settings.newInFree = context.getString(R.string.new_in_free);
		Settings.newInPlus = context.getString(R.string.new_in_plus);
		Settings.newInPlusFromFree = context.getString(R.string.new_in_plus_from_free);

		settings = new Settings(appContext);
		Settings.maxAlarms = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.numMaxAlarms.ordinal()]));
		Settings.currTheme = Settings.ThemeT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.theme.ordinal()])];
		AlarmServiceNot.isBugPresent = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.loopingFix.ordinal()])
				.equals(Settings.loopingFix[Settings.LoopingFixT.on.ordinal()]);
		AlarmMaster.masterSwitchOn = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.masterSwitchIsOn.ordinal()])
				.equals(Settings.masterSwitchIsOn[Settings.MasterSwitchIsOnT.yes.ordinal()]);
		Settings.dsection("initializeApp");

		if (alarmService == null)
			alarmService = new AlarmServiceNot(appContext);

		if (disableOldAlarms)
			AlarmMaster.disableOldAlarms(settings);
		if (scheduleAlarms)
			AlarmMaster.scheduleNextAlarm(appContext, settings);
	}

	/**
	 * Starts (true) or stops (false) the foreground service that keeps sleep and alarm sound playing
	 * while the app is in the background.
	 */
	public static void callService(boolean start) {
		if (appContext == null)
			return;
		Intent intent = new Intent(appContext, PlaybackService.class);
		if (!start)
			appContext.stopService(intent);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			appContext.startForegroundService(intent);
		else
			appContext.startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Settings.introActivity = this;
		initializeApp(getApplicationContext(), false, true, true);
		// The theme has to be set before super.onCreate or the window will not pick it up.
		setTheme(Settings.themeID[Settings.currTheme.ordinal()]);
		super.onCreate(savedInstanceState);

		mainMenu = new MainMenu(this, settings, null, 0);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView) inflater.inflate(R.layout.menu_list, null);
		mainMenu.lStub.addView(listView);

		new HelpDialog(this).show(HelpDialog.HelpTypeT.initial, HelpDialog.HelpTypeT.styleSet);
		new WhatsNewDialog().show(this, settings);
	}

	/**
	 * Rebuilds the alarm rows, on every resume and after every change to an alarm, and the header's
	 * next alarm.
	 */
	void showAlarms() {
		// Slot 0 holds -1 for the '(+) add new alarm' row, then the alarm numbers.
		Integer[] alarmNums = new Integer[Settings.maxAlarms + 1];
		alarmNums[0] = -1;
		for (int i = 0; i < Settings.maxAlarms; i++)
			alarmNums[i + 1] = i;
		adapter = new AlarmListAdapter(this, alarmNums, listView, settings);
		listView.setAdapter(adapter);
		mainMenu.updateHeader();
	}

	@Override
	public void onResume() {
		initializeApp(getApplicationContext(), false, true, true);
		Settings.introActivity = this;
		super.onResume();
		showAlarms();
		mainMenu.startTimer();
		mainMenu.onAdResume();
		mainMenu.introToast();
		MainMenu.showAd(this, R.id.textViewMainMenuAd, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		mainMenu.cancelTimer();
		mainMenu.onAdPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Settings.introActivity == this)
			Settings.introActivity = null;
		if (mainMenu != null)
			mainMenu.onAdDestroy();
	}

	/**
	 * Keeps the process in the foreground while sleep or alarm sound plays.
	 */
	public static class PlaybackService extends Service {
		static final String CHANNEL_ID = "playback";

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
				builder = new Notification.Builder(this, CHANNEL_ID);
			} else
				builder = new Notification.Builder(this);
			builder.setContentTitle(getString(R.string.app_name)).setSmallIcon(R.drawable.play_small);
			startForeground(1, builder.build());
			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
}
