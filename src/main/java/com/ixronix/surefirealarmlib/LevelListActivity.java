/*
 * Shows the list of enabled alarm levels inside the shared main-menu frame. onCreate builds a
 * MainMenu and inflates a ListView into its stub. onResume re-reads the levels-enabled setting
 * each time, rebuilds the adapter with a leading -1 entry for the instructions row, and starts the
 * menu timer and ad, which onPause cancels and pauses. Settings.levelListActivity points at this
 * activity until onDestroy clears it.
 */
package com.ixronix.surefirealarmlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

@SuppressLint("InflateParams")
public class LevelListActivity extends Activity {
	ListView listView;
	LevelsListAdapter adapter;
	
	MainMenu mainMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Settings.levelListActivity = this;
		// The theme has to be set before super.onCreate so that it applies to the window being
		// created.
		setTheme(Settings.themeID[Settings.currTheme.ordinal()]);
		super.onCreate(savedInstanceState);
        IntroActivity.initializeApp(getApplicationContext(), false, true, true);		

        mainMenu = new MainMenu(this, IntroActivity.settings, null, 2);
		LayoutInflater	inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is inflated without a parent and added to the MainMenu stub rather than set as
		// the content view.
		listView = (ListView) inflater.inflate(R.layout.menu_list, null);
		mainMenu.lStub.addView(listView);

	}

	
	@Override 
	public void onResume()
	{
        IntroActivity.initializeApp(getApplicationContext(), false, true, true);
		Settings.levelListActivity = this;
		super.onResume();
		
		String enabledSettings = IntroActivity.settings.generalSettings.getPairValue
				(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()]);
		
		// put levels enabled settings into array of numbers
		int[] enabledLevels = new int[Settings.MAX_SCALES];
		int j=0;
		// Only the first five characters are read, so the setting must hold at least five; an 'X'
		// enables that level. For example "X.XX." gives {0,2,3} and j = 3.
		for (int i=0; i<Settings.MAX_SCALES; i++) {
			if (enabledSettings.charAt(i)=='X') {
				enabledLevels[j] = i;
				j++;
			}
		}

		// put level id numbers into array for ListAdapter;  add extra entry (-1) for instructions 
		Integer[] enabledIDs = new Integer[j+1];
		int k=0;
		enabledIDs[k++]=-1;

		for (int i=0; i<j; i++)
			enabledIDs[k++] = enabledLevels[i];
		// A new adapter is built on every resume, so a change to the enabled levels shows as soon
		// as the user returns here; with "X.XX." the adapter receives {-1, 0, 2, 3}.
		adapter = new LevelsListAdapter(this, enabledIDs, listView, IntroActivity.settings);
		listView.setAdapter(adapter);
		mainMenu.startTimer();
		mainMenu.onAdResume();
		mainMenu.introToast();
		MainMenu.showAd(this, R.id.textViewMainMenuAd,false);

}

	@Override 
	public void onPause()
	{
		Settings.levelListActivity = this;
		super.onPause();
		// This pairs with startTimer in onResume, so the timer only runs while the activity is in
		// the foreground.
		mainMenu.cancelTimer();
		mainMenu.onAdPause();
	}
	
	@Override 
	public void onDestroy()
	{
		super.onDestroy();
		// The static reference is cleared only here, not in onPause, so it still points at this
		// activity while it sits in the background.
		Settings.levelListActivity = null;
		Settings.doutsub("LevelListActivity onDestroy");
		if (mainMenu != null) mainMenu.onAdDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

}
