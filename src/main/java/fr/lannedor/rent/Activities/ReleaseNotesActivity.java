/*
 * Reads the release notes from the app's XML resources into ReleaseNote objects, shows them in a
 * list, and stores the installed versionCode in the default shared preferences under
 * "app_version_code". parseReleaseNotes walks the pull parser once. The text of the latest TEXT
 * event is assigned to a note's title, version, date or item when the matching end tag arrives.
 * Each note's items end up as a two-element list, features first, then bugs.
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.adapter.NotesAdapter;
import fr.lannedor.rent.model.ReleaseNote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReleaseNotesActivity extends Activity {
    private static final String TAG = ReleaseNotesActivity.class.getName();

    private List<ReleaseNote> releaseNotes;
    private AppLogger logger;

    /**
     * Intent that opens this screen; it needs no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ReleaseNotesActivity.class);
    }

    /**
     * Builds releaseNotes from scratch. A parse or IO error is printed, and the notes completed
     * before it are kept.
     */
    private void parseReleaseNotes() {
        releaseNotes = new ArrayList<>();
        XmlResourceParser parser = getResources().getXml(R.xml.release_notes);
        try {
            String tagName = null;

            int eventType = parser.getEventType();
            ReleaseNote note = null;
            List<List<String>> notes = null;
            List<String> features = null;
            List<String> bugs = null;
            String text = null;
            String itemType = null;
            // The loop tests the parser's current event, while eventType is advanced by next() at
            // the end of each pass, so both track the same event.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events; only the START_TAG and END_TAG branches read
                // tagName.
                tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // A note start tag is matched case-sensitively, but the other tags ignore
                        // case. A new note resets its feature, bug and notes lists.
                        if (tagName.equals(ReleaseNote.TAG_NOTE)) {
                            note = new ReleaseNote();
                            notes = new ArrayList<>();
                            bugs = new ArrayList<>();
                            features = new ArrayList<>();
                        }
                        if (tagName.equalsIgnoreCase(ReleaseNote.TAG_ITEM)) {
                            // The item's type is the value of its first attribute, whatever its
                            // name.
                            itemType = parser.getAttributeValue(0);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // text keeps the latest text event. An end tag picks up the text read just
                        // before it, for example the body of <title>.
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagName.equalsIgnoreCase(ReleaseNote.TAG_TITLE)) {
                            note.setTitle(text);
                        }
                        if (tagName.equalsIgnoreCase(ReleaseNote.TAG_VERSION)) {
                            note.setVersion(text);
                        }
                        if (tagName.equalsIgnoreCase(ReleaseNote.TAG_DATE)) {
                            note.setDate(text);
                        }
                        if (tagName.equalsIgnoreCase(ReleaseNote.TAG_ITEM)) {
                            // Items whose type is neither "bug" nor "feature" are dropped.
                            if (itemType.equals("bug")) {
                                bugs.add(text);
                            } else {
                                if (itemType.equals("feature")) {
                                    features.add(text);
                                }
                            }
                        }
                        // Closing a note stores features at index 0 and bugs at index 1, then adds
                        // the note.
                        if (tagName.equalsIgnoreCase(ReleaseNote.TAG_NOTE)) {
                            notes.add(features);
                            notes.add(bugs);
                            note.setNotes(notes);
                            releaseNotes.add(note);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The parser is closed whether parsing succeeded or failed.
            parser.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.releasesnotes);
        logger = AppLogger.getInstance();
        ((TextView) findViewById(R.id.title)).setText(R.string.release_note);
        parseReleaseNotes();
        // Parsing runs on the main thread before the adapter is built.
        NotesAdapter adapter = new NotesAdapter(this, releaseNotes);
        ListView list = (ListView) findViewById(R.id.list_release_notes);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        int version = 0;
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version = pi.versionCode;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes the version code asynchronously without blocking onCreate.
        sharedPref.edit().putInt("app_version_code", version).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the logger if it is null, so the display event below can be logged.
        if (logger == null) {
            logger = AppLogger.getInstance();
        }
        logger.logDisplay(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Layout, "releasesnotes");
    }
}
