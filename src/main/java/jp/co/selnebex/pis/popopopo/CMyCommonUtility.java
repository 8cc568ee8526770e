/*
 * Holds the constants the screens share and a few small helpers: the keys of the "user_data"
 * preferences that TopActivity and CMyApplication read back, list splitting, a timestamp, and two
 * writes that store one value with a synchronous commit.
 */
package jp.co.selnebex.pis.popopopo;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Constants and helpers shared by the screens.
 */
public class CMyCommonUtility {

    // 定数
    public static final String EXTRA_DATA_START_FLG = "EXTRA_DATA_START_FLG";
    /**
     * Both tables are the same array objects as EndingActivity's, not copies, so a change made
     * through either name shows in both.
     */
    public static final int HANABI_IMAGE_SIZE_LIST[] = EndingActivity.HANABI_IMAGE_SIZE_LIST;
    public static final int HANABI_IMAGE_IDS[] = EndingActivity.HANABI_IMAGE_IDS;
    /**
     * The bonus MainBonusActivity adds on a clear, read at the bonus level after the clear (0 to 9).
     */
    public static final int BONUS_POINT_LIST[] = { 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };

    // ユーザーデータ（プリファレンス "user_data"）のキー
    public static final String KEY_EXEC_COUNT = "exec_count";
    public static final String KEY_ENDING_FLG = "ending_flg";

    // フルスクリーンで利用できない部分を計算から外す。
    public int myCalcTargetPosition(int iLength, int iWidth, int iHeight) {
        return EndingActivity.myCalcTargetPosition(iLength, iWidth, iHeight);
    }

    // 区切り文字で分割（空の項目も残す）
    public String[] mySplitData(String sData, String sSeparator) {
        // Pattern.quote makes the separator literal, and the limit of -1 keeps trailing empty
        // items, so "3,,1" split on "," gives three items with the middle one empty.
        return sData.split(Pattern.quote(sSeparator), -1);
    }

    // 現在日時（スコアデータ用、タブなし）
    public static String myGetNowDateTime() {
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
        return dataFormat.format(new Date());
    }

    // 面ごとの実行回数を保存（カンマ区切り）
    public void mySetUserDataExecCount(Context context, String sCount) {
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the method returns;
        // TopActivity reads this key back in its next onCreate.
        prefs.edit().putString(KEY_EXEC_COUNT, sCount).commit();
    }

    // エンディング表示済みフラグを保存
    public void mySaveEndingFlg(Context context, int iEndingFlg) {
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_ENDING_FLG, iEndingFlg).commit();
    }
}
