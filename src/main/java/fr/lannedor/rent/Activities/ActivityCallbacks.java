/*
 * Lets a caller restore saved activity state and obtain a Context.
 */
package fr.lannedor.rent.Activities;

import android.content.Context;
import android.os.Bundle;

public interface ActivityCallbacks {
    public void restoreState(Bundle savedInstanceState);
    public Context getContext();
}
