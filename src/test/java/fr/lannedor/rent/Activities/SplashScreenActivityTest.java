/*
 * Tests the splash screen opened from the launcher intent. When permissions are granted, it starts
 * LoginActivity with splashscreen_displayed set after a delay and finishes. When one is refused,
 * it opens the app's details settings page and ends the process, which the test intercepts with a
 * SecurityManager.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.host.Device;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private Activity startFromLauncher() {
        // Resolves the launcher activity declared for the package, so the test starts whatever the
        // manifest declares for the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("fr.lannedor.rent");
        return Device.launch(launch);
    }

    @Test
    public void grantedPermissionsOpenTheLoginScreen() {
        Activity splash = startFromLauncher();
        // Robolectric built the app's own Application class, which the other tests cast to.
        assertSame(MainApplication.class, splash.getApplication().getClass());

        Device.answerPermissions(splash, true);
        // Advances the main looper by 500 ms so the delayed start of the next screen runs.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        Intent next = Device.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("splashscreen_displayed", false));
        assertTrue(splash.isFinishing());
        assertTrue(Device.launch(next) instanceof LoginActivity);
    }

    @Test
    public void aRefusedPermissionOpensTheAppSettings() {
        Activity splash = startFromLauncher();
        SecurityManager before = System.getSecurityManager();
        // The splash ends the process after opening the settings page; the host keeps it alive.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission check, so installing this manager and ordinary calls
            // do not throw.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Device.answerPermissions(splash, false);
            // Reaching this line means no exit happened.
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager is restored even when the assertions fail.
            System.setSecurityManager(before);
        }
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:fr.lannedor.rent", settings.getDataString());
        assertTrue(splash.isFinishing());
    }
}
