/*
 * Carries the XML reply of the APK release check, rooted at GetApkRelease, as four strings that
 * Simple XML fills by field and callers read through getters. The same four elements appear in
 * UpdateInfo under an Update root.
 */
package fr.lannedor.rent.rest;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "GetApkRelease")
public class ApkReleaseResponse {
    @Element(name = "next_update")
    String nextUpdate;

    /**
     * Optional, so it stays null when the reply omits version; release_note below behaves the same
     * way.
     */
    @Element(name = "version", required = false)
    String nextVersion;

    @Element(name = "release_note", required = false)
    String releaseNote;

    @Element(name = "update")
    String update;

    public String getNextUpdate() {
        return nextUpdate;
    }

    public String getNextVersion() {
        return nextVersion;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public String getUpdate() {
        return update;
    }

    public void setNextUpdate(String nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public void setNextVersion(String nextVersion) {
        this.nextVersion = nextVersion;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public void setUpdate(String update) {
        this.update = update;
    }
}
