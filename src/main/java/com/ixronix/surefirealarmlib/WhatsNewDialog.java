/*
 * Shows a one-time "What's New" dialog when the stored last-shown version is older than the
 * current version code, and returns it or null. The current version is saved before any check, so
 * each version gets at most one chance to show the dialog. Free builds list the free-build notes,
 * an optional section with the newer build's notes and an upgrade button that opens a market page.
 * Other builds hide the free section and the upgrade button and show only their own notes.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class WhatsNewDialog {

	Dialog show(final Activity activity, final Settings settings) {
		
		// Integer.valueOf throws NumberFormatException if the stored setting is not a decimal
		// integer.
		int lastWhatsNewVersionShown = Integer.valueOf(settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.lastWhatsNewVersionShown.ordinal()]));
		
		// save current version so that we don't
		// show dialog next time
		settings.generalSettings.setPair(Settings.general[Settings.GeneralT.lastWhatsNewVersionShown.ordinal()],
											String.valueOf(Settings.versionCode));
		
		// Example: a stored 40 and a version code of 42 let the dialog through; a stored 42
		// returns null.
		if (lastWhatsNewVersionShown >= Settings.versionCode)
			return null;
		
		if (Settings.newInFree == "" && Settings.newInPlus == "" && Settings.newInPlusFromFree == "")
			return null;
		
		Settings.doutsub("what's new -> old version: " + lastWhatsNewVersionShown + ", new version:" + Settings.versionCode);
		
		final Dialog dialog = new Dialog(activity, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
		// Only the OK or upgrade button closes the dialog, not a tap outside it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.whats_new);	
		
		TextView textNewAll = (TextView) dialog.findViewById(R.id.textNewAll);
		TextView textNewAllHeader = (TextView) dialog.findViewById(R.id.textNewAllHeader);
		TextView textNewPlus = (TextView) dialog.findViewById(R.id.textNewPlus);
		TextView textNewPlusHeader = (TextView) dialog.findViewById(R.id.textNewPlusHeader);
		
		Button buttonNewOK = (Button) dialog.findViewById(R.id.buttonNewOK);
		
		buttonNewOK.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			dialog.dismiss();
		}});
		
		// Both the free and free-debug builds take the free-build layout.
		boolean isBuildFreeVersion = Settings.build == Settings.BuildT.free || Settings.build == Settings.BuildT.freeDebug;
		
		if (isBuildFreeVersion) {
			// free version -> show up-to-date info
			
			textNewAll.setText(Settings.newInFree);
			
			if (Settings.newInPlusFromFree == "") {
				textNewPlusHeader.setVisibility(View.GONE);
				textNewPlus.setVisibility(View.GONE);
			}
			else
				textNewPlus.setText(Settings.newInPlusFromFree);
			
			Button buttonNewUpgrade = (Button) dialog.findViewById(R.id.buttonNewUpgrade);
			buttonNewUpgrade.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=com.ixronix.surefirealarmplus");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(i);
				dialog.dismiss();
			}});
			
		} else {
			// upgraded version -> no need to list stuff from free version
			textNewAllHeader.setVisibility(View.GONE);
			textNewAll.setVisibility(View.GONE);
			
			// The plus section's header is reused as the only heading.
			textNewPlusHeader.setText("What's New:");
			
			textNewPlus.setText(Settings.newInPlus);
			
			Button buttonNewUpgrade = (Button) dialog.findViewById(R.id.buttonNewUpgrade);
			buttonNewUpgrade.setVisibility(View.GONE);
		}
		
		dialog.show();
		
		return dialog;
	}
	
}
