/*
 * Robolectric tests that drive a pickup form through its validation tab with the Form and Device
 * helpers. They check four things: both signatures end up saved as inked images, a signature that
 * cannot be written keeps the pad open, bad emails raise the app's error dialog, and a full
 * validation stores the contract and a started service uploads it. Each test opens a contract by
 * number and reads the contract back from MainApplication through contract(), so the assertions
 * see what the tabs wrote there. In the full test the order matters: the first validation diverts
 * to the photos tab, and only a second one finishes the form and queues the upload.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.host.Form;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.RentalContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Signing, checking and sending a pickup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickupValidationTest {

    /**
     * Reads the contract from the application rather than from an activity, so the tabs and the
     * assertions share one object. It is fetched on every call, so it reflects whichever contract
     * was opened last.
     */
    private static RentalContract contract() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getContract();
    }

    @Test
    public void signaturesDrawnOnThePadAreSavedAsImagesAndShownOnTheValidationTab() {
        ActivityController<MainActivity> form = Form.open("100102");
        form.get().getTabHost().setCurrentTabByTag("validation");
        Activity tab = form.get().getCurrentActivity();
        // Before any signature the validation button is not visible. The test then checks that it
        // becomes visible once both pads are signed.
        assertNotEquals(View.VISIBLE, tab.findViewById(R.id.buttonValidation).getVisibility());

        // Signs first for the agent (false), then for the client (true). The third argument is
        // left null for a pickup, while the return tests pass true or false.
        Form.sign(form, false, null);
        Form.sign(form, true, null);
        // Each signature the contract records must load back as an image with ink on it.
        assertTrue(Form.inked(Form.saved(contract().getAgentSignature())));
        assertTrue(Form.inked(Form.saved(contract().getClientSignature())));
        ImageButton shown = tab.findViewById(R.id.clientSignatureButton);
        // The client button must now show the drawn signature; the cast fails the test if its
        // drawable is not a BitmapDrawable.
        assertTrue(Form.inked(((BitmapDrawable) shown.getDrawable()).getBitmap()));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.buttonValidation).getVisibility());
    }

    @Test
    public void aSignatureThatCannotBeSavedKeepsThePadOpenAndSaysSo() {
        ActivityController<MainActivity> form = Form.open("100102");
        Activity tab = Form.tab(form.get(), "validation");
        File photos = new File(((MainApplication) form.get().getApplication()).getPhotosDir());
        // Moving the photos directory aside is how this test makes the signature save fail.
        // renameTo is asserted because a false result would mean the setup never happened.
        assertTrue(photos.renameTo(new File(photos.getPath() + ".gone")));

        Device.click(tab.findViewById(R.id.clientSignatureButton));
        Activity pad = Device.launch(Device.nextStarted());
        Form.draw(pad.findViewById(R.id.signatureView));
        Device.click(pad.findViewById(R.id.buttonOk));

        // On a failed save the pad stays open, the latest toast is save_error, and the contract
        // gets no client signature.
        assertFalse(pad.isFinishing());
        assertEquals(pad.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        assertNull(contract().getClientSignature());
    }

    @Test
    public void anEmailWithNoAtOrAForbiddenCharacterGetsTheAppsDialog() {
        ActivityController<MainActivity> form = Form.open("100102");
        form.get().getTabHost().setCurrentTabByTag("validation");
        Form.sign(form, false, null);
        Form.sign(form, true, null);
        Activity tab = form.get().getCurrentActivity();
        EditText email = form.get().findViewById(R.id.clientEmail);

        // Each row pairs a typed address with the name of the string resource the dialog must
        // show. A "+" and a second "@" both count as forbidden characters, while a missing "@" has
        // its own message.
        String[][] cases = {{"marie.lefevre.example.com", "email_error_at_missing"},
                {"marie+lefevre@example.com", "email_error_forbidden_char"},
                {"marie@lefevre@example.com", "email_error_forbidden_char"}};
        for (String[] c : cases) {
            Device.type(email, c[0]);
            Device.click(tab.findViewById(R.id.buttonValidation));
            // getIdentifier turns the resource name into its id at run time. It returns 0 for an
            // unknown name, which would make getString throw.
            int message = tab.getResources().getIdentifier(c[1], "string", tab.getPackageName());
            // The typed address is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], tab.getString(message), ((TextView) Device.dialog().findViewById(R.id.message)).getText().toString());
            // Each error dialog is dismissed so the next case starts with none open.
            Device.click(Device.dialog().findViewById(R.id.ok_button));
        }
        // None of the invalid addresses lets validation finish the form.
        assertFalse(form.get().isFinishing());
    }

    @Test
    public void aValidatedPickupIsSavedAndSentWithItsVehicleCommentOptionsPhotosAndSignatures() throws Exception {
        ActivityController<MainActivity> form = Form.open("100101");
        TabHost tabs = form.get().getTabHost();
        Activity vehicle = form.get().getCurrentActivity();
        Device.click(vehicle.findViewById(R.id.buttonFuel));
        // Picks the row at index 1 of the fuel list; the uploaded XML later carries it as
        // <Gasoline>Diesel</Gasoline>.
        Device.pick(Form.list("the fuel types"), 1);
        Form.typeKm(vehicle, "15300");

        tabs.setCurrentTabByTag("comments");
        Device.type((EditText) form.get().getCurrentActivity().findViewById(R.id.editText1), "Client prévenu");

        tabs.setCurrentTabByTag("options");
        Activity options = form.get().getCurrentActivity();
        Form.tick(Form.option(options, "GPS"));
        Form.tick((CheckBox) options.findViewById(R.id.checkBoxEquip));
        Device.type((EditText) options.findViewById(R.id.editText1), "Porte-vélo");
        tabs.setCurrentTabByTag("validation");
        Form.sign(form, false, null);
        Form.sign(form, true, null);
        // Coming back to options after signing checks that switching tabs kept the ticked GPS
        // option, the equipment box and its text.
        tabs.setCurrentTabByTag("options");
        assertTrue(Form.option(options, "GPS").isChecked());
        assertTrue(((CheckBox) options.findViewById(R.id.checkBoxEquip)).isChecked());
        assertEquals("Porte-vélo", ((EditText) options.findViewById(R.id.editText1)).getText().toString());

        // The photos tab was never opened: validation sends the agent there first.
        tabs.setCurrentTabByTag("validation");
        Activity validation = form.get().getCurrentActivity();
        Device.click(validation.findViewById(R.id.buttonValidation));
        // btn_ok of this first dialog is what moves the form to the photos tab, as the next
        // assertion checks.
        Device.click(Device.dialog().findViewById(R.id.btn_ok));
        assertEquals("photos", tabs.getCurrentTabTag());
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Waits until the photos tab reports its photos loaded and no dialog is showing, before
        // reading the vehicle's photos.
        Device.waitFor("the vehicle's photos", () -> contract().isPhotosTabLoaded() && Device.dialog() == null);
        Damage known = contract().getVehicle().getPhotos().get(0);
        assertEquals("Rayé", known.getDamage());
        // The known damage's image file must be present in the photos directory under its display
        // name.
        assertTrue(new File(app.getPhotosDir(), known.getDisplayName()).isFile());
        // Takes a new 1600 by 1200 photo with the two given texts. The returned Damage's name is
        // looked for among the uploaded parts below.
        Damage taken = Form.takePhoto(form.get().getCurrentActivity(), 1600, 1200, "Poc", "Poc aile");

        tabs.setCurrentTabByTag("validation");
        Device.type((EditText) form.get().findViewById(R.id.clientEmail), "j.dupont@example.org");
        Device.click(validation.findViewById(R.id.buttonValidation));
        // The confirmation dialog shows a count of 1, although the vehicle also lists the known
        // damage photo.
        assertEquals("1", ((TextView) Device.dialog().findViewById(R.id.tvCountPhotos)).getText().toString());
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        // Lets pending work run before the form's finishing and the database row are checked.
        Device.settle();
        assertTrue(form.get().isFinishing());
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // One contract is waiting under countContracts(0); the wait below watches this fall to 0
        // once the upload is done.
        assertEquals(1, db.countContracts(0));

        // Exactly one service is started, and it performs the upload.
        assertEquals(1, Device.startServices());
        Device.waitFor("the upload", () -> db.countContracts(0) == 0);
        assertEquals(1, db.getContract(app, app.getCurrentAgent(), "100101").getState());
        // After the upload the stored state is 1, and the home screen's picked-up counter reads ":
        // 0", spaces included.
        assertEquals(":  0", ((TextView) Form.home.findViewById(R.id.textViewPickedup)).getText().toString());

        List<File> stored = Device.stored("uploads/upload/100101");
        // The upload went to /rest/upload over https.
        assertEquals("https", Device.scheme("service.example", "/rest/upload"));
        List<String> parts = new ArrayList<>();
        for (File f : stored) {
            // substring(5) drops the first five characters of each stored name, leaving the part's
            // kind and its file name, such as "photo-" followed by the photo's name.
            parts.add(f.getName().substring(5));
        }
        assertTrue(parts.containsAll(Arrays.asList("photo-" + taken.name, "agentSignature-" + contract().getAgentSignature(),
                "clientSignature-" + contract().getClientSignature())));
        // The first stored file is read as the contract's XML, so the data part must come first in
        // the listing.
        String xml = Device.read(stored.get(0));
        assertTrue(xml, xml.contains("<Gasoline>Diesel</Gasoline>"));
        assertTrue(xml, xml.contains("<PickupKm>15300</PickupKm>"));
        assertTrue(xml, xml.contains("<Email>j.dupont@example.org</Email>"));
        assertTrue(xml, xml.contains("<PickupComment><![CDATA[Client prévenu]]></PickupComment>"));
        assertTrue(xml, xml.contains("<Option Value=\"GPS\""));
        assertTrue(xml, xml.contains("<OtherEquip><![CDATA[Porte-vélo]]></OtherEquip>"));

        // Fetching the picked-up contract back from the server gives code 0 and the typed comment,
        // so the comment survived the round trip.
        HttpHelper.Result picked = HttpHelper.getPickedUpContract(app.getCurrentAgent(), "100101");
        assertEquals(0, picked.code);
        assertEquals("Client prévenu", ((RentalContract) picked.content).getComment());
    }
}
