/*
 * Application subclass that holds the session state shared by the app's screens: vehicle,
 * contract, agency, agent, locale and several flags. It also keeps a request log as one string in
 * shared preferences and a lazily built file logger. onCreate starts crash reporting and stores
 * the static application context that the static log helpers, getConnectionType and ErrorCodes
 * depend on. initialize must then be called to reset the session, record the photo directory,
 * create the logger, log device details and start the Stetho debug bridge. Other helpers report
 * connectivity and ping a host through the system ping binary, recording each round-trip time.
 */
package fr.lannedor.rent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.facebook.stetho.Stetho;

import fr.lannedor.rent.Activities.ChoiceActivity;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.LogAppenderConfigurator;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.ReferenceCode;
import fr.lannedor.rent.model.Vehicle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.slf4j.LoggerFactory;

/**
 * Crash reports are sent silently as JSON by HTTP PUT with basic authentication, carrying the
 * listed fields plus the last 2500 lines of the named application log file.
 */
@ReportsCrashes(formUri = "https://backend-host.example/tablette/crashlog.php",
        mode = ReportingInteractionMode.SILENT,
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "YOUR_REPORT_LOGIN",
        formUriBasicAuthPassword = "YOUR_REPORT_PASSWORD",
        applicationLogFile = "EDAcraLogFile.log",
        applicationLogFileLines = 2500,
        customReportContent = {
                ReportField.INSTALLATION_ID,
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.PHONE_MODEL,
                ReportField.PRODUCT,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.USER_IP,
                ReportField.BUILD,
                ReportField.ENVIRONMENT,
                ReportField.FILE_PATH,
                ReportField.INITIAL_CONFIGURATION,
                ReportField.IS_SILENT,
                ReportField.LOGCAT,
                ReportField.SETTINGS_GLOBAL,
                ReportField.SHARED_PREFERENCES,
                ReportField.STACK_TRACE,
                ReportField.APPLICATION_LOG,
                ReportField.REPORT_ID
        }
)

public class MainApplication extends Application {

    // Kept as a string because it is concatenated straight into the ping command line.
    public static final String pingCount = "3";
    //ping server
    public static final String pingCommand = "/system/bin/ping -c";

    // Static, and null until initialize, getLogger or resetLogger creates it; logDeviceInfo writes
    // through it directly.
    private static Logger logger;
    // Set in onCreate. The static helpers and ErrorCodes read it, so they fail if used before
    // onCreate has run.
    public static Context appContext;
    // Backs both the vehicle and the selected-vehicle accessors, so either setter replaces what
    // both getters return.
    private Vehicle vehicle;
    private RentalContract contract;
    private ReferenceCode agency;
    // Static so that the static log helpers can read the agent's society code without an instance.
    private static AgentCredentials currentAgent;
    private String locale;
    private boolean returning;
    private boolean early;
    private final static String photosDirName = "photos";
    private String photosDir;
    private int defaultTimeout;
    private boolean initialized;
    private boolean online;
    private boolean checkUpdate;
    private boolean sendLogFile;
    private boolean pending;
    private boolean synchro;
    public static String androidId;
    // Static for the same reason; a null username is written into log lines as the text null.
    private static String username;

    private final static String tag = MainApplication.class.getSimpleName();
    private final static String className = MainApplication.class.getName();
    private RollingFileAppender<ILoggingEvent> fileAppender;

    /**
     * ajoute simplement la date et l'heure de l'action réalisée
     */
    public static void logCall(String action, String comment) {
        String code = "";
        AgentCredentials agentCredentials = currentAgent;
        if (agentCredentials != null) {
            code = agentCredentials.societyCode;
        }
        // Appends one line of the form
        // timestamp;Call;societyCode;username;action;comment;connectionType, ending in CRLF, to
        // the whole stored log and writes everything back, so the stored string grows with every
        // call. The society code is empty when no agent is set.
        writeLog(readLog() + getTimestamp() + ";Call;" + code + ";" + username +
                ";" + action + ";" + comment + ";" + getConnectionType() + "\r\n");
    }

    /**
     * ajoute la date et l'heure de l'action réalisée avec le mots clés failed
     */
    public static void logFailure(String action, String comment) {
        String code = "";
        AgentCredentials agentCredentials = currentAgent;
        if (agentCredentials != null) {
            code = agentCredentials.societyCode;
        }
        // Same line layout as logCall, with Failed as the second field so that the two kinds can
        // be told apart when the log is split on semicolons.
        writeLog(readLog() + getTimestamp() + ";Failed;" + code + ";" + username +
                ";" + action + ";" + comment + ";" + getConnectionType() + "\r\n");
    }

    /**
     * Lecture du log string présent dans les préférences
     */
    public static String readLog() {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("log", Context.MODE_PRIVATE);
        // Returns the empty string when nothing has been logged yet, so the first append starts a
        // fresh log.
        return sharedPreferences.getString("log", "");
    }

    /**
     * ajoute la date et l'heure de l'action réalisée avec le mots clés response
     */
    public static void logResponse(String name, String answer) {
        String code = "";
        AgentCredentials agentCredentials = currentAgent;
        if (agentCredentials != null) {
            code = agentCredentials.societyCode;
        }
        // Same layout again, with Response as the second field. The answer text is inserted
        // unescaped, so any semicolons it contains become extra field separators.
        writeLog(readLog() + getTimestamp() + ";Response;" + code + ";" + username +
                ";" + name + ";" + answer + ";" + getConnectionType() + "\r\n");
    }

    /**
     * Sauve le string contenant les log dans les préférences
     */
    public static void writeLog(String params) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("log", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("log", params);
        // commit writes to disk before returning, so a readLog that follows sees the new value.
        editor.commit();
    }

    // Scans the ping output line by line. For each line containing time=, it takes the text after
    // those five characters, drops the last three characters, parses the rest as a float and logs
    // it. For example, a line ending in time=12.3 ms yields 12.3. A value without a
    // three-character suffix makes parseFloat throw a NumberFormatException, which pingServer does
    // not catch.
    private void parsePingOutput(String pingOutput, String targetAddress) {
        String[] outputLines = pingOutput.split("\n");
        for (String line : outputLines) {
            if (line.contains("time=")) {
                int timeIndex = line.indexOf("time=");
                String value = line.substring(timeIndex + 5);
                value = value.substring(0, value.length() - 3);
                float fvalue = Float.parseFloat(value);
                Log.i(tag, "Ping: " + targetAddress +
                        " -- value: " + fvalue + " ms");
                AppLogger.getInstance().logServerValue(className, AppLogger.LogCategory.Ping,
                        targetAddress, Float.toString(fvalue));
            }
        }
    }

    public boolean isSendLogFile() {
        return sendLogFile;
    }

    public boolean isCheckUpdate() {
        return checkUpdate;
    }

    public static Context getAppContext() {
        return MainApplication.appContext;
    }

    public static String getConnectionType() {
        // Wi-Fi is checked first, so a device connected to both reports Wifi; any mobile
        // connection is labelled 3G whatever its generation.
        ConnectivityManager connManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // devices without a wifi or mobile radio return no info for that type
        if (mWifi != null && mWifi.isConnected()) {
            return "Wifi";
        } else if (mobile != null && mobile.isConnected()) {
            return "3G";
        } else {
            return "No connection";
        }
    }

    private static String getTimestamp() {
        Calendar cal = Calendar.getInstance();
        // A new formatter is made on each call and uses the device's default time zone, so
        // timestamps are local time to the second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setContract(RentalContract contract) {
        this.contract = contract;
    }

    public void setAgency(ReferenceCode agency) {
        this.agency = agency;
    }

    // Writes the static field, so the agent is the one read by the static log helpers.
    public void setCurrentAgent(AgentCredentials selectedAgent) {
        currentAgent = selectedAgent;
    }

    public void setSelectedVehicle(Vehicle selectedVehicle) {
        this.vehicle = selectedVehicle;
    }

    public void setEarly(boolean early) {
        this.early = early;
    }

    public void setLocale(String selectedLanguage) {
        locale = selectedLanguage;
    }

    public void setCheckUpdate(boolean value) {
        checkUpdate = value;
    }

    public void setSendLogFile(boolean value) {
        sendLogFile = value;
    }

    public void setOnline(boolean value) {
        online = value;
    }

    /**
     * liaison widget returning
     * @param value : etat du widget
     */
    public void setReturning(boolean value) {
        returning = value;
    }

    public void setFileAppender(RollingFileAppender<ILoggingEvent> fileAppender) {
        this.fileAppender = fileAppender;
    }

    public void setSynchro(boolean isActive) {
        this.synchro=isActive;
    }

    /**
     * utilisé dans la page de login, pour les logs
     * @param myUserName : nom de l'utilisateur
     */
    public void setUsername(String myUserName) {
        // Stores into the static field read by the log helpers; until this is called, log lines
        // carry null for the user.
        username = myUserName;
    }

    /**
     * reset les logs
     */
    public void resetLogger() {
        // Stops and detaches every appender, builds a new logger and logs the device details into
        // it again. The logger must already exist, since this first line dereferences it.
        logger.detachAndStopAllAppenders();
        logger = null;
        logger = LogAppenderConfigurator.createLogger(this);
        logDeviceInfo(this);
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public RentalContract getContract() {
        return contract;
    }

    public ReferenceCode getAgency() {
        return agency;
    }

    public AgentCredentials getCurrentAgent() {
        return currentAgent;
    }

    public Logger getLogger() {
        // Lazily creates the logger and writes the device details on first use, if initialize has
        // not already done so.
        if (logger == null) {
            logger = LogAppenderConfigurator.createLogger(this);
            logDeviceInfo(this);
        }
        return logger;
    }

    public Vehicle getSelectedVehicle() {
        return vehicle;
    }

    public String getLocale() {
        return locale;
    }

    public String getPhotosDir() {
        return photosDir;
    }

    public RollingFileAppender<ILoggingEvent> getFileAppender() {
        return fileAppender;
    }

    /**
    * get the screen resolution of the device.
    */
    public String getScreenResolution() {
        DisplayMetrics displaymetrics = getBaseContext().getResources().getDisplayMetrics();
        int imgWidth = displaymetrics.widthPixels;
        int imgHeight =  displaymetrics.heightPixels;
        // Height comes first, so a screen 1280 pixels wide and 800 high gives 800x1280.
        String resolution = String.valueOf(imgHeight) + "x" + String.valueOf(imgWidth);
        return resolution;
    }

    /**
     * récupération de l'identifiant android de l'appareil
     * @return identifiant android s'il y'en a un, sinon chaine vide
     */
    public String getAndroidId () {
        String aid = "";
        try {
            // Any exception from the lookup is swallowed and the empty default is returned.
            aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {

        }
        return aid;
    }

    @Override
    public void onCreate() {
        // Crash reporting starts before anything else, so failures later in startup are captured;
        // appContext is then published for the static helpers.
        super.onCreate();
        //initialize Acra
        ACRA.init(this);
        appContext = getApplicationContext();

    }

    public String getUsername() {
        return username;
    }

    /**
    * getAppVersionName
    * @return the App visible version name
    */
    public String getAppVersionName() {
        // Reads the version name from the installed package's information at run time rather than
        // from AppConfig.
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi.versionName;
    }

    /**
    * liste d'infos de l'appareil et de son état au moment du log
    * @param context : MainApplication.this
    */
    public void logDeviceInfo(Context context){
        // Logs app and device details through the static logger, which must already exist; every
        // caller in this class creates it first. Each line is wrapped by the AppLogger bracket
        // helpers and tagged with the application class name.
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        NetworkInfo network = null;
        String type = null;
        String networkExtras = null;
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Type and extras are filled in only for a connected network. A known but disconnected
        // network still logs both network lines, with null values.
        if (cm != null){
            network = cm.getActiveNetworkInfo();
            if(network!=null && network.isConnected()) {
                type = network.getTypeName();
                networkExtras = network.getExtraInfo();
            }
        }

        TelephonyManager tm =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simState = null;

        // SIM states without a case here leave simState null, which is logged as the text null.
        switch (tm.getSimState()) {
            case TelephonyManager.SIM_STATE_UNKNOWN:
                simState = "UNKNOWN";
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                simState = "ABSENT";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                simState = "PIN_REQUIRED";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                simState = "PUK_REQUIRED";
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simState = "NETWORK_LOCKED";
                break;
            case TelephonyManager.SIM_STATE_READY:
                simState = "READY";
                break;
        }

        // Reads the LOG_VERSION property from the logback context; the cast requires SLF4J to be
        // bound to logback.
        String logVersion = ((LoggerContext)LoggerFactory.getILoggerFactory()).getProperty("LOG_VERSION");

        String applicationVersionCode = "";
        if (pi != null)  applicationVersionCode = pi.versionName;

        logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                AppLogger.openingBracket() + "Application_Version " +
                applicationVersionCode + AppLogger.closingBracket());

        logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                AppLogger.openingBracket() + "Log_Version " +
                logVersion + AppLogger.closingBracket());

        // Without an agency, the Code_FR line is still written, with an empty value.
        if ( getAgency() != null )
            logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                AppLogger.openingBracket() + "Code_FR " +
                getAgency().code + AppLogger.closingBracket());
        else
            logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                    AppLogger.openingBracket() + "Code_FR  " + AppLogger.closingBracket());

         logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
         AppLogger.openingBracket() + "GUID " +
         ChoiceActivity.getDeviceSerial(this) + AppLogger.closingBracket());

        logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                AppLogger.openingBracket() + "Manufacturer " +
                Build.MANUFACTURER + AppLogger.closingBracket());

        logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                AppLogger.openingBracket() + "Model " +
                Build.MODEL + AppLogger.closingBracket());

        logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                AppLogger.openingBracket() + "SIM_State " +
                simState + AppLogger.closingBracket());

        if(network != null) {
            logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                    AppLogger.openingBracket() + "Network_Type " +
                    type + AppLogger.closingBracket());

            logger.info(AppLogger.bracket(getAppContext().getClass().getName()) +
                    AppLogger.openingBracket() + "Network_Name " +
                    networkExtras + AppLogger.closingBracket());
        }
    }

    public void configureReporting() {
        // Starts the Stetho debug bridge with the default dump plugins and WebKit inspector
        // modules.
        Stetho.InitializerBuilder builder = Stetho.newInitializerBuilder(this);
        builder.enableDumpapp(Stetho.defaultDumperPluginsProvider(this));
        builder.enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this));
        Stetho.initialize(builder.build());
    }

    public void initialize() {

        // Resets the session to its starting values. The locale comes from the language_locale
        // string resource for the device's current configuration.
        locale = getBaseContext().getResources().getString(R.string.language_locale);

        returning = false;
        early = false;
        synchro = false;
        initialized = true;
        checkUpdate = false;

        contract = null;
        // Clears the static agent, so log lines written afterwards carry an empty society code.
        currentAgent = null;
        agency = null;

        defaultTimeout = 999;

        androidId = getAndroidId();

        PreferenceManager.getDefaultSharedPreferences(this);

        //save the photo directory in the current environment
        photosDir = getDir(photosDirName, MODE_PRIVATE).getAbsolutePath();

        // Guarded so that a second initialize keeps the existing logger and does not repeat the
        // device details.
        if (logger == null) {
            logger = LogAppenderConfigurator.createLogger(this);
            logDeviceInfo(this);
        }

        configureReporting();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // True only when an active network exists and is connected; unlike getConnectionType, this
        // does not tell Wi-Fi from mobile.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean isEarly() {
        return early;
    }

    public boolean isOnline() {
        return online;
    }

    // Runs the system ping three times against url and waits for the process to exit. It then
    // reads all of the process's standard output, records each round-trip time through
    // parsePingOutput and returns true only for exit code 0. Interrupted waits and I/O failures
    // print the stack trace and return false.
    public Boolean pingServer(String url) {
        Runtime runtime = Runtime.getRuntime();
        Process program = null;
        try {
            // exec splits this single string on whitespace, so url must not contain spaces.
            program = runtime.exec(pingCommand + " " + pingCount + " " + url);
            int exitCode = program.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(program.getInputStream()));
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            int read;
            while((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            parsePingOutput(output.toString(), url);
            return (exitCode == 0) ? true : false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the process's streams, the reader's one included.
            if (program != null) {
                // destroy runs on every path, including after a successful read.
                program.destroy();
            }
        }
    }

    public boolean isReturning() {
        return returning;
    }

    public boolean isSynchro() {
        return synchro;
    }
}
