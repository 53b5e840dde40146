package fr.lannedor.rent.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Host: tabs as a device runs them. Robolectric's own shadows keep a tab host's specs in a list,
 * start no tab activity, give a TabActivity a detached TabHost and let a tab's finish() end only
 * itself. The empty shadows here put the framework's TabHost and TabActivity code back; Children
 * plays LocalActivityManager (whose own code needs a system ActivityThread): each tab's activity
 * starts inside its host, with it as parent, and pauses and resumes as the tab and the host do;
 * its state is saved with the host's, and a host created again starts it again from that state.
 * Registered for every test in robolectric.properties.
 */
public final class RealTabs {

    private RealTabs() {
    }

    /** A tab's finish() ends its host, as the framework's Activity.finish does for a child. */
    @Implements(Activity.class)
    public static class Child extends ShadowManagedDialogs {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void finish() {
            if (getParent() != null) {
                getParent().finishFromChild(activity);
            } else {
                super.finish();
            }
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends Child {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Children {
        @RealObject
        private LocalActivityManager manager;
        private final Map<String, ActivityController<Activity>> tabs = new HashMap<>();
        private final Map<String, Boolean> resumed = new HashMap<>();
        private String current;
        private boolean hostResumed;
        private Bundle saved;

        private void show(String id, boolean resume) {
            if (resume && !resumed.get(id)) {
                tabs.get(id).resume().postResume();
            } else if (!resume && resumed.get(id)) {
                tabs.get(id).pause();
            }
            resumed.put(id, resume);
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            if (current != null && !current.equals(id)) {
                show(current, false);
            }
            if (!tabs.containsKey(id)) {
                ActivityController<Activity> tab = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                Activity parent = ReflectionHelpers.getField(manager, "mParent");
                ReflectionHelpers.setField(Activity.class, tab.get(), "mParent", parent);
                ReflectionHelpers.setField(Activity.class, tab.get(), "mEmbeddedID", id);
                Shadows.shadowOf(tab.get()).setParent(parent);
                Bundle state = saved == null ? null : saved.getBundle(id);
                tab.create(state).start();
                if (state != null) {
                    tab.restoreInstanceState(state);
                }
                tabs.put(id, tab.postCreate(state));
                resumed.put(id, false);
            }
            current = id;
            show(id, hostResumed);
            return tabs.get(id).get().getWindow();
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
            saved = state;
        }

        @Implementation
        protected Bundle saveInstanceState() {
            Bundle state = new Bundle();
            for (Map.Entry<String, ActivityController<Activity>> tab : tabs.entrySet()) {
                Bundle child = new Bundle();
                tab.getValue().saveInstanceState(child);
                state.putBundle(tab.getKey(), child);
            }
            return state;
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : tabs.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return tabs.containsKey(id) ? tabs.get(id).get() : null;
        }

        @Implementation
        protected void dispatchResume() {
            hostResumed = true;
            if (current != null) {
                show(current, true);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            hostResumed = false;
            if (current != null) {
                show(current, false);
            }
        }
    }
}
