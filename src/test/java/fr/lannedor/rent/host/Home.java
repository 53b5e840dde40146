package fr.lannedor.rent.host;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.lannedor.rent.Activities.LoginActivity;
import fr.lannedor.rent.R;

/** The home screen reached by a sign-in, held by its controller so a test can leave and come back. */
public final class Home {

    private Home() {
    }

    /**
     * Signs in as Device.signIn does, the automatic update check having run lately (so no update
     * offer comes over the screen); returns the home screen's controller.
     */
    public static <T extends Activity> ActivityController<T> signIn(String office, String username, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastAutoUpdate", System.currentTimeMillis()).commit();
        Device.setPreference("office", office);
        Activity login = Device.launch(LoginActivity.createIntent(RuntimeEnvironment.getApplication()));
        Device.type((EditText) login.findViewById(R.id.editTextUsername), username);
        Device.type((EditText) login.findViewById(R.id.editTextPassword), password);
        Device.click(login.findViewById(R.id.buttonOk));
        Device.waitFor("the home screen", login::isFinishing);
        Intent home = Device.nextStarted();
        return Device.controller(home);
    }
}
