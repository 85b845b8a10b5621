/*
 * Builds the rows of a general-settings screen, one row per entry of the GenSettingsT enum, with
 * each row's position picking both its layout and its behavior. getView inflates a fresh row and
 * wires click listeners that read and write the shared Settings object through its
 * generalSettings, alarmSettings and scaleSettings pair stores. The helpers setThemeButtons,
 * setScaleButtons, setButtons and setBackupButtons repaint selection highlights from the current
 * theme's resource arrays. Many listeners call notifyDataSetChanged so the list redraws from the
 * stored values. Theme, scale and report state live in static fields, so every adapter instance
 * shares the most recently rendered button arrays and the report-in-progress flag.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * An ArrayAdapter over Integer items whose values are never read by getView; only the item count
 * and each position matter, and every position must be a valid GenSettingsT ordinal.
 */
public class GeneralSettingsListAdapter extends ArrayAdapter<Integer> {
	
	/**
	 * Indexed by list position in the same order as GenSettingsT, so its ten entries must stay
	 * aligned with the enum's ten constants. The rate, debug-log, reset, privacy and consent rows
	 * all share the reset layout and relabel its text view and button in code.
	 */
	Integer[] settingsLayout = new Integer[]{R.layout.general_settings_themes, R.layout.general_settings_levels, R.layout.general_settings_backup, R.layout.general_settings_bug_fix, R.layout.general_settings_reset, R.layout.general_settings_reset, R.layout.general_settings_reset, R.layout.general_settings_credits, R.layout.general_settings_reset, R.layout.general_settings_reset};
	
	/**
	 * Declaration order is the row order: getView turns a position into a constant with
	 * values()[position], so reordering constants reorders the rows and must be mirrored in
	 * settingsLayout.
	 */
	enum GenSettingsT
	{theme, levels, backupAudio,loopingFix, rate, debugLog, reset, credits, privacyPolicy, gdprConsent}

	private Context context;
	private Integer[] settingNames;
    /**
     * Shared settings store; every listener below reads and writes it directly, so changes persist
     * as soon as a button is tapped.
     */
    Settings settings;
	Button scaleButton = null;
    Button toneButton = null;
    AudioPicker audioPicker;
    Button bShowIconYes = null, bShowIconNo = null;
    Button bLoopingFixOn = null, bLoopingFixOff = null, bLoopingFixLearnMore = null, bRate = null, bPrivacy = null, bGdpr = null;
    
    /**
     * Created on the thread that builds the adapter and used to delay report generation so the
     * progress dialog can appear first.
     */
    Handler handler = new Handler();
        
    /**
     * Static arrays are replaced by each constructor call and refilled by each getView of the
     * theme or levels row, so they point at the buttons of whichever row was inflated last. The
     * padding values are taken from the first button of each group.
     */
    static ImageButton[] themeButtons, scaleButtons;
    static int padding, scalePadding;
    /**
     * Static so that only one report is generated at a time across all dialogs and adapter
     * instances; it is set before the report is built and cleared after the chooser is launched.
     */
    static boolean isSendingReport = false;
    ListView listView;
	
	/**
	 * The layout passed to super is not used for rows, because getView inflates from
	 * settingsLayout itself. sn only supplies the item count and marks the last row; the button
	 * arrays are sized from the Settings maximums.
	 */
	public GeneralSettingsListAdapter(Context context, Integer[] sn, ListView lv, Settings s)  
    {
        super(context,R.layout.levels_level, sn);  
        listView = lv;
        this.context = context;
        settingNames = sn;
        settings = s;
        themeButtons = new ImageButton[Settings.MAX_THEMES];
        scaleButtons = new ImageButton[Settings.MAX_SCALES];
    }
		
    /**
     * convertView is ignored and a new row is inflated on every call, so every row is rebuilt with
     * fresh listeners whenever the list redraws, for example after notifyDataSetChanged.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	View row;
    	// Throws ArrayIndexOutOfBoundsException if the list has more items than GenSettingsT has
    	// constants.
    	GenSettingsT currItem = GenSettingsT.values()[position];
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(settingsLayout[position], parent, false);

        if(position == (settingNames.length - 1)) //if last item in list, add padding so it doesn't get cut off by the navigation bar
        {
            // The extra bottom padding is 25 density-independent pixels converted to pixels; on a
            // screen with density 2.0 it adds (int)(2.0 * 25) = 50 pixels to whatever padding the
            // layout already had.
            row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(), (row.getPaddingBottom())+(int)(context.getResources().getDisplayMetrics().density * 25));
        }

        switch(currItem)
        {
        case theme:
        {
        	// Order must match ThemeT ordinals, because a button's tag, its index here, is used as
        	// the theme index.
        	Integer[] themeButtonIDs = new Integer[]{R.id.gsThemeOrange, R.id.gsThemeBlue, R.id.gsThemeBlack, R.id.gsThemePink};
        	// The tag set in the loop below tells the shared listener which theme was tapped;
        	// tapping the theme already in use does nothing.
        	View.OnClickListener themeClickLis = new View.OnClickListener() { //this OnClickListener will take care of all the theme buttons
				@Override
				public void onClick(View v) {
					Integer currItem = (Integer)v.getTag();
					if(currItem != Settings.currTheme.ordinal())
					{
						// Stores the theme's text value from Settings.theme, then updates the
						// in-memory current theme so resources picked afterwards use it.
						settings.generalSettings.setPair(Settings.general[Settings.GeneralT.theme.ordinal()], Settings.theme[currItem]);
						Settings.currTheme = Settings.ThemeT.values()[currItem];
						Settings.doutsub("Theme changed to:"+Settings.currTheme.name());
						//must close all activities so user sees new theme immediately
						if(Settings.introActivity != null){Settings.doutsub("IntroActivity finished by GeneralSettingsListAdapter"); Settings.introActivity.finish();}
						// Every open activity is finished so none keeps showing old theme
						// resources; the intro screen is then started again from this activity's
						// context.
						if(Settings.sleepActivity != null){Settings.sleepActivity.finish();}
						if(Settings.levelListActivity != null){Settings.levelListActivity.finish();}
					    ((Activity)context).finish();

					    //reopen the intro activity
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(context, IntroActivity.class);
						// The intent is started from the activity that was just finished; finish
						// only schedules the close, so its context is still usable here.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //if a copy of this activity is already running, close it (leaving only this one running)
						((Activity)context).startActivity(intent);
						((Activity)context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				}};
            // The stored theme is read as an index into its allowed values, which is assumed to
            // line up with the button index used for highlighting.
            int themeIndex = settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.theme.ordinal()]);
            for(int i = 0; i < Settings.MAX_THEMES; i++)
            {
            	themeButtons[i] = (ImageButton)row.findViewById(themeButtonIDs[i]);
            	// Padding is captured from the first button and reapplied to every button by
            	// setThemeButtons, since changing a background can change a view's padding.
            	if(i == 0){padding = themeButtons[i].getPaddingLeft();}
            	themeButtons[i].setTag(i);
            	themeButtons[i].setOnClickListener(themeClickLis);
            }
            setThemeButtons(themeIndex);            
            break;
        }
        case levels:
        {
        	Integer[] scaleButtonIDs = new Integer[]{R.id.gsScale1, R.id.gsScale2, R.id.gsScale3, R.id.gsScale4, R.id.gsScale5};
           	// The levels-enabled value is a string with one character per level, 'X' for on and
           	// '.' for off; it is only used here to paint the initial button state.
           	String scaleState = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()]);
        	// The listener reads the stored state again on each tap instead of capturing the value
        	// above, so consecutive taps build on the latest saved string.
        	View.OnClickListener scaleClickLis = new View.OnClickListener() { //this OnClickListener will take care of all the scale buttons
				@Override
				public void onClick(View v) {
					Integer currItem = (Integer)v.getTag();
					String scaleState = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()]);
					//toggle state of button
					char newState;
					// Flips the tapped level's character; any character other than '.' is treated
					// as on and becomes '.'.
					if(scaleState.charAt(currItem) == '.'){newState = 'X';}
					else{newState = '.';}
					// Rebuilds the string with only the tapped character changed. For "X.X.." and
					// a tap on index 1, the new state is 'X' and the result is "X" + 'X' + "X.." =
					// "XXX..".
					scaleState = currItem == 0?newState+scaleState.substring(currItem+1):currItem == 6?scaleState.substring(0,currItem)+newState:scaleState.substring(0,currItem)+newState+scaleState.substring(currItem+1);
					
					//make sure at least one level is set as "on"; if the user tried to set all levels to off, do nothing
					boolean atLeast1 = false;
					// Only the first MAX_SCALES characters are checked, so the string must be at
					// least that long or charAt throws.
					for(int i = 0; i < Settings.MAX_SCALES; i++)
					{
						if(scaleState.charAt(i) == 'X'){atLeast1 = true;}
					}
					// If the toggle would leave every level off, nothing is saved and the buttons
					// are left as they were.
					if(atLeast1)
					{
						//make sure the scale state doesn't set the scale of any alarms to "off" if the level is known to currently be used by an alarm
						boolean isInUse = false;
						for(int i = 0; i < Settings.maxAlarms; i++)
						{
							// Alarm scale numbers are stored 1-based while button indices are
							// 0-based, so an alarm with scale number "2" marks index 1 as in use.
							// A non-numeric value makes Integer.valueOf throw
							// NumberFormatException.
							if(Integer.valueOf(settings.alarmSettings[i].getPairValue(Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])) - 1 == currItem)
							{ //alarm has currItem + 1 set as scale number, it is in use
								isInUse = true;
							}
						}
						// Turning a level on is always allowed; only turning off a level that some
						// alarm uses is refused with a dialog.
						if(newState == '.' && isInUse)
						{ //we are trying to set state to "off" when it is already in use!
	 						new AlertDialog.Builder(context).
							setMessage("One or more alarms are currently set to use this style.  Please change the alarm(s) to use a different level before turning this off.")
							.setPositiveButton("OK",null).show();
						}
						else
						{
	    					// Saving first matters because setScaleButtons paints from the given
	    					// string and the redraw triggered below reads the stored value.
	    					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.levelsEnabled.ordinal()], scaleState);
	    					setScaleButtons(scaleState); //call this to update all the scale buttons immediately instead of waiting for the notifyDataSetChanged method below to execute
							notifyDataSetChanged();
						}
					}
				}};

            // Fills the static scale button array from this row and tags each button with its
            // index for the shared listener.
            for(int i = 0; i < Settings.MAX_SCALES; i++)
            {
            	scaleButtons[i] = (ImageButton)row.findViewById(scaleButtonIDs[i]);
            	if(i == 0){scalePadding = scaleButtons[i].getPaddingLeft();}
            	scaleButtons[i].setTag(i);
            	scaleButtons[i].setOnClickListener(scaleClickLis);
            }
        	setScaleButtons(scaleState);  
        	break;
        }
        case backupAudio:
        {
        	final ImageView im1, im2, im3;
        	Button setFile = (Button)row.findViewById(R.id.buttonSetFileBackup);
           	ImageView ivc = (ImageView)row.findViewById(R.id.imageViewAudioIconBackup);
           	TextView tvc = (TextView)row.findViewById(R.id.levelTextFileBackup);

        	String audioName = settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.backupAudioName.ordinal()]);
        	tvc.setText(audioName);
			// The stored backup audio type is read as an index into SortTypeT; ambients gets the
			// ambient icon and every other type falls through to the alarm icon.
			AudioPicker.SortTypeT audioType = AudioPicker.SortTypeT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.backupAudioType.ordinal()])];
			switch(audioType)
			{
				case ambients:
				{
					ivc.setImageResource(Settings.pickerAmbient[Settings.currTheme.ordinal()]);
					break;
				}
				case main:
					default:
				{
					ivc.setImageResource(Settings.pickerAlarm[Settings.currTheme.ordinal()]);
					break;
				}
			}
    		
			im1 = (ImageView)row.findViewById(R.id.imageViewBackup1);
			im2 = (ImageView)row.findViewById(R.id.imageViewBackup2);
			im3 = (ImageView)row.findViewById(R.id.imageViewBackup3);
			// The three images stand for the 5, 10 and 30 minute waits, in that order, matching
			// the index mapping in setBackupButtons.
			setBackupButtons(new ImageView[]{im1,im2,im3});

			im1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each image stores its own wait value and then repaints all three, so exactly
					// one is highlighted after any tap.
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()], Settings.backupWaitMinutes[Settings.BackupWaitMinutesT.min5.ordinal()]);
					setBackupButtons(new ImageView[]{im1,im2,im3});					
				}
			});
			im2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()], Settings.backupWaitMinutes[Settings.BackupWaitMinutesT.min10.ordinal()]);
					setBackupButtons(new ImageView[]{im1,im2,im3});					
				}
			});
			im3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					settings.generalSettings.setPair(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()], Settings.backupWaitMinutes[Settings.BackupWaitMinutesT.min30.ordinal()]);
					setBackupButtons(new ImageView[]{im1,im2,im3});					
				}
			});

			// Set On Click Listener
			setFile.setOnClickListener(new View.OnClickListener() { //open the audio picker to choose the backup alarm audio
				public void onClick(View v) {
					// The picker is given a callback that refreshes this list once a file is
					// chosen, so the row shows the new backup audio name; the zero arguments are
					// passed as they stand.
					audioPicker = new AudioPicker((Activity)context, settings, 0, 0, new AudioPickerReturnClass(), AudioPicker.SortTypeT.main, AudioPicker.ReturnType.backupAlarm);
				}
			});
			break;
		}
        case loopingFix:
        {
        	bLoopingFixOn = (Button)row.findViewById(R.id.gsBugOn);
        	bLoopingFixOff = (Button)row.findViewById(R.id.gsBugOff);
        	bLoopingFixLearnMore = (Button)row.findViewById(R.id.gsBugMore);
            // The stored looping-fix value is read as an index into its allowed values and passed
            // as the state to setButtons, which highlights the first button only for index 0.
            int enabled = settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.loopingFix.ordinal()]); 

            setButtons(enabled, bLoopingFixOn, bLoopingFixOff);
            bLoopingFixOn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
                {
                	settings.generalSettings.setPair(Settings.general[Settings.GeneralT.loopingFix.ordinal()], Settings.loopingFix[Settings.LoopingFixT.on.ordinal()]);
                    setButtons(Settings.LoopingFixT.on.ordinal(), bLoopingFixOn, bLoopingFixOff);
					notifyDataSetChanged();
					// Besides saving the choice, each button sets a static flag on the alarm
					// service, so the change takes effect without reloading settings.
					AlarmServiceNot.isBugPresent = true;
        		}});
            bLoopingFixOff.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
                {
                	settings.generalSettings.setPair(Settings.general[Settings.GeneralT.loopingFix.ordinal()], Settings.loopingFix[Settings.LoopingFixT.off.ordinal()]);
                    setButtons(Settings.LoopingFixT.off.ordinal(), bLoopingFixOn, bLoopingFixOff);
					notifyDataSetChanged();
					AlarmServiceNot.isBugPresent = false;
        		}});
            bLoopingFixLearnMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
                {
 					new AlertDialog.Builder(context).
					setMessage("Some versions of Android have a bug which makes audio clips which run in a repeating loop (such as ambient sounds) sound strange.  Try turning it \"On\" if ambient or alarm sound seem to have a pause where they shouldn't. Note that this is not a 100% perfect fix, so do not turn it on if you have no problems")
					.setPositiveButton("OK",null).show();
				}
            });
        	break;
        }
        case rate:
        {
        	// In the two debug builds this row is turned into a viewer for CPU timing counters and
        	// the timer log instead of a rating prompt.
        	if(Settings.build == Settings.BuildT.freeDebug || Settings.build == Settings.BuildT.plusDebug)
        	{
                TextView tv = (TextView) row.findViewById(R.id.gsResetText);
                tv.setText("XXX GET TEMPORARY\nDEBUG INFO.");
                
                bRate = (Button) row.findViewById(R.id.gsResetOff);
                bRate.setText("GET");
                bRate.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v){
						new AlertDialog.Builder(context).
						setMessage("Minutes On: "+String.valueOf(AlarmServiceNot.debugCPUMinutesOn)+"\n"+"Minutes Off: "+String.valueOf(AlarmServiceNot.debugCPUMinutesOff)+"\n"+TimerLog.get())
						.setPositiveButton("OK",null).show();
						// The message text is built before these resets run, so the dialog shows
						// the values from before they were cleared.
						TimerLog.reset();
						AlarmServiceNot.debugCPUMinutesOn = 0;
						AlarmServiceNot.debugCPUMinutesOff = 0;
                	}});
        	}
        	else
        	{
                TextView tv = (TextView) row.findViewById(R.id.gsResetText);
                tv.setText("Rate SureFire on\nGoogle Play!");
                
                bRate = (Button) row.findViewById(R.id.gsResetOff);
                bRate.setText("Rate");
                bRate.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v){
                	// Opens the app's store listing through a market: URI built from the package
                	// name; startActivity throws ActivityNotFoundException if no installed app
                	// handles that scheme.
                	Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    ((Activity) context).startActivity(goToMarket);
                	}});
        	}
            break;
         }
        case debugLog:
        {
            TextView tv = (TextView) row.findViewById(R.id.gsResetText);
            Button b = (Button)row.findViewById(R.id.gsResetOff);
            b.setText("Report");
            tv.setText("Report a bug!");
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    // The dialog uses the current theme's dialog style and cannot be closed by
                    // tapping outside it, so a report in progress is not lost by a stray touch.
                    final Dialog reportDialog = new Dialog(context, Settings.themeIDDialog[Settings.currTheme.ordinal()]);
                    reportDialog.setContentView(R.layout.general_settings_bug_report);
                    reportDialog.setTitle("Send Bug Report");
                    reportDialog.setCanceledOnTouchOutside(false);
                    final EditText etReport = (EditText)reportDialog.findViewById(R.id.editTextReport);
                    Button bSend = (Button) reportDialog.findViewById(R.id.buttonReportSend);
                    final CheckBox cbLog = (CheckBox)reportDialog.findViewById(R.id.checkBoxReportLog);
                    final CheckBox cbSettings = (CheckBox)reportDialog.findViewById(R.id.checkBoxReportSettings);
                    bSend.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v){
                            // A tap while a report is already being generated is ignored, before
                            // any new progress dialog is shown.
                            if(isSendingReport){return;}
                            final ProgressDialog pDialog = ProgressDialog.show(context,"Generating Report","Please wait...",true);
                            // The 250 millisecond delay lets the progress dialog draw before the
                            // potentially slow string building runs on the same thread.
                            handler.postDelayed(new Runnable() {
                                public void run() {//allow the pDialog a chance to display before generating string as this may take several moments
                                    // Checked again because another delayed task may have started
                                    // in the meantime; the task also stops if the activity is
                                    // finishing.
                                    if(isSendingReport){return;}//allow only one message to be sent at a time
                                    if(((Activity)context).isFinishing()){return;}
                                    isSendingReport = true;
                                    String log = " ";
                                    if(cbLog.isChecked())
                                    {
                                        //get all the logs.  If a loop has occurred then start at debugLogNext and go to end of list and then start at list at 0 and go up until debugLogNext
                                        int i = Settings.debugLogNext;
                                        // The log is a ring buffer in which debugLogNext is the
                                        // next slot to write. After wrapping, the oldest entries
                                        // run from debugLogNext to the end and then from 0 up to
                                        // debugLogNext, so with four slots and next index 1 the
                                        // order is 1, 2, 3, 0. Null slots are skipped.
                                        if(Settings.debugLogHasLooped && Settings.debugLogNext < Settings.DEBUG_LOG_MAX)
                                        {
                                            for(; i < Settings.DEBUG_LOG_MAX; i++)
                                            {if(Settings.debugLog[i] != null){log = log + Settings.debugLog[i] + "\n";}}//get the first half of the logs before the loop
                                        }
                                        // Without wrapping, only slots 0 to debugLogNext minus 1
                                        // have been written, so this loop alone yields them oldest
                                        // first.
                                        for(int j = 0; j < Settings.debugLogNext; j++){if(Settings.debugLog[j] != null){log = log + Settings.debugLog[j] + "\n";}}//get the second half of the logs after the loop
                                    }
                                    String settingsText = " ";
                                    if(cbSettings.isChecked())
                                    {
                                        //get all general, scale, and alarm settings
                                        //iterate through settings list and add name and value to a string
                                        for(int i = 0; i < settings.generalSettings.getNumPairs(); i++)
                                        {
                                            // Each general, alarm and scale setting is written as
                                            // one "name: value" line, in that order, giving a full
                                            // snapshot of the stored configuration.
                                            settingsText = settingsText + settings.generalSettings.getPairName(i) + ": " + settings.generalSettings.getPairValue(i) + "\n";
                                        }
                                        for(int a = 0; a < Settings.maxAlarms; a++)
                                        {
                                            for(int i = 0; i < settings.alarmSettings[a].getNumPairs(); i++)
                                            {
                                                settingsText = settingsText + settings.alarmSettings[a].getPairName(i) + ": " + settings.alarmSettings[a].getPairValue(i) + "\n";
                                            }
                                        }
                                        for(int s = 0; s < Settings.MAX_SCALES; s++)
                                        {
                                            for(int i = 0; i < settings.scaleSettings[s].getNumPairs(); i++)
                                            {
                                                settingsText = settingsText + settings.scaleSettings[s].getPairName(i) + ": " + settings.scaleSettings[s].getPairValue(i) + "\n";
                                            }
                                        }

                                    }
                                    Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
                                    // Display.getWidth and getHeight are deprecated and report the
                                    // size available to the app, which can be smaller than the
                                    // physical screen.
                                    int w = display.getWidth();
                                    int h = display.getHeight();
                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"bugreports@alarmapp.example", ""});
                                    i.putExtra(Intent.EXTRA_SUBJECT, "SureFire Alarm Bug Report");
                                    // The body is the user's text followed by the optional
                                    // settings and log sections, then device and app version
                                    // details; an unchecked section is sent as a single space.
                                    i.putExtra(Intent.EXTRA_TEXT   , etReport.getText() + "\n\nSettings:\n" + settingsText + "\nLog:\n" + log + "\nSystem Info:\nVersion:"+ Build.VERSION.INCREMENTAL+"\nModel:" + Build.MANUFACTURER + " " + Build.MODEL + "\nScreen Size:" + w + " X " + h + "\nScreen Density:" + context.getResources().getDisplayMetrics().density + "\nSureFire Version:"+Settings.versionCode);
                                    i.setType("text/plain");
                                    // The chooser lets the user pick any app that handles
                                    // ACTION_SEND for plain text.
                                    context.startActivity(Intent.createChooser(i,"Send mail client :"));
                                    reportDialog.dismiss();
                                    // The flag is cleared and both dialogs are dismissed right
                                    // after the chooser is launched, not when sending finishes,
                                    // since that result is never returned here.
                                    isSendingReport = false;
                                    pDialog.dismiss();
                                }
                            }, 250); //delay of 250 milliseconds
                        }
                        }); //end of OnClickListener for bSend button
                    reportDialog.show();
            }});
            break;
        }
        case credits:
        {
            Button b = (Button)row.findViewById(R.id.gsCreditView);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
					new AlertDialog.Builder(context).
					setMessage("Programming and graphics by Sam Rivers.  Audio tones from soundbible.com, authors include Lee Morgan, SoundUser01, Kim, Alexis, Jordan Blake, ToneMaker7, QUIET-OWL, UncleExample, Robin, Casey Lane, and EchoField")
					.setPositiveButton("Close",null).show();
            }});
           	break;
        }
        case reset:
        {
            Button b = (Button)row.findViewById(R.id.gsResetOff);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
        			DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        			           switch (which){
        			           // Only the positive button does anything; the dialog is built with
        			           // a null negative listener, so the BUTTON_NEGATIVE case is never
        			           // reached through it.
        			           case DialogInterface.BUTTON_POSITIVE: //reset every style to its defaults
        	    					for(int i = 0; i < Settings.MAX_SCALES; i++)
        	    					{
        	    						// Defaults are applied per scale using the scale index, so
        	    						// each style can get its own defaults.
        	    						settings.scaleSettings[i].setDefaultSettings(i);
        	    						// forget the stored values, or the save below reads them back over the defaults
        	    						for(int p = 0; p < settings.scaleSettings[i].getNumPairs(); p++)
        	    							settings.systemEditor.remove(settings.scaleSettings[i].getPairName(p));
        	    						settings.scaleSettings[i].commit();
        	    						// The true argument is passed to the settings object's
        	    						// read method after the commit; what it does is defined in
        	    						// that class.
        	    						settings.scaleSettings[i].readAllFromSystem(true); //save settings to system
        	    					}
        	    					Settings.doutsub("Style Settings Reset!");
        	    					// Alarm scheduling depends on style settings, so the next
        	    					// alarm is rescheduled right after the reset.
        	    					AlarmMaster.scheduleNextAlarm(context, settings);
        	    				break;
        			           case DialogInterface.BUTTON_NEGATIVE:
        				    //do nothing
        				    break;
        			           }
        				}};
        				new AlertDialog.Builder(context).
        				setMessage("Are you sure you want to reset all alarm style settings to factory defaults?").
        				setPositiveButton("Yes", dl).
        				setNegativeButton("No", null).show();
        	}});

           	break;
        }
        case privacyPolicy:
        {
            TextView tv = (TextView) row.findViewById(R.id.gsResetText);
            tv.setText("Privacy Policy");

            bPrivacy = (Button) row.findViewById(R.id.gsResetOff);
            bPrivacy.setText("Show");
            bPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            // The policy address comes from Settings; startActivity throws
            // ActivityNotFoundException if no app can open it.
            String url = Settings.privacyPolicy;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }});
            break;
        }
        case gdprConsent:
        {
            TextView tv = (TextView) row.findViewById(R.id.gsResetText);
            tv.setText("Reset GDPR Consent");

            bGdpr = (Button) row.findViewById(R.id.gsResetOff);
            bGdpr.setText("Reset");
            bGdpr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    // Clears the consent state kept by the User Messaging Platform library, so
                    // consent is asked for again later.
                    ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
                    consentInformation.reset();
                    // The app's own copy of the consent result is set to unknown as well, so it
                    // does not disagree with the cleared library state.
                    settings.generalSettings.setPair(Settings.general[Settings.GeneralT.gdprConsentBackup.ordinal()], Settings.gdprConsent[Settings.GdprConsentT.unknown.ordinal()]);
                    Toast.makeText(context.getApplicationContext(), "GDPR Consent Reset", Toast.LENGTH_LONG).show();
                }});
            break;
        }
        }
                
        // Rows whose position matches no case above are returned as inflated, with no listeners.
        return (row);  
    }
    
    /**
     * Highlights the image matching the stored backup wait: min5, min10 and min30 map to indices
     * 0, 1 and 2, and any other value leaves index 0 selected. The selected image gets the black
     * icon and the theme background; the others get the white icon on a transparent background.
     */
    void setBackupButtons(ImageView[] imv)
    {
    	int selected = 0;
    	// The stored value's index is converted to the enum, so an index outside
    	// BackupWaitMinutesT throws ArrayIndexOutOfBoundsException.
    	switch(Settings.BackupWaitMinutesT.values()[settings.generalSettings.getPairIndex(Settings.general[Settings.GeneralT.backupWaitMinutes.ordinal()])])
    	{
    	case min5:
    	{
    		selected = 0;
    		break;
    	}
    	case min10:
    	{
    		selected = 1;    		
    		break;
    	}
    	case min30:
    	{
    		selected = 2;    		
    		break;
    	}   	    	
    	}
        for(int i = 0; i < imv.length; i++)
        {
        	if(selected == i)
        	{
        		imv[i].setImageResource(Settings.backupWaitMinutesBlack[i]);
        		imv[i].setBackgroundResource(Settings.themeSettingsBack[Settings.currTheme.ordinal()]);
        	}
        	else
        	{
        		imv[i].setImageResource(Settings.backupWaitMinutesWhite[i]);
        		imv[i].setBackgroundResource(android.R.color.transparent);
        	}
        }
    	
    	
    }
        
    /**
     * Two-button toggle: state 0 highlights b1 and any other value highlights b2, setting both the
     * background and the text color from the current theme's arrays.
     */
    void setButtons(int state, Button b1, Button b2)
    {
    	if(state == 0)
    	{
    		b1.setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
    		b2.setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
			b1.setTextColor(context.getResources().getColor(Settings.themeButtonSelectedColor[Settings.currTheme.ordinal()]));
			b2.setTextColor(context.getResources().getColor(Settings.themeButtonUnselectedColor[Settings.currTheme.ordinal()]));
    	}
    	else
    	{
    		b1.setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
    		b2.setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
			b1.setTextColor(context.getResources().getColor(Settings.themeButtonUnselectedColor[Settings.currTheme.ordinal()]));
			b2.setTextColor(context.getResources().getColor(Settings.themeButtonSelectedColor[Settings.currTheme.ordinal()]));
    	}
    }
    
    /**
     * The button whose index equals state gets the selected background and the rest get the
     * unselected one; padding is the same in both branches and only restores the value captured in
     * getView.
     */
    void setThemeButtons(int state)
	{
        for(int i = 0; i < Settings.MAX_THEMES; i++)
        {
        	if(i == state)
        	{
        		themeButtons[i].setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
        		themeButtons[i].setPadding(padding,padding,padding,padding);
        	}
        	else
        	{
        		themeButtons[i].setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
        		themeButtons[i].setPadding(padding,padding,padding,padding);
        	}
        }		
	}
    
	/**
	 * Paints each scale button as selected where the state string has 'X'; the string must be at
	 * least MAX_SCALES characters long and the static button array must already be filled by
	 * getView.
	 */
	void setScaleButtons(String scaleState)
	{
        for(int i = 0; i < Settings.MAX_SCALES; i++)
        {
        	if(scaleState.charAt(i) == 'X')
        	{
        		scaleButtons[i].setBackgroundResource(Settings.themeButtonSelected[Settings.currTheme.ordinal()]);
        		scaleButtons[i].setPadding(scalePadding,scalePadding,scalePadding,scalePadding);
        	}
        	else
        	{
        		scaleButtons[i].setBackgroundResource(Settings.themeButtonUnselected[Settings.currTheme.ordinal()]);
	    		scaleButtons[i].setPadding(scalePadding,scalePadding,scalePadding,scalePadding);
        	}
        }
		
	}
	
	
	/**
	 * Callback given to the audio picker; once a file has been chosen it redraws the list so the
	 * backup row reloads the saved name and icon.
	 */
	class AudioPickerReturnClass implements AudioPicker.AudioPickerReturn
	{
		@Override
		public void run(AudioPicker.ReturnType returnType, boolean gotFile)
		{
			// If the picker closes without a file, nothing is redrawn and the row keeps showing
			// the previous selection.
			if(gotFile)
			{
				notifyDataSetChanged();
			}
		}
	}
	
}
