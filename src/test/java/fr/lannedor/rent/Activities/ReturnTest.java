/*
 * Robolectric tests of a return, each starting from a signed-in home screen and a contract picked
 * from its list of existing contracts. They check that pickup values are shown and locked and that
 * a km below the pickup's is refused at validation. They also cover photo rows, comments and
 * options, the client's accident question, and the update XML uploaded under uploads/update. The
 * home activity from signIn is kept for opening contracts and for later checks of the list; the
 * contract under test is read from MainApplication. The last test chains a pickup uploaded online,
 * a return validated offline that the service leaves waiting, and its upload once the network is
 * back.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.OptionSection;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Views.SignatureView;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.host.Form;
import fr.lannedor.rent.model.CheckOption;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.DamageCatalog;
import fr.lannedor.rent.model.RentalContract;

/** A return, from the list of existing contracts (stand-in seeds 100201 and 100202) to the upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReturnTest {

    /**
     * Set before every test by signIn and used to reach the contract list and the database.
     */
    private ChoiceActivity home;

    @Before
    public void signIn() {
        home = Device.signIn("NICE01", "agent1", "secret1");
    }

    /**
     * Picks the row with this number from home's list of existing contracts and returns the
     * controller of the form it opens.
     */
    private ActivityController<MainActivity> open(String number) {
        return Form.pick(Form.existing(home), number);
    }

    private static RentalContract contract() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getContract();
    }

    /**
     * Searches every section of the shared contract and returns the first option with this
     * description. If none matches, it throws an AssertionError carrying the text, so the failure
     * names it.
     */
    private static CheckOption option(String text) {
        for (OptionSection s : contract().getSections())
            for (CheckOption o : s.options)
                if (o.getDescr().equals(text)) return o;
        throw new AssertionError(text);
    }

    @Test
    public void anExistingContractOpensInReturnModeWithItsPickup() {
        MainActivity form = open("100202").get();
        MainApplication app = (MainApplication) form.getApplication();

        assertTrue(app.isReturning());
        assertEquals("100202", ((TextView) form.findViewById(R.id.number)).getText().toString());
        Activity vehicle = Form.tab(form, "vehicle");
        assertEquals("58760", ((EditText) vehicle.findViewById(R.id.mKm)).getText().toString());
        // In return mode the vehicle tab shows the pickup's values: km 58760 and the pickup
        // seekbar at 7.
        assertEquals(7, ((SeekBar) vehicle.findViewById(R.id.pickupSeekBar)).getProgress());
        Activity photos = Form.tab(form, "photos");
        assertEquals(2, ((ListView) photos.findViewById(R.id.listview)).getAdapter().getCount());
        for (Damage d : contract().getVehicle().getPhotos()) {
            // Both listed photos come from the pickup: each has actionType 1 and its file in the
            // photos directory.
            assertEquals(1, d.actionType);
            assertTrue(d.getDisplayName(), new File(app.getPhotosDir(), d.getDisplayName()).isFile());
        }
    }

    @Test
    public void aPickupPhotoOpensReadOnlyAndBackClosesIt() {
        MainActivity form = open("100202").get();
        Device.pick(Form.<Activity>tab(form, "photos").findViewById(R.id.listview), 0);
        Activity define = Device.launch(Device.nextStarted());
        // The position button is disabled, so the pickup photo opens read-only.
        assertFalse(define.findViewById(R.id.buttonPosition).isEnabled());

        define.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(define.isFinishing());
        // The back key finishes the activity with result code 3.
        assertEquals(3, Shadows.shadowOf(define).getResultCode());
    }

    @Test
    public void aReturnBelowThePickupKmIsRefusedAtValidationAndNewPhotosJoinThePickupOnes() {
        ActivityController<MainActivity> form = open("100202");
        // 58000 is below the 58760 recorded at pickup for this contract, which is what triggers
        // km_return_error at validation.
        Form.returnState(form.get(), "58000", 4);
        Form.takePhoto(Form.tab(form.get(), "photos"), 640, 480, DamageCatalog.getDamageLabels()[0], "retour");
        Form.sign(form, false, null);
        // The third argument answers the accident question, which the client's return pad requires
        // (see the accident test below).
        Form.sign(form, true, false);
        
        Activity validation = Form.tab(form.get(), "validation");
        Device.click(validation.findViewById(R.id.buttonValidation));
        Dialog error = Device.dialog();
        assertEquals(validation.getString(R.string.km_return_error), ((TextView) error.findViewById(R.id.message)).getText().toString());
        Device.click(error.findViewById(R.id.ok_button));
        // After the error the form is on the vehicle tab, where the km can be corrected.
        assertEquals("vehicle", form.get().getTabHost().getCurrentTabTag());

        // The refused km and fuel stay on the contract; the check only blocks validation.
        assertEquals(58000, contract().getReturnKm());
        assertEquals(4, contract().getReturnGaz());
        // Counts the photos with actionType 1 as pickup ones, and those with actionType 2 that
        // have both a damage and a position as added ones. The expected result is 2 and 1.
        int pickup = 0, added = 0;
        for (Damage d : contract().getVehicle().getPhotos()) {
            if (d.actionType == 1) pickup++;
            if (d.actionType == 2 && d.getDamage() != null && d.getPosition() != null) added++;
        }
        assertEquals(2, pickup);
        assertEquals(1, added);
    }

    @Test
    public void aRowRecycledFromAPickupPhotoThatDidNotLoadLetsTheReturnPhotoBeDeleted() throws Exception {
        MainActivity form = open("100202").get();
        MainApplication app = (MainApplication) form.getApplication();
        // The pickup photos' thumbnails on the tablet are empty, as a download cut short leaves them.
        for (String name : new String[]{"V1008-1-s.jpg", "V1008-2-s.jpg"})
            new FileOutputStream(new File(app.getPhotosDir(), name)).close();
        Activity photos = Form.tab(form, "photos");
        Damage taken = Form.takePhoto(photos, 640, 480, DamageCatalog.getDamageLabels()[0], "retour");

        ListView list = photos.findViewById(R.id.listview);
        // Builds a row for a pickup photo, index 1 if the taken photo sits at 0 and index 0
        // otherwise. Its delete button is disabled.
        View row = list.getAdapter().getView(contract().getVehicle().getPhotos().indexOf(taken) == 0 ? 1 : 0, null, list);
        assertFalse(row.findViewById(R.id.buttonDeleteImg).isEnabled());
        // Reusing that row for the return photo must enable delete again, so a recycled view does
        // not carry over the disabled state.
        View recycled = list.getAdapter().getView(contract().getVehicle().getPhotos().indexOf(taken), row, list);
        assertTrue(recycled.findViewById(R.id.buttonDeleteImg).isEnabled());
    }

    @Test
    public void theReturnCommentIsTheOneTyped() {
        MainActivity form = open("100202").get();
        Activity comments = Form.tab(form, "comments");
        EditText pickup = comments.findViewById(R.id.editText1);
        EditText back = comments.findViewById(R.id.editText2);
        assertEquals("Location groupe, 9 places", pickup.getText().toString());
        // The pickup comment is read-only in return mode; only the return comment can be edited.
        assertFalse(pickup.isEnabled());
        assertTrue(back.isEnabled());

        Device.type(back, "Rayure sur le hayon");
        // Leaving the comments tab is what makes the typed text appear on the contract. The pickup
        // comment must stay unchanged.
        Form.tab(form, "options");

        assertEquals("Rayure sur le hayon", contract().getReturnComment());
        assertEquals("Location groupe, 9 places", contract().getComment());
    }

    @Test
    public void optionsTakenAtPickupAreShownAndAnUncheckedOneIsNotReturned() {
        MainActivity form = open("100202").get();
        Activity options = Form.tab(form, "options");
        for (String taken : Arrays.asList("Toit OK", "Clés et papiers", "Roue de secours", "Kit de sécurité", "Galerie")) {
            // Every option taken at pickup is shown checked and stays enabled so it can be
            // unticked.
            assertTrue(taken, Form.option(options, taken).isChecked());
            assertTrue(taken, Form.option(options, taken).isEnabled());
        }
        // GPS was not taken at pickup, so it is unchecked and disabled.
        assertFalse(Form.option(options, "GPS").isChecked());
        assertFalse(Form.option(options, "GPS").isEnabled());

        Form.option(options, "Galerie").performClick();

        // Clicking Galerie leaves it checked as taken but marks it not returned. Toit OK, left
        // alone, counts as returned.
        assertTrue(option("Galerie").isChecked());
        assertFalse(option("Galerie").isReturned());
        assertTrue(option("Toit OK").isReturned());
    }

    @Test
    public void theClientSigningTheReturnMustAnswerTheAccidentQuestion() {
        ActivityController<MainActivity> form = open("100202");
        Device.click(Form.<Activity>tab(form.get(), "validation").findViewById(R.id.clientSignatureButton));
        Activity pad = Device.launch(Device.nextStarted());
        Form.draw((SignatureView) pad.findViewById(R.id.signatureView));
        Device.click(pad.findViewById(R.id.buttonOk));

        // Signing without answering keeps the pad open with the fill_accident dialog, and no
        // client signature is stored.
        assertFalse(pad.isFinishing());
        assertEquals(pad.getString(R.string.fill_accident), ((TextView) Device.dialog().findViewById(R.id.message)).getText().toString());
        assertNull(contract().getClientSignature());
    }

    @Test
    public void aValidatedReturnIsSentAndLeavesTheList() throws Exception {
        ActivityController<MainActivity> form = open("100201");
        Form.returnState(form.get(), "41500", 6);
        Form.takePhoto(Form.tab(form.get(), "photos"), 640, 480, DamageCatalog.getDamageLabels()[0], "retour");
        Device.type(Form.<Activity>tab(form.get(), "comments").findViewById(R.id.editText2), "Pare-brise fissuré");
        Form.option(Form.tab(form.get(), "options"), "GPS").performClick();
        Form.sign(form, false, null);
        // Answering true here is what the XML later carries as <Accident>1</Accident>.
        Form.sign(form, true, true);

        Device.click(Form.<Activity>tab(form.get(), "validation").findViewById(R.id.buttonValidation));
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        assertTrue(form.get().isFinishing());
        assertEquals(1, Device.startServices());

        // The parts are stored one by one, so the test waits until the client signature part
        // exists before reading the set.
        Device.waitFor("the return upload", () -> Device.stored("uploads/update/100201").stream()
                .anyMatch(f -> f.getName().contains("-clientSignature-")));
        List<File> files = Device.stored("uploads/update/100201");
        String xml = Device.read(files.get(0));
        // The first stored file is the data part: its name ends in -datas.xml and its content
        // opens with the XML declaration and <Update>.
        assertTrue(xml, files.get(0).getName().endsWith("-datas.xml") && xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><Update>"));
        assertTrue(xml, xml.contains("<State>RETURNED</State>") && xml.contains("<ReturnAgent>agent1</ReturnAgent>")
                && xml.contains("<ReturnGaz>6</ReturnGaz><ReturnKm>41500</ReturnKm><Accident>1</Accident>"));
        assertTrue(xml, xml.contains("<Options><Option Value=\"GPS\"/></Options>"));
        assertTrue(xml, xml.contains("<ReturnComment><![CDATA[Pare-brise fissuré]]></ReturnComment>"));
        // Splitting on "<Photo " gives one more piece than there are occurrences. "a<Photo b"
        // gives 2 pieces, hence 1 photo: the return one, not the two from pickup.
        assertEquals(xml, 1, xml.split("<Photo ").length - 1);
        for (String part : new String[]{"-photo-", "-agentSignature-", "-clientSignature-"})
            assertTrue(part, files.stream().anyMatch(f -> f.getName().contains(part)));

        // Once countContracts(1) reaches 0, the contract's row is gone from the list, so rowOf
        // returns -1.
        Device.waitFor("no return left to send", () -> DatabaseHelper.getInstance(home).countContracts(1) == 0);
        assertEquals(-1, Form.rowOf(Form.existing(home), "number", "100201"));
    }

    @Test
    public void aContractPickedUpHereIsReturnedOfflineAndSentOnceTheNetworkIsBack() {
        // The pickup, online: choosing the vehicle downloads the fleet, so the tablet knows it.
        Device.click(home.findViewById(R.id.new_button));
        ActivityController<MainActivity> pickup = Form.pick(Form.list("the new contracts"), "100104");
        Activity vehicle = pickup.get().getCurrentActivity();
        Device.click(vehicle.findViewById(R.id.buttonVehicle));
        ListView fleet = Form.list("the vehicles by plate");
        // Selects the row whose numberPlate is GA-106-NC in the vehicle list.
        Device.pick(fleet, Form.rowOf(fleet, "numberPlate", "GA-106-NC"));
        Form.typeKm(vehicle, "5500");
        Form.sign(pickup, false, null);
        Form.sign(pickup, true, null);
        Activity validation = Form.tab(pickup.get(), "validation");
        Device.click(validation.findViewById(R.id.buttonValidation));
        Device.click(Device.dialog().findViewById(R.id.btn_ok));
        Device.waitFor("the vehicle's photos", () -> contract().isPhotosTabLoaded() && Device.dialog() == null);
        // After the photos load, the test goes back to validation, and the second validation
        // finishes the pickup.
        Form.tab(pickup.get(), "validation");
        Device.click(validation.findViewById(R.id.buttonValidation));
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        // The pickup form is destroyed before services start, so only the home screen remains.
        pickup.pause().stop().destroy();
        assertEquals(1, Device.startServices());
        DatabaseHelper db = DatabaseHelper.getInstance(home);
        Device.waitFor("the pickup upload", () -> db.countContracts(0) == 0);

        // The network drops; the return is read from the database.
        ListView list = Form.existing(home);
        // Drops the network and keeps the NetworkInfo it returns, which is handed back below to
        // restore the connection.
        NetworkInfo network = Device.network(home, null, true);
        MainApplication app = (MainApplication) home.getApplication();
        assertFalse(app.isOnline());
        ActivityController<MainActivity> form = Form.pick(list, "100104");
        assertTrue(app.isReturning());
        // Offline, the return agent and the vehicle plate come from what the database kept of the
        // pickup.
        assertEquals("agent1", contract().getReturnAgent().username);
        assertEquals("GA-106-NC", contract().getVehicle().getNumberPlate());
        // 5620 is above the 5500 typed at pickup, so this return passes the km check.
        Form.returnState(form.get(), "5620", 5);
        Form.sign(form, false, null);
        Form.sign(form, true, false);
        Device.click(Form.<Activity>tab(form.get(), "validation").findViewById(R.id.buttonValidation));
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        assertTrue(form.get().isFinishing());
        form.pause().stop().destroy();
        assertEquals(1, Device.startServices()); // offline, the service leaves it waiting

        // The network is back: the home screen's synchro sends the return.
        Device.network(home, network, false);
        assertEquals(1, Device.startServices());
        // Waits for status 4 on the stored contract, then expects state 2, unlike the state 1 seen
        // after a pickup upload.
        Device.waitFor("the return upload", () -> db.getContract(app, app.getCurrentAgent(), "100104").getStatus() == 4);
        RentalContract sent = db.getContract(app, app.getCurrentAgent(), "100104");
        assertEquals(2, sent.getState());
        String xml = Device.read(Device.stored("uploads/update/100104").stream().filter(f -> f.getName().endsWith("-datas.xml")).findFirst().get());
        assertTrue(xml, xml.contains("<State>RETURNED</State>") && xml.contains("<ReturnKm>5620</ReturnKm>"));
    }
}
