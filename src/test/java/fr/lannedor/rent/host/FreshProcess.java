package fr.lannedor.rent.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.http.HttpHelper;

/**
 * Host: a new process for each test, as a device gives at each start. Robolectric creates a new
 * Application for every test but keeps the classes, so the static fields the app fills once per
 * process are emptied, or pointed at the new Application, as it is created.
 */
@Implements(Application.class)
public class FreshProcess extends ShadowApplication {

    @RealObject
    private Application application;

    @Implementation
    protected void onCreate() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ch.qos.logback.classic.Logger logger = ReflectionHelpers.getStaticField(MainApplication.class, "logger");
        if (logger != null) {
            logger.detachAndStopAllAppenders();
        }
        ReflectionHelpers.setStaticField(MainApplication.class, "logger", null);
        ReflectionHelpers.setStaticField(HttpHelper.class, "application", application);
        reflector(Framework.class, application).onCreate();
    }

    @ForType(Application.class)
    interface Framework {
        @Direct
        void onCreate();
    }
}
