package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The frame around the tabbed screens: the tab row, a header with the next alarm, the stub that a
 * tab adds its list to, and swipes between the tabs.
 */
public class MainMenu implements SwipeDetector.SwipeCallbacks {

	/**
	 * The screen of each tab, by the index the callers pass.
	 */
	static final Class<?>[] tabActivities = { IntroActivity.class, SleepActivity.class, LevelListActivity.class, GeneralSettingsActivity.class };
	static final int[] tabIds = { R.id.mainMenuTab0, R.id.mainMenuTab1, R.id.mainMenuTab2, R.id.mainMenuTab3 };

	Activity activity;
	Settings settings;
	int tab;
	LinearLayout lStub;
	TextView tvHeader;
	Timer timer;
	TimerTask timerTask;
	Handler handler = new Handler();

	MainMenu(Activity activity, Settings settings, Object unused, int tab) {
		this.activity = activity;
		this.settings = settings;
		this.tab = tab;

		activity.setContentView(R.layout.main_menu);
		lStub = (LinearLayout) activity.findViewById(R.id.mainMenuStub);
		tvHeader = (TextView) activity.findViewById(R.id.mainMenuHeader);

		for (int i = 0; i < tabIds.length; i++) {
			Button b = (Button) activity.findViewById(tabIds[i]);
			final int newTab = i;
			if (i == tab) {
				b.setBackgroundResource(Settings.tabSelected[Settings.currTheme.ordinal()]);
				b.setTextColor(activity.getResources().getColor(Settings.themeTabSelectedColor[Settings.currTheme.ordinal()]));
			} else {
				b.setBackgroundResource(R.color.transparent);
				b.setTextColor(activity.getResources().getColor(Settings.themeTabUnselectedColor[Settings.currTheme.ordinal()]));
			}
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openTab(newTab);
				}
			});
		}

		// Swipes are read on whatever the tab puts into the stub, ahead of its own touch handling.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		final SwipeDetector swipeDetector = new SwipeDetector(Math.min(dm.widthPixels, dm.heightPixels), this);
		lStub.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				child.setOnTouchListener(swipeDetector);
			}
			public void onChildViewRemoved(View parent, View child) {}
		});

		updateHeader();
	}

	void openTab(int newTab) {
		if (newTab == tab || newTab < 0 || newTab >= tabActivities.length)
			return;
		Intent intent = new Intent(activity, tabActivities[newTab]);
		if (newTab == 0)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		// The alarms tab is the root; any other tab gives its place to the next one.
		if (tab != 0)
			activity.finish();
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void swipeLeft() {
		openTab(tab + 1);
	}

	public void swipeRight() {
		openTab(tab - 1);
	}

	void updateHeader() {
		if (AlarmMaster.nextFutureNotPreAlarmTime > -1 && AlarmMaster.masterSwitchOn)
			tvHeader.setText("Next alarm in " + AlarmMaster.timeTillNextAlarm() + " " + AlarmMaster.nextAlarmTime());
		else
			tvHeader.setText("No Alarms Set To Ring");
	}

	/**
	 * Refreshes the header every 30 s; the timer's task posts the change to the UI thread.
	 */
	void startTimer() {
		cancelTimer();
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				TimerLog.add(TimerLog.MM_TT);
				handler.post(new Runnable() {
					public void run() {
						TimerLog.add(TimerLog.MM_H);
						updateHeader();
					}
				});
			}
		};
		timer.schedule(timerTask, 0, 30 * 1000);
	}

	void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Shows the waiting message once when one is set, otherwise the time till the next alarm.
	 */
	void introToast() {
		if (AlarmMaster.mainMenuToastOverride != null) {
			Toast.makeText(activity.getApplicationContext(), AlarmMaster.mainMenuToastOverride, AlarmMaster.mainMenuToastOverrideLength).show();
			AlarmMaster.mainMenuToastOverride = null;
		} else if (AlarmMaster.nextFutureNotPreAlarmTime > -1 && AlarmMaster.masterSwitchOn) {
			Toast.makeText(activity.getApplicationContext(), "Alarm rings in " + AlarmMaster.timeTillNextAlarm(), Toast.LENGTH_SHORT).show();
		}
	}

	// Ads are not rebuilt: these are a stand-in that shows no ad.

	static void showAd(Activity activity, int adViewId, boolean isSquare) {
		View adView = activity.findViewById(adViewId);
		if (adView != null)
			adView.setVisibility(View.GONE);
	}

	void onAdResume() {}

	void onAdPause() {}

	void onAdDestroy() {}
}
