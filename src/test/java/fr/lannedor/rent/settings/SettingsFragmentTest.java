/*
 * Opens the settings screen from the home menu before each test, then checks four things through
 * it. The first is the summaries of the session, agency and device preferences, and the
 * release-notes link. The second is the log upload and its zip. The third is the two outcomes of
 * the remote-support entry, depending on whether the package is installed. The fourth is the local
 * wipe, which ends on the login screen.
 */
package fr.lannedor.rent.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.io.File;
import java.util.zip.ZipFile;

import fr.lannedor.rent.Activities.ChoiceActivity;
import fr.lannedor.rent.Activities.LoginActivity;
import fr.lannedor.rent.Activities.ReleaseNotesActivity;
import fr.lannedor.rent.R;
import fr.lannedor.rent.host.Background;
import fr.lannedor.rent.host.Device;

/** The settings screen (home menu → ConfigActivity with SettingsFragment). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Package name used twice: in the store link the first tap opens, and as the component
     * registered for the second tap.
     */
    private static final String TEAM_VIEWER = "com.teamviewer.quicksupport.market";
    private Activity config;
    private SettingsFragment settings;

    @Before
    public void openSettings() {
        Background.checkedLately();
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_start_config));
        config = Device.launch(Device.nextStarted());
        // The preferences fragment is looked up by its container id; a wrong id gives null, and
        // every test then fails with a NullPointerException.
        settings = (SettingsFragment) config.getFragmentManager().findFragmentById(R.id.prefs_content);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into the text "null", so a missing summary fails the
        // equality with a readable value instead of an exception.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private void tap(String key) {
        Preference preference = settings.findPreference(key);
        // Calls the click listener directly rather than clicking the preference view, so a
        // preference without a listener fails here with a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Device.settle();
    }

    @Test
    public void showsTheSessionAndTheDeviceAndOpensTheReleaseNotes() {
        // Fixed expectations tied to the agent and agency that openSettings signs in with.
        assertEquals("2.87", summary("app_version"));
        assertEquals("agent1", summary("agent_connected"));
        assertEquals("NICE01", summary("agent_office"));
        assertEquals("Nice Aéroport", summary("agency_libelle"));
        assertEquals("NICE01", summary("agency_code"));
        assertEquals("LAN", summary("agency_society_code"));
        // Build.MODEL is whatever the test runtime reports, so this check follows the runtime and
        // not a fixed name.
        assertEquals(Build.MODEL, summary("device_model"));

        tap("release_notes");
        Activity notes = Device.launch(Device.nextStarted());
        assertTrue(notes instanceof ReleaseNotesActivity);
        assertTrue(((ListView) notes.findViewById(R.id.list_release_notes)).getAdapter().getCount() > 0);
    }

    @Test
    public void sendLogsPostsTheZippedLogs() throws Exception {
        tap("send_logs");
        // Waits until the latest toast reads the transfer-completed text, since the upload
        // finishes after tap returns.
        Device.waitFor("the toast", () -> config.getString(R.string.transfer_completed).equals(ShadowToast.getTextOfLatestToast()));
        List<File> got = Device.stored("logs/upload_zip");
        // Opens the last file the list holds and expects it to be the zip from this upload.
        try (ZipFile zip = new ZipFile(got.get(got.size() - 1))) {
            // getEntry gives null when the log is not in the zip, which fails the test here with a
            // NullPointerException.
            assertTrue(zip.getEntry("EDLogFileV3.log").getSize() > 0);
        }
    }

    @Test
    public void teamViewerOpensItsStorePageThenItself() {
        tap("team_viewer_support");
        // With the package not installed, the first tap asks whether to download it.
        assertEquals(config.getString(R.string.want_to_download_team_viewer),
                ((TextView) Device.dialog().findViewById(R.id.tv_message_center)).getText().toString());
        Device.click(Device.dialog().findViewById(R.id.btn_ok));
        Intent store = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + TEAM_VIEWER, store.getDataString());

        // Registering a launcher activity for the package makes the package manager report it as
        // installed, so the same tap now starts that activity instead.
        ComponentName main = new ComponentName(TEAM_VIEWER, TEAM_VIEWER + ".Main");
        shadowOf(config.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(config.getPackageManager()).addIntentFilterForActivity(main, launcher);
        tap("team_viewer_support");
        assertEquals(main, shadowOf(config).getNextStartedActivity().getComponent());
    }

    @Test
    public void wipeDeletesFilesPreferencesAndDatabaseThenOpensTheLogin() {
        File log = new File(config.getFilesDir(), "EDLogFileV3.log");
        // Asserted first so that the deletion checked below means the wipe removed a file that did
        // exist.
        assertTrue(log.exists());
        tap("delete_local_data");
        Device.click(Device.dialog().findViewById(R.id.btn_ok));

        assertFalse(log.exists());
        // The office preference, set at sign-in, must be gone from the default shared preferences
        // after the wipe.
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("office", null));
        assertFalse(config.getDatabasePath("ada.db").exists());
        assertEquals(LoginActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }
}
