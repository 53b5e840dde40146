/*
 * Declares the Retrofit calls the tablet makes: a URL lookup by agency code, a token request,
 * login and notification on the LEATAB service answered in XML, plus an APK release check and a
 * log upload. Each method returns an unstarted Call that the caller must execute or enqueue. The
 * calls under {radical} take that path segment from the caller. The authentication and
 * notification calls also take the jeton string that getJeton returns inside a TokenResponse.
 */
package fr.lannedor.rent.rest;

import com.squareup.okhttp.RequestBody;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ApplicationService {
    /**
     * The only LEATAB call without a radical segment; it is keyed by agency code alone.
     */
    @GET("LEATAB/LEAService.svc/rest/GetUrl")
    Call<UrlResponse> getUrl(@Query("codeAgence") String codeAgence);

    /**
     * Application credentials travel as query parameters in the GET URL.
     */
    @GET("LEATAB/{radical}/LEAService.svc/rest/GetJeton")
    Call<TokenResponse> getJeton(@Path("radical") String radical,
                                 @Query("loginApplication") String loginApplication,
                                 @Query("motPasseApplication") String motPasseApplication);

    /**
     * Besides the jeton and user credentials, this sends device details as plain query strings;
     * the reply is parsed into Authentication, whose elements are all optional.
     */
    @GET("LEATAB/{radical}/LEAService.svc/rest/authentificationv2")
    Call<Authentication> makeAuthentification(@Path("radical") String radical,
                                              @Query("jeton") String jeton,
                                              @Query("codeAgence") String codeAgence,
                                              @Query("loginUtilisateur") String loginUtilisateur,
                                              @Query("motPasseUtilisateur") String motPasseUtilisateur,
                                              @Query("serial") String serial,
                                              @Query("version") String version,
                                              @Query("api") String api,
                                              @Query("droid") String droid,
                                              @Query("model") String model,
                                              @Query("product") String product);

    /**
     * The reply is a bare boolean element, read by NotificationResponse.
     */
    @GET("LEATAB/{radical}/LEAService.svc/rest/notification")
    Call<NotificationResponse> makeNotification(@Path("radical") String radical,
                                                @Query("jeton") String jeton,
                                                @Query("codeSociete") String codeSociete);

    /**
     * Sent as a form body; the leading slash makes Retrofit resolve this path from the host root
     * instead of after the base URL's path, so any LEATAB prefix in the base URL is skipped.
     */
    @FormUrlEncoded
    @POST("/tablette/get_apk_release.php")
    Call<ApkReleaseResponse> getApkRelease(@Field("appCode") String appCode,
                                           @Field("profile") String profile,
                                           @Field("sn") String sn,
                                           @Field("guid") String guid,
                                           @Field("office") String office,
                                           @Field("version") String version,
                                           @Field("api") String api,
                                           @Field("droid") String droid,
                                           @Field("model") String model,
                                           @Field("log") String log,
                                           @Field("product") String product);

    /**
     * Every part is a RequestBody the caller builds with its own media type. The last part name
     * carries a closing quote and a filename attribute, so the Content-Disposition header names
     * both the field Filedata and the file EDLogFileV3.
     */
    @Multipart
    @POST("/tablette/upload.php")
    Call<UploadResponse> uploadLog(@Part("AppVersionCode") RequestBody appVersionCode,
                                   @Part("AppVersionName") RequestBody appVersionName,
                                   @Part("LogVersion") RequestBody logVersion,
                                   @Part("Type") RequestBody type,
                                   @Part("AgencyCode") RequestBody agencyCode,
                                   @Part("GUID") RequestBody guid,
                                   @Part("Manufacturer") RequestBody manufacturer,
                                   @Part("Model") RequestBody model,
                                   @Part("Filename") RequestBody fileName,
                                   @Part("Filedata\"; filename=\"EDLogFileV3\" ") RequestBody file);
}
