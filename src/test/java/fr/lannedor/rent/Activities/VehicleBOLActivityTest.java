/*
 * Robolectric tests of the departure (BOL) flow. Each runs from a signed-in home screen through
 * the vehicle list and the photo form, then the form's vehicle tab or the upload. The static
 * helpers chain together: home signs in, and opened clicks a home button, picks a plate's row and
 * returns the started intent. open and openBol launch that intent, define answers the
 * photo-definition screen, and answer hands a finished screen's result back to the screen that
 * asked for it. The lease tests reuse these helpers through static imports. The fixture vehicles
 * GC-301-NB to GC-303-NB and their stored photos supply the expected values.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.host.Gallery;

@RunWith(RobolectricTestRunner.class)
public class VehicleBOLActivityTest {

    /**
     * Installs Gallery before signing in agency NICE01 as agent1, and returns the Activity that
     * signIn gives back, which the helpers below use as the home screen.
     */
    static Activity home() {
        Gallery.install();
        return Device.signIn("NICE01", "agent1", "secret1");
    }

    /** From the home screen: the vehicle list of that button, the row of this plate, the form the app opens. */
    static <T extends Activity> T open(Activity home, int button, String plate) {
        // T is inferred from the caller's variable, so openBol and openEol get their concrete
        // activity type back without a cast.
        return Device.launch(opened(home, button, plate));
    }

    /** As open, the intent of the form the app opens. */
    static Intent opened(Activity home, int button, String plate) {
        Device.click(home.findViewById(button));
        // The dialog is checked for null before its listView is looked up, so the condition never
        // calls findViewById on a missing dialog.
        Device.waitFor("the vehicle list", () -> Device.dialog() != null && Device.dialog().findViewById(R.id.listView) != null);
        ListView list = Device.dialog().findViewById(R.id.listView);
        Device.pick(list, rowOf(list, plate));
        Intent[] next = new Intent[1];
        // A lambda may only capture effectively final locals, so the one-element array lets the
        // condition store the intent it found for the return below.
        Device.waitFor("the vehicle form", () -> (next[0] = Device.nextStarted()) != null);
        return next[0];
    }

    static VehicleBOLActivity openBol(Activity home, String plate) {
        return open(home, R.id.buttonBOL, plate);
    }

    /**
     * Returns the index of the first row whose textView1 equals the plate; with rows GC-301-NB,
     * GC-302-NB, GC-303-NB, rowOf(list, "GC-303-NB") is 2.
     */
    static int rowOf(ListView list, String plate) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView is called with a null convertView, so each row is inflated fresh; the match
            // is exact, case and dashes included.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.textView1);
            if (row.getText().toString().equals(plate)) return i;
        }
        // Fails with the plate's name instead of returning -1, so a fixture without that vehicle
        // is reported as such.
        throw new AssertionError(plate + " not listed");
    }

    /** The photo the app hands to DefinePhotoActivity gets a position and a damage; OK. */
    static void define(Activity asker) {
        // Right after the camera result, the next started screen must be DefinePhotoActivity; the
        // same intent is kept so answer can return the result against it.
        Intent intent = Device.nextStarted();
        assertEquals(DefinePhotoActivity.class.getName(), intent.getComponent().getClassName());
        Activity define = Device.launch(intent);
        Device.click(define.findViewById(R.id.buttonPosition));
        // The first pick is on the list opened by the position button and the second on the list
        // shown after it, so the dialog is fetched again; both take row 1.
        Device.pick(Device.dialog().findViewById(R.id.listView), 1);
        Device.pick(Device.dialog().findViewById(R.id.listView), 1);
        Device.click(define.findViewById(R.id.btn_ok));
        answer(asker, intent, define);
    }

    /** The screen the asker started for a result has finished: the asker gets its result. */
    static void answer(Activity asker, Intent request, Activity screen) {
        // Results are not passed between activities here on their own: the screen must have
        // finished, then receiveResult hands its result code and data to the asker as the answer
        // to the request intent.
        assertTrue(screen.isFinishing());
        shadowOf(asker).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Device.settle();
    }

    @Test
    public void theBolListOpensTheChosenVehicleWithItsPhotos() {
        VehicleBOLActivity bol = openBol(home(), "GC-303-NB");
        MainApplication app = (MainApplication) bol.getApplication();
        // GC-303-NB is fixture vehicle V3003, blue (Bleu), with two stored photos.
        assertEquals("V3003", app.getVehicle().getVehicleId());
        assertEquals("Bleu", app.getVehicle().getColor());
        // The vehicle button's label only has to begin with the plate; the rest of the label is
        // not checked.
        assertTrue(((TextView) bol.findViewById(R.id.buttonVehicle)).getText().toString().startsWith("GC-303-NB"));
        ListView photos = bol.findViewById(R.id.listview);
        Device.waitFor("the photos", () -> photos.getAdapter().getCount() == 2);
        // The first photo's file, under its display name, lies in the app's photos folder.
        assertTrue(new File(app.getPhotosDir(), app.getVehicle().getPhotos().get(0).getDisplayName()).isFile());
    }

    @Test
    public void aPhotoIsTakenDefinedListedAndDeleted() {
        VehicleBOLActivity bol = openBol(home(), "GC-303-NB");
        MainApplication app = (MainApplication) bol.getApplication();
        ListView photos = bol.findViewById(R.id.listview);
        Device.waitFor("the photos", () -> photos.getAdapter().getCount() == 2);

        // R.id.button opens the camera, playCamera returns a 1600×1200 shot, and define completes
        // the new photo, so the list grows from 2 to 3.
        Device.click(bol.findViewById(R.id.button));
        Device.playCamera(bol, 1600, 1200);
        define(bol);
        assertEquals(3, photos.getAdapter().getCount());
        Damage taken = null;
        // Keeps the last photo marked ACTION_NEW; if none is found, taken stays null and the next
        // line fails the test.
        for (Damage d : app.getVehicle().getPhotos()) if (d.actionType == Damage.ACTION_NEW) taken = d;
        assertNotNull(taken.getDamage());
        File file = new File(app.getPhotosDir(), taken.name);
        assertTrue(file.isFile());

        // The adapter row is taken to be the photo's index in the vehicle's list, so row order and
        // list order must match.
        int row = app.getVehicle().getPhotos().indexOf(taken);
        Device.click(photos.getAdapter().getView(row, null, photos).findViewById(R.id.buttonDeleteImg));
        // The delete button asks for confirmation, and ok_button gives it.
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        assertEquals(2, photos.getAdapter().getCount());
        assertFalse(app.getVehicle().getPhotos().contains(taken));
        assertFalse("the file is removed from the photos folder", file.exists());
    }

    @Test
    public void aShotSurvivesTheFormRecreatedWhileTheCameraIsOpenAndOnlyTheCamerasCopyLeavesTheGallery() {
        Activity home = home();
        // Gallery times are in seconds, hence /1000; this picture is dated one hour (3600 s)
        // before now and exists before the camera opens.
        String older = Gallery.picture(System.currentTimeMillis() / 1000 - 3600);
        // A controller rather than a plain launch, so the form can be recreated while the camera
        // is out.
        ActivityController<VehicleBOLActivity> form = Device.controller(opened(home, R.id.buttonBOL, "GC-303-NB"));
        Device.waitFor("the photos", () -> ((ListView) form.get().findViewById(R.id.listview)).getAdapter().getCount() == 2);
        Device.click(form.get().findViewById(R.id.button));
        // The form is rebuilt after the old instance launched the camera; from here on form.get()
        // is the new instance, which must still receive the shot.
        form.recreate();
        // The camera's gallery copy is dated now, after the recreation, unlike the older picture.
        String copy = Gallery.picture(System.currentTimeMillis() / 1000);
        Device.playCamera(form.get(), 1600, 1200);
        define(form.get());
        assertEquals(3, ((ListView) form.get().findViewById(R.id.listview)).getAdapter().getCount());
        assertFalse("the camera's copy is removed", Gallery.holds(copy));
        assertTrue("an older picture stays", Gallery.holds(older));
    }

    /** As after the system started the app's process again under an open form: no vehicle on the app. */
    @Test
    public void theDepartureScreensWithNoVehicleOpenBlankAndClose() {
        Activity home = home();
        // newIntent(home) opens the form directly and skips the vehicle list, so the category
        // shows a single space and the camera button is disabled.
        ActivityController<VehicleBOLActivity> form = Device.controller(VehicleBOLActivity.newIntent(home));
        assertEquals(" ", ((TextView) form.get().findViewById(R.id.buttonCategory)).getText().toString());
        assertFalse(form.get().findViewById(R.id.button).isEnabled());
        ActivityController<VehicleTabBOLActivity> tab = Device.controller(new Intent(home, VehicleTabBOLActivity.class));
        assertEquals(" ", ((Button) tab.get().findViewById(R.id.buttonCategory)).getText().toString());
        // After pause and resume the mileage field is still empty rather than showing a number.
        tab.pause().resume();
        assertEquals("", ((EditText) tab.get().findViewById(R.id.mKm)).getText().toString());
        // Even with no vehicle, sending and confirming closes the form.
        Device.click(form.get().findViewById(R.id.buttonSend));
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        assertTrue(form.get().isFinishing());
    }

    /** Validates the form; the service the app asked for uploads it; the home screen follows. */
    static void send(Activity home, VehicleBOLActivity bol, String id) {
        // Status 2 marks a validated BOL waiting for upload and 0 an uploaded one, as the checks
        // before and after the service show. Exactly one contract must be pending at that point.
        DatabaseHelper db = DatabaseHelper.getInstance(bol);
        Device.click(bol.findViewById(R.id.buttonSend));
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        assertTrue(bol.isFinishing());
        assertEquals(2, db.getVehicleBol(id).getStatus());
        assertEquals(1, db.countContractsPendingVehiclesBol());
        // startServices returns how many of the app's started services it ran; at least one means
        // that validation asked for the upload.
        assertTrue(Device.startServices() >= 1);
        Device.waitFor("the upload", () -> db.getVehicleBol(id).getStatus() == 0);
        Device.waitFor("the home counter", () -> ((TextView) home.findViewById(R.id.textViewVehicleBolToSend)).getText().toString().equals("0"));
    }

    @Test
    public void aDepartureIsSentWithItsColourFuelKmAndNewPhoto() throws IOException {
        Activity home = home();
        // GC-301-NB is V3001: white (Blanc), petrol (Essence), gauge 8, 12 km, the values the
        // uploaded XML must carry.
        VehicleBOLActivity bol = openBol(home, "GC-301-NB");
        Device.waitFor("the photos", () -> ((ListView) bol.findViewById(R.id.listview)).getAdapter().getCount() == 2);
        Device.click(bol.findViewById(R.id.button));
        Device.playCamera(bol, 1600, 1200);
        define(bol);
        // The new photo's file name is needed to match both the XML entry and the stored photo
        // file.
        String name = ((MainApplication) bol.getApplication()).getVehicle().getPhotos().stream()
                .filter(d -> d.actionType == Damage.ACTION_NEW).findFirst().get().name;
        send(home, bol, "V3001");

        // The files the upload endpoint stored for V3001, in order: the XML first, then the one
        // photo.
        List<File> stored = Device.stored("uploads/uploadBOL/V3001");
        assertEquals("https", Device.scheme("service.example", "/rest/uploadBOL"));
        assertEquals(2, stored.size());
        String xml = Device.read(stored.get(0));
        assertTrue(xml, xml.contains("<Vehicle><Id>V3001</Id><Color>Blanc</Color><Gasoline>Essence</Gasoline><Gaz>8</Gaz><Km>12</Km></Vehicle>"));
        // The new photo appears in the XML by its name, with Status new.
        assertTrue(xml, xml.contains("Name=\"" + name + "\"") && xml.contains("Status=\"new\""));
        assertTrue(stored.get(1).getName().endsWith("-photo-" + name));
    }

    @Test
    public void aDepartureWithNoNewPhotoCarriesTheBlankImage() throws IOException {
        Activity home = home();
        VehicleBOLActivity bol = openBol(home, "GC-302-NB");
        // GC-302-NB comes with one stored photo and none is taken, yet two files still reach the
        // server: the XML and a file ending -photo-empty.png.
        Device.waitFor("the photos", () -> ((ListView) bol.findViewById(R.id.listview)).getAdapter().getCount() == 1);
        send(home, bol, "V3002");

        List<File> stored = Device.stored("uploads/uploadBOL/V3002");
        assertEquals(2, stored.size());
        assertTrue(Device.read(stored.get(0)).contains("<Color>Noir</Color>"));
        assertTrue(stored.get(1).getName().endsWith("-photo-empty.png"));
    }

    @Test
    public void theVehicleTabShowsTheBolVehicleAndTakesItsInput() {
        VehicleBOLActivity bol = openBol(home(), "GC-303-NB");
        MainApplication app = (MainApplication) bol.getApplication();
        RentalContract contract = app.getContract();
        // The tab starts on its own intent, with the application as context, and shows the vehicle
        // and contract that openBol put on the application.
        ActivityController<VehicleTabBOLActivity> controller =
                Device.controller(new Intent(app, VehicleTabBOLActivity.class));
        VehicleTabBOLActivity tab = controller.get();
        assertEquals("GC-303-NB - Kia e-Niro", ((Button) tab.findViewById(R.id.buttonVehicle)).getText().toString());
        assertEquals("5B", ((Button) tab.findViewById(R.id.buttonCategory)).getText().toString());
        assertEquals("Electrique", ((Button) tab.findViewById(R.id.buttonFuel)).getText().toString());
        // Before any input, the contract's pickup gauge is 8.
        assertEquals(8, contract.getPickupGaz());

        Device.click(tab.findViewById(R.id.buttonVehicle));
        Device.waitFor("the vehicles by plate", () -> Device.dialog() != null && Device.dialog().findViewById(R.id.listView) != null);
        // Opening the plate dialog has loaded the contract's vehicles.
        assertTrue(contract.isVehiclesLoaded());
        ListView plates = Device.dialog().findViewById(R.id.listView);
        // The first row's plate is read before the pick, so the chosen vehicle can then be checked
        // by its plate.
        String plate = ((TextView) plates.getAdapter().getView(0, null, plates).findViewById(R.id.textView1)).getText().toString();
        Device.pick(plates, 0);
        assertEquals(plate, contract.getVehicle().getNumberPlate());
        // Picking a plate replaces the contract's vehicle and fills mKm with that vehicle's km.
        assertEquals(Integer.toString(contract.getVehicle().getKm()), ((EditText) tab.findViewById(R.id.mKm)).getText().toString());

        Device.click(tab.findViewById(R.id.buttonCategory));
        ListView byCategory = Device.dialog().findViewById(R.id.listView);
        assertTrue(byCategory.getAdapter().getCount() > 0);
        // Picks the last category row; the button then shows the category of the contract's
        // vehicle.
        Device.pick(byCategory, byCategory.getAdapter().getCount() - 1);
        assertEquals(contract.getVehicle().getCategory(), ((Button) tab.findViewById(R.id.buttonCategory)).getText().toString());

        Device.click(tab.findViewById(R.id.buttonFuel));
        // Row 1 of the fuel list is Diesel.
        Device.pick(Device.dialog().findViewById(R.id.listView), 1);
        assertEquals("Diesel", contract.getVehicleGaz());
        ((SeekBar) tab.findViewById(R.id.pickupSeekBar)).setProgress(5);
        assertEquals(5, contract.getPickupGaz());

        Device.click(tab.findViewById(R.id.pDate));
        DatePickerDialog date = (DatePickerDialog) Device.dialog();
        // updateDate takes a zero-based month, so 4 is May; Calendar.MONTH below is zero-based
        // too, hence 4 again in the check.
        date.updateDate(2024, 4, 20);
        Device.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        Device.click(tab.findViewById(R.id.pTime));
        TimePickerDialog time = (TimePickerDialog) Device.dialog();
        time.updateTime(9, 5);
        Device.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        // Hour and minute are shown with two digits each: 9 and 5 become "09:05".
        assertEquals("09:05", ((Button) tab.findViewById(R.id.pTime)).getText().toString());
        Calendar picked = Calendar.getInstance();
        // The picked date and time end up combined in a single pickup timestamp in milliseconds.
        picked.setTimeInMillis(contract.getPickupDate());
        assertEquals(List.of(2024, 4, 20, 9, 5), List.of(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH),
                picked.get(Calendar.DAY_OF_MONTH), picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE)));

        Device.type(tab.findViewById(R.id.mKm), "1234");
        // The spaces around the typed comment are dropped: the contract keeps "Rayure au hayon".
        Device.type(tab.findViewById(R.id.editTextBolComments), " Rayure au hayon ");
        // The typed values are checked only after pause, by which point the tab has passed km,
        // gauge and comment on to the vehicle and contract.
        controller.pause();
        assertEquals(1234, app.getVehicle().getKm());
        assertEquals(5, app.getVehicle().getGaz());
        assertEquals("Rayure au hayon", contract.getComment());
    }
}
