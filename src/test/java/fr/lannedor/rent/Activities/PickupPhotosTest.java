/*
 * Robolectric tests of the photos tab, run with native graphics so bitmaps hold real pixels.
 * Form.takePhoto feeds in a camera picture of a given size with a damage and a note. The tests
 * then check the resize notice, the stored file's pixel count and ratio, the list entry, the
 * define and full-screen screens, and deletion. The last test takes a photo while the system
 * recreates the form and checks that the photo is kept and the older gallery picture is untouched.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Views.TouchImageView;
import fr.lannedor.rent.host.Device;
import fr.lannedor.rent.host.Form;
import fr.lannedor.rent.host.Gallery;
import fr.lannedor.rent.model.Damage;

/** The photos tab of a pickup: a photo taken, described, listed, shown full screen, deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickupPhotosTest {

    @Test
    public void aPhotoTakenIsDescribedListedShownAndDeletedWithItsFile() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity form = Form.open("100102").get();
        form.getTabHost().setCurrentTabByTag("photos");
        Activity tab = form.getCurrentActivity();
        // Waits until the tab has loaded its photos and no dialog remains, before any photo is
        // taken.
        Device.waitFor("the vehicle's photos", () -> app.getContract().isPhotosTabLoaded() && Device.dialog() == null);

        // Over 3 megapixels: resized into the photos folder, and the agent told so.
        Damage photo = Form.takePhoto(tab, 2400, 1600, "Rayé", "Rayure portière");
        // 2400x1600 is 3,840,000 pixels, above 3*1024*1024 = 3,145,728, so the photo is
        // downscaled. The next checks confirm the limit and the 1.5 ratio.
        assertEquals(tab.getString(R.string.photo_size_to_downscale), Form.resizeNotice);
        File file = new File(app.getPhotosDir(), photo.name);
        Bitmap stored = BitmapFactory.decodeFile(file.getPath());
        assertTrue(stored.getWidth() * stored.getHeight() <= 3 * 1024 * 1024);
        assertEquals(1.5, stored.getWidth() / (double) stored.getHeight(), 0.01);
        assertEquals("Rayé", photo.getDamage());
        assertEquals("Rayure portière", photo.note);
        assertEquals(2, photo.actionType);
        ListView list = tab.findViewById(R.id.listview);
        // The new photo is the first item in the list.
        assertEquals(photo, list.getAdapter().getItem(0));
        // The second position of the list, a general view, is listed under its place.
        assertEquals("État général", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView1)).getText().toString());

        // Picking the row opens the define screen; tapping its image opens the full-screen
        // TouchImageView with a bitmap loaded.
        Device.pick(list, 0);
        Activity define = Device.launch(Device.nextStarted());
        Device.click(define.findViewById(R.id.image));
        Activity full = Device.launch(Device.nextStarted());
        TouchImageView image = full.findViewById(R.id.imageFullScreen);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // Delete asks for confirmation. Confirming removes the photo from the vehicle and its file
        // from the photos folder.
        Device.click(list.getAdapter().getView(0, null, list).findViewById(R.id.buttonDeleteImg));
        Device.click(Device.dialog().findViewById(R.id.ok_button));
        assertFalse(app.getContract().getVehicle().getPhotos().contains(photo));
        assertFalse(file.exists());
    }

    @Test
    public void aSmallPortraitPhotoGetsTheUpscaleNoticeAndShowsUprightFullScreen() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity form = Form.open("100102").get();
        Activity tab = Form.tab(form, "photos");
        Device.waitFor("the vehicle's photos", () -> app.getContract().isPhotosTabLoaded() && Device.dialog() == null);

        // At most 1280x1024 pixels: the agent is told the camera could take larger ones.
        Damage photo = Form.takePhoto(tab, 480, 640, "Rayé", "Portrait");
        assertEquals(tab.getString(R.string.photo_size_to_upscale), Form.resizeNotice);

        ListView list = tab.findViewById(R.id.listview);
        // Picked by its index among the vehicle's photos, so the test does not rely on it being
        // the first row.
        Device.pick(list, app.getContract().getVehicle().getPhotos().indexOf(photo));
        Activity define = Device.launch(Device.nextStarted());
        Device.click(define.findViewById(R.id.image));
        Activity full = Device.launch(Device.nextStarted());
        Bitmap shown = ((BitmapDrawable) ((TouchImageView) full.findViewById(R.id.imageFullScreen)).getDrawable()).getBitmap();
        // A portrait input must stay taller than wide; on failure the message gives the actual
        // size.
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getWidth() < shown.getHeight());
    }

    @Test
    public void aPhotoTakenWhileTheSystemRecreatesTheFormIsKeptAndLeavesTheGalleryAlone() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> form = Form.open("100102");
        Activity tab = Form.tab(form.get(), "photos");
        Device.waitFor("the vehicle's photos", () -> app.getContract().isPhotosTabLoaded() && Device.dialog() == null);
        // A gallery picture dated one hour before now, in seconds, which must still be there at
        // the end.
        Gallery.install();
        String older = Gallery.picture(System.currentTimeMillis() / 1000 - 3600);
        Device.click(tab.findViewById(R.id.button));

        // The camera is in front; the system destroys the form and makes it again from its saved state.
        form.recreate();
        // After recreation the tab is a new PhotosTabActivity instance, and the camera result goes
        // to it.
        Activity again = form.get().getCurrentActivity();
        assertTrue(again instanceof PhotosTabActivity && again != tab);
        Device.playCamera(again, 640, 480);

        Intent define = Device.nextStarted();
        assertEquals(DefinePhotoActivity.class.getName(), define.getComponent().getClassName());
        // The define intent's index extra locates the new photo among the vehicle's photos.
        Damage photo = app.getContract().getVehicle().getPhotos().get(define.getIntExtra("index", -1));
        assertTrue(new File(app.getPhotosDir(), photo.name).isFile());
        // the camera's copy is looked for among the pictures added since it started, copied or resized
        assertNull(define.getStringExtra("uriToDelete"));
        // A second, larger photo goes through the resize path and must not name a gallery item to
        // delete either.
        Device.click(again.findViewById(R.id.button));
        Device.playCamera(again, 2400, 1600);
        Intent[] resized = new Intent[1];
        // The started intent arrives later, so the test polls for it, storing it in a one-element
        // array that the lambda can write.
        Device.waitFor("the photo screen", () -> (resized[0] = Device.nextStarted()) != null);
        assertNull(resized[0].getStringExtra("uriToDelete"));
        // The older gallery picture is still present after both photos.
        assertTrue(Gallery.holds(older));
    }
}
