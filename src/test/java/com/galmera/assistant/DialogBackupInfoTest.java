/*
 * Checks the backup report. backUp installs a package whose APK is at a given path, presses backup
 * in the details activity, feeds the intent it started into DialogBackupInfo and returns the
 * report text. Each entry is a label, a newline, then where the APK copy went or "not saved", with
 * a blank line between entries.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DialogBackupInfoTest {

    /**
     * Gives each test its own directory for the source base.apk, removed after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static String backUp(String pkg, String label, String sourceDir) {
        StoredApps.install(pkg, label, true, sourceDir);
        Activity info = Robolectric.buildActivity(DialogAppInfo.class,
                DialogAppInfoTest.details(pkg, 1)).setup().get();
        info.findViewById(R.id.backup_button).performClick();
        Intent backup = shadowOf(info).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(DialogBackupInfo.class, backup).setup().get();
        return ((TextView) dialog.findViewById(R.id.backup_info_textview)).getText().toString();
    }

    @Test
    public void listsThePackageByNameWithWhereItsApkWasPut() throws Exception {
        File apk = folder.newFile("base.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // The copy is expected in AppBackup under external storage, named after the package plus
        // .apk.
        File copy = new File(Environment.getExternalStorageDirectory(), "AppBackup/com.example.alpha.apk");
        assertEquals("Alpha\nsaved to " + copy.getAbsolutePath(), backUp("com.example.alpha", "Alpha", apk.getPath()));
        // The copy must hold the same three bytes as the source.
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void eachPackageGetsItsOwnEntryAndAMissingApkIsNotSaved() {
        assertEquals("Gamma\nnot saved", backUp("com.example.gamma", "Gamma", "/nonexistent/base.apk"));
        // The second package is never installed, so its entry is expected to fall back to the
        // package name instead of a label.
        Activity dialog = Robolectric.buildActivity(DialogBackupInfo.class, new Intent()
                .putExtra("packages", "com.example.gamma;com.example.gone;")).setup().get();
        assertEquals("Gamma\nnot saved\n\ncom.example.gone\nnot saved",
                ((TextView) dialog.findViewById(R.id.backup_info_textview)).getText().toString());
    }
}
