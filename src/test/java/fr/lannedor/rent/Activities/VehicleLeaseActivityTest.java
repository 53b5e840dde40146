/*
 * Robolectric tests of the end-of-lease (EOL) flow. They cover opening a vehicle from the home
 * screen's EOL list, its colour and mileage, its fixed mandatory photo slots and its additional
 * photos, and the upload of the whole form. Navigation and result delivery come from the BOL
 * test's static helpers. Form.tab returns the activity behind a named tab of the lease screen,
 * "mandatory" or "additional". shoot fills one mandatory slot through the camera and returns the
 * review intent, which a test may launch and answer or leave unlaunched.
 */
package fr.lannedor.rent.Activities;

import static fr.lannedor.rent.Activities.VehicleBOLActivityTest.answer;
import static fr.lannedor.rent.Activities.VehicleBOLActivityTest.define;
import static fr.lannedor.rent.Activities.VehicleBOLActivityTest.home;
import static fr.lannedor.rent.Activities.VehicleBOLActivityTest.open;
import static fr.lannedor.rent.Activities.VehicleBOLActivityTest.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.host.Form;
import fr.lannedor.rent.host.Gallery;

@RunWith(RobolectricTestRunner.class)
public class VehicleLeaseActivityTest {

    static VehicleLeaseActivity openEol(String plate) {
        return open(home(), R.id.buttonEOL, plate);
    }

    /** Taps an empty mandatory slot: the camera shoots it, the app opens its review screen. */
    static Intent shoot(FixedPhotoLeaseActivity mandatory, int slot) {
        // The slot index is both the list row and the index in the vehicle's mandatory list; the
        // camera then returns an 800×600 shot.
        Device.pick(mandatory.findViewById(R.id.listview), slot);
        Device.playCamera(mandatory, 800, 600);
        Intent review = Device.nextStarted();
        assertEquals(DefineFixedPhotoActivity.class.getName(), review.getComponent().getClassName());
        // The review is not launched here; the slot already holds its file name before any review,
        // as the next test checks.
        return review;
    }

    @Test
    public void theEolListOpensTheChosenVehicleWithItsMandatoryPhotos() {
        VehicleLeaseActivity lease = openEol("FD-401-NE");
        Vehicle vehicle = ((MainApplication) lease.getApplication()).getSelectedVehicle();
        assertEquals("V4001", vehicle.getVehicleId());
        // FD-401-NE is V4001, red (Rouge), at 68540 km.
        assertEquals("Rouge", ((Button) lease.findViewById(R.id.buttonColor)).getText().toString());
        assertEquals("68540", ((EditText) lease.findViewById(R.id.leaseKm)).getText().toString());
        String[] positions = lease.getResources().getStringArray(R.array.mandatory_photos);
        // There is one mandatory slot per entry of R.array.mandatory_photos, each with that entry
        // as its position; a slot not yet shot has a null name.
        assertEquals(positions.length, vehicle.getMandatory().size());
        assertEquals(positions[1], vehicle.getMandatory().get(1).getPosition());
        assertNull(vehicle.getMandatory().get(1).name);
        assertEquals(2, vehicle.getPhotos().size());
        // The photos the vehicle came with are ACTION_OLD, and their files are in the photos
        // folder.
        assertEquals(Damage.ACTION_OLD, vehicle.getPhotos().get(0).actionType);
        assertTrue(new File(((MainApplication) lease.getApplication()).getPhotosDir(), vehicle.getPhotos().get(0).getDisplayName()).isFile());
        FixedPhotoLeaseActivity mandatory = Form.tab(lease, "mandatory");
        assertEquals(positions.length, ((ListView) mandatory.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void theLeaseScreenTakesColourAndMandatoryAndAdditionalPhotos() {
        VehicleLeaseActivity lease = openEol("FD-401-NE");
        MainApplication app = (MainApplication) lease.getApplication();
        Vehicle vehicle = app.getSelectedVehicle();
        Device.click(lease.findViewById(R.id.buttonColor));
        // Row 2 of the colour list is Gris; the choice goes to both the vehicle and the button.
        Device.pick(Device.dialog().findViewById(R.id.listView), 2);
        assertEquals("Gris", vehicle.getColor());
        assertEquals("Gris", ((Button) lease.findViewById(R.id.buttonColor)).getText().toString());

        FixedPhotoLeaseActivity mandatory = Form.tab(lease, "mandatory");
        Damage slot = vehicle.getMandatory().get(2);
        Intent request = shoot(mandatory, 2);
        assertTrue(new File(app.getPhotosDir(), slot.name).isFile());
        Activity review = Device.launch(request);
        assertEquals(slot.getPosition(), ((TextView) review.findViewById(R.id.textViewPosition)).getText().toString());
        // Leaving the review with the back key keeps the shot: the slot's name stays set.
        review.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(mandatory, request, review);
        String kept = slot.name;
        assertNotNull("kept", kept);

        // Picking a slot that is already filled opens the review at once, with no camera in
        // between; button23 there clears the slot.
        Device.pick(mandatory.findViewById(R.id.listview), 2);
        request = Device.nextStarted();
        review = Device.launch(request);
        Device.click(review.findViewById(R.id.button23));
        answer(mandatory, request, review);
        assertNull("cleared", slot.name);
        // A retake gives the slot a new file name, different from the one kept earlier.
        shoot(mandatory, 2);
        assertNotNull("retaken", slot.name);
        assertFalse(kept.equals(slot.name));

        PhotosTabLeaseActivity additional = Form.tab(lease, "additional");
        ListView photos = additional.findViewById(R.id.listview);
        assertEquals(2, photos.getAdapter().getCount());
        Device.click(additional.findViewById(R.id.button));
        Device.playCamera(additional, 800, 600);
        // The additional tab started DefinePhotoActivity, so it is the asker that receives the
        // answer.
        define(additional);
        assertEquals(3, photos.getAdapter().getCount());
        Damage taken = vehicle.getPhotos().stream().filter(d -> d.actionType == Damage.ACTION_NEW).findFirst().get();
        assertNotNull(taken.getDamage());
        File file = new File(app.getPhotosDir(), taken.name);
        assertTrue(file.isFile());
        // As in the BOL test, the adapter row is taken to equal the photo's index in the vehicle's
        // list.
        Device.click(photos.getAdapter().getView(vehicle.getPhotos().indexOf(taken), null, photos).findViewById(R.id.buttonDeleteImg));
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        assertEquals(2, photos.getAdapter().getCount());
        assertFalse("the file is removed from the photos folder", file.exists());
    }

    @Test
    public void aMandatoryShotSurvivesTheScreenRecreatedWhileTheCameraIsOpenAndLeavesTheGalleryAlone() {
        Activity home = home();
        String older = Gallery.picture(System.currentTimeMillis() / 1000 - 3600);
        ActivityController<VehicleLeaseActivity> lease = Device.controller(opened(home, R.id.buttonEOL, "FD-401-NE"));
        // The slot is read from the application's selected vehicle, so the same object can be
        // checked after the screen is rebuilt.
        Damage slot = ((MainApplication) lease.get().getApplication()).getSelectedVehicle().getMandatory().get(0);
        // Picking empty slot 0 opens the camera; the lease screen is then recreated, and the shot
        // goes to the mandatory tab of the new instance.
        Device.pick(Form.<FixedPhotoLeaseActivity>tab(lease.get(), "mandatory").findViewById(R.id.listview), 0);
        lease.recreate();
        Device.playCamera(Form.tab(lease.get(), "mandatory"), 800, 600);
        assertNotNull("the shot fills its slot", slot.name);
        Device.launch(Device.nextStarted());
        assertTrue("the gallery's picture stays", Gallery.holds(older));
    }

    @Test
    public void anEndOfLeaseIsSentWithAllItsMandatoryPhotos() throws IOException {
        // FD-402-NE is V4002, white (Blanc).
        VehicleLeaseActivity lease = openEol("FD-402-NE");
        Vehicle vehicle = ((MainApplication) lease.getApplication()).getSelectedVehicle();
        FixedPhotoLeaseActivity mandatory = Form.tab(lease, "mandatory");
        shoot(mandatory, 0);
        // With only slot 0 shot, sending shows the mandatory_photos_not_set message, and ok
        // dismisses it.
        Device.click(lease.findViewById(R.id.buttonSend));
        assertEquals(lease.getString(R.string.mandatory_photos_not_set), ((TextView) Device.dialog().findViewById(R.id.message)).getText().toString());
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        for (int slot = 1; slot < vehicle.getMandatory().size(); slot++) shoot(mandatory, slot);

        // Once every slot is shot, an empty mileage is refused with the mileage_error toast.
        Device.type(lease.findViewById(R.id.leaseKm), "");
        Device.click(lease.findViewById(R.id.buttonSend));
        assertEquals(lease.getString(R.string.mileage_error), ShadowToast.getTextOfLatestToast());

        Device.type(lease.findViewById(R.id.leaseKm), "91500");
        Device.click(lease.findViewById(R.id.buttonSend));
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        // The confirm dialog stays up during the transfer; its ok_button becoming visible marks
        // the end, with transfer_completed as the message.
        Device.waitFor("the transfer", () -> Device.dialog().findViewById(R.id.ok_button).getVisibility() == View.VISIBLE);
        assertEquals(lease.getString(R.string.transfer_completed), ((TextView) Device.dialog().findViewById(R.id.message)).getText().toString());

        List<File> stored = Device.stored("uploads/uploadEOL/V4002");
        assertEquals("https", Device.scheme("rental-service.example", "/rest/uploadEOL"));
        // Two files per mandatory slot: the even indexes hold XML and slot i's photo sits at 2i+1,
        // so 4 slots would give 8 files, with slot 3's photo at index 7.
        assertEquals(2 * vehicle.getMandatory().size(), stored.size());
        String full = Device.read(stored.get(0));
        // Only the first XML carries colour, km and the photo list, naming every slot's file.
        assertTrue(full, full.contains("<Vehicle><Id>V4002</Id><Color>Blanc</Color><Km>91500</Km><Photos>"));
        for (int i = 0; i < vehicle.getMandatory().size(); i++) {
            String name = vehicle.getMandatory().get(i).name;
            assertTrue(full.contains("Name=\"" + name + "\""));
            assertTrue(stored.get(2 * i + 1).getName().endsWith("-photo-" + name));
        }
        String light = Device.read(stored.get(2));
        // The later XMLs carry only the vehicle id.
        assertTrue(light, light.contains("<Vehicle><Id>V4002</Id></Vehicle>") && !light.contains("<Photos>"));
    }
}
