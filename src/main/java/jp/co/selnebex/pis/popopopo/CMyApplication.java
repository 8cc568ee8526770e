package jp.co.selnebex.pis.popopopo;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The application. It keeps the ending-shown flag, read back from "user_data" at start so the
 * ending opens only once, also after a restart.
 */
public class CMyApplication extends Application {

    private int m_iEndingFlg;   // エンディング表示済みフラグ 0:未表示 1:表示済み

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        m_iEndingFlg = prefs.getInt(CMyCommonUtility.KEY_ENDING_FLG, 0);
    }

    public int myGetEndingFlg() {
        return m_iEndingFlg;
    }

    public void mySetEndingFlg(int iEndingFlg) {
        m_iEndingFlg = iEndingFlg;
    }

    // 音楽設定（トップ画面の音楽スイッチ）
    public boolean myGetMusicFlg() {
        return TopActivity.g_bMusic;
    }
}
