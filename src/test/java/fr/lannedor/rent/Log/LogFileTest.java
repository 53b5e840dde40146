/*
 * Robolectric tests of the daily log upload that follows sign-in. They are read through the shared
 * preferences lastTimeLogFileSend and lastAutoUpdate, the files stored under logs/upload and the
 * log files in the app's files folder. The first test lets the upload run and checks the sent
 * content, its companion files and the roll-over. The second dates the last upload one hour back
 * and checks that no upload is made.
 */
package fr.lannedor.rent.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.io.File;

import fr.lannedor.rent.Activities.ChoiceActivity;
import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.host.Device;

/** The log file, its device header, and its daily upload to tablette/upload.php. */
@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    /**
     * Default preferences of the Robolectric application; the app writes its last upload time
     * there, which the first test reads back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void theDailyLogGoesUpThenRollsOver() throws Exception {
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        final File rolled = new File(home.getFilesDir(), "EDLogFileV3.1.log");
        // Waits for both the recorded upload time and the rolled file EDLogFileV3.1.log.
        Device.waitFor("the upload and the roll-over", () -> prefs.getLong("lastTimeLogFileSend", 0) != 0 && rolled.exists());

        List<File> got = Device.stored("logs/upload");
        // Only the uploaded log bodies, named with -Filedata-, are kept. The last one is used, and
        // its first four characters are the sequence prefix it shares with its -Filename.txt and
        // -AgencyCode.txt files.
        got.removeIf(file -> !file.getName().contains("-Filedata-"));
        File sent = got.get(got.size() - 1);
        String seq = sent.getName().substring(0, 4);
        String log = Device.read(sent);
        // The sent header has a blank agency code, while the log started after the roll-over
        // carries NICE01.
        assertTrue(log, log.contains("[Application_Version 2.87]") && log.contains("[Log_Version 3]") && log.contains("[Code_FR  ]"));
        assertEquals("EDLogFileV3.log", Device.read(new File(sent.getParentFile(), seq + "-Filename.txt")));
        assertEquals("NICE01", Device.read(new File(sent.getParentFile(), seq + "-AgencyCode.txt")));

        // The rolled file begins with exactly what was uploaded.
        assertTrue(Device.read(rolled).startsWith(log));
        assertTrue(Device.read(new File(home.getFilesDir(), "EDLogFileV3.log")).contains("[Code_FR NICE01]"));
        // No upload-log row is left in the database and the application's send flag is cleared.
        assertEquals(0, DatabaseHelper.getInstance(home).getFirstUploadLogId());
        assertFalse(((MainApplication) home.getApplication()).isSendLogFile());
    }

    @Test
    public void noUploadWithin20HoursOfTheLast() {
        // 3600000 ms puts the last upload one hour before now, inside the 20 hours named by the
        // test.
        prefs.edit().putLong("lastTimeLogFileSend", System.currentTimeMillis() - 3600000L)
                .putLong("lastAutoUpdate", System.currentTimeMillis()).commit();
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");

        assertFalse(MainApplication.readLog().contains(";uploadLog;"));
        assertEquals(0, DatabaseHelper.getInstance(home).getFirstUploadLogId());
    }
}
