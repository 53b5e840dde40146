package fr.lannedor.rent.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Host: the device's media store, which the host has not. The app scans the camera's target file
 * through it when it starts the camera (a scan here hands back the file's own Uri, so the camera
 * writes where the app said), and asks it for the newest picture after a shot: it holds the
 * pictures a test puts in it (none unless told), and a delete removes one.
 */
public final class Gallery extends ContentProvider {

    private static SQLiteDatabase pictures;

    public static void install() {
        pictures = SQLiteDatabase.create(null);
        pictures.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, date_added INTEGER)");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** A picture added to the store at that time (seconds since 1970), as the user's camera does; its id. */
    public static String picture(long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        return Long.toString(pictures.insert("images", null, values));
    }

    public static boolean holds(String id) {
        return android.database.DatabaseUtils.queryNumEntries(pictures, "images", "_id=?", new String[]{id}) == 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return pictures.query("images", projection, selection, args, null, null, order);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return pictures.delete("images", "_id=?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
