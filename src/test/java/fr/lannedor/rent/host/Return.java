package fr.lannedor.rent.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;

import fr.lannedor.rent.Activities.MainActivity;
import fr.lannedor.rent.R;
import fr.lannedor.rent.model.DamageCatalog;

/** Host helper for the return tests: the existing-contracts list, the tabs, signing, a new photo. */
public final class Return {

    private Return() {
    }

    /** The list dialog showing, or null. */
    public static ListView list() {
        Dialog d = Device.dialog();
        return d == null ? null : (ListView) d.findViewById(R.id.listView);
    }

    /** "Existing" on the home screen: the list of picked-up contracts it shows. */
    public static ListView existing(Activity home) {
        Device.click(home.findViewById(R.id.existing_button));
        Device.waitFor("the picked-up list", () -> list() != null);
        return list();
    }

    public static int rowOf(ListView list, String number) {
        for (int i = 0; i < list.getCount(); i++) {
            TextView n = list.getAdapter().getView(i, null, list).findViewById(R.id.number);
            if (number.equals(n.getText().toString())) return i;
        }
        return -1;
    }

    /** Picks the contract in the list; the contract form the app opens, launched. */
    public static ActivityController<MainActivity> pick(ListView list, String number) {
        int row = rowOf(list, number);
        if (row < 0) throw new AssertionError(number + " not in the list");
        Device.pick(list, row);
        Intent[] next = new Intent[1];
        Device.waitFor("the contract form", () -> (next[0] = Device.nextStarted()) != null);
        return Device.controller(next[0]);
    }

    /** Switches the form to a tab: its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(MainActivity form, String tag) {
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

    /** A finger drawing a stroke across a view. */
    public static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        int w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 5f, h / 2f, 0));
        for (int i = 1; i <= 6; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w / 5f + i * w / 10f, h / 2f + (i % 2) * h / 6f, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, w * 4 / 5f, h / 2f, 0));
        Device.settle();
    }

    /**
     * Signs on the validation tab ("agent" or "client"; for a client on return, accident answers
     * the declaration when not null): the form pauses while the signature screen is on top.
     */
    public static void sign(ActivityController<MainActivity> form, String who, Boolean accident) {
        Activity validation = tab(form.get(), "validation");
        Device.click(validation.findViewById(who.equals("agent") ? R.id.agentSignatureButton : R.id.clientSignatureButton));
        Intent intent = Device.nextStarted();
        form.pause();
        Activity pad = Device.launch(intent);
        draw(pad.findViewById(R.id.signatureView));
        if (accident != null) Device.click(pad.findViewById(accident ? R.id.radio0 : R.id.radio1));
        Device.click(pad.findViewById(R.id.buttonOk));
        if (!pad.isFinishing()) throw new AssertionError("the signature screen stays open");
        form.resume();
        Device.settle();
    }

    /** Takes a photo on the photos tab and defines its damage. */
    public static void photo(MainActivity form) {
        Pickup.takePhoto(tab(form, "photos"), 640, 480, DamageCatalog.getDamageLabels()[0], "retour");
    }
}
