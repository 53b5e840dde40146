/*
 * Maps numeric error codes to user-facing messages built from localized string resources. The
 * codes fall into groups: HTTP status placeholders, connection errors in the 50s and 60s, server
 * errors in the 70s, request failures from 101 to 114, and parsing or device errors from 151 to
 * 155. getErrorMessage picks a resource prefix for the group and appends the code, sometimes with
 * a request name. The resources are fetched once when the class loads, through the application
 * context held by MainApplication.
 */
package fr.lannedor.rent;

import android.content.res.Resources;

public class ErrorCodes {

    //taking getResources string strategy
    private static MainApplication currentApp = (MainApplication)MainApplication.getAppContext();
    /**
     * These static initializers run when the class is first used. MainApplication.onCreate must
     * already have stored appContext; otherwise currentApp is null, this line throws and class
     * initialization fails.
     */
    private static Resources resources = currentApp.getResources();


    /**
     * Zero means success and yields an empty message.
     */
    public static final int NO_ERROR = 0;
    /**
     * The four HTTP status codes have no message of their own: their cases keep the empty default.
     */
    public static final int HTTP_STATUS_200 = 200;
    public static final int HTTP_STATUS_300 = 300;
    public static final int HTTP_STATUS_400 = 400;
    public static final int HTTP_STATUS_500 = 500;
    /**
     * The connection codes share one resource prefix and differ only in the appended number.
     */
    public static final int CONNECTION_ERROR_50 = 50;
    public static final int CONNECTION_ERROR_51 = 51;
    public static final int CONNECTION_ERROR_60 = 60;
    public static final int CONNECTION_ERROR_61 = 61;
    public static final int CONNECTION_ERROR_63 = 63;

    public static final int SERVER_ERROR = 70;
    public static final int SERVER_ERROR_71 = 71;
    public static final int SERVER_ERROR_72 = 72;
    public static final int SERVER_ERROR_73 = 73;
    public static final int SERVER_ERROR_74 = 74;
    public static final int SERVER_ERROR_75 = 75;

    /**
     * The parsing codes are numerically above the request codes but are declared first; 155, for
     * unsupported devices, is declared among the request codes.
     */
    public static final int PARSING_GET_URL_ERROR = 151;
    public static final int PARSING_GET_TOKEN_ERROR = 152;
    public static final int PARSING_AUTHENTICATION_ERROR = 153;
    public static final int PARSING_NOTIFICATION_ERROR = 154;

    public static final int GET_URL_ERROR = 101;
    public static final int GET_TOKEN_ERROR = 102;
    public static final int AUTHENTICATION_ERROR = 103;
    public static final int DEVICE_NOT_SUPPORTED_ERROR = 155;
    public static final int NOTIFICATION_ERROR = 104;
    public static final int VEHICLE_ERROR = 105;
    public static final int CONTRACT_ERROR = 106;
    public static final int DEPARTURE_ERROR = 107;
    public static final int RETURN_ERROR = 108;
    public static final int IMAGE_ERROR = 109;
    public static final int PHOTOS_ERROR = 110;
    public static final int EDSC_ERROR = 111;
    public static final int UPLOAD_ERROR = 112;
    public static final int UPDATE_ERROR = 113;
    public static final int UPGRADE_ERROR = 114;

    /**
     * Builds the message with a switch on the code; any code without a case, and each HTTP code,
     * returns the empty string. Connection codes append a space and the number, while server and
     * request codes mostly append a colon, an abbreviated request name and the number. For
     * example, 71 gives the server_error text followed by ": 71", and 106 gives that text followed
     * by ": Contrats 106".
     */
    public static String getErrorMessage(int errorCode) {
        String errorMessage = "";
        
        switch (errorCode) {
            case NO_ERROR:
            	errorMessage = "";
            	break;
            case HTTP_STATUS_200:
            	break;
            case HTTP_STATUS_300:
                break;
            case HTTP_STATUS_400:
                break;
            case HTTP_STATUS_500:
                break;
            case CONNECTION_ERROR_50:
                errorMessage = resources.getString(R.string.connection_error) + " 50";
                break;
            case CONNECTION_ERROR_51:
                errorMessage = resources.getString(R.string.connection_error) + " 51";
                break;
            case CONNECTION_ERROR_60:
                errorMessage = resources.getString(R.string.connection_error) + " 60";
                break;
            case CONNECTION_ERROR_61:
                errorMessage = resources.getString(R.string.connection_error) + " 61";
                break;
            case CONNECTION_ERROR_63:
                errorMessage = resources.getString(R.string.connection_error) + " 63";
                break;

            // Among the codes that have a message, 70 is the only one shown without its number.
            case SERVER_ERROR:
                errorMessage = resources.getString(R.string.server_error);
                break;
            case SERVER_ERROR_71:
                errorMessage = resources.getString(R.string.server_error) + ": 71";
                break;
            case SERVER_ERROR_72:
                errorMessage = resources.getString(R.string.server_error) + ": 72";
                break;
            case SERVER_ERROR_73:
                errorMessage = resources.getString(R.string.server_error) + ": 73";
                break;
            case SERVER_ERROR_74:
                errorMessage = resources.getString(R.string.server_error) + ": 74";
                break;
            case SERVER_ERROR_75:
                errorMessage = resources.getString(R.string.server_error) + ": 75";
                break;

            case PARSING_GET_URL_ERROR:
                errorMessage = resources.getString(R.string.parsing_error) + ": GetUrl 151";
                break;
            case PARSING_GET_TOKEN_ERROR:
                errorMessage = resources.getString(R.string.parsing_error) + ": GetJeton 152";
                break;
            case PARSING_AUTHENTICATION_ERROR:
                errorMessage = resources.getString(R.string.parsing_error) + ": Authentification 153";
                break;
            case PARSING_NOTIFICATION_ERROR:
                errorMessage = resources.getString(R.string.parsing_error) + ": Notification 154";
                break;
            // Unlike the other codes in the 150s, 155 uses its own resource and a space instead of
            // a colon.
            case DEVICE_NOT_SUPPORTED_ERROR:
                errorMessage = resources.getString(R.string.device_not_supported_error) + " 155";
                break;

            case GET_URL_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": GetUrl 101";
                break;
            case GET_TOKEN_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": GetJet. 102";
                break;
            // 103 also has its own resource and no colon, like the connection codes.
            case AUTHENTICATION_ERROR:
                errorMessage = resources.getString(R.string.authentication_error) + " 103";
                break;
            case NOTIFICATION_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Notif. 104";
                break;
            case VEHICLE_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Vehic. 105";
                break;
            case CONTRACT_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Contrats 106";
                break;
            case DEPARTURE_ERROR:
                // The escape is an e with an acute accent, so the word shows with its accented
                // French spelling.
                errorMessage = resources.getString(R.string.server_error) + ": D\u00e9part 107";
                break;
            case RETURN_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Retour 108";
                break;
            case IMAGE_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Image 109";
                break;
            case PHOTOS_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Photos 110";
                break;
            case EDSC_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": EDSC 111";
                break;
            case UPLOAD_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Upload 112";
                break;
            case UPDATE_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Update 113";
                break;
            case UPGRADE_ERROR:
                errorMessage = resources.getString(R.string.server_error) + ": Upgrade 114";
                break;
        }
        return errorMessage;
    }

}
