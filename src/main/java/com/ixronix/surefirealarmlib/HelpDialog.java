package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows each help message at most once. showText, showImage and shownHelpSetting are all indexed
 * by HelpTypeT ordinal, so they must keep the same length and order as the enum.
 */
public class HelpDialog {
	
	enum HelpTypeT {
		initial,
		newAlarm1,
		newAlarm2,
		styleSet,
		customSongSet,
		internetRadio
	}
	
	/**
	 * Text to show.
	 */
	String[] showText = new String[]{
			"Welcome!  If you have any automatic task killers, please make SureFire is exempt from auto-kill.",
			"Selecting a tab will choose your alarm type.",
			"To edit time or alarm type later, touch one of these.",
			"Touch here to edit the alarm styles - you can set volume, pre-alarm tone, wake challenge, and much more.",
			"Choose a tone from the list to override the style's alarm tone, or choose \"USE THE STYLE'S TONE\" to cancel.",
			"Please note the developer does not control the content of these radio stations.  "+
					"If errors occur often for a station, please notify the developer by going to \"Settings\" and pressing \"REPORT\"."
	};
	
	/**
	 * Images to show, or null for no image.  Index
	 * corresponds with HelpTypeT numeric values.
	 */
	Integer[] showImage = new Integer[]{
			null,
			R.drawable.help_new_alarm_1,
			R.drawable.help_new_alarm_2,
			R.drawable.help_style,
			R.drawable.help_custom_song,
			null
	};
	
	/**
	 * A list of general settings for hiding and showing the various
	 * help dialogs.  
	 */
	int[] shownHelpSetting = new int[]{
			Settings.GeneralT.hasShownInitial.ordinal(),
			Settings.GeneralT.hasShownNewAlarm.ordinal(),
			Settings.GeneralT.hasShownNewAlarm.ordinal(),
			Settings.GeneralT.hasShownStyleSet.ordinal(),
			Settings.GeneralT.hasShownCustomSongSet.ordinal(),
			Settings.GeneralT.hasShownRadioHelp.ordinal()
	};
	
	Dialog dialog;
	Activity activity;
	
	HelpDialog(Activity a) {
		activity = a;
	}
	
	public void show(final HelpTypeT type, final HelpTypeT nextType) {
		if(IntroActivity.settings==null)
			return;
		// The check is skipped once the type's setting reads "yes". newAlarm1 and newAlarm2 share
		// one setting, so either one being marked silences both.
		if(IntroActivity.settings.generalSettings.getPairValue(Settings.general[shownHelpSetting[type.ordinal()]]).equals(
				Settings.hasShown[Settings.HasShownT.yes.ordinal()])) {
			return;
		}
		Settings.doutsub("Starting help dialog");
		final Dialog dialog = this.dialog = new Dialog(activity,Settings.themeIDDialog[Settings.currTheme.ordinal()]);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
		// Only touches outside the dialog are blocked. The back key can still close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.help);
		// A page marks its setting unless the next page shares it. For show(newAlarm1, newAlarm2),
		// the first page leaves it unset, and the "Next" button calls show(newAlarm2, null), which
		// passes the check and then sets it. Leaving after the first page brings the pair back
		// next time. show(initial, styleSet) marks initial at once, as styleSet has its own.
		if(nextType==null || shownHelpSetting[nextType.ordinal()]!=shownHelpSetting[type.ordinal()])
			IntroActivity.settings.generalSettings.setPair(Settings.general[shownHelpSetting[type.ordinal()]],
					Settings.hasShown[Settings.HasShownT.yes.ordinal()]);
		TextView tv = (TextView)dialog.findViewById(R.id.textViewHelp);
		tv.setText(showText[type.ordinal()]);
		ImageView iv = (ImageView)dialog.findViewById(R.id.imageViewHelp);
		if(showImage[type.ordinal()]!=null)
			iv.setImageResource(showImage[type.ordinal()]);
		else
			iv.setVisibility(View.GONE);
		final Button button = (Button)dialog.findViewById(R.id.buttonHelpOK);
		if(nextType!=null)
			button.setText("Next");
		button.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if(nextType!=null)
					show(nextType,null);
			}
		});
		dialog.show();
	}

}
