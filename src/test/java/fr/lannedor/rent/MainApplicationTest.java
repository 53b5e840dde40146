/*
 * Robolectric test that raises a silent exception through ACRA's error reporter and finds the
 * resulting JSON report among the files the crash-log endpoint stored, matched by a unique mark in
 * the exception message.
 */
package fr.lannedor.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import fr.lannedor.rent.host.Device;

/** Crash reports: ACRA, set up when the process starts, sends them to tablette/crashlog.php. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * Returns the first stored report that contains mark, or null while none does.
     */
    private static String reportWith(String mark) throws Exception {
        for (File report : Device.stored("crashlogs")) {
            String json = Device.read(report);
            if (json.contains(mark)) {
                return json;
            }
        }
        return null;
    }

    @Test
    public void aCrashIsReportedToTheServer() throws Exception {
        // nanoTime makes the mark unique, so no other report can match it.
        String mark = "crash-" + System.nanoTime();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException(mark));
        Device.waitFor("the report", () -> {
            try {
                return reportWith(mark) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String json = reportWith(mark);
        assertEquals("https", Device.scheme("backend-host.example", "/tablette/crashlog.php"));
        // (under the host ACRA stops collecting at BUILD: Robolectric's Build has an instance field)
        assertTrue(json, json.contains("\"PACKAGE_NAME\":\"fr.lannedor.rent\"") && json.contains("\"IS_SILENT\":true"));
    }
}
