package fr.lannedor.rent.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.RentalContract;

/**
 * Host: the system side of the app's background work: the services
 * the app asks for (listed as running while they work), DownloadManager.
 */
public final class Background {

    private Background() {
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device sent its logs and checked for an update a moment ago: a sign-in starts neither. */
    public static void checkedLately() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("lastTimeLogFileSend", System.currentTimeMillis())
                .putLong("lastAutoUpdate", System.currentTimeMillis()).commit();
    }

    /**
     * Contract {@code number} as validating its pickup leaves it, through the app's own calls: loaded
     * from the server (its vehicle's photos are there), picked up by the agent, both signatures, status 3.
     */
    public static void waitingContract(String number) throws Exception {
        MainApplication app = (MainApplication) app();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        RentalContract contract = (RentalContract) HttpHelper.getPendingContract(app.getCurrentAgent(), number).content;
        db.insertContract(contract, "PENDING", 0);
        contract.setPickupAgent(app.getCurrentAgent());
        contract.setPickupDate(System.currentTimeMillis());
        contract.setPickupKm(contract.getVehicle().getKm());
        contract.setPickupGaz(contract.getVehicle().getGaz());
        for (Damage photo : contract.getVehicle().getPhotos()) {
            photo.actionType = Damage.ACTION_OLD;
        }
        for (String who : new String[]{"agent", "client"}) {
            Files.write(new File(app.getPhotosDir(), who + number + ".png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        contract.setAgentSignature("agent" + number + ".png");
        contract.setClientSignature("client" + number + ".png");
        contract.setHasBeenEdited(1);
        contract.setStatus(3);
        db.updateContract(contract);
    }

    /** The screen goes to the background and comes back (paused, then resumed). */
    public static void comeBack(android.app.Activity activity) {
        new android.app.Instrumentation().callActivityOnPause(activity);
        new android.app.Instrumentation().callActivityOnResume(activity);
        Device.settle();
    }

    /** The service intents the app asked the system to start since the last call. */
    public static List<Intent> askedServices() {
        List<Intent> asked = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            asked.add(intent);
        }
        return asked;
    }

    /** Lists the service of this intent as the running one (none for null). */
    public static void running(Intent intent) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (intent != null) {
            services.add(new ActivityManager.RunningServiceInfo());
            services.get(0).service = intent.getComponent();
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /**
     * The system runs the service for this intent, listed as running until it has stopped itself,
     * and destroys it; the main thread then takes what it was sent meanwhile.
     */
    @SuppressWarnings("unchecked")
    public static void run(Intent intent) throws Exception {
        running(intent);
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 30000; !shadowOf(controller.get()).isStoppedBySelf(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the service did not end");
            }
        }
        running(null);
        controller.destroy();
        Device.settle();
    }

    /** DownloadManager fetches the app's last request to its destination, then says it is done. */
    public static File download() throws Exception {
        long id = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() - 1;
        DownloadManager.Request request = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Device.settle();
        return file;
    }
}
