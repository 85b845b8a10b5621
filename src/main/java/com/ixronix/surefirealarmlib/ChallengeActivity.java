/*
 * Runs the game an alarm sets before it can be dismissed: memory, reflex, shake, addition or
 * equation, picked from the alarm's scale settings at one of five difficulties and won one to
 * three times. onCreate reads the alarm and scale settings, fills the game's tuning values and
 * wires its listeners. onResume starts or restarts the round. Game steps are posted through
 * handler, and onPause clears both handlers, the refresh timer and the sensor listener, so the
 * resume path has to restart the current game. Each win lowers playsLeft; at zero exitChallenge
 * stops the alarm and finishes, while 30 seconds without input make returnToAlarm reopen the alarm
 * screen. When no alarm should be running, only the ad-only screen with its 6-second refresh is
 * built.
 */
package com.ixronix.surefirealarmlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own SensorEventListener, so the shake game registers and unregisters this
 * instance with the sensor manager.
 */
public class ChallengeActivity extends Activity implements SensorEventListener {

    /**
     * Bundle keys for the rounds left and the ordinal of the chosen game, so a recreated activity
     * keeps a randomly drawn game instead of drawing again.
     */
    final static String CHALLENGE_TYPE = "challengeType";
    final static String PLAYS_LEFT = "playsLeft";

    /**
     * Application context, used for wake locks, scheduling and building the intent that reopens
     * the alarm screen.
     */
    Context context;
    Settings settings;
    /**
     * Index of the ringing alarm, read once in onCreate; every settings write in exitChallenge
     * goes to this slot.
     */
    int alarmNum;
    /**
     * Disable time captured at creation; exitChallenge compares it with the clock to decide which
     * last-disable time to store.
     */
    long alarmDisableTime;

    /**
     * Zero-based index into settings.scaleSettings; the alarm stores a one-based scale number,
     * hence the minus one in onCreate.
     */
    int scaleNum;
    Settings.ChallengeTypeT challengeType;
    int difficulty;
    int length;
    /**
     * Rounds still to win; it counts down from length, and each game calls exitChallenge when it
     * reaches zero.
     */
    int playsLeft;
    /**
     * Total rounds, used only to build the "Challenge n of m" label.
     */
    int originalPlaysLeft;

    /**
     * Gate for memory card taps: false while a sequence is flashing or a miss is shown, set true
     * by showSequence once the whole sequence has played.
     */
    boolean acceptingInput;

    TextView tvPlaysLeft;

//misc
    AlarmAdHelper ad = new AlarmAdHelper();
    /**
     * Carries the 30-second return timer and the delayed volume drop apart from handler, so the
     * handler.removeCallbacksAndMessages call in playReflex leaves the return timer pending.
     */
    Handler lowerVolumeHandler = new Handler();
    Handler handler = new Handler();
    /**
     * The last posted return timer, kept so the next startReturnToAlarmTimer can remove it before
     * posting a fresh one.
     */
    Runnable returnRunnable = null;
    /**
     * Repeating refresh task; updateTimerOff cancels the timer and sets it to null, and
     * updateTimerOn makes a new one, since a cancelled java.util.Timer cannot schedule again.
     */
    TimerTask updateTimerTask;
    Timer updateTimer = new Timer();
    int screenWidth;
    int screenHeight;
    int screenSmall;

//math
    TextView tvEquation;
    TextView tvHundreds;
    TextView tvTens;
    TextView tvOnes;
    /**
     * Digits dialled on the three wheels; the guess is hundreds*100 + tens*10 + ones, so wheels at
     * 0, 4, 2 submit 42.
     */
    int hundreds = 0;
    int tens = 0;
    int ones = 0;
    TextView tvTryAgain;
    ImageView ivHundredsUp;
    ImageView ivHundredsDn;
    ImageView ivTensUp;
    ImageView ivTensDn;
    ImageView ivOnesUp;
    ImageView ivOnesDn;
    Button bSolve;
    String equation;
    int answer;
    /**
     * 2 or 3, set by newMathQuestion; at 2 the hundreds wheel is hidden, so hundreds stays 0.
     */
    int maxAnswerDigits;

    /**
     * False during the 2-second hold after a wrong answer, so Solve presses are ignored until the
     * hold ends or onResume sets it again.
     */
    boolean isPlayingMath = true;
    float tvEquationSize = -1;

    /**
     * add1 and add2 are the drawn operands; for the equation game each is split into addA+addB and
     * addC+addD.
     */
    int add1;
    int maxAdd1;
    int add2;
    int maxAdd2;
    int addA;
    int addB;
    int addC;
    int addD;

//memory
    final int ABSOLUTE_MAX_ROWS = 5;
    //cards must go in the order of ALL game tables
    TableRow[] memoryRows = new TableRow[ABSOLUTE_MAX_ROWS];
    /**
     * Row y holds the ids imageView1(y+1) through imageView5(y+1), so ivCard[y][x] maps to the
     * view whose id ends in digit x+1 then digit y+1.
     */
    Integer[][] ivCardResource = {{ R.id.imageView11, R.id.imageView21, R.id.imageView31, R.id.imageView41, R.id.imageView51},
    { R.id.imageView12, R.id.imageView22, R.id.imageView32, R.id.imageView42, R.id.imageView52},
    { R.id.imageView13, R.id.imageView23, R.id.imageView33, R.id.imageView43, R.id.imageView53},
    { R.id.imageView14, R.id.imageView24, R.id.imageView34, R.id.imageView44, R.id.imageView54},
    { R.id.imageView15, R.id.imageView25, R.id.imageView35, R.id.imageView45, R.id.imageView55}};
    /**
     * Holds all 25 views as [y][x]; only the top-left maxRows by maxRows block is shown and
     * clickable.
     */
    ImageView[][] ivCard;
    int maxRows;  //can be different than ABSOLUTE_MAX_ROWS depending on difficulty
    /**
     * Cells of the current sequence in flash order; taps must match them index by index.
     */
    int[] flashSequencePlayedX;
    int[] flashSequencePlayedY;
    /**
     * Shared counter: while the sequence plays it counts flashed cards, during input it counts
     * correct taps. showSequence and the click listener reset it to 0 when the phase changes.
     */
    int numFlashed;
    /**
     * Sequence length, one less than the grid side: 3 on normal's 4x4 grid, 2 on xeasy, 4 on
     * xhard.
     */
    int numFlashes;
    /**
     * Milliseconds per flash: 500 on normal, 750 on easy and xeasy, 166 on hard (500/3 truncated),
     * 125 on xhard.
     */
    long flashTime;
    Integer[] scaleIcons;

//reflex
    RelativeLayout reflexLayout;
    TextView tvInstructions;
    ImageView ivMain;
    /**
     * Reflex timing in milliseconds: the target appears at a uniformly random time between
     * waitMinTime and waitMaxTime and must be tapped within tooSlowTime.
     */
    long tooSlowTime;
    long waitMinTime;
    long waitMaxTime;
    /**
     * getReady covers the wait and the visible target, failed follows an early or late tap, and
     * won follows an on-time tap; the listeners check it so that a round is scored once.
     */
    enum ReflexStateT {
        getReady,
        failed,
        won }
    ReflexStateT reflexState = ReflexStateT.getReady;

//shake
    TextView tvGetReady;
    ImageView ivBar;
    /**
     * Gates both the sensor handling and the bar loop; cleared during the 3-second pause between
     * rounds and when the challenge ends.
     */
    boolean isPlayingShake = false;
    /**
     * Previous accelerometer sample and its wall-clock time; while all three axes are zero, the
     * first event only records values.
     */
    long lastUpdate = 0;
    float lastX = 0;
    float lastY = 0;
    float lastZ = 0;
    /**
     * Bar drain per 200 ms redraw and fill per unit of shake rate, both as fractions of full
     * height.
     */
    float removePerRedraw;
    float addPerShake;
    /**
     * Fill level from 0 to 1; a round is won once it exceeds 0.98.
     */
    float barHeight;
    /**
     * Display height in pixels, read in onResume; the bar's pixel height is barMaxHeight *
     * barHeight.
     */
    int barMaxHeight;
    SensorManager sensorManager;
    Sensor accelerometer;

    /**
     * Reads the alarm and its scale, decodes game, difficulty and length, then either shows the
     * ad-only screen and returns, or builds the chosen game's views and listeners. Reflex starts
     * here through playReflex; memory and shake start from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        // The theme is set before super.onCreate so the window is created with it.
        setTheme(Settings.themeIDFull[Settings.currTheme.ordinal()]);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        super.onCreate(savedInstanceState);

        IntroActivity.initializeApp(getApplicationContext(), false, true, true);
        Settings.dsection("Challenge Activity");

        acceptingInput = false;

        context = getApplicationContext();
        settings = IntroActivity.settings;
        alarmNum = AlarmMaster.currAlarm;
        alarmDisableTime = AlarmMaster.timeToDisableAlarm[alarmNum];
        // The launching intent must carry extras, as getBoolean is called on them directly. A test
        // passes the scale index as TESTSCALE; a real alarm's stored scale 1 becomes index 0.
        Bundle extras = getIntent().getExtras();
        if (extras.getBoolean("ISTEST"))
            scaleNum = extras.getInt("TESTSCALE");
        else
            scaleNum = Integer.valueOf(settings.alarmSettings[alarmNum].getPairValue(
                    Settings.alarms[Settings.AlarmsT.scaleNum.ordinal()])) - 1;

        // Only a ringing alarm shows over the lock screen, dismisses the keyguard and turns the
        // screen on; the ad-only screen does not.
        if (AlarmMaster.alarmActivityShouldBeRunning) {
            Window window = getWindow();
            window.addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }


        // Each scale setting is stored as an index into its enum's values, so the index selects
        // the constant directly.
        challengeType = Settings.ChallengeTypeT.values()[settings.scaleSettings[scaleNum].getPairIndex(
                Settings.scales[Settings.ScalesT.challengeType.ordinal()])];
        Settings.ChallengeDiffT challengeDiff =
                Settings.ChallengeDiffT.values()[settings.scaleSettings[scaleNum].getPairIndex(
                Settings.scales[Settings.ScalesT.challengeDiff.ordinal()])];
        Settings.ChallengeLengthT challengeLength =
                Settings.ChallengeLengthT.values()[settings.scaleSettings[scaleNum].getPairIndex(
                Settings.scales[Settings.ScalesT.challengeLength.ordinal()])];

        // Maps difficulty to 0..4, which every per-challenge table below switches on.
        switch (challengeDiff) {
            case xeasy:
                difficulty = 0;
                break;

            case easy:
                difficulty = 1;
                break;

            case normal:
                difficulty = 2;
                break;

            case hard:
                difficulty = 3;
                break;

            case xhard:
                difficulty = 4;
                break;
        }
        // Rounds to win, from 1 to 3.
        switch (challengeLength) {
            case len1:
                length = 1;
                break;

            case len2:
                length = 2;
                break;

            case len3:
                length = 3;
                break;
        }

        // Both counts are set before the restore branch, so a restored activity keeps
        // originalPlaysLeft at length and takes only playsLeft and the game from the bundle.
        playsLeft = length;
        originalPlaysLeft = playsLeft;

        if (savedInstanceState != null) {
            playsLeft = savedInstanceState.getInt(PLAYS_LEFT);
            challengeType = Settings.ChallengeTypeT.values()[savedInstanceState.getInt(CHALLENGE_TYPE)];
        } else {
            playsLeft = length;
            originalPlaysLeft = playsLeft;

            if (challengeType == Settings.ChallengeTypeT.random) {
                // Indices 0..length-2, equally likely: the last constant is never chosen.
                challengeType = Settings.ChallengeTypeT.values()[(int)(Math.random() *
                        (Settings.ChallengeTypeT.values().length - 1))];
            }
        }

        Settings.dout("Challenge=" + challengeType.name());

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        screenSmall = screenWidth <= screenHeight ? screenWidth : screenHeight;

        // With no alarm ringing, only the ad-only screen is shown: back is allowed, the refresh
        // timer starts, and none of the game setup below runs.
        if (!AlarmMaster.alarmActivityShouldBeRunning) {
            Settings.dout("going straight to ad");
            setContentView(R.layout.challenge_reflex);

            ad.activity = this;
            ad.canPressBack = true;

            // Personalized ads are allowed when the saved consent equals either the personalized
            // or the not-Europe choice.
            boolean personalized =
                    settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.gdprConsentBackup.ordinal()]).equals(
                    Settings.gdprConsent[Settings.GdprConsentT.personalized.ordinal()]) ||
                    settings.generalSettings.getPairValue(Settings.general[Settings.GeneralT.gdprConsentBackup.ordinal()]).equals(
                    Settings.gdprConsent[Settings.GdprConsentT.notEurope.ordinal()]);
            ad.initAd(true, personalized);

            updateTimerOn("4");

            return;
        } else {
            AlarmMaster.wakeLockOn(context);
        }

        switch (challengeType) {
            // Builds the card grid: showSequence flashes numFlashes cards from the maxRows-square
            // block, and the player must tap them in the same order.
            case memory:
                setContentView(R.layout.challenge_memory);

                tvPlaysLeft = (TextView) findViewById(R.id.textViewMemoryChallengeNumber);

                scaleIcons = new Integer[]{
                        Settings.themeIcons[Settings.currTheme.ordinal()][0],
                        Settings.themeIcons[Settings.currTheme.ordinal()][2],
                        Settings.themeIcons[Settings.currTheme.ordinal()][3],
                        Settings.themeIcons[Settings.currTheme.ordinal()][4]};

                maxRows = 4;
                flashTime = 500;

                // xeasy shrinks the grid to 3x3 and, with no break, also takes easy's 1.5x flash
                // time.
                switch (difficulty) {
                    case 0:
                        maxRows--;
                    case 1:
                        flashTime = (long)(flashTime * 1.5);
                        break;

                    case 2:
                        break;

                    case 3:
                        flashTime /= 3;
                        break;

                    case 4:
                        maxRows++;
                        flashTime /= 4;
                        break;
                }

                // One flash fewer than the grid side, so each draw in showSequence still has free
                // cells to land on.
                numFlashes = maxRows - 1;
                numFlashed = 0;

                flashSequencePlayedX = new int[numFlashes];
                flashSequencePlayedY = new int[numFlashes];

                // All 25 views are looked up so that those outside the active block can be hidden.
                ivCard = new ImageView[ABSOLUTE_MAX_ROWS][ABSOLUTE_MAX_ROWS];
                for (int y=0; y<ABSOLUTE_MAX_ROWS; y++) {

                    for (int x=0; x<ABSOLUTE_MAX_ROWS; x++) {

                        ivCard[y][x] = (ImageView) findViewById(ivCardResource[y][x]);

                        if ((x<maxRows) && (y<maxRows)) {
                            // The tag is the cell number y*maxRows + x; on a 4x4 grid row 2,
                            // column 1 is 9, and the click handler computes the expected cell the
                            // same way.
                            ivCard[y][x].setTag(y * maxRows + x);
                            ivCard[y][x].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // Any tap, even one that is ignored, restarts the 30-second
                                    // return timer.
                                    startReturnToAlarmTimer();

                                    // Taps are ignored while the sequence plays, while a miss is
                                    // shown, and once the sequence is complete.
                                    if (acceptingInput && (numFlashed < numFlashes)) {
                                        if ((Integer) v.getTag() == (flashSequencePlayedY[numFlashed] * maxRows + flashSequencePlayedX[numFlashed])) {

                                            ((ImageView) v).setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][4]);
                                            float pivotX = v.getWidth() / 2;
                                            float pivotY = v.getHeight() / 2;
                                            ScaleAnimation animation = new ScaleAnimation(1, 1.2f, 1, 1.2f, pivotX, pivotY);
                                            animation.setDuration(flashTime);
                                            v.startAnimation(animation);

                                            Runnable restoreCardIcon = new Runnable() {
                                                @Override
                                                public void run() {
                                                    TimerLog.add(TimerLog.CA_IP);
                                                    ((ImageView) v).setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][0]);
                                                }
                                            };
                                            // Restores the resting face after one flash time, the
                                            // length of the scale animation.
                                            handler.postDelayed(restoreCardIcon, flashTime);

                                            numFlashed++;

                                            if (numFlashed == numFlashes) {//player won
                                                // A round is won. At zero the alarm is dismissed;
                                                // otherwise the next round follows.
                                                playsLeft--;

                                                if (playsLeft == 0)//player has won and no more to play
                                                    exitChallenge();
                                                else {
                                                    numFlashed = 0;
                                                    // No input until the next sequence has been
                                                    // shown: after 2 seconds the next round shows a
                                                    // new sequence, since showSequence picks fresh
                                                    // cards when numFlashed is 0.
                                                    acceptingInput = false;
                                                    handler.postDelayed(showSequence, 2000);

                                                    updatePlaysLeft(true);
                                                }
                                            }
                                        } else {//player MESSED UP
                                            // A miss blocks input, lights the whole block for 1.5
                                            // seconds, restores it, then replays a sequence one
                                            // flash time later.
                                            acceptingInput = false;

                                            for (int y1=0; y1<maxRows; y1++)
                                                for (int x1=0; x1<maxRows; x1++)
                                                    ivCard[y1][x1].setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][4]);

                                            //pause for a bit to show the user messed up
                                            handler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        TimerLog.add(TimerLog.CA_YL);
                                    for (int y1=0; y1<maxRows; y1++)
                                        for (int x1=0; x1<maxRows; x1++)
                                            ivCard[y1][x1].setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][0]);
                                    //start over
                                    handler.postDelayed(showSequence, flashTime); } }, 1500);

                                            // Reset at once so that the delayed showSequence
                                            // begins with its first flash instead of treating the
                                            // sequence as finished.
                                            numFlashed = 0;
                                        }
                                    }
                                }
                            });
                        } else
                            ivCard[y][x].setVisibility(View.GONE);
                    }
                }

                break;

            case reflex:
                setContentView(R.layout.challenge_reflex);

                tvPlaysLeft = (TextView) findViewById(R.id.textViewReflexChallengeNumber);

                reflexLayout = (RelativeLayout) findViewById(R.id.reflexLayout);
                tvInstructions = (TextView) findViewById(R.id.textViewReflexInstructions);
                ivMain = (ImageView) findViewById(R.id.imageViewReflexMain);

                // Example: normal shows the target 3 to 6 seconds after "Get Ready" and allows 700
                // ms to tap it; xhard keeps hard's waits but allows 500 ms.
                switch (difficulty) {
                    case 0:
                        waitMaxTime = 5000;
                        waitMinTime = 4000;
                        tooSlowTime = 1300;
                        break;

                    case 1:
                        waitMaxTime = 5000;
                        waitMinTime = 3000;
                        tooSlowTime = 900;
                        break;

                    case 2:
                        waitMaxTime = 6000;
                        waitMinTime = 3000;
                        tooSlowTime = 700;
                        break;

                    case 3:
                        waitMaxTime = 6000;
                        waitMinTime = 2000;
                        tooSlowTime = 400;
                        break;

                    case 4:
                        waitMaxTime = 6000;
                        waitMinTime = 2000;
                        tooSlowTime = 500;
                        break;
                }

                // The first round starts at once; later rounds start from taps on the instruction
                // text.
                playReflex();

                break;

            case shake:
                setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(R.layout.challenge_shake);

                tvPlaysLeft = (TextView) findViewById(R.id.textViewShakeChallengeNumber);

                ivBar = (ImageView) findViewById(R.id.imageViewShakeBar);
                tvGetReady = (TextView) findViewById(R.id.textViewReflexReady);
                ivMain = (ImageView) findViewById(R.id.imageViewShakeMain);

                // The get-ready text appears only in the 3-second pause between rounds.
                tvGetReady.setVisibility(View.GONE);
                ivMain.setVisibility(View.VISIBLE);

                // The bar starts at 0.2 and must pass 0.98. On normal it loses 0.01 every 200 ms,
                // 0.05 per second, while each unit of shake rate adds 0.325.
                switch (difficulty) {
                    case 0:
                        removePerRedraw = 0.001f;
                        addPerShake = 1f;
                        break;

                    case 1:
                        removePerRedraw = 0.007f;
                        addPerShake = 0.5f;
                        break;

                    case 2:
                        removePerRedraw = 0.01f;
                        addPerShake = 0.325f;
                        break;

                    case 3:
                        removePerRedraw = 0.01f;
                        addPerShake = 0.15f;
                        break;

                    case 4:
                        removePerRedraw = 0.01f;
                        addPerShake = 0.0625f;
                        break;
                }

                // Play begins in onResume, which registers the sensor and starts the bar loop.
                isPlayingShake = true;

                break;

            // Both math games share one layout; newMathQuestion picks the question kind from
            // challengeType.
            case equation:
            case addition:
                isPlayingMath = true;

                setContentView(R.layout.challenge_math);

                tvPlaysLeft = (TextView) findViewById(R.id.textViewMathChallengeNumber);
                tvHundreds = (TextView) findViewById(R.id.textViewChallengeMathHundreds);
                tvTens = (TextView) findViewById(R.id.textViewChallengeMathTens);
                tvOnes = (TextView) findViewById(R.id.textViewChallengeMathOnes);
                tvEquation = (TextView) findViewById(R.id.textViewEquation);
                tvTryAgain = (TextView) findViewById(R.id.textViewMath);
                tvTryAgain.setText("Solve the Equation!");

                ivHundredsUp = (ImageView) findViewById(R.id.imageViewChallengeMathButtonHundredsUp);
                ivHundredsUp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Each wheel wraps: up from 9 gives 0, down from 0 gives 9.
                        hundreds = hundreds < 9 ? hundreds + 1 : 0;
                        updateMathText();
                        startReturnToAlarmTimer();
                    }
                });

                ivHundredsDn = (ImageView) findViewById(R.id.ImageViewChallengeMathButtonHundredsDown);
                ivHundredsDn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        hundreds = hundreds > 0 ? hundreds - 1 : 9;
                        updateMathText();
                        startReturnToAlarmTimer();
                    }
                });

                ivTensUp = (ImageView) findViewById(R.id.imageViewChallengeMathButtonTensUp);
                ivTensUp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        tens = tens < 9 ? tens + 1 : 0;
                        updateMathText();
                        startReturnToAlarmTimer();
                    }
                });

                ivTensDn = (ImageView) findViewById(R.id.ImageViewChallengeMathButtonTensDown);
                ivTensDn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        tens = tens > 0 ? tens - 1 : 9;
                        updateMathText();
                        startReturnToAlarmTimer();
                    }
                });

                ivOnesUp = (ImageView) findViewById(R.id.imageViewChallengeMathButtonOnesUp);
                ivOnesUp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ones = ones < 9 ? ones + 1 : 0;
                        updateMathText();
                        startReturnToAlarmTimer();
                    }
                });

                ivOnesDn = (ImageView) findViewById(R.id.ImageViewChallengeMathButtonOnesDown);
                ivOnesDn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ones = ones > 0 ? ones - 1 : 9;
                        updateMathText();
                        startReturnToAlarmTimer();
                    }
                });

                bSolve = (Button) findViewById(R.id.buttonMathSolve);
                // A press during the hold after a wrong answer does nothing. A right guess wins a
                // round; a wrong one brings a new question and blocks Solve for 2 seconds without
                // costing a round.
                bSolve.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (isPlayingMath)
                            if ((hundreds * 100 + tens * 10 + ones) == answer) {
                                playsLeft--;
                                Settings.dout("playsleft:" + playsLeft);

                                if (playsLeft == 0) {//player has won and no more to play
                                    exitChallenge();
                                } else {
                                    Settings.dout("youwin, starting next...");

                                    // Wheels go back to 0 before each new question, so the old
                                    // guess is not carried over.
                                    hundreds = 0;
                                    tens = 0;
                                    ones = 0;

                                    newMathQuestion();

                                    tvEquation.setText(equation);
                                    updateMathText();

                                    startReturnToAlarmTimer();

                                    updatePlaysLeft(true);
                                    tvTryAgain.setText("Correct!");
                                    animateText(tvTryAgain, false);
                                    // The banner reverts after a second, and input stays open
                                    // meanwhile.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            TimerLog.add(TimerLog.CA_TA);
                                            tvTryAgain.setText("Solve the Equation!");
                                        }
                                    }, 1000);
                                }
                            } else {
                                Settings.dout("you LOOSE, starting next...");

                                hundreds = 0;
                                tens = 0;
                                ones = 0;

                                newMathQuestion();

                                tvEquation.setText(equation);
                                updateMathText();

                                startReturnToAlarmTimer();

                                tvTryAgain.setText("Wrong! Get ready...");

                                isPlayingMath = false;
                                animateText(tvTryAgain, false);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TimerLog.add(TimerLog.CA_TA2);
                                                    tvTryAgain.setText("Solve the Equation!");
                                                    isPlayingMath = true;
                                                } }, 2000);
                            }
                    }
                });

                // The first question is made only after every listener exists, and its digit count
                // decides whether the hundreds wheel is shown.
                hundreds = 0;
                tens = 0;
                ones = 0;

                newMathQuestion();

                tvEquation.setText(equation);
                updateMathText();

                startReturnToAlarmTimer();

                if (2 == maxAnswerDigits) {
                    tvHundreds.setVisibility(View.GONE);
                    ivHundredsUp.setVisibility(View.GONE);
                    ivHundredsDn.setVisibility(View.GONE);
                }

        }//end switch

        // For a ringing alarm back stays blocked; onKeyDown and onBackPressed both read
        // canPressBack.
        ad.activity = this;
        ad.canPressBack = false;

        // The same consent rule as the ad-only branch, tested in two steps.
        boolean personalized = settings.generalSettings.getPairValue(
                Settings.general[Settings.GeneralT.gdprConsentBackup.ordinal()]).equals(
                Settings.gdprConsent[Settings.GdprConsentT.personalized.ordinal()]);

        if (!personalized)
            personalized = settings.generalSettings.getPairValue(
                    Settings.general[Settings.GeneralT.gdprConsentBackup.ordinal()]).equals(
                    Settings.gdprConsent[Settings.GdprConsentT.notEurope.ordinal()]);

        ad.initAd(false, personalized);
    }

    /**
     * Back passes through only in test mode or on the ad-only screen; it is always consumed here.
     * The volume and mute keys are consumed, as their key down already went to the alarm service.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle extras = getIntent().getExtras();
            if (extras.getBoolean("ISTEST") || ad.canPressBack)
                super.onKeyUp(keyCode, event);

            return true;
        }

        // consumed without a second step: the key down moved the alarm stream
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MUTE;
    }

    /**
     * Where back is allowed, every key goes to the default handling and is reported handled;
     * otherwise the alarm service's volumeKeyPressed result decides whether the key is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (ad.canPressBack) {
            super.onKeyDown(keyCode, event);
            return true;
        } else {
            return IntroActivity.alarmService.volumeKeyPressed(keyCode);
        }
    }

    /**
     * The press only leaves the activity where canPressBack is set; otherwise it is swallowed.
     */
    public void onBackPressed() {
        if (ad.canPressBack)
            super.onBackPressed();
    }

    /**
     * Restarts what onPause cancelled: the ad, the refresh timer, wake locks, the return timer,
     * the delayed volume drop and the current game.
     */
    @Override
    public void onResume() {
        IntroActivity.initializeApp(getApplicationContext(), false, true, true);

        ad.adResume();

        super.onResume();

        overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);

        ad.setLayout();

        // The refresh timer runs only while the square ad is visible.
        if (ad.squareAd.getVisibility() == View.VISIBLE)
            updateTimerOn("3");

        // Only a ringing alarm restarts wake locks and games; the ad-only screen stops after the
        // ad steps above.
        if (AlarmMaster.alarmActivityShouldBeRunning) {
            AlarmMaster.wakeLockOn(context);
            AlarmMaster.screenWakeLockOn(context.getApplicationContext());

            Settings.dout("challenge resumed", -1);

            startReturnToAlarmTimer();

            // Volume is lowered 100 ms after resuming; lowerVolume(false) is called in onPause,
            // returnToAlarm and the ad-only path's pause.
            lowerVolumeHandler.postDelayed(new Runnable() {
                public void run() {
                TimerLog.add(TimerLog.CA_LV);
                IntroActivity.alarmService.lowerVolume(true); } }, 100);

            switch (challengeType) {
                case reflex:

                    break;

                case shake:
                    ivMain = (ImageView) findViewById(R.id.imageViewShakeMain);
                    // Read on each resume, so the bar scales to the current display height.
                    barMaxHeight = getWindowManager().getDefaultDisplay().getHeight();

                    // A pause between rounds dropped the restart, so the next round starts here.
                    tvGetReady.setVisibility(View.GONE);
                    ivMain.setVisibility(View.VISIBLE);
                    isPlayingShake = true;
                    playShake();
                    break;

                case memory:
                    // The sequence starts 1.5 seconds after each resume; showSequence continues
                    // from the current numFlashed, which is 0 on a fresh start.
                    handler.postDelayed(showSequence, 1500);
                    Settings.dout("showSequence posted", -1);
                    break;

                case addition:
                case equation:
                    // A pause within the 2 seconds after a wrong answer dropped the end of the
                    // hold, so Solve is taken again here.
                    tvTryAgain.setText("Solve the Equation!");
                    isPlayingMath = true;
                    break;
            }//end switch

            // Null only if onCreate returned before a game layout was set.
            if (tvPlaysLeft != null)
                updatePlaysLeft(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops every pending game step (flashes, reflex timers, bar redraws, math holds);
        // onResume has to restart them.
        handler.removeCallbacksAndMessages(null);
        // Also drops the 30-second return timer and any pending volume drop.
        lowerVolumeHandler.removeCallbacksAndMessages(null);

        ad.adPause();
        updateTimerOff("2");

        AlarmMaster.screenWakeLockOff();

        IntroActivity.alarmService.lowerVolume(false);

        // The listener is removed and sensorManager set to null so playShake registers afresh. The
        // null check covers the other games and the pause between shake rounds, where drawBar
        // already unregistered.
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
            Settings.dout("sensorManager unregistered");
            sensorManager = null;
        }

        Settings.dout("challenge paused");
    }

    @Override
    public void onDestroy() {
        Settings.dout("challenge destroyed");
        super.onDestroy();
    }

    /**
     * Only the rounds left and the game are saved; a recreated activity begins a fresh round of
     * that game.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(PLAYS_LEFT, playsLeft);
        outState.putInt(CHALLENGE_TYPE, challengeType.ordinal());

        super.onSaveInstanceState(outState);
    }

    /**
     * Restarts the 30-second idle timeout. Any earlier pending return is removed first, so only
     * the last call counts: taps at 10 s and 25 s move the return to 55 s.
     */
    void startReturnToAlarmTimer() {
        if (returnRunnable != null)
            lowerVolumeHandler.removeCallbacks(returnRunnable);

        returnRunnable = new Runnable() {
            @Override
            public void run() {
                TimerLog.add(TimerLog.CA_RA);
                returnToAlarm();
            }
        };

        lowerVolumeHandler.postDelayed(returnRunnable, 30000);
    }

    /**
     * Gives up on the challenge after inactivity. In test mode nothing happens; otherwise the
     * alarm is rescheduled, the wake lock released, this activity finished and the alarm screen
     * started with ALARM_OFF false.
     */
    void returnToAlarm() {
        Bundle extras = getIntent().getExtras();
        if (extras.getBoolean("ISTEST"))
            return;

        IntroActivity.alarmService.lowerVolume(false);

        AlarmMaster.scheduleNextAlarm(context, settings);
        Settings.dout("time out... exiting challenge");

        AlarmMaster.wakeLockOff();

        finish();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, AlarmActivity1.class);
        intent.putExtra("ALARM_OFF", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Settings.dout("AlarmActivity being called by ChallengeActivity");
        overridePendingTransition(R.anim.fade_in,
                R.anim.fade_out);
        startActivity(intent);
    }

    /**
     * Dismisses the alarm after the last round: clears the running flag, stops the service, resets
     * the snooze marker, records the disable time, switches off one-time and quick alarms, then
     * reschedules and finishes.
     */
    void exitChallenge() {
        AlarmMaster.alarmActivityShouldBeRunning = false;

        IntroActivity.alarmService.stop("ChallengeActivity.exitChallenge:2", true);

        settings.alarmSettings[alarmNum].setPair(Settings.alarms[
                Settings.AlarmsT.lastSnoozeUsed.ordinal()], "0");
        // A disable time still ahead is stored one second past itself, otherwise the current time
        // is stored; a planned time of now + 5 s stores now + 6 s.
        if (alarmDisableTime >= System.currentTimeMillis())
            settings.alarmSettings[alarmNum].setPair(Settings.alarms[
                    Settings.AlarmsT.lastDisableTime.ordinal()],
                String.valueOf(alarmDisableTime + 1000));
        else
            settings.alarmSettings[alarmNum].setPair(Settings.alarms[
                    Settings.AlarmsT.lastDisableTime.ordinal()],
                String.valueOf(System.currentTimeMillis()));

        int alarmType = settings.alarmSettings[alarmNum].getPairIndex(
                Settings.alarms[Settings.AlarmsT.alarmType.ordinal()]);
        // Repeating alarm types stay on; only oneTime and quick are switched off.
        if (alarmType == Settings.AlarmTypeT.oneTime.ordinal() ||
                alarmType == Settings.AlarmTypeT.quick.ordinal())
            settings.alarmSettings[alarmNum].setPair(Settings.alarms[
                            Settings.AlarmsT.onOff.ordinal()],
                Settings.onOff[Settings.OnOffT.off.ordinal()]);

        IntroActivity.callService(false);

        AlarmMaster.scheduleNextAlarm(context, settings);

        AlarmMaster.wakeLockOff();

        // The pending return timer is dropped so it cannot reopen the alarm screen after
        // dismissal.
        lowerVolumeHandler.removeCallbacksAndMessages(null);

        finish();
    }

    /**
     * Pulses a view to 115% for 250 ms, pivoting at the top centre of the screen, optionally after
     * 300 ms; nothing happens while half the screen width is 0.
     */
    void animateText(View v, boolean useDelay) {
        float pivotX = screenWidth / 2;
        float pivotY = 0;
        if (pivotX > 0) {
            ScaleAnimation animation = new ScaleAnimation(1, 1.15f, 1, 1.15f, pivotX, pivotY);
            animation.setDuration(250);
            if (useDelay)
                animation.setStartOffset(300);
            v.startAnimation(animation);
        }
    }

    /**
     * Counts rounds from 1: with 3 rounds and playsLeft 3 it reads "Challenge 1 of 3", and after
     * one win "Challenge 2 of 3".
     */
    void updatePlaysLeft(boolean doAnimate) {

        if (doAnimate)
            animateText(tvPlaysLeft, true);

        tvPlaysLeft.setText("(Challenge " + (originalPlaysLeft - playsLeft + 1) +
                " of " + originalPlaysLeft + ")");
    }

    void updateMathText() {
        tvHundreds.setText(String.valueOf(hundreds));

        tvTens.setText(String.valueOf(tens));

        tvOnes.setText(String.valueOf(ones));
    }

    /**
     * Sets equation, answer and maxAnswerDigits for the current game and difficulty; callers then
     * put equation on screen.
     */
    void newMathQuestion() {
        switch (challengeType) {
            case addition:

                switch (difficulty) {
                    case 0:
                        maxAdd1 = 10;
                        maxAdd2 = 10;
                        maxAnswerDigits = 2;
                        break;

                    case 1:
                        maxAdd1 = 20;
                        maxAdd2 = 20;
                        maxAnswerDigits = 2;
                        break;

                    case 2:
                        maxAdd1 = 50;
                        maxAdd2 = 30;
                        maxAnswerDigits = 2;
                        break;

                    case 3:
                        maxAdd1 = 100;
                        maxAdd2 = 50;
                        maxAnswerDigits = 3;
                        break;

                    case 4:
                        maxAdd1 = 150;
                        maxAdd2 = 150;
                        maxAnswerDigits = 3;
                        break;
                }

                // From normal up, operands come from the upper half of the range: with maxAdd1 50,
                // add1 = (int)(25r + 25) + 1, from 26 to 50. Below normal the range is 1 to the
                // maximum.
                if (difficulty >= 2) {
                    add1 = (int)(maxAdd1 * Math.random() / 2 + maxAdd1 / 2.0f) + 1;
                    add2 = (int)(maxAdd2 * Math.random() / 2 + maxAdd2 / 2.0f) + 1;
                } else {
                    add1 = (int)(maxAdd1 * Math.random()) + 1;
                    add2 = (int)(maxAdd2 * Math.random()) + 1;
                }

                // The answer fits its digit count: normal's largest sum is 50 + 30 = 80, hard's is
                // 100 + 50 = 150.
                answer = add1 + add2;

                equation = add1 + "+" + add2 + "=?";

                break;

            case equation:

                switch (difficulty) {
                    case 0:
                        maxAdd1 = 5;
                        maxAdd2 = 3;
                        maxAnswerDigits = 2;
                        break;

                    case 1:
                        maxAdd1 = 10;
                        maxAdd2 = 5;
                        maxAnswerDigits = 2;
                        break;

                    case 2:
                        maxAdd1 = 10;
                        maxAdd2 = 8;
                        maxAnswerDigits = 2;
                        break;

                    case 3:
                        maxAdd1 = 12;
                        maxAdd2 = 10;
                        maxAnswerDigits = 3;
                        break;

                    case 4:
                        maxAdd1 = 15;
                        maxAdd2 = 15;
                        maxAnswerDigits = 3;
                        break;
                }

                if (difficulty >= 2) {
                    add1 = (int)(maxAdd1 * Math.random() / 2 + maxAdd1 / 2.0f) + 1;
                    add2 = (int)(maxAdd2 * Math.random() / 2 + maxAdd2 / 2.0f) + 1;
                } else {
                    add1 = (int)(maxAdd1 * Math.random()) + 1;
                    add2 = (int)(maxAdd2 * Math.random()) + 1;
                }

                // Each operand is split into two non-negative parts whose sum is the operand: with
                // add1 8 and a draw of 3, addA is 5 and addB is 3.
                addA = (int)((add1 + 1) * Math.random());
                addA = add1 - addA;
                addB = add1 - addA;
                addC = (int)((add2 + 1) * Math.random());
                addC = add2 - addC;
                addD = add2 - addC;

                // The answer equals add1 * add2; on xhard both reach 15, so answers up to 225 need
                // three digits.
                answer = (addA + addB) * (addC + addD);

                equation = "(" + addA + "+" + addB + ")" + "X" + "(" + addC + "+" + addD + ")=?";

                break;

        }//end switch
    }

    //MEMORY START
    Runnable showSequence = new Runnable() {
        @Override
        public void run() {
            Settings.dout("showSequence running", -1);
            TimerLog.add(TimerLog.CA_SS);

            int x = 0;
            int y = 0;

            if (numFlashed == numFlashes) {//stop and give user a chance to play
                // Only the last card is still lit here; each earlier card was darkened by the run
                // after it.
                ivCard[flashSequencePlayedY[numFlashed - 1]][flashSequencePlayedX[numFlashed - 1]].setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][0]);

                numFlashed = 0;

                acceptingInput = true;

                startReturnToAlarmTimer();
            } else {
                // Redraws until the cell differs from every earlier cell in this sequence, so no
                // card flashes twice in a round.
                boolean alreadyFlashedCard = true;
                while (alreadyFlashedCard) {
                    alreadyFlashedCard = false;

                    x = (int) (Math.random() * maxRows);
                    y = (int) (Math.random() * maxRows);

                    // The candidate goes into its slot before the check, since the loop compares
                    // only the slots below numFlashed.
                    flashSequencePlayedX[numFlashed] = x;
                    flashSequencePlayedY[numFlashed] = y;

                    for (int i = 0; i < numFlashed; i++) {
                        if (x == flashSequencePlayedX[i] && (y == flashSequencePlayedY[i]))
                            alreadyFlashedCard = true;
                    }
                }

                // Darkens the previous card as the new one lights, so one card shows at a time.
                if (numFlashed > 0)
                    ivCard[flashSequencePlayedY[numFlashed - 1]][flashSequencePlayedX[numFlashed - 1]].setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][0]);

                ivCard[y][x].setImageResource(Settings.themeIcons[Settings.currTheme.ordinal()][4]);
                float pivotX = ivCard[y][x].getWidth() / 2;
                float pivotY = ivCard[y][x].getHeight() / 2;
                ScaleAnimation animation = new ScaleAnimation(1, 1.2f, 1, 1.2f, pivotX, pivotY);
                animation.setDuration(flashTime);
                ivCard[y][x].startAnimation(animation);

                numFlashed++;

                // From a fresh start a sequence takes numFlashes + 1 runs, the flashes plus the
                // closing run; on normal that is 4 runs 500 ms apart.
                handler.postDelayed(this, flashTime);
            }
        }
    };
    //MEMORY END

    //REFLEX START
    void playReflex() {
        // Clears runnables still queued from the previous round, such as a retry or a target, so
        // only this round's showTarget fires.
        handler.removeCallbacksAndMessages(null);
        reflexState = ReflexStateT.getReady;
        tvInstructions.setText("Get Ready...");
        //once a user has seen the READY prompt then remove any onClickListeners from the entire screen
        tvInstructions.setOnClickListener(null);
        reflexLayout.setOnClickListener(null);
        animateText(tvInstructions, false);
        ivMain.setVisibility(View.GONE);

        startReturnToAlarmTimer();

//jumper
        View.OnClickListener jumpedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scores an early tap once, even if both views report it before the listeners are
                // removed.
                if (reflexState != ReflexStateT.failed) {
                    reflexState = ReflexStateT.failed;
                    //once a user has screwed up then remove any onClickListeners from the entire screen
                    reflexLayout.setOnClickListener(null);
                    tvInstructions.setOnClickListener(null);
                    tvInstructions.setText("You jumped the gun!\nDon't Touch until\nyou see the image!");
                    animateText(tvInstructions, false);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TimerLog.add(TimerLog.CA_PR4);
                            playReflex(); }
                    }, 2000);
                }
            }
        };//end onCLick
        // Both the background and the text take the early-tap listener, since either may get the
        // touch. The wait below is waitMinTime plus a random share of the gap, e.g. 3000 + 3000r
        // ms on normal.
        reflexLayout.setOnClickListener(jumpedListener);
        tvInstructions.setOnClickListener(jumpedListener);

//get ready timer
        handler.postDelayed(showTarget, (long)(waitMinTime + ((float)(waitMaxTime - waitMinTime) * Math.random())));
//get ready timer END
    }

    /**
     * Shows the target and arms two outcomes: a tap on the image or text wins the round, and once
     * tooSlowTime passes without a win, the next tap is ruled too slow.
     */
    Runnable showTarget = new Runnable() {
        @Override
        public void run() {
            TimerLog.add(TimerLog.CA_PR);
            Settings.dout("SHOWN", -1);

            // A round already failed by an early tap shows nothing; the pending restart begins the
            // next round.
            if (reflexState != ReflexStateT.failed) {
                //reset the timer depending on how fast the user has to tap
                handler.postDelayed(new Runnable() {
                public void run() {
                TimerLog.add(TimerLog.CA_PR2);
                // If the winning tap already came, the round stays won and no too-slow listener is
                // set.
                if (reflexState != ReflexStateT.won) {
                    View.OnClickListener onClickListener =
                        new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Settings.dout("CLICKED TOO SLOW", -1);
                            //user clicked both reflexLayout and tvInstructions, so make sure we just do this once
                            //otherwise, if the click, for example, both quickly and back-to-back on each item then the runnables will
                            //have been triggered and the code below will run twice messing with playsLeft, etc.
                            if ((reflexState != ReflexStateT.failed) && (reflexState != ReflexStateT.won)) {
                                ivMain.setVisibility(View.GONE);
                                reflexState = ReflexStateT.failed;
                                tvInstructions.setText("Too Slow!\nTap the icon as soon\nas you see it!\n(Touch here to\nplay again)");
                                animateText(tvInstructions, false);
                                // The retry listener is attached only after 500 ms, so a tap still
                                // landing right after the too-slow ruling does not restart the
                                // round at once.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                            TimerLog.add(TimerLog.CA_PR3);
                                                        tvInstructions.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                playReflex();
                                                            } }); } }, 500);
                            }
                        } };//end onCLick

                    // Replaces onTimeListener on both views, so a tap after tooSlowTime is never
                    // counted as a win.
                    ivMain.setOnClickListener(onClickListener);
                    tvInstructions.setOnClickListener(onClickListener);
                }//end if reflexState != won
                        } }, tooSlowTime);//end handler.postDelayed for too slow
                //end reset the timer

                Settings.dout("TOOSLOWTIME:" + tooSlowTime);

                //since there is an image on the screen, allow any click as a valid request, easier for the user
                //so remove the onClickListator from the layout, since the listener for the image will catch any
                //hit. Then post a new listener for the image
                reflexLayout.setOnClickListener(null);
                tvInstructions.setOnClickListener(null);
                View.OnClickListener onTimeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Settings.dout("CLICKED ON TIME", -1);

                        // Set first, so the pending too-slow runnable finds the round won and
                        // leaves the listeners alone.
                        reflexState = ReflexStateT.won;

                        ivMain.setVisibility(View.GONE);

                        playsLeft--;
                        Settings.dout("playsleft:" + playsLeft);

                        if (playsLeft == 0) {//player has won and no more to play
                            exitChallenge();
                        } else {
                            Settings.dout("youwin, starting next...");

                            updatePlaysLeft(true);
                            tvInstructions.setText("Good Job!\n(Touch here to\nplay again)");
                            animateText(tvInstructions, false);
                            // The background stays inert; only the text starts the next round.
                            reflexLayout.setOnClickListener(null);
                            tvInstructions.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    playReflex();
                                } });
                        }
                    }
                };
                ivMain.setOnClickListener(onTimeListener);
                tvInstructions.setOnClickListener(onTimeListener);

                // The text is cleared but stays clickable, so a tap on it counts like a tap on the
                // image.
                tvInstructions.setText("");

                ivMain.setVisibility(View.VISIBLE);
            }
        }
    };
    //REFLEX END

    //SHAKE START
    void playShake() {
        if (isPlayingShake) {

            updatePlaysLeft(false);

            startReturnToAlarmTimer();

            sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                if ((accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null) {
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

                    Settings.dout("sensorManager registered");
                } else {
                    Settings.dout("ERROR: No Accelerometer on device!");
                    Toast.makeText(getApplicationContext(), "ERROR: No Accelerometer on device!", Toast.LENGTH_LONG).show();

                    isPlayingShake = false;
                    exitChallenge();
                }
            } else {
                Settings.dout("ERROR: No sensor on device!");
                Toast.makeText(getApplicationContext(), "ERROR: No sensor on device!", Toast.LENGTH_LONG).show();

                isPlayingShake = false;
                exitChallenge();
            }

            barHeight = .2f;

            Runnable drawBar = new Runnable() {
                public void run() {
                TimerLog.add(TimerLog.CA_PS);
                if (isPlayingShake) {
                    // The win check runs before the drain, so a bar pushed past 0.98 by
                    // onSensorChanged scores on the next redraw.
                    if (barHeight > .98) {
                        playsLeft--;
                        Settings.dout("playsleft:" + playsLeft);

                        if (playsLeft == 0) {//player has won and no more to play
                            isPlayingShake = false;
                            exitChallenge();
                        } else {
                            // Unregistering stops shake input during the 3-second pause; the
                            // restarted playShake registers again.
                            sensorManager.unregisterListener(ChallengeActivity.this);
                            sensorManager = null;
                            Settings.dout("sensorManager UN-registered");

                            tvGetReady.setVisibility(View.VISIBLE);
                            ivMain.setVisibility(View.GONE);

                            isPlayingShake = false;
                            // Reset now so the bar shows its starting level during the pause.
                            barHeight = .2f;
                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams)ivBar.getLayoutParams();
                            layoutParams.height = (int)(barMaxHeight * barHeight);
                            ivBar.setLayoutParams(layoutParams);

                            handler.postDelayed(new Runnable() {
                                public void run() {
                                            TimerLog.add(TimerLog.CA_PS2);
                                                        tvGetReady.setVisibility(View.GONE);
                                                        ivMain.setVisibility(View.VISIBLE);
                                                        isPlayingShake = true;
                                                        playShake();
                                } }, 3000);

                            updatePlaysLeft(true);
                        }
                    } else {
                        // Drain, then clamp at 0. At normal's 0.01 per 200 ms, a bar at 0.98
                        // empties in about 20 seconds.
                        barHeight -= removePerRedraw;
                        if (barHeight < 0)
                            barHeight = 0;

                        RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams)ivBar.getLayoutParams();
                        layoutParams.height = (int)(barMaxHeight * barHeight);
                        ivBar.setLayoutParams(layoutParams);
                        // Reposts itself each 200 ms; once isPlayingShake is false the runnable
                        // neither draws nor reposts, which ends the loop.
                        handler.postDelayed(this, 200);
                    }
                }
                } };

            handler.post(drawBar);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Turns accelerometer samples into bar fill: the change on each axis, in units of standard
     * gravity, is zeroed below 0.07, combined into a magnitude, divided by the elapsed
     * milliseconds and scaled by addPerShake.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (isPlayingShake) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                long curTime = System.currentTimeMillis();

                final float reduceFactor = SensorManager.STANDARD_GRAVITY;

                // Skips the first sample, and any sample in the same millisecond as the last,
                // which would divide by zero.
                if (lastX != 0 || lastY != 0 || lastZ != 0) {
                    if (lastUpdate != 0 && lastUpdate != curTime) {

                        float deltaX = (x - lastX) / reduceFactor;
                        // Negative changes also fall below 0.07 and become 0, so only rising
                        // movement on each axis adds fill.
                        if (deltaX < 0.07f) {
                            deltaX = 0;
                        }

                        float deltaY = (y - lastY) / reduceFactor;
                        if (deltaY < 0.07f) {
                            deltaY = 0;
                        }

                        float deltaZ = (z - lastZ) / reduceFactor;
                        if (deltaZ < 0.07f) {
                            deltaZ = 0;
                        }

                        float delta = (float)Math.sqrt((deltaX*deltaX + deltaY*deltaY + deltaZ*deltaZ));
                        // Example: a 0.5 g change on one axis over 20 ms gives 0.025 per ms; on
                        // normal that adds 0.025 * 0.325, about 0.008.
                        float xyzPerms = delta / (curTime - lastUpdate);
                        barHeight += xyzPerms * addPerShake;
                        // Capped at 1, so drawBar sees at most a full bar.
                        if (barHeight > 1)
                            barHeight = 1;
                    }
                }

                // Stored on every event during play, so the next change is measured from this
                // sample.
                lastX = x;
                lastY = y;
                lastZ = z;

                lastUpdate = curTime;
            }
        }//end event.sensor.getType()
    }
    //SHAKE END

//TIMER FUNCTIONS
    void updateView() {
        handler.post(new Runnable() {
            public void run() {
            ad.setDigitsToNow();
            TimerLog.add(TimerLog.AAH_U); } });
    }

    /**
     * Cancels any earlier task before scheduling, so one refresh task runs at a time; it fires at
     * once, then every 6 seconds. The string is only logged.
     */
    void updateTimerOn(String str) {
        Settings.dout("XXX ON:    " + str);

        if (updateTimerTask != null) {
            updateTimerTask.cancel();
        }

        updateTimerTask = new TimerTask() {
            public void run() {
            updateView();
            TimerLog.add(TimerLog.AAH_UV); } };//end updateTimerTask

        // updateTimerOff leaves the timer null, and a cancelled Timer cannot take new tasks, so a
        // new one is made here.
        if (updateTimer == null) {
            updateTimer = new Timer();
        }

        updateTimer.schedule(updateTimerTask, 0, 6000);
    }

    /**
     * Stops refreshing; cancel ends the timer's thread, and the next updateTimerOn builds a new
     * timer.
     */
    void updateTimerOff(String str) {
        Settings.dout("XXX OFF:    " + str);

        if (updateTimerTask != null)
            updateTimerTask.cancel();

        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }
//TIMER FUNCTIONS END
}
