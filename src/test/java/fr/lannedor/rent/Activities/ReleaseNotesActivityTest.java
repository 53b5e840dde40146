/*
 * Checks that the release notes list fills a recycled row with that row's own note. The texts of
 * row 1 built from scratch must equal the texts of row 1 built into the view first made for row 0.
 */
package fr.lannedor.rent.Activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import fr.lannedor.rent.host.Device;

@RunWith(RobolectricTestRunner.class)
public class ReleaseNotesActivityTest {

    /**
     * Walks the view tree depth first and appends each TextView's text in layout order to the
     * list, which it returns. Views that are neither TextView nor ViewGroup add nothing.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void aRowScrolledInShowsOnlyItsOwnNote() {
        ReleaseNotesActivity notes = Device.launch(ReleaseNotesActivity.createIntent(RuntimeEnvironment.getApplication()));
        ListView list = notes.findViewById(fr.lannedor.rent.R.id.list_release_notes);
        ListAdapter rows = list.getAdapter();
        List<String> second = texts(rows.getView(1, null, list), new ArrayList<>());
        // The row 0 view is handed back as convertView. If the adapter left any text from row 0 in
        // it, the two lists would differ.
        View recycled = rows.getView(0, null, list);
        assertEquals(second, texts(rows.getView(1, recycled, list), new ArrayList<>()));
    }
}
