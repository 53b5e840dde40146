package fr.lannedor.rent.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Host: managed dialogs in a TabActivity as well. Robolectric's own TabActivity shadow is no
 * ShadowManagedDialogs, so showDialog in a tab host fails to cast it; with this one the framework's
 * TabActivity runs (its getTabHost is the layout's tab host, not a stand-in).
 */
@Implements(TabActivity.class)
public class ManagedTabDialogs extends ShadowManagedDialogs {
}
