/*
 * Shows the level the player has reached, lets them pick a stage or a bonus stage, then builds a
 * fresh set of targets and hands over to that stage. onCreate first restores levels and play
 * counts from "user_data" into static fields, then sizes the two pickers from them and wires the
 * buttons and three setting switches. The static fields are the channel to the stages, which read
 * the levels, settings and m_cmyStruct after this screen finishes. A start button stores the
 * picked level, and myIntentStage then builds the targets, starts the stage and finishes this
 * screen.
 */
package jp.co.selnebex.pis.popopopo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

/**
 * The top screen and the game's start. It holds the state the stages read and write, restores
 * what they saved in "user_data", and starts a stage or the bonus stage at the chosen level.
 */
public class TopActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    // ステージと共有する値
    public static int g_iNowLevel = 0;          // 選択した面Ｌｖ (0-99)
    /**
     * The picker offers at most 99 of this 0–100 range, so reaching 100 after the last level still
     * leaves 99 selectable.
     */
    public static int g_iClearLevel = 0;        // 到達した面Ｌｖ (0-100)
    public static int g_iBonusNowLevel = 0;     // 選択したボーナス面Ｌｖ (0-9)
    public static int g_iBonusClearLevel = 0;   // 到達したボーナス面Ｌｖ
    public static int g_iTotalPoint = 0;        // 総合得点
    public static float g_fTime = 60;           // 制限時間（秒）
    public static double g_dPresentTime = 0;    // 追加時間（秒）
    public static int g_iSize = 100;            // ターゲットサイズ(px)
    public static int g_iLapFlg = 0;            // 0:固定ターゲット 1:移動ターゲット
    public static boolean g_bMusic = true;
    public static boolean g_bVibration = true;
    public static int g_iDebugMode = 0;         // 10以下ならユーザーデータ保存
    // 実行回数 0-99:面 110-119:ボーナス面
    public static int[] g_aiExecCount = new int[120];
    // ターゲット（ステージと共有）
    public static CMyDataStructure[] m_cmyStruct = new CMyDataStructure[100];

    /**
     * One of these six images is drawn at random for each target.
     */
    private static final int TARGET_IMAGE_IDS[] = {
        R.drawable.star8_400x400_yellow,
        R.drawable.star8_400x400_blue,
        R.drawable.star8_400x400_green,
        R.drawable.star8_400x400_purple,
        R.drawable.star8_400x400_red,
        R.drawable.star8_400x400_white
    };

    private CMyCommonUtility m_cmyUtil = new CMyCommonUtility();
    private NumberPicker m_npLevel;
    private NumberPicker m_npBonusLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);

        // ユーザーデータ読込
        myLoadUserData();

        TextView tvClearLevel = findViewById(R.id.tvClearLevel);
        tvClearLevel.setText(getString(R.string.top_clear_level, g_iClearLevel));

        // 面選択：到達した面まで
        m_npLevel = findViewById(R.id.npLevel);
        // The maximum is set before the value because NumberPicker clamps a value to its range; a
        // clear level of 30 and a now level of 12 give a range of 0–30 with 12 shown.
        m_npLevel.setMaxValue(Math.min(g_iClearLevel, 99));
        m_npLevel.setValue(g_iNowLevel);
        m_npBonusLevel = findViewById(R.id.npBonusLevel);
        m_npBonusLevel.setMaxValue(Math.min(g_iBonusClearLevel, 9));
        m_npBonusLevel.setValue(g_iBonusNowLevel);

        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked level goes into the static field before the stage starts, so the
                // stage and the next top screen see it.
                g_iNowLevel = m_npLevel.getValue();
                myIntentStage(MainActivity.class, g_iNowLevel);
            }
        });
        findViewById(R.id.btnBonusStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g_iBonusNowLevel = m_npBonusLevel.getValue();
                myIntentStage(MainBonusActivity.class, g_iBonusNowLevel);
            }
        });

        // 設定スイッチ
        mySetSwitch(R.id.swMusic, g_bMusic);
        mySetSwitch(R.id.swVibration, g_bVibration);
        mySetSwitch(R.id.swMoving, g_iLapFlg == 1);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The else branch treats any other switch as the moving-target one; mySetSwitch registers
        // this listener on only these three switches.
        if( buttonView.getId() == R.id.swMusic ) {
            g_bMusic = isChecked;
        } else if( buttonView.getId() == R.id.swVibration ) {
            g_bVibration = isChecked;
        } else {
            g_iLapFlg = isChecked ? 1 : 0;
        }
    }

    private void mySetSwitch(int iId, boolean bChecked) {
        Switch swSetting = findViewById(iId);
        swSetting.setChecked(bChecked);
        // The listener is attached after setChecked, so restoring the stored state does not call
        // onCheckedChanged.
        swSetting.setOnCheckedChangeListener(this);
    }

    // ステージが保存したユーザーデータを読込
    private void myLoadUserData() {
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        // Each level defaults to 0 when nothing is stored, as on the first start.
        g_iClearLevel = prefs.getInt("crea_level", 0);
        g_iNowLevel = prefs.getInt("now_level", 0);
        g_iBonusClearLevel = prefs.getInt("bonus_clear_level", 0);
        g_iBonusNowLevel = prefs.getInt("bonus_now_level", 0);

        String sCount = prefs.getString(CMyCommonUtility.KEY_EXEC_COUNT, null);
        if( sCount != null ) {
            String[] sCounts = m_cmyUtil.mySplitData(sCount, ",");
            // Each item fills the slot at its own position, so "3,1" sets slots 0 and 1 and leaves
            // the rest untouched.
            for(int iLoop = 0; iLoop < sCounts.length; iLoop++) {
                g_aiExecCount[iLoop] = Integer.parseInt(sCounts[iLoop]);
            }
        }
    }

    // ターゲットを作り直してステージへ遷移
    private void myIntentStage(Class<?> cls, int iLevel) {

        // 画面サイズ
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        // A used array would end the next stage at once, so every stage gets 100 new targets.
        Random random = new Random();
        m_cmyStruct = new CMyDataStructure[100];
        for(int iLoop = 0; iLoop < m_cmyStruct.length; iLoop++) {
            CMyDataStructure cmyTarget = new CMyDataStructure();
            cmyTarget.g_sTag = "target" + iLoop;
            // Image and position are drawn anew for each target, so two starts of the same level
            // differ.
            cmyTarget.g_iType = TARGET_IMAGE_IDS[random.nextInt(TARGET_IMAGE_IDS.length)];
            // X and Y both pass the full width and height; only the first argument differs, being
            // the length along that axis.
            cmyTarget.g_iX = m_cmyUtil.myCalcTargetPosition(size.x, size.x, size.y);
            cmyTarget.g_iY = m_cmyUtil.myCalcTargetPosition(size.y, size.x, size.y);
            // The hits needed to break a target grow every 25 levels: levels 0–24 need 1, 25–49
            // need 2, and level 99 needs 4.
            cmyTarget.g_iMaxHard = iLevel / 25 + 1;
            cmyTarget.g_iHard = cmyTarget.g_iMaxHard;
            // Each target scores its level plus one, for example 26 at level 25.
            cmyTarget.g_iPoint = iLevel + 1;
            m_cmyStruct[iLoop] = cmyTarget;
        }

        Intent intent = new Intent(getApplicationContext(), cls);
        // The statics must be ready before startActivity, since the new stage reads m_cmyStruct
        // and the levels from them.
        startActivity(intent);
        // アクティビティ自身を終了させる（ステージはトップ画面を新たに開いて戻る）
        finish();
    }
}
