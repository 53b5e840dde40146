/*
 * Gathers compile-time constants for the build: a debug flag, package and version identifiers, a
 * variant letter, the APK file name, relative request paths, a DNS server address, base URLs for
 * two services and an application identifier.
 */
package fr.lannedor.rent;

public final class AppConfig {

    static public final boolean isDebug = false;
    static public final String packageName = "fr.lannedor.rent";
    static public final String buildType = "release";
    static public final int versionCode = 28700;
    static public final String versionName = "2.87";
    static public final String apkFileName = "App-EtatDescriptif.apk";
    static public final String buildVariant = "B";

    static public final String crashLogPath = "/crashlog.php";

    //Url path for getting the latest released version
    static public final String apkDownloadPath = "/s/app/get_apk.php";
    static public final String apkReleasePath = "/tablette/get_apk_release.php";

    //Url paths for upload and zip upload
    static public final String uploadPath = "/tablette/upload.php";
    static public final String uploadZipPath = "/tablette/upload_zip.php";

    static public final String dnsServer = "8.8.4.4";

    /**
     * Both tablet URLs hold the same value. The base URLs have no trailing slash, so joining one
     * with a path constant that starts with a slash gives a single separator.
     */
    static public final String tabletteBaseUrl = "http://backend-host.example/tablette";

    static public final String tabletteUrl = "http://backend-host.example/tablette";
    static public final String serverRoot = "http://backend-host.example";

    // EndPoints
    static public final String serverUrl = "http://backend-host.example";
    static public final String leaServerUrl = "http://service-host.example";
    public static final String leaServicePath = "/LEAService.svc/rest";

    static public final String leaAppId = "YOUR_APP_ID";

    static public final Boolean defaultFlag = false;
}
