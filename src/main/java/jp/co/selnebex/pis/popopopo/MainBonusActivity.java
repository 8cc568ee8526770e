/*
 * Runs a timed bonus round: targets are placed on screen from a 100-point coordinate table, and
 * each needs a number of taps before it breaks and pays its points. onCreate reads the level, the
 * time and the target records from TopActivity's static fields. It derives target positions,
 * warning times and phase change times, then a start countdown leads to mySetTarget and
 * mySetTimer. Breaking every target or running out of time goes through myCheckGameClear, which
 * updates levels and points, saves play counts and scores to SharedPreferences, plays a clear or
 * fail animation and opens an end dialog. That dialog either returns to TopActivity or, after an
 * interstitial ad, restarts the round in this same instance through myIntentMainActivity.
 * m_bTapFlg, m_bEndDialogFlg and m_bWhile gate taps, saving and the looping firework effect across
 * these steps.
 */
package jp.co.selnebex.pis.popopopo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A replay reuses this instance through myIntentMainActivity; the activity finishes itself only
 * when it returns to TopActivity.
 */
public class MainBonusActivity extends AppCompatActivity {
    /**
     * Holds the last end dialog built by myShowEndMessage, and is replaced on every call, whether
     * or not that dialog is shown.
     */
    private AlertDialog m_alertDialog;
    /**
     * Static, so it outlives the instance: it holds the last interstitial load result and is 0
     * after a successful load; myShowInterstitial shows an ad only while it is 0.
     */
    private static int m_iIntensialErrorCode = 0;

    // For Shooting Bonus
    private static int[] m_aImageXY = {
            16, 2,
            17, 2,
            18, 2,
            10, 3,
            11, 3,
                            15, 3,
                            16, 3,
                            17, 3,
                            18, 3,
                            19, 3,
            10, 4,
            11, 4,
                            15, 4,
                            16, 4,
                            18, 4,
                            19, 4,
            10, 5,
            11, 5,
                            15, 5,
                            16, 5,
                            17, 5,
                            18, 5,
                            19, 5,
            10, 6,
            11, 6,
                                  16, 6,
                                  17, 6,
                                  18, 6,
            10, 7,
            11, 7,
            4, 8,
            5, 8,
            6, 8,
            7, 8,
            8, 8,
            9, 8,
            10, 8,
            11, 8,
            12, 8,
            13, 8,
            14, 8,
            15, 8,
            16, 8,
            17, 8,
            4, 9,
            5, 9,
            6, 9,
            7, 9,
            8, 9,
            9, 9,
            10, 9,
            11, 9,
            12, 9,
            13, 9,
            14, 9,
            15, 9,
            16, 9,
            17, 9,
            10, 10,
            11, 10,
            10, 11,
            11, 11,
            6, 12,
            7, 12,
            10, 12,
            11, 12,
            14, 12,
            15, 12,
            6, 13,
            7, 13,
            10, 13,
            11, 13,
            14, 13,
            15, 13,
            5, 14,
            6, 14,
            10, 14,
            11, 14,
            15, 14,
            16, 14,
            5, 15,
            6, 15,
            10, 15,
            11, 15,
                            15, 15,
                            16, 15,
            4, 16,
            5, 16,
            10, 16,
            11, 16,
                            16, 16,
                            17, 16,
            4, 17,
            5, 17,
            10, 17,
            11, 17,
                            16, 17,
                            17, 17,
            10, 18,
            11, 18,
    };
    /**
     * m_aImageXY above holds 100 column,row pairs on a grid about 20 cells across; onCreate scales
     * them to pixels into these arrays, so index i of each is the centre of target i.
     */
    private static int[] m_aBonusX = new int[100];
    private static int[] m_aBonusY = new int[100];
    /**
     * Public and static for other screens to read; it stays 0 until the first
     * onWindowFocusChanged.
     */
    public static float m_fStatusBarHeight = 0;
    /**
     * The 100 slots created here hold no records; myInitialize replaces the array with
     * TopActivity's own array object, so hit counts and flags written here are seen there too.
     */
    private static CMyDataStructure[] m_cmyStruct = new CMyDataStructure[100];
    private static CMyCommonUtility m_cmyUtil = new CMyCommonUtility();
    private int m_iTitleHeight;
    private int m_iScreenWidth;
    private int m_iScreenHeight;
    /**
     * Reused as the output of getWindowVisibleDisplayFrame on each focus change.
     */
    private Rect m_rectWindow = new Rect();
    private int m_iNowLevel;
    private float m_fLimitTime;
    /**
     * Round length in whole milliseconds; the game timer, the remaining-time warnings and the
     * phase thresholds are all derived from it.
     */
    private long m_lLimitTimeMillSec;
    /**
     * Points earned in this round only; TopActivity.g_iTotalPoint gets the same additions, and
     * myDispPoint shows both.
     */
    private int m_iPoint;
    private int m_iBreakCount;
    private boolean m_bMusic;
    private boolean m_bVibration;
    private int m_iSize;
    private TextView m_tvTimer, m_tvLevel, m_tvTotalPoint, m_tvPhase;
    private TextView m_tvEndCountDown;
    /**
     * Static and shared by every instance: each key is the fraction of the round already elapsed,
     * and each value is the remaining milliseconds at which that warning shows. onCreate refills
     * it.
     */
    private static Map<Double, Double> m_mpEndCountDown = new HashMap<>();
    /**
     * Same keys as m_mpEndCountDown; each value is the colour resource for that warning's text.
     */
    private static Map<Double, Integer> m_mpEndCountColor = new HashMap<>();
    private RelativeLayout m_rlTapLayout;
    /**
     * m_iNowPhase is 1-based and can pass m_iMaxPhase by one when the last phase ends; m_iMaxPhase
     * comes from myGetCount.
     */
    private int m_iNowPhase, m_iMaxPhase;
    private int m_iImageSize;
    /**
     * Index into HANABI_IMAGE_IDS; it is wrapped back to 0 before use once it reaches the list
     * length.
     */
    private int m_iHanabiImageId;
    /**
     * Taps counted on the label during the current firework cycle; each burst resets it, and
     * m_iPoTapMax caps it.
     */
    private int m_iPoTapCount;
    private int m_iPoTapMax;
    /**
     * True only from the end of the start countdown to the end of the game timer; while false,
     * myCheckTapping plays no shot effect.
     */
    private boolean m_bTapFlg;
    /**
     * Last remaining time seen by the game timer's onTick, in ms; myCheckGameClear turns it into
     * the time bonus.
     */
    private long m_lUntilFinished;
    /**
     * Set once the first end dialog is shown. It blocks target taps, further saving and further
     * dialogs, and only myIntentMainActivity clears it.
     */
    private boolean m_bEndDialogFlg;
    /**
     * Remaining-time thresholds in descending order, one for each phase change; entries past
     * m_iMaxPhase - 1 stay 0 and never trigger, since the remaining time is never below 0. There
     * is room for ten phases.
     */
    private long m_aiPhaseCheckTime[] = {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
    };
    /**
     * Keeps the clear label and firework loop in myClearAnimatePo running; myExecShowDialog clears
     * it.
     */
    private boolean m_bWhile;
    private SoundPool m_soundPool;
    private MediaPlayer m_mediaPlayer;
    /**
     * Sound IDs returned by SoundPool.load; they are valid only for the pool that produced them,
     * so myTapSoundSetup reloads them for each new pool.
     */
    private int m_iCountSoundId, m_iCountGoSoundId, m_iShotSoundId, m_iShotHitSoundId, m_iShotBombSoundId;
    private CountDownTimer m_countStartDownTimer, m_countDownTimer;
    private FrameLayout m_frameLayoutCountDown;
    private TextView m_tvCountDown;
    private Vibrator m_vibrator;
    private CMyApplication m_cmyApp;
    private SimpleDateFormat m_dataFormat = new SimpleDateFormat("mm:ss.SSS", Locale.US);      // Format of Timer Display
    /**
     * Counts 3 down to -1 across the start countdown ticks to choose what the label shows.
     */
    private int m_iStartDown; // Start Count Down Time
    private InterstitialAd m_InterstitialAd;
    /**
     * An empty ID means no ads: myInterstitialAd then does nothing and myShowInterstitial restarts
     * directly.
     */
    private String m_sUnitId = "";

    // Override
    // Override onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The timer text is a duration: UTC keeps the zone offset out of its minutes.
        m_dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The application object must be a CMyApplication, or this cast throws.
        m_cmyApp = (CMyApplication) this.getApplication();

        // Get Screen Size
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point point = new Point();
        // The pixel size read here drives the target grid, the clear label position and the
        // firework positions.
        display.getSize(point);
        m_iScreenWidth = point.x;
        m_iScreenHeight = point.y;

        m_rlTapLayout = findViewById(R.id.tapLayout);
        m_tvTimer = findViewById(R.id.tvTimer);
        m_tvLevel = findViewById(R.id.tvLevel);
        m_tvTotalPoint = findViewById(R.id.tvTotalPoint);
        m_tvPhase = findViewById(R.id.tvPhase);
        m_tvCountDown = findViewById(R.id.tvCountDown);
        m_frameLayoutCountDown = findViewById(R.id.flCountDown);
        m_tvEndCountDown = findViewById(R.id.tvEndCountDown);

        // Initialize For New Play
        myInitialize();

        // Rate of Game End
        m_mpEndCountDown.put(0.5, 0.0);       // 50% of game
        m_mpEndCountDown.put(0.7, 0.0);       // 70% of game
        m_mpEndCountDown.put(0.8, 0.0);       // 80% of game
        m_mpEndCountDown.put(0.9, 0.0);       // 90% of game

        // Color of Game End Message
        m_mpEndCountColor.put(0.5, R.color.colorYellow);       // 50% of game
        m_mpEndCountColor.put(0.7, R.color.colorOrange);       // 70% of game
        m_mpEndCountColor.put(0.8, R.color.colorRed);       // 80% of game
        m_mpEndCountColor.put(0.9, R.color.colorRed);       // 90% of game

        // Calc CountDown value
        double dLimitTimeMillSec = m_lLimitTimeMillSec;
        // Needs m_lLimitTimeMillSec, which myInitialize sets above. Replacing the value of an
        // existing key is no structural change, so the keySet iteration is not disturbed. Example
        // with 30000 ms: key 0.5 gives 30000 - 15000 = 15000, and key 0.9 gives 30000 - 27000 =
        // 3000.
        for(Double key : m_mpEndCountDown.keySet()) {
            m_mpEndCountDown.put(key, (dLimitTimeMillSec - Math.floor(key * dLimitTimeMillSec)));
        }

        // Calc No. of Phase
        m_iMaxPhase = myGetCount();

        // Phase Check Times
        long lEachTime = m_lLimitTimeMillSec / m_iMaxPhase;
        // Threshold i is (m_iMaxPhase - 1 - i) * lEachTime. For 30000 ms and 3 phases lEachTime is
        // 10000, giving thresholds 20000 then 10000: phase 2 starts below 20 s left, phase 3 below
        // 10 s. With one phase the loop does not run.
        long lPhaseCount = m_iMaxPhase - 1;
        for(int i = 0; i < m_iMaxPhase - 1; i++) {
            m_aiPhaseCheckTime[i] = lPhaseCount * lEachTime;
            lPhaseCount--;
        }

        // Initialize VIEW
        myDispGameInfo();

        // Setup Sound
        myTapSoundSetup();

        // Play Music
        audioPlay();

        // Used only by myVibratorTapHit.
        m_vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // Create Target Image
        int iSwapScreenWidth = m_iScreenWidth - 100;
        // The cell size is the smaller of (width - 100) / 20 and (height - 200) / 20. On a
        // 1080x1920 screen that is min(49, 86) = 49 px.
        int iSwapScreenHeight = m_iScreenHeight - 200;
        int iSize = iSwapScreenHeight / 20;
        if(iSwapScreenWidth < iSwapScreenHeight) {
            iSize = iSwapScreenWidth / 20;
        }
        int iX = 0;
        int iY = 0;
        // Shifts the grid so that row 10 lands on the screen's vertical centre: 1920 / 2 - 49 * 10
        // = 470.
        int iYAdjustValue = m_iScreenHeight / 2 - iSize * 10;
        // X = column * size + 25 and Y = row * size + adjust - 25, so pair k becomes target k. On
        // 1080x1920 the first pair (16, 2) gives x = 784 + 25 = 809 and y = 98 + 470 - 25 = 543.
        for(int j = 0; j < m_aImageXY.length; j++) {
            int iBonus = m_aImageXY[j] * iSize;
            // Even index holds X, odd index holds Y; positions are shifted to the centre of a 50px target
            if(j % 2 == 0) {
                iBonus += 50;
                m_aBonusX[iX] = iBonus - 25;
                iX++;
            } else {
                m_aBonusY[iY] = iBonus + iYAdjustValue - 25;
                iY++;
            }
        }

        // Set before the first ad load, since myInterstitialAd and myShowInterstitial both read
        // this field.
        m_sUnitId = "ca-app-pub-0000000000000000/0000000000";
        myInterstitialAd(m_sUnitId);

        // Start CountDown
        myStartProcess();

        // Sticky Immersive Mode
        myStickyImmersiveMode();
    }

    // Override other activity Callback Method
    // Override when start activity
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("[debug]", "onStart");
    }

    // Override when return activity
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("[debug]", "onRestart");
    }

    // Override on Resume Activity
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("[debug]", "onResume");
    }

    // Override when Pause Activity
    @Override
    protected void onPause() {
        // Leaving the screen ends the round for good: the audio is released, both timers are
        // discarded, and the stop dialog (flag 9) is requested. Its OK button returns to
        // TopActivity.
        Log.d("[debug]", "onPause");
        myEndProcess();
        if(m_countStartDownTimer != null) {
            m_countStartDownTimer.cancel();
            m_countStartDownTimer = null;
        }
        if(m_countDownTimer != null) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }
        myShowEndMessage(getResources().getString(R.string.stop_message), 9);
        super.onPause();
    }

    // Override when Stop Activity
    @Override
    protected void onStop() {
        // Repeats onPause's steps; the null checks skip what onPause already released.
        myEndProcess();
        if(m_countStartDownTimer != null) {
            m_countStartDownTimer.cancel();
            m_countStartDownTimer = null;
        }
        if(m_countDownTimer != null) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }
        myShowEndMessage(getResources().getString(R.string.stop_message), 9);
        super.onStop();
    }

    // Override when Destroy Activity
    @Override
    protected void onDestroy() {
        // Drops this screen's reference to the shared target array and detaches every view added
        // during play.
        m_cmyStruct = null;
        myDeleteImage();
        super.onDestroy();
    }

    // Override When push Backward Key
    @Override
    public void onBackPressed() {
        // super is not called, so Back does not close the activity directly; it stops the round
        // and shows the stop dialog, and the dialog's OK then leaves.
        if(m_countStartDownTimer != null) {
            m_countStartDownTimer.cancel();
            m_countStartDownTimer = null;
        }
        if(m_countDownTimer != null) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }

        myEndProcess();
        myShowEndMessage(getResources().getString(R.string.stop_message), 9);    // Show game end dialog
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on each focus change. By then the layout has been measured, so its height is real,
        // and the difference from the screen height is the bars above it.
        ConstraintLayout layout = findViewById(R.id.activity_main);
        int iHeight = layout.getHeight();
        m_iTitleHeight = m_iScreenHeight - iHeight;    // calc title + notification bar height
        Log.d("[title]", "" + m_iTitleHeight);

        // For Get Status Bar Height
        getWindow().getDecorView().getWindowVisibleDisplayFrame(m_rectWindow);
        m_fStatusBarHeight = m_rectWindow.top;
    }

    // Override Touch Event
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no target's listener consumed reach the activity, so a DOWN here is a
        // miss and shows the plain shot effect.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                myCheckTapping(event.getX(), event.getY(), 1);
                break;

            case MotionEvent.ACTION_UP:
                break;
        }

        return true;
    }

    // Initialize When Game Start
    private void myInitialize() {
        // Resets all per-round state from TopActivity's statics, so onCreate and a replay both
        // start from the same values.
        m_iNowLevel = TopActivity.g_iBonusNowLevel;
        // Assigns a reference, not a copy: targets modified here are TopActivity's own records.
        m_cmyStruct = TopActivity.m_cmyStruct;
        // Round length in seconds, the base time plus the present time. The cast to long below
        // happens before the multiply, so fractions are dropped: 12.7 s becomes 12000 ms.
        m_fLimitTime = TopActivity.g_fTime + (float) TopActivity.g_dPresentTime;
        m_bMusic = TopActivity.g_bMusic;
        m_bVibration = TopActivity.g_bVibration;

        // Limit Time in milliseconds
        m_lLimitTimeMillSec = (long) m_fLimitTime * 1000;
        m_iSize = 100;
        m_iNowPhase = 1;
        // Re-arms the firework loop for the next clear.
        m_bWhile = true;
        m_iHanabiImageId = 0;
        m_iPoTapCount = 0;
        // Ten taps match the first ten entries of the magnification table in myClearAnimatePo.
        m_iPoTapMax = 10;
        m_iPoint = 0;
        m_iBreakCount = 0;
    }

    // Initialize VIEW
    private void myDispGameInfo() {
        m_tvLevel.setText(String.valueOf(TopActivity.g_iBonusNowLevel) + "*");  // Message
        myDispPoint();
        myDispPhase();
        // Shows the full limit before the countdown starts, e.g. 30000 ms as 00:30.000.
        m_tvTimer.setText(m_dataFormat.format(m_lLimitTimeMillSec));
    }

    // Move to TopActivity
    private void myIntentTopActivity() {
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        // Tells TopActivity it was reached from a finished round.
        intent.putExtra(CMyCommonUtility.EXTRA_DATA_START_FLG, true);
        startActivity(intent);
        // Finishing removes this screen, so Back from TopActivity does not return to a dead round.
        finish();    // End Activity
    }

    // Restart MainBonusActivity
    private void myIntentMainActivity() {
        // Replays in place: removes every target, label and effect view, then resets each record
        // of the shared array to unused, untapped and full hardness. The loop below relies on
        // myInitialize having reassigned m_cmyStruct after the null.
        m_rlTapLayout.removeAllViews();
        m_cmyStruct = null;
        m_bEndDialogFlg = false;
        // Shows the countdown overlay again, which the previous start countdown hid.
        m_frameLayoutCountDown.setVisibility(View.VISIBLE);
        myInitialize(); // Initialize Game
        for(int i = 0; i < m_cmyStruct.length; i++) {
            m_cmyStruct[i].g_bUse = false;
            m_cmyStruct[i].g_bTap = false;
            m_cmyStruct[i].g_iHard = m_cmyStruct[i].g_iMaxHard;
        }
        myDispGameInfo();    // Initialize VIEW

        // Requests a new ad for the next replay, since the loaded one has just been shown.
        myInterstitialAd(m_sUnitId);

        // Setup Sound
        myTapSoundSetup();

        // Play Music
        audioPlay();

        // Start CountDown
        myStartProcess();
    }

    // CountDown at Start
    private void myStartProcess() {
        m_iStartDown = 3;
        m_tvCountDown.setText("");
        // About 1 s per tick over 4.2 s, so the label reads blank, 2, 1, GO!, then blank, as
        // m_iStartDown goes 3, 2, 1, 0, -1. The fade-in replays on every tick.
        m_countStartDownTimer = new CountDownTimer(4200, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // At 0 or below, the first tick shows GO! with its sound and the next one clears
                // it; the text itself tells the two ticks apart.
                if(m_iStartDown <= 0) {
                    if(m_tvCountDown.getText().toString().equals("GO!")) {
                        m_tvCountDown.setText("");
                    } else {
                        if(m_bMusic) {
                            m_soundPool.play(m_iCountGoSoundId, 1, 1, 0, 0, 1);
                        }
                        m_tvCountDown.setText("GO!");
                    }
                } else {
                    if(m_iStartDown < 3) {
                        if(m_bMusic) {
                            m_soundPool.play(m_iCountSoundId, 1, 1, 0, 0, 1);
                        }
                        m_tvCountDown.setText("" + m_iStartDown);
                    }
                }
                myFadeinXml(m_tvCountDown);
                m_iStartDown--;
            }

            @Override
            public void onFinish() {
                // Taps are enabled and the first phase's targets placed before the game timer
                // starts, so the round's time begins with targets on screen.
                m_frameLayoutCountDown.setVisibility(View.GONE);
                m_bTapFlg = true;
                mySetTarget();
                mySetTimer();
            }
        }.start();
    }

    // Set Interstitial Ad
    private void myInterstitialAd(String sUinitId) {
        // With no ad unit, no ad object is created; myShowInterstitial then never touches it.
        if(!m_sUnitId.equals("")) {
            // For Interstitial Ad
            m_InterstitialAd = new InterstitialAd(this);
            m_InterstitialAd.setAdUnitId(m_sUnitId);
            // The load finishes asynchronously; its result arrives through the listener set next,
            // which records the error code that myShowInterstitial checks.
            m_InterstitialAd.loadAd(new AdRequest.Builder().build());

            // For Interstitial Ad Listener CallBack
            m_InterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.d("[debug]", "Interstitial onAdLoaded()");
                    m_iIntensialErrorCode = 0;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    Log.d("[debug]", "Interstitial onAdFailedToLoad() with error code: " + errorCode);
                    m_iIntensialErrorCode = errorCode;
                }

                @Override
                public void onAdClosed() {
                    // Restart the game after the ad is closed
                    Log.d("debug", "onAdClosed()");
                    // Closing the ad is the path from the fail dialog's Yes to the replay.
                    myIntentMainActivity();
                }
            });
        }
    }

    // End Activity Process
    private void myEndProcess() {
        // Single entry point for stopping sound effects and music at the end of a round or when
        // leaving the screen.
        myEndAudioAndSound();
    }

    // End Process of Media and Sound
    private void myEndAudioAndSound() {
        // Stop Sound
        if(m_soundPool != null) {
            // After release the pool is unusable; the null lets myTapSound skip playing until
            // myTapSoundSetup builds a new pool.
            m_soundPool.release();
            m_soundPool = null;
        }

        // Stop Music
        if(m_mediaPlayer != null) {
            audioStop();
        }
    }

    // Sound Play
    private void myTapSound(int soundId) {
        // Plays nothing once the pool is released or when the music setting is off, which also
        // silences the effects.
        if(m_soundPool != null && m_bMusic) {
            // Tap sound
            m_soundPool.play(soundId, 1f, 1f, 0, 0, 1);
        }
    }

    private void myTapSoundSetup() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)  // Set usage
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC) // Set content type
                .build();  // Build

        // Five streams let several shot sounds overlap; each load below returns the ID that play
        // takes later.
        m_soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(5)
                .build();

        // CountDown
        m_iCountSoundId = m_soundPool.load(getApplicationContext(), R.raw.ty_ilytq_sec02_v01a, 1);

        // CountDown "GO!"
        m_iCountGoSoundId = m_soundPool.load(getApplicationContext(), R.raw.ty_ilytq_sec1_v01a, 1);

        // Shot
        m_iShotSoundId = m_soundPool.load(getApplicationContext(), R.raw.shot, 1);

        // Shot Hit
        m_iShotHitSoundId = m_soundPool.load(getApplicationContext(), R.raw.shot_hit, 1);

        // Shot Bomb
        m_iShotBombSoundId = m_soundPool.load(getApplicationContext(), R.raw.shot_bomb, 1);
    }

    // Set Music and volume
    private boolean myAudioSetup() {
        // MediaPlayer.create returns a prepared player for the track, so audioPlay can start it at
        // once. setVolumeControlStream makes the volume keys adjust the music stream.
        m_mediaPlayer = new MediaPlayer();
        m_mediaPlayer.release();
        m_mediaPlayer = MediaPlayer.create(this, R.raw.darkmatter);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return true;
    }

    // Play Music
    private void audioPlay() {
        // If Not exist Music, Setup
        if(m_mediaPlayer == null) {
            if(!myAudioSetup()) {
                Toast.makeText(getApplication(), "Error: read audio file", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Music end listener
        m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion loops the track for as long as the player lives.
                m_mediaPlayer.start();  // Music Repeat
            }
        });

        // With music off the player is released at once, so m_mediaPlayer is null until the next
        // audioPlay.
        if(m_bMusic) {
            m_mediaPlayer.start();  // Play Music
        } else {
            if(m_mediaPlayer != null) {
                audioStop();    // Stop Music
            }
        }
    }

    private void audioStop() {
        // Stop, reset and release end the player; the null makes audioPlay create a new one next
        // time and lets myEndAudioAndSound skip it.
        m_mediaPlayer.stop();
        m_mediaPlayer.reset();
        m_mediaPlayer.release();
        m_mediaPlayer = null;
    }

    private void myFadeinXml(TextView tv){
        // scale_fadein.xml
        Animation anmFadein = AnimationUtils.loadAnimation(this, R.anim.scale_fadein);
        tv.startAnimation(anmFadein);
    }

    /**
     * Used for the remaining-time warnings: when the animation ends the text is cleared, so the
     * label stays blank until the next warning.
     */
    private void myFadeinXmlEndCountDown(TextView tv){
        Animation anmFadein = AnimationUtils.loadAnimation(this, R.anim.scale_fadein_set);
        tv.startAnimation(anmFadein);

        // Set Animator Listener
        anmFadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animator) {

            }

            @Override
            public void onAnimationEnd(Animation animator) {
                tv.setText("");   // Clear Text
            }

            @Override
            public void onAnimationRepeat(Animation animator) {

            }
        });
    }

    private void mySetTimer() {
        // Ticks every 100 ms, which keeps the timer display and the checks below fine-grained.
        m_countDownTimer = new CountDownTimer(m_lLimitTimeMillSec, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The last value before time runs out or the targets are all broken becomes the
                // time bonus.
                m_lUntilFinished = millisUntilFinished;
                m_tvTimer.setText("" + m_dataFormat.format(millisUntilFinished));

                // A warning fires when the remaining time is within 50 ms of its target. For 15000
                // ms that is between 14951 and 15049 ms; key 0.5 shows 100 - 50 = 50% left. break
                // stops after the first match.
                for(Double key : m_mpEndCountDown.keySet()) {
                    double dValue = m_mpEndCountDown.get(key);
                    if(((dValue - 50) < millisUntilFinished) && (millisUntilFinished < (dValue + 50))) {
                        int nValue = (int) (key * 100);
                        nValue = 100 - nValue;
                        m_tvEndCountDown.setText("残り時間：" + nValue + "%");
                        m_tvEndCountDown.setTextColor(getResources().getColor(m_mpEndCountColor.get(key)));
                        myFadeinXmlEndCountDown(m_tvEndCountDown);
                        break;
                    }
                }

                // The scan starts at the threshold for the current phase; the first threshold
                // above the remaining time advances one phase per tick. Phases already advanced by
                // breaking every target shift the start forward.
                if(m_iMaxPhase > 1) {
                    for (int i = (m_iNowPhase - 1); i < m_aiPhaseCheckTime.length; i++) {
                        if (millisUntilFinished < m_aiPhaseCheckTime[i]) {
                            m_iNowPhase++;
                            // Past the last phase only the counter moves; no display change and no
                            // new targets.
                            if (m_iMaxPhase >= m_iNowPhase) {
                                myDispPhase();
                                mySetTarget();
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // Taps stop before the end processing, so late touches show no shot effect.
                m_bTapFlg = false;
                // The last onTick can stop above zero, so the display is set to zero explicitly.
                m_tvTimer.setText("" + m_dataFormat.format(0));

                // Game Clear Effect
                myEndProcess();
                myCheckGameClear();
            }
        }.start();
    }

    // Set Target Image
    public TextView[] mySetTargetImage(int iX, int iY, int iImageIndex, int iSize, String sTag, int iHard, int iPoint) {
        // Returns the point label at index 0 and the hit-count label at index 1; mySetTarget
        // stores them in the record.
        TextView tvArray[] = new TextView[2];

        // Every target is 50 px square, and positions are shifted by half of that so (iX, iY) is
        // its centre.
        int nSize = 50;

        // Set Bonus Image
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageDrawable(null);
        imageView.setImageDrawable(getResources().getDrawable(iImageIndex));

        // Text View - point
        TextView tvPoint = new TextView(getApplicationContext());
        tvPoint.setText(String.valueOf(iPoint));
        tvPoint.setTextColor(getResources().getColor(R.color.red));
        Paint fontPaint = new Paint();
        fontPaint.setTextSize(tvPoint.getTextSize());
        final Paint.FontMetrics metrics = fontPaint.getFontMetrics();
        float tFontHeight = Math.abs(metrics.top) + Math.abs(metrics.descent); // "Math.abs(x) + descent" is line height
        tvPoint.setX(iX - nSize / 2);
        // The point label sits one text line above the image's top edge.
        tvPoint.setY(iY - nSize / 2 - tFontHeight);
        // Scale 0 hides the label until myPointAnimate grows it.
        tvPoint.setScaleX(0);
        tvPoint.setScaleY(0);
        tvArray[0] = tvPoint;

        // Text View - Hard
        TextView tvHard = new TextView(getApplicationContext());
        // The hit-count label reads hits done over the hits needed, starting at 0.
        tvHard.setText("0/" + String.valueOf(iHard));
        tvHard.setTextColor(getResources().getColor(R.color.blue));
        tvHard.setX(iX - nSize / 2);
        tvHard.setY(iY + nSize / 2);
        tvHard.setScaleX(0);
        tvHard.setScaleY(0);
        tvArray[1] = tvHard;

        // Set Layout - Image
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(nSize, nSize);
        imageView.setLayoutParams(param);
        imageView.setX(iX - nSize / 2);
        imageView.setY(iY - nSize / 2);
        // The tag is how the touch listener finds this target's record in m_cmyStruct.
        imageView.setTag(sTag);

        // Create Delegate
        ImageView.OnTouchListener touchListener = new ImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Once an end dialog is up, touches on targets are not consumed and change
                // nothing.
                if(m_bEndDialogFlg) {
                    return(false);
                }

                float fX, fY;
                // Adds the view's position to the touch point within it, giving layout coordinates
                // for centring the shot effect.
                fX = view.getX() + motionEvent.getX();
                fY = view.getY() + motionEvent.getY();

                // Each DOWN removes one hardness from the record with this tag. With a maximum of
                // 3, taps leave 2 ("1/3"), then 1 ("2/3"), then 0, which breaks it.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    for (int i = 0; i < m_cmyStruct.length; i++) {
                        if ((view.getTag().toString()).equals(m_cmyStruct[i].g_sTag)) {
                            m_cmyStruct[i].g_iHard--;
                            if (m_cmyStruct[i].g_iHard <= 0) {
                                // Breaking adds one to the count, vibrates for 100 ms, shows the
                                // bomb effect, marks the record tapped, removes the image and its
                                // hit label, grows the point label until it fades and is removed,
                                // and adds the points to the round and the total.
                                m_iBreakCount++;
                                myVibratorTapHit(100);
                                myCheckTapping(fX, fY, 3);
                                m_cmyStruct[i].g_bTap = true;
                                m_rlTapLayout.removeView(view);
                                m_cmyStruct[i].g_tvHard.setText((m_cmyStruct[i].g_iMaxHard - m_cmyStruct[i].g_iHard) + "/" +
                                                                m_cmyStruct[i].g_iMaxHard);
                                myPointAnimate(m_cmyStruct[i].g_tvPoint, true);
                                m_rlTapLayout.removeView(m_cmyStruct[i].g_tvHard);
                                m_iPoint += m_cmyStruct[i].g_iPoint;
                                TopActivity.g_iTotalPoint += m_cmyStruct[i].g_iPoint;
                                myDispPoint();
                                break;
                            } else {
                                // A hit that does not break vibrates for 50 ms, pulses the hit
                                // label (which stays in the layout), and shows the hit effect.
                                myVibratorTapHit(50);
                                m_cmyStruct[i].g_tvHard.setText((m_cmyStruct[i].g_iMaxHard - m_cmyStruct[i].g_iHard) + "/" +
                                                                 m_cmyStruct[i].g_iMaxHard);
                                myPointAnimate(m_cmyStruct[i].g_tvHard, false);
                                myCheckTapping(fX, fY, 2);
                            }
                        }
                    }

                    // After every tap: if all targets in use are broken, the next phase's targets
                    // are placed, or after the last phase the round ends early. Cancelling and
                    // nulling the timer first keeps its onFinish from ending the round a second
                    // time.
                    if (myCheckAllTapFlg()) {
                        m_iNowPhase++;
                        if (m_iMaxPhase >= m_iNowPhase) {
                            myDispPhase();
                            mySetTarget();
                        } else if (m_countDownTimer != null) {
                            m_countDownTimer.cancel();
                            m_countDownTimer = null;

                            myEndProcess();
                            myCheckGameClear();
                        }
                    }
                }

                // Consuming the touch keeps it from also reaching the activity's onTouchEvent as a
                // miss.
                return(true);
            }
        };

        // Set Delegate - can get (x, y)
        imageView.setOnTouchListener(touchListener);

        // Later children draw on top, so both labels appear over the image.
        m_rlTapLayout.addView(imageView);       // Add Image
        m_rlTapLayout.addView(tvPoint);         // Add Point
        m_rlTapLayout.addView(tvHard);          // Add Hard

        return(tvArray);
    }

    /**
     * Marks every record as in use and creates its views at position i of the bonus arrays. It
     * needs 100 records or fewer, and runs at the start and on each new phase.
     */
    public void mySetTarget() {
        TextView tvArray[];
        for(int i = 0; i < m_cmyStruct.length; i++) {
            m_cmyStruct[i].g_bUse = true;
            tvArray = mySetTargetImage(m_aBonusX[i], m_aBonusY[i], m_cmyStruct[i].g_iType, m_iSize,
                          m_cmyStruct[i].g_sTag, m_cmyStruct[i].g_iHard, m_cmyStruct[i].g_iPoint);
            m_cmyStruct[i].g_tvPoint = tvArray[0];
            m_cmyStruct[i].g_tvHard = tvArray[1];
        }
    }

    // Check Tap Point
    private boolean myCheckTapping(float fX, float fY, int iImageFlg) {
        // Returns false only while an end dialog is up; no caller in this class reads the result.
        if(m_bEndDialogFlg) {
            return(false);
        }

        if(!m_bTapFlg) {
            return(true);
        }

        // for tap sound
        switch(iImageFlg) {
            case 1:
                myTapSound(m_iShotSoundId);
                myTapAnimate(fX, fY,  R.drawable.laser_blue_256x256);    // Shot for tap
                break;
            case 2:
                myTapSound(m_iShotHitSoundId);
                myTapAnimate(fX, fY,  R.drawable.laser_hit2_blue_red_256x256);    // Shot for Hit
                break;
            case 3:
                myTapSound(m_iShotBombSoundId);
                myTapAnimate(fX, fY,  R.drawable.laser_point_blue_red_256x256);    // Shot for Bomb
                break;
            default:
                myTapSound(m_iShotSoundId);
                myTapAnimate(fX, fY,  R.drawable.laser_blue_256x256);    // Shot for tap
                break;
        }

        return(true);
    }

    // scaleAnimation
    public void myTapAnimate(float fX, float fY, int nImageIndex) {
        float fScale = getResources().getDisplayMetrics().density;
        // The effect is 64 dp, converted to pixels with the display density.
        int nSize = (int) (64 * fScale);
        ImageView img = new ImageView(getApplicationContext());     // Create ImageView

        // Set Shot Image
        img.setImageDrawable(null);
        img.setImageDrawable(getResources().getDrawable(nImageIndex));

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(nSize, nSize ); // Set Parameter
        img.setLayoutParams(param); // Set Parameter

        img.setX(fX - (nSize / 2));             // Set X
        img.setY(fY - (nSize / 2));             // Set Y

        // Starts 40 times larger and invisible. It fades in over 10 ms, then shrinks to nothing
        // over 200 ms and removes itself, which makes a short flash that collapses onto the tap
        // point.
        img.setScaleX(40);
        img.setScaleY(40);
        img.setAlpha(0f);

        m_rlTapLayout.addView(img);                      // Add Result Image

        // Create Animation
        ViewCompat.animate(img).setDuration(10).alpha(1f).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {
                ViewCompat.animate(img).setDuration(200).scaleX(0).scaleY(0).setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {

                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        m_rlTapLayout.removeView(img);
                    }

                    @Override
                    public void onAnimationCancel(View view) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        });
    }

    // Bonus Point Animation
    public void myPointAnimate(TextView tvPoint, boolean bRemove) {

        // Resets scale and alpha so a label can be animated again; hit labels are pulsed on every
        // hit.
        tvPoint.setScaleX(0);
        tvPoint.setScaleY(0);
        tvPoint.setAlpha(1f);

        float fX, fY;
        String s = tvPoint.getText().toString();
        // Hit labels contain "/" and always grow to 10x. Point labels grow to their value, capped
        // at 10: "3" gives 3x and "25" gives 10x. All fade to invisible over 2 s.
        if(s.contains("/")) {
            fX = 10;
            fY = 10;
        } else {
            fX = Float.parseFloat(s);
            fY = Float.parseFloat(s);
            if (fX > 10) {
                fX = 10;
                fY = 10;
            }
        }

        // Create Animation - Fade Out
        ViewCompat.animate(tvPoint).setDuration(2000).scaleX(fX).scaleY(fY).alpha(0f)
            .setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    // Only point labels of broken targets are removed; a faded hit label stays for
                    // the next pulse.
                    if(bRemove) {
                        m_rlTapLayout.removeView(tvPoint);      // Remove Point
                    }
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            });
    }

    /**
     * True when no record is in use and still untapped; an empty array, or one with nothing in
     * use, also gives true.
     */
    private boolean myCheckAllTapFlg() {
        boolean flgResult = true;

        for(int i = 0; i < m_cmyStruct.length; i++) {
            if((m_cmyStruct[i].g_bUse) && (!m_cmyStruct[i].g_bTap)) {
                flgResult = false;
                break;
            }
        }
        return(flgResult);
    }

    private void myDispPoint() {
        // Shows the running total with this round's points in brackets, e.g. "1250(300)".
        m_tvTotalPoint.setText(String.valueOf(TopActivity.g_iTotalPoint) + "(" + m_iPoint + ")");  // Message
    }

    private void myDispPhase() {
        // Shows the current phase over the maximum, e.g. "1/2".
        m_tvPhase.setText(String.valueOf(m_iNowPhase) + "/" + m_iMaxPhase);
    }

    // Check Game Clear
    private void myCheckGameClear() {
        String sMessage = "";
        int iDialogFlg = 0;
        int iIndex;
        // At timeout this is still true if every target was broken on the last tick.
        boolean bGameFlg = myCheckAllTapFlg();    // Clear Check

        // Save Play
        iIndex = TopActivity.g_iBonusNowLevel + 110;
        // Bonus play counts sit at offset 110 of g_aiExecCount, indexed by level: level 3
        // increments slot 113. It is saved at once, cleared or not.
        TopActivity.g_aiExecCount[iIndex] = TopActivity.g_aiExecCount[iIndex] + 1;      // No. of Play (Bonus)
        mySetUserDataExecCount();

        if(bGameFlg) {
            // The int cast applies before the division, so whole seconds left count as points:
            // 12345 ms gives 12.
            int iBonusPoint = (int) m_lUntilFinished / 1000;
            m_iPoint += iBonusPoint;
            TopActivity.g_iTotalPoint += iBonusPoint;
            myDispPoint();
            // The level advances only when playing the highest cleared level; clear and current
            // both at 4 become 5 and 5. Replaying a lower level does not raise it.
            if (TopActivity.g_iBonusClearLevel == TopActivity.g_iBonusNowLevel) {
                TopActivity.g_iBonusNowLevel++;
                TopActivity.g_iBonusClearLevel = TopActivity.g_iBonusNowLevel;
            }

            if (TopActivity.g_iBonusNowLevel > 9) {
                TopActivity.g_iBonusNowLevel = 9;
            }

            // The clear bonus comes from the table at the level just reached. It goes into the
            // total and the message but not into m_iPoint.
            int nBonusPoint = m_cmyUtil.BONUS_POINT_LIST[TopActivity.g_iBonusNowLevel];
            TopActivity.g_iTotalPoint += nBonusPoint;
            int nGetPoint = m_iPoint + nBonusPoint;
            sMessage = getResources().getString(R.string.stage_game_clear_message) + "\n" +
                    "ボーナスポイント\n" +
                    "　" + nBonusPoint + "pt\n" +
                    "が贈呈されます。" +
                    "\n\n★☆獲得得点 ( " + nGetPoint + " ) ☆★";

            // iDialogFlg stays 0, giving the single-button clear dialog.
            myGameEndAnim(1);
            myClearAnimate();
        } else {
            sMessage = getResources().getString(R.string.stage_game_over_message) + "\n\n" +
                    "　獲得得点 ( " + m_iPoint + " ) ";
            sMessage += "\n　壊した数 [ " + m_iBreakCount + " ] ";
            sMessage += "\n\n「再挑戦」しますか？";
            myGameEndAnim(0);
            // Flag 1 gives the Yes/No dialog, where Yes replays the round.
            iDialogFlg = 1;
        }

        myShowEndMessage(sMessage, iDialogFlg);
    }

    // Clear Animation
    public void myClearAnimate() {
        // Create Animation
        m_iImageSize = m_cmyUtil.HANABI_IMAGE_SIZE_LIST[m_iNowLevel] + 256;
        // The size is the table entry plus 256, and level L shows L + 1 fireworks per burst, e.g.
        // level 2 gives 3. m_iNowLevel is the level at round start, not the one myCheckGameClear
        // may have raised.
        int nCount = m_iNowLevel + 1;
        myClearAnimateHanabi(m_iImageSize, nCount);

        // Indexed by m_iNowLevel, so the level must be between 0 and 9.
        long[] tlTime = {9900, 8900, 7900, 6900, 5900,
                         4900, 3900, 2900, 1900, 900
        };
        long lLimit = tlTime[m_iNowLevel];

        myClearAnimatePo(lLimit, m_iImageSize, nCount);
    }

    public void myClearAnimatePo(long lTime, int iSize, int iMaxCount) {
        // One cycle of the label loop: the label appears at the bottom centre, fades, fires a
        // burst, then starts the next cycle.
        TextView tvPo = new TextView(getApplicationContext());
        tvPo.setText("ぽっ");
        tvPo.setTextColor(getResources().getColor(R.color.orange));
        // The label starts one line above the layout's bottom edge.
        tvPo.setX(m_iScreenWidth / 2 - 50);
        tvPo.setY(m_rlTapLayout.getHeight() - tvPo.getLineHeight());
        tvPo.setScaleX(0.3f);
        tvPo.setScaleY(0.3f);
        m_rlTapLayout.addView(tvPo);     // Add Result Image

        // Create Animation
        ViewCompat.animate(tvPo).setDuration(100).alpha(1f).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {
                // 100 ms in and 1900 ms out make a cycle of about 2 s.
                ViewCompat.animate(tvPo).setDuration(1900).alpha(0f).setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {

                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        m_rlTapLayout.removeView(tvPo);
                        myClearAnimateHanabi(iSize, iMaxCount);
                        // myExecShowDialog clears m_bWhile, which ends the loop after the current
                        // cycle.
                        if(m_bWhile) {
                            myClearAnimatePo(lTime, iSize, iMaxCount);
                        }
                    }

                    @Override
                    public void onAnimationCancel(View view) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        });

        // 「ぽっ」画像へのタップ
        TextView.OnClickListener onClickListener = new TextView.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tap n uses tfMag[n - 1]: the first tap gives 0.5x and the tenth 5.0x. Each burst
                // resets the count, so up to ten taps count per cycle.
                float tfMag[] = { 0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f, 5.5f };
                if(m_iPoTapCount < m_iPoTapMax) {
                    m_iPoTapCount++;
                    // 「ぽっ」をタップすると、同じ花火が大きくなって出るようにする(10回)
                    if(m_iHanabiImageId >= m_cmyUtil.HANABI_IMAGE_IDS.length) {
                        m_iHanabiImageId = 0;
                    }
                    myClearAnimateHanabiMain(m_cmyUtil.HANABI_IMAGE_SIZE_LIST[0] + 256,
                                             m_iHanabiImageId, tfMag[m_iPoTapCount - 1]);
                }
            }
        };
        tvPo.setOnClickListener(onClickListener);
    }

    public void myClearAnimateHanabi(int nSize, int nCount) {
        // Wraps before use, so the index stays inside the image list.
        if(m_iHanabiImageId >= m_cmyUtil.HANABI_IMAGE_IDS.length) {
            m_iHanabiImageId = 0;
        }
        // Shows nCount copies of the current image and resets the label tap count.
        for(int i = 0; i < nCount; i++) {
            m_iPoTapCount = 0;
            myClearAnimateHanabiMain(nSize, m_iHanabiImageId, 1.0f);
        }
        // Advances so the next burst uses the next image.
        m_iHanabiImageId = m_iHanabiImageId + 1;
    }

    public void myClearAnimateHanabiMain(int nSize, int nIndex, float fMag) {
        ImageView img = new ImageView(getApplicationContext());     // Create ImageView

        // Set Hanabi Image
        img.setImageDrawable(null);
        img.setImageDrawable(getResources().getDrawable(m_cmyUtil.HANABI_IMAGE_IDS[nIndex]));

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(nSize, nSize);    // Set Parameter
        img.setLayoutParams(param);

        // Both coordinates come from the utility, given the screen width and height.
        int nX = m_cmyUtil.myCalcTargetPosition(m_iScreenWidth, m_iScreenWidth, m_iScreenHeight);
        int nY = m_cmyUtil.myCalcTargetPosition(m_iScreenHeight, m_iScreenWidth, m_iScreenHeight);
        int nSizeHalf = nSize / 2;
        img.setX(nX - nSizeHalf);             // Set X
        img.setY(nY - nSizeHalf);             // Set Y
        // Starts invisible at scale 0. It grows to fMag and fades in over 5 s, then fades out over
        // 5 s while drifting down by nY - nSize / 2 + 75 px, then releases its drawable and leaves
        // the layout. With nY = 800 and size 512 the drift is 619 px.
        img.setScaleX(0);
        img.setScaleY(0);
        img.setAlpha(0f);

        m_rlTapLayout.addView(img);                      // Add Result Image


        // Create Animation
        ViewCompat.animate(img).setDuration(5000).scaleX(fMag).scaleY(fMag).alpha(1f).
            setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    ViewCompat.animate(img).setDuration(5000).alpha(0f).translationY(nY - (nSize / 2) + 75).
                    setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {

                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            img.setImageDrawable(null);
                            m_rlTapLayout.removeView(img);
                        }

                        @Override
                        public void onAnimationCancel(View view) {

                        }
                    });
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            });
    }

    private void myGameEndAnim(int iClearFlg) {
        final ImageView img;
        // Flag 1 takes the clear image; any other value takes the fail image.
        if(iClearFlg == 1) {
            img = findViewById(R.id.ivGameEndMsgClear);
        } else {
            img = findViewById(R.id.ivGameEndMsgFail);
        }
        img.setAlpha(0f);
        img.setVisibility(View.VISIBLE);

        ViewCompat.animate(img).setDuration(2000).alpha(1f).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {
                // Clear: pops to 2x in 200 ms, settles to 1x over 1 s, then slides 2000 px right
                // while fading, and is hidden at the end.
                if(iClearFlg == 1) {
                    ViewCompat.animate(img).setDuration(200).scaleX(2f).scaleY(2f).setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {

                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            ViewCompat.animate(img).setDuration(1000).scaleX(1f).scaleY(1f).setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {

                                }

                                @Override
                                public void onAnimationEnd(View view) {
                                    ViewCompat.animate(img).setDuration(1000).translationX(2000).alpha(0f).setListener(new ViewPropertyAnimatorListener() {
                                        @Override
                                        public void onAnimationStart(View view) {

                                        }

                                        @Override
                                        public void onAnimationEnd(View view) {
                                            img.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(View view) {

                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(View view) {

                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(View view) {

                        }
                    });
                } else {
                    // Fail: drops 1000 px while stretching to 5x tall over 2 s, and stays in place
                    // afterwards.
                    ViewCompat.animate(img).setDuration(2000).translationY(1000f).scaleY(5f).setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {

                        }

                        @Override
                        public void onAnimationEnd(View view) {

                        }

                        @Override
                        public void onAnimationCancel(View view) {

                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        });
    }

    public void mySetUserData() {
        // Score rows are stored under score_0 to score_4, best first.
        final String KEY_NAME_SCORE = "score_";

        SharedPreferences data = getSharedPreferences("user_data", MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        // The clear and current levels are stored as they stand after myCheckGameClear's update.
        editor.putInt("bonus_clear_level", TopActivity.g_iBonusClearLevel);
        editor.putInt("bonus_now_level", TopActivity.g_iBonusNowLevel);
        String newScore = myMakeLastScore();
        // The newest row is also kept on its own, whether or not it ranks.
        editor.putString("new_score", newScore);

        // Score
        String[] asScoreList =  mySwapScore(newScore);
        for(int i = 0; i < asScoreList.length; i++) {
            editor.putString(KEY_NAME_SCORE + i, asScoreList[i]);
        }

        // commit writes synchronously, so the data is on disk before the end dialog can move to
        // TopActivity.
        editor.commit();
    }

    // Save Exec Count
    public void mySetUserDataExecCount() {
        // Joins every count with commas in index order, e.g. 1, 0, 2 becomes "1,0,2".
        String sCount = String.valueOf(TopActivity.g_aiExecCount[0]);
        for(int i = 1; i < TopActivity.g_aiExecCount.length; i++) {
            sCount = sCount + "," + String.valueOf(TopActivity.g_aiExecCount[i]);
        }
        m_cmyUtil.mySetUserDataExecCount(getApplicationContext(), sCount);
    }

    private String myMakeLastScore() {
        String sNewScore = "";
        // Fields between tabs: 0 is the level, 2 the date and time, 4 the total points; the other
        // fields are empty, and 11 trailing tabs keep the row's field count.
        sNewScore = String.valueOf(TopActivity.g_iBonusNowLevel) + "\t";
        sNewScore = sNewScore + "\t" + CMyCommonUtility.myGetNowDateTime();
        sNewScore = sNewScore + "\t";

        // fill score data
        sNewScore = sNewScore + "\t" + TopActivity.g_iTotalPoint;
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";
        sNewScore = sNewScore + "\t";

        // return Score Data
        return(sNewScore);
    }

    private String[] mySwapScore(String sNewScore) {
        int iNewScore;
        String[] asScoreList = new String[5];

        SharedPreferences data = getSharedPreferences("user_data", MODE_PRIVATE);
        for(int i = 0; i < asScoreList.length; i++) {
            // A missing slot gets a default row with -1 at fields 0 and 4, so it ranks below any
            // total of 0 or more.
            asScoreList[i] = data.getString("score_" + String.valueOf(i), "-1\t\t\t\t-1\t\t\t\t\t\t\t\t\t\t\t");
        }

        // New Score: split tab separated values
        String[] asNewScore = m_cmyUtil.mySplitData(sNewScore, "\t");
        // Field 4 is the total points in both the new row and the default row.
        iNewScore = Integer.parseInt(asNewScore[4]);

        // Inserts before the first stored score strictly below the new one and drops the last.
        // Example: 500, 300, 100, -1, -1 with a new 200 gives 500, 300, 200, 100, -1. Equal scores
        // keep the older row first.
        for(int i = 0; i < asScoreList.length; i++) {
            String[] asScore = m_cmyUtil.mySplitData(asScoreList[i], "\t");
            int iScore = Integer.parseInt(asScore[4]);
            if(iScore >= iNewScore) {
                continue;
            }

            // Swap
            for(int j = (asScoreList.length - 1); j > i; j--) {
                asScoreList[j] = asScoreList[j - 1];
            }
            asScoreList[i] = sNewScore;
            break;
        }

        return(asScoreList);
    }

    // Calc No. of Phase
    private int myGetCount() {
        // Levels 0 to 9 give one phase, 10 to 19 give two, and so on.
        return(TopActivity.g_iBonusNowLevel / 10 + 1);
    }

    // Vibrator when Tap
    private void myVibratorTapHit(long lTime) {
        if(m_bVibration) {
            // From API 26 a one-shot VibrationEffect at default amplitude is used; older versions
            // take the plain duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(lTime, VibrationEffect.DEFAULT_AMPLITUDE);
                m_vibrator.vibrate(vibrationEffect);
            } else {
                m_vibrator.vibrate(lTime);
            }
        }
    }

    // Show Game End Message
    private void myShowEndMessage(String sMessage, int iGameClear) {
        String sTitle;

        // Only the first call of a game saves: a later one would rank the same score again.
        if(!m_bEndDialogFlg) {
            mySaveUserData();   // Save Data
        }
        // Flag 0 is a clear, 1 a game over, and anything else (9 here) a stopped round.
        if(iGameClear == 0) {
            sTitle = getResources().getString(R.string.game_clear_message);
        } else if(iGameClear == 1) {
            sTitle = getResources().getString(R.string.game_over_message);
        } else {
            sTitle = getResources().getString(R.string.game_exit_message);
        }

        if(iGameClear == 0) {
            // Clear and stopped rounds get one non-cancelable OK button that returns to
            // TopActivity.
            m_alertDialog = new AlertDialog.Builder(this, R.style.CustomDialog)
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tap OK Button
                            myExecShowDialog(iGameClear);
                        }
                    })
                    .create();
        } else if(iGameClear == 9) {

            m_alertDialog = new AlertDialog.Builder(this)
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tap OK Button
                            myExecShowDialog(iGameClear);
                        }
                    })
                    .create();
        } else {
            // The game-over dialog sets no cancelable option, so it keeps the builder default:
            // Back or an outside touch can dismiss it without either button.
            m_alertDialog = new AlertDialog.Builder(this, R.style.CustomDialog)
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tap Yes Button
                            // Replay after Interstitial Ad
                            myShowInterstitial();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tap No Button
                            myExecShowDialog(iGameClear);
                        }
                    })
                    .create();
        }

        // Keeps the dialog window from taking input focus.
        m_alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Only the first end message of a game saves data and is shown. Later calls, such as
        // onStop after onPause, build a dialog but do not show it. The flag is cleared only in
        // myIntentMainActivity.
        if(!m_bEndDialogFlg) {
            m_alertDialog.show();
            m_bEndDialogFlg = true;
        }
    }

    private void myExecShowDialog(int iFlg) {
        // Stops the firework loop and any running timer before leaving.
        m_bWhile = false;
        if(m_countDownTimer != null) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }
        myIntentTopActivity();
    }

    // Save Game Data
    private void mySaveUserData() {
        // Data is saved only while g_iDebugMode is 10 or less.
        if(TopActivity.g_iDebugMode <= 10) {
            mySetUserData(); // Save Data
        }
    }

    private void myShowInterstitial() {
        // With no ad unit, a failed last load, or an ad not loaded yet (it would show nothing and
        // never call onAdClosed), the game restarts directly. Otherwise it restarts from
        // onAdClosed after the ad.
        if(m_sUnitId.equals("")) {
            myIntentMainActivity();
        } else {
            if (m_iIntensialErrorCode == 0 && m_InterstitialAd.isLoaded())  {
                m_InterstitialAd.show();
            } else {
                myIntentMainActivity();
            }
        }
    }

    // 背景画像の解放
    private void myDeleteImage() {
        // release background image
        ImageView ivBackground = findViewById(R.id.ivMainBackground);
        // Drops the background drawable so its bitmap is no longer held by this view.
        ivBackground.setImageDrawable(null);

        // release child views
        // Removes children from the last one down, so removals do not shift indices still to be
        // visited.
        for(int i = m_rlTapLayout.getChildCount() - 1; i >= 0; i--) {
            View viewChild = m_rlTapLayout.getChildAt(i);
            m_rlTapLayout.removeView(viewChild);
        }
    }

    private void myStickyImmersiveMode() {
        View currentView = this.getWindow().getDecorView();

        // Sticky immersive mode hides both system bars; a swipe shows them for a moment, and they
        // hide again without the app's help.
        currentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        currentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                // The listener only logs whether the bars are showing.
                if ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    Log.d("debug", "The system bars are visible");
                } else {
                    Log.d("debug", "The system bars are NOT visible");
                }
            }
        });
    }
}
