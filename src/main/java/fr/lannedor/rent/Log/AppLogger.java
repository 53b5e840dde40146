/*
 * Builds one-line, bracketed log messages and writes each one at info level through the logger
 * that MainApplication returns from getLogger(). getInstance() hands out one shared instance, and
 * its constructor fetches the application object, so the application context must exist before the
 * first call. Every log method starts with the caller's class name in brackets. Most then add a
 * bracket holding a category and a sub-kind separated by a space, and many add one more bracket
 * with detail values. The enums supply the fixed words for these slots.
 */
package fr.lannedor.rent.Log;

import fr.lannedor.rent.MainApplication;

import org.slf4j.Logger;

public class AppLogger {

    //------------------------Code-Application-------------------------------------------------------
    public static String appCode = "MCEDADA";

    //------------------------Fixed-Strings----------------------------------------------------------
    public static final String SEPARATOR = " ";
    /**
     * SEPARATOR above is a single space. It joins the words inside a bracket and the brackets
     * themselves, so "[A]" and "[B C]" become "[A] [B C]".
     */
    public static final String DELIMITER = "|";

    public static final String APPLICATION_VERSION_LABEL = "Application_Version";
    public static final String LOG_VERSION_LABEL = "Log_Version";
    public static final String CODE_FR_LABEL = "Code_FR";
    public static final String GUID_LABEL = "GUID";
    public static final String MANUFACTURER_LABEL = "Manufacturer";
    public static final String MODEL_LABEL = "Model";
    public static final String SIM_STATE_LABEL = "SIM_State";
    public static final String NETWORK_TYPE_LABEL = "Network_Type";
    public static final String NETWORK_NAME_LABEL = "Network_Name";

    //------------Log-Category-----------------------------------------------------------------------
    public enum LogCategory {
        /**
         * A category is printed by its enum name as the first word of the second bracket, so these
         * constants appear verbatim, case included, in the log file; renaming one changes every
         * line written with it.
         */
        GUI,
        Background,
        Display,
        Ping,
        Error,
        Rollover,
        Network
    }

    //------------Display-Type-----------------------------------------------------------------------
    public enum DisplayType {
        /**
         * Used as the second word by logDisplay and logDialog, e.g. "[Display Layout]".
         */
        Layout,
        Dialog
    }

    //------------Web-Service-Type-------------------------------------------------------------------
    public enum WebServiceType {
        /**
         * Passed to logWebServiceStatus, which prints the constant name as its second word, e.g.
         * "[Network GetJeton] [OK]".
         */
        GetURL, GetJeton, Authentification, Notification, GetUpdate, UploadLog
    }

    //------------Network-Status---------------------------------------------------------------------
    public enum NetworkStatus {

        /**
         * Printed alone in the detail bracket of logWebServiceStatus.
         */
        Start, OK, NotOK, StatusNull, Failure
    }

    //------------Background-Phase-------------------------------------------------------------------
    public enum BackgroundPhase {
        /**
         * LogFileUploader logs PreExecute and PostExecute from its AsyncTask callbacks, and logs
         * ServerResponse together with the HTTP status code.
         */
        PreExecute, PostExecute, ServerResponse
    }

    //------------Event-Type-------------------------------------------------------------------------
    public enum EventType {
        /**
         * Second word for logEvent and the widget-event methods.
         */
        Click, Scroll, TabChanged, TouchTracking, Check, BackButton
    }

    //------------Error-Type-------------------------------------------------------------------------
    public enum ErrorType {
        /**
         * Printed by name in the category bracket of logError and logErrorWithNumber, e.g. "[Error
         * FOLDER_ERROR]".
         */
        NETWORK_ERROR,
        SERVER_ERROR,
        INTERNAL_ERROR,
        NETWORK_ERROR_HTTP,
        NETWORK_ERROR_HTTP2,
        NETWORK_ERROR_HTTP_SOCKET_TIMEOUT,
        SERVER_ERROR_DEFAULT,
        SERVER_ERROR_HTTP1,
        SERVER_ERROR_HTTP2,
        SERVER_ERROR_HTTP3,
        SERVER_ERROR_HTTP4,
        SERVER_ERROR_GETURL,
        SERVER_ERROR_GETJETON,
        SERVER_ERROR_AUTHENTICATION,
        SERVER_ERROR_NOTIFICATION,
        SERVER_ERROR_VEHICLES,
        SERVER_ERROR_CONTRACTS,
        SERVER_ERROR_DOWNLOADPENDING,
        SERVER_ERROR_DOWNLOADPICKEDUP,
        SERVER_ERROR_IMAGE,
        SERVER_ERROR_VEHICLEPHOTOS,
        SERVER_ERROR_VEHICLEBOL,
        SERVER_ERROR_UPLOAD,
        SERVER_ERROR_UPDATE,
        SERVER_ERROR_UPGRADE,
        AUTHENTICATION_STOPPED,
        AUTHENTICATION_ERROR,
        UPLOAD_ERROR_OTHER,
        UPLOAD_ERROR_SERVER,
        DEVICE_NOT_SUPPORTED_ERROR,
        FOLDER_ERROR
    }

    public enum RolloverState {
        /**
         * With one constant, logRollover writes "Completed" as its second word unless it is given
         * null, which string concatenation prints as "null".
         */
        Completed
    }

    //------------------------------------------------------------------------------------
    public static String bracket(Object objToBracket) {
        // Relies on string concatenation, which calls toString() on the argument or prints "null"
        // for null. Enums therefore come out by name, and a null argument yields "[null]" instead
        // of throwing.
        return "[" + objToBracket + "]";
    }

    private static Logger logger;
    /**
     * Holds the shared object created lazily by getInstance; the constructor stays public, so
     * further instances can still be made with new.
     */
    private static AppLogger instance;
    private MainApplication application;
    private String contextName;

    //----------------------------------------------------------------------------------------
    public static AppLogger getInstance() {

        // Creates the instance on the first call only; later calls return the same object, with
        // the application reference captured at that first call.
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }
    //----------------------------------------------------------------------------------------

    public AppLogger() {

        // The cast throws ClassCastException if getAppContext() returns something other than a
        // MainApplication. Every log method dereferences this field, so it must be non-null by the
        // time logging starts.
        application = (MainApplication) MainApplication.getAppContext();
    }
    //----------------------------------------------------------------------------------------

    public void logBackgroundPhase(String className, LogCategory category, BackgroundPhase backgroundPhase) {

        // Example: (CLASS_NAME, Background, PreExecute) writes "[fr.lannedor.rent.Log.LogFileUploader]
        // [Background PreExecute]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + backgroundPhase
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public void logBackgroundResponse(String className, LogCategory category, BackgroundPhase backgroundPhase, String responseCode) {

        // Adds the response code as its own bracket, e.g. (CLASS_NAME, Background, ServerResponse,
        // "200") gives "[fr.lannedor.rent.Log.LogFileUploader] [Background ServerResponse] [200]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + backgroundPhase
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + responseCode
                        + closingBracket()
        );

    }
    //----------------------------------------------------------------------------------------

    public void logWebService(String className, LogCategory category, BackgroundPhase backgroundPhase, String webService, String status) {

        // Same first two brackets as logBackgroundPhase; the detail bracket holds the service name
        // and the status separated by a space, e.g. "[GetURL OK]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + backgroundPhase
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + webService
                        + SEPARATOR
                        + status
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public void logDisplay(String className, LogCategory category, DisplayType displayType, String displayName) {

        // Produces "[Cls] [Display Layout] [name]" style lines, with the display name alone in the
        // last bracket.
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + displayType
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + displayName
                        + closingBracket()
        );
    }

    //----------------------------------------------------------------------------------------
    public void logDialog(String className, LogCategory category, DisplayType displayType, String dialogName, String state) {

        // Like logDisplay, but the detail bracket adds a state after the dialog name, e.g.
        // "[Display Dialog] [confirm open]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + displayType
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + dialogName
                        + SEPARATOR
                        + state
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public void logError(String className, LogCategory category, ErrorType errorType) {

        // Writes at info level like the other methods, not at an error level, so error lines
        // differ from the rest only by their category and ErrorType text.
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + errorType
                        + closingBracket()
        );
    }

    //----------------------------------------------------------------------------------------
    public void logErrorWithNumber(String className, LogCategory category, ErrorType errorType, String errorCode ) {

        // Same as logError with the code appended in its own bracket; the code is passed as text,
        // so a numeric code must be converted by the caller.
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + errorType
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + errorCode
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public void logEvent(String className, LogCategory category, EventType eventType) {

        // Two brackets only, with no widget name: "[Cls] [GUI Click]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + eventType
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public void logWidgetEvent(String className, LogCategory category, EventType eventType, String widgetName) {

        // Adds the widget name as the third bracket.
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + eventType
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + widgetName
                        + closingBracket()
        );

    }
    //----------------------------------------------------------------------------------------

    public void logWidgetEventComment(String className, LogCategory category, EventType eventType, String buttonName, String comment) {

        // The third bracket holds the button name and the free comment separated by a space; the
        // comment is inserted as-is, so any brackets it contains appear unchanged in the line.
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + eventType
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + buttonName
                        + SEPARATOR
                        + comment
                        + closingBracket()
        );

    }
    //----------------------------------------------------------------------------------------

    public void logDialogWidgetEvent(String className, LogCategory category, EventType eventType, String dialogName, String buttonName, String buttonState) {

        // Widest format: the third bracket carries the dialog, button and button state, each
        // separated by a single space.
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + eventType
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + dialogName
                        + SEPARATOR
                        + buttonName
                        + SEPARATOR
                        + buttonState
                        + closingBracket()
        );

    }
    //----------------------------------------------------------------------------------------

    public void logWebServiceStatus(String className, LogCategory category, WebServiceType webServiceType, NetworkStatus networkStatus) {

        // Both the type and the status are enums, so the line holds only constant names.
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + webServiceType
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + networkStatus
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public void logRollover(String className, LogCategory category, RolloverState state) {

        // Two-bracket line such as "[Cls] [Rollover Completed]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + state
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public void logServerValue(String className, LogCategory category, String valueName, String value) {

        // Puts the value's name next to the category and the value alone in the next bracket, e.g.
        // ("Cls", Network, "url", "x") gives "[Cls] [Network url] [x]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + category
                        + SEPARATOR
                        + valueName
                        + closingBracket()
                        + SEPARATOR
                        + openingBracket()
                        + value
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public void logComment(String className, String comment) {

        // Shortest format, with no category; bracket() wraps the comment, so a null comment prints
        // "[null]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + bracket(comment)
        );
    }

    //----------------------------------------------------------------------------------------

    public void logKeyValue(String className, String key, String value) {

        // Key and value share one bracket with no category, e.g. "[Cls] [key value]".
        application.getLogger().info(
                bracket(className)
                        + SEPARATOR
                        + openingBracket()
                        + key
                        + SEPARATOR
                        + value
                        + closingBracket()
        );
    }
    //----------------------------------------------------------------------------------------

    public static String closingBracket() {
        // bracket() uses its own literal characters, so changing this method alone would make
        // lines mix bracket styles.
        return "]";
    }
    //----------------------------------------------------------------------------------------

    public static String openingBracket() {
        return "[";
    }
}
