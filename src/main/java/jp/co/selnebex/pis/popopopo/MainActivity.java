/*
 * Runs one timed stage of a tap game: after a start countdown it places targets from a shared
 * array of records, each tap lowers a target's hardness, and breaking all placed targets advances
 * the phase or ends the stage. Settings and the record array come from static fields of
 * TopActivity, and results go back there and into SharedPreferences. Both the stage timer's end
 * and the last phase's clear reach myCheckGameClear, which judges the stage, plays end animations
 * and opens a dialog through myShowEndMessage. Dialog buttons lead to TopActivity, to
 * EndingActivity, or through an interstitial ad to myIntentMainActivity, which resets state and
 * replays the stage.
 */
package jp.co.selnebex.pis.popopopo;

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
import android.view.Window;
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
import java.util.Random;
import java.util.TimeZone;

/**
 * One instance runs a stage and any retries of it. Timers, sound objects and the end-dialog flag
 * are per instance, while the record array, the utility and the two threshold maps are static and
 * outlive it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Parent of every view made at run time: target images with their point and hardness labels,
     * tap flashes, fireworks and the "ぽっ" label. myIntentMainActivity empties it with
     * removeAllViews, and myDeleteImage removes its children one by one.
     */
    private RelativeLayout m_rlTapLayout;
    private TextView m_tvTimer;
    private TextView m_tvLevel;
    private TextView m_tvTotalPoint;
    private TextView m_tvPhase;
    private TextView m_tvCountDown;
    /**
     * Shows "残り時間：n%" for a moment when the remaining time passes a threshold in m_mpEndCountDown.
     * The text is blanked again when its animation ends.
     */
    private TextView m_tvEndCountDown;
    /**
     * Covers the play area during the start countdown. onFinish of the countdown hides it with
     * GONE, and a retry shows it again.
     */
    private FrameLayout m_frameLayoutCountDown;

    /**
     * BGM player. It is null while no music plays: audioStop releases it and sets null, and
     * audioPlay makes a new one only when it finds null.
     */
    private MediaPlayer m_mediaPlayer;
    /**
     * Effect sounds. myEndAudioAndSound releases it and sets null, and myTapSound checks for null,
     * so taps after the stage ends make no sound until myTapSoundSetup builds a new pool.
     */
    private SoundPool m_soundPool;

    /**
     * Application object that keeps the ending flag read and set in myExecShowDialog.
     */
    private CMyApplication m_cmyApp;

    // 選択した面Ｌｖ
    private int m_iNowLevel;
    // タップに使う変数構造体
    private static CMyDataStructure[] m_cmyStruct = new CMyDataStructure[100];
    /**
     * A single static utility instance. Its firework tables HANABI_IMAGE_IDS and
     * HANABI_IMAGE_SIZE_LIST are indexed here, and it is called for firework positions, the score
     * date text, tab splitting and saving preference data.
     */
    private static CMyCommonUtility m_cmyUtil = new CMyCommonUtility();

    // グローバル変数
    private float m_fLimitTime;
    /**
     * Side length in px of every target image, copied from TopActivity.g_iSize. It also offsets
     * the point and hardness labels from the target's centre.
     */
    private int m_iSize;
    /**
     * Gates both the BGM and every SoundPool effect, including the countdown sounds.
     */
    private boolean m_bMusic;
    private boolean m_bVibration;
    /**
     * Selects how the first targets of a stage are placed: 0 uses mySetTarget with still targets,
     * any other value uses mySetTarget_Type1 with moving ones. Targets for later phases come from
     * mySetTarget in both cases.
     */
    private int m_iLapFlg;
    //　面数に応じた時間確認のためのマップ
    private static Map<Double, Double> m_mpEndCountDown = new HashMap<>();
    //　面数に応じた時間表示の色を制御するためのマップ
    private static Map<Double, Integer> m_mpEndCountColor = new HashMap<>();

    /**
     * Remaining-time marks in ms at which the stage timer moves to the next phase. Only the first
     * m_iMaxPhase - 1 entries get values; the rest stay 0, which a remaining time is never below.
     * Ten entries fit the largest phase count, 10 at level 99, which fills nine.
     */
    private long[] m_aiPhaseCheckTime = new long[]{0,0,0,0,0,0,0,0,0,0};

    //　制御用フラグ
    private int m_iNowPhase;
    /**
     * Phase count of the stage, level / 10 + 1: level 25 gives 3 phases, level 99 gives 10.
     */
    private int m_iMaxPhase;
    /**
     * False until the start countdown ends and false again when the stage timer finishes.
     * myCheckTapping draws shot, hit and break effects only while it is true.
     */
    private boolean m_bTapFlg;
    private int m_iCountSoundId;
    private int m_iCountGoSoundId;
    private int m_iShotSoundId;
    /**
     * Keeps the "ぽっ" and firework loop of myClearAnimatePo going; myExecShowDialog sets it false
     * when a dialog button is pressed.
     */
    private boolean m_bWhile;
    /**
     * Index into m_cmyUtil.HANABI_IMAGE_IDS for the next firework burst. It is wrapped back to 0
     * once it reaches the table length before it is used.
     */
    private int m_iHanabiImageId;
    private int m_iHanabiImageSize = 0;
    /**
     * Firework size in px for the clear animation, set in myClearAnimate from the level's entry in
     * HANABI_IMAGE_SIZE_LIST plus 256.
     */
    private int m_iImageSize;
    private int m_iShotHitSoundId;
    private int m_iShotBombSoundId;
    /**
     * Clicks on the "ぽっ" label counted since the last firework burst. Each burst resets it to 0,
     * so up to m_iPoTapMax extra fireworks can be added in every cycle of the loop.
     */
    private int m_iPoTapCount;
    /**
     * Cap on those clicks. With 10, the index m_iPoTapCount - 1 into the 11-entry scale array
     * stays between 0 and 9.
     */
    private int m_iPoTapMax;

    /**
     * Points earned in this stage only; TopActivity.g_iTotalPoint holds the running total, and
     * both grow on each break.
     */
    private int m_iPoint;
    /**
     * Targets broken in this stage, shown in the game-over message.
     */
    private int m_iBreakCount;

    //　画面サイズ変数
    private int m_iScreenWidth;
    /**
     * Height of the window above the main layout, screen height minus layout height: a 1920 px
     * screen and a 1794 px layout give 126. Set in onWindowFocusChanged.
     */
    private int m_iScreenHeight;
    private int m_iTitleHeight;
    /**
     * Public static so that other classes can read it; it holds the top of the visible display
     * frame taken on each focus change.
     */
    public static float m_fStatusBarHeight;
    /**
     * Reused as the out-parameter of getWindowVisibleDisplayFrame so that no Rect is made on each
     * focus change.
     */
    private Rect m_rectWindow = new Rect();

    //　制御用
    private CountDownTimer m_countDownTimer;
    private CountDownTimer m_countStartDownTimer;
    /**
     * Remaining ms from the latest stage-timer tick. myCheckGameClear turns its whole seconds into
     * the time bonus.
     */
    private long m_lUntilFinished;
    /**
     * Start countdown counter, set to 3 and lowered on each tick; 0 and below mean the GO! step.
     */
    private int m_iStartDown;
    /**
     * Formats a duration in ms as minutes, seconds and ms: with the UTC zone set in onCreate,
     * 65432 ms reads "01:05.432".
     */
    private SimpleDateFormat m_dataFormat
            = new SimpleDateFormat("mm:ss.SSS", Locale.US);

    /**
     * An empty id turns ads off: myInterstitialAd then makes nothing and myShowInterstitial
     * restarts the stage at once.
     */
    private String m_sUnitId = "";
    /**
     * Set when the first end dialog of a stage is shown. While set, target touches are ignored,
     * myCheckTapping draws nothing, and later calls of myShowEndMessage neither save nor show.
     * myIntentMainActivity clears it.
     */
    private boolean m_bEndDialogFlg;
    /**
     * Error code from the last interstitial load, 0 after a load that succeeded;
     * myShowInterstitial shows the ad only when it is 0.
     */
    private int m_iIntensialErrorCode;

    /**
     * The interstitial for the current stage; myInterstitialAd makes a new one on each call.
     */
    private InterstitialAd m_InterstitialAd;

    /**
     * The last dialog built by myShowEndMessage, shown only when m_bEndDialogFlg was clear.
     */
    private AlertDialog m_alertDialog;
    /**
     * Fetched in onCreate; myVibratorTapHit uses it only when vibration is on.
     */
    private Vibrator m_vibrator;

    /**
     * The order matters: views must be found after setContentView, myInitialize must run before
     * the map and phase sums that read m_fLimitTime, and sounds must be loaded before
     * myStartProcess, whose ticks play them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The timer text is a duration: UTC keeps the zone offset out of its minutes.
        m_dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // アプリケーションインスタンス
        m_cmyApp = (CMyApplication)this.getApplication();

        // 画面サイズ取得
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Display size in px, used to centre the "ぽっ" label and passed to myCalcTargetPosition for
        // firework positions.
        m_iScreenWidth = size.x;
        m_iScreenHeight = size.y;

        // タップ処理用レイアウト、ラベル
        m_rlTapLayout =  findViewById(R.id.tapLayout);
        m_tvTimer = findViewById(R.id.tvTimer);
        m_tvLevel = findViewById(R.id.tvLevel);
        m_tvTotalPoint = findViewById(R.id.tvTotalPoint);
        m_tvPhase = findViewById(R.id.tvPhase);
        m_tvCountDown = findViewById(R.id.tvCountDown);
        m_frameLayoutCountDown = findViewById(R.id.flCountDown);
        m_tvEndCountDown = findViewById(R.id.tvEndCountDown);

        // 変数初期化
        myInitialize();

        // End Count Down過去値と残り時間内の色設定
        m_mpEndCountDown.put(0.5, 0.0);
        m_mpEndCountDown.put(0.7, 0.0);
        m_mpEndCountDown.put(0.8, 0.0);
        m_mpEndCountDown.put(0.9, 0.0);
        // The colour map shares its keys with the time map, so onTick can take the colour of
        // whichever threshold it hits.
        m_mpEndCountColor.put(0.5, R.color.colorYellow);
        m_mpEndCountColor.put(0.7, R.color.colorOrange);
        m_mpEndCountColor.put(0.8, R.color.colorRed);
        m_mpEndCountColor.put(0.9, R.color.colorRed);

        // 経過割合ごとの残り時間(ms)を計算
        double timeMs = m_fLimitTime * 1000;
        // Each key is an elapsed fraction and its value becomes the remaining ms at that point: a
        // 10 s limit gives 5000 for 0.5 and 1000 for 0.9. put on a key that is already there
        // changes only its value, so updating the map while walking its keySet is allowed. The
        // maps are static, so each onCreate overwrites the same four entries.
        for (Double percentTime : m_mpEndCountDown.keySet()) {
            m_mpEndCountDown.put(percentTime, timeMs - Math.floor(percentTime * timeMs));
        }

        //　フェーズ計算　＝　面　/　１０　＋　１
        m_iMaxPhase = myGetCount();

        // Splits the limit into m_iMaxPhase equal parts and stores the remaining ms at each
        // border, the largest first. With 30 s and 3 phases, lTime is 10000 and the marks are
        // 20000 and 10000: phase 2 starts below 20 s left, phase 3 below 10 s.
        int iCount = m_iMaxPhase - 1;
        long lTime = (long) (m_fLimitTime * 1000 / m_iMaxPhase);
        for( int iLoop = 0; iLoop < (m_iMaxPhase - 1); iLoop++)
        {
            m_aiPhaseCheckTime[iLoop] = iCount * lTime;
            iCount--;
        }

        // 画面情報設定
        myDispGameInfo();

        // The empty listener makes the timer label clickable, so taps on it are used up by the
        // view and do not reach onTouchEvent as shots.
        m_tvTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // サウンド設定
        myTapSoundSetup();
        // BGM設定
        audioPlay();

        // バイブレーション設定
        m_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // 広告設定（インターステシャル）ID設定
        m_sUnitId = "ca-app-pub-0000000000000000/0000000000";

        // インターステシャル広告設定
        myInterstitialAd(m_sUnitId);

        // ゲーム開始
        myStartProcess();

        //　ステータスバー表示固定
        myStickyImmersiveMode();
    }

    /**
     * The lifecycle methods from here to onResume only log; stage setup is all in onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d("[debug]","onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.d("[debug]","onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("[debug]","onResume");
    }

    /**
     * Leaving the screen ends the stage: sound is released, both timers are cancelled so neither
     * can start targets or judge later, and the stop dialog (code 9) is shown. onStop runs the
     * same steps, and m_bEndDialogFlg keeps the second call from saving or showing again.
     */
    @Override
    protected void onPause() {

        Log.d("[debug]","onPause");

        // 終了処理
        myEndProcess();

        if( m_countStartDownTimer != null ) {
            m_countStartDownTimer.cancel();
            m_countStartDownTimer = null;
        }
        if( m_countDownTimer != null ) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }

        // 終了の確認ダイアログ表示
        myShowEndMessage(getResources().getString(R.string.stop_message),9);
        // super is called after the work here, once the timers are stopped and the dialog is
        // built.
        super.onPause();
    }

    /**
     * Repeats the onPause steps; the timers are already null after onPause, and myEndAudioAndSound
     * skips objects that are already released.
     */
    @Override
    protected void onStop() {

        Log.d("[debug]","onStop");

        // 終了処理
        myEndProcess();

        if( m_countStartDownTimer != null ) {
            m_countStartDownTimer.cancel();
            m_countStartDownTimer = null;
        }
        if( m_countDownTimer != null ) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }
        // 終了の確認ダイアログ表示
        myShowEndMessage(getResources().getString(R.string.stop_message),9);
        super.onStop();
    }

    /**
     * The static record reference is set null and every dynamic view is dropped before the
     * activity goes; TopActivity.m_cmyStruct is a separate field and keeps its own reference.
     */
    @Override
    protected void onDestroy() {

        Log.d("[debug]","onDestroy");

        m_cmyStruct = null;

        //　画像削除
        myDeleteImage();

        super.onDestroy();
    }

    /**
     * super is not called, so Back does not finish the activity: it stops the stage and leaves the
     * choice to the stop dialog.
     */
    @Override
    public void onBackPressed() {

        if( m_countStartDownTimer != null ) {
            m_countStartDownTimer.cancel();
            m_countStartDownTimer = null;
        }
        if( m_countDownTimer != null ) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }
        // 終了処理
        myEndProcess();
        // 終了の確認ダイアログ表示
        myShowEndMessage(getResources().getString(R.string.stop_message),9);
    }

    /**
     * Runs on every focus change, so the heights are measured again each time and the immersive
     * flags are applied again, since focus changes can bring the system bars back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // レイアウトの高さからタイトル部分の高さを取得
        ConstraintLayout constraintLayout = findViewById(R.id.activity_main);
        int iHeight = constraintLayout.getHeight();

        m_iTitleHeight = m_iScreenHeight - iHeight;
        Log.d("[title]",""+ m_iTitleHeight);

        // ステータスバーの高さを取得
        Window window = getWindow();
        View rootView = window.getDecorView();
        rootView.getWindowVisibleDisplayFrame(m_rectWindow);

        // The top edge of the visible frame is taken as the status bar height.
        m_fStatusBarHeight = m_rectWindow.top;

        //　ステータスバー表示固定
        myStickyImmersiveMode();
    }

    /**
     * Receives only touches that no child view used up. Target images return true from their own
     * listener, so this handler sees taps on empty space and draws a shot flash (mode 1) there.
     * Returning true keeps the rest of each gesture here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // レーザーアニメイメージセット(位置の取得)
                myCheckTapping(event.getX(),event.getY(),1);
                break;
            default:
                break;
        }
        return true;
    }

    //***********************************************************************************************
    // 初期化処理
    //***********************************************************************************************
    private void myInitialize() {
        // Copies the stage settings from TopActivity statics. m_cmyStruct takes the same array
        // reference, so flag and hardness changes made here are seen through
        // TopActivity.m_cmyStruct too. The limit is the sum of g_fTime and g_dPresentTime, for
        // example 30 + 5 = 35 s.
        m_iNowLevel =  TopActivity.g_iNowLevel;
        m_cmyStruct =  TopActivity.m_cmyStruct;
        m_fLimitTime = TopActivity.g_fTime +  (float)TopActivity.g_dPresentTime;
        m_iSize = TopActivity.g_iSize;
        m_bMusic = TopActivity.g_bMusic;
        m_bVibration = TopActivity.g_bVibration;
        m_iLapFlg = TopActivity.g_iLapFlg;

        // Phase, the fireworks loop flag, the firework index, the "ぽっ" click count and both stage
        // counters are reset so a retry starts like a first try.
        m_iNowPhase = 1;    //　フェイズ
        m_bWhile = true;

        m_iHanabiImageId = 0;   //　花火画像
        m_iPoTapCount = 0;      //　ぽと連打数
        m_iPoTapMax = 10;       //　ぽと連打最大数

        m_iPoint = 0;
        m_iBreakCount = 0;
    }

    //***********************************************************************************************
    // 画面情報設定
    //***********************************************************************************************
    private void myDispGameInfo() {
        // Before the start the timer label shows the full limit, for example "00:35.000" for 35 s.
        m_tvLevel.setText(String.valueOf(m_iNowLevel));

        myDispPoint();
        myDispPhase();

        m_tvTimer.setText(m_dataFormat.format(m_fLimitTime * 1000));
    }

    //***********************************************************************************************
    // トップ画面へ遷移
    //***********************************************************************************************
    private void myIntentTopActivity() {
        // The start flag goes to TopActivity as an extra, and finish() takes this activity off the
        // back stack so Back cannot return to a finished stage.
        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
        intent.putExtra(CMyCommonUtility.EXTRA_DATA_START_FLG, true);
        startActivity(intent);
        MainActivity.this.finish();
    }

    //***********************************************************************************************
    // ED画面へ遷移
    //***********************************************************************************************
    private void myIntentEndingActivity() {

        // finish() takes the stage off the back stack, as on the way to TopActivity.
        Intent intent = new Intent(getApplicationContext(), EndingActivity.class);
        startActivity(intent);
        MainActivity.this.finish();
    }

    //***********************************************************************************************
    // ゲーム情報再設定
    //***********************************************************************************************
    private void myIntentMainActivity() {

        // タップレイアウト画像をクリア
        m_rlTapLayout.removeAllViews();

        // ターゲット情報をクリア
        m_cmyStruct = null;
        // ゲーム終了ダイアログクローズフラグ
        m_bEndDialogFlg = false;
        //　カウントダウン画面表示
        m_frameLayoutCountDown.setVisibility(View.VISIBLE);

        // 変数初期化
        myInitialize();

        // ターゲット情報を初期化
        for(int iLoop = 0; iLoop < m_cmyStruct.length; iLoop ++ ) {
            // myInitialize above has fetched the array again, since it was set null just before.
            // Each record gets back its full hardness and becomes unused and untapped, so
            // mySetTarget can place it again.
            m_cmyStruct[iLoop].g_bUse = false;
            m_cmyStruct[iLoop].g_bTap = false;
            m_cmyStruct[iLoop].g_iHard = m_cmyStruct[iLoop].g_iMaxHard;
        }

        // ゲーム情報設定
        myDispGameInfo();

        // インターステシャル広告設定
        myInterstitialAd(m_sUnitId);

        // サウンド設定
        myTapSoundSetup();
        // BGM設定
        audioPlay();

        // ゲーム開始
        myStartProcess();
    }

    //***********************************************************************************************
    // ゲーム開始カウントダウン
    //***********************************************************************************************
    private void myStartProcess() {

        // The ticks come about a second apart. The first tick finds m_iStartDown at 3 and shows
        // nothing, the next two show 2 and 1 with the count sound, and the one after that shows
        // GO! with its own sound; the GO! check blanks the label if another tick comes.
        m_iStartDown = 3;
        m_tvCountDown.setText("");

        //　スタートカウントダウンセット
        m_countStartDownTimer = new CountDownTimer(4200, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Zero or below is the GO! step; 1 and 2 show the number. The text check keeps GO!
                // from being shown twice.
                if(m_iStartDown <= 0){

                    if( m_tvCountDown.getText().toString().equals("GO!")) {
                        m_tvCountDown.setText("");
                    }else {
                        if( m_bMusic ) {
                            m_soundPool.play(m_iCountGoSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        }
                        m_tvCountDown.setText("GO!");
                    }

                } else if( m_iStartDown < 3 ) {

                    if( m_bMusic ) {
                        m_soundPool.play(m_iCountSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    }

                    m_tvCountDown.setText(""+m_iStartDown);
                }

                // The scale-in animation runs on every tick, even on the first one when the label
                // is empty.
                myFadeinXml(m_tvCountDown);

                m_iStartDown--;
            }

            // Order matters here: the cover is hidden and taps enabled before the first targets go
            // in, and the stage timer starts only after the targets are placed.
            @Override
            public void onFinish( ) {

                // カウントダウン画面を非表示（タップがあった時に後ろの画像を触なくするため）
                m_frameLayoutCountDown.setVisibility(View.GONE);

                // タップ有効化
                m_bTapFlg = true;
                // 初期ターゲット設定
                if( m_iLapFlg == 0 ) {
                    mySetTarget();
                } else {
                    mySetTarget_Type1();
                }

                // ゲームタイマースタート！！！
                mySetTimer();
            }

        }.start();
    }

    //***********************************************************************************************
    // インターステシャル広告設定
    //***********************************************************************************************
    private void myInterstitialAd(String sUnitId) {

        // Create an ad.
        if( !sUnitId.equals("") ) {

            m_InterstitialAd = new InterstitialAd(this);
            m_InterstitialAd.setAdUnitId(sUnitId);

            m_InterstitialAd.loadAd(new AdRequest.Builder().build());

            // The listener is set just after loadAd; its callbacks come back on the main thread,
            // so it is in place before any of them run.
            m_InterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("[debug]","Interstitial onAdLoaded()");
                    m_iIntensialErrorCode = 0;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("[debug]","Interstitial onAdFailedToLoad() with error code: " + errorCode);
                    m_iIntensialErrorCode = errorCode;
                }

                @Override
                public void onAdClosed() {
                    Log.d("debug", "onAdClosed()");

                    myIntentMainActivity();
                }
            });
        }
    }

    //***********************************************************************************************
    // 終了処理
    //***********************************************************************************************
    private void myEndProcess() {

        // Called when a stage ends or the screen is left; only sound is shut down here, and timers
        // are cancelled by the callers.
        myEndAudioAndSound();
    }

    //***********************************************************************************************
    // サウンド
    //***********************************************************************************************
    private void myEndAudioAndSound() {

        // Releasing the pool drops every loaded sound id, so myTapSoundSetup must load them again
        // before the next stage. The player is stopped only when one exists, because audioStop
        // does not check for null.
        if( m_soundPool != null ) {
            m_soundPool.release();
            m_soundPool = null;
        }
        if(m_mediaPlayer !=null){
            audioStop();
        }
    }

    /**
     * Does nothing once the pool is released or when music is off, so it can be called at any
     * time, including after the stage ends.
     */
    private void myTapSound(int iSoundId) {

        if( m_soundPool != null ) {
            if( m_bMusic) {
                m_soundPool.play(iSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }

    private void myTapSoundSetup() {

        // SoundPool設定
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Up to five effects play at once. load works in the background, so a play before a sound
        // has finished loading makes no sound.
        m_soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(5)
                .build();

        // カウントダウン
        m_iCountSoundId = m_soundPool.load(getApplicationContext(),R.raw.ty_ilytq_sec02_v01a,1);
        m_iCountGoSoundId = m_soundPool.load(getApplicationContext(),R.raw.ty_ilytq_sec1_v01a,1);

        // ショット
        m_iShotSoundId = m_soundPool.load(getApplicationContext(),R.raw.shot,1);
        m_iShotHitSoundId = m_soundPool.load(getApplicationContext(),R.raw.shot_hit,1);
        m_iShotBombSoundId = m_soundPool.load(getApplicationContext(),R.raw.shot_bomb,1);
    }

    // BGM再生
    private boolean myAudioSetup(){

        // Volume keys are tied to the music stream so that they change the BGM level on this
        // screen.
        m_mediaPlayer = new MediaPlayer();
        m_mediaPlayer.release();
        m_mediaPlayer = MediaPlayer.create(this,R.raw.ryunomai);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        return true;
    }
    /**
     * The completion listener starts the track again when it ends, so the BGM loops. With music
     * off, the player just made is stopped and released again, leaving m_mediaPlayer null.
     */
    private void audioPlay(){

        if( m_mediaPlayer == null ) {
            // 初期化されていない場合のみ、セットアップ
            if(!myAudioSetup()){
                Toast.makeText(getApplication(), "Error: read audio file", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        //　音楽終了時、もう一度流す
        m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                m_mediaPlayer.start();
            }
        });

        if(m_bMusic){
            m_mediaPlayer.start();
        }else{
            if(m_mediaPlayer !=null){
                audioStop();
            }
        }
    }
    /**
     * The order is stop, reset, release, then null, so audioPlay will make a new player next time.
     * Callers check for null first.
     */
    private void audioStop(){
        m_mediaPlayer.stop();
        m_mediaPlayer.reset();
        m_mediaPlayer.release();
        m_mediaPlayer = null;
    }

    //***********************************************************************************************
    // 文字のアニメーション
    //***********************************************************************************************
    private void myFadeinXml(TextView tv) {

        // Plays the scale_fadein animation from the resources on the given label; used for each
        // countdown step.
        Animation anime = AnimationUtils.loadAnimation(this, R.anim.scale_fadein);
        tv.startAnimation(anime);
    }

    /**
     * The listener blanks the label when the animation ends, so the percent message goes away once
     * it has played.
     */
    private void myFadeinXmlEndCountDown(TextView tv) {

        Animation anime = AnimationUtils.loadAnimation(this, R.anim.scale_fadein_set);
        tv.startAnimation(anime);
        anime.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {

                tv.setText("");
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    //***********************************************************************************************
    // ゲームカウントダウン
    //***********************************************************************************************
    private void mySetTimer(){

        // The length is truncated to whole seconds: a 35.5 s limit runs 35000 ms, though the label
        // showed 35.500 before the start. Ticks come every 100 ms and carry the remaining ms.
        m_countDownTimer = new CountDownTimer(1000 * (long)m_fLimitTime, 100) {

            // インターバルで呼ばれる
            @Override
            public void onTick(long millisUntilFinished) {

                m_lUntilFinished = millisUntilFinished;
                m_tvTimer.setText(m_dataFormat.format(millisUntilFinished));

                //　残り時間の色設定
                for(Double dPercent : m_mpEndCountDown.keySet()) {

                    // The window around each mark is 100 ms wide, the same as the tick interval,
                    // so about one tick lands in it. With 10 s and the 0.9 mark at 1000 ms, a tick
                    // at 1030 ms shows "残り時間：10%" in red. break stops after the first mark hit.
                    double dValue = m_mpEndCountDown.get(dPercent);
                    // 設定時間の±５０ms以内だったら表示
                    if( ((dValue - 50) < millisUntilFinished) && (millisUntilFinished < (dValue + 50)) ) {

                        int iPercent = (int)(dPercent * 100);
                        m_tvEndCountDown.setText("残り時間：" + (100 - iPercent) + "%");
                        //色変える　
                        m_tvEndCountDown.setTextColor(getResources().getColor(m_mpEndCountColor.get(dPercent)));
                        myFadeinXmlEndCountDown(m_tvEndCountDown);

                        break;
                    }
                }

                // The scan starts at the entry for the current phase, and break allows at most one
                // phase step per tick. With marks 20000 and 10000, phase 1 checks 20000 and phase
                // 2 checks 10000. If taps have already moved the phase on, the scan starts at a
                // later entry. New targets go into unused records, and unbroken ones stay.
                if( m_iMaxPhase > 1 ) {
                    for (int iLoop = (m_iNowPhase - 1); iLoop < m_aiPhaseCheckTime.length; iLoop++) {
                        // 残り時間がフェーズ切替時間を下回ったらフェーズ更新
                        if (millisUntilFinished < m_aiPhaseCheckTime[iLoop]) {

                            //　フェーズ更新
                            m_iNowPhase++;

                            // 現在フェーズがフェーズ合計よりも少ない場合はターゲットセットする
                            if (m_iMaxPhase >= m_iNowPhase) {

                                // フェーズを画面表示
                                myDispPhase();
                                // ターゲット設定
                                mySetTarget();
                            }
                            break;
                        }
                    }
                }
            }
            // インターバルが終了した場合
            @Override
            public void onFinish() {
                // Taps are turned off first, so no more effects are drawn while the stage is
                // judged.
                m_bTapFlg = false;

                m_tvTimer.setText(m_dataFormat.format(0));

                // ゲームクリア判定
                myEndProcess();
                myCheckGameClear();
            }
        }.start();
    }

    //***********************************************************************************************
    // ターゲット作成
    //***********************************************************************************************
    public TextView[] mySetTargetImage(int iPrevX,
                                 int iPrevY,
                                 int iType,
                                 int iSize,
                                 String sTag,
                                 final int iMaxHard,
                                 int iPoint,
                                 int iRotate) {

        // Builds one target centred on (iPrevX, iPrevY) with a point label above it and a hardness
        // label below it, adds all three to the tap layout and returns the two labels for the
        // caller to keep in the record. With size 200 at (500, 800), the image goes at (400, 700)
        // and the hardness label at y 900.
        TextView[] tvInfo = new TextView[2];

        final ImageView imageView = new ImageView(getApplicationContext());

        imageView.setImageDrawable(null);
        imageView.setImageDrawable(getResources().getDrawable(iType));

        // ポイント初期表示　＜－－－－－－－
        TextView tvPoint = new TextView(getApplicationContext());
        tvPoint.setText(String.valueOf(iPoint));
        tvPoint.setTextColor(getResources().getColor(R.color.red));

        Paint paint = new Paint();
        paint.setTextSize(tvPoint.getTextSize());
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Line height from the font metrics, so the point label sits fully above the image.
        float fHeight = Math.abs(fm.top) + Math.abs(fm.descent);

        tvPoint.setX(iPrevX - iSize/2);
        tvPoint.setY(iPrevY - iSize/2 - fHeight);

        // 拡大率0.0
        tvPoint.setScaleX(0.0f);
        tvPoint.setScaleY(0.0f);
        tvInfo[0] = tvPoint;
        // －－－－－－－＞

        // 硬さ表示　＜－－－－－－－
        TextView tvHard = new TextView(getApplicationContext());
        // Reads taps so far over full hardness, starting at "0/" and the maximum, for example
        // "0/3".
        tvHard.setText("0/" + String.valueOf(iMaxHard));
        tvHard.setTextColor(getResources().getColor(R.color.blue));

        tvHard.setX(iPrevX - iSize/2);
        tvHard.setY(iPrevY + iSize/2);

        // 拡大率0.0
        tvHard.setScaleX(0.0f);
        tvHard.setScaleY(0.0f);

        tvInfo[1] = tvHard;
        // －－－－－－－＞

        imageView.setLayoutParams(new LinearLayout.LayoutParams(iSize,iSize));

        // 移動後の設定
        imageView.setX(iPrevX - iSize/2);
        imageView.setY(iPrevY - iSize/2);

        // The tag is how a touched view finds its record in m_cmyStruct.
        imageView.setTag(sTag);

        // タッチリスナー
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ゲーム終わり際クリック制御
                if( m_bEndDialogFlg) {
                    return false;
                }

                // Adds the view's position to the touch point inside it, giving layout coordinates
                // for the effect flash.
                float x = v.getX() + event.getX();
                float y = v.getY() + event.getY();

                switch (event.getAction() & MotionEvent.ACTION_MASK ) {

                    case MotionEvent.ACTION_DOWN:

                        // 一瞬タップ判定
                        for(int iLoop = 0; iLoop < m_cmyStruct.length; iLoop ++ ) {

                            if(v.getTag().toString().equals(m_cmyStruct[iLoop].g_sTag)) {

                                // Each press takes one off hardness. At 0 or below the target
                                // breaks: it is removed, the hardness label shows max/max and is
                                // removed, the point label grows and is removed, and the points go
                                // to both totals. Above 0 it is a hit: with hardness 3, the first
                                // press leaves 2 and the label reads "1/3".
                                m_cmyStruct[iLoop].g_iHard--;

                                if( m_cmyStruct[iLoop].g_iHard <= 0 ) {

                                    // 撃破数をカウントアップ
                                    m_iBreakCount++;
                                    myVibratorTapHit(100);
                                    // 爆発アニメ
                                    myCheckTapping(x,y,3);

                                    // タップ済みにして非表示
                                    m_cmyStruct[iLoop].g_bTap = true;
                                    m_rlTapLayout.removeView(v);
                                    //　硬さ表示をMAX表示
                                    m_cmyStruct[iLoop].g_tvHard.setText(
                                            String.valueOf(m_cmyStruct[iLoop].g_iMaxHard - m_cmyStruct[iLoop].g_iHard)
                                                    + "/"
                                                    + m_cmyStruct[iLoop].g_iMaxHard);
                                    // ポイントアニメーション and ポイント表示消去
                                    myPointAnimate(m_cmyStruct[iLoop].g_tvPoint, true);
                                    // Hard表示は消滅させる
                                    m_rlTapLayout.removeView(m_cmyStruct[iLoop].g_tvHard);

                                    // ポイント加算・総合得点再設定
                                    m_iPoint = m_iPoint + m_cmyStruct[iLoop].g_iPoint;
                                    // The total lives in TopActivity so that it carries over from
                                    // stage to stage.
                                    TopActivity.g_iTotalPoint = TopActivity.g_iTotalPoint + m_cmyStruct[iLoop].g_iPoint;
                                    myDispPoint();
                                    // Stops scanning the records once the touched target has
                                    // broken.
                                    break;

                                } else {

                                    // バイブレーション設定
                                    myVibratorTapHit(50);

                                    // 硬さ表示をカウントアップ
                                    m_cmyStruct[iLoop].g_tvHard.setText(
                                            String.valueOf(m_cmyStruct[iLoop].g_iMaxHard - m_cmyStruct[iLoop].g_iHard)
                                                    + "/"
                                                    + m_cmyStruct[iLoop].g_iMaxHard);
                                    // 硬さ表示アニメーション
                                    myPointAnimate(m_cmyStruct[iLoop].g_tvHard, false);

                                    // ヒットアニメ
                                    myCheckTapping(x,y,2);

                                }
                            }
                        }
                        // クリア判定
                        if(myCheckAllTapFlg()) {

                            //　フェーズ更新
                            m_iNowPhase++;

                            // 現在フェーズがフェーズ合計よりも少ない場合はターゲットセットする
                            if (m_iMaxPhase >= m_iNowPhase) {
                                // フェーズを画面表示
                                myDispPhase();
                                //　ターゲット設定
                                mySetTarget();

                            } else {
                                // フェーズがMAXに達した場合
                                if (m_countDownTimer != null) {
                                    m_countDownTimer.cancel();
                                    m_countDownTimer = null;

                                    // ゲーム終了
                                    myEndProcess();
                                    myCheckGameClear();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP: // 離す
                        break;
                }

                // Returning true uses up the touch, so onTouchEvent does not also draw a shot
                // flash for it.
                return true;
            }
        });

        // Children added later are drawn on top, so the labels are drawn over the image.
        m_rlTapLayout.addView(imageView);
        m_rlTapLayout.addView(tvPoint);
        m_rlTapLayout.addView(tvHard);

        // Callers pass 1 for the star drawables, which then pulse.
        if(iRotate == 1) {
            mySetAnimationScale(imageView);
        }
        return tvInfo;
    }
    //***********************************************************************************************
    // ターゲット設定アニメーション
    //***********************************************************************************************
    public void mySetAnimationScale(final ImageView img) {

        // Grows from 0.1 to full size in 200 ms, shrinks back to 0.1 over 4800 ms, then calls
        // itself again, so each pulse lasts 5 s and they go on one after another.
        img.setScaleX(0.1f);
        img.setScaleY(0.1f);

        ViewCompat.animate(img).setDuration(200).scaleX(1).scaleY(1).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
            }

            @Override
            public void onAnimationEnd(View view) {

                ViewCompat.animate(img).setDuration(4800).scaleX(0.1f).scaleY(0.1f).setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                    }

                    @Override
                    public void onAnimationEnd(View view) {

                        mySetAnimationScale(img);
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
    //***********************************************************************************************
    // ターゲット作成（移動あり）
    //***********************************************************************************************
    public TextView[] mySetTargetImage_Type1(int iPrevX,
                                            int iPrevY,
                                            int iTargetX,
                                            int iTargetY,
                                            int iType,
                                            int iSize,
                                            String sTag,
                                            final int iMaxHard,
                                            int iPoint) {

        // Same as mySetTargetImage but without the pulse: the image starts centred on (iPrevX,
        // iPrevY) and then moves toward the target point while its labels stay at the start.
        TextView[] tvInfo = new TextView[2];

        final ImageView imageView = new ImageView(getApplicationContext());

        imageView.setImageDrawable(null);
        imageView.setImageDrawable(getResources().getDrawable(iType));

        // ポイント初期表示　＜－－－－－－－
        TextView tvPoint = new TextView(getApplicationContext());
        tvPoint.setText(String.valueOf(iPoint));
        tvPoint.setTextColor(getResources().getColor(R.color.red));

        Paint paint = new Paint();
        paint.setTextSize(tvPoint.getTextSize());
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fHeight = Math.abs(fm.top) + Math.abs(fm.descent);

        tvPoint.setX(iPrevX - iSize/2);
        tvPoint.setY(iPrevY - iSize/2 - fHeight);

        // 拡大率0.0
        tvPoint.setScaleX(0.0f);
        tvPoint.setScaleY(0.0f);
        tvInfo[0] = tvPoint;
        // －－－－－－－＞

        // 硬さ表示　＜－－－－－－－
        TextView tvHard = new TextView(getApplicationContext());
        tvHard.setText("0/" + String.valueOf(iMaxHard));
        tvHard.setTextColor(getResources().getColor(R.color.blue));

        tvHard.setX(iPrevX - iSize/2);
        tvHard.setY(iPrevY + iSize/2);

        // 拡大率0.0
        tvHard.setScaleX(0.0f);
        tvHard.setScaleY(0.0f);

        tvInfo[1] = tvHard;
        // －－－－－－－＞

        imageView.setLayoutParams(new LinearLayout.LayoutParams(iSize,iSize));

        // 移動前の設定
        imageView.setX(iPrevX - iSize/2);
        imageView.setY(iPrevY - iSize/2);

        imageView.setTag(sTag);

        // タッチリスナー
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ゲーム終わり際クリック制御
                if( m_bEndDialogFlg) {
                    return false;
                }

                float x = v.getX() + event.getX();
                float y = v.getY() + event.getY();

                switch (event.getAction() & MotionEvent.ACTION_MASK ) {

                    case MotionEvent.ACTION_DOWN:

                        // 一瞬タップ判定
                        for(int iLoop = 0; iLoop < m_cmyStruct.length; iLoop ++ ) {

                            if(v.getTag().toString().equals(m_cmyStruct[iLoop].g_sTag)) {

                                m_cmyStruct[iLoop].g_iHard--;

                                // Breaks only when hardness reaches exactly 0; the broken view is
                                // removed from the layout, so it gets no further presses.
                                if( m_cmyStruct[iLoop].g_iHard == 0 ) {

                                    // 撃破数をカウントアップ
                                    m_iBreakCount++;
                                    // バイブレーション設定
                                    myVibratorTapHit(100);
                                    // 爆発アニメ
                                    myCheckTapping(x,y,3);

                                    // タップ済みにして非表示
                                    m_cmyStruct[iLoop].g_bTap = true;
                                    m_rlTapLayout.removeView(v);
                                    //　硬さ表示をMAX表示
                                    m_cmyStruct[iLoop].g_tvHard.setText(
                                            String.valueOf(m_cmyStruct[iLoop].g_iMaxHard - m_cmyStruct[iLoop].g_iHard)
                                                    + "/"
                                                    + m_cmyStruct[iLoop].g_iMaxHard);
                                    // ポイントアニメーション and ポイント表示消去
                                    myPointAnimate(m_cmyStruct[iLoop].g_tvPoint, true);
                                    // Hard表示は消滅させる
                                    m_rlTapLayout.removeView(m_cmyStruct[iLoop].g_tvHard);

                                    // ポイント加算・総合得点再設定
                                    m_iPoint = m_iPoint + m_cmyStruct[iLoop].g_iPoint;
                                    TopActivity.g_iTotalPoint = TopActivity.g_iTotalPoint + m_cmyStruct[iLoop].g_iPoint;
                                    myDispPoint();
                                    break;

                                } else {

                                    // バイブレーション設定
                                    myVibratorTapHit(50);

                                    // 硬さ表示をカウントアップ
                                    m_cmyStruct[iLoop].g_tvHard.setText(
                                            String.valueOf(m_cmyStruct[iLoop].g_iMaxHard - m_cmyStruct[iLoop].g_iHard)
                                                    + "/"
                                                    + m_cmyStruct[iLoop].g_iMaxHard);
                                    // 硬さ表示アニメーション
                                    myPointAnimate(m_cmyStruct[iLoop].g_tvHard, false);

                                    // ヒットアニメ
                                    myCheckTapping(x,y,2);
                                }
                            }
                        }
                        // クリア判定
                        if(myCheckAllTapFlg()) {

                            //　フェーズ更新
                            m_iNowPhase++;

                            // 現在フェーズがフェーズ合計よりも少ない場合はターゲットセットする
                            if (m_iMaxPhase >= m_iNowPhase) {
                                // フェーズを画面表示
                                myDispPhase();
                                //　ターゲット設定
                                mySetTarget();

                            } else {
                                // フェーズがMAXに達した場合
                                if (m_countDownTimer != null) {
                                    m_countDownTimer.cancel();
                                    m_countDownTimer = null;

                                    // ゲーム終了
                                    myEndProcess();
                                    myCheckGameClear();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 移動中
                        break;
                    case MotionEvent.ACTION_UP: // 離す
                        break;
                }

                return true;
            }
        });

        m_rlTapLayout.addView(imageView);
        m_rlTapLayout.addView(tvPoint);
        m_rlTapLayout.addView(tvHard);

        // translationX and translationY are end values, not offsets. setX above was itself stored
        // as translation, so this animation replaces that value rather than adding to it over the
        // 5000 ms.
        ViewCompat.animate(imageView)
                .setDuration(5000)
                .translationX(iTargetX)
                .translationY(iTargetY)
                .alpha(1)
                .setListener(new ViewPropertyAnimatorListener() {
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

        return tvInfo;
    }

    //***********************************************************************************************
    // ターゲット設定
    //***********************************************************************************************
    public void mySetTarget(){

        // Counts records already used, picks a random count, then walks the unused records in
        // array order, marks each used and places it until that many are set. If fewer unused
        // records are left than the count, all of them are placed.
        TextView[] tvSettingInfo = new TextView[2];
        // 残り移動数を確保
        int iUseCount = 0;
        int iTargetCount = myGetTargets();
        for( int iLoop = 0; iLoop < m_cmyStruct.length; iLoop++) {

            if( m_cmyStruct[iLoop].g_bUse ) {
                iUseCount++;
            }
        }
        // When every entry is already in use, no target can be placed, so the stage is judged at
        // once instead, and the stage timer is stopped so that its onFinish does not judge again.
        if( iUseCount < m_cmyStruct.length ) {
            int iSetCount = 0;

            // ターゲット画像設定
            for (int iLoop = 0; iLoop < m_cmyStruct.length; iLoop++) {

                if (!m_cmyStruct[iLoop].g_bUse) {

                    m_cmyStruct[iLoop].g_bUse = true;

                    // The six star drawables get the pulse (last argument 1); every other type
                    // stays still.
                    if( m_cmyStruct[iLoop].g_iType == R.drawable.star8_400x400_yellow
                            || m_cmyStruct[iLoop].g_iType == R.drawable.star8_400x400_blue
                            || m_cmyStruct[iLoop].g_iType == R.drawable.star8_400x400_green
                            || m_cmyStruct[iLoop].g_iType == R.drawable.star8_400x400_purple
                            || m_cmyStruct[iLoop].g_iType == R.drawable.star8_400x400_red
                            || m_cmyStruct[iLoop].g_iType == R.drawable.star8_400x400_white
                            ) {

                        tvSettingInfo = mySetTargetImage(m_cmyStruct[iLoop].g_iX,
                                m_cmyStruct[iLoop].g_iY,
                                m_cmyStruct[iLoop].g_iType,
                                m_iSize,
                                m_cmyStruct[iLoop].g_sTag,
                                m_cmyStruct[iLoop].g_iHard,
                                m_cmyStruct[iLoop].g_iPoint,
                                1);

                    } else {

                        tvSettingInfo = mySetTargetImage(m_cmyStruct[iLoop].g_iX,
                                m_cmyStruct[iLoop].g_iY,
                                m_cmyStruct[iLoop].g_iType,
                                m_iSize,
                                m_cmyStruct[iLoop].g_sTag,
                                m_cmyStruct[iLoop].g_iHard,
                                m_cmyStruct[iLoop].g_iPoint,
                                0);
                    }

                    // The record keeps its labels so a later press can update and animate them.
                    m_cmyStruct[iLoop].g_tvPoint = tvSettingInfo[0];
                    m_cmyStruct[iLoop].g_tvHard = tvSettingInfo[1];

                    iSetCount++;

                    if (iSetCount == iTargetCount) {
                        break;
                    }
                }
            }

        } else {
            if( m_countDownTimer != null ) {
                m_countDownTimer.cancel();
                m_countDownTimer = null;
            }
            myCheckGameClear();
        }
    }

    //***********************************************************************************************
    // ターゲット設定レーン１
    //***********************************************************************************************
    public void mySetTarget_Type1(){

        // Like mySetTarget, but each target moves from the previous record's position, or from (0,
        // 0) for record 0, toward its own g_iX and g_iY. Star types get no pulse here.
        TextView[] tvSettingInfo;
        // 残り移動数を確保
        int iUseCount = 0;
        int iTargetCount = myGetTargets();
        for( int iLoop = 0; iLoop < m_cmyStruct.length; iLoop++) {

            if( m_cmyStruct[iLoop].g_bUse ) {
                iUseCount++;
            }
        }
        if( iUseCount < m_cmyStruct.length ) {
            int iSetCount = 0;
            int iPrevX = 0;
            int iPrevY = 0;

            // ターゲット画像設定
            for (int iLoop = 0; iLoop < m_cmyStruct.length; iLoop++) {

                if (!m_cmyStruct[iLoop].g_bUse) {

                    m_cmyStruct[iLoop].g_bUse = true;

                    if( iLoop > 0 ) {
                        iPrevX = m_cmyStruct[iLoop - 1].g_iX;
                        iPrevY = m_cmyStruct[iLoop - 1].g_iY;
                    }

                    tvSettingInfo = mySetTargetImage_Type1(iPrevX,
                                                            iPrevY,
                                                            m_cmyStruct[iLoop].g_iX,
                                                            m_cmyStruct[iLoop].g_iY,
                                                            m_cmyStruct[iLoop].g_iType,
                                                            m_iSize,
                                                            m_cmyStruct[iLoop].g_sTag,
                                                            m_cmyStruct[iLoop].g_iHard,
                                                            m_cmyStruct[iLoop].g_iPoint);

                    m_cmyStruct[iLoop].g_tvPoint = tvSettingInfo[0];
                    m_cmyStruct[iLoop].g_tvHard = tvSettingInfo[1];

                    iSetCount++;

                    if (iSetCount == iTargetCount) {
                        break;
                    }
                }
            }
        } else {
            myCheckGameClear();
        }
    }

    //***********************************************************************************************
    // ターゲット出現数取得
    //***********************************************************************************************
    public int myGetTargets() {

        // Each of three draws is 0 to 6, with 0 raised to 1, so each is 1 to 6 and 1 comes twice
        // as often; the sum is 3 to 18. Draws 0, 4 and 6 give 1 + 4 + 6 = 11.
        Random random = new Random();
        int iDx = random.nextInt(7);
        int iDy = random.nextInt(7);
        int iDz = random.nextInt(7);

        if( iDx <= 0) iDx = 1;
        if( iDy <= 0) iDy = 1;
        if( iDz <= 0) iDz = 1;

        return iDx + iDy + iDz;
    }

    //***********************************************************************************************
    // タップ位置即時解析
    //***********************************************************************************************
    private boolean myCheckTapping(float fX, float fY, int iTapMode) {

        // Nothing is drawn or played while the end dialog is up or before taps are on; mode 1 is a
        // shot, 2 a hit, 3 a break, and any other value acts as a shot.
        if( m_bEndDialogFlg ) {
            return false;
        }

        if( m_bTapFlg ) {

            switch (iTapMode) {
                case 1:
                    // ショット発射音
                    myTapSound(m_iShotSoundId);
                    //　ショットアニメーション
                    myTapAnimate(fX, fY, R.drawable.laser_blue_256x256);
                    break;

                case 2:
                    // ターゲットＨＩＴ音
                    myTapSound(m_iShotHitSoundId);
                    //　ショットＨＩＴ時のＨＩＴアニメーション
                    myTapAnimate(fX, fY, R.drawable.laser_hit2_blue_red_256x256);
                    break;

                case 3:
                    // ターゲット撃破音
                    myTapSound(m_iShotBombSoundId);
                    // ターゲット撃破アニメーション
                    myTapAnimate(fX, fY, R.drawable.laser_point_blue_red_256x256);
                    break;

                default:
                    // ショット発射音
                    myTapSound(m_iShotSoundId);
                    //　ショットアニメーション
                    myTapAnimate(fX, fY, R.drawable.laser_blue_256x256);
                    break;
            }
        }

        return true;
    }

    /**
     * lTime is the vibration length in ms; with vibration off this does nothing.
     */
    private void myVibratorTapHit(long lTime) {

        if( m_bVibration ) {
            // VibrationEffect exists from API 26 (O), and older devices use the duration overload.
            // lTime is the duration in ms: 100 on a break, 50 on a hit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Android O以降の処理
                VibrationEffect vibrationEffect;
                vibrationEffect = VibrationEffect.createOneShot(lTime, VibrationEffect.DEFAULT_AMPLITUDE);
                m_vibrator.vibrate(vibrationEffect);
            } else {
                // Android O未満は従来の方法
                m_vibrator.vibrate(lTime);
            }
        }
    }

    //***********************************************************************************************
    // レーザーアニメイメージ設定
    //***********************************************************************************************
    public void myTapAnimate(float fX, float fY, int resourceId) {

        // The flash is 64 dp converted to px: density 3 gives 192 px. It is centred on the tap.
        final int iWidth = 64;
        float fDencity = getResources().getDisplayMetrics().density;
        final int iPx = (int)(iWidth * fDencity);

        final ImageView img = new ImageView(getApplicationContext());

        img.setImageDrawable(null);
        img.setImageDrawable(getResources().getDrawable(resourceId));
        img.setLayoutParams(new LinearLayout.LayoutParams(iPx,iPx));

        img.setX(fX - iPx/2);
        img.setY(fY - iPx/2);

        // The flash starts 40 times larger and invisible, appears in 10 ms and then shrinks to
        // nothing in 200 ms, so it reads as a ring that collapses onto the tap. At the end its
        // drawable is dropped and the view removed.
        img.setScaleX(40);
        img.setScaleY(40);
        img.setAlpha(0);

        m_rlTapLayout.addView(img);

        // タップ時の動きの定義 (表示後に縮小して消去)
        ViewCompat.animate(img).setDuration(10).alpha(1).setListener(new ViewPropertyAnimatorListener() {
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

    //***********************************************************************************************
    // ターゲット撃破時ポイント等アニメーション
    //***********************************************************************************************
    public void myPointAnimate(final TextView tv, final boolean bRemove) {

        // アニメーションは小さい状態のみがOK！！
        tv.setScaleX(0);
        // Each run starts again from scale 0 and full opacity, so a hardness label that faded on
        // the last hit can play again.
        tv.setScaleY(0);
        tv.setAlpha(1);
        // ポイントの場合は最大１０倍、Hard表示の場合は１０倍
        float fX = 10;
        float fY = 10;

        // A label with "/" is a hardness label and grows to 10 times its size. A point label grows
        // to its own value, capped at 10: "3" grows 3 times and "25" grows 10 times. Its text
        // comes from String.valueOf of an int, so parseFloat can read it.
        String s = tv.getText().toString();
        if( !s.contains("/") ) {

            // ポイントの場合は最大１０倍
            fX = Float.parseFloat(s);
            fY = Float.parseFloat(s);
            if( fX > 10) fX = 10;
            if( fY > 10) fY = 10;
        }

        // Grows and fades out over 2 s. Only point labels of broken targets are removed at the
        // end; hardness labels on a hit stay in the layout at alpha 0.
        ViewCompat.animate(tv).setDuration(2000).scaleX(fX).scaleY(fY).alpha(0).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {

                if( bRemove ) {
                    m_rlTapLayout.removeView(tv);
                }
            }

            @Override
            public void onAnimationCancel(View view) {
            }
        });
    }

    //***********************************************************************************************
    // ターゲットオールタップ判定
    //***********************************************************************************************
    private boolean myCheckAllTapFlg() {

        // True when every used record is also tapped, and also true when no record is used at all.
        boolean bTap = true;

        // クリア判定
        for(int iLoop = 0; iLoop < m_cmyStruct.length; iLoop ++ ) {
            if (m_cmyStruct[iLoop].g_bUse) {
                if (!m_cmyStruct[iLoop].g_bTap) {
                    bTap = false;
                    break;
                }
            }
        }

        return bTap;
    }

    //***********************************************************************************************
    // 得点表示
    //***********************************************************************************************
    private void myDispPoint() {
        // Shows the total followed by the stage points in brackets, for example "1250(80)".
        m_tvTotalPoint.setText(String.valueOf(TopActivity.g_iTotalPoint) + "(" + m_iPoint + ")");
    }

    //***********************************************************************************************
    // フェーズ表示
    //***********************************************************************************************
    private void myDispPhase() {
        // Shows the current phase over the phase count, for example "2/3".
        m_tvPhase.setText(String.valueOf(m_iNowPhase) + "/" + m_iMaxPhase);
    }

    //***********************************************************************************************
    // ゲームクリアチェック
    //***********************************************************************************************
    private void myCheckGameClear() {

        // iGameClear picks the dialog in myShowEndMessage: 0 clear, 1 game over. iClearFlg 1
        // chooses the clear animations and fireworks.
        String sMes = "";
        int iGameClear = 0;
        int iClearFlg = 0;  //　花火表示フラグ

        boolean bTap = myCheckAllTapFlg();
        // Counted under g_iNowLevel before it can be raised below, so the play is recorded for the
        // level just played, and the whole count list is saved at once.
        TopActivity.g_aiExecCount[TopActivity.g_iNowLevel]++;
        mySetUserDataExecCount();

        if( bTap ) {

            // 残り時間をポイントに加算
            int iNokori = (int)m_lUntilFinished/1000;
            // Whole seconds left become bonus points: 12345 ms left gives 12.
            m_iPoint += iNokori;

            // 現在得点に加算
            TopActivity.g_iTotalPoint = TopActivity.g_iTotalPoint + iNokori;
            myDispPoint();

            //　現在のレベルが到達レベルと同じだったら現在レベルを＋１、更新
            if( TopActivity.g_iClearLevel == TopActivity.g_iNowLevel ) {
                TopActivity.g_iNowLevel = TopActivity.g_iNowLevel + 1;
                TopActivity.g_iClearLevel = TopActivity.g_iNowLevel;
            }

            // 現在ステージがＭＡＸステージよりも大きい場合はＭＡＸステージまで
            if( TopActivity.g_iNowLevel > 99)
            {
                // g_iClearLevel was copied before this cap, so clearing level 99 leaves it at 100
                // while g_iNowLevel returns to 99. myExecShowDialog checks m_iNowLevel, the level
                // just played, before the ending screen.
                TopActivity.g_iNowLevel = 99;
            }

            // ゲーム完了ダイアログ設定・表示
            // + 得点 = XXXX
            sMes = getResources().getString(R.string.stage_game_clear_message) + "\n\n" + "★☆獲得得点 ( " + m_iPoint + " ) ☆★";

            iGameClear = 0;
            // 花火転送用
            iClearFlg = 1;

        } else {

            // 得点
            sMes = getResources().getString(R.string.stage_game_over_message) + "\n\n" + "　獲得得点 ( " + m_iPoint + " ) ";
            sMes += "\n　壊した数 [ " + m_iBreakCount + " ] ";
            sMes += "\n\n「再挑戦」しますか？";

            // ゲーム失敗ダイアログ設定・表示
            iGameClear = 1;

        }

        // ゲームクリアアニメーション
        myGameEndAnim(iClearFlg);

        if( iClearFlg == 1 ) {

            // 花火クリアアニメーション
            myClearAnimate();
        }

        // ダイアログ表示
        myShowEndMessage(sMes, iGameClear);
    }

    //***********************************************************************************************
    // 花火クリアアニメーション
    //***********************************************************************************************
    public void myClearAnimate() {

        // 難易度で花火のファイルサイズ変更
        int iModCount = m_iNowLevel / 10;
        // The tens digit of the level picks the firework size and the units digit plus 1 the
        // fireworks per burst: level 37 uses size entry 3 plus 256 and 8 fireworks.
        m_iImageSize = m_cmyUtil.HANABI_IMAGE_SIZE_LIST[iModCount] + 256;

        int iCount = (m_iNowLevel % 10) + 1;
        myClearAnimateHanabi(m_iImageSize, iCount);

        myClearAnimatePo(m_iImageSize, iCount);
    }

    // ぽと単発処理
    public void myClearAnimatePo(final int iSize, final int iMaxCount) {

        final TextView tvPo = new TextView(getApplicationContext());
        tvPo.setText("ぽっ");
        // ぽっの文字色
        tvPo.setTextColor(getResources().getColor(R.color.orange));

        // Placed one line above the layout's bottom edge, 50 px left of centre, at 0.3 scale. Each
        // click adds one firework.
        tvPo.setX(m_iScreenWidth/2 - 50);
        // The label goes in the layout's bottom line and stays there while the loop runs.
        tvPo.setY(m_rlTapLayout.getHeight() - tvPo.getLineHeight());

        tvPo.setScaleX(0.3f);
        tvPo.setScaleY(0.3f);

        m_rlTapLayout.addView(tvPo);

        // Fades in for 100 ms and out over 4900 ms, then it is removed, a burst goes off and,
        // while m_bWhile holds, a new label starts the next cycle, about one burst every 5 s.
        ViewCompat.animate(tvPo).setDuration(100).alpha(1).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {

                ViewCompat.animate(tvPo).setDuration(4900).alpha(0).setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {

                            }

                            @Override
                            public void onAnimationEnd(View view) {

                                m_rlTapLayout.removeView(tvPo);
                                myClearAnimateHanabi(iSize, iMaxCount);
                                // ダイアログのボタンが押されるまで繰り返し表示
                                if( m_bWhile) {
                                    myClearAnimatePo(iSize,iMaxCount);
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

        tvPo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                float[] afHanabiImageScall = new float[]{0.5f, 1, 1.5f, 2, 2.5f, 3, 3.5f, 4, 4.5f, 5, 5.5f};

                // The nth click in a cycle adds a firework at scale afHanabiImageScall[n - 1]: the
                // first at 0.5, the tenth at 5. It always uses the first size entry and the
                // current image id without moving the id on.
                if( m_iPoTapCount < m_iPoTapMax) {

                    m_iPoTapCount++;

                    // 画像ＩＤが設定値の数よりも大きい場合は０に戻す
                    if( m_iHanabiImageId >= m_cmyUtil.HANABI_IMAGE_IDS.length) {
                        m_iHanabiImageId = 0;
                    }
                    // クリアアニメーション設定
                    myClearAnimateHanabiMain(m_cmyUtil.HANABI_IMAGE_SIZE_LIST[0] + 256,
                            m_iHanabiImageId,
                            afHanabiImageScall[m_iPoTapCount -1]);
                }
            }
        });
    }

    // 花火複数処理
    public void myClearAnimateHanabi(int iSize, int iMaxCount) {

        // 画像ＩＤが設定値の数よりも大きい場合は０に戻す
        if( m_iHanabiImageId >= m_cmyUtil.HANABI_IMAGE_IDS.length) {
            // The wrap runs before use, so the index read below stays inside HANABI_IMAGE_IDS.
            m_iHanabiImageId = 0;
        }

        // All fireworks of one burst share one image; the id moves on once per burst. The click
        // count is reset here, which opens a new set of clicks for each cycle.
        for( int iLoop = 0; iLoop < iMaxCount; iLoop ++ ) {

            // ポと連打数初期化
            m_iPoTapCount = 0;

            myClearAnimateHanabiMain(iSize, m_iHanabiImageId, 1);
        }

        // リソースＩＤカウントアップ
        m_iHanabiImageId++;
    }

    public void myClearAnimateHanabiMain(final int iSize, final int iImageId, float fImageSize) {

        // Starts invisible at scale 0, grows to fImageSize while fading in over 5 s, then fades
        // out over 3 s while sinking and is removed.
        final ImageView img = new ImageView(getApplicationContext());

        img.setImageDrawable(null);
        img.setImageDrawable(getResources().getDrawable(m_cmyUtil.HANABI_IMAGE_IDS[iImageId]));
        img.setLayoutParams(new LinearLayout.LayoutParams(iSize, iSize));

        // Each axis gets its own call, with that axis's extent first and the screen width and
        // height after it; the image is centred on the result.
        final int iX = m_cmyUtil.myCalcTargetPosition(m_iScreenWidth, m_iScreenWidth, m_iScreenHeight);
        final int iY = m_cmyUtil.myCalcTargetPosition(m_iScreenHeight, m_iScreenWidth, m_iScreenHeight);

        img.setX(iX - iSize/2);
        img.setY(iY - iSize/2);

        img.setScaleX(0);
        img.setScaleY(0);
        img.setAlpha(0);

        m_rlTapLayout.addView(img);

        // 花火の動きの定義 (5000ミリ秒かけて拡大)
        ViewCompat.animate(img).setDuration(5000).scaleX(fImageSize).scaleY(fImageSize).alpha(1).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
            }

            @Override
            public void onAnimationEnd(View view) {

                    // translationY is an end value: it becomes 100 px more than the offset setY
                    // gave the image, so the firework sinks by 100 px while it fades.
                    ViewCompat.animate(img).setDuration(3000).alpha(0).translationY(iY - iSize/2 + 100).setListener(new ViewPropertyAnimatorListener() {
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

    //***********************************************************************************************
    // ゲーム終了メッセージアニメーション
    //***********************************************************************************************
    private void myGameEndAnim(int iClearFlg) {

        // The two end images are views of the main layout found by id, not children of the tap
        // layout, so removeAllViews on a retry leaves them alone.
        final ImageView img;
        if(iClearFlg == 1) {
            img = findViewById(R.id.ivGameEndMsgClear);
        } else {
            img = findViewById(R.id.ivGameEndMsgFail);
        }
        img.setAlpha(0);
        img.setVisibility(View.VISIBLE);

        // Both fade in over 2 s. The clear image then pops to 2x in 200 ms, comes back to size in
        // 1 s, slides 2000 px right while fading, and is set GONE. The fail image falls 1000 px
        // while stretching to 5x height and stays visible.
        ViewCompat.animate(img).setDuration(2000).alpha(1).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationEnd(View view) {

                if (iClearFlg == 1) {

                    ViewCompat.animate(img).setDuration(200).scaleX(2).scaleY(2).setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                        }

                        @Override
                        public void onAnimationEnd(View view) {

                            ViewCompat.animate(img).setDuration(1000).scaleX(1).scaleY(1).setListener(new ViewPropertyAnimatorListener() {
                                @Override
                                public void onAnimationStart(View view) {
                                }

                                @Override
                                public void onAnimationEnd(View view) {

                                    ViewCompat.animate(img).setDuration(1000).translationX(2000).alpha(0).setListener(new ViewPropertyAnimatorListener() {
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

                    ViewCompat.animate(img).setDuration(2000).translationY(1000).scaleY(5).setListener(new ViewPropertyAnimatorListener() {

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

    //***********************************************************************************************
    // ユーザーデータ保存
    //***********************************************************************************************
    public void mySetUserData() {

        // Writes the reached and current levels, the latest score line and the five top scores
        // into "user_data". commit writes at once and returns only when the write is done.
        SharedPreferences prefs = getSharedPreferences(
                "user_data",
                MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("crea_level", TopActivity.g_iClearLevel);
        editor.putInt("now_level", TopActivity.g_iNowLevel);

        String sNewScore = myMakeLastScore();
        editor.putString("new_score", sNewScore);

        String[] sAllScore = mySwapScore(sNewScore);

        for( int iLoop = 0; iLoop < sAllScore.length; iLoop++) {
            editor.putString("score_" + iLoop,sAllScore[iLoop]);
        }

        editor.commit();
    }

    public void mySetUserDataExecCount() {

        // Joins every level's play count with commas, [3, 0, 1] becoming "3,0,1". Index 0 is read
        // before the loop, so the array must not be empty.
        String sCount = String.valueOf(TopActivity.g_aiExecCount[0]);
        for(int iLoop = 1; iLoop < TopActivity.g_aiExecCount.length; iLoop++) {
            sCount = sCount + "," +String.valueOf(TopActivity.g_aiExecCount[iLoop]);
        }
        m_cmyUtil.mySetUserDataExecCount(getApplicationContext(), sCount);
    }

    /**
     * Builds one tab-separated score line. Counting fields from 0, the level is field 0, the date
     * field 2 and the total points field 4, the field mySwapScore compares; the fields after it
     * stay empty.
     */
    private String myMakeLastScore() {

        // 最新スコアデータ作成
        String sNewScore = "";

        // レベル
        sNewScore = String.valueOf(TopActivity.g_iNowLevel) + "\t";
        // 時間
        sNewScore += "\t" + m_cmyUtil.myGetNowDateTime();
        // データチェンジ
        sNewScore += "\t";
        // 得点
        sNewScore += "\t" + TopActivity.g_iTotalPoint;
        // checkdata
        sNewScore += "\t";
        // replayfile
        sNewScore += "\t";
        // Lap
        sNewScore += "\t";
        // 賛否
        sNewScore += "\t";
        // 設定
        sNewScore += "\t";
        // 現在更新日時
        sNewScore += "\t";
        // 予備1
        sNewScore += "\t";
        // 予備2
        sNewScore += "\t";
        // 予備3
        sNewScore += "\t";
        // 予備4
        sNewScore += "\t";
        // 予備5
        sNewScore += "\t";

        return sNewScore;
    }

    private String[] mySwapScore(String sLatestScore) {

        // Slots not saved yet read as a line with -1 in fields 0 and 4, so any score of 0 or more
        // ranks above an empty slot.
        SharedPreferences prefs = getSharedPreferences(
                "user_data",
                MODE_PRIVATE);

        String[] sSaveScore = new String[5];
        for(int iLoop = 0; iLoop < sSaveScore.length; iLoop++) {
            sSaveScore[iLoop] = prefs.getString(
                    "score_" + String.valueOf(iLoop),
                    "-1\t\t\t\t-1\t\t\t\t\t\t\t\t\t\t\t"
            );
        }

        // 上位スコアに更新スコアを追加
        String[] sLatest = m_cmyUtil.mySplitData(sLatestScore, "\t");

        // 各保存データを分解
        for(int iLoop = 0; iLoop < sSaveScore.length; iLoop++) {

            String[] sDatas = m_cmyUtil.mySplitData(sSaveScore[iLoop], "\t");

            // The new score goes in at the first slot with a lower total, the slots below shift
            // down one and the last drops out: saved 900, 500, 300, -1, -1 with a new 600 become
            // 900, 600, 500, 300, -1. The test is strictly lower, so a tie goes after the score it
            // ties. A score below all five changes nothing.
            if( Integer.parseInt(sDatas[4]) < Integer.parseInt(sLatest[4]) ) {

                // 最大値入れ替え
                for( int iCount = sSaveScore.length-1; iCount > iLoop; iCount--) {
                    sSaveScore[iCount] = sSaveScore[iCount-1];
                }
                // 最新のスコア設定
                sSaveScore[iLoop] = sLatestScore;

                break;
            }
        }
        return sSaveScore;
    }

    //***********************************************************************************************
    // フェーズ数取得
    //***********************************************************************************************
    private int myGetCount() {

        // Levels 0 to 9 give 1 phase, 10 to 19 give 2, and level 99 gives 10.
        return TopActivity.g_iNowLevel / 10 + 1;
    }

    //***********************************************************************************************
    // ゲーム終了ダイアログ表示
    //***********************************************************************************************
    private void myShowEndMessage(final String sMessage, final int iGameClear) {

        // ユーザーデータ保存
        // Only the first call per stage saves: a later one would rank the same score again.
        if( !m_bEndDialogFlg ) {
            mySaveUserData();
        }

        // Code 0 is a clear, 1 a game over, and 9 a stop from onPause, onStop or Back, which gets
        // the exit title.
        String sTitle = "";
        if( iGameClear == 0) {
            // ゲームクリア
            sTitle = getResources().getString(R.string.game_clear_message);
        } else if( iGameClear == 1) {
            // ゲームオーバー
            sTitle = getResources().getString(R.string.game_over_message);
        } else {
            // ゲーム終了
            sTitle = getResources().getString(R.string.game_exit_message);
        }

        // Clear and stop dialogs have only OK and cannot be cancelled. The game-over dialog has
        // Yes, which goes through the ad to a retry, and No, which goes to TopActivity; it does
        // not call setCancelable(false).
        if( iGameClear == 0) {

            m_alertDialog = new AlertDialog.Builder(MainActivity.this,R.style.CustomDialog)
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            myExecShowDialog(iGameClear);
                        }
                    }).create();

        } else if( iGameClear == 9) {

            m_alertDialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            myExecShowDialog(iGameClear);
                        }
                    }).create();

        } else {

            m_alertDialog = new AlertDialog.Builder(MainActivity.this,R.style.CustomDialog)
                    .setTitle(sTitle)
                    .setMessage(sMessage)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            // インターステシャル広告表示後にゲーム再開
                            myShowInterstitial();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            myExecShowDialog(iGameClear);
                        }
                    }).create();
        }

        // The dialog window does not take key input focus.
        m_alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Only the first call per stage saves user data and shows a dialog. Later calls, such as
        // onStop after onPause, build a dialog that is never shown. myIntentMainActivity clears
        // the flag for the next stage.
        if(!m_bEndDialogFlg) {
            m_alertDialog.show();
            m_bEndDialogFlg = true;
        }
    }

    //　ゲーム終了ダイアログメッセージ　処理分岐
    private void myExecShowDialog(final  int iGameClear) {

        // 花火アニメーションの繰り返しを停止
        m_bWhile = false;
        // The loop flag stops the fireworks from starting another cycle, and the timer is
        // cancelled in case the stage is still running, as it is after a stop dialog.
        if( m_countDownTimer != null ) {
            m_countDownTimer.cancel();
            m_countDownTimer = null;
        }

        // 最終レベルクリア時、ED未表示ならED画面へ遷移
        if( iGameClear == 0) {
            // m_iNowLevel is the level just cleared: g_iNowLevel, already advanced and capped by
            // myCheckGameClear, reads 99 after level 98 too. The stored ending flag makes the
            // ending screen appear only once.
            if( m_iNowLevel == 99 && m_cmyApp.myGetEndingFlg() == 0) {
                // ED画面表示用フラグ変更　0 -> 1
                m_cmyApp.mySetEndingFlg(1);
                // ユーザーデータにEd画像表示フラグを保存
                m_cmyUtil.mySaveEndingFlg(MainActivity.this, m_cmyApp.myGetEndingFlg());

                myIntentEndingActivity();
                return;
            }
        }
        // Every choice other than the first ending leads back to TopActivity.
        myIntentTopActivity();
    }

    //　ユーザーデータ保存処理
    private void mySaveUserData() {

        // デバッグモードでなければユーザーデータ保存
        if( TopActivity.g_iDebugMode <= 10) {
            // ユーザーデータ保存
            mySetUserData();
        }
    }

    private void myShowInterstitial() {

        // With no ad unit the retry starts at once.
        if( m_sUnitId.equals("")) {

            myIntentMainActivity();

        } else {

            // Error code 0 is the field's initial value and is also set on load, so isLoaded tells
            // whether an ad is there: an ad not loaded shows nothing and never calls onAdClosed.
            // Otherwise the stage restarts without showing an ad.
            if( m_iIntensialErrorCode == 0 && m_InterstitialAd.isLoaded() ) {
                m_InterstitialAd.show();
            } else {
                myIntentMainActivity();
            }
        }
    }

    //　画像削除処理
    private void myDeleteImage() {

        ImageView iv;

        // The background drawable is dropped as well as every dynamic child of the tap layout.
        iv = findViewById(R.id.ivMainBackground);
        iv.setImageDrawable(null);

        // 削除でインデックスがずれないよう末尾から削除
        for(int iLoop = m_rlTapLayout.getChildCount() - 1; iLoop >= 0; iLoop--) {
            View view = m_rlTapLayout.getChildAt(iLoop);
            m_rlTapLayout.removeView(view);
        }
    }

    // ステータスバー表示固定メソッド
    private void myStickyImmersiveMode() {

        // Hides the status and navigation bars; with the sticky flag a swipe shows them for a
        // while and they hide again on their own. The listener only logs each change.
        View decor = getWindow().getDecorView();

        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // システムUIの表示状態に変更があったときの処理
                boolean isStatusBarShown = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                if (isStatusBarShown) {
                    // ステータスバーが表示された
                    Log.d("debug","The system bars are visible");
                } else {
                    // ステータスバーが表示されていない
                    Log.d("debug","The system bars are NOT visible");
                }
            }
        });

    }

}
