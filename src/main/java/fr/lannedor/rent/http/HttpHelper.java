/*
 * Talks to the rental back end and uploads the device log file: contracts, vehicles and photo
 * lists are fetched as XML over HTTP GET, and photos are downloaded as raw bytes. Each public
 * getter or saver builds a query URL from the agent's credentials and passes it, with an anonymous
 * ResponseHandler, to fetch or fetchBinary. Those two run one at a time under the class lock, make
 * a fresh OkHttp client per call, share one lazily built RentXmlParser, and map HTTP failures to
 * numeric Result codes. uploadLogFile is the only asynchronous path: it posts a copy of a log file
 * through Retrofit, and its callbacks update preferences, database flags and the logger.
 */
package fr.lannedor.rent.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import fr.lannedor.rent.AppConfig;
import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.Endpoints;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.RentXmlParser;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.rest.ApplicationService;
import fr.lannedor.rent.rest.UploadResponse;
import fr.lannedor.rent.util.LogPathHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Retrofit;
import retrofit.SimpleXmlConverterFactory;


/**
 * Static-only helper; all state lives in the static fields below and is shared by every caller.
 */
public class HttpHelper
{

    /**
     * Outcome of a web call: a numeric code and an optional payload, such as a RentalContract or a
     * photo list when the code is OK.
     */
    public static class Result
    {
        /**
         * General outcome codes; toString only names these four.
         */
        public static final int OK = 0;
        public static final int NETWORK_ERROR = 1;
        public static final int SERVER_ERROR = 2;
        public static final int INTERNAL_ERROR = 3;

        /**
         * Of these, fetch returns CODE_50, CODE_72 and CODE_73, fetchBinary returns CODE_51,
         * CODE_74 and CODE_75, and the image handler returns CODE_63.
         */
        public static final int CODE_50 = 50;
        public static final int CODE_51 = 51;
        public static final int CODE_63 = 63;
        public static final int CODE_71 = 71;
        public static final int CODE_72 = 72;
        public static final int CODE_73 = 73;
        public static final int CODE_74 = 74;
        public static final int CODE_75 = 75;

        /**
         * Among these, the vehicle import handlers return CODE_105, the contract sync returns
         * CODE_106 and the photo list handlers return CODE_110.
         */
        public static final int CODE_101 = 101;
        public static final int CODE_102 = 102;
        public static final int CODE_103 = 103;
        public static final int CODE_104 = 104;
        public static final int CODE_105 = 105;
        public static final int CODE_106 = 106;
        public static final int CODE_107 = 107;
        public static final int CODE_108 = 108;
        public static final int CODE_109 = 109;
        public static final int CODE_110 = 110;

        public static final int CODE_151 = 151;
        public static final int CODE_152 = 152;
        public static final int CODE_153 = 153;
        public static final int CODE_154 = 154;

        /**
         * Shared instances returned by several handlers; their fields are public and non-final, so
         * callers must not modify them, or every later return of the same instance sees the
         * change.
         */
        public static final Result OK_RESULT = new Result(OK);
        public static final Result ERROR_RESULT = new Result(SERVER_ERROR);

        /**
         * One of the constants above; content stays null unless the two-argument constructor was
         * used.
         */
        public int code;
        public Object content;

        public Result(int code)
        {
            this.code = code;
        }

        public Result(int code, Object content)
        {
            this.code = code;
            this.content = content;
        }

        /**
         * Maps only OK, NETWORK_ERROR, SERVER_ERROR and INTERNAL_ERROR to a bracketed label; any
         * other code, such as CODE_73, falls through to the null return.
         */
        public String toString()
        {
            switch (this.code)
            {
                case HttpHelper.Result.NETWORK_ERROR:
                    return "[NETWORK_ERROR]";
                case HttpHelper.Result.SERVER_ERROR:
                    return "[SERVER_ERROR]";
                case HttpHelper.Result.INTERNAL_ERROR:
                    return "[INTERNAL_ERROR]";
                case HttpHelper.Result.OK:
                    return "[OK]";
            }
            return null;
        }
    }

    /**
     * Callback that turns an open response stream into a Result. fetch and fetchBinary close the
     * stream after handle returns, so a handler must finish reading before it returns.
     */
    private static interface ResponseHandler
    {
        public Result handle(long contentLength, InputStream is, RentXmlParser parser);
    }

    /**
     * Log tag for android.util.Log; getSimpleName gives the same text as logTag below.
     */
    public static final String tag = HttpHelper.class.getSimpleName();
    public static final int HTTP_OK = 200;

    /**
     * Applied to connect, read and write by createClient. 60000 ms is one minute each.
     */
    private static final int CONNECT_TIMEOUT_MS = 60000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * Chunk size for both the read buffer and the BufferedOutputStream when a photo is written to
     * disk.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final String logTag = "HttpHelper";
    /**
     * Passed to AppLogger as the source class name for the upload log entries.
     */
    private static final String className = HttpHelper.class.getName();


    /**
     * Replaced by createClient on every fetch and fetchBinary call, so it only ever holds the
     * client of the latest request.
     */
    private static OkHttpClient client;
    /**
     * Built once by getParser and reused; fetch and fetchBinary are both static synchronized, so
     * only one of them uses it at a time.
     */
    private static RentXmlParser parser;
    private static MainApplication application;
    /**
     * Response of the latest fetch call only; fetchBinary keeps its response in a local.
     */
    private static Response lastResponse;


    /**
     * Captured once at class load; the log upload callbacks and rolloverIfTooLarge use it for the
     * send flag, the file appender and the logger reset.
     */
    static
    {
        application = (MainApplication) MainApplication.getAppContext();
    }


    /**
     * 1000 * 1024 = 1,024,000 bytes; a failed upload of a larger file forces a rollover in
     * rolloverIfTooLarge.
     */
    private static final int MAX_LOG_BYTES = 1000 * 1024;

    /**
     * Starts an asynchronous multipart upload of one log file and returns before it finishes.
     * logToSend > 0 selects an archived file, numbered by that index; 0 or less selects the
     * current daily file. forceSend must not be null, because the success callback unboxes it.
     */
    public static void uploadLogFile(final Context context, final int logToSend,
                                     String agencyCode, String deviceSerial, final DatabaseHelper databaseHelper, final Boolean forceSend) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // access the Logger-Context and its property values
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // LOG_VERSION, EXTENSION and FILE_NAME are logger context properties; together with the
        // index, they rebuild the file name the appender used.
        final String logVersion = loggerContext.getProperty("LOG_VERSION");

        final String agency = agencyCode;
        final String guid = deviceSerial;
        final String logPath = LogPathHelper.getLogDirectory(context);

        final String ext = loggerContext.getProperty("EXTENSION");
        final String fileName = loggerContext.getProperty("FILE_NAME");

        final AppLogger appLogger = AppLogger.getInstance();
        appLogger.logWebServiceStatus(className, AppLogger.LogCategory.Network, AppLogger.WebServiceType.UploadLog, AppLogger.NetworkStatus.Start);
        Log.d(tag, "start - logFileNotSend id: " + logToSend);

        String completeFileName;
        boolean isDailyLogFile;
        // Example: with logToSend 2 the name is FILE_NAME + "V" + LOG_VERSION + ".2" + EXTENSION;
        // with 0 the ".2" part is dropped and the daily file is chosen.
        if (logToSend > 0) {
            completeFileName = fileName + "V" + logVersion + "." + (logToSend) + ext;
            isDailyLogFile = false;
        } else {
            isDailyLogFile = true;
            completeFileName = fileName + "V" + logVersion + ext;
        }

        Log.d(tag, "completeFileName: " + completeFileName);

        final String appcodeStr = AppLogger.appCode;
        final String manufacturerStr = Build.MANUFACTURER;
        final String modelStr = Build.MODEL;
        String versionNameStr;
        String versionCodeStr;

        // If the package lookup fails, pInfo stays null and the literal text "null" is sent as
        // both the version name and the version code.
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pInfo != null) {
            versionNameStr = pInfo.versionName;
            versionCodeStr = Integer.toString(pInfo.versionCode);
        } else {
            versionNameStr = "null";
            versionCodeStr = "null";
        }

        // logPath is concatenated directly with the name, so getLogDirectory has to return a path
        // that ends in a separator.
        final File fileToUpload = new File(logPath + completeFileName);
        final File fileToUploadCopy = new File(logPath + "temp.log");

        // The request body below is built from this copy, not from the live log file, and both
        // callbacks delete the copy once the call completes. An IOException here is only printed,
        // and the upload still goes ahead.
        try {
            copyFile(fileToUpload, fileToUploadCopy);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only logged; the method continues either way.
        if (!fileToUpload.isFile()) {
            Log.e("uploadFile", "Source File Does not exist");
        }

        // This local client shadows the static field; createClient also stores it there.
        OkHttpClient client = createClient();

        // create upload service client
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://logs.example/tablette")
                .client(client)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();
        ApplicationService service = retrofit.create(ApplicationService.class);

        // Multipart parts, passed in the order the ApplicationService.uploadLog signature expects:
        // version code, version name, log version, app code, agency, device serial, manufacturer,
        // model, file name and then the file itself.
        final RequestBody file = RequestBody.create(MediaType.parse("text/x-log"), fileToUploadCopy);
        final RequestBody versionNameReq = RequestBody.create(MediaType.parse("text/*"), versionNameStr);
        final RequestBody versionCodeReq = RequestBody.create(MediaType.parse("text/*"), versionCodeStr);

        // finally, enqueue the request
        Call<UploadResponse> call = service.uploadLog(
                versionCodeReq,
                versionNameReq,
                RequestBody.create(MediaType.parse("text/*"), logVersion),
                RequestBody.create(MediaType.parse("text/*"), appcodeStr),
                RequestBody.create(MediaType.parse("text/*"), agency),
                RequestBody.create(MediaType.parse("text/*"), guid),
                RequestBody.create(MediaType.parse("text/*"), manufacturerStr),
                RequestBody.create(MediaType.parse("text/*"), modelStr),
                RequestBody.create(MediaType.parse("text/*"), completeFileName),
                file);
        // Logs the size of the copy, which is what is actually sent.
        MainApplication.logCall("uploadLog", "fileToUpload=" + fileToUploadCopy.getAbsolutePath() + "&len=" + fileToUploadCopy.length());

        // Both callbacks stamp lastTimeLogFileSend and clear the application's send flag, whatever
        // the outcome, so the next send attempt is timed from this one.
        call.enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(retrofit.Response<UploadResponse> response, Retrofit retrofit) {
                UploadResponse uploadResponse = response.body();

                // Runs before the body is checked, so an unreadable reply still counts as an
                // attempt.
                preferences.edit().putLong("lastTimeLogFileSend", System.currentTimeMillis()).apply();
                application.setSendLogFile(false);

                boolean deleted = fileToUploadCopy.delete();
                Log.d(tag, "is fileToUpload deleted: " + deleted);

                // status becomes true only when the body is present and its status text equals
                // exactly "OK"; any other text counts as failure.
                boolean status = false;
                String uploadStatus = null;

                if (uploadResponse == null) {
                    MainApplication.logResponse("uploadLog", "uploadStatus is null");
                } else {
                    uploadStatus = uploadResponse.getStatus();
                    MainApplication.logResponse("uploadLog", "uploadStatus=" + uploadStatus);
                    status = uploadStatus.equals("OK");
                }

                if (uploadResponse != null) {
                    if (status) {
                        Log.d(tag, "isDailyLogFile ? " + String.valueOf(isDailyLogFile));

                        // Only the daily file, when not forced, starts a new cycle: the file is
                        // marked as sent, the appender rolls over, clearLogs shifts the upload
                        // flags in the database, and the logger is reset. A forced or archived
                        // upload only clears its own flag.
                        if (isDailyLogFile && !forceSend) {

                            setLogNeedsUpload(logToSend, false, databaseHelper);
                            application.getFileAppender().rollover();
                            appLogger.logWebServiceStatus(className, AppLogger.LogCategory.Network, AppLogger.WebServiceType.UploadLog, AppLogger.NetworkStatus.OK);
                            appLogger.logRollover(className, AppLogger.LogCategory.Rollover, AppLogger.RolloverState.Completed);
                            clearLogs(databaseHelper);
                            application.resetLogger();
                        } else {
                            setLogNeedsUpload(logToSend, false, databaseHelper);
                        }

                        // Sent only after a successful upload, on either branch.
                        sendSubmitDoneBroadcast(context);

                    } else {
                        // On a rejected upload the file is marked for resending, and it is rolled
                        // over only if it has grown past MAX_LOG_BYTES.
                        appLogger.logWebServiceStatus(className, AppLogger.LogCategory.Network, AppLogger.WebServiceType.UploadLog, AppLogger.NetworkStatus.NotOK);
                        setLogNeedsUpload(logToSend, true, databaseHelper);
                        rolloverIfTooLarge(logToSend, fileToUpload, databaseHelper);
                    }
                } else {
                    appLogger.logWebServiceStatus(className, AppLogger.LogCategory.Network, AppLogger.WebServiceType.UploadLog, AppLogger.NetworkStatus.StatusNull);
                    setLogNeedsUpload(logToSend, true, databaseHelper);
                    rolloverIfTooLarge(logToSend, fileToUpload, databaseHelper);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A transport failure gets the same treatment as a rejected reply: the copy is
                // deleted, the attempt time is stored, the file is flagged for resending and a
                // size check may force a rollover.
                appLogger.logWebServiceStatus(className, AppLogger.LogCategory.Network, AppLogger.WebServiceType.UploadLog, AppLogger.NetworkStatus.Failure);
                MainApplication.logFailure("uploadLog", t.getMessage());
                if(t.getLocalizedMessage() != null) {
                    Log.e(tag, "UploadLogFile: " + t.getLocalizedMessage());
                }
                boolean deleted = fileToUploadCopy.delete();
                Log.d(tag, "is fileToUpload deleted: " + deleted);
                preferences.edit().putLong("lastTimeLogFileSend", System.currentTimeMillis()).apply();
                application.setSendLogFile(false);

                setLogNeedsUpload(logToSend, true, databaseHelper);
                rolloverIfTooLarge(logToSend, fileToUpload, databaseHelper);
            }
        });
    }

    /**
     * Database log rows are offset by one from the file index: logToSend 0, the daily file, maps
     * to row 1, and archived file 3 maps to row 4.
     */
    private static void setLogNeedsUpload(int logToSend, Boolean needToUpload, final DatabaseHelper databaseHelper) {
        databaseHelper.setLogUpload(logToSend + 1, needToUpload);
    }

    /**
     * Example: a failed upload of a 1,100,000-byte file exceeds 1,024,000, so the appender rolls
     * over, the database flags are shifted and the logger is reset; a 900,000-byte file is left in
     * place for the next attempt.
     */
    private static void rolloverIfTooLarge(int idLogToSend, File fileToUpload, final DatabaseHelper databaseHelper) {
        Log.i(tag, "Filesize: "+fileToUpload.length());
        if (fileToUpload.length() > MAX_LOG_BYTES) {
            application.getFileAppender().rollover();
            clearLogs(databaseHelper);
            application.resetLogger();
            Log.d(tag, "filesNotSend: " + idLogToSend);
        }
    }

    /**
     * Byte-for-byte copy through a 1 KB buffer that overwrites destFile. The nested finally blocks
     * close the output stream first, then the input, even when the copy throws; the IOException
     * still reaches the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {

        InputStream inStream = new FileInputStream(sourceFile);
        try {
            OutputStream outStream = new FileOutputStream(destFile);
            try {
                byte[] buf = new byte[1024];
                int len;
                // The loop stops when read returns -1 at end of stream.
                while ((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }


    /**
     * Form-encodes a query value as UTF-8, so "a b&c" becomes "a+b%26c". If UTF-8 were
     * unsupported, the raw value would be returned unchanged.
     */
    private static String urlEncode(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Performs a blocking GET and hands the body stream to the handler. Any HTTP code other than
     * 200 gives CODE_73, a null body gives CODE_72, and any exception, timeout included, falls
     * through to CODE_50. Because the method is static synchronized, requests run one at a time,
     * shared with fetchBinary.
     */
    private static synchronized Result fetch(String urlStr, ResponseHandler handler)
    {
        InputStream in = null;
        try
        {
            try
            {
                // A new client per request. If the client or parser cannot be built,
                // INTERNAL_ERROR is returned before any network traffic.
                client = createClient();
                parser = getParser();
                if (client == null || parser == null)
                {
                    return new Result(Result.INTERNAL_ERROR);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return new Result(Result.INTERNAL_ERROR);
            }

            Request request = new Request.Builder()
                    .url(urlStr)
                    .addHeader("X-APP-ID", "YOUR_APP_ID")
                    .addHeader("X-APPLICATION-ID", "YOUR_APPLICATION_ID")
                    .build();

            // execute blocks the calling thread until the response headers arrive or the
            // one-minute timeouts expire.
            lastResponse = client.newCall(request).execute();

            // Keeps the last path segment before any query. Example: ".../rest/contrats?jeton=x"
            // gives "contrats". This works because urlEncode turns any slash inside a value into
            // %2F.
            final String webServiceName = urlStr.replaceFirst(".*/([^/?]+).*", "$1");
            AppLogger.getInstance().logWebService(MainApplication.class.getCanonicalName(), AppLogger.LogCategory.Background,
                    AppLogger.BackgroundPhase.ServerResponse, webServiceName, String.valueOf(lastResponse.code()));

            ResponseBody body;
            // The body is closed so the connection is released even though it is never read.
            if (lastResponse.code() != HTTP_OK)
            {
                lastResponse.body().close();
                return new Result(Result.CODE_73, null);
            }

            body = lastResponse.body();
            // If the body exists but byteStream returns null, neither branch returns, and the
            // method ends with CODE_50.
            if (body != null)
            {
                in = body.byteStream();
                if (in != null)
                {
                    // the content length is not read here, a fixed value is passed on
                    return handler.handle(10, in, parser);
                }
            }
            else
            {
                return new Result(Result.CODE_72, null);
            }
        }
        catch (SocketTimeoutException e)
        {
            // Only logged; control reaches the final CODE_50 return, like every other exception.
            e.printStackTrace();
            Log.e("HttpHelper","httpClient TimeOut");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after the handler has returned, so the stream stays open for the whole handler
            // call.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return new Result(Result.CODE_50);
    }

    /**
     * Same flow as fetch, with its own codes: non-200 gives CODE_75, a null body gives CODE_74 and
     * any exception gives CODE_51. It passes the real content length, which OkHttp reports as -1
     * when the length is unknown, and it does not update lastResponse.
     */
    private static synchronized Result fetchBinary(String urlStr, ResponseHandler handler)
    {
        InputStream in = null;
        try
        {
            try
            {
                client = createClient();
                parser = getParser();
                if (client == null || parser == null)
                {
                    return new Result(Result.INTERNAL_ERROR);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return new Result(Result.INTERNAL_ERROR);
            }

            Request request = new Request.Builder()
                    .url(urlStr)
                    .addHeader("X-APP-ID", "YOUR_APP_ID")
                    .addHeader("X-APPLICATION-ID", "YOUR_APPLICATION_ID")
                    .build();

            Response response = client.newCall(request).execute();

            ResponseBody body;
            if (response.code() != HTTP_OK)
            {
                response.body().close();
                return new Result(Result.CODE_75, null);
            }

            body = response.body();
            if (body != null)
            {
                in = body.byteStream();
                if (in != null)
                {
                    // Read from the body headers before the handler consumes the stream.
                    long contentLength = body.contentLength();
                    return handler.handle(contentLength, in, parser);
                }
            }
            else
            {
                return new Result(Result.CODE_74, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return new Result(Result.CODE_51);
    }

    /**
     * Fetches one contract as XML. A parsed RentalContract is returned as the OK payload; a null
     * parse returns the shared ERROR_RESULT, which is SERVER_ERROR.
     */
    private static Result downloadContract(String urlStr, final AgentCredentials agent, final String id)
    {

        // The token is masked in this log line and sent in full in the request below.
        MainApplication.logCall("getContract", "number=" + id + "&jeton=***");
        final String endpoint = urlStr + "?jeton=" + urlEncode(agent.token) + "&codeAgence=" + urlEncode(agent.office) + "&codeSociete=" + urlEncode(agent.societyCode) + "&num=" + urlEncode(id);

        return fetch(urlStr + "?jeton=" + urlEncode(agent.token) + "&codeAgence=" + urlEncode(agent.office)
                        + "&codeSociete=" + urlEncode(agent.societyCode) + "&num=" + urlEncode(id),
                new ResponseHandler()
                {
                    @Override
                    public Result handle(long contentLength, InputStream is, RentXmlParser parser)
                    {
                        // parseContract consumes the stream here, while fetch still holds it open.
                        RentalContract contract = parser.parseContract(is);
                        MainApplication.logResponse("getContract", "contentLength=" + contentLength + "&result=" + contract);
                        if (contract != null)
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Pending/Pickedup Contract successfully retrieved.");
                            }
                            return new Result(Result.OK, contract);
                        }
                        else
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Pending/Pickedup Contract not successfully retrieved!");
                            }
                            return Result.ERROR_RESULT;
                        }
                    }
                }
        );
    }

    /**
     * Same download path as getPickedUpContract, but against the downloadpending endpoint.
     */
    public static Result getPendingContract(AgentCredentials agent, String id)
    {
        return downloadContract("http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/downloadpending", agent, id);
    }

    public static Result getPickedUpContract(AgentCredentials agent, String id)
    {
        return downloadContract("http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/downloadpickedup2", agent, id);
    }

    /**
     * Downloads one photo, named by getDisplayName, into privatePath. Returns OK_RESULT on
     * success, CODE_63 on a socket error, INTERNAL_ERROR on other I/O errors or a name that
     * resolves outside the folder, and fetchBinary's codes for HTTP failures.
     */
    public static Result downloadImage(final AgentCredentials agent, final Damage photo, final String privatePath)
    {
        MainApplication.logCall("getImage", "photos=" + photo.getDisplayName() + "&agent=***" + "&privatePath=" + privatePath);
        String urlStr = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/img";


        return fetchBinary(urlStr + "?jeton=" + urlEncode(agent.token)
                        + "&codeAgence=" + urlEncode(agent.office)
                        + "&codeSociete=" + urlEncode(agent.societyCode)
                        + "&img=" + urlEncode(photo.getDisplayName()),
                new ResponseHandler()
                {
                    @Override
                    public Result handle(long contentLength, InputStream is, RentXmlParser parser)
                    {
                        MainApplication.logResponse("getImage", "contentLength=" + contentLength);

                        BufferedOutputStream bos = null;
                        // The display name goes into the path as is, so it may contain separators
                        // or ".." segments; the check below handles them.
                        final String filePath = privatePath + "/" + photo.getDisplayName();
                        try
                        {
                            try
                            {
                                // Example: privatePath "/data/p" with name "sub/a.jpg" resolves
                                // under /data/p and passes, while "../a.jpg" resolves to
                                // /data/a.jpg and is refused before any file is opened.
                                if (!isInsideFolder(new File(privatePath + "/"), new File(filePath)))
                                {
                                    MainApplication.logResponse("getImage", "error:invalid file name");
                                    return new Result(Result.INTERNAL_ERROR);
                                }
                                final byte[] buffer = new byte[BUFFER_SIZE];
                                bos = new BufferedOutputStream(new FileOutputStream(filePath), BUFFER_SIZE);

                                // Copies until read returns -1, so the whole body is written
                                // however many reads it takes.
                                for (int count = is.read(buffer); count != -1; count = is.read(buffer))
                                {
                                    bos.write(buffer, 0, count);
                                }
                                bos.flush();
                                return Result.OK_RESULT;
                            }
                            catch (SocketException e)
                            {
                                // SocketException is caught before IOException because it is a
                                // subclass; this lets a dropped connection report CODE_63 instead
                                // of INTERNAL_ERROR.
                                MainApplication.logResponse("getImage", "error:" + e.getMessage());
                                e.printStackTrace();
                                // a part-written photo would pass for downloaded on the next load
                                if (bos != null)
                                {
                                    new File(filePath).delete();
                                }
                                return new Result(Result.CODE_63);
                            }
                            catch (IOException e)
                            {
                                MainApplication.logResponse("getImage", "error:" + e.getMessage());
                                e.printStackTrace();
                                // The partial file is deleted only if the output stream had been
                                // opened, because only then can a file have been created.
                                if (bos != null)
                                {
                                    new File(filePath).delete();
                                }
                                return new Result(Result.INTERNAL_ERROR);
                            }
                        }
                        finally
                        {
                            if (bos != null)
                            {
                                try
                                {
                                    bos.close();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Walks up from target's canonical parent, one getParentFile at a time, and returns true as
     * soon as a folder equals base's canonical form. It returns false once the root has been
     * passed. Canonical forms resolve "..", "." and symbolic links, and either call can throw
     * IOException.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException
    {
        final File folder = base.getCanonicalFile();
        for (File f = target.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile())
        {
            if (f.equals(folder))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The radical is the path segment after /LEATAB/ in every API URL; it is read on each call, so
     * setRadical changes all later requests.
     */
    public static String getRadical()
    {
        return Endpoints.radical;
    }

    /**
     * Fetches the photo list for a vehicle id. A parsed list, possibly empty, is returned as the
     * OK payload; a null parse gives CODE_110 with null content.
     */
    public static Result getVehiclePhotos(AgentCredentials agent, String id)
    {
        MainApplication.logCall("getVehiclePhotos", "id=" + id + "&jeton=***");
        String endpoint = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/vehiclephotos?jeton="
                + urlEncode(agent.token) +"&codeAgence=" + urlEncode(agent.office) +
                "&codeSociete=" + urlEncode(agent.societyCode) + "&id=" + urlEncode(id);

        final String urlStr = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/vehiclephotos";
        return fetch(
                urlStr + "?jeton=" + urlEncode(agent.token)
                        + "&codeAgence=" + urlEncode(agent.office)
                        + "&codeSociete=" + urlEncode(agent.societyCode)
                        + "&id=" + urlEncode(id),
                new ResponseHandler()
                {
                    @Override
                    public Result handle(long contentLength, InputStream is, RentXmlParser parser)
                    {
                        // Raw ArrayList: the element type is whatever parsePhotos produces, and it
                        // is passed on unchecked to the caller through Result.content.
                        ArrayList list = parser.parsePhotos(is);
                        MainApplication.logResponse("getVehiclePhotos", "contentLength=" + contentLength + "&result=" + list);

                        if (list != null)
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicle Photos successfully retrieved.");
                            }
                            return new Result(Result.OK, list);
                        }
                        else
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicle Photos Contract not successfully retrieved!");
                            }
                            return new Result(Result.CODE_110, list);
                        }
                    }
                }
        );
    }

    /**
     * Like getVehiclePhotos, but queries vehiclephotosdepart and adds the contract number and flag
     * to the query. Its log entries reuse the getVehiclePhotos label.
     */
    public static Result getDepartVehiclePhotos(AgentCredentials agent, String id,String numContrat,String flag)
    {
        MainApplication.logCall("getVehiclePhotos", "id=" + id + "&jeton=***");
        String endpoint = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/vehiclephotosdepart?jeton="
                + urlEncode(agent.token) +"&codeAgence=" + urlEncode(agent.office) +
                "&codeSociete=" + urlEncode(agent.societyCode) + "&id=" + urlEncode(id);

        final String urlStr = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/vehiclephotosdepart";
        // Parameter order in the query: jeton, codeAgence, codeSociete, id, num, flag; each value
        // is form-encoded.
        return fetch(
                urlStr + "?jeton=" + urlEncode(agent.token)
                        + "&codeAgence=" + urlEncode(agent.office)
                        + "&codeSociete=" + urlEncode(agent.societyCode)
                        + "&id=" + urlEncode(id)
                        + "&num=" + urlEncode(numContrat)
                        + "&flag=" + urlEncode(flag),
                new ResponseHandler()
                {
                    @Override
                    public Result handle(long contentLength, InputStream is, RentXmlParser parser)
                    {
                        ArrayList list = parser.parsePhotos(is);
                        MainApplication.logResponse("getVehiclePhotos", "contentLength=" + contentLength + "&result=" + list);

                        if (list != null)
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicle Photos successfully retrieved.");
                            }
                            return new Result(Result.OK, list);
                        }
                        else
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicle Photos Contract not successfully retrieved!");
                            }
                            return new Result(Result.CODE_110, list);
                        }
                    }
                }
        );
    }

    /**
     * Sent only after a successful log upload; receivers subscribe to this action string.
     */
    private static void sendSubmitDoneBroadcast(Context context) {
        Intent i = new Intent("fr.lannedor.rent.SUBMIT_DONE");
        context.sendBroadcast(i);
    }

    /**
     * Always builds a new client and stores it in the static field as well. Each request therefore
     * gets a new client, configured with the one-minute timeouts.
     */
    private static OkHttpClient createClient()
    {
        if (client != null)
        {
            client = null;
        }

        client = new OkHttpClient();
        // In debug builds, a Stetho network interceptor is added so that traffic shows in the
        // inspector.
        if (AppConfig.isDebug)
        {
            client.networkInterceptors().add(new StethoInterceptor());
        }

        client.setConnectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        // Write timeout reuses the read timeout value, one minute.
        client.setWriteTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        return client;
    }

    /**
     * Lazy single instance. The constructor may throw parser configuration or SAX exceptions,
     * which fetch turns into INTERNAL_ERROR.
     */
    private static RentXmlParser getParser() throws ParserConfigurationException, SAXException
    {
        if (parser == null)
        {
            parser = new RentXmlParser();
        }
        return parser;
    }

    /**
     * Downloads the contracts in the given state and hands the stream to syncContracts, which
     * writes them into db. Returns OK_RESULT if that reports success, CODE_106 otherwise.
     */
    public static Result saveContracts(final AgentCredentials agent, final String state, final DatabaseHelper db)
    {
        MainApplication.logCall("saveContracts", "agent=***" + "&state=" + state);
        String urlStr = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/contrats";

        // The token is masked with *** in the logged URL; the other parameters are logged encoded,
        // as they are sent.
        Log.i("URL:", urlStr + "?jeton=***" +
                "&codeAgence=" + urlEncode(agent.office) +
                "&codeSociete=" + urlEncode(agent.societyCode) +
                "&etat=" + urlEncode(state));

        return fetch(urlStr + "?jeton=" + urlEncode(agent.token) +
                        "&codeAgence=" + urlEncode(agent.office) +
                        "&codeSociete=" + urlEncode(agent.societyCode) +
                        "&etat=" + urlEncode(state),
                new ResponseHandler()
                {
                    @Override
                    public Result handle(long contentLength, InputStream is, RentXmlParser parser)
                    {
                        MainApplication.logResponse("saveContracts", "contentLength=" + contentLength);

                        // The last argument is passed as 0; its meaning is defined inside
                        // RentXmlParser.syncContracts.
                        boolean ok = parser.syncContracts(is, db, state, 0);
                        if (ok)
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Contracts successfully retrieved.");
                            }
                            return Result.OK_RESULT;
                        }
                        else
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Contracts not successfully retrieved!");
                            }
                            return new Result(Result.CODE_106, null);
                        }
                    }
                }
        );
    }

    /**
     * Imports the agency's vehicle list into db through importVehicles. A false result from the
     * import gives CODE_105.
     */
    public static Result saveVehicles(final AgentCredentials agent, final DatabaseHelper db)
    {
        MainApplication.logCall("saveVehicles (/vehicles)", agent.societyCode);
        String urlStr = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/vehicles";

        return fetch(urlStr + "?jeton=" + urlEncode(agent.token) +
                        "&codeAgence=" + urlEncode(agent.office) +
                        "&codeSociete=" + urlEncode(agent.societyCode),
                new ResponseHandler()
                {
                    @Override
                    public Result handle(long contentLength, InputStream is, RentXmlParser parser)
                    {
                        // The import reads the stream and writes to the database in the same step,
                        // so a failure partway through may leave part of the data written,
                        // depending on importVehicles.
                        boolean parsed = parser.importVehicles(is, db);
                        MainApplication.logResponse("saveVehicles (/vehicles)", "parsed=" + parsed + "&contentLength=" + contentLength);

                        if (parsed)
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicles successfully retrieved.");
                            }
                            return Result.OK_RESULT;
                        }
                        else
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicles not successfully retrieved!");
                            }
                            return new Result(Result.CODE_105,null);
                        }
                    }
                }
        );
    }

    /**
     * Like saveVehicles, but against vehiclesBOL, using importVehiclesWithStatus. Unlike the other
     * handlers, this one logs no response entry.
     */
    public static Result saveVehiclesBol(final AgentCredentials agent, final DatabaseHelper db)
    {
        MainApplication.logCall("saveVehiclesBol", "jeton=***");
        String urlStr = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/vehiclesBOL";

        return fetch(urlStr + "?jeton=" + urlEncode(agent.token) +
                        "&codeAgence=" + urlEncode(agent.office) +
                        "&codeSociete=" + urlEncode(agent.societyCode),
                new ResponseHandler()
                {

                    public Result handle(long contentLength, InputStream is, RentXmlParser parser)
                    {
                        // As with syncContracts, the trailing 0 is passed through to the parser
                        // unchanged.
                        boolean parsed = parser.importVehiclesWithStatus(is, db, 0);
                        if (parsed)
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicles successfully retrieved.");
                            }
                            return Result.OK_RESULT;
                        }
                        else
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicles not successfully retrieved!");
                            }
                            return new Result(Result.CODE_105, null);
                        }
                    }
                }
        );
    }

    /**
     * Imports the vehiclesEOL list through importVehiclesOnly. A failed import returns the shared
     * ERROR_RESULT, SERVER_ERROR, rather than CODE_105.
     */
    public static Result saveVehiclesEol(final AgentCredentials agent, final DatabaseHelper db)
    {
        MainApplication.logCall("saveVehiclesEol", "agent=***");
        String urlStr = "http://api.rental.example/LEATAB/" + getRadical() + "/LEAService.svc/rest/vehiclesEOL";

        return fetch(urlStr + "?jeton=" + urlEncode(agent.token) +
                        "&codeAgence=" + urlEncode(agent.office) +
                        "&codeSociete=" + urlEncode(agent.societyCode),
                new ResponseHandler()
                {
                    @Override
                    public Result handle(long contentLength, InputStream is, RentXmlParser parser)
                    {
                        boolean ok = parser.importVehiclesOnly(is, db);
                        MainApplication.logResponse("saveVehiclesEol", "contentLength=" + contentLength + "&ok=" + ok);

                        if (ok)
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicles successfully retrieved.");
                            }
                            return Result.OK_RESULT;
                        }
                        else
                        {
                            if (Log.isLoggable(logTag, Log.DEBUG))
                            {
                                Log.d(logTag, "Vehicles not successfully retrieved!");
                            }
                            return Result.ERROR_RESULT;
                        }
                    }
                }
        );
    }

    /**
     * Writes the shared static Endpoints.radical, which every URL built afterwards uses.
     */
    public static void setRadical(String radical)
    {
        Endpoints.radical = radical;
    }

    /**
     * Called after a rollover: shifts the per-file upload flags in the database so that row
     * numbers keep matching the renumbered log files.
     */
    private static void clearLogs(DatabaseHelper databaseHelper)
    {
        databaseHelper.shiftLogUploads();
    }

}
