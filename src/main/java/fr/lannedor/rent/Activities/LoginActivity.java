/*
 * Login screen that gathers an office, a user name and a password and passes them to
 * LoginRequests.requestUrl. onCreate starts Stetho inspection, seeds the database's log rows when
 * there are none, initializes the application object, and wires the views. onResume checks that a
 * device serial is cached and an office is set in preferences, and shows a blocking dialog if
 * either is missing. handleAuthResult turns a result code into either an error line in errorText
 * or, on success, a saved login time and a switch to ChoiceActivity.
 */
package fr.lannedor.rent.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.stetho.Stetho;

import ch.qos.logback.classic.LoggerContext;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.DeviceInfo;
import fr.lannedor.rent.ErrorCodes;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.util.LogPathHelper;

import java.io.File;

import org.slf4j.LoggerFactory;

public class LoginActivity extends Activity {
    public static final String KEY_RADICAL_URL = "radicalUrl";
    public static final String KEY_LAST_AUTO_UPDATE = "lastAutoUpdate";
    /**
     * Holds SystemClock.elapsedRealtime(), which counts from boot, so the stored value only
     * compares with the same clock before a reboot.
     */
    public static final String KEY_LAST_LOGIN_TIME = "lastLoginTime";
    /**
     * Result codes read by handleAuthResult. Codes 0 to 6 map to fixed messages, and any code
     * above 19 is looked up in ErrorCodes instead.
     */
    public static final int MSG_NETWORK_ERROR = 0;
    public static final int MSG_SERVER_ERROR = 1;
    public static final int MSG_INTERNAL_ERROR = 2;
    public static final int MSG_AUTHENTICATION_STOPPED = 3;

    public static final int MSG_AUTHENTICATION_ERROR = 4;
    public static final int MSG_LOGIN_SUCCESS = 5;
    public static final int MSG_DEVICE_NOT_SUPPORTED = 6;
    public static final String AUTH_CODE_01 = "CODE_AUTHENTIFICATION_01";
    public static final String AUTH_CODE_02 = "CODE_AUTHENTIFICATION_02";
    public static final String KEY_JUST_LOGGED_IN = "just_logged_in";
    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_PROGRESS = 0;
    private static final int DIALOG_MANDATORY_OFFICE = 1;
    private static final int DIALOG_MANDATORY_DEVICE_ID = 2;
    private static final String TAG = LoginActivity.class.getName();
    private static final String simpleName = LoginActivity.class.getSimpleName();
    public AppLogger logger;
    public MainApplication app;
    public DatabaseHelper database;
    private EditText officeField;
    /**
     * A new progress dialog is made and shown on each valid OK click; dismissProgress closes the
     * latest one.
     */
    private ProgressDialog progressDialog;
    private LoginRequests authenticator;
    private TextView errorText;
    /**
     * Read from preferences in each onResume. It filters the user list and is sent with each login
     * request.
     */
    private String office;
    private String username;
    private String password;
    private TextView officeHeaderText;
    private EditText usernameField;
    private EditText passwordField;
    private ImageView logoImage;

    /**
     * Hides and empties the error line before a new attempt or after the resume checks pass.
     */
    private void clearError() {
        if (errorText.getVisibility() == View.VISIBLE)
            errorText.setVisibility(View.INVISIBLE);

        errorText.setText(null);
    }

    public static Intent createIntent(Context packageContext) {
        return new Intent(packageContext, LoginActivity.class);
    }

    /**
     * The extra is read in onCreate to log that the splash screen was displayed.
     */
    public static Intent createSplashIntent(Context packageContext, boolean splashScreenDisplayed) {
        Intent intent = new Intent(packageContext, LoginActivity.class);
        intent.putExtra("splashscreen_displayed", splashScreenDisplayed);

        return intent;
    }

    /**
     * Makes the error line visible if it was hidden, then shows the string resource.
     */
    private void showErrorResource(int resourceId) {
        if (errorText.getVisibility() == View.INVISIBLE)
            errorText.setVisibility(View.VISIBLE);

        errorText.setText(getResources().getString(resourceId));
    }

    /**
     * Same as showErrorResource, but for a ready-made text such as one from ErrorCodes.
     */
    private void showErrorMessage(String messageToDisplay) {
        if (errorText.getVisibility() == View.INVISIBLE)
            errorText.setVisibility(View.VISIBLE);

        errorText.setText(messageToDisplay);
    }

    public void handleAuthResult(int msg) {
        // Codes above 19 go to ErrorCodes. Codes 7 to 19 match no case, so they change nothing on
        // screen.
        if (msg > 19) {

            showErrorMessage(ErrorCodes.getErrorMessage(msg));
        } else
            switch (msg) {
                case MSG_NETWORK_ERROR:
                    logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
                    showErrorResource(R.string.connection_error);
                    break;
                case MSG_SERVER_ERROR:
                    logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
                    showErrorResource(R.string.server_error);
                    break;
                case MSG_INTERNAL_ERROR:
                    logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
                    showErrorResource(R.string.internal_error);
                    break;
                case MSG_AUTHENTICATION_ERROR:
                    logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.AUTHENTICATION_ERROR);
                    showErrorResource(R.string.authentication_error);
                    break;
                case MSG_AUTHENTICATION_STOPPED:
                    logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.AUTHENTICATION_STOPPED);
                    showErrorResource(R.string.authentication_stopped);
                    break;
                case MSG_LOGIN_SUCCESS:
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Saves the login moment on the boot-relative clock, with an asynchronous
                        // apply.
                        editor.putLong(KEY_LAST_LOGIN_TIME, SystemClock.elapsedRealtime());
                        editor.apply();
                        // finish() removes the login screen, so Back from ChoiceActivity does not
                        // return here.
                        startActivity(ChoiceActivity.createIntentWithLogin(this, true));
                        finish();

                    break;

                case MSG_DEVICE_NOT_SUPPORTED:
                    logger.logError(TAG, AppLogger.LogCategory.Error, AppLogger.ErrorType.DEVICE_NOT_SUPPORTED_ERROR);
                    showErrorResource(R.string.device_not_supported_error);
                    break;
            }
    }
    public void initReporter() {

        // Enables Stetho's dumpapp and web inspector for this app context.
        final Stetho.InitializerBuilder edmBuilder = Stetho.newInitializerBuilder(this);
        edmBuilder.enableDumpapp(Stetho.defaultDumperPluginsProvider(this));
        edmBuilder.enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this));
        Stetho.initialize(edmBuilder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initReporter();

        //test du log
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // The last log file's path is built from logback context properties: the log directory,
        // FILE_NAME, "V" plus LOG_VERSION, and EXTENSION. Its existence is only written to the
        // debug log.
        String version = lc.getProperty("LOG_VERSION");
        final String versionPart = "V" + version;
        final String lastLog = LogPathHelper.getLogDirectory(this) + lc.getProperty("FILE_NAME") + versionPart + lc.getProperty("EXTENSION");
        Log.d("SplashScreenActivity", lastLog);
        File logFile = new File(lastLog);
        Log.d("SplashScreenActivity", logFile.exists() + "");
        if (logFile.exists()) {
        }

        database = DatabaseHelper.getInstance(this);
        // The log rows are inserted only when the table is empty, so later launches do not add
        // them again.
        if (database.countLogs() == 0) {
            database.insertLogs();
        }
        app = (MainApplication) getApplicationContext();
        app.initialize();
        logger = AppLogger.getInstance();

        if (getIntent().getBooleanExtra("splashscreen_displayed", false)) {
            logger.logDisplay(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Layout, "splashscreen");
        }
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.login));

        final ActionBar bar = getActionBar();
        // Only the custom action bar view is shown, without the default title or icon.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // hides the action bar on devices with a hardware menu key
        if (android.os.Build.VERSION.SDK_INT > 14) {
            if (ViewConfiguration.get(this).hasPermanentMenuKey()) bar.hide();
        }

        ((TextView) findViewById(R.id.app_version)).setText(app.getAppVersionName());

        // Prepares DeviceInfo so that onResume can read the cached serial.
        DeviceInfo.initialize(this);

        errorText = (TextView) findViewById(R.id.errorMessage);

        final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButtonConnMode);

        toggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                app.setOnline(toggleButton.isChecked());
            }
        });

        // Each creation starts in online mode, with the toggle checked to match. Later toggles
        // update the app through the click listener.
        app.setOnline(true);
        toggleButton.setChecked(true);

        officeField = (EditText) findViewById(R.id.office);
        // A tap on the office field opens preferences instead of editing, because the office is
        // read from preferences on resume.
        officeField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                logger.logWidgetEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "editTextOffice");
                startActivity(SimplePreferencesActivity.createIntent(LoginActivity.this));
            }
        });

        usernameField = (EditText) findViewById(R.id.editTextUsername);
        passwordField = (EditText) findViewById(R.id.editTextPassword);

        CheckBox cbShowPswd = (CheckBox) findViewById(R.id.cb_show_password);
        cbShowPswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password and checked shows it plainly. Each change is logged
                // with "hidden" or "shown".
                if (!isChecked) {
                    // hide password
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "editTextPassword", "hidden");
                } else {
                    //show password
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                    logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "editTextPassword", "shown");
                }
            }
        });

        Button userButton = (Button) findViewById(R.id.user_button);

        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logWidgetEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "buttonUser");

                // The list holds only users stored for the office read in onResume.
                Cursor cursor = database.queryUsers(office);
                startManagingCursor(cursor);

                if (cursor.getCount() > 0) {

                    final Dialog dialog = DialogUtils.createDialog(LoginActivity.this, R.layout.list, R.string.choose_user, android.R.drawable.ic_menu_help);

                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(LoginActivity.this, R.layout.textrow, cursor, new String[]{"username"}, new int[]{R.id.textView1});

                    ListView listview = (ListView) dialog.findViewById(R.id.listView);
                    listview.setAdapter(adapter);
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "listView", String.valueOf(position));
                            // Rows in the list match cursor rows one to one, so the clicked
                            // position moves the cursor to the chosen user.
                            cursor.moveToPosition(position);
                            usernameField.setText(cursor.getString(cursor.getColumnIndex("username")));
                            dialog.dismiss();

                        }
                    });

                    dialog.setCancelable(true);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface closed) {
                            cursor.close();
                        }
                    });

                    dialog.show();
                } else {
                    cursor.close();
                    DialogUtils.showToast(LoginActivity.this, getResources().getString(R.string.no_user_db));
                }

                // The cursor is not closed here. The adapter and the item listener still read it
                // while the dialog stays open; it is closed when the dialog goes.
                stopManagingCursor(cursor);
            }
        });

        Button button = (Button) findViewById(R.id.buttonOk);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logWidgetEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "buttonOk");

                clearError();

                CharSequence username = usernameField.getText();

                // The user name is checked first. If it is empty, only that field gets an error
                // and the password is not checked.
                if (username == null || username.length() == 0) {
                    usernameField.setError(getResources().getString(R.string.malformed_username));

                } else {
                    CharSequence password = passwordField.getText();
                    if (password == null || password.length() == 0) {
                        passwordField.setError(getResources().getString(R.string.malformed_password));

                    } else {

                        // The trimmed-to-string values are kept in fields so they can be passed to
                        // the request below.
                        LoginActivity.this.username = username.toString();
                        LoginActivity.this.password = password.toString();

                        progressDialog = new ProgressDialog(LoginActivity.this);
                        progressDialog.setMessage(getText(R.string.authenticating));
                        progressDialog.setIndeterminate(true);
                        // Not cancelable, so the user cannot leave it open and start a second
                        // request while one runs.
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        logger.logWebServiceStatus(TAG, AppLogger.LogCategory.Network, AppLogger.WebServiceType.GetURL, AppLogger.NetworkStatus.Start);
                        // The office sent is the value read in onResume, not the text shown in
                        // officeField.
                        authenticator.requestUrl(LoginActivity.this.username, LoginActivity.this.password, office);
                    }
                }
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the password keyboard only hides the keyboard. Submitting still needs
                // the OK button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // The soft keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The OK listener reads authenticator only on a click, after onCreate has finished and
        // this has been set.
        authenticator = new LoginRequests(LoginActivity.this);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle savedInstanceState) {
        // Builds a non-cancelable, indeterminate progress dialog like the one the OK button shows.
        if (id == DIALOG_PROGRESS) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.authenticating));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_progress_authentication_id", "ProgressDialog");

            return progressDialog;
        }

        if (id == DIALOG_MANDATORY_DEVICE_ID) {
            final Dialog dialog = DialogUtils.createDialogWithMessage(this, R.layout.simpledialog, R.string.device_id, R.string.mandatory_device_id,
                    android.R.drawable.ic_dialog_alert);

            Button ok = (Button) dialog.findViewById(R.id.ok_button);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a device serial the screen cannot be used, so dismissing the dialog
                    // also closes the activity.
                    dismissDialog(DIALOG_MANDATORY_DEVICE_ID);
                    finish();
                }
            });

            logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_mandatory_device_id", "simpledialog");
            return dialog;

        }

        if (id != DIALOG_MANDATORY_OFFICE) {
            return super.onCreateDialog(id, savedInstanceState);
        }

        final Dialog dialog = DialogUtils.createDialogFromLayout(this, R.layout.mandatoryoffice, R.string.please_office_title, android.R.drawable.ic_dialog_alert);
        // Cancelling with Back also finishes the activity, through the cancel listener below.
        dialog.setCancelable(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface argdialog) {
                finish();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.ok_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After preferences close, onResume runs again and reads the office once more.
                dismissDialog(DIALOG_MANDATORY_OFFICE);

                // user enters the preferences configuration screen
                startActivity(SimplePreferencesActivity.createIntent(LoginActivity.this));
            }
        });

        Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing to set an office closes the login screen.
                finish();
            }
        });

        logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_mandatory_office", "mandatoryoffice");
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(this.logger == null)
            logger = AppLogger.getInstance();

        logger.logDisplay(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Layout, "login");

        // check device serial id
        String serial = DeviceInfo.getSerialCache();
        // The serial is checked before the office. With no serial, the office is not read and the
        // error line is not cleared.
        if (serial == null) {
            showDialog(DIALOG_MANDATORY_DEVICE_ID);
        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The office is read on every resume, so a value changed in preferences shows up on
            // return.
            office = prefs.getString("office", null);
            if (office == null) {
                // dialog handles the preferences activity creation
                showDialog(DIALOG_MANDATORY_OFFICE);
            } else {

                officeField.setText(office);

                TextView officeHeaderText = (TextView) findViewById(R.id.office_header);
                officeHeaderText.setText(office);
            }

            clearError();
        }

        // The database helper is fetched again on each resume.
        database = DatabaseHelper.getInstance(this);
    }

    public void dismissProgress() {
        // Closes the dialog made by the latest OK click.
        progressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection is reported as handled, and nothing is done with it.
        return true;
    }
}
