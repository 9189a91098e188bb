/*
 * Drives the diamond-tapping game by seeding its saved state in default SharedPreferences: a
 * 100-character board, one character per cell of a 10 by 10 grid, with '0' for empty and colour
 * digits, plus level and score. A tap selects a cell's same-coloured group and shows its block
 * count and points; another tap on the selected group clears it. Tests cover scoring, saving on
 * exit, the best-score toast, the target colour, end-of-board outcomes, fresh boards and cell
 * sizing.
 */
package com.galmera.assistant.casual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galmera.assistant.CasualActivity;
import com.galmera.assistant.R;
import com.galmera.assistant.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DiamondsTapMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void openCasualScreen() {
        // Every sound gets a 100 ms duration, which Robolectric's MediaPlayer shadow needs for
        // each data source; CasualActivity is set up before each game.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Robolectric.buildActivity(CasualActivity.class).setup();
    }

    /**
     * Pads bottomRow with leading zeros to 100 cells, so a ten-character row becomes cells 90 to
     * 99, the last row.
     */
    private ActivityController<DiamondsTapMainActivity> start(String bottomRow, int score) {
        prefs.edit().putString(Utility.DiamondTapNumbers, "0".repeat(100 - bottomRow.length()) + bottomRow)
                .putInt(Utility.DiamondTapLevel, 1).putInt(Utility.DiamondTapScore, score).commit();
        return Robolectric.buildActivity(DiamondsTapMainActivity.class).setup();
    }

    private static void tap(Activity a, int cell) {
        // Maps a cell index to its view id: cell 90 is row 10, column 1, giving sq_tv101, and cell
        // 94 gives sq_tv105.
        int id = a.getResources().getIdentifier("sq_tv" + (cell / 10 + 1) + (cell % 10 + 1), "id", a.getPackageName());
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String bestScoreToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.bestscoretv)).getText().toString();
    }

    private static void settle() {
        // Three seconds let the clearing and score updates posted to the main looper run before
        // the screen is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void selectingThenClearingAGroupScoresAndKeepsTodaysBest() {
        ActivityController<DiamondsTapMainActivity> game = start("1112230000", 0);
        DiamondsTapMainActivity a = game.get();
        Dialog play = ShadowDialog.getLatestDialog();
        assertEquals("1", text(play, R.id.levelnumbertv));
        assertEquals("1000", text(play, R.id.targetnumbertv));
        play.findViewById(R.id.okbtn).performClick();

        // The first tap only selects the three 1s at cells 90 to 92, showing 3 blocks worth 45;
        // the tap on 92 is the second tap on that group and clears it.
        tap(a, 90);
        assertEquals("3", text(a, R.id.blocksnumbertv));
        assertEquals("45", text(a, R.id.pointsnumberstv));
        tap(a, 92);
        settle();
        assertEquals("45", text(a, R.id.scorenumbertv));

        a.findViewById(R.id.backbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menubtn).performClick();
        // Back, then the dialog's menu button, ends the game; destroying the activity saves the
        // board, where 2, 2, 3 have slid left into the cleared columns.
        assertTrue(a.isFinishing());
        game.pause().stop().destroy();
        assertEquals("0".repeat(90) + "2230000000", prefs.getString(Utility.DiamondTapNumbers, ""));

        // Reopening shows 45 as the best score in a toast; a new game resets the score to 0, yet a
        // later reopening still shows 45.
        a = Robolectric.buildActivity(DiamondsTapMainActivity.class).setup().get();
        assertEquals("45", bestScoreToast());
        a.findViewById(R.id.backbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.newbtn).performClick();
        assertEquals("0", text(a, R.id.scorenumbertv));
        a.findViewById(R.id.backbtn).performClick();
        Robolectric.buildActivity(DiamondsTapMainActivity.class).setup();
        assertEquals("45", bestScoreToast());
    }

    @Test
    public void onlyASecondTapOnTheSelectedGroupClearsIt() {
        // The taps select the 1s, the 2s, the 3, then the 2s again through another cell; nothing
        // clears until the selected 2s are tapped again, scoring 20 for two blocks.
        DiamondsTapMainActivity a = start("1122300000", 0).get();
        tap(a, 90);
        tap(a, 92);
        tap(a, 94);
        tap(a, 93);
        settle();
        assertEquals("0", text(a, R.id.scorenumbertv));
        tap(a, 92);
        settle();
        assertEquals("20", text(a, R.id.scorenumbertv));
    }

    @Test
    public void reachingTheTargetAndClearingTheBoardOpensTheNextLevel() {
        // Score 900 plus the five-block group at cells 90 to 94 passes the target of 1000, and the
        // score text turns this green at once, before the delayed work runs.
        DiamondsTapMainActivity a = start("1111123000", 900).get();
        tap(a, 90);
        tap(a, 94);
        assertEquals(Color.rgb(22, 222, 22), ((TextView) a.findViewById(R.id.scorenumbertv)).getCurrentTextColor());
        settle();
        Dialog bonus = ShadowDialog.getLatestDialog();
        assertEquals("2", text(bonus, R.id.levelnumbertv));
        assertEquals("900", text(bonus, R.id.targetnumbertv));
        bonus.findViewById(R.id.okbtn).performClick();
        // Four seconds let the level change finish, after which level 2 shows target 3000 and
        // score 1975.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("2", text(a, R.id.levelnumbertv));
        assertEquals("3000", text(a, R.id.targetnumbertv));
        assertEquals("1975", text(a, R.id.scorenumbertv));
    }

    /**
     * Clearing the three 1s of 1112300000 leaves a lone 2 and 3 with no group left, so the board
     * ends; its dialog is confirmed and the outcome left to run.
     */
    private ActivityController<DiamondsTapMainActivity> clearToTheEnd(int score) {
        ActivityController<DiamondsTapMainActivity> game = start("1112300000", score);
        Activity a = game.get();
        tap(a, 90);
        tap(a, 90);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return game;
    }

    @Test
    public void theEndOfBoardBonusDecidesBetweenNextLevelAndGameOver() {
        // From score 100 the run reaches level 2; from score 0 it ends with Game over, which
        // finishes the activity and, on pause, stores an empty board and score 0.
        assertEquals("2", text(clearToTheEnd(100).get(), R.id.levelnumbertv));

        ActivityController<DiamondsTapMainActivity> game = clearToTheEnd(0);
        Dialog over = ShadowDialog.getLatestDialog();
        assertEquals("Game over", text(over, R.id.leveltv));
        over.findViewById(R.id.okbtn).performClick();
        assertTrue(game.get().isFinishing());
        game.pause();
        assertEquals("", prefs.getString(Utility.DiamondTapNumbers, null));
        assertEquals(0, prefs.getInt(Utility.DiamondTapScore, -1));
    }

    @Test
    public void aFreshBoardHasNoFourOfAColourInARow() {
        ActivityController<DiamondsTapMainActivity> game = Robolectric.buildActivity(DiamondsTapMainActivity.class).setup();
        assertEquals("1000", text(game.get(), R.id.targetnumbertv));
        game.pause();
        String board = prefs.getString(Utility.DiamondTapNumbers, "");
        // The regex runs on the flat string, so four equal digits in a row are ruled out across
        // row ends too.
        assertTrue(board, board.matches("[1-5]{100}") && !board.matches(".*(.)\\1\\1\\1.*"));
    }

    @Test
    public void aGroupOfSeventeenScoresAtTheTopRate() {
        // Seventeen 1s fill row 9 and the first seven cells of row 10; selecting them shows 1360,
        // which is 80 per block.
        ActivityController<DiamondsTapMainActivity> game = start("1".repeat(17) + "234", 0);
        tap(game.get(), 90);
        assertEquals("1360", text(game.get(), R.id.pointsnumberstv));
        tap(game.get(), 90);
        game.pause();
        assertEquals(1520, prefs.getInt(Utility.DiamondTapScore, -1));
    }

    @Test
    @Config(qualifiers = "w900dp")
    public void aRowOfCellsFitsAWideScreen() {
        Activity a = start("1231231231", 0).get();
        int row = 0;
        for (int c = 1; c <= 10; c++)
            row += a.findViewById(a.getResources().getIdentifier("sq_tv1" + c, "id", a.getPackageName())).getLayoutParams().width;
        assertTrue(row + " px", row <= a.getResources().getDisplayMetrics().widthPixels - 8);
    }
}
