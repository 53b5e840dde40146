/*
 * Holds one release note, meaning a version, title, date and a list of note rows where each row is
 * itself a list of strings, along with string constants holding tag names such as "release_note"
 * and "item".
 */
package fr.lannedor.rent.model;

import java.util.List;

public class ReleaseNote {
    public static final String TAG_RELEASES = "releases_notes";
    public static final String TAG_NOTE = "release_note";
    public static final String TAG_TITLE = "title";
    public static final String TAG_VERSION = "version";
    public static final String TAG_ITEM = "item";
    public static final String TAG_TYPE = "type";
    public static final String TAG_DATE = "date";
    /**
     * Fields are package-private, so code in this package can read and set them without the
     * accessors.
     */
    String version;
    String date;
    List<List<String>> notes;
    String title;

    public ReleaseNote() {
    }

    public String getDate() {
        return date;
    }

    public List<List<String>> getNotes() {
        return notes;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNotes(List<List<String>> notes) {
        this.notes = notes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Package-private; the arguments come in the order version, title, date, notes, which differs
     * from the field order, and the notes list is stored as passed.
     */
    ReleaseNote(String version, String title, String date, List<List<String>> notes) {
        this.version = version;
        this.notes = notes;
        this.title = title;
        this.date = date;
    }

}
