package jp.co.selnebex.pis.popopopo;

import android.widget.TextView;

/**
 * One target of a stage. TopActivity fills 100 of them before a stage starts, and the stage
 * places, hits and breaks them through the same array.
 */
public class CMyDataStructure {
    public boolean g_bUse;      // 画面に配置済み
    public boolean g_bTap;      // 撃破済み
    public int g_iHard;         // 残りの硬さ
    public int g_iMaxHard;      // 撃破に必要なヒット数
    public String g_sTag;       // ImageViewのタグ（一意）
    public int g_iX;            // 中心Ｘ座標(px)
    public int g_iY;            // 中心Ｙ座標(px)
    public int g_iType;         // 画像リソースＩＤ
    public int g_iPoint;        // 撃破時の得点
    public TextView g_tvPoint;  // 得点表示
    public TextView g_tvHard;   // 硬さ表示
}
