package fr.lannedor.rent.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import fr.lannedor.rent.Activities.MainActivity;
import fr.lannedor.rent.R;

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

    /**
     * The device's media store, as far as the photo screens reach it: the framework asks it to
     * scan the camera's output file (a file Uri, the app targeting API 23); it answers with that
     * file's Uri, so the camera writes where the app said; the gallery lists no image.
     */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Takes a photo on the photos tab and defines its damage (first position, first damage). */
    public static void photo(MainActivity form) {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Activity photos = tab(form, "photos");
        Device.click(photos.findViewById(R.id.button));
        Device.playCamera(form, 640, 480);
        Activity screen = Device.launch(Device.nextStarted());
        ShadowActivity.IntentForResult define = Shadow.<ShadowActivity>extract(form).getNextStartedActivityForResult();
        Device.click(screen.findViewById(R.id.buttonPosition));
        Device.pick(list(), 0);
        Device.pick(list(), 0);
        Device.click(screen.findViewById(R.id.btn_ok));
        RealTabs.answer(form, define.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Device.settle();
    }
}
