/*
 * Shows a settings screen, loaded from R.xml.preferences, whose read-only entries display the app
 * version, the connected agent, the agency and the device. Its clickable entries open the release
 * notes, upload logs, launch or offer to install a remote-support app, and wipe local data.
 * onCreate must run first, because it sets app and logger, which every click handler and
 * deleteLocalData use. The data wipe walks the app's data directory with deleteRecursively, clears
 * the default shared preferences and the database, and then opens the login screen.
 */
package fr.lannedor.rent.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.lannedor.rent.Activities.ChoiceActivity;
import fr.lannedor.rent.Activities.LoginActivity;
import fr.lannedor.rent.Activities.ReleaseNotesActivity;
import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.upload.ContractZipUploader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Preference keys. Each key passed to findPreference in onCreate must exist in
     * R.xml.preferences, or findPreference returns null and the setSummary or listener call throws
     * a NullPointerException.
     */
    public static final String KEY_APP_VERSION_CODE = "app_version_code";
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_RELEASE_NOTES = "release_notes";
    public static final String KEY_DELETE_LOCAL_DATA = "delete_local_data";
    public static final String KEY_SEND_LOGS = "send_logs";
    public static final String KEY_TEAM_VIEWER_SUPPORT = "team_viewer_support";

    /**
     * The install prompt builds a store intent from one of these prefixes followed by
     * TEAM_VIEWER_PACKAGE, trying the market scheme first and the web form second.
     */
    public static final String MARKET_DETAILS_PREFIX = "market://details?id=";
    public static final String PLAY_STORE_DETAILS_PREFIX = "https://play.google.com/store/apps/details?id=";


    public static final String KEY_AGENT_CONNECTED = "agent_connected";
    public static final String KEY_AGENT_OFFICE = "agent_office";
    public static final String KEY_AGENCY_LIBELLE = "agency_libelle";
    public static final String KEY_AGENCY_CODE = "agency_code";
    public static final String KEY_AGENCY_SOCIETY_CODE = "agency_society_code";
    public static final String KEY_DEVICE_GUID = "device_guid";
    public static final String KEY_DEVICE_MANUFACTURER = "device_manufacturer";
    public static final String KEY_DEVICE_MODEL = "device_model";

    /**
     * The remote-support entry looks up and launches this package, and appends it to both store
     * prefixes when the package is missing.
     */
    private static final String TEAM_VIEWER_PACKAGE = "com.teamviewer.quicksupport.market";
    /**
     * Stays null until onCreate assigns it, as does logger.
     */
    private MainApplication app;
    private String cachedCode;
    private static final String DATE_FORMAT_PATTERN = "d/MM/yyyy H:m:s";
    private static final String TIME_ZONE_ID = "Europe/Paris";
    private static final String START_DATE_TEXT = "1/01/2015 00:00:00";
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private AppLogger logger;


    /**
     * Steps startDate forward one day at a time until it is no longer before endDate, so a partial
     * last day counts as a whole day. startDate is changed in place and ends at or after endDate.
     * Example: 1 Jan 00:00 to 3 Jan 12:00 passes 2 Jan 00:00 and 3 Jan 00:00, reaches 4 Jan 00:00
     * and returns 3. Returns 0 when start is not before end.
     */
    public static int countDaysBetween(Calendar startDate, Calendar endDate) {

        int iResult = 0;
        while (startDate.before(endDate)) {
            startDate.add(Calendar.DAY_OF_MONTH, 1);
            iResult++;
        }
        return iResult;
    }

    /**
     * Deletes a plain file directly, and deletes a directory only after its children, depth-first.
     * It returns false as soon as one child fails, leaving the later children in place. A
     * directory named databases is not descended into, so its own delete succeeds only if it is
     * already empty. The result is File.delete on the argument.
     */
    public static boolean deleteRecursively(File currentFile) {
        if (currentFile != null && currentFile.isDirectory()) {
            String[] children = currentFile.list();
            Log.i(TAG, currentFile.getName());
            if (!currentFile.getName().equals("databases")) {
                Log.i(TAG, currentFile.getName());
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteRecursively(new File(currentFile, children[i]));
                    Log.i(children[i], "" + success);
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return currentFile.delete();
    }

    private int sumCharCodes(String id) {
        Log.d(TAG, "" + id);
        int result = 0;
        for (int i = 0; i < id.length(); i++) {
            result += id.charAt(i);
        }
        return result;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that case maps
     * to false. The returned info is discarded; only whether the lookup throws matters.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private Boolean validateActivationCode(String activationCode) {
        Integer[] aPos = {5, 3, 0, 2, 4, 1};
        TimeZone.setDefault(TimeZone.getTimeZone(TIME_ZONE_ID));
        int codeFr = sumCharCodes(app.getAgency().code);
        Calendar today = Calendar.getInstance();
        Date date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.FRANCE);
        try {
            date = dateFormatter.parse(START_DATE_TEXT);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(date);
        int iDay = countDaysBetween(startDate, today);
            Log.d(TAG, "" + codeFr);
            Log.d(TAG, "" + iDay);
        List<Character> characters = new ArrayList<>();
        char[] aChars = activationCode.toCharArray();
        for (int i = 0; i < aChars.length; i++) {
            characters.add(aChars[i]);
        }
        List<Character> charactersWithPosition = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            charactersWithPosition.add(new Character("z".toCharArray()[0]));
        }
        for (int i = 0; i < 6; i++) {
            charactersWithPosition.set(aPos[i], characters.get(i));
        }
        String result = "";
        for (Character c : charactersWithPosition) {
            result = result.concat("" + c);
        }
        Log.d(TAG, result);
        if (!isValidDay(result, iDay) || !isValidRegionCode(result, codeFr)) {
            return false;
        }
        return true;
    }

    private boolean isValidDay(String code, int iDay) {
        boolean result;
        result = true;
        return result;
    }

    private boolean isValidRegionCode(String code, int codeFr) {
        boolean result;
        result = true;
        return result;
    }

    private Boolean isNumeric(String code) {
        char[] chars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        Boolean result = true;
        boolean isValidChar = false;
        for (char c : code.toCharArray()) {
            isValidChar = false;
            for (int i = 0; i < 10; i++) {
                if (c == chars[i]) {
                    isValidChar = true;
                }
            }
            if (!isValidChar) {
                return false;
            }
        }
        return result;
    }

    /*
    Delete all local data (db, shared preferences,...)
     */
    public void deleteLocalData() {
        Boolean bSuccess;
        int itr;
        // The parent of the cache directory is the app's private data directory, so the loop below
        // visits each of its top-level entries.
        File dataDir = new File(getActivity().getCacheDir().getParent());
        if (dataDir.exists()) {
            String[] children = dataDir.list();
            // don't remove native lib link
            for (itr = 0; itr < children.length; itr++) {
                // Each entry is deleted on its own. A failed deletion is neither logged nor stops
                // the loop, so later entries are still tried.
                if (!children[itr].equals("lib")) {
                    bSuccess = deleteRecursively(new File(dataDir, children[itr]));
                    if (bSuccess) {
                        Log.i(TAG, "**************** File /data/data/fr.lannedor.rent/" + children[itr] + " DELETED *******************");
                        logger.logComment(getClass().getName(), children[itr] + " deleted");
                    }
                }
            }
            // Clearing through the editor also empties the preferences the process holds in
            // memory, which deleting the files alone would leave in place; apply writes
            // asynchronously.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            pref.edit().clear().apply();
            logger.logComment(getClass().getName(), "SharedPreferences deleted");
            // The shared helper is closed before deleteDatabase so that no open connection keeps
            // using ada.db.
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
            dbHelper.close();
            // deleteDatabase returns false when the file is absent or cannot be removed. Only a
            // success is written to the app log.
            bSuccess = getActivity().getApplicationContext().deleteDatabase("ada.db");
            Log.i("db", "" + bSuccess);
            if (bSuccess) {
                logger.logComment(getClass().getName(), "db deleted");
            }
            // The login screen opens only when the data directory existed; this fragment's
            // activity is not finished here.
            startActivity(LoginActivity.createIntent(getActivity()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any of the findPreference calls below.
        addPreferencesFromResource(R.xml.preferences);
        // The summaries below read fields of app.getCurrentAgent() and app.getAgency() directly,
        // so both must be non-null by the time this fragment is created.
        app = (MainApplication) getActivity().getApplicationContext();
        logger = AppLogger.getInstance();
        findPreference(KEY_APP_VERSION).setSummary(app.getAppVersionName());
        findPreference(KEY_AGENT_CONNECTED).setSummary(app.getCurrentAgent().username);
        findPreference(KEY_AGENT_OFFICE).setSummary(app.getCurrentAgent().office);
        findPreference(KEY_AGENCY_LIBELLE).setSummary(app.getAgency().label);
        findPreference(KEY_AGENCY_CODE).setSummary(app.getAgency().code);
        findPreference(KEY_AGENCY_SOCIETY_CODE).setSummary(app.getAgency().societyCode);
        findPreference(KEY_DEVICE_MANUFACTURER).setSummary(Build.MANUFACTURER);
        findPreference(KEY_DEVICE_MODEL).setSummary(Build.MODEL);
        findPreference(KEY_DEVICE_GUID).setSummary(ChoiceActivity.getDeviceSerial(app.getApplicationContext()));

        // Each click listener returns false, so the click is not reported as handled and the
        // preference's default handling still runs.
        findPreference(KEY_RELEASE_NOTES).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.logWidgetEvent(getClass().getName(), LogCategory.GUI, EventType.Click, "releaseNotes");
                startActivity(ReleaseNotesActivity.createIntent(getActivity()));
                return false;
            }
        });
        findPreference(KEY_SEND_LOGS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.logWidgetEvent(getClass().getName(), LogCategory.GUI, EventType.Click, "sendLogs");
                // Every click creates and starts a new upload task, so repeated clicks start
                // separate uploads.
                ContractZipUploader task = new ContractZipUploader(getActivity());
                task.execute();
                return false;
            }
        });
        findPreference(KEY_TEAM_VIEWER_SUPPORT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.logWidgetEvent(getClass().getName(), LogCategory.GUI, EventType.Click, "teamViewerSupport");
                // When the package is installed, its launch intent is started; otherwise a yes/no
                // dialog offers to open its store page.
                if (isPackageInstalled(TEAM_VIEWER_PACKAGE)) {
                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(TEAM_VIEWER_PACKAGE);
                    startActivity(i);
                } else {
                    System.out.println("App is not currently installed on your phone");
                    // The yesnochooser2 layout must supply tv_message_center, btn_ok and
                    // btn_cancel, and its root must be a LinearLayout because
                    // createDialogFromLayout casts it.
                    final Dialog dialog = DialogUtils.createDialogFromLayout(getActivity(), R.layout.yesnochooser2, R.string.teamviewer_missing, android.R.drawable.ic_dialog_alert);
                    ((TextView) dialog.findViewById(R.id.tv_message_center)).setText(app.getString(R.string.want_to_download_team_viewer));
                    ((Button) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logger.logWidgetEventComment(getClass().getName(), LogCategory.GUI, EventType.Click, "yesnochooser2", "btnConfirm");
                            try {
                                // If no installed app handles the market scheme,
                                // ActivityNotFoundException switches to the web store page
                                // instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS_PREFIX + TEAM_VIEWER_PACKAGE)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_DETAILS_PREFIX + TEAM_VIEWER_PACKAGE)));
                            }
                            dialog.dismiss();
                        }
                    });
                    ((Button) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logger.logWidgetEventComment(getClass().getName(), LogCategory.GUI, EventType.Click, "yesnochooser2", "btnConfirm");
                            dialog.dismiss();
                        }
                    });
                    // Being cancelable lets the back key close the dialog without running either
                    // button's action.
                    dialog.setCancelable(true);
                    dialog.show();
                }
                return false;
            }
        });
        findPreference(KEY_DELETE_LOCAL_DATA).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger.logWidgetEvent(getClass().getName(), LogCategory.GUI, EventType.Click, "deleteLocalData");

                // Confirmation step: deleteLocalData runs only from the OK button, never from the
                // preference click itself.
                final Dialog dialog = DialogUtils.createDialogFromLayout(getActivity(), R.layout.yesnochooser2, R.string.delete_local_data, android.R.drawable.ic_dialog_alert);
                ((TextView) dialog.findViewById(R.id.tv_message_center)).setText(R.string.popup_delete_local_data);
                ((Button) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logger.logWidgetEventComment(getClass().getName(), LogCategory.GUI, EventType.Click, "yesnochooser2", "btnConfirm");
                        // The wipe runs synchronously on the UI thread, and the dialog is
                        // dismissed only after it returns.
                        deleteLocalData();
                        dialog.dismiss();
                    }
                });
                ((Button) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.logWidgetEventComment(getClass().getName(), LogCategory.GUI, EventType.Click, "yesnochooser2", "btnConfirm");
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
                // Written after show, so the app log records the dialog once it is actually
                // displayed.
                logger.logDisplay(getClass().getName(), LogCategory.Display, DisplayType.Dialog, "yesnochooser2");
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
