package fr.lannedor.rent.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Host: plays the device and its user for the tests (launches what the app starts, grants what it
 * asks, waits for its background work, taps and types).
 */
public final class Device {

    private Device() {
    }

    /** Launches the activity an intent of the app names, through its whole start. */
    public static <T extends Activity> T launch(Intent intent) {
        return Device.<T>controller(intent).get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity of the app that was started, or null. */
    public static Intent nextStarted() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                return next;
            }
        }
        return null;
    }

    /** The user answers the activity's last permission request. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** Runs the main looper, and lets background work go on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a click on " + view);
        }
        settle();
    }

    public static void type(EditText field, String text) {
        field.setText(text);
    }

    /** The dialog shown last, as long as it shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a row of a list dialog. */
    public static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        settle();
    }

    /**
     * The agent signs in from the login screen (the office already set, as the preferences screen
     * does); returns the home screen the app opens, launched.
     */
    public static <T extends Activity> T signIn(String office, String username, String password) {
        return Device.<T>signInController(office, username, password).get();
    }

    /** As signIn, the home screen held by its controller, so a test can leave it and come back. */
    public static <T extends Activity> ActivityController<T> signInController(String office, String username, String password) {
        setPreference("office", office);
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), fr.lannedor.rent.Activities.LoginActivity.class));
        type((EditText) login.findViewById(fr.lannedor.rent.R.id.editTextUsername), username);
        type((EditText) login.findViewById(fr.lannedor.rent.R.id.editTextPassword), password);
        click(login.findViewById(fr.lannedor.rent.R.id.buttonOk));
        waitFor("the home screen", login::isFinishing);
        return controller(nextStarted());
    }

    /**
     * The camera: writes a JPEG where the app's capture intent says, then answers RESULT_OK to the
     * activity that asked (for a tab, its host records the request and routes the answer).
     */
    public static void playCamera(Activity asker, int width, int height) {
        ShadowActivity.IntentForResult capture = shadowOf(asker).getNextStartedActivityForResult();
        if (capture == null || !android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            throw new AssertionError("the camera was not asked for: " + (capture == null ? null : capture.intent));
        }
        android.net.Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D pen = image.createGraphics();
        pen.setColor(new java.awt.Color(0x3366cc));
        pen.fillRect(0, 0, width, height);
        pen.dispose();
        try {
            javax.imageio.ImageIO.write(image, "jpg", new java.io.File(output.getPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(asker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        settle();
    }

    /**
     * The system starts the services the app asked for, in order; an IntentService then handles
     * its intent on its own thread. Returns how many were started.
     */
    @SuppressWarnings("unchecked")
    public static int startServices() {
        int started = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type =
                        (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, ++started);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        settle();
        return started;
    }

    /**
     * What the backend stand-in stored under a folder of its store (see stubs/Backend.java), in
     * the order it came; empty when nothing came.
     */
    public static java.util.List<java.io.File> stored(String folder) {
        java.io.File[] files = new java.io.File(System.getProperty("stub.store"), folder).listFiles();
        java.util.List<java.io.File> list = new java.util.ArrayList<>(java.util.Arrays.asList(files == null ? new java.io.File[0] : files));
        java.util.Collections.sort(list);
        return list;
    }

    /** A file's text (UTF-8). */
    public static String read(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The scheme (http or https) of the last request the stand-in logged for a host and a path part, once logged. */
    public static String scheme(String host, String pathPart) {
        java.util.regex.Pattern line = java.util.regex.Pattern.compile("(https?)://" + java.util.regex.Pattern.quote(host) + "\\S*"
                + java.util.regex.Pattern.quote(pathPart) + "\\S* ->");
        String[] scheme = new String[1];
        waitFor("the stand-in's log of " + host + pathPart, () -> {
            java.util.regex.Matcher m = line.matcher(read(new java.io.File(System.getProperty("stub.store"), "backend.log")));
            while (m.find()) {
                scheme[0] = m.group(1);
            }
            return scheme[0] != null;
        });
        return scheme[0];
    }

    /**
     * The network drops (null) or comes back (the info it had), and the system says so; the first
     * time, the home screen takes the state delivered on registration first. Returns the info it had.
     */
    public static android.net.NetworkInfo network(Activity home, android.net.NetworkInfo info, boolean first) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo had = cm.getActiveNetworkInfo();
        if (first) {
            home.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            settle();
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        home.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        return had;
    }

    public static void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }
}
