/*
 * Builds a settings screen inside the shared main-menu frame. onCreate inflates a list into the
 * menu's stub and fills it with an adapter over option indices. onResume re-runs app
 * initialization, restarts the menu timer, refreshes the list and resumes ads. onPause reverses
 * the timer and ad work and closes any open audio picker dialog.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

public class GeneralSettingsActivity extends Activity {
	
	MainMenu mainMenu;
	GeneralSettingsListAdapter adapter;
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 808 is handled; an empty grant array, as from a cancelled request,
            // or a denial shows nothing.
            case 808: {
                if (grantResults.length > 0
                    && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                	Settings.dout("granted permissions for external storage");
                	new AlertDialog.Builder(this).setMessage("Please re-open the audio picker to see the MP3 categories.")
                		.setPositiveButton("OK", null).show();
                }
                break;
            }
        }
    }
 
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The theme is set before super.onCreate so the views built afterwards use it.
		setTheme(Settings.themeID[Settings.currTheme.ordinal()]);
		super.onCreate(savedInstanceState);
		IntroActivity.initializeApp(this.getApplicationContext(), false, true, true);
		mainMenu = new MainMenu(this, IntroActivity.settings, null, 3);
		LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ListView listView = (ListView)layoutInflater.inflate(R.layout.menu_list,null);
		mainMenu.lStub.addView(listView);
		
		// The last option is only offered when the user may be in the GDPR region
		ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
		// Nine indices (0 to 8) when the debug flag is off and consent is not required, otherwise
		// ten (0 to 9).
		Integer[] options = !Settings.debugToBeInGdprRegion && consentInformation.getConsentStatus()==ConsentInformation.ConsentStatus.NOT_REQUIRED ? 
				new Integer[]{0,1,2,3,4,5,6,7,8} : new Integer[]{0,1,2,3,4,5,6,7,8,9};
		
		listView.setAdapter(adapter=new GeneralSettingsListAdapter(this, 
				options, 
				listView, 
				IntroActivity.settings));
	}
	
	@Override
	public void onResume(){
		super.onResume();
		IntroActivity.initializeApp(this.getApplicationContext(), false, true, true);
		if(adapter!=null) {
			// The timer restarts only once the adapter exists, matching the cancel in onPause.
			mainMenu.startTimer();
			adapter.notifyDataSetChanged();
		}
		mainMenu.introToast();
		MainMenu.showAd(this, R.id.textViewMainMenuAd, false);
		mainMenu.onAdResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		mainMenu.cancelTimer();
		mainMenu.onAdPause();
		if(adapter!=null && adapter.audioPicker!=null) {
			if(adapter.audioPicker.dialog!=null)
				adapter.audioPicker.dialog.dismiss();
			// The reference is cleared even when no dialog was showing, so the picker never keeps
			// a dismissed dialog.
			adapter.audioPicker.dialog = null;
		}
	}

	@Override
	public void onDestroy() {
		if (mainMenu!=null)
			mainMenu.onAdDestroy();
		super.onDestroy();
	}
	
	/** Going back fades out of the activity. */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}   

}
