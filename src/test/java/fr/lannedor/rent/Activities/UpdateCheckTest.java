/*
 * Tests the update check. After sign-in, the next version 2.88 is offered with its note, and a
 * check record with appCode=28700 is stored. Accepting downloads the APK and, when the copy is
 * signed like the installed app, starts an install VIEW on that copy; otherwise the download is
 * deleted and internal_error shown. Tests that use the menu call Background.checkedLately first.
 * The menu answers too old at SDK 18, or up to date once versionCode is 28800.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.io.File;
import java.util.concurrent.TimeUnit;

import fr.lannedor.rent.R;
import fr.lannedor.rent.host.Background;
import fr.lannedor.rent.host.Device;

/** The update check (get_apk_release.php) and the install of what it offers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Shadow of the package manager, used to change the installed package's signatures and
     * versionCode and to register archive info for a file path.
     */
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Waits for a dialog that has tv_next_version, which tells the offer apart from other dialogs,
     * and returns it.
     */
    static Dialog updateDialog() {
        Device.waitFor("the update dialog", () -> Device.dialog() != null && Device.dialog().findViewById(R.id.tv_next_version) != null);
        return Device.dialog();
    }

    @Test
    public void signInOffersTheNextVersionThenInstallsIt() throws Exception {
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        Dialog offer = updateDialog();
        assertEquals("2.88", text(offer.findViewById(R.id.tv_next_version)));
        assertTrue(text(offer.findViewById(R.id.tv_release_note)).startsWith("Version 2.88 :"));
        List<File> checks = Device.stored("updates");
        // The last stored file under updates is read as the newest check.
        String check = Device.read(checks.get(checks.size() - 1));
        assertTrue(check, check.contains("appCode=28700") && check.contains(";agent1;makeNotification;notification is ok;"));

        // the device reads the release it downloads as this app, signed with its certificate
        Signature certificate = new Signature("3082");
        // The same certificate goes on the installed package and on the release's archive info, so
        // the two signatures match.
        packages.getInternalMutablePackageInfo(home.getPackageName()).signatures = new Signature[]{certificate};
        PackageInfo release = new PackageInfo();
        release.packageName = home.getPackageName();
        release.signatures = new Signature[]{certificate};
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Rental-EtatDescriptif.apk");
        // checked and installed from the app's own copy
        File copy = home.getFileStreamPath("Rental-EtatDescriptif.apk");
        packages.setPackageArchiveInfo(copy.getPath(), release);

        Device.click(offer.findViewById(R.id.btn_ok));
        // The download lands in the public Downloads directory under this file name.
        assertEquals(apk, Background.download());
        Intent install;
        // Skips started activities until the ACTION_VIEW one. If none comes, install becomes null
        // and the loop fails the test with an exception.
        do {
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(install.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(copy.getPath(), install.getData().getPath());
        // The app's copy must be readable, as the install intent points at it.
        assertTrue(copy.canRead());
    }

    @Test
    public void aDownloadThatIsNotThisAppSignedAlikeIsRefused() throws Exception {
        Background.checkedLately();
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_check_update));
        Device.click(updateDialog().findViewById(R.id.btn_ok));

        // No archive info is registered in this test, so the signature check fails and the
        // downloaded file is removed.
        File apk = Background.download();
        assertFalse(apk.exists());
        assertEquals(home.getString(R.string.internal_error), text(home.findViewById(R.id.errorMessage)));
        // Drains every started intent and fails on any ACTION_VIEW, so no install was attempted.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }

    @Test
    public void theAutomaticCheckRunsOnlyRightAfterSignIn() {
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        updateDialog().cancel();

        // Advances the clock by 150 seconds and brings the home screen back. No dialog appears, so
        // the automatic check did not run again.
        ShadowLooper.idleMainLooper(150, TimeUnit.SECONDS);
        Background.comeBack(home);
        assertNull(Device.dialog());
    }

    @Test
    public void theMenuCheckSaysDeviceTooOldOrUpToDate() {
        Background.checkedLately();
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");

        int api = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 18 only around the menu click, and restored in finally so later
        // code and tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            assertTrue(shadowOf(home).clickMenuItem(R.id.action_check_update));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
        }
        Device.waitFor("the answer", () -> Device.dialog() != null && Device.dialog().findViewById(R.id.message) != null);
        assertEquals(home.getString(R.string.android_version_too_old_please_update), text(Device.dialog().findViewById(R.id.message)));
        Device.click(Device.dialog().findViewById(R.id.ok_button));

        // Raising the installed versionCode from the 28700 sent earlier to 28800 makes the check
        // answer up to date in errorMessage, with no offer dialog.
        packages.getInternalMutablePackageInfo(home.getPackageName()).versionCode = 28800;
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_check_update));
        final TextView message = (TextView) home.findViewById(R.id.errorMessage);
        Device.waitFor("the answer", () -> home.getString(R.string.app_up_to_date).equals(text(message)));
        assertFalse(Device.dialog() != null && Device.dialog().findViewById(R.id.tv_next_version) != null);
    }
}
