/*
 * Plays the box-pushing game through its menu and game activities. The first row of the menu's
 * records list holds one button per level, and a level starts from an intent whose level_id extra
 * picks it. Board cells are views whose background resource shows what each holds; moves come from
 * arrow buttons, undo, and taps that walk along a path. Wins are saved, so the menu colours a
 * solved level and unlocks the next.
 */
package com.galmera.assistant.casual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.assistant.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushBoxesMainActivityTest {

    private ActivityController<PushBoxesMainMenu> menu;

    @Before
    public void openMenu() {
        // Every sound gets a 100 ms duration, which Robolectric's MediaPlayer shadow needs for
        // each data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        menu = Robolectric.buildActivity(PushBoxesMainMenu.class).setup();
    }

    private Button levelButton(int k) {
        // Pausing and resuming the menu, then idling, makes the buttons reflect progress saved
        // since the last check; k picks level 1, 2 or 3.
        menu.pause().resume();
        ShadowLooper.idleMainLooper();
        View row = ((ListView) menu.get().findViewById(R.id.recordslist)).getChildAt(0);
        return (Button) row.findViewById(new int[] {R.id.level1btn, R.id.level2btn, R.id.level3btn}[k - 1]);
    }

    private static Activity play(Intent intent) {
        return Robolectric.buildActivity(PushBoxesMainActivity.class, intent).setup().get();
    }

    private Activity play(int level) {
        return play(new Intent(menu.get(), PushBoxesMainActivity.class).putExtra("level_id", level));
    }

    private static View cell(Activity a, int r, int c) {
        // Rows 1 to 9 take the plain column number and rows 10 and up a two-digit one: (3,4) is
        // dot_iv45, (10,1) is dot_iv1102 and (13,13) is dot_iv1414.
        String name = "dot_iv" + (r + 1) + (r < 9 ? "" + (c + 1) : String.format("%02d", c + 1));
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    private static int at(Activity a, int r, int c) {
        // Returns the drawable resource the cell's background came from, such as R.drawable.box1
        // or R.drawable.blank.
        return shadowOf(cell(a, r, c).getBackground()).getCreatedFromResId();
    }

    private static void settle() {
        // Each move gets 200 ms of looper time, so its posted steps finish before the next input.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** L, R, U, D: arrow buttons; Z: undo. */
    private static void press(Activity a, String keys) {
        for (char k : keys.toCharArray()) {
            a.findViewById(k == 'L' ? R.id.leftbtn : k == 'R' ? R.id.rightbtn : k == 'U' ? R.id.upbtn
                    : k == 'D' ? R.id.downbtn : R.id.undobtn).performClick();
            settle();
        }
    }

    private static void tap(Activity a, int r, int c) {
        // Cells respond to the touch-up event, so one ACTION_UP stands for a tap.
        cell(a, r, c).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
    }

    /**
     * Four seconds bring up the win dialog; its next button must finish the game and start
     * another, whose intent is returned.
     */
    private static Intent win(Activity a, String keys) {
        press(a, keys);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.nextbtn).performClick();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void playsAnOpenLevelToTheWinAndUnlocksTheNext() {
        // An open, unsolved level shows its number in rgb(243,240,144); a locked one has no text
        // and a locked background, and clicking it starts nothing.
        assertEquals("1", levelButton(1).getText().toString());
        assertEquals(Color.rgb(243, 240, 144), levelButton(1).getCurrentTextColor());
        assertEquals("", levelButton(2).getText().toString());
        assertEquals(R.drawable.locked, shadowOf(levelButton(2).getBackground()).getCreatedFromResId());
        levelButton(2).performClick();
        assertNull(shadowOf(menu.get()).getNextStartedActivity());
        levelButton(1).performClick();
        Activity game = play(shadowOf(menu.get()).getNextStartedActivity());
        assertEquals("Level 1", ((TextView) game.findViewById(R.id.level_tv)).getText().toString());

        // One press down moves box1 to (5,4) and boxball5 to (4,4); undo puts both back a row, and
        // two more downs win level 1.
        press(game, "D");
        assertEquals(R.drawable.box1, at(game, 5, 4));
        assertEquals(R.drawable.boxball5, at(game, 4, 4));
        press(game, "Z");
        assertEquals(R.drawable.box1, at(game, 4, 4));
        assertEquals(R.drawable.boxball5, at(game, 3, 4));
        Intent next = win(game, "DD");
        assertEquals(R.drawable.box2, at(game, 6, 4));
        assertEquals(2, next.getIntExtra("level_id", 0));

        // After the win, level 1 turns rgb(11,200,11), the solved colour, and level 2 opens.
        assertEquals(Color.rgb(11, 200, 11), levelButton(1).getCurrentTextColor());
        assertEquals("2", levelButton(2).getText().toString());
        assertEquals(Color.rgb(243, 240, 144), levelButton(2).getCurrentTextColor());
    }

    @Test
    public void winningAgainKeepsTheNextLevelSolved() {
        // Solves level 1 with DD and level 2, started from the returned intent, with RRR, then
        // solves level 1 again, which must not reset level 2.
        win(play(win(play(1), "DD")), "RRR");
        win(play(1), "DD");
        assertEquals(Color.rgb(11, 200, 11), levelButton(2).getCurrentTextColor());
        assertEquals(Color.rgb(243, 240, 144), levelButton(3).getCurrentTextColor());
    }

    @Test
    public void tapsWalkAlongAPathAndWarnWhenNoneIsLeft() {
        Activity game = play(11);
        // Tapping (2,5) walks boxball5 there from its start at (6,5).
        tap(game, 2, 5);
        assertEquals(R.drawable.boxball5, at(game, 2, 5));
        assertEquals(R.drawable.blank, at(game, 6, 5));
        press(game, "D");
        tap(game, 4, 4);
        press(game, "R");
        assertEquals(R.drawable.box2, at(game, 4, 6));

        SoundPool sounds = ReflectionHelpers.getField(game, "soundPool");
        shadowOf(sounds).clearPlayed();
        // No path reaches (4,7), so the tap plays warning6 and nothing moves.
        tap(game, 4, 7);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.warning6));
        assertEquals(R.drawable.boxball5, at(game, 4, 5));
        assertEquals(R.drawable.blank, at(game, 4, 7));

        // Four undos return to the start, so each tap-walk is one undo step, just like a button
        // move; a fifth undo has nothing left and warns.
        press(game, "ZZZZ");
        assertEquals(R.drawable.boxball5, at(game, 6, 5));
        assertEquals(R.drawable.box1, at(game, 3, 5));
        shadowOf(sounds).clearPlayed();
        press(game, "Z");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.warning6));
    }

    @Test
    public void levelsAbove30Use14By14Boards() {
        Activity small = play(30);
        assertEquals(View.GONE, cell(small, 10, 1).getVisibility());
        Activity large = play(31);
        assertEquals(View.VISIBLE, cell(large, 13, 13).getVisibility());
        assertEquals(R.drawable.boxball5, at(large, 3, 2));
        // Moves on the large board follow the same rules: two rights shift boxball5 from (3,2) to
        // (3,4).
        press(large, "RR");
        assertEquals(R.drawable.boxball5, at(large, 3, 4));
        assertFalse(large.isFinishing());
    }

    @Test
    public void levelFixesLeaveOtherGamesLevelsAlone() {
        SQLiteDatabase db = new DbTool(menu.get()).getWritableDatabase();
        // Adds a row for game id 3; reopening the menu must leave its grid '12' untouched.
        db.execSQL("insert into game_levels values(3,'12',11,0)");
        menu.pause().resume();
        assertEquals("12", DatabaseUtils.stringForQuery(db, "select grid_data from game_levels where game_id=3", null));
    }
}
