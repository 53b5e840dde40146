/*
 * Holds one log file's id and its upload flag, plus the status strings that the upload server
 * returns.
 */
package fr.lannedor.rent.Log;

public class LogFileEntry {

    int id;
    /**
     * A Boolean object, so it can be null as well as true or false.
     */
    Boolean needToUpload;

    // Valeur du champ Status retourné par le serveur après upload d'un fichier :
    public static final String STATUS_OK = "OK";
    public static final String STATUS_UPLOAD_ERROR = "Upload error";
    public static final String STATUS_FOLDER_ERROR = "Folder error";

    //----------------------------------------------------------------------------------------------
    LogFileEntry(int id, Boolean needToUpload) {

        // The constructor is package-private, so only code in this package can create entries.
        this.id = id;
        this.needToUpload = needToUpload;
    }
    //----------------------------------------------------------------------------------------------

    public int getId() {
        return id;
    }
    //----------------------------------------------------------------------------------------------

    public Boolean getNeedToUpload() {
        return needToUpload;
    }
    //----------------------------------------------------------------------------------------------

    public void setId(int id) {
        this.id = id;
    }
    //----------------------------------------------------------------------------------------------

    public void setNeedToUpload(Boolean needToUpload) {
        this.needToUpload = needToUpload;
    }
    //----------------------------------------------------------------------------------------------
}
