package fr.lannedor.rent.host;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import fr.lannedor.rent.Activities.MainActivity;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Views.SignatureView;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.DamageCatalog;

/**
 * Host helper for the contract form (pickup and return): the agent's gestures from
 * the home screen on.
 */
public final class Form {

    /** The home screen the last open() went through. */
    public static Activity home;
    /** The resize notice the photo screen showed for the last photo taken, or null. */
    public static String resizeNotice;

    private Form() {
    }

    /** Row of a list whose cursor column holds the value, or -1. */
    public static int rowOf(ListView list, String column, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            if (value.equals(row.getString(row.getColumnIndexOrThrow(column)))) {
                return i;
            }
        }
        return -1;
    }

    /** The list of the list dialog showing, once it shows. */
    public static ListView list(String what) {
        Device.waitFor(what, () -> Device.dialog() != null && Device.dialog().findViewById(R.id.listView) != null);
        return Device.dialog().findViewById(R.id.listView);
    }

    /** agent1 signs into NICE01, lists the new contracts, picks one: its form, launched. */
    public static ActivityController<MainActivity> open(String number) {
        home = Device.signIn("NICE01", "agent1", "secret1");
        Device.click(home.findViewById(R.id.new_button));
        return pick(list("the new contracts"), number);
    }

    /** "Existing" on the home screen: the list of picked-up contracts it shows. */
    public static ListView existing(Activity home) {
        Device.click(home.findViewById(R.id.existing_button));
        return list("the picked-up contracts");
    }

    /** Picks the contract in the list; the contract form the app opens, launched. */
    public static ActivityController<MainActivity> pick(ListView list, String number) {
        int row = rowOf(list, "number", number);
        if (row < 0) {
            throw new AssertionError(number + " not in the list");
        }
        Device.pick(list, row);
        Intent[] next = new Intent[1];
        Device.waitFor("the contract form", () -> (next[0] = Device.nextStarted()) != null);
        return Device.controller(next[0]);
    }

    /** Switches a tab screen to a tab: its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(TabActivity form, String tag) {
        form.getTabHost().setCurrentTabByTag(tag);
        Device.settle();
        return (T) form.getLocalActivityManager().getCurrentActivity();
    }

    /** Return kilometres and fuel gauge on the vehicle tab, typed as an agent does (the field then loses focus). */
    public static void returnState(MainActivity form, String km, int gauge) {
        Activity vehicle = tab(form, "vehicle");
        EditText field = vehicle.findViewById(R.id.rKm);
        field.requestFocus();
        Device.type(field, km);
        field.clearFocus();
        ((SeekBar) vehicle.findViewById(R.id.returnSeekBar)).setProgress(gauge);
        Device.settle();
    }

    /** The agent types the pickup km in the vehicle tab, the field keeping the focus. */
    public static void typeKm(Activity vehicleTab, String km) {
        EditText field = vehicleTab.findViewById(R.id.mKm);
        if (!field.requestFocus()) {
            throw new AssertionError("the km field takes no focus");
        }
        Device.type(field, km);
    }

    /** A check box has no click listener, so Device.click does not fit. */
    public static void tick(CheckBox box) {
        boolean before = box.isChecked();
        box.performClick();
        Device.settle();
        if (box.isChecked() == before) {
            throw new AssertionError("the box did not change: " + box.getText());
        }
    }

    public static CheckBox option(Activity optionsTab, String label) {
        ViewGroup options = optionsTab.findViewById(R.id.linearLayoutOptions);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (options.getChildAt(i) instanceof CheckBox && label.equals(((CheckBox) options.getChildAt(i)).getText().toString())) {
                return (CheckBox) options.getChildAt(i);
            }
        }
        throw new AssertionError("no option " + label);
    }

    /**
     * On the photos tab: the camera button, the camera (a width x height JPEG), then the photo
     * screen: its resize notice if any, the second position, the damage, the note, OK, whose
     * result goes back to the tab. Returns the photo.
     */
    public static Damage takePhoto(Activity photosTab, int width, int height, String damage, String note) {
        Gallery.install();
        Device.click(photosTab.findViewById(R.id.button));
        Device.playCamera(photosTab, width, height);
        Intent[] defineIntent = new Intent[1];
        Device.waitFor("the photo screen", () -> (defineIntent[0] = Device.nextStarted()) != null);
        android.app.Dialog before = Device.dialog();
        Activity define = Device.launch(defineIntent[0]);
        resizeNotice = null;
        if (Device.dialog() != null && Device.dialog() != before) {
            resizeNotice = ((TextView) Device.dialog().findViewById(R.id.tv_message_top)).getText().toString();
            Device.click(Device.dialog().findViewById(R.id.btn_ok));
        }
        Device.click(define.findViewById(R.id.buttonPosition));
        Device.pick(list("the positions"), 1);
        Device.pick(list("the damages"), Arrays.asList(DamageCatalog.getDamageLabels()).indexOf(damage));
        Device.type((EditText) define.findViewById(R.id.editTextNote), note);
        Device.click(define.findViewById(R.id.btn_ok));
        ShadowActivity shadow = Shadows.shadowOf(define);
        Shadows.shadowOf(photosTab).receiveResult(defineIntent[0], shadow.getResultCode(), shadow.getResultIntent());
        for (Damage photo : ((MainApplication) photosTab.getApplication()).getContract().getVehicle().getPhotos()) {
            if (note.equals(photo.note)) {
                return photo;
            }
        }
        throw new AssertionError("no photo with the note " + note);
    }

    /** A black pixel: the pen's colour, which nothing else on the pad uses. */
    public static boolean inked(Bitmap image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getPixel(x, y) == 0xFF000000) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger draws a stroke on the signature pad, which then holds ink. */
    public static void draw(SignatureView pad) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, 30 + 15 * i, 40 + 6 * i, 0));
        }
        Device.waitFor("the stroke on the pad", () -> {
            Bitmap drawn = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
            pad.draw(new Canvas(drawn));
            return inked(drawn);
        });
    }

    /**
     * On the validation tab, a signature button; a finger draws on the pad; for a client on a
     * return, the accident answer when not null; OK. The form pauses meanwhile.
     */
    public static void sign(ActivityController<MainActivity> form, boolean client, Boolean accident) {
        Activity validation = tab(form.get(), "validation");
        Device.click(validation.findViewById(client ? R.id.clientSignatureButton : R.id.agentSignatureButton));
        form.pause();
        Activity sign = Device.launch(Device.nextStarted());
        draw(sign.findViewById(R.id.signatureView));
        if (accident != null) {
            Device.click(sign.findViewById(accident ? R.id.radio0 : R.id.radio1));
        }
        Device.click(sign.findViewById(R.id.buttonOk));
        if (!sign.isFinishing()) {
            throw new AssertionError("the signature pad stays open");
        }
        form.resume();
        Device.settle();
    }

    /** An image file of the photos folder, decoded. */
    public static Bitmap saved(String name) {
        return BitmapFactory.decodeFile(((MainApplication) home.getApplication()).getPhotosDir() + "/" + name);
    }
}
