/*
 * Signs an agent in through a chain of four asynchronous XML web-service calls: base-URL lookup,
 * token request, authentication, then notification enrollment. Each step starts the next only when
 * the server reports success, which is error code "1" or, for the last step, a true notification
 * flag. The steps share one OkHttp client that carries the app headers, the URL radical kept in
 * HttpHelper, and an AgentCredentials object that collects the token and then the society code.
 * Failure paths dismiss the progress dialog, and final success stores the user and preferences,
 * then opens ChoiceActivity.
 */
package fr.lannedor.rent.Activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import com.facebook.stetho.okhttp.StethoInterceptor;
import fr.lannedor.rent.AppConfig;
import fr.lannedor.rent.DeviceInfo;
import fr.lannedor.rent.ErrorCodes;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.ReferenceCode;
import fr.lannedor.rent.rest.Agency;
import fr.lannedor.rent.rest.ApplicationService;
import fr.lannedor.rent.rest.Authentication;
import fr.lannedor.rent.rest.NotificationResponse;
import fr.lannedor.rent.rest.TokenResponse;
import fr.lannedor.rent.rest.UrlResponse;
import fr.lannedor.rent.http.HttpHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Retrofit;
import retrofit.SimpleXmlConverterFactory;

/**
 * Holds the login screen whose logger, database, progress dialog and result handler every callback
 * below uses, so it is meant to live only as long as that activity.
 */
public class LoginRequests {

    LoginActivity activity;
    /**
     * Taken from the activity's app in the constructor; receives the username at the start and the
     * agent and agency on success.
     */
    MainApplication application;

    /**
     * One client is reused by all four Retrofit instances, so the header interceptor added in the
     * constructor applies to every call in the chain.
     */
    private OkHttpClient httpClient;
    private final static int CONNECT_TIMEOUT = 60000;
    private final static int READ_TIMEOUT=60000;

    // for logging
    private String className = getClass().getName();
    /**
     * Used as the Android log tag, while className is what is passed to the app logger.
     */
    private String simpleName = getClass().getSimpleName();

    /**
     * The activity's app must already be set, because it is read here and not again.
     */
    LoginRequests(LoginActivity act){
        this.activity = act;
        this.application = act.app;

        httpClient = new OkHttpClient();
        // Application interceptor: each outgoing request is rebuilt with two identification
        // headers before it proceeds.
        httpClient.interceptors().add(new Interceptor() {

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // newBuilder copies the original request, and addHeader appends to the copy
                // without removing any existing header of the same name.
                return chain.proceed(chain.request().newBuilder()
                        .addHeader("X-APP-ID", "YOUR_APP_ID")
                        .addHeader("X-APPLICATION-ID", "YOUR_WS_APP_ID")
                        .build());
            }
        });
    }

    /************************ REQUEST BASE URL ************************/

    public void requestUrl(final String username, final String password, final String agency) {

        // Stored before any network call, so the application holds the username even when the
        // lookup fails.
        this.application.setUsername(username);
        // The network interceptor is added to the shared client, so it also sees the later token,
        // authentication and notification requests.
        if (AppConfig.defaultFlag) {
            httpClient.networkInterceptors().add(new StethoInterceptor());
        }

        // The SimpleXML converter makes Retrofit parse each response body from XML into the
        // response class of the call.
        ApplicationService appService = new Retrofit.Builder()
                .baseUrl("https://ws.rental.example")
                .client(httpClient)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build().create(ApplicationService.class);

        // Only the agency code is sent; the answer tells which server radical to use for the rest
        // of the chain.
        Call<UrlResponse> call = appService.getUrl(agency);

        MainApplication.logCall("getUrl", "office=" + agency);
        call.enqueue(new Callback<UrlResponse>() {
            @Override
            public void onFailure(Throwable t) {

                activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                        AppLogger.WebServiceType.GetURL, AppLogger.NetworkStatus.Failure);
                MainApplication.logFailure("getUrl", t.getMessage());

                if(t.getLocalizedMessage() != null)
                    Log.w(simpleName, t.getLocalizedMessage());

                // Only connection failures produce a user-facing message; other throwables, such
                // as timeouts or parse failures, just close the progress dialog.
                if (t instanceof ConnectException) {
                    activity.handleAuthResult(LoginActivity.MSG_NETWORK_ERROR);
                }

                activity.dismissProgress();
            }

            @Override
            public void onResponse(retrofit.Response<UrlResponse> response, Retrofit retrofit) {

                UrlResponse baseUrl = response.body();
                // The body is null when the status is not a success or nothing could be parsed, so
                // the error code is never read in that case.
                if (baseUrl == null) {   // no body with a non-success status
                    activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                            AppLogger.WebServiceType.GetURL, AppLogger.NetworkStatus.StatusNull);
                    activity.dismissProgress();
                    activity.handleAuthResult(ErrorCodes.PARSING_GET_URL_ERROR);
                    return;
                }
                MainApplication.logResponse("getUrl", "url=" + baseUrl.getUrl());

                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

                if (baseUrl.getErrorCode().equals("1")) {

                    activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                            AppLogger.WebServiceType.GetURL, AppLogger.NetworkStatus.OK);

                    // keep the url radical (its last character) in SharedPreferences
                    Log.v("BaseUrl: ", baseUrl.getUrl());
                    // Keeps only the last character of the returned URL; for example, a URL ending
                    // in "ws3" gives the radical "3".
                    String radical = baseUrl.getUrl().substring(baseUrl.getUrl().length() - 1);
                    // Held in HttpHelper for the next calls of this chain and also saved under
                    // KEY_RADICAL_URL so it outlives the process.
                    HttpHelper.setRadical(radical);
                    prefEditor.putString(LoginActivity.KEY_RADICAL_URL, radical);
                    prefEditor.apply();

                    // request a token
                    new AgentCredentials(username, password, agency, null, null);
                    // The token request is chained only after the radical has been stored, because
                    // it reads it back from HttpHelper.
                    requestJeton(username, password, agency);

                } else {

                    activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                            AppLogger.WebServiceType.GetURL, AppLogger.NetworkStatus.NotOK);
                    activity.dismissProgress();
                    activity.handleAuthResult(ErrorCodes.GET_URL_ERROR);
                }
            }
        });
    }

    /******************* REQUEST TOKEN, THEN AUTHENTICATE *******************/

    public void requestJeton(final String username, final String password, final String agency) {

        activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                AppLogger.WebServiceType.GetJeton, AppLogger.NetworkStatus.Start);
        ApplicationService appService = new Retrofit.Builder()
                .baseUrl("https://ws.rental.example")
                .client(httpClient)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build().create(ApplicationService.class);

        // Reads whatever radical HttpHelper holds; requestJeton is public, so calling it directly
        // skips requestUrl and uses a radical from an earlier lookup.
        String radical = HttpHelper.getRadical();
        Call<TokenResponse> call = appService.getJeton(radical, "YOUR_APP_ID", "YOUR_APP_SECRET");
        MainApplication.logCall("getJeton", "radical=" + radical);

        call.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onFailure(Throwable t) {

                activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                        AppLogger.WebServiceType.GetJeton, AppLogger.NetworkStatus.Failure);
                MainApplication.logFailure("getJeton", t.getMessage());

                if (t.getLocalizedMessage() != null)
                    Log.e(simpleName, "GetJeton: " + t.getLocalizedMessage());

                if (t instanceof ConnectException)
                    activity.handleAuthResult(LoginActivity.MSG_NETWORK_ERROR);

                activity.dismissProgress();

            }

            @Override
            public void onResponse(retrofit.Response<TokenResponse> response, Retrofit retrofit) {

                // Logs the HTTP status code on every response, including successful ones, before
                // the body is checked.
                Log.e(simpleName, response.code() + "");
                TokenResponse token = response.body();
                if (token == null) {   // no body with a non-success status
                    activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                            AppLogger.WebServiceType.GetJeton, AppLogger.NetworkStatus.StatusNull);
                    activity.dismissProgress();
                    activity.handleAuthResult(ErrorCodes.PARSING_GET_TOKEN_ERROR);
                    return;
                }
                // The token itself is masked as *** so it never reaches the call log.
                MainApplication.logResponse("getJeton", "error=" + token.getErrorCode() + "&jeton=***");

                if (token.getErrorCode().equals("1")) {   // GetJeton return OK code

                    activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                            AppLogger.WebServiceType.GetJeton, AppLogger.NetworkStatus.OK);

                    // The credentials now carry the token; the society code stays null until
                    // authenticate finds the matching agency.
                    AgentCredentials currentAgent =
                            new AgentCredentials(username, password, agency, token.getJeton(), null);

                    authenticate(currentAgent, username, password, agency);  // call Authentication

                } else {

                    activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                            AppLogger.WebServiceType.GetJeton, AppLogger.NetworkStatus.NotOK);
                    activity.dismissProgress();
                    activity.handleAuthResult(ErrorCodes.GET_TOKEN_ERROR);

                }
            }
        });
    }

    /**************** CALL AUTHENTICATION WEB SERVICE ******************/

    private void authenticate(final AgentCredentials currentAgent, final String username,
            final String password, final String agency){

        activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                AppLogger.WebServiceType.Authentification, AppLogger.NetworkStatus.Start);
        ApplicationService appService = new Retrofit.Builder()
                .baseUrl("https://ws.rental.example")
                .client(httpClient)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build().create(ApplicationService.class);

        // Sends the radical, token, agency, username and password together with the device serial,
        // app version code, SDK level, OS release, model and manufacturer.
        Call<Authentication> call = appService.makeAuthentification(
                HttpHelper.getRadical(), currentAgent.token, agency,
                username, password,
                DeviceInfo.getSerialCache(),
                DeviceInfo.getVersionCode(), String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.RELEASE, Build.MODEL, Build.MANUFACTURER);

        // The token is again masked in the call log.
        MainApplication.logCall("makeAuthentification", "radical=" + HttpHelper.getRadical() + ",office=" + agency + ",jeton=***");
        call.enqueue(new Callback<Authentication>() {
            @Override
            public void onFailure(Throwable t) {

                activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                        AppLogger.WebServiceType.Authentification,
                        AppLogger.NetworkStatus.Failure);

                // As in the other steps, only a ConnectException is reported to the user; the
                // dialog is dismissed in every case.
                if (t instanceof ConnectException) {
                    activity.handleAuthResult(LoginActivity.MSG_NETWORK_ERROR);
                }

                if (t.getLocalizedMessage() != null)
                    Log.w(simpleName, "Authentification: " + t.getLocalizedMessage());
                activity.dismissProgress();
            }

            @Override
            public void onResponse(retrofit.Response<Authentication> response, Retrofit retrofit) {

                Authentication authentication = response.body();

                if (authentication != null){

                    // Builds counts only for the log. Agencies give their size or an empty string
                    // when absent, and the societies size is used when present, otherwise the
                    // agencies count; three agencies and no societies log "3".
                    String agenciesCount = authentication.getAgencies() != null
                            ? "" + authentication.getAgencies().size() : "";
                    String loggedCount = authentication.getSocieties() != null
                            ? "" + authentication.getSocieties().size() : agenciesCount;
                    MainApplication.logResponse("makeAuthentification",
                            "error=" + authentication.getErrorCode() + "&nb agencies=" + loggedCount + "&nb societes=");

                    // Success is the string "1"; any other code goes to the error branch below.
                    if (authentication.getErrorCode().equals("1")) {

                        activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                                AppLogger.WebServiceType.Authentification,
                                AppLogger.NetworkStatus.OK);

                        // written at every sign-in, so an agent with one agency gets no agencies button
                        List<Agency> agencies = authentication.getAgencies() != null
                                ? authentication.getAgencies() : new ArrayList<Agency>();
                        // The agency count is rewritten at each successful sign-in, as 0 when no
                        // list came back; requestNotification later turns it into the
                        // multipleAgencies flag.
                        SharedPreferences.Editor agencyCountEditor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit();
                        agencyCountEditor.putInt("nbAgence", agencies.size());
                        agencyCountEditor.apply();

                        // replace the stored agencies and take the society code of the chosen agency
                        activity.database.deleteAgencies();
                        // The table was just emptied, so only this response's agencies remain.
                        // When several share the chosen code, the last one's society code wins,
                        // and with no match societyCode stays null and is sent that way to the
                        // notification call.
                        for (Agency agencyItem : agencies) {
                            activity.database.insertAgency(agencyItem);
                            if(agencyItem.getCode().equals(agency)){
                                currentAgent.societyCode = agencyItem.getCodeSociete();
                            }
                        }

                        if(authentication.getMaxPhotos() != null){
                            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit();
                            // The value arrives as text; a non-numeric value makes parseInt throw
                            // NumberFormatException inside this callback.
                            prefEditor.putInt("maxPhotos", Integer.parseInt(authentication.getMaxPhotos()));
                            prefEditor.apply();
                        }

                        // call web service to allow notifications
                        requestNotification(currentAgent, username, password, agency);

                    } else {

                        // authentication responds error code
                        String errorCode = authentication.getErrorCode();
                        // AUTH_CODE_01 maps to the activity's authentication message, and every
                        // other code maps to the generic AUTHENTICATION_ERROR.
                        if (errorCode.equals(LoginActivity.AUTH_CODE_01)) {
                            activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                                    AppLogger.WebServiceType.GetURL,
                                    AppLogger.NetworkStatus.NotOK);
                            activity.handleAuthResult(LoginActivity.MSG_AUTHENTICATION_ERROR);
                            activity.dismissProgress();
                        } else {
                            // other error code returned by the API
                            activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                                    AppLogger.WebServiceType.GetURL,
                                    AppLogger.NetworkStatus.NotOK);
                            activity.dismissProgress();
                            activity.handleAuthResult(ErrorCodes.AUTHENTICATION_ERROR);
                        }
                    }

                } else {

                    // response is null
                    activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                            AppLogger.WebServiceType.GetURL,
                            AppLogger.NetworkStatus.StatusNull);
                    activity.dismissProgress();
                    activity.handleAuthResult(ErrorCodes.PARSING_AUTHENTICATION_ERROR);
                }
            }
        });
    }

    /***************** AUTHENTICATED, NOW ALLOW TO NOTIFY ***********************/

    private void requestNotification(final AgentCredentials currentAgent, final String username,
            final String password, final String agency){

        activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                AppLogger.WebServiceType.Notification, AppLogger.NetworkStatus.Start);
        ApplicationService appService = new Retrofit.Builder()
                .baseUrl("https://ws.rental.example")
                .client(httpClient)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build().create(ApplicationService.class);

        String radical = HttpHelper.getRadical();
        // Uses the token from requestJeton and the society code set in authenticate, both carried
        // by the same credentials object.
        Call<NotificationResponse> call = appService.makeNotification(radical, currentAgent.token, currentAgent.societyCode);
        MainApplication.logCall("makeNotification", "jeton=***&codesoc=" + currentAgent.societyCode);
        call.enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onFailure(Throwable t) {

                activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                        AppLogger.WebServiceType.Notification,
                        AppLogger.NetworkStatus.Failure);
                MainApplication.logFailure("makeNotification", t.getMessage());

                if (t instanceof ConnectException) {
                    activity.handleAuthResult(LoginActivity.MSG_NETWORK_ERROR);
                }

                if (t.getLocalizedMessage() != null)
                    Log.w(simpleName, "Notification: " + t.getLocalizedMessage());
                activity.dismissProgress();
            }

            @Override
            public void onResponse(retrofit.Response<NotificationResponse> response, Retrofit retrofit) {

                NotificationResponse notif = response.body();
                String logText;
                // The text is built only for the response log; the branches below check the body
                // again to act on it.
                if(notif == null){
                    logText = "notification null";
                }else{
                    if(notif.getNotificationOk()){
                        logText = "notification is ok";
                    }else{
                        logText = "notification is not ok";
                    }
                }
                MainApplication.logResponse("makeNotification", logText);

                if (notif != null) {

                    if(notif.getNotificationOk()){

                        activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                                AppLogger.WebServiceType.Notification,
                                AppLogger.NetworkStatus.OK);
                        // The agent is published and persisted together with its token and society
                        // code only after the server has accepted the notification.
                        application.setCurrentAgent(currentAgent);
                        activity.database.insertUser(username, password, agency, currentAgent.societyCode, currentAgent.token);

                        // Looks up the agency in the table rebuilt by authenticate; when it is not
                        // found, the application's agency is left as it was.
                        ReferenceCode currentAgency = activity.database.getAgency(agency);
                        if(currentAgency != null){
                            application.setAgency(currentAgency);
                        }

                        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        // With no stored count the default 1 gives false; for example, nbAgence 1
                        // gives false and 3 gives true.
                        prefEditor.putBoolean("multipleAgencies", PreferenceManager.getDefaultSharedPreferences(activity).getInt("nbAgence", 1) > 1);
                        prefEditor.apply();

                        //save last login time
                        prefEditor.putLong(LoginActivity.KEY_LAST_LOGIN_TIME, SystemClock.elapsedRealtime());
                        prefEditor.apply();

                        // The dialog is closed before ChoiceActivity starts and the login screen
                        // finishes, so the login screen is not left in the back stack.
                        activity.dismissProgress();
                        activity.startActivity(ChoiceActivity.createIntentWithLogin(activity, true));
                        activity.finish();
                    } else {
                        activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                                AppLogger.WebServiceType.Notification,
                                AppLogger.NetworkStatus.NotOK);
                        // A body that arrived but refused notification is reported with
                        // NOTIFICATION_ERROR, kept apart from the unparsed case below.
                        activity.handleAuthResult(ErrorCodes.NOTIFICATION_ERROR);
                        activity.dismissProgress();
                    }

                } else {

                    // A null body here means a non-success status or an unparsable reply, reported
                    // as a parsing error.
                    activity.logger.logWebServiceStatus(className,AppLogger.LogCategory.Network,
                            AppLogger.WebServiceType.Notification,
                            AppLogger.NetworkStatus.StatusNull);
                    activity.handleAuthResult(ErrorCodes.PARSING_NOTIFICATION_ERROR);
                    activity.dismissProgress();
                }
            }
        });
    }
}
