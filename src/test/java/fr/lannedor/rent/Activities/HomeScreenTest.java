/*
 * Robolectric tests of the signed-in home screen, ChoiceActivity. They cover the header texts and
 * the synchro color, the network prompt, the release notes badge, switching agency, and the
 * agencies button's visibility after different sign-ins. They also cover a submit broadcast while
 * offline and logging out with Back. The helpers read a view's text, the resource id a view's
 * background drawable was made from, and one column of the rows in the last list dialog, read
 * through its cursor.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.host.Background;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.model.RentalContract;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private static String text(ChoiceActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static int background(ChoiceActivity home) {
        // The drawable's shadow gives the resource id it was created from, so colors are compared
        // as drawable ids.
        return shadowOf(home.findViewById(R.id.ll_synchro).getBackground()).getCreatedFromResId();
    }

    /** The rows of the list dialog showing last, read through one column of its cursor. */
    private static List<String> rows(String column) {
        // Item 0 of a cursor-backed adapter is the cursor itself, moved to row 0. The loop then
        // walks every row of that same cursor.
        Cursor rows = (Cursor) ((ListView) Device.dialog().findViewById(R.id.listView)).getAdapter().getItem(0);
        String[] values = new String[rows.getCount()];
        // moveToPosition returns false past the last row, which ends the loop. With zero rows the
        // result is an empty list.
        for (int i = 0; rows.moveToPosition(i); i++) {
            values[i] = rows.getString(rows.getColumnIndex(column));
        }
        return Arrays.asList(values);
    }

    @Test
    public void theHomeScreenShowsTheSessionAndAsksForTheNetworkOnceItDrops() {
        RentalContract finished = new RentalContract();
        finished.setNumber("500001");
        finished.setOffice("NICE01");
        // A contract stored beforehand as PICKEDUP with 3. The header then shows ': 1' under
        // finished and ': 0' under picked up.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertContract(finished, "PICKEDUP", 3);

        Background.checkedLately();

        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        assertEquals("NICE01", text(home, R.id.office_header));
        assertEquals(": agent1", text(home, R.id.tv_agent_connected));
        // The version label is compared with a fixed string, so this must change whenever the app
        // version does.
        assertEquals("2.87", text(home, R.id.tv_app_version));
        assertEquals(":  0", text(home, R.id.textViewPickedup));
        assertEquals(":  1", text(home, R.id.textViewFinished));
        assertEquals("0", text(home, R.id.textViewVehicleBolToSend));
        assertEquals(R.drawable.shape_green, background(home));

        // Reporting a disconnected Wi-Fi network turns the synchro background from the green shape
        // to the plain one.
        Device.network(home, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED), true);
        assertEquals(R.drawable.shape, background(home));
        // Runs the main-looper tasks due within the next 20 seconds. The must_connect dialog is
        // expected only after that.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Dialog needed = Device.dialog();
        assertEquals(home.getString(R.string.must_connect), ((TextView) needed.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theReleaseNotesBadgeOpensTheNotesAndThenGoes() {
        Background.checkedLately();
        // A controller rather than an activity, so the screen can later be paused and resumed.
        ActivityController<ChoiceActivity> controller = Device.signInController("NICE01", "agent1", "secret1");
        View badge = controller.get().findViewById(R.id.iv_new_release_note);
        assertEquals(View.VISIBLE, badge.getVisibility());
        Device.click(badge);

        // The badge click starts ReleaseNotesActivity, launched here from the recorded intent. It
        // lists two notes, the first for version 2.87.
        ReleaseNotesActivity notes = Device.launch(Device.nextStarted());
        ListView list = notes.findViewById(R.id.list_release_notes);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("2.87", ((TextView) first.findViewById(R.id.tv_note_version)).getText().toString());
        assertEquals("Mise à jour de l'état descriptif", ((TextView) first.findViewById(R.id.tv_note_title)).getText().toString());

        // After the notes have been opened, a pause and resume of the home screen hides the badge.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void anotherAgencyIsUsedByTheNextServerCalls() {
        Background.checkedLately();
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        Button agencies = home.findViewById(R.id.btn_agencies);
        assertEquals(View.VISIBLE, agencies.getVisibility());
        // The button shows the agency name shortened with an ellipsis, with the code on a second
        // line.
        assertEquals("Nice Aér...\nNICE01", agencies.getText().toString());

        Device.click(agencies);
        List<String> codes = rows("code");
        assertTrue(codes.containsAll(Arrays.asList("NICE01", "CANNES1")));
        // The row is picked by the index of CANNES1 in the code column, so the test does not
        // depend on row order.
        Device.pick((ListView) Device.dialog().findViewById(R.id.listView), codes.indexOf("CANNES1"));
        MainApplication app = (MainApplication) home.getApplication();
        // One pick changes the application's agency, the agent's office, the header and the button
        // text together.
        assertEquals("CANNES1", app.getAgency().code);
        assertEquals("CANNES1", app.getCurrentAgent().office);
        assertEquals("CANNES1", text(home, R.id.office_header));
        assertEquals("Cannes Gar...\nCANNES1", agencies.getText().toString());

        // The new contracts now come from CANNES1: its 200101 is listed and NICE01's 100101 is
        // not.
        Device.click(home.findViewById(R.id.new_button));
        Device.waitFor("the new contracts", () -> Device.dialog() != null && Device.dialog().findViewById(R.id.listView) != null);
        List<String> numbers = rows("number");
        assertTrue(numbers.contains("200101"));
        assertFalse(numbers.contains("100101"));
        Device.dialog().dismiss();

        // Files already under updates are recorded first, so only files written after the menu
        // click are examined.
        List<File> before = Device.stored("updates");
        shadowOf(home).clickMenuItem(R.id.action_check_update);
        // Other classes' checks may land too: the test waits for one that names CANNES1.
        Device.waitFor("an update check from CANNES1", () -> Device.stored("updates").stream()
                .filter(file -> !before.contains(file)).anyMatch(file -> Device.read(file).contains("office=CANNES1\n")));
    }

    @Test
    public void aSingleAgencyAgentAfterAMultiAgencyOneHasNoAgenciesButton() {
        Background.checkedLately();
        // The multi-agency agent signs in first; the single-agency agent who follows must not get
        // the button.
        Device.signInController("NICE01", "agent1", "secret1");
        ChoiceActivity home = Device.signIn("CANNES1", "agent2", "secret2");
        assertEquals(View.GONE, home.findViewById(R.id.btn_agencies).getVisibility());
    }

    @Test
    public void anAgentSignedInWithTheOfflineToggleStillHasTheAgenciesButton() {
        Background.checkedLately();
        // With an office stored, login goes straight to its form; the toggle switches to offline
        // mode before signing in.
        Device.setPreference("office", "NICE01");
        Activity login = Device.launch(LoginActivity.createIntent(RuntimeEnvironment.getApplication()));
        Device.click(login.findViewById(R.id.toggleButtonConnMode));
        Device.type((EditText) login.findViewById(R.id.editTextUsername), "agent1");
        Device.type((EditText) login.findViewById(R.id.editTextPassword), "secret1");
        Device.click(login.findViewById(R.id.buttonOk));
        Device.waitFor("the home screen", login::isFinishing);
        ChoiceActivity home = Device.launch(Device.nextStarted());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_agencies).getVisibility());
    }

    @Test
    public void aSubmitBroadcastWhileOfflineEndsTheHomeScreen() {
        Background.checkedLately();
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        // A null network info means no connection.
        Device.network(home, null, true);
        home.sendBroadcast(new Intent(ChoiceActivity.ACTION_SUBMIT_CONTRACT));
        Device.settle();
        // AsyncTask's serial executor runs tasks one at a time in order. Once this countdown runs,
        // every task queued before it, including the submission, has run too.
        CountDownLatch submitted = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(submitted::countDown);
        Device.waitFor("the submission", () -> submitted.getCount() == 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void backOnTheHomeScreenLogsOut() {
        Background.checkedLately();
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        // Back asks for confirmation. Confirming starts LoginActivity and finishes the home
        // screen.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.settle();
        Dialog exit = Device.dialog();
        assertEquals(home.getString(R.string.are_you_sure_exit), ((TextView) exit.findViewById(R.id.message)).getText().toString());
        Device.click(exit.findViewById(R.id.ok_button));
        assertEquals(LoginActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
