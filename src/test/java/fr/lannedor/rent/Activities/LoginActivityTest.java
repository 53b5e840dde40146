/*
 * Robolectric tests of the login screen. With no office stored, it sends the user to preferences,
 * which save the office trimmed and in upper case and then return to login. A signed-in agent is
 * remembered and offered again by the user button, and a checkbox toggles whether the password is
 * hidden. A wrong password keeps the screen open and shows the authentication error.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.host.Background;
import fr.lannedor.rent.host.Device;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static Activity login() {
        return Device.launch(LoginActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    private static String office() {
        // Reads the office straight from the default shared preferences; null when none is stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("office", null);
    }

    @Test
    public void withoutAnOfficeThePreferencesStoreItInUpperCase() {
        login();
        // With no office stored, login opens a dialog whose ok button starts
        // SimplePreferencesActivity.
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        Intent next = Device.nextStarted();
        assertEquals(SimplePreferencesActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<Activity> prefs = Device.controller(next);
        // Surrounding spaces and lower case are expected to be saved as NICE01.
        Device.type((EditText) prefs.get().findViewById(R.id.office), " nice01 ");
        Device.click(prefs.get().findViewById(R.id.buttonOk));
        Intent back = Device.nextStarted();
        prefs.pause();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("NICE01", office());

        Activity login = Device.launch(back);
        // Now that the office is set, login opens with no dialog and shows the office. Tapping the
        // office reopens the preferences.
        assertNull(Device.dialog());
        assertEquals("NICE01", ((TextView) login.findViewById(R.id.office)).getText().toString());
        Device.click(login.findViewById(R.id.office));
        assertEquals(SimplePreferencesActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void signInStoresTheAgentWhomTheUserButtonListsAgain() {
        Background.checkedLately();
        // signIn returns the next screen, with the agent and agency kept on the application.
        Activity home = Device.signIn("NICE01", "agent1", "secret1");
        assertTrue(home instanceof ChoiceActivity);
        MainApplication app = (MainApplication) home.getApplication();
        assertEquals("agent1", app.getCurrentAgent().username);
        assertEquals("LAN", app.getCurrentAgent().societyCode);
        assertEquals("NICE01", app.getAgency().code);

        Activity login = login();
        EditText username = login.findViewById(R.id.editTextUsername);
        EditText password = login.findViewById(R.id.editTextPassword);
        Device.click(login.findViewById(R.id.user_button));
        ListView users = Device.dialog().findViewById(R.id.listView);
        // Exactly one remembered agent: the one who just signed in.
        assertEquals(1, users.getCount());
        Device.pick(users, 0);
        assertEquals("agent1", username.getText().toString());
        // Picking a user fills the username field and closes the dialog.
        assertNull(Device.dialog());

        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        View show = login.findViewById(R.id.cb_show_password);
        // Each click of the checkbox switches the password between hidden and plain text.
        show.performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void aWrongPasswordShowsTheAuthenticationErrorAndStays() {
        Device.setPreference("office", "NICE01");
        Activity login = login();
        Device.type((EditText) login.findViewById(R.id.editTextUsername), "agent1");
        Device.type((EditText) login.findViewById(R.id.editTextPassword), "wrong");
        Device.click(login.findViewById(R.id.buttonOk));
        TextView error = login.findViewById(R.id.errorMessage);
        // The sign-in answer arrives later, so the test polls until the error view becomes
        // visible.
        Device.waitFor("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.authentication_error), error.getText().toString());
        assertFalse(login.isFinishing());
        // The failed sign-in starts no activity and leaves no dialog.
        assertNull(Device.nextStarted());
        assertNull(Device.dialog());
    }
}
