/*
 * Uploads one log file to a fixed HTTPS endpoint as a multipart POST and records the outcome. As
 * an AsyncTask, onPreExecute runs first and fills the fields that doInBackground needs.
 * doInBackground pings a fixed address, then picks the rolled file for a positive logId or the
 * active file otherwise, and sends it with device and version fields. It returns the body of a 200
 * response, "nok" when the file is missing, or null otherwise. onPostExecute parses the XML
 * status: on success it updates the entry, may roll the active file over, and broadcasts
 * SUBMIT_DONE. On failure it sets the entry's flag to true and rolls over only a file that grew
 * too large.
 */
package fr.lannedor.rent.Log;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.util.LogPathHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LogFileUploader extends AsyncTask<Void, Void, String> {

    private static final String TAG = LogFileUploader.class.getSimpleName();
    private static final String CLASS_NAME = LogFileUploader.class.getName();

    /**
     * 1000 × 1024 = 1,024,000 bytes. After a failed upload the active file is rolled over only
     * when it is longer than this, which is well below the 10 MB at which the appender rolls by
     * itself.
     */
    private static final int MAX_FILE_SIZE = 1000 * 1024;
    Context context;
    /**
     * Set by the constructor: a value above 0 selects the rolled file with that index, and 0 or
     * below selects the active file.
     */
    int logId = -1;
    LoggerContext loggerContext;
    Boolean isDailyLog = false;
    MainApplication application;
    SharedPreferences preferences;
    Boolean isServerReachable = false;
    String logVersion, logDirectory, extension, fileName, agencyCode, guid;
    DatabaseHelper database;
    int responseCode = -1;
    String responseBody;
    AppLogger logger;
    Boolean isManuallyRequested = false;
    private static final String STATUS_TAG = "status";
    //--------------------------------------------------------------------------------------------------

    public LogFileUploader(Context context, int idLogToSend, String agencyCode, String guid, DatabaseHelper db, Boolean isManuallyRequested) {

        // Only stores the arguments; the context-derived fields are filled later in onPreExecute,
        // so none of them may be used before the task is executed.
        this.context = context;
        database = db;
        this.agencyCode = agencyCode;
        this.guid = guid;
        logId = idLogToSend;
        this.isManuallyRequested = isManuallyRequested;
    }
    //--------------------------------------------------------------------------------------------------

    private void sendSubmitDoneBroadcast() {

        // Sent only after a successful upload; receivers match on this action string.
        Intent intent = new Intent("fr.lannedor.rent.SUBMIT_DONE");
        context.sendBroadcast(intent);
    }
    //--------------------------------------------------------------------------------------------------

    private Boolean parseResponse(String response) {
        // Starts empty, so a response with no text leaves it as "" and the method returns false.
        String statusText = "";
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();

            // statusText ends as the text of the last TEXT event read, and a start tag named
            // status clears it. For example, "<status>OK</status>" at the end of the document
            // leaves "OK". A parse error stops the loop and keeps whatever text was read so far.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                // getName() is null on non-tag events, but it is only compared in the START_TAG
                // case, where a tag name is present.
                String elementName = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (elementName.equals(STATUS_TAG)) {
                            statusText = "";
                        }
                        break;
                    case XmlPullParser.TEXT:
                        statusText = xpp.getText();
                        break;
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (statusText.equals(LogFileEntry.STATUS_OK)) {
            return true;

        } else if (statusText.equals(LogFileEntry.STATUS_FOLDER_ERROR)) {

            // type is null, but type.Error is a static enum constant resolved through the declared
            // type, so no NullPointerException occurs; the same pattern recurs below.
            AppLogger.LogCategory type = null;
            logger.logError(CLASS_NAME, type.Error, AppLogger.ErrorType.FOLDER_ERROR);
            return false;

        } else if (statusText.equals(LogFileEntry.STATUS_UPLOAD_ERROR)) {

            AppLogger.LogCategory type = null;
            logger.logError(CLASS_NAME, type.Error, AppLogger.ErrorType.UPLOAD_ERROR_OTHER);
            return false;
        }

        // Any other text, including "" after a parse error, counts as failure without logging.
        return false;
    }
    //--------------------------------------------------------------------------------------------------

    private void clearPendingLogs() {
        database.shiftLogUploads();
    }
    //--------------------------------------------------------------------------------------------------

    private void markLogUploaded(int idLogSendOk, Boolean needToUpload) {
        // Stores the flag under id + 1, e.g. logId -1 maps to entry 0 and rolled file 2 maps to
        // entry 3.
        database.setLogUpload(idLogSendOk + 1, needToUpload);
    }
    //--------------------------------------------------------------------------------------------------

    private void rolloverIfTooLarge(int filesNotSend) {

        // Rebuilds the active file name exactly as LogAppenderConfigurator sets it; the
        // filesNotSend argument is only logged.
        String curFileName = logDirectory + fileName + "V" + logVersion + extension;
        File currentLogFile = new File(curFileName);
        Log.i(TAG, "Filesize: " + currentLogFile.length());

        // File.length() returns 0 for a missing file, so nothing rolls over then. Rolling the
        // appender, shifting the pending flags and resetting the logger happen in the same order
        // as after a successful daily upload.
        if (currentLogFile.length() > MAX_FILE_SIZE) {
            application.getFileAppender().rollover();
            clearPendingLogs();
            application.resetLogger();
            Log.d(TAG, "filesNotSend: " + filesNotSend);
        }
    }
    //--------------------------------------------------------------------------------------------------

    @Override
    protected String doInBackground(Void... params) {

        // A single ping to a fixed address stands for server reachability; when it fails, no HTTP
        // request is made.
        isServerReachable = pingServer("8.8.4.4");
        if (isServerReachable) {

            String urlPath = "https://upload.example/tablette/tablette/upload.php";
            Log.d(TAG, urlPath);
            Log.d(TAG, "start - logFileNotSend id: " + logId);

            // Création du nom du fichier.
            String completeFileName = "";
            // For example, logId 2 gives fileName + "V" + logVersion + ".2" + extension, which
            // matches the appender's rolled-file pattern when ROLLING_TEMPLATE yields just the
            // index.
            if (logId > 0) {
                // Fichiers qui n'ont pas pu être transférés.
                completeFileName = fileName + "V" + logVersion + "." + logId + extension;
                isDailyLog = false;
            } else {
                // Fichier du jour
                completeFileName = fileName + "V" + logVersion + extension;
                isDailyLog = true;
            }

            Log.d(TAG, "completeFileName: " + completeFileName);


            String uploadType = AppLogger.appCode;
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;

            String versionCode = "null";
            String version = "null";

            // Both version fields stay the text "null" when the package lookup fails, and they are
            // sent that way.
            PackageInfo packageInfo = null;

            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (packageInfo != null) {
                version = packageInfo.versionName;
                versionCode = Integer.toString(packageInfo.versionCode);
            }

            // This loads the file that we want to upload:
            File file = new File(logDirectory + completeFileName);

            // "nok" is not null, so onPostExecute parses it, finds no OK status and takes the
            // failure path.
            if (!file.isFile()) {

                Log.e("uploadFile", "Source File Does not exist");
                return "nok";
            }

            FileInputStream fileInputStream = null;
            HttpURLConnection connection = null;
            try {

                fileInputStream = new FileInputStream(file);

                connection = (HttpURLConnection) new URL(urlPath).openConnection();

                connection.setDoInput(true);// Allow Inputs
                connection.setDoOutput(true);// Allow Outputs
                connection.setUseCaches(false);// Don't use a cached Copy
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");

                // The boundary "*****" here must match every "--*****" delimiter written below;
                // the last delimiter ends with "--" to close the body.
                connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data;boundary=" + "*****");
                connection.setRequestProperty("Filedata", fileName);

                // Opening the output stream connects and sends the request headers, so every
                // request property must be set before this line.
                DataOutputStream dStream = new DataOutputStream(connection.getOutputStream());

                // Each text field is a part whose header is followed by a blank line and then the
                // value.
                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"AppVersionCode\";"
                        + "\r\n\r\n"
                        + versionCode
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"AppVersionName\";"
                        + "\r\n\r\n"
                        + version
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"LogVersion\";"
                        + "\r\n\r\n"
                        + logVersion
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"Type\";"
                        + "\r\n\r\n"
                        + uploadType
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"AgencyCode\";"
                        + "\r\n\r\n"
                        + agencyCode
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"GUID\";"
                        + "\r\n\r\n"
                        + guid
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"Manufacturer\";"
                        + "\r\n\r\n"
                        + manufacturer
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"Model\";"
                        + "\r\n\r\n"
                        + model
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                // Filename carries the full name with version and index, while the filename in the
                // Filedata part below is only the base fileName.
                dStream.writeBytes("Content-Disposition: form-data; name=\"Filename\";"
                        + "\r\n\r\n"
                        + completeFileName
                        + "\r\n");

                dStream.writeBytes("--" + "*****" + "\r\n");
                dStream.writeBytes("Content-Disposition: form-data; name=\"Filedata\"; filename=\""
                        + fileName + "\"\r\n");

                dStream.writeBytes("\r\n");

                // Copies in chunks of at most 1 MiB, sized from available(), writing the bytes each
                // read returned. The loop ends when read returns -1 at end of file, or returns 0
                // once available() reaches 0.
                int maxBufferSize = 1024 * 1024;
                int bytesAvailable = fileInputStream.available();
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                while (bytesRead > 0) {
                    dStream.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                dStream.writeBytes("\r\n");

                dStream.writeBytes("--" + "*****" + "--" + "\r\n");

                // getResponseCode() completes the request and waits for the server, so the whole
                // body must be written before this call.
                responseCode = connection.getResponseCode();
                String responseMsg = connection.getResponseMessage();

                AppLogger.LogCategory type = null;
                logger.logBackgroundResponse(CLASS_NAME, type.Background, AppLogger.BackgroundPhase.ServerResponse, String.valueOf(responseCode));

                Log.i("uploadFile", "HTTP Response is : " + responseMsg + ": " + responseCode);

                // Any other code leaves responseBody null, which onPostExecute reports as a
                // network error.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream responseStream = connection.getInputStream();
                    InputStreamReader is = new InputStreamReader(responseStream);
                    BufferedReader br = new BufferedReader(is);

                    // Lines are joined with their line breaks removed before parsing.
                    responseBody = "";
                    String responseString;

                    while ((responseString = br.readLine()) != null) {
                        Log.d(TAG, responseString);
                        responseBody += responseString;
                    }
                    br.close();
                }

                // Close streams.
                fileInputStream.close();
                dStream.flush();
                dStream.close();

            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Upload file to server", "Exception : " + ex.getMessage(), ex);
            } finally {
                // Releases the file and the connection when an exception skipped their close.
                try {
                    if (fileInputStream != null) fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) connection.disconnect();
            }
            return responseBody;

        } else {
            // L'appareil ne peut pas atteindre le réseau.
            AppLogger.LogCategory type = null;
            // Logs a server error here; because responseBody is still null, onPostExecute then
            // logs NETWORK_ERROR as well.
            logger.logError(CLASS_NAME, type.Error, AppLogger.ErrorType.UPLOAD_ERROR_SERVER);
            return responseBody;
        }
    }


    //----------------------------------
    public Boolean pingServer(String server) {

        Runtime runtime = Runtime.getRuntime();
        Process mIpAddrProcess = null;

        try {
            // Runs the device's ping binary for one packet; waitFor blocks the background thread
            // until the process exits.
            mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + server);
            int mExitValue = mIpAddrProcess.waitFor();

            BufferedReader br = new BufferedReader(new InputStreamReader(mIpAddrProcess.getInputStream()));
            char[] buf = new char[4096];
            StringBuffer sb = new StringBuffer();
            int n;

            // The output is read only to drain it; the result depends only on the exit code.
            while ((n = br.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            br.close();

            // Exit code 0 means a reply arrived; any other code, an interrupt or an I/O error all
            // give false.
            return mExitValue == 0;

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the process's streams, the reader's one included.
            if (mIpAddrProcess != null) mIpAddrProcess.destroy();
        }

        return false;
    }
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onPostExecute(final String strResponse) {

        super.onPostExecute(strResponse);

        AppLogger.LogCategory type = null;
        logger.logBackgroundPhase(CLASS_NAME, type.Background, AppLogger.BackgroundPhase.PostExecute);

        // The time is saved whatever the outcome, and the send flag is cleared before the result
        // is examined.
        preferences.edit().putLong(LogAppenderConfigurator.LAST_TIME_LOG_FILE_SEND, System.currentTimeMillis()).apply();
        application.setSendLogFile(false);

        if (strResponse != null) {

            // Lecture de la réponse du serveur.
            Boolean isLogFileUploaded = parseResponse(strResponse);
            Log.d(TAG, "isLogFileUploaded ? " + isLogFileUploaded);

            if (isLogFileUploaded) {

                Log.d(TAG, "isDailyLogFile ? " + isDailyLog);

                // Only an automatic upload of the active file starts a fresh file: the uploaded
                // content rolls into a numbered file, the pending flags shift and the logger is
                // reset. A manual upload or a rolled-file upload just clears the entry's flag.
                if (isDailyLog == true && isManuallyRequested == false) {

                    markLogUploaded(logId, false);
                    application.getFileAppender().rollover();
                    clearPendingLogs();
                    application.resetLogger();

                } else {

                    markLogUploaded(logId, false);
                }

                sendSubmitDoneBroadcast();

            } else {

                // Failure sets the entry's flag back to true; the active file is rolled over only
                // if it has passed MAX_FILE_SIZE.
                logger.logError(CLASS_NAME, type.Error, AppLogger.ErrorType.UPLOAD_ERROR_SERVER);
                markLogUploaded(logId, true);
                rolloverIfTooLarge(logId);
            }

        } else {

            // null covers an unreachable server, a non-200 answer and any exception during the
            // upload.
            logger.logError(CLASS_NAME, type.Error, AppLogger.ErrorType.NETWORK_ERROR);
            markLogUploaded(logId, true);
            rolloverIfTooLarge(logId);
        }
    }
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // Runs on the main thread before doInBackground, as AsyncTask guarantees; every field set
        // here is read by doInBackground or onPostExecute, so this method has to run first.
        application = ((MainApplication) context.getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reads the same three properties LogAppenderConfigurator uses, so the file names built
        // here match the appender's.
        logVersion = loggerContext.getProperty("LOG_VERSION");
        logDirectory = LogPathHelper.getLogDirectory(context);
        extension = loggerContext.getProperty("EXTENSION");
        fileName = loggerContext.getProperty("FILE_NAME");

        logger = AppLogger.getInstance();
        AppLogger.LogCategory type = null;
        logger.logBackgroundPhase(CLASS_NAME, type.Background, AppLogger.BackgroundPhase.PreExecute);
    }
}
//-------------------------------------------------------------------------------------------------------
