/*
 * Holds the alarm app's option tables and its stored-settings layout, plus a small shared debug
 * log. Static label arrays pair with enums whose ordinals index them, and parallel arrays of
 * style, drawable and color resources are indexed by theme ordinal or by setting ordinal.
 * Constructing Settings opens one private preference file and one editor, then builds one
 * AlarmSettings per possible alarm, one ScaleSettings per scale and one GeneralSettings, all
 * sharing that file and editor, each filling its slot array with keys and defaults. The static
 * d-methods all write through dwrite, which keeps the last 50 lines in a ring buffer and copies
 * each line to logcat, to Crashlytics outside the debug builds, and optionally to a text file.
 */
package com.ixronix.surefirealarmlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Mixes process-wide static state (tables, the log, flags) with per-instance preference groups;
 * the static parts work without ever constructing Settings, but the groups exist only after the
 * constructor has run.
 */
public class Settings
{
    
    /**
     * Static references to live activities, shared across the process; nothing in this class sets
     * or clears them, so whatever code assigns them decides when they are valid.
     */
    public static LevelListActivity levelListActivity;
    public static SleepActivity sleepActivity;
    public static IntroActivity introActivity;

    /**
     * Build variant checked by dwrite against freeDebug and plusDebug; while it is still null,
     * every logged line is also forwarded to Crashlytics.
     */
    public static BuildT build;

    /**
     * Read when GeneralSettings is built, as the default for the last-what's-new-version slot, so
     * it must be assigned before a Settings instance is created or that default is "0".
     */
    public static int versionCode = 0;
    public static String adUnitIDbanner;
    public static String adUnitIDinterstitial;
    public static String publisherID;
    public static String publisherIDaltForm;
    public static String[] adTestDeviceIDs;

    /**
     * Checked only inside dnew, so it has an effect only if it is already true when dnew runs,
     * which happens on the first dwrite or on an explicit dnew call.
     */
    public static boolean logToTextFile = false;
    /**
     * Non-null once dnew has opened the log file; dnew tests only this field, so while it stays
     * set a later dnew call does not open another stream.
     */
    private static File textFile;
    /**
     * The append-mode stream and the writer wrapped around it; dwrite writes through streamWriter
     * and drops both if a write throws, after which file output stops.
     */
    private static FileOutputStream writer;
    private static OutputStreamWriter streamWriter;

    public static boolean temporarilyAllowPlusAndFreeTogether = false;

    public static boolean isTablet = false;

    public static boolean hasCheckedForFreeVersion = false;

    public static boolean debugToBeInGdprRegion = false;

    /**
     * Application package names of the free and plus variants.
     */
    public static final String PACKAGE_FREE = "com.ixronix.surefirealarm";
    public static final String PACKAGE_PLUS = "com.ixronix.surefirealarmplus";

    public static String privacyPolicy;
    public static String newInPlus, newInPlusFromFree, newInFree;

    public static final int DEBUG_LOG_MAX = 50;
    /**
     * Master switch for the log; when false dwrite returns before touching the ring, logcat,
     * Crashlytics or the file, though dout and dsection still format their strings first.
     */
    public static boolean debugLogIsOn = true;
    /**
     * Set by dnew; dwrite calls dnew only while this is false, so the first logged line of a
     * process resets the ring and opens the file if file logging is on.
     */
    public static boolean debugHasStarted = false;
    /**
     * Slot the next line will fill; dnew and dwrite keep it within 0 to DEBUG_LOG_MAX - 1.
     */
    public static int debugLogNext = 0;
    /**
     * Becomes true the first time the ring wraps; while false only slots 0 to debugLogNext - 1
     * hold lines of this session, and once true the oldest line sits at debugLogNext.
     */
    public static boolean debugLogHasLooped = false;
    /**
     * The ring itself; slots stay null until written, and dnew resets the index without clearing
     * old entries, so debugLogHasLooped is what tells current lines from stale ones.
     */
    public static String[] debugLog = new String[DEBUG_LOG_MAX];
    public static final int DEBUG_SMALL_LOG_PER_BUFFER = 20;
    public static final int DEBUG_SMALL_BUFFER_MAX = 4;

    /**
     * Number of scales; it sizes scaleSettings and matches the five entries of scaleNum and the
     * five columns of themeIcons, themeIconsCropped and themeWidgetIcons.
     */
    public static final int MAX_SCALES = 5;
    /**
     * Number of previous quick alarms kept in GeneralSettings; each takes three slots there, so
     * changing it changes that group's slot count.
     */
    public static final int MAX_QUICK_ALARMS_SAVED = 3;

    /**
     * Ordinals index masterSwitchIsOn further down, so yes is 0 and "Yes", no is 1 and "No", the
     * same layout as the other yes/no pairs.
     */
    public enum MasterSwitchIsOnT { yes, no }

    /**
     * Number of themes; the per-theme arrays below each hold this many entries in ThemeT order
     * orange, blue, black, pink.
     */
    public static final int MAX_THEMES = 4;
    /**
     * Default for the identifier slot in GeneralSettings; reading back exactly this string means
     * the default is still in effect.
     */
    public static final String IDENTIFIER_NOT_SET = "Not Set";

    public enum SleepRandomizeT  { on, off }
    /**
     * Label arrays and their enums follow one rule throughout: the enum ordinal is the index of
     * its label, and settings pass that ordinal as the default index. Reordering only one side
     * makes an enum constant point at a different label.
     */
    public static final String[] sleepRandomize = { "On", "Off" };

    public enum AlarmLongPressT  { settings, tone }
    /**
     * Index 0 pairs with AlarmLongPressT.settings, which is the default GeneralSettings uses for
     * the long-press slot.
     */
    public static final String[] alarmLongPress = { "Pick Settings", "Pick Tone" };

    /**
     * Labels for per-alarm settings, indexed by AlarmsT ordinal; the 24 entries line up one to one
     * with the 24 AlarmsT constants, and each label is passed to SettingsPair as that pair's key.
     */
    public static final String[] alarms =
        {
            "Scale",
            "Alarm Type",
            "Is On",
            "Month",
            "Day",
            "Hour",
            "Minute",
            "AM PM",
            "Quick Alarm Days",
            "Quick Alarm Hours",
            "Quick Alarm Minutes",
            "Days",
            "Alarm Name",
            "Last Disable Time",
            "Last Snooze Used",
            "Set Time",
            "Custom Audio File Pointer",
            "Custom Audio File",
            "Custom Audio Catagory Type",
            "Custom Audio Catagory",
            "Custom Last Query Index",
            "Custom Last Seek Position",
            "Custom Audio On",
            "Cached Alarm Time"
        };

    /**
     * Display names in ThemeT order; GeneralSettings stores the theme as an index into this array,
     * with orange at index 0 as the default.
     */
    public static final String[] theme = { "Sweet & Sour Orange", "Conservative Blue", "Pitch Black", "Peachy Pink" };

    /**
     * In-memory current theme whose ordinal is the column used with every per-theme array; it is a
     * separate field from the stored theme slot in GeneralSettings, and this class does not copy
     * one into the other.
     */
    public static ThemeT currTheme = ThemeT.orange;

    /**
     * Activity, dialog and full style ids per theme; index all three with currTheme.ordinal(), so
     * blue, ordinal 1, picks BlueTheme, BlueThemeDialog and BlueThemeFull.
     */
    public static Integer[] themeID = { R.style.OrangeBlackWhiteTheme, R.style.BlueTheme, R.style.BlackTheme, R.style.PinkTheme };
    public static Integer[] themeIDDialog = { R.style.OrangeBlackWhiteThemeDialog, R.style.BlueThemeDialog, R.style.BlackThemeDialog, R.style.PinkThemeDialog };
    public static Integer[] themeIDFull = { R.style.OrangeBlackWhiteThemeFull, R.style.BlueThemeFull, R.style.BlackThemeFull, R.style.PinkThemeFull };

    //menu select
    public static Integer[] themeMenuSelect = { R.drawable.menu_select, R.drawable.menu_select_blue, R.drawable.menu_select_black, R.drawable.menu_select_pink };

    //button selected
    public static Integer[] themeButtonSelected = { R.drawable.btn_selected_9, R.drawable.btn_selected_9_blue, R.drawable.btn_selected_black_9, R.drawable.btn_selected_pink_9 };

    //button unselected
    public static Integer[] themeButtonUnselected = { R.drawable.btn_unselected_9, R.drawable.btn_unselected_9, R.drawable.btn_unselected_black_9, R.drawable.btn_unselected_pink };

    /**
     * Button text colors per theme: selected text is black except pink, index 3, which uses white;
     * unselected text uses the theme's own color except black, index 2, which uses white.
     */
    public static Integer[] themeButtonSelectedColor = { android.R.color.black, android.R.color.black, android.R.color.black, R.color.white };
    public static Integer[] themeButtonUnselectedColor = { R.color.orange, R.color.blue, R.color.white, R.color.pink };

    //list selected
    public static Integer[] themeListColor = { R.color.orange, R.color.blue, R.color.yellow, R.color.pink };

    //header text
    public static Integer[] themeHeaderColor = { R.color.white, R.color.white, R.color.white, R.color.white };

    //tab selected
    public static Integer[] tabSelected = { R.drawable.hilight_orange, R.drawable.btn_selected_9_blue, R.drawable.tab_selected_black, R.drawable.icon_back_pink };

    /**
     * Tab text colors per theme; selected tabs are black in every theme, and among unselected tabs
     * only pink differs, using a very dark pink instead of light grey.
     */
    public static Integer[] themeTabSelectedColor = { android.R.color.black, android.R.color.black, android.R.color.black, android.R.color.black };
    public static Integer[] themeTabUnselectedColor = { R.color.lightgrey, R.color.lightgrey, R.color.lightgrey, R.color.pinkverydark };

    //days hilight
    public static Integer[] themeDaysHilight = { R.drawable.hilight_orange, R.drawable.days_hilight_blue, R.drawable.days_hilight_black, R.drawable.days_hilight_pink };

    //clock digits
    public static Integer[][] themeAlarmDigits =
        { { R.drawable.clock_0, R.drawable.clock_0_blue, R.drawable.clock_0, R.drawable.clock_0_pink }, { R.drawable.clock_1, R.drawable.clock_1_blue, R.drawable.clock_1, R.drawable.clock_1_pink }, { R.drawable.clock_2, R.drawable.clock_2_blue, R.drawable.clock_2, R.drawable.clock_2_pink }, { R.drawable.clock_3, R.drawable.clock_3_blue, R.drawable.clock_3, R.drawable.clock_3_pink },
            { R.drawable.clock_4, R.drawable.clock_4_blue, R.drawable.clock_4, R.drawable.clock_4_pink }, { R.drawable.clock_5, R.drawable.clock_5_blue, R.drawable.clock_5, R.drawable.clock_5_pink }, { R.drawable.clock_6, R.drawable.clock_6_blue, R.drawable.clock_6, R.drawable.clock_6_pink }, { R.drawable.clock_7, R.drawable.clock_7_blue, R.drawable.clock_7, R.drawable.clock_7_pink },
            { R.drawable.clock_8, R.drawable.clock_8_blue, R.drawable.clock_8, R.drawable.clock_8_pink }, { R.drawable.clock_9, R.drawable.clock_9_blue, R.drawable.clock_9, R.drawable.clock_9_pink } };

    /**
     * Per-theme images for a blank digit, the AM/PM lamps and the action buttons; unlike
     * themeAlarmDigits, which is indexed [digit][theme], these are one-dimensional by theme. Black
     * reuses the orange digit and AM/PM images but has its own action-button images.
     */
    public static Integer[] themeAlarmDigitOff = { R.drawable.clock_off, R.drawable.clock_off_blue, R.drawable.clock_off, R.drawable.clock_off_pink };
    public static Integer[] themeAlarmAmOn = { R.drawable.clock_am_on, R.drawable.clock_am_on_blue, R.drawable.clock_am_on, R.drawable.clock_am_on_pink };
    public static Integer[] themeAlarmAmOff = { R.drawable.clock_am_off, R.drawable.clock_am_off_blue, R.drawable.clock_am_off, R.drawable.clock_am_off_pink };
    public static Integer[] themeAlarmPmOn = { R.drawable.clock_pm_on, R.drawable.clock_pm_on_blue, R.drawable.clock_pm_on, R.drawable.clock_pm_on_pink };
    public static Integer[] themeAlarmPmOff = { R.drawable.clock_pm_off, R.drawable.clock_pm_off_blue, R.drawable.clock_pm_off, R.drawable.clock_pm_off_pink };
    public static Integer[] themeAlarmDisable = { R.drawable.clock_disable_alarm, R.drawable.clock_disable_alarm_blue, R.drawable.clock_disable_alarm_black, R.drawable.clock_disable_alarm_pink };
    public static Integer[] themeAlarmSnooze = { R.drawable.clock_snooze, R.drawable.clock_snooze_blue, R.drawable.clock_snooze_black, R.drawable.clock_snooze_pink };
    public static Integer[] themeAlarmSilent = { R.drawable.clock_silent, R.drawable.clock_silent_blue, R.drawable.clock_silent_black, R.drawable.clock_silent_pink };
    public static Integer[] themeAlarmSkip = { R.drawable.clock_skip_alarm, R.drawable.clock_skip_alarm_blue, R.drawable.clock_skip_alarm_black, R.drawable.clock_skip_alarm_pink };

    //misc play stop
    public static Integer[] themePlay = { R.drawable.play_small, R.drawable.play_small_blue, R.drawable.play_small_black, R.drawable.play_small_pink };
    /**
     * Stop icons in the same theme order as themePlay just above.
     */
    public static Integer[] themeStop = { R.drawable.stop_small, R.drawable.stop_small_blue, R.drawable.stop_small_black, R.drawable.stop_small_pink };

    //small alarm power button
    public static Integer[] smallPowerOn =
        { R.drawable.alarms_power_on, R.drawable.alarms_power_on,
            R.drawable.alarms_power_on, R.drawable.alarms_power_on };
    /**
     * Small power-button images by theme: the on and skipped arrays use one image for every theme,
     * while off uses a black variant for blue and black, indexes 1 and 2.
     */
    public static Integer[] smallPowerOff =
        { R.drawable.alarms_power_off, R.drawable.alarms_power_off_black,
            R.drawable.alarms_power_off_black, R.drawable.alarms_power_off };
    public static Integer[] smallPowerSkipped =
        { R.drawable.alarms_power_skipped, R.drawable.alarms_power_skipped,
            R.drawable.alarms_power_skipped, R.drawable.alarms_power_skipped };

    public static Integer[] themeSettingsBack =
        { R.drawable.icon_back_orange, R.drawable.icon_back_blue,
            R.drawable.icon_back_black, R.drawable.icon_back_pink };

    /**
     * Scale icons indexed [theme][scale], the reverse of the digit tables:
     * themeIcons[ThemeT.pink.ordinal()][4] is scale_5, since the pink row uses the unsuffixed
     * images. Each row has MAX_SCALES entries.
     */
    public static Integer[][] themeIcons =
        {
            { R.drawable.scale_1_orange, R.drawable.scale_2_orange, R.drawable.scale_3_orange, R.drawable.scale_4_orange, R.drawable.scale_5_orange },
            { R.drawable.scale_1_blue, R.drawable.scale_2_blue, R.drawable.scale_3_blue, R.drawable.scale_4_blue, R.drawable.scale_5_blue },
            { R.drawable.scale_1_black, R.drawable.scale_2_black, R.drawable.scale_3_black, R.drawable.scale_4_black, R.drawable.scale_5_black },
            { R.drawable.scale_1, R.drawable.scale_2, R.drawable.scale_3, R.drawable.scale_4, R.drawable.scale_5 },
        };

    /**
     * Cropped counterparts of themeIcons with the same [theme][scale] layout.
     */
    public static Integer[][] themeIconsCropped =
        {
            { R.drawable.scale_1_cropped_orange, R.drawable.scale_2_cropped_orange, R.drawable.scale_3_cropped_orange, R.drawable.scale_4_cropped_orange, R.drawable.scale_5_cropped_orange },
            { R.drawable.scale_1_cropped_blue, R.drawable.scale_2_cropped_blue, R.drawable.scale_3_cropped_blue, R.drawable.scale_4_cropped_blue, R.drawable.scale_5_cropped_blue },
            { R.drawable.scale_1_cropped_black, R.drawable.scale_2_cropped_black, R.drawable.scale_3_cropped_black, R.drawable.scale_4_cropped_black, R.drawable.scale_5_cropped_black },
            { R.drawable.scale_1_cropped, R.drawable.scale_2_cropped, R.drawable.scale_3_cropped, R.drawable.scale_4_cropped, R.drawable.scale_5_cropped },
        };

    /**
     * One clock font padding value per theme in ThemeT order, so black and pink share the same
     * value.
     */
    public static Integer[] themeClockFontPadding = { 20, 23, 16, 16 };

    /**
     * Audio picker icons: the first three themes use the white image and pink uses the black one,
     * and pickerAmbient and pickerFiles below follow the same split.
     */
    public static Integer[] pickerAlarm = { R.drawable.audiopicker_alarm_library_white, R.drawable.audiopicker_alarm_library_white, R.drawable.audiopicker_alarm_library_white,
        R.drawable.audiopicker_alarm_library_black };
    public static Integer[] pickerAmbient = { R.drawable.audiopicker_ambient_library_white, R.drawable.audiopicker_ambient_library_white, R.drawable.audiopicker_ambient_library_white,
        R.drawable.audiopicker_ambient_library_black };
    public static Integer[] pickerFiles = { R.drawable.audiopicker_files_white, R.drawable.audiopicker_files_white, R.drawable.audiopicker_files_white, R.drawable.audiopicker_files_black };

    //widget
    public static Integer[][] themeWidgetPower = { { R.drawable.widget_power_off, R.drawable.widget_power_on }, { R.drawable.widget_power_off_blue, R.drawable.widget_power_on_blue }, { R.drawable.widget_power_off, R.drawable.widget_power_on }, { R.drawable.widget_power_off_pink, R.drawable.widget_power_on_pink } };
    /**
     * Widget digit images indexed [digit][theme] like themeAlarmDigits, ten rows of four;
     * themeWidgetPower just above is instead [theme][state] with off at 0 and on at 1.
     */
    public static Integer[][] themeWidgetDigits = { { R.drawable.widget_small_clock_0, R.drawable.widget_small_clock_0_blue, R.drawable.widget_small_clock_0, R.drawable.widget_small_clock_0_pink }, { R.drawable.widget_small_clock_1, R.drawable.widget_small_clock_1_blue, R.drawable.widget_small_clock_1, R.drawable.widget_small_clock_1_pink }, { R.drawable.widget_small_clock_2, R.drawable.widget_small_clock_2_blue, R.drawable.widget_small_clock_2, R.drawable.widget_small_clock_2_pink }, { R.drawable.widget_small_clock_3, R.drawable.widget_small_clock_3_blue, R.drawable.widget_small_clock_3, R.drawable.widget_small_clock_3_pink },
        { R.drawable.widget_small_clock_4, R.drawable.widget_small_clock_4_blue, R.drawable.widget_small_clock_4, R.drawable.widget_small_clock_4_pink }, { R.drawable.widget_small_clock_5, R.drawable.widget_small_clock_5_blue, R.drawable.widget_small_clock_5, R.drawable.widget_small_clock_5_pink }, { R.drawable.widget_small_clock_6, R.drawable.widget_small_clock_6_blue, R.drawable.widget_small_clock_6, R.drawable.widget_small_clock_6_pink }, { R.drawable.widget_small_clock_7, R.drawable.widget_small_clock_7_blue, R.drawable.widget_small_clock_7, R.drawable.widget_small_clock_7_pink },
        { R.drawable.widget_small_clock_8, R.drawable.widget_small_clock_8_blue, R.drawable.widget_small_clock_8, R.drawable.widget_small_clock_8_pink }, { R.drawable.widget_small_clock_9, R.drawable.widget_small_clock_9_blue, R.drawable.widget_small_clock_9, R.drawable.widget_small_clock_9_pink } };

    /**
     * Widget blank-digit and AM/PM images per theme; black reuses the orange images in each of
     * these arrays.
     */
    public static Integer[] themeWidgetDigitOff = { R.drawable.widget_small_clock_off, R.drawable.widget_small_clock_off_blue, R.drawable.widget_small_clock_off, R.drawable.widget_small_clock_off_pink };
    public static Integer[] themeWidgetAmOn = { R.drawable.widget_small_clock_am_on, R.drawable.widget_small_clock_am_on_blue, R.drawable.widget_small_clock_am_on, R.drawable.widget_small_clock_am_on_pink };
    public static Integer[] themeWidgetAmOff = { R.drawable.widget_small_clock_am_off, R.drawable.widget_small_clock_am_off_blue, R.drawable.widget_small_clock_am_off, R.drawable.widget_small_clock_am_off_pink };
    public static Integer[] themeWidgetPmOn = { R.drawable.widget_small_clock_pm_on, R.drawable.widget_small_clock_pm_on_blue, R.drawable.widget_small_clock_pm_on, R.drawable.widget_small_clock_pm_on_pink };
    public static Integer[] themeWidgetPmOff = { R.drawable.widget_small_clock_pm_off, R.drawable.widget_small_clock_pm_off_blue, R.drawable.widget_small_clock_pm_off, R.drawable.widget_small_clock_pm_off_pink };

    /**
     * Widget scale icons, laid out [theme][scale] like themeIcons.
     */
    public static Integer[][] themeWidgetIcons =
        {
            { R.drawable.widget_small_scale_1_orange, R.drawable.widget_small_scale_2_orange, R.drawable.widget_small_scale_3_orange, R.drawable.widget_small_scale_4_orange, R.drawable.widget_small_scale_5_orange },
            { R.drawable.widget_small_scale_1_blue, R.drawable.widget_small_scale_2_blue, R.drawable.widget_small_scale_3_blue, R.drawable.widget_small_scale_4_blue, R.drawable.widget_small_scale_5_blue },
            { R.drawable.widget_small_scale_1_black, R.drawable.widget_small_scale_2_black, R.drawable.widget_small_scale_3_black, R.drawable.widget_small_scale_4_black, R.drawable.widget_small_scale_5_black },
            { R.drawable.widget_small_scale_1, R.drawable.widget_small_scale_2, R.drawable.widget_small_scale_3, R.drawable.widget_small_scale_4, R.drawable.widget_small_scale_5 },
        };

    /**
     * Build variants; the two debug variants are the ones for which dwrite skips Crashlytics.
     */
    public enum BuildT { plus, plusDebug, free, freeDebug }
    /**
     * Theme order shared by every per-theme array and by the theme label array; adding a theme
     * means adding an entry to each of them and raising MAX_THEMES.
     */
    public enum ThemeT { orange, blue, black, pink }

    /**
     * On/Off labels used by the alarm on-state and custom-audio-on slots, both of which default to
     * OnOffT.off, index 1.
     */
    public static final String[] onOff = { "On", "Off" };
    public enum OnOffT { on, off }

    /**
     * Alarm volume options: six labels, six icons per color and six enum constants, all at the
     * same index, so AlertVolumeT.low is 3 and picks "Low" with the _lo icons.
     */
    public static final String[] alertVolume = { "Use System Alarm Volume", "Silent", "Very Low", "Low", "Medium", "Full" };
    public static final Integer[] alertVolumeBlack = { R.drawable.icon_black_alarm_volume_system, R.drawable.icon_black_alarm_volume_off, R.drawable.icon_black_alarm_volume_xlo, R.drawable.icon_black_alarm_volume_lo, R.drawable.icon_black_alarm_volume_med, R.drawable.icon_black_alarm_volume_hi };
    public static final Integer[] alertVolumeWhite = { R.drawable.icon_white_alarm_volume_system, R.drawable.icon_white_alarm_volume_off, R.drawable.icon_white_alarm_volume_xlo, R.drawable.icon_white_alarm_volume_lo, R.drawable.icon_white_alarm_volume_med, R.drawable.icon_white_alarm_volume_hi };
    public enum AlertVolumeT { system, silent, veryLow, low, medium, full }

    /**
     * Alarm duration options; index 3, once, is the non-looping choice, and scale defaults run
     * from min10 for scale 0 to hr2 for scales 2 and up.
     */
    public static final String[] alertDuration = { "10 Minutes", "30 Minutes", "2 Hours", "Do Not Loop Audio" };
    public static final Integer[] alertDurationBlack = { R.drawable.icon_black_alarm_duration_10m, R.drawable.icon_black_alarm_duration_30m, R.drawable.icon_black_alarm_duration_2hr, R.drawable.icon_black_alarm_duration_once };
    public static final Integer[] alertDurationWhite = { R.drawable.icon_white_alarm_duration_10m, R.drawable.icon_white_alarm_duration_30m, R.drawable.icon_white_alarm_duration_2hr, R.drawable.icon_white_alarm_duration_once };
    public enum AlertDurationT { min10, min30, hr2, once }

    /**
     * Alarm fade-in options; this list has a five-second step that the pre-alarm fade list lacks,
     * so the two enums are not interchangeable even where names match: AlertFadeInT.min1 is 3
     * while PreAlarmFadeInT.min1 is 2.
     */
    public static final String[] alertFadeIn = { "Full Volume Instantly", "5 Seconds", "30 Seconds", "1 Minute" };
    public static final Integer[] alertFadeInBlack = { R.drawable.icon_black_alarm_fade_instant, R.drawable.icon_black_alarm_fade_5, R.drawable.icon_black_alarm_fade_30, R.drawable.icon_black_alarm_fade_1min };
    public static final Integer[] alertFadeInWhite = { R.drawable.icon_white_alarm_fade_instant, R.drawable.icon_white_alarm_fade_5, R.drawable.icon_white_alarm_fade_30, R.drawable.icon_white_alarm_fade_1min };
    public enum AlertFadeInT { instant, sec5, sec30, min1 }

    /**
     * Vibration options at matching indexes; scales 0 and 1 default to vibrateOff, scales 2 and 3
     * to longPulse and the rest to shortPulse.
     */
    public static final String[] alertVibrateType = { "Vibrate Off", "Long Pulse", "Short Pulse", "Full Vibrate", "Varied Pulse" };
    public static final Integer[] alertVibrateTypeBlack = { R.drawable.icon_black_alarm_vibrate_off, R.drawable.icon_black_alarm_vibrate_long_pulse, R.drawable.icon_black_alarm_vibrate_short_pulse, R.drawable.icon_black_alarm_vibrate_full, R.drawable.icon_black_alarm_vibrate_varied_pulse };
    public static final Integer[] alertVibrateTypeWhite = { R.drawable.icon_white_alarm_vibrate_off, R.drawable.icon_white_alarm_vibrate_long_pulse, R.drawable.icon_white_alarm_vibrate_short_pulse, R.drawable.icon_white_alarm_vibrate_full, R.drawable.icon_white_alarm_vibrate_varied_pulse };
    public enum AlertVibrateTypeT { vibrateOff, longPulse, shortPulse, full, varied }

    /**
     * Display options; every scale defaults to keepOn, index 0, through the shared part of
     * setDefaultSettings.
     */
    public static final String[] alertDisplay = { "Keep Display On", "Allow Display to Sleep (Battery Saver)" };
    public static final Integer[] alertDisplayBlack = { R.drawable.icon_black_alarm_display_always, R.drawable.icon_black_alarm_display_sleep };
    public static final Integer[] alertDisplayWhite = { R.drawable.icon_white_alarm_display_always, R.drawable.icon_white_alarm_display_sleep };
    public enum AlertDisplayT { keepOn, allowSleep }

    /**
     * On-call options. Go by index: AlertOnCallT.full is 0, "System Default Behavior"; quiet is 1,
     * "Quiet Beep"; displayOnly is 2, "Display Only".
     */
    public static final String[] alertOnCall = { "System Default Behavior", "Quiet Beep", "Display Only" };
    public static final Integer[] alertOnCallBlack = { R.drawable.icon_black_alarm_call_system, R.drawable.icon_black_alarm_call_full, R.drawable.icon_black_alarm_call_display_only };
    public static final Integer[] alertOnCallWhite = { R.drawable.icon_white_alarm_call_system, R.drawable.icon_white_alarm_call_full, R.drawable.icon_white_alarm_call_display_only };
    public enum AlertOnCallT { full, quiet, displayOnly }

    /**
     * Pre-alarm volume options; index 1, noPreAlarm, is the off choice, and only scale 0 defaults
     * to it.
     */
    public static final String[] preAlarmVolume = { "Use System Alarm Volume", "No Pre-Alarm", "Very Low", "Low", "Medium", "Full" };
    public static final Integer[] preAlarmVolumeBlack = { R.drawable.icon_black_pre_alarm_volume_system, R.drawable.icon_black_pre_alarm_volume_off, R.drawable.icon_black_pre_alarm_volume_xlo, R.drawable.icon_black_pre_alarm_volume_lo, R.drawable.icon_black_pre_alarm_volume_med, R.drawable.icon_black_pre_alarm_volume_hi };
    public static final Integer[] preAlarmVolumeWhite = { R.drawable.icon_white_pre_alarm_volume_system, R.drawable.icon_white_pre_alarm_volume_off, R.drawable.icon_white_pre_alarm_volume_xlo, R.drawable.icon_white_pre_alarm_volume_lo, R.drawable.icon_white_pre_alarm_volume_med, R.drawable.icon_white_pre_alarm_volume_hi };
    public enum PreAlarmVolumeT { system, noPreAlarm, veryLow, low, medium, full }

    /**
     * Pre-alarm offsets; every scale shares min5, index 1, from the shared defaults.
     */
    public static final String[] preAlarmOffset = { "1 Minute", "5 Minutes", "10 Minutes", "15 Minutes", "30 Minutes" };
    public static final Integer[] preAlarmOffsetBlack = { R.drawable.icon_black_pre_alarm_duration_1m, R.drawable.icon_black_pre_alarm_duration_5m, R.drawable.icon_black_pre_alarm_duration_10m, R.drawable.icon_black_pre_alarm_duration_15m, R.drawable.icon_black_pre_alarm_duration_30m };
    public static final Integer[] preAlarmOffsetWhite = { R.drawable.icon_white_pre_alarm_duration_1m, R.drawable.icon_white_pre_alarm_duration_5m, R.drawable.icon_white_pre_alarm_duration_10m, R.drawable.icon_white_pre_alarm_duration_15m, R.drawable.icon_white_pre_alarm_duration_30m };
    public enum PreAlarmOffsetT { min1, min5, min10, min15, min30 }

    /**
     * Pre-alarm fade-in options; every scale shares min1, which is index 2 in this list.
     */
    public static final String[] preAlarmFadeIn = { "Full Volume Instantly", "30 Seconds", "1 Minute", "5 Minutes" };
    public static final Integer[] preAlarmFadeInBlack = { R.drawable.icon_black_pre_alarm_fade_instant, R.drawable.icon_black_pre_alarm_fade_30, R.drawable.icon_black_pre_alarm_fade_1min, R.drawable.icon_black_pre_alarm_fade_5min };
    public static final Integer[] preAlarmFadeInWhite = { R.drawable.icon_white_pre_alarm_fade_instant, R.drawable.icon_white_pre_alarm_fade_30, R.drawable.icon_white_pre_alarm_fade_1min, R.drawable.icon_white_pre_alarm_fade_5min };
    public enum PreAlarmFadeInT { instant, sec30, min1, min5 }

    /**
     * Snooze modes; only the default arm of setDefaultSettings, scales 4 and up, starts with
     * snooze disabled.
     */
    public static final String[] snoozeType = { "Enabled", "Enabled with Shake to Snooze", "Disabled" };
    public static final Integer[] snoozeTypeBlack = { R.drawable.icon_black_alarm_snooze_on, R.drawable.icon_black_alarm_snooze_shake, R.drawable.icon_black_alarm_snooze_off };
    public static final Integer[] snoozeTypeWhite = { R.drawable.icon_white_alarm_snooze_on, R.drawable.icon_white_alarm_snooze_shake, R.drawable.icon_white_alarm_snooze_off };
    public enum SnoozeTypeT { enabled, shake, disabled}

    /**
     * Snooze lengths; scale 0 defaults to min30, scale 1 to min15 and all later scales to min10.
     */
    public static final String[] snoozeDuration = { "1 Minute", "3 Minutes", "5 Minutes", "10 Minutes", "15 Minutes", "30 Minutes" };
    public static final Integer[] snoozeDurationBlack = { R.drawable.icon_black_snooze_delay_1, R.drawable.icon_black_snooze_delay_3, R.drawable.icon_black_snooze_delay_5, R.drawable.icon_black_snooze_delay_10, R.drawable.icon_black_snooze_delay_15, R.drawable.icon_black_snooze_delay_30 };
    public static final Integer[] snoozeDurationWhite = { R.drawable.icon_white_snooze_delay_1, R.drawable.icon_white_snooze_delay_3, R.drawable.icon_white_snooze_delay_5, R.drawable.icon_white_snooze_delay_10, R.drawable.icon_white_snooze_delay_15, R.drawable.icon_white_snooze_delay_30 };
    public enum SnoozeDurationT { min1, min3, min5, min10, min15, min30 }

    /**
     * Progressive snooze options; how much shorter each step is appears only in the labels.
     */
    public static final String[] snoozeProgressive = { "Off", "Low (25% Shorter)", "High (50% Shorter)" };
    public static final Integer[] snoozeProgressiveBlack = { R.drawable.icon_black_snooze_progressive_off, R.drawable.icon_black_snooze_progressive_lo, R.drawable.icon_black_snooze_progressive_hi };
    public static final Integer[] snoozeProgressiveWhite = { R.drawable.icon_white_snooze_progressive_off, R.drawable.icon_white_snooze_progressive_lo, R.drawable.icon_white_snooze_progressive_hi };
    public enum SnoozeProgressiveT { off, low, high }

    /**
     * Snooze limits: index 0 is unlimited and index k, for k from 1 to 4, is a limit of k, so
     * limit3 is index 3 and shows "3".
     */
    public static final String[] snoozeLimit = { "Unlimited", "1", "2", "3", "4" };
    public static final Integer[] snoozeLimitBlack = { R.drawable.icon_black_snooze_limit_inf, R.drawable.icon_black_snooze_limit_1, R.drawable.icon_black_snooze_limit_2, R.drawable.icon_black_snooze_limit_3, R.drawable.icon_black_snooze_limit_4 };
    public static final Integer[] snoozeLimitWhite = { R.drawable.icon_white_snooze_limit_inf, R.drawable.icon_white_snooze_limit_1, R.drawable.icon_white_snooze_limit_2, R.drawable.icon_white_snooze_limit_3, R.drawable.icon_white_snooze_limit_4 };
    public enum SnoozeLimitT { unlimited, limit1, limit2, limit3, limit4 }

    /**
     * Whether the pre-alarm tone plays between snoozes; every scale defaults to on through the
     * shared defaults.
     */
    public static final String[] snoozePreAlarm = { "On", "Off" };
    public static final Integer[] snoozePreAlarmBlack = { R.drawable.icon_black_snooze_prealarm_on, R.drawable.icon_black_snooze_prealarm_off };
    public static final Integer[] snoozePreAlarmWhite = { R.drawable.icon_white_snooze_prealarm_on, R.drawable.icon_white_snooze_prealarm_off };
    public enum SnoozePreAlarmT { on, off }

    /**
     * Challenge on/off; scales 0 and 1 default to off and the rest to on.
     */
    public static final String[] challengeEnabled = { "On", "Off" };
    public static final Integer[] challengeEnabledBlack = { R.drawable.icon_black_challenge_on, R.drawable.icon_black_challenge_off };
    public static final Integer[] challengeEnabledWhite = { R.drawable.icon_white_challenge_on, R.drawable.icon_white_challenge_off };
    public enum ChallengeEnabledT { on, off }

    /**
     * Challenge kinds; random, index 5, is the last entry and the scale 0 default.
     */
    public static final String[] challengeType = { "Memory Game", "Reflex Game", "Shake Game", "Addition", "Solve Equations", "Random" };
    public static final Integer[] challengeTypeBlack = { R.drawable.icon_black_challenge_type_memory, R.drawable.icon_black_challenge_type_reflex, R.drawable.icon_black_challenge_type_shake, R.drawable.icon_black_challenge_type_addition, R.drawable.icon_black_challenge_type_equation, R.drawable.icon_black_challenge_type_random };
    public static final Integer[] challengeTypeWhite = { R.drawable.icon_white_challenge_type_memory, R.drawable.icon_white_challenge_type_reflex, R.drawable.icon_white_challenge_type_shake, R.drawable.icon_white_challenge_type_addition, R.drawable.icon_white_challenge_type_equation, R.drawable.icon_white_challenge_type_random };
    public enum ChallengeTypeT { memory, reflex, shake, addition, equation, random }

    /**
     * Difficulty levels; scales 0 to 2 default to easy, index 1, and later scales to normal, index
     * 2.
     */
    public static final String[] challengeDiff = { "Extra Easy", "Easy", "Normal", "Hard", "Extra Hard" };
    public static final Integer[] challengeDiffBlack = { R.drawable.icon_black_challenge_difficulty_xeasy, R.drawable.icon_black_challenge_difficulty_easy, R.drawable.icon_black_challenge_difficulty_med, R.drawable.icon_black_challenge_difficulty_hard, R.drawable.icon_black_challenge_difficulty_xhard };
    public static final Integer[] challengeDiffWhite = { R.drawable.icon_white_challenge_difficulty_xeasy, R.drawable.icon_white_challenge_difficulty_easy, R.drawable.icon_white_challenge_difficulty_med, R.drawable.icon_white_challenge_difficulty_hard, R.drawable.icon_white_challenge_difficulty_xhard };
    public enum ChallengeDiffT { xeasy, easy, normal, hard, xhard }

    /**
     * Repeat counts; scales 0 to 2 default to len1 and later scales to len3.
     */
    public static final String[] challengeLength = { "Once", "Twice", "Three Times" };
    public static final Integer[] challengeLengthBlack = { R.drawable.icon_black_challenge_length_one, R.drawable.icon_black_challenge_length_two, R.drawable.icon_black_challenge_length_three };
    public static final Integer[] challengeLengthWhite = { R.drawable.icon_white_challenge_length_one, R.drawable.icon_white_challenge_length_two, R.drawable.icon_white_challenge_length_three };
    public enum ChallengeLengthT { len1, len2, len3 }

    /**
     * Per-scale setting labels indexed by ScalesT ordinal; the 30 entries match the 30 ScalesT
     * constants in order, and ScaleSettings sizes its slot array from this length.
     */
    public static final String[] scales =
    {
        "Alarm Volume",
        "Alarm Audio File Pointer",
        "Alarm Audio File",
        "Alarm Audio Catagory Type",
        "Alarm Audio Catagory",
        "Alarm Last Query Index",
        "Alarm Last Seek Position",
        "Alarm Duration",
        "Alarm Fade-In",
        "Alarm Vibrate Pulse Type",
        "Alarm Display",
        "When Alarm Rings During Call",
        "Pre-Alarm Volume",
        "Pre-Alarm Audio File Pointer",
        "Pre-Alarm Offset",
        "Pre-Alarm Fade-In",
        "Pre-Alarm Audio File",
        "Pre-Alarm Audio Catagory Type",
        "Pre-Alarm Audio Catagory",
        "Pre-Alarm Last Query Index",
        "Pre-Alarm Last Seek Position",
        "Snooze",
        "Snooze Time",
        "Progressively Shorter Snoozes",
        "Snooze Limit",
        "Pre-Alarm Tone Between Snoozes",
        "Challenge",
        "Challenge Type",
        "Challenge Diffuculty",
        "Challenge Length",
    };

    /**
     * Option labels per scale setting, indexed by ScalesT ordinal like scales. Entries are null
     * for the file, audio name, audio type, category, index and seek settings, so callers must
     * check for null before indexing; allStrings[ScalesT.snoozeLimit.ordinal()] is snoozeLimit, at
     * position 24.
     */
    public static String[][] allStrings =
        {
            alertVolume,
            null,
            null,
            null,
            null,
            null,
            null,
            alertDuration,
            alertFadeIn,
            alertVibrateType,
            alertDisplay,
            alertOnCall,
            preAlarmVolume,
            null,
            preAlarmOffset,
            preAlarmFadeIn,
            null,
            null,
            null,
            null,
            null,
            snoozeType,
            snoozeDuration,
            snoozeProgressive,
            snoozeLimit,
            snoozePreAlarm,
            challengeEnabled,
            challengeType,
            challengeDiff,
            challengeLength,
        };

    /**
     * Black icon arrays in the same ScalesT order, with nulls at the same positions as allStrings,
     * so one ordinal and one option index select a label and its icon together.
     */
    public static Integer[][] allBlack =
        {
            alertVolumeBlack,
            null,
            null,
            null,
            null,
            null,
            null,
            alertDurationBlack,
            alertFadeInBlack,
            alertVibrateTypeBlack,
            alertDisplayBlack,
            alertOnCallBlack,
            preAlarmVolumeBlack,
            null,
            preAlarmOffsetBlack,
            preAlarmFadeInBlack,
            null,
            null,
            null,
            null,
            null,
            snoozeTypeBlack,
            snoozeDurationBlack,
            snoozeProgressiveBlack,
            snoozeLimitBlack,
            snoozePreAlarmBlack,
            challengeEnabledBlack,
            challengeTypeBlack,
            challengeDiffBlack,
            challengeLengthBlack,
        };

    /**
     * White icon counterpart of allBlack, with the same positions and the same nulls.
     */
    public static Integer[][] allWhite =
        {
            alertVolumeWhite,
            null,
            null,
            null,
            null,
            null,
            null,
            alertDurationWhite,
            alertFadeInWhite,
            alertVibrateTypeWhite,
            alertDisplayWhite,
            alertOnCallWhite,
            preAlarmVolumeWhite,
            null,
            preAlarmOffsetWhite,
            preAlarmFadeInWhite,
            null,
            null,
            null,
            null,
            null,
            snoozeTypeWhite,
            snoozeDurationWhite,
            snoozeProgressiveWhite,
            snoozeLimitWhite,
            snoozePreAlarmWhite,
            challengeEnabledWhite,
            challengeTypeWhite,
            challengeDiffWhite,
            challengeLengthWhite,
        };

    /**
     * Scale labels "1" to "5"; an alarm's scale slot stores an index here and defaults to 2, which
     * shows "3".
     */
    public static final String[] scaleNum = { "1", "2", "3", "4", "5" };

    /**
     * Alarm types in AlarmTypeT order; new alarms default to daily, index 2.
     */
    public static final String[] alarmType = { "Quick Alarm", "One Time", "Daily", "Weekly" };
    public enum AlarmTypeT { quick, oneTime, daily, weekly }

    /**
     * AM/PM labels; a new alarm's default time is hour "7", minute "00" and AM.
     */
    public static final String[] amPm = { "AM", "PM" };
    public enum AmPmT { am, pm}

    /**
     * These Yes/No and On/Off arrays each pair with the enum beneath them, first entry at ordinal
     * 0; GeneralSettings compares the stored main-help value against this array's "Yes" to pick
     * several defaults.
     */
    public static final String[] shownMainHelp = { "Yes", "No" };
    public enum ShownMainHelpT { yes, no }

    public static final String[] shownSetDateHelp = { "Yes", "No" };
    public enum ShownSetDateHelpT
    {
        yes,
        no
    }

    public static final String[] showIcon = { "Yes", "No" };
    public enum ShowIconT
    {
        yes,
        no
    }

    /**
     * Start-on-boot options; GeneralSettings defaults to on, index 0.
     */
    public static final String[] autoStart = { "On", "Off" };
    public enum AutoStartT
    {
        on,
        off
    }

    public static final String[] loopingFix = { "On", "Off" };
    public enum LoopingFixT
    {
        on,
        off
    }

    /**
     * Shared yes/no labels for the has-shown flags and the asked-to-rate flag in GeneralSettings.
     */
    public static final String[] hasShown = { "Yes", "No" };
    public enum HasShownT
    {
        yes,
        no
    }

    /**
     * Labels for MasterSwitchIsOnT, which is declared near the top of the class; the general
     * default is yes, index 0.
     */
    public static final String[] masterSwitchIsOn = { "Yes", "No" };

    /**
     * Wait options for the backup alarm, defaulting to min5, index 0.
     */
    public static final String[] backupWaitMinutes = { "5 Minutes", "10 Minutes", "30 Minutes" };
    public static final Integer[] backupWaitMinutesBlack = { R.drawable.icon_black_alarm_duration_5m, R.drawable.icon_black_alarm_duration_10m, R.drawable.icon_black_alarm_duration_30m };
    public static final Integer[] backupWaitMinutesWhite = { R.drawable.icon_white_alarm_duration_5m, R.drawable.icon_white_alarm_duration_10m, R.drawable.icon_white_alarm_duration_30m };
    public enum BackupWaitMinutesT { min5, min10, min30 }

    /**
     * GDPR consent states; the labels equal the enum names, and GeneralSettings starts at unknown,
     * index 2.
     */
    public static final String[] gdprConsent = { "personalized", "nonPersonalized", "unknown", "notEurope" };
    public enum GdprConsentT {personalized, nonPersonalized, unknown, notEurope}

    /**
     * Labels for general settings, indexed by GeneralT ordinal and passed to SettingsPair as keys.
     * The legacy check in GeneralSettings reads the stored value at groupName + "." + label, so
     * editing a label changes which stored entry is read.
     */
    public static final String[] general =
        {
            "Alarm Audio File Pointer",
            "Alarm Audio File",
            "Alarm Audio Catagory Type",
            "Alarm Audio Catagory",
            "Alarm Last Query Index",
            "Alarm Last Seek Position",
            "Theme",
            "Levels Enabled",
            "Alarm Long Press",
            "Sleep Time",
            "Sleep Randomize",
            "Has Shown Main Help",
            "Has Shown SetDate Help",
            "Show Notification Icon",
            "Start On System Boot",
            "Looping Bug Fix",
            "Number of Starts",
            "Number of Bad Starts",
            "Semi-Unique Identifier",
            "Number of Alarms",
            "Has Shown SD Warning",
            "Has Shown Help Initial",
            "Has Shown Help New Alarm",
            "Has Shown Help Style Set",
            "Has Shown Radio Help",
            "Has Shown Custom Song Set",
            "Last Whats New Version Shown",
            "Backup File",
            "Backup Audio Name",
            "Backup Audio Type",
            "Backup Alarm Wait Minutes",
            "Days Since Last Nag",
            "Uses Since Last Nag",
            "Master Switch Is On",
            "Number of Alarm Disables Hit",
            "Has Asked to Rate",
            "GDPR Consent"
        };

    /**
     * Index layout of the general array and of slots 0 to 36 in GeneralSettings; its 37 constants
     * must match numGeneralPairs, because the quick-alarm slots start right after them.
     */
    public enum GeneralT
    {
        sleepFile,                       //0
        sleepAudioName,                  //1
        sleepAudioType,                  //2
        sleepAudioCatagory,              //3
        sleepLastIndex,                  //4
        sleepLastSeek,                   //5
        theme,                           //6
        levelsEnabled,                   //7
        alarmLongPress,                  //8
        sleepTime,                       //9
        sleepRandomize,                  //10
        shownMainHelp,                   //11
        shownSetDateHelp,                //12
        showIcon,                        //13
        autoStart,                       //14
        loopingFix,                      //15
        numStarts,                       //16
        numBadStarts,                    //17
        identifier,                      //18
        numMaxAlarms,                    //19
        hasShownSDWarning,               //20
        hasShownInitial,                 //21
        hasShownNewAlarm,                //22
        hasShownStyleSet,                //23
        hasShownRadioHelp,               //24
        hasShownCustomSongSet,           //25
        lastWhatsNewVersionShown,        //26
        backupFile,                      //27
        backupAudioName,                 //28
        backupAudioType,                 //29
        backupWaitMinutes,               //30
        timeOfLastNag,                   //31
        usesSinceLastNag,                //32
        masterSwitchIsOn,                //33
        numAlarmDisablesHit,             //34
        hasAskedToRate,                  //35
        gdprConsentBackup,               //36
    }

    /**
     * Group name for general settings; GeneralSettings copies it into groupName and uses it as the
     * key prefix in its legacy lookup.
     */
    public static String GENERAL_SETTINGS_GROUP_NAME = "General Settings";


    /**
     * Builds every preference group over one preference file. The lint suppression covers taking
     * an editor here without committing it in this constructor. MAX_ALARMS_POSSIBLE must be set
     * before construction, because the alarmSettings field initializer, which runs before this
     * body, sizes the array from it; a value of 0 gives no alarm groups.
     */
    @SuppressLint("CommitPrefEdits")
    Settings(Context context)
    {
        this.context = context;

        // One private preference file holds the values of every group.
        systemSettings = context.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);

        // A single editor is handed to every group, so changes made through any group go into the
        // same pending set of edits.
        systemEditor = systemSettings.edit();
        // One group per alarm index 0 to MAX_ALARMS_POSSIBLE - 1; the index becomes part of the
        // group name.
        for (int i = 0; i < MAX_ALARMS_POSSIBLE; i++)
        {
            alarmSettings[i] = new AlarmSettings(systemSettings, systemEditor, i);
        }
        // One group per scale index; ScaleSettings picks its defaults by this index, so indexes 0
        // to 3 get their own arms and index 4 falls to the default arm.
        for (int i = 0; i < MAX_SCALES; i++)
        {
            scaleSettings[i] = new ScaleSettings(systemSettings, systemEditor, i);
        }

        // Built last; its constructor reads the stored main-help value from the file to choose
        // several defaults.
        generalSettings = new GeneralSettings(systemSettings, systemEditor);

    }

    Context context;
    /**
     * Public handle to the same preference file that every group reads.
     */
    public SharedPreferences systemSettings;
    SharedPreferences.Editor systemEditor;

    /**
     * Upper bound on alarm groups, read at the moment an instance is created.
     */
    public static int MAX_ALARMS_POSSIBLE;
    public static int maxAlarms;
    /**
     * Sized at instance creation from the current MAX_ALARMS_POSSIBLE; the constructor loop fills
     * every element.
     */
    public AlarmSettings[] alarmSettings = new AlarmSettings[MAX_ALARMS_POSSIBLE];
    /**
     * Always MAX_SCALES long, one group per scale index.
     */
    public ScaleSettings[] scaleSettings = new ScaleSettings[MAX_SCALES];
    public GeneralSettings generalSettings;

    /**
     * Starts a fresh log session: resets the ring index and the looped flag and marks logging as
     * started, then, if file logging is on and no file is open yet, opens an append-mode stream to
     * SureFireAlphaDebugLog.txt in the public Downloads directory. Any exception while opening
     * leaves all three file fields null, so dwrite simply skips file output. Old ring entries are
     * left in place.
     */
    static synchronized public void dnew()
    {
        debugLogNext = 0;
        debugLogHasLooped = false;
        debugHasStarted = true;

        if (logToTextFile)
        {
            try
            {
                // Opening happens at most once while textFile stays non-null; a later dnew keeps
                // using the stream already open.
                if (textFile == null)
                {
                    textFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");

                    // The second argument true opens in append mode, so lines from earlier runs
                    // stay in the file.
                    writer = new FileOutputStream(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/SureFireAlphaDebugLog.txt", true);

                    streamWriter = new OutputStreamWriter(writer);
                }
            }
            catch (Exception ex)
            {
                // All three are cleared together, so dwrite's null check on streamWriter is the
                // only gate it needs.
                textFile = null;
                writer = null;
                streamWriter = null;
            }
        }
    }

    /**
     * Records one line. It returns at once if logging is off, starts a session on first use, sends
     * the line to logcat under the tag sureFireLog, stores it in the ring, forwards it to
     * Crashlytics unless the build is a debug variant, and appends it to the file if one is open.
     * Being static synchronized, it shares one lock with the other d-methods, so the slot write
     * and the index step never interleave between threads.
     */
    static synchronized public void dwrite(String masterString)
    {
        if (!debugLogIsOn)
        {
            return;
        }

        // Lazy start: the first line after process start triggers dnew, which resets debugLogNext
        // to 0 before this line is stored.
        if (!debugHasStarted)
        {
            dnew();
        }

        Log.v("sureFireLog", masterString);
        // Stored before the index moves, so after the call debugLogNext names the next free slot,
        // or the oldest line once the ring has looped.
        debugLog[debugLogNext] = masterString;

        // A null build counts as neither debug variant, so lines are forwarded until build is
        // assigned.
        if ((build != Settings.BuildT.freeDebug) && (build != Settings.BuildT.plusDebug))
        {
            FirebaseCrashlytics.getInstance().log(masterString);
        }

        // Flushed after every line so the file holds each line as soon as it is logged, at the
        // cost of one flush per line.
        if (streamWriter != null)
        {
            try
            {
                streamWriter.append(masterString + "\n");
                streamWriter.flush();
            }
            catch (Exception ex)
            {
                // After a failed write both stream fields are dropped and no later line reaches
                // the file; textFile stays set, so dnew does not reopen it.
                writer = null;
                streamWriter = null;
            }
        }

        // Wrap at 50: after slot 49 is filled the index returns to 0 and debugLogHasLooped becomes
        // true, marking slot debugLogNext as the oldest line from then on.
        debugLogNext++;
        if (debugLogNext == DEBUG_LOG_MAX)
        {
            debugLogNext = 0;
            debugLogHasLooped = true;
        }

    }

    /**
     * Indents a line by six spaces so detail lines stand apart from dsection headers, which reach
     * dwrite unindented.
     */
    static synchronized public void dout(String masterString)
    {
        dwrite("      " + masterString);
    }

    /**
     * Appends a time to the line. A time of -1 means now, formatted as (hh:mm:ss.SSS); any other
     * value is taken as epoch milliseconds and formatted with AM/PM, short month, day and
     * two-digit year. hh is the 12-hour clock, so the short form carries no AM/PM marker.
     */
    static synchronized public void dout(String masterString, long time)
    {
        SimpleDateFormat sdf;

        if (time == -1)
        {
            sdf = new SimpleDateFormat("(hh:mm:ss.SSS)", Locale.US);
            time = System.currentTimeMillis();
        }
        else
        {
            sdf = new SimpleDateFormat("(hh:mm:ss.SSS aa MMM d yy)", Locale.US);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Formatting uses the formatter's default time zone and Locale.US, so month names are
        // always English; the Calendar step only turns the milliseconds into a Date.
        masterString += " " + sdf.format(cal.getTime());

        dwrite("      " + masterString);

    }

    /**
     * Writes a header of two newlines, the title, a ===== rule and the current time with AM/PM,
     * month and day but no year. It calls dwrite directly, so it gets no six-space indent, and
     * despite its embedded newlines it fills a single ring slot.
     */
    static synchronized public void dsection(String title)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SSS aa MMM d", Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        dwrite("\n\n" + title + " ========== " + sdf.format(cal.getTime()));
    }

    /**
     * Wraps a subtitle in parentheses with four leading spaces, then dout adds six more, so the
     * stored line has ten spaces before "(".
     */
    static synchronized public void doutsub(String title)
    {
        dout("    (" + title + ")");
    }

    /**
     * Same wrapping with a time suffix; pass -1 for the current time, as with dout.
     */
    static synchronized public void doutsub(String title, long time)
    {
        dout("    (" + title + ")", time);
    }

    /**
     * App-wide settings: 37 named slots in GeneralT order followed by three slots for each saved
     * quick alarm. Some defaults depend on the stored main-help value, which is read in the
     * constructor before any slot is built, so an install that already stored "Yes" there gets
     * different defaults from a new one.
     */
    public class GeneralSettings extends SettingsGroup
    {
        /**
         * Must equal the number of GeneralT constants; the quick-alarm slots are placed from this
         * index on.
         */
        int numGeneralPairs = 37;
        GeneralSettings(SharedPreferences system, SharedPreferences.Editor edit)
        {
            systemSettings = system;
            editor = edit;
            groupName = GENERAL_SETTINGS_GROUP_NAME;

            // Reads the stored main-help value with the default "NOT LEGACY", which comes back
            // only when nothing is stored under that key.
            String legacyShownMainHelp = system.getString(groupName + "." +  general[GeneralT.shownMainHelp.ordinal()], "NOT LEGACY");
            boolean isLegacy = true;

            if (legacyShownMainHelp.equals("NOT LEGACY"))
            {
                isLegacy = false;
            }

            boolean shownMainHelp = false;

            //if it isn't legacy, means this test doesn't pass, and will just be false
            if (legacyShownMainHelp.equals(Settings.shownMainHelp[ShownMainHelpT.yes.ordinal()]))
            {
                // Set only when the stored value is exactly "Yes", index 0 of shownMainHelp; a
                // stored "No", or the "NOT LEGACY" default, leaves it false.
                shownMainHelp = true;
            }

            // 37 general pairs plus nine quick-alarm pairs: 37 + 3 * 3 = 46. Slots 37 to 45 are
            // filled by the loop at the end of this constructor, so this count and that loop must
            // change together.
            numPairs = numGeneralPairs + 3 * MAX_QUICK_ALARMS_SAVED;   //three previous quick alarms, each with days, hours and minutes
            // Slots are addressed by fixed position; slots 0 to 36 match GeneralT ordinals, as the
            // key lookup on each line shows.
            settingsPair = new SettingsPair[numPairs];
            // Each pair takes the general label for its GeneralT constant as its key; two-argument
            // pairs take a literal string default.
            settingsPair[0] = new SettingsPair(general[GeneralT.sleepFile.ordinal()], "");
            settingsPair[1] = new SettingsPair(general[GeneralT.sleepAudioName.ordinal()], "All Ambient Sounds");
            // Three-argument pairs take an option array and an index into it as the default, here
            // the AudioPicker sort types with ambients chosen.
            settingsPair[2] = new SettingsPair(general[GeneralT.sleepAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.ambients.ordinal());
            settingsPair[3] = new SettingsPair(general[GeneralT.sleepAudioCatagory.ordinal()], "Ambient Noise");
            settingsPair[4] = new SettingsPair(general[GeneralT.sleepLastIndex.ordinal()], "12");
            settingsPair[5] = new SettingsPair(general[GeneralT.sleepLastSeek.ordinal()], "0");

            settingsPair[6] = new SettingsPair(general[GeneralT.theme.ordinal()], theme, ThemeT.orange.ordinal());
            settingsPair[7] = new SettingsPair(general[GeneralT.levelsEnabled.ordinal()], "XXXXX");
            settingsPair[8] = new SettingsPair(general[GeneralT.alarmLongPress.ordinal()], alarmLongPress, AlarmLongPressT.settings.ordinal());
            settingsPair[9] = new SettingsPair(general[GeneralT.sleepTime.ordinal()], "30");
            settingsPair[10] = new SettingsPair(general[GeneralT.sleepRandomize.ordinal()], sleepRandomize, SleepRandomizeT.off.ordinal());
            settingsPair[11] = new SettingsPair(general[GeneralT.shownMainHelp.ordinal()], Settings.shownMainHelp, ShownMainHelpT.no.ordinal());
            settingsPair[12] = new SettingsPair(general[GeneralT.shownSetDateHelp.ordinal()], shownSetDateHelp, ShownSetDateHelpT.no.ordinal());
            settingsPair[13] = new SettingsPair(general[GeneralT.showIcon.ordinal()], Settings.showIcon, Settings.ShowIconT.no.ordinal());
            settingsPair[14] = new SettingsPair(general[GeneralT.autoStart.ordinal()], Settings.autoStart, AutoStartT.on.ordinal());
            settingsPair[15] = new SettingsPair(general[GeneralT.loopingFix.ordinal()], loopingFix, LoopingFixT.on.ordinal());
            settingsPair[16] = new SettingsPair(general[GeneralT.numStarts.ordinal()], "0");
            settingsPair[17] = new SettingsPair(general[GeneralT.numBadStarts.ordinal()], "0");
            // IDENTIFIER_NOT_SET stays the value until an identifier is stored over it.
            settingsPair[18] = new SettingsPair(general[GeneralT.identifier.ordinal()], IDENTIFIER_NOT_SET);

            // Shared default for four help flags; it becomes yes only for installs whose stored
            // main-help value is "Yes".
            int shownAllBoolean = HasShownT.no.ordinal();
            //legacy installs that already saw the main help keep seven alarms and skip the help screens
            if (shownMainHelp)
            {
                shownAllBoolean = HasShownT.yes.ordinal();
                settingsPair[19] = new SettingsPair(general[GeneralT.numMaxAlarms.ordinal()], "7");
            }
            else
            {
                // A new install starts with "0" here.
                settingsPair[19] = new SettingsPair(general[GeneralT.numMaxAlarms.ordinal()], "0");
            }

            settingsPair[20] = new SettingsPair(general[GeneralT.hasShownSDWarning.ordinal()], hasShown, HasShownT.no.ordinal());
            // Slots 21 to 24 share shownAllBoolean, while the SD warning and custom-song flags in
            // slots 20 and 25 default to no either way.
            settingsPair[21] = new SettingsPair(general[GeneralT.hasShownInitial.ordinal()], hasShown, shownAllBoolean);
            settingsPair[22] = new SettingsPair(general[GeneralT.hasShownNewAlarm.ordinal()], hasShown, shownAllBoolean);
            settingsPair[23] = new SettingsPair(general[GeneralT.hasShownStyleSet.ordinal()], hasShown, shownAllBoolean);
            settingsPair[24] = new SettingsPair(general[GeneralT.hasShownRadioHelp.ordinal()], hasShown, shownAllBoolean);
            settingsPair[25] = new SettingsPair(general[GeneralT.hasShownCustomSongSet.ordinal()], hasShown, HasShownT.no.ordinal());
            // Defaults to the versionCode in effect when this group is built; with versionCode
            // still 0 the default is "0".
            settingsPair[26] = new SettingsPair(general[GeneralT.lastWhatsNewVersionShown.ordinal()], String.valueOf(versionCode));
            settingsPair[27] = new SettingsPair(general[GeneralT.backupFile.ordinal()], "0");
            // Backup audio defaults to the first alarm title, matching the alarms sort type chosen
            // for slot 29.
            settingsPair[28] = new SettingsPair(general[GeneralT.backupAudioName.ordinal()], AudioPicker.alarmTitles[0]);
            settingsPair[29] = new SettingsPair(general[GeneralT.backupAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
            settingsPair[30] = new SettingsPair(general[GeneralT.backupWaitMinutes.ordinal()], backupWaitMinutes, BackupWaitMinutesT.min5.ordinal());
            settingsPair[31] = new SettingsPair(general[GeneralT.timeOfLastNag.ordinal()], "0");
            settingsPair[32] = new SettingsPair(general[GeneralT.usesSinceLastNag.ordinal()], "0");
            settingsPair[33] = new SettingsPair(general[GeneralT.masterSwitchIsOn.ordinal()], masterSwitchIsOn, MasterSwitchIsOnT.yes.ordinal());    //default to on
            settingsPair[34] = new SettingsPair(general[GeneralT.numAlarmDisablesHit.ordinal()], "0");
            settingsPair[35] = new SettingsPair(general[GeneralT.hasAskedToRate.ordinal()], hasShown, Settings.HasShownT.no.ordinal());
            // Consent starts as unknown, index 2 of gdprConsent.
            settingsPair[36] = new SettingsPair(general[GeneralT.gdprConsentBackup.ordinal()], gdprConsent, GdprConsentT.unknown.ordinal());

            // Slot i * 3 + 37 gives slots 43, 44 and 45 for i = 2, keyed "Quick Alarm Days Previous 2" and so on, with default
            // minutes of (2 + 1) * 5 = 15. The three saved defaults are 5, 10 and 15 minutes.
            for (int i = 0; i < MAX_QUICK_ALARMS_SAVED; i++)
            {
                // Keys join the alarm label, " Previous " and the index, so slot 38 is keyed
                // "Quick Alarm Hours Previous 0"; the days and hours defaults are "0" for all
                // three.
                settingsPair[i * 3 + numGeneralPairs] = new SettingsPair(alarms[AlarmsT.quickDays.ordinal()] + " Previous " + Integer.toString(i), "0");
                settingsPair[i * 3 + numGeneralPairs + 1] = new SettingsPair(alarms[AlarmsT.quickHours.ordinal()] + " Previous " + Integer.toString(i), "0");
                settingsPair[i * 3 + numGeneralPairs + 2] = new SettingsPair(alarms[AlarmsT.quickMinutes.ordinal()] + " Previous " + Integer.toString(i), Integer.toString((i + 1) * 5));
            }

        }
    }

    /**
     * Settings for one alarm, grouped as "Alarm Settings " plus its index. Its 23 slots cover
     * AlarmsT scaleNum through customAudioOn; cachedAlarmTime, the 24th AlarmsT constant, gets no
     * slot in this group. From slot 16 on, the slot order differs from AlarmsT order, so values
     * are looked up by key, as getDay and setDay do, not by ordinal.
     */
    public class AlarmSettings extends SettingsGroup
    {
        AlarmSettings(SharedPreferences system, SharedPreferences.Editor edit, int index)
        {
            systemSettings = system;
            editor = edit;
            // The index keeps each alarm's group name distinct, for example "Alarm Settings 3".
            groupName = "Alarm Settings " + Integer.toString(index);

            numPairs = 23;
            settingsPair = new SettingsPair[numPairs];
            // Index 2 into scaleNum, which shows "3".
            settingsPair[0] = new SettingsPair(alarms[AlarmsT.scaleNum.ordinal()], scaleNum, 2);
            settingsPair[1] = new SettingsPair(alarms[AlarmsT.alarmType.ordinal()], alarmType, AlarmTypeT.daily.ordinal());
            // New alarms start switched off; month and day start at "1".
            settingsPair[2] = new SettingsPair(alarms[AlarmsT.onOff.ordinal()], Settings.onOff, Settings.OnOffT.off.ordinal());
            settingsPair[3] = new SettingsPair(alarms[AlarmsT.month.ordinal()], "1");
            settingsPair[4] = new SettingsPair(alarms[AlarmsT.day.ordinal()], "1");
            settingsPair[5] = new SettingsPair(alarms[AlarmsT.hour.ordinal()], "7");
            settingsPair[6] = new SettingsPair(alarms[AlarmsT.minute.ordinal()], "00");
            settingsPair[7] = new SettingsPair(alarms[AlarmsT.amPm.ordinal()], amPm, AmPmT.am.ordinal());
            settingsPair[8] = new SettingsPair(alarms[AlarmsT.quickDays.ordinal()], "0");
            settingsPair[9] = new SettingsPair(alarms[AlarmsT.quickHours.ordinal()], "0");
            settingsPair[10] = new SettingsPair(alarms[AlarmsT.quickMinutes.ordinal()], "10");
            // Seven characters, one per day index 0 to 6; the default turns on indexes 1 to 5 and
            // leaves 0 and 6 off.
            settingsPair[11] = new SettingsPair(alarms[AlarmsT.days.ordinal()], ".XXXXX.");
            settingsPair[12] = new SettingsPair(alarms[AlarmsT.name.ordinal()], "Alarm");
            settingsPair[13] = new SettingsPair(alarms[AlarmsT.lastDisableTime.ordinal()], "0");

            settingsPair[14] = new SettingsPair(alarms[AlarmsT.lastSnoozeUsed.ordinal()], "0");
            settingsPair[15] = new SettingsPair(alarms[AlarmsT.setTime.ordinal()], "0");
            settingsPair[16] = new SettingsPair(alarms[AlarmsT.customAudioCatagory.ordinal()], "");
            // A last index of -1 is also the starting audio index in the scale defaults.
            settingsPair[17] = new SettingsPair(alarms[AlarmsT.customLastIndex.ordinal()], "-1");
            settingsPair[18] = new SettingsPair(alarms[AlarmsT.customLastSeek.ordinal()], "0");
            settingsPair[19] = new SettingsPair(alarms[AlarmsT.customFile.ordinal()], "0");
            // Custom audio defaults to the first alarm title with the alarms sort type, and custom
            // audio starts off.
            settingsPair[20] = new SettingsPair(alarms[AlarmsT.customAudioName.ordinal()], AudioPicker.alarmTitles[0]);
            settingsPair[21] = new SettingsPair(alarms[AlarmsT.customAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
            settingsPair[22] = new SettingsPair(alarms[AlarmsT.customAudioOn.ordinal()], Settings.onOff, Settings.OnOffT.off.ordinal());
        }

        /**
         * Returns whether day index day is on by reading the single character at that position of
         * the stored days string; any character other than "X" counts as off. day must be 0 to 6
         * for a seven-character string, and outside that range substring throws
         * StringIndexOutOfBoundsException.
         */
        public boolean getDay(int day)
        {
            String substring = getPairValue(alarms[AlarmsT.days.ordinal()]).substring(day, day + 1);
            if (substring.equals("X"))
            {
                return true;
            }
            return false;
        }

        //days are stored one character per day, "X" for on and "." for off
        public void setDay(int day, boolean setTrue)
        {
            // Rebuilds the stored string with one character replaced and saves it under the days
            // key. From ".XXXXX.", setDay(3, false) gives ".XX" + "." + "XX." = ".XX.XX.", and
            // setDay(0, true) gives "X" + "XXXXX." = "XXXXXX.".
            String oldDays = getPairValue(alarms[AlarmsT.days.ordinal()]);
            String newDay;

            if (setTrue)
            {
                newDay = "X";
            }
            else
            {
                newDay = ".";
            }

            String newString;

            // Day 0 and day 6 take their own branches; for a seven-character string they match the
            // general branch, and the day-6 branch keeps exactly the first six characters before
            // the new one.
            if (day == 0)
            {
                newString = newDay + oldDays.substring(day + 1);
            }
            else if (day == 6)
            {
                newString = oldDays.substring(0, day) + newDay;
            }
            else
            {
                newString = oldDays.substring(0, day) + newDay + oldDays.substring(day + 1);
            }

            // Saves through setPair under the same key that getDay reads.
            setPair(alarms[AlarmsT.days.ordinal()], newString);
        }
    }

    /**
     * Index layout of the alarms label array; in AlarmSettings these ordinals pick keys, not slot
     * positions.
     */
    public enum AlarmsT
    {
        scaleNum,
        alarmType,
        onOff,
        month,
        day,
        hour,
        minute,
        amPm,
        quickDays,
        quickHours,
        quickMinutes,
        days,
        name,
        lastDisableTime,
        lastSnoozeUsed,
        setTime,
        customFile,
        customAudioName,
        customAudioType,
        customAudioCatagory,
        customLastIndex,
        customLastSeek,
        customAudioOn,
        cachedAlarmTime,
    }

    /**
     * Settings for one scale, a full preset of alarm, pre-alarm, snooze and challenge behavior.
     * Slots are addressed by ScalesT ordinal, and setDefaultSettings fills all 30 of them: eleven
     * shared by every scale and nineteen chosen by the scale index.
     */
    public class ScaleSettings extends SettingsGroup
    {
        ScaleSettings(SharedPreferences system, SharedPreferences.Editor edit, int index)
        {
            systemSettings = system;
            editor = edit;
            // The group name carries the index, for example "Scale Settings 0".
            groupName = "Scale Settings " + Integer.toString(index);
            // Sized from the scales label array, so ScalesT must grow in step with it, because
            // slots are indexed by its ordinals.
            numPairs = scales.length;

            settingsPair = new SettingsPair[numPairs];

            // Defaults are chosen in setDefaultSettings; calling it again replaces every slot with
            // a new pair.
            setDefaultSettings(index);
        }

        /**
         * Fills every slot for scale index scaleNum: first the settings all scales share, then one
         * of five switch arms. Indexes 0 to 3 have their own arms, and any other value, including
         * 4, uses the default arm. The parameter hides the static scaleNum label array inside this
         * method.
         */
        public void setDefaultSettings(int scaleNum)
        {
            //settings shared by every scale
            settingsPair[ScalesT.alarmAudioCatagory.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioCatagory.ordinal()], "");
            // Index -1 and seek 0 are the shared starting values for the alarm audio, and the
            // pre-alarm slots below start from the same pair.
            settingsPair[ScalesT.alarmLastIndex.ordinal()] = new SettingsPair(scales[ScalesT.alarmLastIndex.ordinal()], "-1");
            settingsPair[ScalesT.alarmLastSeek.ordinal()] = new SettingsPair(scales[ScalesT.alarmLastSeek.ordinal()], "0");
            // Five-argument pairs also carry the option's black and white icon arrays, the same
            // arrays that allBlack and allWhite hold for that ordinal.
            settingsPair[ScalesT.alertDisplay.ordinal()] = new SettingsPair(scales[ScalesT.alertDisplay.ordinal()], alertDisplay, AlertDisplayT.keepOn.ordinal(), alertDisplayBlack, alertDisplayWhite);
            settingsPair[ScalesT.preAlarmOffset.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmOffset.ordinal()], preAlarmOffset, PreAlarmOffsetT.min5.ordinal(), preAlarmOffsetBlack, preAlarmOffsetWhite);
            settingsPair[ScalesT.preAlarmFade.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFade.ordinal()], preAlarmFadeIn, PreAlarmFadeInT.min1.ordinal(), preAlarmFadeInBlack, preAlarmFadeInWhite);
            settingsPair[ScalesT.preAlarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.ambients.ordinal());
            settingsPair[ScalesT.preAlarmAudioCatagory.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioCatagory.ordinal()], "");
            settingsPair[ScalesT.preAlarmLastIndex.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmLastIndex.ordinal()], "-1");
            settingsPair[ScalesT.preAlarmLastSeek.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmLastSeek.ordinal()], "0");
            settingsPair[ScalesT.snoozePreAlarm.ordinal()] = new SettingsPair(scales[ScalesT.snoozePreAlarm.ordinal()], snoozePreAlarm, SnoozePreAlarmT.on.ordinal(), snoozePreAlarmBlack, snoozePreAlarmWhite);

            // Each arm fills the same nineteen slots, so a new ScalesT constant must be added to
            // every arm or to the shared part, or its slot stays null.
            switch (scaleNum)
            {
                // Scale 0: low volume, ambient sound 0, ten minutes, one-minute fade, no
                // vibration, display only during calls, no pre-alarm, unlimited thirty-minute
                // snoozes and no challenge.
                case 0:
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], alertVolume, Settings.AlertVolumeT.low.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    // In every arm the file pointer string equals the index used for the audio
                    // name, here "0" with ambientTitles[0], and the audio type names the list that
                    // index belongs to.
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "0");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.ambientTitles[0]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.ambients.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], alertDuration, Settings.AlertDurationT.min10.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()], alertFadeIn, AlertFadeInT.min1.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()], alertVibrateType, AlertVibrateTypeT.vibrateOff.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], alertOnCall, AlertOnCallT.displayOnly.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()], preAlarmVolume, Settings.PreAlarmVolumeT.noPreAlarm.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "1");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[1]);
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()], snoozeType, SnoozeTypeT.enabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()], snoozeDuration, Settings.SnoozeDurationT.min30.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()], snoozeProgressive, Settings.SnoozeProgressiveT.off.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()], snoozeLimit, Settings.SnoozeLimitT.unlimited.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()], challengeEnabled, ChallengeEnabledT.off.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()], challengeType, ChallengeTypeT.random.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()], challengeDiff, ChallengeDiffT.easy.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()], challengeLength, ChallengeLengthT.len1.ordinal(), challengeLengthBlack, challengeLengthWhite);

                    break;
                // Scale 1: low volume with alarm sound 6, thirty minutes, five-second fade, a very
                // low pre-alarm, fifteen-minute snoozes that shorten slightly, and no challenge.
                case 1:
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], alertVolume, Settings.AlertVolumeT.low.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "6");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.alarmTitles[6]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], alertDuration, Settings.AlertDurationT.min30.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()], alertFadeIn, AlertFadeInT.sec5.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()], alertVibrateType, AlertVibrateTypeT.vibrateOff.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], alertOnCall, AlertOnCallT.displayOnly.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()], preAlarmVolume, PreAlarmVolumeT.veryLow.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "1");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[1]);
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()], snoozeType, SnoozeTypeT.enabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()], snoozeDuration, Settings.SnoozeDurationT.min15.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()], snoozeProgressive, Settings.SnoozeProgressiveT.low.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()], snoozeLimit, Settings.SnoozeLimitT.unlimited.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()], challengeEnabled, ChallengeEnabledT.off.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()], challengeType, ChallengeTypeT.memory.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()], challengeDiff, ChallengeDiffT.easy.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()], challengeLength, ChallengeLengthT.len1.ordinal(), challengeLengthBlack, challengeLengthWhite);

                    break;
                // Scale 2: full volume, alarm sound 0, two hours, instant start, long pulses, a
                // quiet beep during calls, a medium pre-alarm with sound 7, ten-minute snoozes
                // limited to three, and one easy memory challenge.
                case 2:
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], alertVolume, Settings.AlertVolumeT.full.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "0");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.alarmTitles[0]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], alertDuration, Settings.AlertDurationT.hr2.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()], alertFadeIn, AlertFadeInT.instant.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()], alertVibrateType, AlertVibrateTypeT.longPulse.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], alertOnCall, AlertOnCallT.quiet.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()], preAlarmVolume, PreAlarmVolumeT.medium.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "7");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[7]);
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()], snoozeType, SnoozeTypeT.enabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()], snoozeDuration, Settings.SnoozeDurationT.min10.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()], snoozeProgressive, Settings.SnoozeProgressiveT.low.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()], snoozeLimit, Settings.SnoozeLimitT.limit3.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()], challengeEnabled, ChallengeEnabledT.on.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()], challengeType, ChallengeTypeT.memory.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()], challengeDiff, ChallengeDiffT.easy.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()], challengeLength, ChallengeLengthT.len1.ordinal(), challengeLengthBlack, challengeLengthWhite);

                    break;
                // Scale 3 matches scale 2 except for pre-alarm sound 9, strongly shortening
                // snoozes limited to two, and a reflex challenge at normal difficulty done three
                // times.
                case 3:
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], alertVolume, Settings.AlertVolumeT.full.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "0");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.alarmTitles[0]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], alertDuration, Settings.AlertDurationT.hr2.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()], alertFadeIn, AlertFadeInT.instant.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()], alertVibrateType, AlertVibrateTypeT.longPulse.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], alertOnCall, AlertOnCallT.quiet.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()], preAlarmVolume, PreAlarmVolumeT.medium.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "9");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[9]);
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()], snoozeType, SnoozeTypeT.enabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()], snoozeDuration, Settings.SnoozeDurationT.min10.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()], snoozeProgressive, Settings.SnoozeProgressiveT.high.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()], snoozeLimit, Settings.SnoozeLimitT.limit2.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()], challengeEnabled, ChallengeEnabledT.on.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()], challengeType, ChallengeTypeT.reflex.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()], challengeDiff, ChallengeDiffT.normal.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()], challengeLength, ChallengeLengthT.len3.ordinal(), challengeLengthBlack, challengeLengthWhite);

                    break;
                // Default arm, reached for index 4 and any other value: full volume, alarm sound
                // 18, short pulses, full on-call behavior, pre-alarm sound 4, snooze disabled, and
                // a normal memory challenge done three times.
                default:
                    settingsPair[ScalesT.alarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.alarmVolume.ordinal()], alertVolume, Settings.AlertVolumeT.full.ordinal(), alertVolumeBlack, alertVolumeWhite);
                    settingsPair[ScalesT.alarmFile.ordinal()] = new SettingsPair(scales[ScalesT.alarmFile.ordinal()], "18");
                    settingsPair[ScalesT.alarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioName.ordinal()], AudioPicker.alarmTitles[18]);
                    settingsPair[ScalesT.alarmAudioType.ordinal()] = new SettingsPair(scales[ScalesT.alarmAudioType.ordinal()], AudioPicker.sortType, AudioPicker.SortTypeT.alarms.ordinal());
                    settingsPair[ScalesT.alarmDuration.ordinal()] = new SettingsPair(scales[ScalesT.alarmDuration.ordinal()], alertDuration, Settings.AlertDurationT.hr2.ordinal(), alertDurationBlack, alertDurationWhite);
                    settingsPair[ScalesT.alarmFade.ordinal()] = new SettingsPair(scales[ScalesT.alarmFade.ordinal()], alertFadeIn, AlertFadeInT.instant.ordinal(), alertFadeInBlack, alertFadeInWhite);
                    settingsPair[ScalesT.alarmVibePulse.ordinal()] = new SettingsPair(scales[ScalesT.alarmVibePulse.ordinal()], alertVibrateType, AlertVibrateTypeT.shortPulse.ordinal(), alertVibrateTypeBlack, alertVibrateTypeWhite);
                    settingsPair[ScalesT.alarmOnCall.ordinal()] = new SettingsPair(scales[ScalesT.alarmOnCall.ordinal()], alertOnCall, AlertOnCallT.full.ordinal(), alertOnCallBlack, alertOnCallWhite);
                    settingsPair[ScalesT.preAlarmVolume.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmVolume.ordinal()], preAlarmVolume, PreAlarmVolumeT.medium.ordinal(), preAlarmVolumeBlack, preAlarmVolumeWhite);
                    settingsPair[ScalesT.preAlarmFile.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmFile.ordinal()], "4");
                    settingsPair[ScalesT.preAlarmAudioName.ordinal()] = new SettingsPair(scales[ScalesT.preAlarmAudioName.ordinal()], AudioPicker.ambientTitles[4]);
                    // Duration, progressive and limit still get defaults here even with snooze
                    // disabled, so no slot is left null.
                    settingsPair[ScalesT.snoozeType.ordinal()] = new SettingsPair(scales[ScalesT.snoozeType.ordinal()], snoozeType, SnoozeTypeT.disabled.ordinal(), snoozeTypeBlack, snoozeTypeWhite);
                    settingsPair[ScalesT.snoozeDuration.ordinal()] = new SettingsPair(scales[ScalesT.snoozeDuration.ordinal()], snoozeDuration, Settings.SnoozeDurationT.min10.ordinal(), snoozeDurationBlack, snoozeDurationWhite);
                    settingsPair[ScalesT.snoozeProgressive.ordinal()] = new SettingsPair(scales[ScalesT.snoozeProgressive.ordinal()], snoozeProgressive, Settings.SnoozeProgressiveT.high.ordinal(), snoozeProgressiveBlack, snoozeProgressiveWhite);
                    settingsPair[ScalesT.snoozeLimit.ordinal()] = new SettingsPair(scales[ScalesT.snoozeLimit.ordinal()], snoozeLimit, Settings.SnoozeLimitT.limit2.ordinal(), snoozeLimitBlack, snoozeLimitWhite);
                    settingsPair[ScalesT.challengeEnabled.ordinal()] = new SettingsPair(scales[ScalesT.challengeEnabled.ordinal()], challengeEnabled, ChallengeEnabledT.on.ordinal(), challengeEnabledBlack, challengeEnabledWhite);
                    settingsPair[ScalesT.challengeType.ordinal()] = new SettingsPair(scales[ScalesT.challengeType.ordinal()], challengeType, ChallengeTypeT.memory.ordinal(), challengeTypeBlack, challengeTypeWhite);
                    settingsPair[ScalesT.challengeDiff.ordinal()] = new SettingsPair(scales[ScalesT.challengeDiff.ordinal()], challengeDiff, ChallengeDiffT.normal.ordinal(), challengeDiffBlack, challengeDiffWhite);
                    settingsPair[ScalesT.challengeLength.ordinal()] = new SettingsPair(scales[ScalesT.challengeLength.ordinal()], challengeLength, ChallengeLengthT.len3.ordinal(), challengeLengthBlack, challengeLengthWhite);

                    break;
            }
        }
    }

    /**
     * Index layout shared by scales, allStrings, allBlack, allWhite and the ScaleSettings slots;
     * all five must keep this order and a length of 30.
     */
    public enum ScalesT
    {
        alarmVolume,
        alarmFile,
        alarmAudioName,
        alarmAudioType,
        alarmAudioCatagory,
        alarmLastIndex,
        alarmLastSeek,
        alarmDuration,
        alarmFade,
        alarmVibePulse,
        alertDisplay,
        alarmOnCall,
        preAlarmVolume,
        preAlarmFile,
        preAlarmOffset,
        preAlarmFade,
        preAlarmAudioName,
        preAlarmAudioType,
        preAlarmAudioCatagory,
        preAlarmLastIndex,
        preAlarmLastSeek,
        snoozeType,
        snoozeDuration,
        snoozeProgressive,
        snoozeLimit,
        snoozePreAlarm,
        challengeEnabled,
        challengeType,
        challengeDiff,
        challengeLength,
    }

}
