/*
 * Robolectric tests of the home screen's debug buttons, driven through the Device and Background
 * helpers. The first test writes a three-byte photo into the app's photos folder and presses the
 * photo button. It waits for the finished message, then checks the copy under the public Pictures
 * folder. The second test sends a waiting contract by running the service request that the send
 * button asks for. It then looks up contracts by typed number and checks the summary the home
 * activity logs.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.host.Background;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.model.RentalContract;

/** The home screen's debug buttons, shown under its other buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeDebugButtonsTest {

    @Before
    public void start() {
        Background.checkedLately();
    }

    @Test
    public void copyPhotosToPictures() throws Exception {
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        File photo = new File(((MainApplication) home.getApplication()).getPhotosDir(), "debug1.jpg");
        // Three bytes, so a copy length of 3 shows the whole file was copied.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Set before the click, since the copy goes to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(home.findViewById(R.id.btn_debug_photo).isShown());

        Device.click(home.findViewById(R.id.btn_debug_photo));
        final TextView message = (TextView) home.findViewById(R.id.errorMessage);
        // The test polls until the errorMessage view shows the debug_finished string.
        Device.waitFor("the copy", () -> home.getString(R.string.debug_finished).equals(message.getText().toString()));
        // The copy is expected in a Rental subfolder of Pictures under the same file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Rental/debug1.jpg");
        assertEquals(3, copy.length());
    }

    @Test
    public void sendNowAndShowAContract() throws Exception {
        ChoiceActivity home = Device.signIn("NICE01", "agent1", "secret1");
        Background.waitingContract("100105");
        for (int id : new int[]{R.id.RunS, R.id.RunD, R.id.EditD})
            assertTrue(home.findViewById(id).isShown());

        Device.click(home.findViewById(R.id.RunS));
        // The RunS click asks for exactly one service, carrying the contract number in its number
        // extra. Running that intent by hand performs the send.
        List<Intent> asked = Background.askedServices();
        assertEquals(1, asked.size());
        assertEquals("100105", asked.get(0).getStringExtra("number"));
        Background.run(asked.get(0));
        // The send leaves a file ending in -datas.xml in the contract's upload folder.
        assertTrue(Device.stored("uploads/upload/100105").stream().anyMatch(f -> f.getName().endsWith("-datas.xml")));

        Device.type((EditText) home.findViewById(R.id.EditD), "100105");
        Device.click(home.findViewById(R.id.RunD));
        boolean shown = false;
        // The RunD result is read from the log under tag ChoiceActivity. Every line is scanned
        // because any of them may hold the summary.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ChoiceActivity")) {
            shown |= item.msg.endsWith("contract data: 100105, 1, 0");
        }
        assertTrue(shown);
        // a number with no stored contract shows nothing, and the screen stays
        Device.type((EditText) home.findViewById(R.id.EditD), "999999");
        Device.click(home.findViewById(R.id.RunD));
        assertFalse(home.isFinishing());

        // a pending contract stored before it has a vehicle
        RentalContract noVehicle = new RentalContract();
        noVehicle.setNumber("100199");
        noVehicle.setOffice("NICE01");
        // Stored straight in the database as PENDING with 0 and no vehicle. Its logged summary
        // then ends in 0, 0 rather than the 1, 0 of the sent contract.
        DatabaseHelper.getInstance(home).insertContract(noVehicle, "PENDING", 0);
        Device.type((EditText) home.findViewById(R.id.EditD), "100199");
        Device.click(home.findViewById(R.id.RunD));
        shown = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ChoiceActivity")) {
            shown |= item.msg.endsWith("contract data: 100199, 0, 0");
        }
        assertTrue(shown);
    }
}
