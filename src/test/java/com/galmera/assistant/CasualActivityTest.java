/*
 * Robolectric tests for CasualActivity and the casual games it launches, centred on the bundled
 * fourinone database. Opening CasualActivity copies the raw resource to the app's database path
 * unless a file is already there. When the copy fails, both CasualActivity and PushBoxesMainMenu
 * finish and a "Database error!" toast is shown, and a copy that breaks part way leaves no file.
 * The first test also follows the quest progress preferences, which the box game sets and a
 * returned result clears.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.galmera.assistant.casual.DiamondsTapMainActivity;
import com.galmera.assistant.casual.PushBoxesMainMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CasualActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Every MediaPlayer source is given a 100 ms duration and no preparation delay, so sound
     * playback in the activities can prepare under the shadow.
     */
    @Before
    public void media() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Reads the whole raw resource in 8 KB chunks; the loop ends when read returns 0 or -1.
     */
    private byte[] bundled() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getResources().openRawResource(R.raw.fourinone)) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void copiesDatabaseOpensEachGameAndResetsQuestOnReturn() throws Exception {
        Activity casual = Robolectric.buildActivity(CasualActivity.class).setup().get();
        assertArrayEquals(bundled(), Files.readAllBytes(app.getDatabasePath("fourinone").toPath()));

        casual.findViewById(R.id.play1_button).performClick();
        IntentForResult diamonds = shadowOf(casual).getNextStartedActivityForResult();
        assertEquals(DiamondsTapMainActivity.class.getName(), diamonds.intent.getComponent().getClassName());
        casual.findViewById(R.id.play2_button).performClick();
        IntentForResult boxes = shadowOf(casual).getNextStartedActivityForResult();
        assertEquals(PushBoxesMainMenu.class.getName(), boxes.intent.getComponent().getClassName());
        // Both games must be started for result under the same request code.
        assertEquals(diamonds.requestCode, boxes.requestCode);

        // Launching the box game is what sets QuestProcessValue to 100; the cancelled result
        // returned to CasualActivity then resets it.
        Robolectric.buildActivity(PushBoxesMainMenu.class, boxes.intent).setup();
        assertEquals(100, prefs.getInt("QuestProcessValue", 0));
        shadowOf(casual).receiveResult(boxes.intent, Activity.RESULT_CANCELED, null);
        // The -1 defaults prove the keys are written as zero rather than removed.
        assertEquals(0, prefs.getInt("QuestProcessValue", -1));
        assertEquals(0L, prefs.getLong("QuestProcessTimer", -1));
    }

    @Test
    public void keepsAnExistingDatabaseAndClosesWhenTheCopyFails() throws Exception {
        File db = app.getDatabasePath("fourinone");
        db.getParentFile().mkdirs();
        // A one-byte file already at the path must be kept as is and must not count as a failure.
        Files.write(db.toPath(), new byte[] {42});
        assertFalse(Robolectric.buildActivity(CasualActivity.class).setup().get().isFinishing());
        assertArrayEquals(new byte[] {42}, Files.readAllBytes(db.toPath()));

        // Replacing the databases directory with a plain file means the directory cannot exist, so
        // the copy must fail.
        db.delete();
        db.getParentFile().delete();
        Files.write(db.getParentFile().toPath(), new byte[0]);
        // Only create() runs: finishing must already be decided during onCreate.
        assertTrue(Robolectric.buildActivity(CasualActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PushBoxesMainMenu.class).create().get().isFinishing());
        assertEquals("Database error!", ShadowToast.getTextOfLatestToast());
    }

    /** A raw resource that gives one byte, then fails. */
    @Implements(Resources.class)
    public static class FailingRaw extends ShadowResources {
        /**
         * Replaces openRawResource for every id: the first read() returns 1 while n is 0, and each
         * later read throws IOException, so a copy starts and then fails.
         */
        @Implementation
        protected InputStream openRawResource(int id) {
            return new InputStream() {
                int n;
                public int read() throws IOException {
                    if (n++ > 0) throw new IOException();
                    return 1;
                }
            };
        }
    }

    @Test
    @Config(shadows = FailingRaw.class)
    public void aCopyThatFailsPartWayLeavesNoFileBehind() {
        File db = app.getDatabasePath("fourinone");
        assertTrue(Robolectric.buildActivity(CasualActivity.class).create().get().isFinishing());
        // The failed copy must not leave a partial database file, whichever activity attempted it.
        assertFalse(db.exists());
        assertTrue(Robolectric.buildActivity(PushBoxesMainMenu.class).create().get().isFinishing());
        assertFalse(db.exists());
    }
}
