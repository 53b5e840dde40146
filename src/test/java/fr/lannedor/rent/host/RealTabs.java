package fr.lannedor.rent.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host: tab screens as a device runs them. Robolectric's own shadows of TabHost, its TabSpec,
 * TabActivity and ActivityGroup only record the tabs and never start their activities; the
 * shadows here implement nothing of them, so the framework's own code runs (the tab host starts
 * each tab's activity as a child through its LocalActivityManager), and play the system's part
 * where Robolectric's activity and instrumentation shadows leave a child out. Call ready() before
 * the first tab host starts, and use with @Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class,
 * RealTabs.Tab.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Requests.class,
 * RealTabs.NoSandbox.class}).
 */
public final class RealTabs {

    private RealTabs() {
    }

    /** The framework starts a tab's activity through the ActivityThread, which wants its system context. */
    public static void ready() {
        Object thread = ActivityThread.currentActivityThread();
        if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
            ReflectionHelpers.setField(thread, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
        }
    }

    /**
     * The system answers a request for a result as a device's ActivityThread does: through the
     * dispatchActivityResult a tab host overrides to route the answer to the tab that asked, with
     * the id and request code recorded for the request. (Robolectric's receiveResult takes
     * another entry, which reaches the host alone.)
     */
    public static void answer(Activity asker, Intent request, int resultCode, Intent data) {
        Object system = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Object recorded = ReflectionHelpers.callInstanceMethod(system, "getTargetAndRequestCodeForIntent",
                ClassParameter.from(Intent.class, request));
        ReflectionHelpers.callInstanceMethod(asker, "dispatchActivityResult",
                ClassParameter.from(String.class, ReflectionHelpers.getField(recorded, "target")),
                ClassParameter.from(int.class, ReflectionHelpers.getField(recorded, "requestCode")),
                ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data),
                ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "ACTIVITY_RESULT"));
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /**
     * Any activity (with the managed dialogs of ShadowManagedDialogs): a tab's host is the parent
     * the framework attached (Robolectric answers getParent from a field of its own), and a tab
     * that finishes finishes its host, as Activity.finish does for a child (Robolectric only
     * marks the activity finished).
     */
    @Implements(Activity.class)
    public static class Tab extends ShadowManagedDialogs {
        @Implementation
        @Override
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        @Implementation
        @Override
        protected void finish() {
            Activity host = getParent();
            if (host != null) {
                host.finishFromChild(realActivity);
            } else {
                super.finish();
            }
        }
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Tab {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends Tab {
    }

    /**
     * A tab asks for a result through its host (startActivityFromChild); the system records the
     * tab's embedded id as the one to answer (Robolectric records no one on this path).
     */
    @Implements(Instrumentation.class)
    public static class Requests extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            if (target != null && target != who && ReflectionHelpers.getField(target, "mParent") == who) {
                String tab = ReflectionHelpers.getField(target, "mEmbeddedID");
                return super.execStartActivity(who, contextThread, token, tab, intent, requestCode, options);
            }
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    /** Asks the package manager a question Robolectric does not answer: no tab is an SDK sandbox activity. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
