/*
 * Plays an end-credits screen: the background fades in, then nine pages of text are shown on a 3×5
 * grid of TextViews, one cell at a time, then held and faded out, page after page. Fireworks
 * repeat underneath, and music loops while the activity is in the foreground. Control moves
 * through chained animation-end callbacks: myShowLine walks the cells through myAnimShowLine, and
 * at the end of a page it starts the fade-outs and sets m_iViewCheck. A 1-second handler loop
 * polls until every cell's alpha is zero, then advances m_iPage. After the last page the
 * background fades out and the logo fades in, and a dialog offers the way back to the top screen;
 * Back goes there at once.
 */
package jp.co.selnebex.pis.popopopo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import java.util.Random;

/**
 * Shared state is touched only from main-thread callbacks (animation listeners, the Handler built
 * on the creating thread, lifecycle methods), so the fields need no locking.
 */
public class EndingActivity extends AppCompatActivity {

    // 定数
    public static final int HANABI_IMAGE_SIZE_LIST[] = { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024 };
    /**
     * Drawables cycled in order by myClearAnimateHanabi; m_iHanabiImageId indexes this array and
     * wraps to 0 at its length, so adding or removing entries changes the colour cycle with no
     * other edit.
     */
    public static final int HANABI_IMAGE_IDS[] = {
        R.drawable.hanabi4_yel_256x256,
        R.drawable.hanabi4_pnk_256x256,
        R.drawable.hanabi4_blu_256x256,
        R.drawable.hanabi4_orn_256x256,
        R.drawable.hanabi4_ppl_256x256,
        R.drawable.hanabi4_grn_256x256,
        R.drawable.hanabi4_red_256x256
    };

    // インスタンス
    private CMyApplication m_cmyApp;        // プリファレンス

    // 変数
    private int m_iScreenWidth;
    private int m_iScreenHeight;
    /**
     * Indexed [page][row][column]; the loops read its lengths, so pages can be added through the
     * first dimension, but the row and column sizes must match m_tvZone or m_tvZone[i1][i2] goes
     * out of bounds.
     */
    private String m_saMsgs[][][] = new String[9][3][5];     // メッセージ出力用
    /**
     * Cell [row][column] is bound to the view id tvZone<row>_<column> in onCreate; each page
     * reuses the same fifteen views.
     */
    private TextView m_tvZone[][] = new TextView[3][5];      // メッセージ表示場所
    private ImageView m_ivBackground;                        // バックグランドイメージ
    private ImageView m_ivLogo;                              // ロゴ
    /**
     * Set to 1 by myShowLine once a page's fade-outs have started; the poll loop checks alphas
     * only while it is 1 and resets it before the next page, so a page is never advanced twice.
     */
    private int m_iViewCheck = 0;                            // 表示子持ちチェック用 1:表示中 0:非表示
    /**
     * Index into the first dimension of m_saMsgs; only the poll loop advances it.
     */
    private int m_iPage = 0;                                 // 表示中のメッセージ番号
    /**
     * Checked after each firework launch to decide whether to launch again; the shown code sets it
     * only to true.
     */
    private boolean m_bWhile;                                // 表示無限ループ
    private RelativeLayout m_rlImageLayout;                  // 花火作成用
    /**
     * Current colour index into HANABI_IMAGE_IDS, advanced once per burst call.
     */
    private int m_iHanabiImageId=0;                          // 花火の種類
    /**
     * Side length in pixels of each firework image; onCreate sets it to 2 + 256 = 258.
     */
    private int m_iImageSize=0;                              // 花火のサイズ
    // 音楽プレイヤーオブジェクト
    private MediaPlayer m_mediaPlayer;
    // 共通ユーティリティオブジェクト
    private CMyCommonUtility m_cmyUtil = new CMyCommonUtility();
    // 終了ダイアログ
    private AlertDialog m_alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ending);

        // The cast needs the manifest's application class to be CMyApplication; it supplies the
        // music on/off flag read in myPlayAudio.
        m_cmyApp = (CMyApplication)this.getApplication();

        // スクリーンサイズ
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        // These pixel sizes place the launch view at the bottom centre and bound the random burst
        // positions.
        defaultDisplay.getSize(point);
        m_iScreenWidth   = point.x;
        m_iScreenHeight  = point.y;

        m_ivBackground = findViewById(R.id.ivEndingBackground);
        m_ivBackground.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        m_ivLogo = findViewById(R.id.ivEndingPdsLogo);
        // Starts from the first page, so a recreated activity replays the credits from the
        // beginning.
        m_iPage = 0;

        // 花火表示エリア
        m_rlImageLayout = findViewById(R.id.rlImageLayout);
        m_iHanabiImageId = 0;

        // メッセージ表示場所
        m_tvZone[0][0] = findViewById(R.id.tvZone0_0);m_tvZone[0][1] = findViewById(R.id.tvZone0_1);m_tvZone[0][2] = findViewById(R.id.tvZone0_2);m_tvZone[0][3] = findViewById(R.id.tvZone0_3);m_tvZone[0][4] = findViewById(R.id.tvZone0_4);
        m_tvZone[1][0] = findViewById(R.id.tvZone1_0);m_tvZone[1][1] = findViewById(R.id.tvZone1_1);m_tvZone[1][2] = findViewById(R.id.tvZone1_2);m_tvZone[1][3] = findViewById(R.id.tvZone1_3);m_tvZone[1][4] = findViewById(R.id.tvZone1_4);
        m_tvZone[2][0] = findViewById(R.id.tvZone2_0);m_tvZone[2][1] = findViewById(R.id.tvZone2_1);m_tvZone[2][2] = findViewById(R.id.tvZone2_2);m_tvZone[2][3] = findViewById(R.id.tvZone2_3);m_tvZone[2][4] = findViewById(R.id.tvZone2_4);
        // メッセージ設定
        // All completed.
        m_saMsgs[0][0][0]="";
        // Empty strings mark blank cells: myAnimShowLine skips them with no delay and
        // myAnimHiddenLine leaves them alone.
        m_saMsgs[0][0][1]="";
        m_saMsgs[0][0][2]="All completed.";
        m_saMsgs[0][0][3]="";
        m_saMsgs[0][0][4]="";
        m_saMsgs[0][1][0]="";
        m_saMsgs[0][1][1]="";
        m_saMsgs[0][1][2]="おめでとうございます。";
        m_saMsgs[0][1][3]="";
        m_saMsgs[0][1][4]="";
        m_saMsgs[0][2][0]="";
        m_saMsgs[0][2][1]="";
        m_saMsgs[0][2][2]="";
        m_saMsgs[0][2][3]="";
        m_saMsgs[0][2][4]="";
        // 会社名
        m_saMsgs[1][0][0]="";
        m_saMsgs[1][0][1]="";
        m_saMsgs[1][0][2]="";
        m_saMsgs[1][0][3]="";
        m_saMsgs[1][0][4]="";
        m_saMsgs[1][1][0]="";
        m_saMsgs[1][1][1]="Sample Works Co., Ltd";
        m_saMsgs[1][1][2]="";
        m_saMsgs[1][1][3]="Creative Room";
        m_saMsgs[1][1][4]="";
        m_saMsgs[1][2][0]="";
        m_saMsgs[1][2][1]="";
        m_saMsgs[1][2][2]="";
        m_saMsgs[1][2][3]="";
        m_saMsgs[1][2][4]="";
        // Producers
        m_saMsgs[2][0][0]="Executive Producer";
        m_saMsgs[2][0][1]="";
        m_saMsgs[2][0][2]="Kenji Aoyama";
        m_saMsgs[2][0][3]="";
        m_saMsgs[2][0][4]="";
        m_saMsgs[2][1][0]="Chief Producer And Director";
        m_saMsgs[2][1][1]="";
        m_saMsgs[2][1][2]="Hiroto Sakamoto";
        m_saMsgs[2][1][3]="";
        m_saMsgs[2][1][4]="";
        m_saMsgs[2][2][0]="Development Planner";
        m_saMsgs[2][2][1]="";
        m_saMsgs[2][2][2]="Mai Kobayashi";
        m_saMsgs[2][2][3]="";
        m_saMsgs[2][2][4]="";
        // Designers
        m_saMsgs[3][0][0]="Chief Designer";
        m_saMsgs[3][0][1]="＆";
        m_saMsgs[3][0][2]="Contents Designer";
        m_saMsgs[3][0][3]="";
        m_saMsgs[3][0][4]="Hiroto Sakamoto";
        m_saMsgs[3][1][0]="";
        m_saMsgs[3][1][1]="Layout Designer";
        m_saMsgs[3][1][2]="";
        m_saMsgs[3][1][3]="Mai Kobayashi";
        m_saMsgs[3][1][4]="";
        m_saMsgs[3][2][0]="";
        m_saMsgs[3][2][1]="";
        m_saMsgs[3][2][2]="";
        m_saMsgs[3][2][3]="";
        m_saMsgs[3][2][4]="";
        // Sound
        m_saMsgs[4][0][0]="";
        m_saMsgs[4][0][1]="";
        m_saMsgs[4][0][2]="";
        m_saMsgs[4][0][3]="";
        m_saMsgs[4][0][4]="";
        m_saMsgs[4][1][0]="Music Editor";
        m_saMsgs[4][1][1]="＆";
        m_saMsgs[4][1][2]="Sound Effect";
        m_saMsgs[4][1][3]="";
        m_saMsgs[4][1][4]="Hiroto Sakamoto";
        m_saMsgs[4][2][0]="";
        m_saMsgs[4][2][1]="";
        m_saMsgs[4][2][2]="";
        m_saMsgs[4][2][3]="";
        m_saMsgs[4][2][4]="";
        // Programmers
        m_saMsgs[5][0][0]="Main Programmer";
        m_saMsgs[5][0][1]="";
        m_saMsgs[5][0][2]="Mai Kobayashi";
        m_saMsgs[5][0][3]="";
        m_saMsgs[5][0][4]="";
        m_saMsgs[5][1][0]="Code Adviser";
        m_saMsgs[5][1][1]="";
        m_saMsgs[5][1][2]="Hiroto Sakamoto";
        m_saMsgs[5][1][3]="";
        m_saMsgs[5][1][4]="";
        m_saMsgs[5][2][0]="Debugger";
        m_saMsgs[5][2][1]="";
        m_saMsgs[5][2][2]="Daisuke Fujita";
        m_saMsgs[5][2][3]="";
        m_saMsgs[5][2][4]="";
        // Thanks
        m_saMsgs[6][0][0]="";
        m_saMsgs[6][0][1]="";
        m_saMsgs[6][0][2]="";
        m_saMsgs[6][0][3]="";
        m_saMsgs[6][0][4]="";
        m_saMsgs[6][1][0]="Special Thanks";
        m_saMsgs[6][1][1]="";
        m_saMsgs[6][1][2]="Shota Morimoto";
        m_saMsgs[6][1][3]="";
        m_saMsgs[6][1][4]="Daisuke Fujita";
        m_saMsgs[6][2][0]="ご協力頂いた方、ご家族、";
        m_saMsgs[6][2][1]="ご友人、関係者、";
        m_saMsgs[6][2][2]="全ての人にこの場を借りて";
        m_saMsgs[6][2][3]="感謝申し上げます。";
        m_saMsgs[6][2][4]="誠にありがとうございました。";
        // Ending
        m_saMsgs[7][0][0]="";
        m_saMsgs[7][0][1]="";
        m_saMsgs[7][0][2]="";
        m_saMsgs[7][0][3]="";
        m_saMsgs[7][0][4]="";
        m_saMsgs[7][1][0]="～ 遊んでいただいた方へ ～";
        m_saMsgs[7][1][1]="";
        m_saMsgs[7][1][2]="楽しんでいただき、";
        m_saMsgs[7][1][3]="有難うございました。";
        m_saMsgs[7][1][4]="";
        m_saMsgs[7][2][0]="ご意見、";
        m_saMsgs[7][2][1]="ご感想、";
        m_saMsgs[7][2][2]="ご評価、";
        m_saMsgs[7][2][3]="いただけたら幸いです。";
        m_saMsgs[7][2][4]="";
        // thank you.
        m_saMsgs[8][0][0]="";
        m_saMsgs[8][0][1]="";
        m_saMsgs[8][0][2]="";
        m_saMsgs[8][0][3]="";
        m_saMsgs[8][0][4]="";
        m_saMsgs[8][1][0]="";
        m_saMsgs[8][1][1]="";
        // Last page: once it has faded, the poll loop fades the background out instead of
        // advancing.
        m_saMsgs[8][1][2]="－ 完 －";
        m_saMsgs[8][1][3]="";
        m_saMsgs[8][1][4]="";
        m_saMsgs[8][2][0]="";
        m_saMsgs[8][2][1]="";
        m_saMsgs[8][2][2]="";
        m_saMsgs[8][2][3]="";
        m_saMsgs[8][2][4]="";

        // アニメーション開始
        myAnimBackground();

        // The credits do not start here: myAnimBackground starts the first cell and the poll loop
        // only when its fade-in ends, while the fireworks start at once.
        m_bWhile = true;
        // 2 + 256 = 258 pixels; with iMaxCount 1, each launch makes one burst.
        m_iImageSize = HANABI_IMAGE_SIZE_LIST[0] + 256;
        // 花火開始
        myClearAnimatePo(m_iImageSize, 1);

        // 没入モード
        stickyImmersiveMode();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 音楽準備
        // onPause releases the player, so each resume, not only a start, sets it up again.
        myPlayAudio();
    }

    @Override
    protected void onPause() {
        // 音楽終了
        myStopAudio();

        super.onPause();
    }

    @Override
    protected void onStop() {
        // 音楽終了
        myStopAudio();

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The super call is skipped, so Back never simply closes the credits; it always goes
        // through myIntentTopActivity, which also finishes this activity.
        myIntentTopActivity();
    }

    // メッセージループを停止
    private void myLoopMsgCancel() {
        if(this.m_runnableMsg==null) return;
        // Only pending posts of the runnable are removed; animation listeners already chained keep
        // running.
        m_handlerMsg.removeCallbacks(m_runnableMsg);
    }
    // 画像を消す（後始末）
    private void myHiddenBackgound() {
        // メッセージループを終了
        myLoopMsgCancel();

        // 背景を消して、その後ロゴを表示する。
        myAnimBackgroundEnd();
    }

    // 背景表示
    private void myAnimBackground() {
        // Fades the background to full opacity over 2 s; only its end callback shows the first
        // cell and posts the poll loop, so the text waits for the fade.
        ViewCompat.animate(m_ivBackground)
                .setDuration(2000)
                .alpha(1)
                .setListener( new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) { }
                    @Override
                    public void onAnimationEnd(View view) {

                        // 最初の一行
                        myShowLine(m_iPage, 0, 0);

                        // メッセージ処理ループスタート
                        m_handlerMsg.post(m_runnableMsg);
                    }
                    @Override
                    public void onAnimationCancel(View view) { }
                });
    }

    // 背景を消す
    private void myAnimBackgroundEnd() {

        //終了アニメーション
        ViewCompat.animate(m_ivBackground)
                .setDuration(2000)
                .alpha(0)
                .setListener( new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) { }
                    // The 5 s logo fade starts only when the background has reached 0, and the
                    // dialog follows only when the logo ends, so the dialog comes about 7 s after
                    // the last page is gone.
                    @Override
                    public void onAnimationEnd(View view) {

                        // ロゴ
                        ViewCompat.animate(m_ivLogo)
                                .setDuration(5000)
                                .alpha(1)
                                .setListener( new ViewPropertyAnimatorListener() {
                                    @Override
                                    public void onAnimationStart(View view) { }
                                    // myTopActivityAlertDialog returns early if Back has already
                                    // started finishing the activity during this chain.
                                    @Override
                                    public void onAnimationEnd(View view) {
                                        // ダイヤログでの終了
                                        myTopActivityAlertDialog();
                                    }
                                    @Override
                                    public void onAnimationCancel(View view) { }
                                });
                    }
                    @Override
                    public void onAnimationCancel(View view) { }
                });
    }

    // メッセージの表示＋フェードイン
    void myAnimShowLine(final TextView tv, final int i0, final int i1, final int i2) {

        // A blank cell advances at once by calling myShowLine with the next column; with fifteen
        // cells per page this recursion stays shallow.
        if(tv.getText().equals("")) {
            // 空白エリアならば次へ進める
            myShowLine(i0, i1, i2 + 1);
        } else {
            // A text cell rises to half opacity over 1.5 s, then a second 1.5 s animation takes it
            // to full opacity.
            ViewCompat.animate(tv)
                    .setDuration(1500)
                    .alpha(0.5F)
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            ViewCompat.animate(tv)
                                    .setDuration(1500)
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
                            // Called when the first stage ends, not the second, so each text cell
                            // starts 1.5 s after the previous one and the rise to full opacity
                            // overlaps the next cell.
                            myShowLine(i0, i1, i2 + 1);
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                        }
                    });
        }
    }

    // メッセージのフェードアウト＋非表示
    void myAnimHiddenLine(final TextView tv, final int i0, final int i1, final int i2) {

        // The poll loop counts every cell above zero alpha; skipping blanks here works only
        // because myAnimShowLine never raises a blank cell's alpha either.
        if(tv.getText().equals("")) {
            // 空白エリアならば無視。
        } else {
            // Animating to 1 first holds the text at full opacity for 1.5 s, or finishes a rise
            // still under way, before the 2 s fade; a new animation on the same property replaces
            // a running one.
            ViewCompat.animate(tv).setDuration(1500).alpha(1).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                }
                @Override
                public void onAnimationEnd(View view) {
                    // The fade ends at exactly 0, which is the value the poll loop waits for.
                    ViewCompat.animate(tv).setDuration(2000).alpha(0).setListener(new ViewPropertyAnimatorListener() {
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
                @Override
                public void onAnimationCancel(View view) {
                }
            });
        }
    }

    // メッセージの表示
    void myShowLine(int i0, int i1, int i2) {

        // Moves a cursor (page i0, row i1, column i2): a column in range shows that cell, one past
        // the last column moves to column 0 of the next row, and past the last row hides the page.
        // For example, (2,0,5) shows (2,1,0), and (2,2,5) hides page 2.
        if(i2 < this.m_saMsgs[i0][i1].length) {
            // i2がまだ行内に収まるので表示
            myDecorationMsg(i0, i1, i2);
            // The text is set before this call, so the blank test sees this page's string and not
            // the one the cell held on the previous page.
            myAnimShowLine(m_tvZone[i1][i2], i0, i1, i2);
        } else if(i1 < this.m_saMsgs[i0].length - 1) {
            // こんどはi1が次の行
            myDecorationMsg(i0, i1 + 1, 0);
            myAnimShowLine(m_tvZone[i1 + 1][0], i0, i1 + 1, 0);
        } else {
            // 全行表示したのでメッセージを消す
            myHiddenLine(i0, 0, 0);        // 消すのみ
            // The cells stay above 0 until their 1.5 s hold and 2 s fade finish, so the poll loop
            // waits several ticks before the next page.
            m_iViewCheck = 1;
        }
    }

    // メッセージの装飾
    private void myDecorationMsg(int i0, int i1, int i2) {

        m_tvZone[i1][i2].setText("");
        m_tvZone[i1][i2].setText(m_saMsgs[i0][i1][i2]);
        // Bold only when the text exactly equals one of the listed strings; every other cell is
        // reset to the default face, so bold does not carry over from the previous page.
        if( m_saMsgs[i0][i1][i2].equals("Kenji Aoyama") || m_saMsgs[i0][i1][i2].equals("Hiroto Sakamoto") ||
                m_saMsgs[i0][i1][i2].equals("Mai Kobayashi") || m_saMsgs[i0][i1][i2].equals("Daisuke Fujita") ||
                m_saMsgs[i0][i1][i2].equals("Shota Morimoto")) {
            // 人名は太文字
            m_tvZone[i1][i2].setTypeface(Typeface.DEFAULT_BOLD);
        } else
            m_tvZone[i1][i2].setTypeface(Typeface.DEFAULT);
    }

    // メッセージの非表示
    void myHiddenLine(int i0, int i1, int i2) {

        // m_saMsgs文字数がiの文字数だけ非表示を呼ぶ
        for(int iLine = 0; iLine < this.m_saMsgs[i0].length; iLine++) {
            // Every row and column of page i0 gets a fade-out, with bounds from the message array;
            // blank cells are dropped inside myAnimHiddenLine.
            for(int iCol = 0; iCol < this.m_saMsgs[i0][iLine].length; iCol++) {
                myAnimHiddenLine(m_tvZone[iLine][iCol], i0, iLine, iCol);
            }
        }
    }

    // メッセージ表示ループ
    final Handler m_handlerMsg = new Handler();  // 一定間隔でループ
    /**
     * Polls once per second. While m_iViewCheck is 0 it only reschedules; at 1 it counts cells
     * whose alpha is above 0 and goes on only when none remain.
     */
    final Runnable m_runnableMsg = new Runnable() {
        @Override
        public void run() {

            if (m_iViewCheck == 1) {

                // m_tvZone内の文字列が全て消えたか判断
                int iCnt = 0;
                for (int iLine = 0; iLine < m_tvZone.length; iLine++) {
                    for (int iCol = 0; iCol < m_tvZone[iLine].length; iCol++) {
                        if (m_tvZone[iLine][iCol].getAlpha() > 0)
                            iCnt++;
                    }
                }
                // With nine pages, pages 0 to 7 advance to the next page; at m_iPage 8 the
                // background fade-out starts.
                if (iCnt == 0) {
                    // Reset before showing the next page, so only that page's own end sets it
                    // again.
                    m_iViewCheck = 0;
                    if (m_iPage < m_saMsgs.length - 1) {
                        m_iPage += 1;
                        myShowLine(m_iPage, 0, 0);
                    } else {
                        myHiddenBackgound();
                        // The loop ends here: a repost would undo the removal just made.
                        return;
                    }
                }
            }
            // Until the last page has gone, the runnable reposts itself every 1000 ms.
            m_handlerMsg.postDelayed(this, 1000);
        }
    };

    // ダイヤログ表示　トップ画面に戻る。
    private void myTopActivityAlertDialog() {

        // Once Back has left the credits, their window is gone.
        if( isFinishing() ) return;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // 　タイトルを設定
        dialogBuilder.setTitle(R.string.message_title);
        // メッセージを設定
        dialogBuilder.setMessage("　トップ画面に戻ります。");
        // ボタン押下時のリスナーを登録
        dialogBuilder.setPositiveButton(
                R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        myIntentTopActivity();
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        // A non-focusable window passes key events such as Back to the activity behind it, which
        // then runs onBackPressed.
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
        // Kept so myIntentTopActivity can dismiss the dialog before leaving.
        m_alertDialog = alertDialog;
    }

    // 音楽の準備
    private boolean mySetupAudio() {
        // MediaPlayerおよびリソースIdの初期化
        m_mediaPlayer = new MediaPlayer();
        m_mediaPlayer.release();
        // オーディオプレイヤーオブジェクト生成
        m_mediaPlayer = MediaPlayer.create(this, R.raw.momiji_fuku_aki);
        // 音量をMUSICとする
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return true;
    }

    // 再生処理
    private void myPlayAudio() {
        boolean ret = true;

        // メディアプレイヤーが準備されているか
        if (m_mediaPlayer == null) {
            // mySetupAudio builds the player from the raw resource with MediaPlayer.create, which
            // returns it already prepared, so start can follow directly.
            ret = this.mySetupAudio();
        }

        if (ret) {

            // Calling start on a completed player plays it again from the beginning, which loops
            // the track.
            m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    m_mediaPlayer.start();
                }
            });

            // 準備済み、スタート
            if (m_cmyApp.myGetMusicFlg()) {
                // With the music flag off, the player just made is released at once, so the next
                // resume creates and releases one again.
                m_mediaPlayer.start();
            } else if(m_mediaPlayer != null) {
                myStopAudio();
            }
        } else {
            Toast.makeText(getApplication(), "Error: read audio file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nulling the field makes a second call a no-op, since onPause and onStop both call this. It
     * also makes myPlayAudio create a fresh player on the next resume.
     */
    private void myStopAudio() {
        if( m_mediaPlayer != null ) {
            m_mediaPlayer.stop();
            m_mediaPlayer.reset();
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
    }

    // Intent処理　トップ画面遷移
    private void myIntentTopActivity() {

        // Stops the message loop, and closes the dialog that Back may leave open.
        myLoopMsgCancel();
        if( m_alertDialog != null ) m_alertDialog.dismiss();

        // Carries a boolean extra of true under the key from CMyCommonUtility.
        Intent intent =	new Intent(getApplicationContext(), TopActivity.class);
        intent.putExtra(m_cmyUtil.EXTRA_DATA_START_FLG, true);
        // Finishing this activity afterwards keeps it off the back stack, so Back on the top
        // screen does not return to the credits.
        startActivity(intent);
        // アクティビティ自身を終了させる
        finish();
    }

    // 花火パーティクル＝＞ポポポポ
    public void myClearAnimatePo(final int iSize, final int iMaxCount) {

        // 花火
        final TextView tvPo = new TextView(getApplicationContext());
        // With no text, this view shows nothing; its 100 ms and 4900 ms fades act as a 5 s timer
        // between bursts.
        tvPo.setText("");
        tvPo.setTextColor(getResources().getColor(R.color.orange));

        // Starts near the bottom centre (x is half the width less 50 px, y is the screen height)
        // at 0.3 scale.
        tvPo.setX(m_iScreenWidth/2-50);
        tvPo.setY(m_iScreenHeight);
        tvPo.setScaleX(0.3F);
        tvPo.setScaleY(0.3F);

        //　ここで表示
        m_rlImageLayout.addView(tvPo);

        ViewCompat.animate(tvPo).setDuration(100).alpha(1).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) { }
            @Override
            public void onAnimationEnd(View view) {
                ViewCompat.animate(tvPo).setDuration(4900).alpha(0).setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) { }
                    // When the timer ends, the view is removed, one burst is launched, and a new
                    // timer view is made, so a burst comes every 5 s and only one timer view
                    // exists at a time.
                    @Override
                    public void onAnimationEnd(View view) {
                        // 消えたら削除
                        m_rlImageLayout.removeView(tvPo);

                        // 花火を表示
                        myClearAnimateHanabi(iSize, iMaxCount);

                        // 繰り返す
                        if(m_bWhile)
                            myClearAnimatePo( iSize, iMaxCount );
                    }
                    @Override
                    public void onAnimationCancel(View view) { }
                });
            }
            @Override
            public void onAnimationCancel(View view) { }
        });
    }

    // 花火エフェクト（メイン処理）
    public void myClearAnimateHanabi(final int iSize, final int iHanabiCount) {

        // 花火の種類
        if(m_iHanabiImageId >= HANABI_IMAGE_IDS.length) m_iHanabiImageId = 0;

        // All bursts of one call share the same colour; the index wraps before use and advances
        // once per call, so seven drawables give 0 to 6, then 0 again.
        for(int iCount=0; iCount < iHanabiCount; iCount++) {
            myClearAnimateHanabiMain(iSize, m_iHanabiImageId , 1);
        }

        // 次の花火
        m_iHanabiImageId++;
    }

    // 花火エフェクト（サブ処理 打ち上げ＆開花処理）
    public void myClearAnimateHanabiMain(final int iSize, final int iHanabiId, final float fModulus) {

        // 花火セット
        final ImageView img = new ImageView(getApplicationContext());
        img.setImageDrawable(null);
        img.setImageDrawable(getResources().getDrawable(HANABI_IMAGE_IDS[iHanabiId]));
        img.setLayoutParams(new LinearLayout.LayoutParams(iSize, iSize));

        // ランダム位置生成
        final int iX = myCalcTargetPosition(m_iScreenWidth, m_iScreenWidth, m_iScreenHeight);
        // x comes from the width and y from the height, each a random centre inside the margins of
        // myCalcTargetPosition.
        final int iY = myCalcTargetPosition(m_iScreenHeight, m_iScreenWidth, m_iScreenHeight);
        // Subtracting half the size centres the image on (iX, iY); for example, size 258 and iX
        // 540 give x 411.
        img.setX(iX - (iSize / 2));
        img.setY(iY - (iSize / 2));
        img.setScaleX(0);
        img.setScaleY(0);
        // Starts invisible at zero scale, so the 5 s animation grows it to fModulus while it fades
        // in.
        img.setAlpha(0F);

        m_rlImageLayout.addView(img);

        // アニメーション処理
        ViewCompat.animate(img).setDuration(5000/*MILLISECONDS*/).scaleX(fModulus).scaleY(fModulus).alpha(1).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) { }
            @Override
            public void onAnimationEnd(View view) {
                // setY works through translationY, so with the view laid out at the container's
                // top, animating translationY to the same value plus 100 makes the burst drift 100
                // px down over 3 s while it fades.
                ViewCompat.animate(img).setDuration(3000/*MILLISECONDS*/).alpha(0).translationY(iY - (iSize / 2) + 100).setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) { }
                    @Override
                    public void onAnimationEnd(View view) {
                        // 消えたら削除
                        m_rlImageLayout.removeView(img);
                    }
                    @Override
                    public void onAnimationCancel(View view) { }
                });
            }
            @Override
            public void onAnimationCancel(View view) { }
        });
    }

    // フルスクリーンで利用できない部分を計算から外す。
    public static int myCalcTargetPosition(int iLength, int iWidth, int iHeight) {

        // A new Random is made on each call; bounds come only from the arguments.
        Random rand = new Random();
        int iFixVal = 50; // 格好悪いが数字直接入力
        if(iLength == iHeight) {
            iFixVal = iFixVal*2;
        }

        // The margin is 50 px per side, doubled to 100 when the length is the height (iLength ==
        // iHeight). For example, width 1080 gives nextInt(980) + 50, so 50..1029, and height 1920
        // gives nextInt(1720) + 100, so 100..1819. On a square screen the width also gets 100.
        // nextInt throws IllegalArgumentException when iLength is no more than twice the margin.
        return rand.nextInt(iLength-iFixVal*2) + iFixVal;
    }

    private void stickyImmersiveMode() {
        View decor = getWindow().getDecorView();
        // Hides the status and navigation bars; with IMMERSIVE_STICKY, a swipe shows them for a
        // moment and they hide again on their own.
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The listener only logs visibility changes; it never sets the flags again.
        decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    Log.d("debug", "The system bars are visible");
                else
                    Log.d("debug", "The system bars are NOT visible");
            }
        });
    }
}
