/*
 * Drives the app as a player would and checks what each job leaves on screen, in the dialogs and
 * in "user_data". Each test seeds the preferences, opens TopActivity through open, presses a start
 * button, and moves on with follow, which replays the lifecycle order between the old screen and
 * the new one. Time passes only through idle, which steps the paused main looper and its frames 50
 * ms at a time, so countdowns, phases and animations run on a fixed clock. Dialogs are read with
 * message and answered with click, which clears the last-dialog record that breakAll and the
 * ending waits poll.
 */
package jp.co.selnebex.pis.popopopo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's jobs as a player runs them, from TopActivity through the real screens, buttons,
 * targets and dialogs, with the main looper's clock driving the timers and animations.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private Application m_app;
    private final List<ShadowMediaPlayer> m_players = new ArrayList<>();
    /**
     * Static and keyed by screen, so follow can find the controller of the screen it leaves;
     * follow removes each entry it uses.
     */
    private static final Map<Activity, ActivityController<?>> m_controllers = new HashMap<>();

    @Before
    public void setUp() {
        m_app = RuntimeEnvironment.getApplication();
        // The host's part: frames follow the clock (the stages animate without end), and
        // MediaPlayer.create finds the raw sounds.
        ShadowChoreographer.setPaused(true);
        // Each raw sound gets a length of 60000 ms and no preparation delay, so a player can start
        // at once.
        for (int iId : new int[] { R.raw.ryunomai, R.raw.darkmatter, R.raw.momiji_fuku_aki }) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + m_app.getPackageName() + "/" + iId),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Each player made through MediaPlayer.create is kept, so bgmPlaying can look for one that
        // has started.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> m_players.add(shadow));
        // The static state lives as long as the process; each test starts as a fresh install.
        TopActivity.g_iTotalPoint = 0;
        TopActivity.g_iLapFlg = 0;
        TopActivity.g_bMusic = true;
        TopActivity.g_bVibration = true;
        // The levels need no reset: TopActivity.onCreate reads them from user_data with defaults
        // of 0. g_aiExecCount is overwritten there only when a count list is stored, so it is
        // reset here.
        TopActivity.g_aiExecCount = new int[120];
    }

    @Test
    public void start() {
        // now_level 12 lies within crea_level 30, so the picker can show it; the count list fills
        // slots 0 and 1.
        prefs().edit().putInt("crea_level", 30).putInt("now_level", 12)
                .putInt("bonus_clear_level", 4).putInt("bonus_now_level", 2)
                .putString(CMyCommonUtility.KEY_EXEC_COUNT, "3,1").commit();

        Intent launch = m_app.getPackageManager().getLaunchIntentForPackage(m_app.getPackageName());
        assertEquals(TopActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create through resume, so myLoadUserData has already filled the statics.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, launch).setup().get();

        assertEquals("到達レベル：30", text(top, R.id.tvClearLevel));
        // The picker maximum is min(30, 99) = 30.
        assertPicker(top, R.id.npLevel, 30, 12);
        assertPicker(top, R.id.npBonusLevel, 4, 2);
        assertEquals(3, TopActivity.g_aiExecCount[0]);
        assertEquals(1, TopActivity.g_aiExecCount[1]);
    }

    @Test
    public void clearStage() {
        prefs().edit().putInt("crea_level", 25).putInt("now_level", 25).commit();
        MainActivity main = startStage(openTop(), R.id.btnStart, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.flCountDown).getVisibility());
        List<String> countDown = new ArrayList<>();
        // 43 steps of 100 ms cover 4.3 s; only distinct non-empty texts are kept, so the list
        // records the countdown in order.
        for (int iLoop = 0; iLoop < 43; iLoop++) {
            idle(100);
            String sText = text(main, R.id.tvCountDown);
            if (!sText.isEmpty() && !countDown.contains(sText)) {
                countDown.add(sText);
            }
        }
        assertEquals(Arrays.asList("2", "1", "GO!"), countDown);
        assertEquals(View.GONE, main.findViewById(R.id.flCountDown).getVisibility());
        assertEquals("1/3", text(main, R.id.tvPhase));

        // Level 25: each target takes two hits.
        ImageView ivTarget = targets(main).get(0);
        CMyDataStructure cmyTarget = target(ivTarget);
        touch(ivTarget);
        // The label counts hits against the maximum, so one hit of two reads "1/2" and the target
        // is not yet broken.
        assertEquals("1/2", cmyTarget.g_tvHard.getText().toString());
        assertFalse(cmyTarget.g_bTap);
        touch(ivTarget);
        assertTrue(cmyTarget.g_bTap);
        // A broken target's view leaves the layout.
        assertNull(ivTarget.getParent());

        // At level 25 each target scores 26 (the level plus one), which is the base of the check
        // below.
        int iBroken = breakAll(main);
        assertEquals("3/3", text(main, R.id.tvPhase));
        // The remaining seconds are added to the points of the broken targets.
        assertTrue(TopActivity.g_iTotalPoint > iBroken * 26);
        assertTrue(message().contains("獲得得点 ( " + TopActivity.g_iTotalPoint + " )"));
        // Tapping the "ぽっ" label adds exactly one view to the tap layout.
        assertEquals(1, tapPo(main));

        click(DialogInterface.BUTTON_POSITIVE);
        // follow also checks that the stage finished itself and started a new TopActivity.
        TopActivity top = follow(main, TopActivity.class);
        // One play takes one ranking slot, also after the stage pauses and stops.
        assertEquals("-1", field(prefs().getString("score_1", ""), 4));
        assertEquals("到達レベル：26", text(top, R.id.tvClearLevel));
        // Clearing level 25 moves both the reached level and the picked level to 26.
        assertPicker(top, R.id.npLevel, 26, 26);
        assertEquals(26, prefs().getInt("crea_level", 0));
        assertEquals(26, prefs().getInt("now_level", 0));
        assertEquals(String.valueOf(TopActivity.g_iTotalPoint), field(prefs().getString("score_0", ""), 4));
        // Slot 25 of the comma list counts this one play.
        assertEquals("1", field(prefs().getString(CMyCommonUtility.KEY_EXEC_COUNT, ""), 25, ","));
    }

    @Test
    public void failStageThenRetryAndQuit() {
        // No level is stored, so this is level 0: one hit breaks a target worth 1 point.
        MainActivity main = startStage(openTop(), R.id.btnStart, MainActivity.class);
        // 5000 ms passes the countdown of about 4.3 s, so targets are out.
        idle(5000);
        touch(targets(main).get(0));
        // 60000 ms uses up the 60-second limit set in TopActivity.g_fTime and brings up the result
        // dialog.
        idle(60000);
        assertTrue(message().contains("獲得得点 ( 1 )"));
        assertTrue(message().contains("壊した数 [ 1 ]"));

        // "Yes" restarts the stage, also while no ad has loaded.
        AlertDialog failDialog = dialog();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.flCountDown).getVisibility());
        // Retrying clears the placed and broken marks on the same target objects.
        for (CMyDataStructure cmyTarget : TopActivity.m_cmyStruct) {
            assertFalse(cmyTarget.g_bUse || cmyTarget.g_bTap);
        }
        idle(5000);
        assertFalse(targets(main).isEmpty());

        idle(60000);
        // The second run ends in a new dialog object, not the earlier one.
        assertNotSame(failDialog, dialog());
        click(DialogInterface.BUTTON_NEGATIVE);
        follow(main, TopActivity.class);
        // Both judged plays of level 0 are counted in slot 0.
        assertEquals(2, TopActivity.g_aiExecCount[0]);
    }

    @Test
    public void movingTargets() {
        TopActivity top = openTop();
        // On the default 320 x 470 dp screen the level line shows whole, and the switch at the
        // bottom comes into view as the player drags the screen up.
        idle(50);
        assertTrue(shownWhole(top, R.id.tvClearLevel));
        assertFalse(shownWhole(top, R.id.swMoving));
        drag(top, 400, 100);
        assertTrue(shownWhole(top, R.id.swMoving));
        // performClick toggles the switch, and onCheckedChanged then sets g_iLapFlg to 1.
        top.findViewById(R.id.swMoving).performClick();
        assertEquals(1, TopActivity.g_iLapFlg);
        MainActivity main = startStage(top, R.id.btnStart, MainActivity.class);
        idle(4300);
        // Index 1 is used so that there is a previous target to move from.
        ImageView ivTarget = targets(main).get(1);
        CMyDataStructure cmyTarget = target(ivTarget);
        float fStartX = ivTarget.getX();

        // Each moves from the previous target's place onto its own over five seconds.
        idle(6000);
        assertTrue(ivTarget.getX() != fStartX);
        // The view comes to rest on the g_iX and g_iY that TopActivity stored for this target.
        assertEquals(cmyTarget.g_iX, ivTarget.getX(), 0.5);
        assertEquals(cmyTarget.g_iY, ivTarget.getY(), 0.5);
    }

    @Test
    public void leaveStageWithBack() {
        MainActivity main = startStage(openTop(), R.id.btnStart, MainActivity.class);
        idle(2000);
        // Back at 2 s, still during the countdown, shows the stop dialog at once.
        main.onBackPressed();
        assertEquals(m_app.getString(R.string.stop_message), message());

        // The stage has stopped: no targets come.
        idle(10000);
        assertTrue(targets(main).isEmpty());
        click(DialogInterface.BUTTON_POSITIVE);
        follow(main, TopActivity.class);
    }

    @Test
    public void bonusStage() {
        MainBonusActivity bonus = startStage(openTop(), R.id.btnBonusStart, MainBonusActivity.class);
        // Time runs out; "Yes" plays again.
        idle(65000);
        assertTrue(message().contains("壊した数 [ 0 ]"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, bonus.findViewById(R.id.flCountDown).getVisibility());
        idle(5000);
        assertEquals("0*", text(bonus, R.id.tvLevel));
        // In the bonus stage all 100 entries of the array are placed at once.
        assertEquals(100, targets(bonus).size());

        int iBroken = breakAll(bonus);
        assertEquals(100, iBroken);
        // The bonus is read at the level after the clear, so clearing level 0 gives
        // BONUS_POINT_LIST[1], which is 200.
        int iBonus = CMyCommonUtility.BONUS_POINT_LIST[1];
        assertTrue(message().contains(iBonus + "pt"));
        // Level 0 targets score 1 each, so 100 + 200 sums the broken targets and the bonus; the
        // assertion needs the total to be above that.
        assertTrue(TopActivity.g_iTotalPoint > iBroken + iBonus);
        assertTrue(message().contains("獲得得点 ( " + TopActivity.g_iTotalPoint + " )"));
        assertEquals(1, tapPo(bonus));

        click(DialogInterface.BUTTON_POSITIVE);
        TopActivity top = follow(bonus, TopActivity.class);
        // Each play takes one ranking slot: the clear, then the first try's 0.
        assertEquals(String.valueOf(TopActivity.g_iTotalPoint), field(prefs().getString("score_0", ""), 4));
        assertEquals("0", field(prefs().getString("score_1", ""), 4));
        assertPicker(top, R.id.npBonusLevel, 1, 1);
        assertEquals(1, prefs().getInt("bonus_clear_level", 0));
        // Slot 110 belongs to bonus level 0, and both plays count: the one that timed out and the
        // clear.
        assertEquals("2", field(prefs().getString(CMyCommonUtility.KEY_EXEC_COUNT, ""), 110, ","));
    }

    @Test
    public void bonusLevelIsHeldAtNine() {
        // Seeds the highest bonus level the picker can show, min(9, 9).
        prefs().edit().putInt("bonus_clear_level", 9).putInt("bonus_now_level", 9).commit();
        MainBonusActivity bonus = startStage(openTop(), R.id.btnBonusStart, MainBonusActivity.class);
        idle(5000);
        breakAll(bonus);
        assertTrue(message().contains(CMyCommonUtility.BONUS_POINT_LIST[9] + "pt"));
        // now_level stays at 9 while the clear level goes to 10, so the next top screen offers
        // min(10, 9) = 9 and shows 9.
        assertEquals(9, prefs().getInt("bonus_now_level", 0));
        assertEquals(10, prefs().getInt("bonus_clear_level", 0));
    }

    @Test
    public void endingOnceAfterLevel99() {
        prefs().edit().putInt("crea_level", 98).putInt("now_level", 98).commit();
        // Clearing level 98 leads to level 99, not to the ending.
        MainActivity main = startStage(openTop(), R.id.btnStart, MainActivity.class);
        idle(5000);
        breakAll(main);
        click(DialogInterface.BUTTON_POSITIVE);
        // The new top screen shows 99, the level just reached, and its start button runs it.
        main = startStage(follow(main, TopActivity.class), R.id.btnStart, MainActivity.class);
        idle(5000);
        breakAll(main);
        click(DialogInterface.BUTTON_POSITIVE);

        // Clearing level 99 opens EndingActivity instead of TopActivity and stores the ending flag
        // as 1.
        EndingActivity ending = follow(main, EndingActivity.class);
        assertEquals(1, prefs().getInt(CMyCommonUtility.KEY_ENDING_FLG, 0));
        idle(3600);
        assertEquals("All completed.", text(ending, R.id.tvZone0_2));
        ImageView ivLogo = ending.findViewById(R.id.ivEndingPdsLogo);
        // Waits up to 300 s of clock, a second at a time, for the ending's closing dialog.
        for (int iLoop = 0; iLoop < 300 && (ShadowDialog.getLatestDialog() == null); iLoop++) {
            idle(1000);
        }
        assertEquals("－ 完 －", text(ending, R.id.tvZone1_2));
        assertEquals(1, ivLogo.getAlpha(), 0.001);
        assertTrue(((ViewGroup) ending.findViewById(R.id.rlImageLayout)).getChildCount() > 0);
        // No message callback is left pending once the dialog shows.
        assertFalse(ending.m_handlerMsg.hasCallbacks(ending.m_runnableMsg));
        click(DialogInterface.BUTTON_POSITIVE);

        // After a restart the stored flag still holds: a second clear goes back to the top.
        CMyApplication app = (CMyApplication) m_app;
        // Only the in-memory flag is cleared; onCreate then reloads 1 from user_data.
        app.mySetEndingFlg(0);
        app.onCreate();
        main = startStage(follow(ending, TopActivity.class), R.id.btnStart, MainActivity.class);
        idle(5000);
        breakAll(main);
        click(DialogInterface.BUTTON_POSITIVE);
        follow(main, TopActivity.class);

        // Back during the credits leaves them for good: no page or dialog follows.
        ending = open(EndingActivity.class, new Intent());
        idle(10000);
        ending.onBackPressed();
        follow(ending, TopActivity.class);
        // 300 s matches the longest wait the first run allowed for its dialog.
        idle(300000);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ending.m_handlerMsg.hasCallbacks(ending.m_runnableMsg));
        // Likewise once the logo fades in.
        ending = open(EndingActivity.class, new Intent());
        ivLogo = ending.findViewById(R.id.ivEndingPdsLogo);
        // Waits until the logo's alpha leaves 0, which is when its fade-in has begun.
        for (int iLoop = 0; iLoop < 300 && ivLogo.getAlpha() == 0; iLoop++) {
            idle(1000);
        }
        ending.onBackPressed();
        follow(ending, TopActivity.class);
        idle(10000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void musicAndVibrationSwitches() {
        prefs().edit().putInt("crea_level", 25).putInt("now_level", 25).commit();
        TopActivity top = openTop();
        // One click turns music off, and CMyApplication reads the same static flag.
        top.findViewById(R.id.swMusic).performClick();
        assertFalse(((CMyApplication) m_app).myGetMusicFlg());
        MainActivity main = startStage(top, R.id.btnStart, MainActivity.class);
        idle(5000);
        // No created player is in the STARTED state after the countdown.
        assertFalse(bgmPlaying());

        // A hit vibrates 50 ms, a break 100 ms.
        Vibrator vibrator = (Vibrator) m_app.getSystemService(Activity.VIBRATOR_SERVICE);
        ImageView ivTarget = targets(main).get(0);
        touch(ivTarget);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        touch(ivTarget);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        idle(1000);

        // Back and then Yes lead to a new top screen, and the settings stay in the statics.
        main.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        top = follow(main, TopActivity.class);
        top.findViewById(R.id.swMusic).performClick();
        top.findViewById(R.id.swVibration).performClick();
        main = startStage(top, R.id.btnStart, MainActivity.class);
        // Music is checked at stage start, before the countdown ends.
        assertTrue(bgmPlaying());
        idle(5000);
        touch(targets(main).get(0));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void scoreRanking() {
        // The main stage: a tie keeps the older record ahead, and the fifth drops off.
        saveScores(900, 500, 300, 200, 100);
        // The stage's ranking record carries whatever total is in g_iTotalPoint, so setting it
        // here fixes the score entered.
        TopActivity.g_iTotalPoint = 500;
        MainActivity main = startStage(openTop(), R.id.btnStart, MainActivity.class);
        // Back alone, with the stop dialog still open, is enough for the record to be written.
        main.onBackPressed();
        // The new 500 ties and goes after the old 500, and 100 falls out of the five slots.
        assertScores("900 old", "500 old", "500 new", "300 old", "200 old");

        // The bonus stage: a score that beats none leaves the list as it was.
        saveScores(900, 800, 700, 600, 500);
        TopActivity.g_iTotalPoint = 100;
        MainBonusActivity bonus = startStage(openTop(), R.id.btnBonusStart, MainBonusActivity.class);
        bonus.onBackPressed();
        assertScores("900 old", "800 old", "700 old", "600 old", "500 old");
    }

    @Test
    public void phaseEndsWhenAllTargetsBreakOrAtItsTime() {
        // Level 10 runs two phases, and one hit breaks each target (10 / 25 + 1 = 1).
        prefs().edit().putInt("crea_level", 10).putInt("now_level", 10).commit();
        MainActivity main = startStage(openTop(), R.id.btnStart, MainActivity.class);
        idle(5000);
        assertEquals("1/2", text(main, R.id.tvPhase));
        // Breaking every placed target ends phase 1 early, and phase 2 places more targets.
        for (ImageView ivTarget : targets(main)) {
            touch(ivTarget);
        }
        assertEquals("2/2", text(main, R.id.tvPhase));
        assertFalse(targets(main).isEmpty());

        main.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        main = startStage(follow(main, TopActivity.class), R.id.btnStart, MainActivity.class);
        idle(5000);
        int iFirstBatch = targets(main).size();
        // Phase 1 is still running after 34 s of clock and over after 35 s, so without breaks a
        // phase lasts about 30 s after GO.
        idle(29000);
        assertEquals("1/2", text(main, R.id.tvPhase));
        idle(1000);
        assertEquals("2/2", text(main, R.id.tvPhase));
        assertTrue(targets(main).size() > iFirstBatch);

        // When every target is already placed as a phase begins, the stage is judged then, once.
        main.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        main = startStage(follow(main, TopActivity.class), R.id.btnStart, MainActivity.class);
        idle(5000);
        for (CMyDataStructure cmyTarget : TopActivity.m_cmyStruct) {
            // Marks every target as placed, so the next phase has none left to place.
            cmyTarget.g_bUse = true;
        }
        idle(30000);
        assertTrue(message().contains("壊した数 [ 0 ]"));
        idle(31000);
        // After three starts slot 10 counts 1: the two plays left with Back added nothing, and 31
        // more seconds did not judge the stage again.
        assertEquals(1, TopActivity.g_aiExecCount[10]);
    }

    @Test
    public void touchesBeforeGoAndAfterTheEndDoNothing() {
        prefs().edit().putInt("crea_level", 25).putInt("now_level", 25).commit();
        MainActivity main = startStage(openTop(), R.id.btnStart, MainActivity.class);
        ViewGroup tapLayout = main.findViewById(R.id.tapLayout);
        idle(2000);
        // At 2 s the countdown is still running, and a touch adds nothing to the tap layout.
        main.dispatchTouchEvent(down());
        assertEquals(0, tapLayout.getChildCount());

        idle(3000);
        int iViews = tapLayout.getChildCount();
        main.dispatchTouchEvent(down());
        // After GO a touch anywhere adds one view.
        assertEquals(iViews + 1, tapLayout.getChildCount());

        // Time is over, so a hit changes neither the hardness nor its "0/2" label.
        idle(60000);
        ImageView ivTarget = targets(main).get(0);
        CMyDataStructure cmyTarget = target(ivTarget);
        touch(ivTarget);
        assertEquals(2, cmyTarget.g_iHard);
        assertEquals("0/2", cmyTarget.g_tvHard.getText().toString());
    }

    // ---------------------------------------------------------------------------------------------

    private SharedPreferences prefs() {
        // This is the same preference file that CMyApplication, TopActivity and the stages use.
        return m_app.getSharedPreferences("user_data", Activity.MODE_PRIVATE);
    }

    /** Lets the clock run, a frame at a time. */
    private static void idle(long lMillis) {
        // The first idle runs what is already due without moving the clock; the 50 ms slices then
        // let each paused Choreographer frame fire in turn, so idle(120) steps 50, 50 and 20.
        shadowOf(Looper.getMainLooper()).idle();
        for (long lLeft = lMillis; lLeft > 0; lLeft -= 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(lLeft, 50)));
        }
    }

    private static String text(Activity activity, int iId) {
        return ((TextView) activity.findViewById(iId)).getText().toString();
    }

    private static void assertPicker(Activity activity, int iId, int iMax, int iValue) {
        NumberPicker picker = activity.findViewById(iId);
        assertEquals(iMax, picker.getMaxValue());
        assertEquals(iValue, picker.getValue());
    }

    private static TopActivity openTop() {
        return open(TopActivity.class, new Intent());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create through resume, and the controller is kept so follow can later pause,
        // stop and destroy this screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        m_controllers.put(controller.get(), controller);
        return controller.get();
    }

    private static <T extends Activity> T startStage(TopActivity top, int iButton, Class<T> stage) {
        top.findViewById(iButton).performClick();
        return follow(top, stage);
    }

    /** Opens the screen that the given one started, and pauses, stops and ends that one, as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> next) {
        // The screen must have started exactly the expected class and must be finishing, as
        // myIntentStage does.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        assertTrue(from.isFinishing());
        // from must have come from open or follow; otherwise its controller is not in the map.
        ActivityController<?> controller = m_controllers.remove(from);
        // Pausing before the next screen opens and stopping after it follows the order the system
        // uses between two activities.
        controller.pause();
        T nextScreen = open(next, intent);
        controller.stop().destroy();
        return nextScreen;
    }

    /** The target images on the stage, in placing order. */
    private static List<ImageView> targets(Activity stage) {
        ViewGroup tapLayout = stage.findViewById(R.id.tapLayout);
        List<ImageView> targets = new ArrayList<>();
        for (int iLoop = 0; iLoop < tapLayout.getChildCount(); iLoop++) {
            View view = tapLayout.getChildAt(iLoop);
            // Only ImageViews tagged with a String count, matching the "target" tags that
            // TopActivity sets.
            if (view instanceof ImageView && view.getTag() instanceof String) {
                targets.add((ImageView) view);
            }
        }
        return targets;
    }

    private static CMyDataStructure target(ImageView ivTarget) {
        for (CMyDataStructure cmyTarget : TopActivity.m_cmyStruct) {
            // Tags are unique across the array, so the first match is the target.
            if (cmyTarget.g_sTag.equals(ivTarget.getTag())) {
                return cmyTarget;
            }
        }
        throw new AssertionError("no target " + ivTarget.getTag());
    }

    private static boolean shownWhole(Activity activity, int iId) {
        View view = activity.findViewById(iId);
        Rect rect = new Rect();
        // getGlobalVisibleRect returns false when none of the view shows, and a clipped height
        // means it shows only in part.
        return view.getGlobalVisibleRect(rect) && rect.height() == view.getHeight();
    }

    /** A finger drawn up the screen from iFromY to iToY. */
    private static void drag(Activity activity, int iFromY, int iToY) {
        View decor = activity.getWindow().getDecorView();
        long lDown = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, 160, iFromY, 0));
        // Moves go in 20 px steps, with event time rising 1 ms per pixel; 400 to 100 gives 16
        // moves.
        for (int iY = iFromY; iY >= iToY; iY -= 20) {
            decor.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + iFromY - iY, MotionEvent.ACTION_MOVE, 160, iY, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + iFromY - iToY, MotionEvent.ACTION_UP, 160, iToY, 0));
        // The second of idle time lets the scroll settle.
        idle(1000);
    }

    /** Taps the "ぽっ" label of a clear where it shows on the screen; returns how many views that adds. */
    private static int tapPo(Activity stage) {
        // Waits a second so the label is laid out and on screen before its place is read.
        idle(1000);
        ViewGroup tapLayout = stage.findViewById(R.id.tapLayout);
        for (int iLoop = 0; iLoop < tapLayout.getChildCount(); iLoop++) {
            View view = tapLayout.getChildAt(iLoop);
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("ぽっ")) {
                Rect rect = new Rect();
                assertTrue(view.getGlobalVisibleRect(rect));
                int iViews = tapLayout.getChildCount();
                View decor = stage.getWindow().getDecorView();
                long lDown = SystemClock.uptimeMillis();
                // The tap enters through the decor view at screen coordinates, so it reaches
                // whatever lies there, as a finger would.
                decor.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
                decor.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
                idle(50);
                return tapLayout.getChildCount() - iViews;
            }
        }
        throw new AssertionError("no ぽっ label");
    }

    private static MotionEvent down() {
        // (10, 10) is local to the view that receives the event; touch hands it to the view
        // directly, skipping hit testing.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(down());
    }

    /** Taps every target until the stage's end dialog shows; returns how many broke. */
    private static int breakAll(Activity stage) {
        // Rounds repeat because new targets keep coming, and 1000 rounds bound a stage that never
        // ends; the loop relies on click having cleared the last dialog.
        for (int iLoop = 0; iLoop < 1000 && ShadowDialog.getLatestDialog() == null; iLoop++) {
            for (ImageView ivTarget : targets(stage)) {
                touch(ivTarget);
            }
        }
        int iBroken = 0;
        // All 100 entries are counted, including any that were never placed.
        for (CMyDataStructure cmyTarget : TopActivity.m_cmyStruct) {
            iBroken += cmyTarget.g_bTap ? 1 : 0;
        }
        return iBroken;
    }

    private static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        AlertDialog alertDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alertDialog.isShowing());
        return alertDialog;
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int iButton) {
        dialog().getButton(iButton).performClick();
        // A pending layout pass holds the dialog's message until the next frame.
        idle(50);
        // Clearing the record lets breakAll and the waits on getLatestDialog see only dialogs that
        // come later.
        ShadowDialog.reset();
    }

    private boolean bgmPlaying() {
        for (ShadowMediaPlayer player : m_players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    private static String field(String sRecord, int iIndex, String... sSeparator) {
        // The limit of -1 keeps trailing empty fields, so indexes stay fixed; tab is the default
        // because score records use it.
        return sRecord.split(sSeparator.length > 0 ? sSeparator[0] : "\t", -1)[iIndex];
    }

    private void saveScores(int... aiScores) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int iLoop = 0; iLoop < aiScores.length; iLoop++) {
            // Field 2 holds "old" to mark a seeded record and field 4 holds the score, the layout
            // that assertScores reads.
            editor.putString("score_" + iLoop, "0\t\told\t\t" + aiScores[iLoop] + "\t\t\t\t\t\t\t\t\t\t\t");
        }
        editor.commit();
    }

    private void assertScores(String... asExpected) {
        for (int iLoop = 0; iLoop < asExpected.length; iLoop++) {
            String sRecord = prefs().getString("score_" + iLoop, "");
            // A record without "old" in field 2 is one the stage wrote.
            String sAge = field(sRecord, 2).equals("old") ? "old" : "new";
            assertEquals(asExpected[iLoop], field(sRecord, 4) + " " + sAge);
        }
    }
}
