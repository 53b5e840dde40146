/*
 * Runs the screen shown after login. It shows how many contracts and vehicle check-outs still wait
 * to be uploaded, loads pending or picked-up contracts and vehicle lists from the server, and
 * opens the matching forms. Each background AsyncTask fetches through HttpHelper and returns an
 * int code, which onPostExecute hands to handleResult; handleResult turns it into an error line, a
 * managed dialog or a new activity. onResume recounts the queues through updateDisplay, registers
 * four broadcast receivers and schedules runSynchro every 150 seconds, and onPause removes both.
 * runSynchro starts SubmitSynchroService for the next queued item, and with empty queues it
 * uploads logs and checks for an app update.
 */
package fr.lannedor.rent.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.okhttp.OkHttpClient;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.DeviceInfo;
import fr.lannedor.rent.ErrorCodes;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.OptionSection;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.http.BitmapCache;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.FileUtils;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.CheckOption;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.ReferenceCode;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.rest.ApkReleaseResponse;
import fr.lannedor.rent.rest.ApplicationService;
import fr.lannedor.rent.service.SubmitSynchroService;
import fr.lannedor.rent.upload.ContractUploader;
import fr.lannedor.rent.upload.PingTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;
import retrofit.SimpleXmlConverterFactory;

/**
 * The counters and flags below are shared between the UI-thread callbacks. updateDisplay, the
 * receivers and the dialogs write them, and runSynchro and handleResult read them. The
 * doInBackground methods of the inner tasks also read and write app and database from a worker
 * thread.
 */
public class ChoiceActivity extends Activity
{
	/**
	 * LOG_TAG labels logcat lines; CLASS_NAME identifies this screen in every AppLogger entry.
	 */
	private static final String LOG_TAG = ChoiceActivity.class.getSimpleName();
	private static final String CLASS_NAME = ChoiceActivity.class.getName();
	/**
	 * Codes that the background tasks return and that handleResult switches on. Values 0 to 22
	 * each have a case there, and any value above 29 is looked up in ErrorCodes instead.
	 */
	private static final int RESULT_CONNECTION_ERROR = 0;
	private static final int RESULT_SERVER_ERROR = 1;
	private static final int RESULT_INTERNAL_ERROR = 2;
	private static final int RESULT_LOADING_STOPPED = 3;
	private static final int RESULT_SHOW_VEHICLE_BOL_LIST = 4;
	private static final int RESULT_SHOW_VEHICLE_EOL_LIST = 5;
	private static final int RESULT_SHOW_PENDING_LIST = 6;
	private static final int RESULT_SHOW_PICKEDUP_LIST = 7;
	private static final int RESULT_OPEN_VEHICLE_BOL_FORM = 8;
	private static final int RESULT_OPEN_VEHICLE_LEASE_FORM = 9;
	private static final int RESULT_SYNCHRO_ON = 10;
	private static final int RESULT_SYNCHRO_OFF = 11;
	private static final int RESULT_OPEN_MAIN = 12;
	private static final int RESULT_RETRY = 13;
	private static final int RESULT_SHOW_AGENCIES = 14;
	private static final int RESULT_DELAYED_DIALOG = 15;
	private static final int RESULT_UP_TO_DATE = 16;
	private static final int RESULT_SHOW_TRANSFER_LIST = 17;
	private static final int RESULT_UPDATE_AVAILABLE = 18;
	private static final int RESULT_DOWNLOAD_APK = 19;
	private static final int RESULT_INSTALL_UPDATE = 20;
	private static final int RESULT_DEBUG_FINISHED = 21;
	private static final int RESULT_API_TOO_OLD = 22;

	/**
	 * Action that submitReceiver listens for while the activity is resumed; receiving it starts
	 * SubmitAsyncTask and finishes this activity.
	 */
	public static final String ACTION_SUBMIT_CONTRACT = "fr.lannedor.rent.SUBMIT_CONTRACT";

	/**
	 * Ids passed to showDialog. Each has a case in onCreateDialog, and the list dialogs also have
	 * a case in onPrepareDialog that fills them from a new cursor each time they are shown.
	 */
	private static final int DIALOG_CHOOSE_PROGRESS_ID = 0;
	private static final int DIALOG_SHOW_VEHICLE_BOL = 1;
	private static final int DIALOG_SELECT_VEHICLE_EOL = 2;
	private static final int DIALOG_SHOW_PENDING = 3;
	private static final int DIALOG_SELECT_PICKEDUP = 4;
	private static final int DIALOG_ASK_EXIT = 5;
	private static final int DIALOG_ASK_FOR_SYNCHRO = 6;
	private static final int DIALOG_COPY_PICS = 7;
	private static final int DIALOG_CONFIRM_UPDATE = 8;
	private static final int DIALOG_SELECT_AGENCY = 9;
	private static final int DIALOG_NETWORK_NEEDED = 10;
	private static final int DIALOG_SHOW_TRANSFER_LIST = 11;
	private static final int DIALOG_LOADING_HORIZONTAL = 12;
	private static final int DIALOG_TRANSFER_PROGRESS_7 = 13;
	private static final int DIALOG_TRANSFER_PROGRESS_3 = 14;
	private static final int DIALOG_DOWNLOAD_IN_PROGRESS = 15;
	private static final int DIALOG_CHECKING_UPDATE = 16;
	private static final int DIALOG_PENDING_CANNOT_UPDATE = 17;
	private static final int DIALOG_DEVICE_API_LOWER = 18;

	/**
	 * Preference key for the current office code. The agencies dialog writes it and onCreate reads
	 * it into the header.
	 */
	private static final String PREF_OFFICE = "office";
	private static final String SYNC_LABEL = "sync";
	/**
	 * Contract types sent to HttpHelper.saveContracts by LoadContractsAsyncTask: the Existing
	 * button asks for picked-up contracts and the New button for pending ones.
	 */
	private static final String STATE_PICKED_UP = "PICKEDUP";
	private static final String STATE_PENDING = "PENDING";

	private static final int CONNECTION_TIMEOUT_MS = 20000;
	/**
	 * Delay before the network-needed dialog appears after updateDisplay finds no usable
	 * connection. If the network returns within these 20,000 ms, onConnectivityChanged removes the
	 * callback and the dialog never shows.
	 */
	private static final int DIALOG_DELAY_MS = 20000;

	private static final int DEFAULT_CODE = 0;
	/**
	 * Preference key that persists app.isSynchro(). RESULT_SYNCHRO_ON, RESULT_SYNCHRO_OFF and
	 * LoadContractsAsyncTask write it, and onResume reads it back into the app.
	 */
	private static final String PREF_SYNCHRO_STATUS = "synchro_status";
	private static final String COMPANY_LABEL = "Vendor";
	private static final String MODE_DARKSIDE = "DARKSIDE";
	/**
	 * Period of the repeating runSynchro callback scheduled in onResume: 150 * 1000 = 150,000 ms,
	 * so the queue is checked every two and a half minutes while the screen is in front.
	 */
	private static final int SYNCHRO_INTERVAL_MS = 150 * 1000;
	/**
	 * Package whose versionCode is sent with each update check, as read through getVersionCode.
	 */
	private static final String PACKAGE_NAME = "fr.lannedor.rent";
	private String currentVersionCode = null;
	/**
	 * Queue sizes cached by updateDisplay: contracts in state 0, contracts in state 1, and pending
	 * vehicle check-outs. runSynchro and the RESULT_UPDATE_AVAILABLE case read these cached
	 * values, so they are as fresh as the last updateDisplay call and not fresher.
	 */
	private long pendingContractCount;
	private long pickedUpContractCount;
	private long pendingVehicleBolCount;
	/**
	 * Value of database.getFirstUploadLogId() from the last updateDisplay. runSynchro tries a log
	 * upload only when it is non-zero.
	 */
	private long firstUploadLogId;
	private DatabaseHelper database;
	private ProgressDialog loadingDialog;
	private Dialog customDialog;
	private ProgressDialog unusedDialog;
	private ImageView photoView;
	/**
	 * Network-needed dialog kept from onCreateDialog, so that both its own OK button and
	 * onConnectivityChanged can close it.
	 */
	private Dialog networkDialog;
	private MainApplication app;
	private TextView errorView;
	private String pendingName = null;
	private TextView versionView;
	private LinearLayout synchroLayout;
	private ProgressBar synchroProgress;
	private ProgressBar vehicleBolProgress;
	private TextView vehicleBolCountView;
	private TextView queueCountView;
	/**
	 * Filled from the last update response that reported a new version. appCode goes into the
	 * download request, and releaseNote and nextVersion go into the confirm-update dialog.
	 */
	private String appCode;
	private String releaseNote;
	private String nextVersion;
	private String savedVersionCode;
	private ProgressDialog loadingProgressDialog = null;
	private SharedPreferences prefs;
	private int retryCount = 0;
	/**
	 * The repeating synchro callback. It is kept so that onPause can remove it and later resumes
	 * can post the same instance again.
	 */
	private Runnable synchroRunnable;
	/**
	 * Latest delayed network-dialog callback, kept so that onConnectivityChanged can remove it by
	 * reference.
	 */
	private Runnable dialogRunnable;

	private AppLogger logger;
	private Boolean networkConnected = false;
	/**
	 * Set when runSynchro starts a contract upload and cleared by submitDoneReceiver. While it is
	 * true, runSynchro does not start vehicle check-outs, so queued contracts go first.
	 */
	private Boolean submitRunning = false;
	private Handler synchroHandler = new Handler();
	private Handler dialogHandler = new Handler();
	/**
	 * Becomes true once synchroRunnable has been built. From then on, onResume reposts the
	 * existing runnable instead of creating another one.
	 */
	private Boolean synchroScheduled = false;
	/**
	 * When true, connectivityReceiver ignores the next CONNECTIVITY_ACTION delivery and only
	 * clears this flag; any later delivery goes to onConnectivityChanged.
	 */
	private Boolean ignoreNextConnectivityChange = true;
	private ReferenceCode agency;
	/**
	 * Copied from the just_logged_in extra. It is passed to getNextContractToUpload by runSynchro
	 * and reset at the end of runSynchro, so only the first run after login sees true.
	 */
	private Boolean justLoggedIn = false;
	private Handler mainHandler = new Handler();


	/**
	 * Returns the Rental folder inside the shared Pictures directory, creating it when needed. It
	 * returns null when external storage is not mounted read/write or the folder cannot be
	 * created.
	 */
	private File getPhotoDirectory()
	{
		File photoDir = null;

		File pictureDir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			pictureDir = new File(
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES),
					getFolderName());
			// mkdirs returns false both when creation fails and when the folder already exists, so
			// exists() tells the two cases apart and only a real failure returns null.
			if (!pictureDir.mkdirs())
			{
				if (!pictureDir.exists())
				{
					Log.d("CameraSample", "failed to create directory");
					return null;
				}
			}

			photoDir = pictureDir;
		}
		else
		{
			Log.v("Rental debug", "External storage is not mounted READ/WRITE.");
		}

		return photoDir;
	}

	/**
	 * Returns the hardware serial from Build.SERIAL. Update checks and log uploads send it as the
	 * device identifier.
	 */
	public static String getDeviceSerial(Context context)
	{
		return Build.SERIAL;
	}

	/**
	 * Returns true only when the archive file exists and parses, carries at least one signature,
	 * declares this app's package name, and its set of signatures equals the installed app's set.
	 * Any missing piece, or a failed lookup of the installed package, gives false.
	 */
	private boolean hasMatchingSignature(File apkFile)
	{
		if (!apkFile.exists())
		{
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null)
			{
				return false;
			}
			// Comparing HashSets ignores order and duplicates. Archive signatures {A,B} against
			// installed {B,A} count as equal, while {A} against {A,B} does not.
			return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Shows a message, a dialog or an activity according to the result code.
	 *
	 * @param result Result code
	 */
	private void handleResult(int result)
	{
		// Codes above 29 take their text from ErrorCodes.getErrorMessage. Codes 23 to 29, and any
		// negative code, match no case below and change nothing on screen.
		if (result > 29)
		{
			showErrorText(ErrorCodes.getErrorMessage(result));
		}
		else
		{
			switch (result)
			{
				case RESULT_CONNECTION_ERROR:
					showErrorResId(R.string.connection_error);
					break;

				case RESULT_SERVER_ERROR:
					showErrorResId(R.string.server_error);
					break;

				case RESULT_INTERNAL_ERROR:
					showErrorResId(R.string.internal_error);
					break;

				case RESULT_LOADING_STOPPED:
					showErrorResId(R.string.loading_stopped);
					break;

				case RESULT_SHOW_PENDING_LIST:
					showDialog(DIALOG_SHOW_PENDING);
					break;

				case RESULT_SHOW_PICKEDUP_LIST:
					showDialog(DIALOG_SELECT_PICKEDUP);
					break;

				// By the time this code arrives, the task or list handler has already stored the
				// contract and the returning and early flags in app.
				case RESULT_OPEN_MAIN:
					startActivity(MainActivity.createIntent(this));
					break;

				case RESULT_OPEN_VEHICLE_BOL_FORM:
					startActivity(VehicleBOLActivity.newIntent(this));
					break;

				case RESULT_OPEN_VEHICLE_LEASE_FORM:
					startActivity(VehicleLeaseActivity.newIntent(this));
					break;

				case RESULT_SHOW_VEHICLE_EOL_LIST:
					showDialog(DIALOG_SELECT_VEHICLE_EOL);
					break;

				case RESULT_SHOW_VEHICLE_BOL_LIST:
					showDialog(DIALOG_SHOW_VEHICLE_BOL);
					break;

				case RESULT_SHOW_AGENCIES:
					showDialog(DIALOG_SELECT_AGENCY);
					break;

				case RESULT_SYNCHRO_ON:
				{
					// The flag is saved under PREF_SYNCHRO_STATUS so that onResume can restore it.
					// commit writes it synchronously before updateDisplay redraws from the new
					// state.
					app.setSynchro(true);
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit();
					edit.putBoolean(PREF_SYNCHRO_STATUS, app.isSynchro());
					edit.commit();
					updateDisplay();
				}
				break;

				case RESULT_SYNCHRO_OFF:
				{
					app.setSynchro(false);
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit();
					edit.putBoolean(PREF_SYNCHRO_STATUS, app.isSynchro());
					edit.commit();
					// Turning synchro off also puts the app back into online mode, so the
					// following updateDisplay takes the online branch.
					app.setOnline(true);
					updateDisplay();
				}
				break;

				case RESULT_SHOW_TRANSFER_LIST:
					showDialog(DIALOG_SHOW_TRANSFER_LIST);
					break;

				case RESULT_DELAYED_DIALOG:
				{
					// Posts the network-needed dialog to run after DIALOG_DELAY_MS. Each call
					// replaces dialogRunnable, so only the newest callback can be removed by
					// reference; the removeCallbacksAndMessages(null) calls in
					// onConnectivityChanged and onPause clear any older ones too.
					dialogRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							showDialog(DIALOG_NETWORK_NEEDED);
						}
					};
					dialogHandler.postDelayed(dialogRunnable, DIALOG_DELAY_MS);
				}
				break;

				case RESULT_UP_TO_DATE:
					// The green color lasts only until the next clearErrorMessage, which sets the
					// error line back to red.
					errorView.setTextColor(getResources().getColor(R.color.green));
					showErrorResId(R.string.app_up_to_date);
					break;

				case RESULT_UPDATE_AVAILABLE:
					// No update is offered while anything is still queued. For example, 2 pending
					// contracts, 0 picked up and 1 vehicle check-out add up to 3, so the
					// cannot-update dialog shows instead of the install prompt. All three values
					// are the counts cached by updateDisplay.
					if (pendingContractCount + pickedUpContractCount + pendingVehicleBolCount != 0)
					{
						showDialog(DIALOG_PENDING_CANNOT_UPDATE);
					}
					else
					{
						showDialog(DIALOG_CONFIRM_UPDATE);
					}
					break;

				case RESULT_DOWNLOAD_APK:
					// Reached from downloadReceiver when DownloadManager reports a finished
					// download. The path matches the name requested in the RESULT_INSTALL_UPDATE
					// case.
					File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Rental-EtatDescriptif.apk");
					// Checked and installed from the app's own copy, which no other app can change in between
					File apkFile = getFileStreamPath("Rental-EtatDescriptif.apk");
					boolean copied = FileUtils.copyFile(downloaded.getPath(), apkFile.getPath());
					// The public download is deleted whether or not the copy succeeded, so only
					// the private copy remains.
					downloaded.delete();
					// The private copy is made world-readable so that the system installer can
					// open it through a file URI. A failed copy, a failed permission change or a
					// signature mismatch deletes the private copy and shows the internal-error
					// message instead.
					if (!copied || !apkFile.setReadable(true, false) || !hasMatchingSignature(apkFile))
					{
						if (apkFile.exists())
						{
							apkFile.delete();
						}
						showErrorResId(R.string.internal_error);
						break;
					}
					// ACTION_VIEW with the package-archive MIME type hands the file to the system
					// package installer. FLAG_ACTIVITY_NEW_TASK starts the installer in its own
					// task.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;

				case RESULT_INSTALL_UPDATE:
					// Any earlier file with the same name is removed first, so that
					// DownloadManager writes a new file at the exact path the RESULT_DOWNLOAD_APK
					// case later copies from.
					String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Rental-EtatDescriptif.apk";
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

					File file = new File(downloadPath);
					if (file.exists())
					{
						file.delete();
					}

					// The download request carries appCode, taken from the last update response
					// that offered a new version.
					Uri uri = Uri.parse("http://updates.example/s/app/get_apk.php?appcode=" + appCode);
					Uri destinationUri = Uri.parse(downloadPath);
					DownloadManager.Request request = new DownloadManager.Request(uri).setDestinationUri(destinationUri);

					DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

					// Queues the download over Wi-Fi or mobile data but not while roaming.
					// Completion arrives as ACTION_DOWNLOAD_COMPLETE at downloadReceiver, which is
					// registered only between onResume and onPause.
					long downloadId = manager.enqueue(new DownloadManager.Request(uri)
							.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
							.setAllowedOverRoaming(false)
							.setTitle("Rental")
							.setDescription("Etat Descriptif")
							.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Rental-EtatDescriptif.apk"));
					break;

				case RESULT_DEBUG_FINISHED:
					showErrorResId(R.string.debug_finished);
					break;

				case RESULT_API_TOO_OLD:
					Log.d(LOG_TAG, "DEVICE_API_LOWER");
					showDialog(DIALOG_DEVICE_API_LOWER);
					break;
			}
		}
	}

	/**
	 * Hides and empties the error line and resets its color to red, which undoes the green set for
	 * the up-to-date message.
	 */
	private void clearErrorMessage()
	{
		if (errorView.getVisibility() == View.VISIBLE)
		{
			errorView.setVisibility(View.INVISIBLE);
		}
		errorView.setTextColor(getResources().getColor(R.color.red));
		errorView.setText(null);
	}


	/**
	 * Check if submit synchronisation service is running.
	 *
	 * @return true if service is running, false otherwise
	 */
	private boolean isSubmitServiceRunning()
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Walks every running service reported by ActivityManager and compares class names as
		// strings. It returns true at the first SubmitSynchroService match and false when the list
		// holds none.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		String SUBMIT_SYNCHRO_SERVICE = "fr.lannedor.rent.service.SubmitSynchroService";

		for (ActivityManager.RunningServiceInfo info : services)
		{
			if (SUBMIT_SYNCHRO_SERVICE.equals(info.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Intent with no extras, so justLoggedIn keeps its default of false in the new activity.
	 */
	public static Intent createIntent(Context context)
	{
		return new Intent(context, ChoiceActivity.class);
	}

	/**
	 * Adds the just_logged_in extra that onCreate copies into justLoggedIn.
	 */
	public static Intent createIntentWithLogin(Context context, boolean justLoggedIn)
	{
		Intent intent = new Intent(context, ChoiceActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean("just_logged_in", justLoggedIn);
		intent.putExtras(extras);
		return intent;
	}

	/**
	 * For receiving internet connectivity events.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only CONNECTIVITY_ACTION is acted on. The delivery that arrives right after
			// registration in onResume is skipped through ignoreNextConnectivityChange; later
			// changes go to onConnectivityChanged.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				if (!ignoreNextConnectivityChange)
				{
					onConnectivityChanged(context, intent);
				}
				else
				{
					ignoreNextConnectivityChange = false;
				}
			}
		}
	};
	private long lastSyncTime;

	/**
	 * Refreshes the display after a connectivity change.
	 */
	private void onConnectivityChanged(Context context, Intent intent)
	{
		Log.e("Network", "Network connectivity change");
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

			// On a live connection, this branch clears the error line, cancels any queued network
			// dialog, closes one that is already showing, then recomputes online mode and redraws.
			// On loss, it only recomputes and redraws, and updateDisplay then queues the delayed
			// dialog itself.
			if (netInfo != null && netInfo.isConnected())
			{
				String netType = netInfo.getExtraInfo();
				Log.e("Network", "Network connectivity retrieved");

				clearErrorMessage();
				// removeCallbacks drops the latest dialogRunnable, and
				// removeCallbacksAndMessages(null) drops anything else still queued on
				// dialogHandler, including older delayed dialogs.
				dialogHandler.removeCallbacks(dialogRunnable);
				dialogHandler.removeCallbacksAndMessages(null);
				if (networkDialog != null && networkDialog.isShowing())
				{
					networkDialog.dismiss();
				}

				app.setOnline(app.isNetworkAvailable());
				updateDisplay();
			}
			else if (netInfo == null || !netInfo.isConnected())
			{
				Log.e("Network", "Network connectivity lost");
				app.setOnline(app.isNetworkAvailable());
				updateDisplay();
			}
		}
	}

	/**
	 * Makes the error line visible if it is hidden and shows a string resource. showErrorText
	 * below does the same with raw text, which handleResult uses for ErrorCodes messages.
	 */
	private void showErrorResId(int resource)
	{
		if (errorView.getVisibility() == View.INVISIBLE)
		{
			errorView.setVisibility(View.VISIBLE);
		}

		errorView.setText(getResources().getString(resource));
	}

	private void showErrorText(String text)
	{
		if (errorView.getVisibility() == View.INVISIBLE)
		{
			errorView.setVisibility(View.VISIBLE);
		}

		errorView.setText(text);
	}


	/**
	 * Moves the upload queue forward. It is called from updateDisplay when in online mode with a
	 * connection, and from synchroRunnable every 150 s. It relies on the counts cached by the last
	 * updateDisplay rather than counting again.
	 */
	private void runSynchro()
	{
		Log.d(LOG_TAG, "nb1: " + pendingContractCount + " nb2: " + pickedUpContractCount + " nb3: " + pendingVehicleBolCount + " isSubmitSynchroRunning: " +
				isSubmitServiceRunning());
		// While the service is idle, both progress bars are hidden and the next item is started,
		// contracts before vehicle check-outs.
		if (!isSubmitServiceRunning())
		{
			// if SubmitService don't runs or is terminated normaly, invisible progressbar, if pending contracts to sent restart SubmitSynchroService
			synchroProgress.setVisibility(View.INVISIBLE);
			vehicleBolProgress.setVisibility(View.INVISIBLE);
			Log.d(LOG_TAG, "LogAL ChoiceActivity No SubmitService, contracts pending waiting: " + Long.toString(database.countContracts(0)) +
					"vehicle bol waiting: " + Long.toString(database.countContractsPendingVehiclesBol()));
			if (pendingContractCount + pickedUpContractCount != 0)
			{
				// Set before the lookup. While it is true, the vehicle branch below is skipped
				// until submitDoneReceiver clears it.
				submitRunning = true;
				// Receives true only on the first run after login, because justLoggedIn is reset
				// at the end of this method.
				String contractNumber = database.getNextContractToUpload(justLoggedIn);
				// The string "none" means no contract is eligible; no service is started then, and
				// the contract progress bar stays hidden.
				if (!contractNumber.equals("none"))
				{
					Log.d(LOG_TAG, "LogAL ChoiceActivity SubmitService restart for contract");
					startService(SubmitSynchroService.createContractIntent(ChoiceActivity.this, contractNumber));
					synchroProgress.setVisibility(View.VISIBLE);

				}

			}
			if (pendingVehicleBolCount != 0 && !submitRunning)
			{
				String vehicleBolNumber = database.getNextVehicleBolToUpload();
				if (!vehicleBolNumber.equals("none"))
				{
					startService(SubmitSynchroService.createVehicleIntent(ChoiceActivity.this, "VehicleBOL_toSend", vehicleBolNumber));
					vehicleBolProgress.setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			// While the service is already busy, the bars only show which queues are non-empty.
			if (pendingContractCount + pickedUpContractCount != 0)
			{
				synchroProgress.setVisibility(View.VISIBLE);
			}

			if (pendingVehicleBolCount != 0)
			{
				vehicleBolProgress.setVisibility(View.VISIBLE);
			}
		}


		// The log upload and the update check run only when both queues are empty, so they never
		// run alongside a contract or vehicle upload started from here.
		if (pendingContractCount + pickedUpContractCount == 0)
		{
			synchroProgress.setVisibility(View.INVISIBLE);
			Boolean logServer = Boolean.FALSE;

			if (pendingVehicleBolCount == 0)
			{


				// A log upload needs online mode, a non-zero first log id and the send-log flag
				// that onResume sets after 20 hours. Only a log number of 0 or more is uploaded.
				if (app.isOnline() && firstUploadLogId != 0 && app.isSendLogFile())
				{
					clearErrorMessage();
					int logFileNumber = database.getFirstLogToUpload();
					Log.d(LOG_TAG, "logFileNumber: " + logFileNumber);
					if (logFileNumber > -1)
					{
						HttpHelper.uploadLogFile(
								app.getApplicationContext(),
								logFileNumber,
								app.getAgency().code,
								getDeviceSerial(app), database, logServer);
					}

				}

				// app.isCheckUpdate() is set by onResume shortly after login when the last
				// successful check is old enough. It is cleared at the end of this block, so each
				// arming leads to at most one automatic check.
				if (app.isOnline() && app.isCheckUpdate())
				{
					clearErrorMessage();


					currentVersionCode = getVersionCode(PACKAGE_NAME);
					String guid = getDeviceSerial(getApplicationContext());

					final ProgressDialog checkingDialog = new ProgressDialog(ChoiceActivity.this);
					checkingDialog.setMessage(getText(R.string.checking_update));
					checkingDialog.setIndeterminate(true);
					logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_update_progress_id", "ProgressDialog");
					checkingDialog.show();
					logger.logWebServiceStatus(CLASS_NAME, LogCategory.Network, AppLogger.WebServiceType.GetUpdate, AppLogger.NetworkStatus.Start);

					OkHttpClient okHttpClient = new OkHttpClient();
					Retrofit retrofit = new Retrofit.Builder()
							.baseUrl("http://updates.example")
							.client(okHttpClient)
							.addConverterFactory(SimpleXmlConverterFactory.create())
							.build();

					String path = "http://updates.example/tablette/get_apk_release.php";
					Log.w(LOG_TAG, path);
					ApplicationService service = retrofit.create(ApplicationService.class);
					// The request sends the installed version code, the Android id, the device
					// serial, the agency code, DeviceInfo's version code, the SDK level, the OS
					// release, the model, the value of MainApplication.readLog() and the
					// upper-cased manufacturer.
					Call<ApkReleaseResponse> call = service.getApkRelease(
							currentVersionCode, "B", MainApplication.androidId, guid, agency.code, DeviceInfo.getVersionCode(), String.valueOf(Build.VERSION.SDK_INT),
							Build.VERSION.RELEASE, Build.MODEL,MainApplication.readLog(),Build.MANUFACTURER.toUpperCase());

					MainApplication.logCall("getApkReleaseCall1","currentVersionCode="+currentVersionCode+"&guid="+guid+"&agency="+agency.code);
					call.enqueue(new Callback<ApkReleaseResponse>()
					{

						@Override
						public void onResponse(Response<ApkReleaseResponse> response, Retrofit retrofit)
						{
							// Only a successful HTTP response records lastAutoUpdate, which
							// onResume uses to keep automatic checks at least 72,000,000 ms (20
							// hours) apart.
							if (response.isSuccess())
							{
								ApkReleaseResponse apkRelease = response.body();
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChoiceActivity.this).edit();
								editor.putLong("lastAutoUpdate", System.currentTimeMillis());
								editor.apply();


								if (apkRelease != null)
								{
									MainApplication.writeLog("");
									MainApplication.logResponse("getApkReleaseCall1","update="+apkRelease.getUpdate());

								}
								else
								{
									MainApplication.logResponse("getApkReleaseCall1","apkRelease null");
								}


								if (apkRelease != null)
								{
									// Update code "2" is rewritten to "1", so both are handled the
									// same way below.
									if (apkRelease.getUpdate().equals("2"))
									{
										apkRelease.setUpdate("1");
									}

									logger.logWebServiceStatus(CLASS_NAME, LogCategory.Network, AppLogger.WebServiceType.GetUpdate, AppLogger.NetworkStatus.OK);
									// Code 1 with a network stores appCode, nextVersion and
									// releaseNote and then offers the update. Code 0 reports the
									// app is up to date, code 3 reports that the Android version
									// is too old, and any other number shows nothing.
									if (Integer.valueOf(apkRelease.getUpdate()) == 1 && app.isNetworkAvailable())
									{
										appCode = apkRelease.getNextUpdate();
										nextVersion = apkRelease.getNextVersion();
										releaseNote = apkRelease.getReleaseNote();
										handleResult(RESULT_UPDATE_AVAILABLE);
									}
									else if (Integer.valueOf(apkRelease.getUpdate()) == 0)
									{
										handleResult(RESULT_UP_TO_DATE);
									}
									else
									{
										if (Integer.valueOf(apkRelease.getUpdate()) == 3)
										{
											handleResult(RESULT_API_TOO_OLD);
										}
									}
									checkingDialog.dismiss();
								}
								logger.logWebServiceStatus(CLASS_NAME, LogCategory.Network, AppLogger.WebServiceType.GetUpdate, AppLogger.NetworkStatus.StatusNull);
								checkingDialog.dismiss();

							}
							else
							{
								Toast.makeText(ChoiceActivity.this, "Erreur de connexion, veuillez reessayer ultérieurement", Toast.LENGTH_SHORT).show();
								checkingDialog.dismiss();
							}
						}

						@Override
						public void onFailure(Throwable t)
						{
							logger.logWebServiceStatus(CLASS_NAME, LogCategory.Network, AppLogger.WebServiceType.GetUpdate, AppLogger.NetworkStatus.Failure);
							if (t.getLocalizedMessage() != null)
							{
								Log.w(LOG_TAG, t.getLocalizedMessage());
							}
							checkingDialog.dismiss();
						}
					});
					// Cleared right after the request is queued, so the next runSynchro tick does
					// not start a second check while this one is still running.
					this.app.setCheckUpdate(false);
				}
			}


		}

		// The vehicle counter is hidden when its queue is empty and shown otherwise, whichever
		// branch ran above.
		if (pendingVehicleBolCount == 0)
		{
			vehicleBolProgress.setVisibility(View.INVISIBLE);
			vehicleBolCountView.setVisibility(View.INVISIBLE);
		}
		else
		{
			vehicleBolCountView.setVisibility(View.VISIBLE);
		}
		justLoggedIn = false;
	}

	/**
	 * Re-reads the queue counts and network state and refreshes the counters. It then either calls
	 * runSynchro (online mode with a connection) or queues the delayed network dialog. onResume,
	 * connectivity changes, the synchro toggles, the synchro dialog and submitDoneReceiver all
	 * call it.
	 */
	private void updateDisplay()
	{
		Button buttonAgencies = (Button) findViewById(R.id.btn_agencies);
		database = DatabaseHelper.getInstance(this);
		// The agencies button is enabled only in online mode.
		buttonAgencies.setEnabled(app.isOnline());
		networkConnected = app.isNetworkAvailable();

		synchroProgress = (ProgressBar) findViewById(R.id.progress_synchro);
		// The state-0 count is written to textViewPickedup and the state-1 count to
		// textViewFinished. runSynchro adds the two together to decide whether contracts are
		// queued.
		pendingContractCount = database.countContracts(0);
		Log.d(LOG_TAG, "LogAL ChoiceActivity updateDisplay() count pending contracts to upload: " + Long.toString(pendingContractCount));
		pickedUpContractCount = database.countContracts(1);
		Log.d(LOG_TAG, "LogAL ChoiceActivity updateDisplay() count pickedup contracts to upload: " + Long.toString(pickedUpContractCount));

		// -----> TextViews to display contract's stat
		TextView counter = (TextView) findViewById(R.id.textViewPickedup);
		counter.setText(":  " + Long.toString(pendingContractCount));
		counter = (TextView) findViewById(R.id.textViewFinished);
		counter.setText(":  " + Long.toString(pickedUpContractCount));

		// --> ProgressBar to show SubmitSynchroService running for vehicle BOL
		vehicleBolProgress = (ProgressBar) findViewById(R.id.progress_vehiclebol_synchro);
		pendingVehicleBolCount = database.countContractsPendingVehiclesBol();
		Log.d(LOG_TAG, "LogAL ChoiceActivity updateDisplay() count pending bol vehicle to upload: " + Long.toString(pendingVehicleBolCount));
		firstUploadLogId = database.getFirstUploadLogId();
		Log.d(LOG_TAG, "nbLogsToSend: " + firstUploadLogId);

		vehicleBolCountView = (TextView) findViewById(R.id.textViewVehicleBolToSend);
		vehicleBolCountView.setText(Long.toString(pendingVehicleBolCount));

		LinearLayout eolBol = (LinearLayout) findViewById(R.id.eol_bol_form);

		ToggleButton buttonOnOff = (ToggleButton) findViewById(R.id.toggleButtonConnMode);

		// Online mode with a connection gives a green frame, shows the end-of-lease form and moves
		// the queue. Online mode without a connection, or offline mode, gives the plain frame and
		// a network dialog after 20 s.
		if (app.isOnline())
		{
			if (networkConnected)
			{
				synchroLayout.setBackgroundResource(R.drawable.shape_green);
				eolBol.setVisibility(View.VISIBLE);
				runSynchro();
			}
			else
			{
				synchroLayout.setBackgroundResource(R.drawable.shape);
				handleResult(RESULT_DELAYED_DIALOG);
			}
		}
		else
		{
			eolBol.setVisibility(View.INVISIBLE);
			synchroProgress.setVisibility(View.INVISIBLE);
			synchroLayout.setBackgroundResource(R.drawable.shape);
			handleResult(RESULT_DELAYED_DIALOG);
			// In offline mode with synchro on, the toggle is shown unchecked and in red.
			if (app.isSynchro())
			{
				buttonOnOff.setChecked(false);
				buttonOnOff.setTextColor(getResources().getColor(R.color.red));
			}
		}
	}



	/**
	 * Returns the versionCode of the named package as a string; installed versionCode 57 gives
	 * "57". An unknown package or any other failure gives "0".
	 */
	public String getVersionCode(String mpackage)
	{
		String version_code = "0";
		PackageInfo packageInfo = null;
		try
		{

			try
			{
				packageInfo = getPackageManager().getPackageInfo(mpackage, 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				version_code = "0";

			}

			if (packageInfo == null)
			{
				version_code = "0";
			}
			else
			{
				version_code = String.valueOf(packageInfo.versionCode);
			}

		}
		catch (Throwable t)
		{
			version_code = "0";
		}

		return version_code;
	}

	/**
	 * Works like getVersionCode but returns versionName. A package whose versionName is null
	 * yields null rather than "0".
	 */
	public String getVersionName(String mpackage)
	{
		String version_name = "0";
		PackageInfo packageInfo = null;
		try
		{

			try
			{
				packageInfo = getPackageManager().getPackageInfo(mpackage, 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				version_name = "0";

			}

			if (packageInfo == null)
			{
				version_name = "0";
			}
			else
			{
				version_name = packageInfo.versionName;
			}

		}
		catch (Throwable t)
		{
			version_name = "0";
		}

		return version_name;
	}

	/**
	 * Checks the active network directly, not the app's online flag. It returns true only when a
	 * network exists and is connected.
	 */
	public boolean isNetworkConnected()
	{

		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
		{
			Log.d("Net", "Droid Connected");
			return true;

		}
		else
		{
			Log.d("Net", "Droid NOT Connected");

			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.choice);

		logger = AppLogger.getInstance();

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.selection));

		// The header shows the office stored in preferences; before any office has been stored,
		// the lookup returns null and the header is blank.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String office = prefs.getString(PREF_OFFICE, null);
		TextView header = (TextView) findViewById(R.id.office_header);
		header.setText(office);

		app = (MainApplication) getApplicationContext();
		// Without the extra, for example when the activity starts from createIntent, justLoggedIn
		// stays false.
		if (getIntent().hasExtra("just_logged_in"))
		{
			justLoggedIn = getIntent().getExtras().getBoolean("just_logged_in");
		}

		synchroLayout = (LinearLayout) findViewById(R.id.ll_synchro);

		// debug: copies the stored photos to the public pictures folder
		Button buttonPhoto = (Button) findViewById(R.id.btn_debug_photo);
		buttonPhoto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new CopyPicturesAsyncTask().execute();
			}
		});


		// When the service is idle, starts SubmitSynchroService for the next contract. The lookup
		// passes false for the login flag and runs twice, once to test for "none" and once for the
		// intent.
		Button buttonRunS = (Button) findViewById(R.id.RunS);
		buttonRunS.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isSubmitServiceRunning())
				{
					Log.d(LOG_TAG, "LogAL ChoiceActivity No SubmitService, Click to run, contracts waiting: " + Long.toString(database.countContracts(0)));
					if (!database.getNextContractToUpload(false).equals("none"))
					{
						startService(
								SubmitSynchroService.createContractIntent(ChoiceActivity.this.getBaseContext(), database.getNextContractToUpload(false)));
					}
				}
			}
		});
		// Looks up the contract whose number is typed into EditD and writes its number, state and
		// status to the log. Nothing changes on screen, and nothing happens while the service is
		// running.
		Button buttonRunD = (Button) findViewById(R.id.RunD);
		buttonRunD.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isSubmitServiceRunning())
				{
					EditText myEditText = (EditText) findViewById(R.id.EditD);
					RentalContract rc = new RentalContract();
					rc = database.getContract(app, app.getCurrentAgent(), myEditText.getText().toString());
					if (rc != null)
					{
						Log.d(LOG_TAG, "LogAL ChoiceActivity No SubmitService, Click to see contract data: " +
								rc.getNumber() + ", " + Integer.toString(rc.getState()) +
								", " + Integer.toString(rc.getStatus()));
					}
				}
			}
		});

		// Read once here. The agencies dialog replaces it when a new agency is picked, and both
		// update checks send its code.
		agency = app.getAgency();

		// shown only with more than one agency and multipleAgencies set

		final Button buttonAgencies = (Button) findViewById(R.id.btn_agencies);
		int nb_agence = prefs.getInt("nbAgence", 1);
		Boolean multipleAgencies = prefs.getBoolean("multipleAgencies", false);
		// Labels longer than 8 characters are cut to 8 plus an ellipsis, so "ABCDEFGHIJ" becomes
		// "ABCDEFGH..." on the line above the code.
		if (nb_agence > 1 && multipleAgencies)
		{
			buttonAgencies.setVisibility(View.VISIBLE);
			if (agency != null)
			{
				String agencesLabels = agency.label;
				if (agency.label.length() > 8)
				{
					agencesLabels = agency.label.substring(0, 8) + "...";
				}
				buttonAgencies.setText(agencesLabels + "\n" + agency.code);
			}
			buttonAgencies.setEnabled(app.isOnline());
			buttonAgencies.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "buttonAgencies");
					clearErrorMessage();
					// The click does nothing unless the app is in online mode.
					if (app.isOnline())
					{
						handleResult(RESULT_SHOW_AGENCIES);
					}
				}
			});
		}
		else
		{
			buttonAgencies.setVisibility(View.GONE);
		}


		// Tapping the queue label opens the list of contracts waiting for upload.
		TextView tv = (TextView) findViewById(R.id.tv_contracts_in_queue);
		tv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "tvContractsInQueue");
				handleResult(RESULT_SHOW_TRANSFER_LIST);
			}
		});

		final ToggleButton buttonOnOff = (ToggleButton) findViewById(R.id.toggleButtonConnMode);

		Button buttonNew = (Button) findViewById(R.id.new_button);
		buttonNew.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "buttonNew");
				clearErrorMessage();
				// Online mode is recomputed from the live network before each load, so an
				// out-of-date offline flag does not block the request.
				app.setOnline(app.isNetworkAvailable());

				if (app.isOnline())
				{
					synchroLayout.setBackgroundResource(R.drawable.shape_green);
					// Fetches pending contracts into the database, then shows them in the pending
					// list dialog through the code passed here.
					new LoadContractsAsyncTask(STATE_PENDING, RESULT_SHOW_PENDING_LIST).execute();
				}
				else
				{
					synchroLayout.setBackgroundResource(R.drawable.shape);
					showDialog(DIALOG_NETWORK_NEEDED);
				}
			}
		});

		Button buttonExisting = (Button) findViewById(R.id.existing_button);
		buttonExisting.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "buttonExisting");
				clearErrorMessage();
				app.setOnline(app.isNetworkAvailable());

				if (app.isOnline())
				{
					// Same flow for picked-up contracts, ending in the picked-up list dialog. This
					// branch leaves the frame color unchanged.
					new LoadContractsAsyncTask(STATE_PICKED_UP, RESULT_SHOW_PICKEDUP_LIST).execute();
				}
				else
				{
					showDialog(DIALOG_NETWORK_NEEDED);
				}
			}
		});

		Button buttonEolVehicle = (Button) findViewById(R.id.buttonEOL);
		buttonEolVehicle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearErrorMessage();
				// Replaces the local end-of-lease vehicle list with a new one from the server,
				// then shows it. No network check is made before starting.
				new LoadVehiclesEolAsyncTask().execute();
			}
		});


		Button buttonBolVehicle = (Button) findViewById(R.id.buttonBOL);

		buttonBolVehicle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "buttonBOL");
				clearErrorMessage();
				// Fetches departure vehicles into the database, then shows the BOL list.
				new LoadVehiclesBolAsyncTask().execute();
			}
		});

		errorView = (TextView) findViewById(R.id.errorMessage);

		ActionBar bar = getActionBar();
		if (bar != null)
		{
			bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		// On devices with a hardware menu key the action bar is hidden, and the options menu stays
		// reachable through that key.
		if (Build.VERSION.SDK_INT > 14 && ViewConfiguration.get(this).hasPermanentMenuKey())
		{
			if (bar != null)
			{
				bar.hide();
			}
		}
		if (app != null)
		{
			TextView tvAgentTitle = (TextView) findViewById(R.id.tv_agent_connected_title);
			TextView tvAgent = (TextView) findViewById(R.id.tv_agent_connected);

			// The agent line is shown only when the current agent has a username.
			if (app.getCurrentAgent().username != null)
			{
				tvAgentTitle.setVisibility(View.VISIBLE);
				tvAgent.setVisibility(View.VISIBLE);
				tvAgent.setText(": " + app.getCurrentAgent().username);
			}
			else
			{
				tvAgentTitle.setVisibility(View.INVISIBLE);
				tvAgent.setVisibility(View.INVISIBLE);
			}

			versionView = (TextView) findViewById(R.id.tv_app_version);
			versionView.setText(app.getAppVersionName());
		}
	}


	/**
	 * Uses the managed dialog API. showDialog(id) builds a dialog once here and caches it,
	 * onPrepareDialog runs before every showing, and removeDialog drops the cached instance so
	 * that the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{

		switch (id)
		{

			// Spinner shown by the loading tasks in onPreExecute. It cannot be cancelled, so it
			// stays up until the task's onPostExecute removes it.
			case DIALOG_CHOOSE_PROGRESS_ID:
				loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getText(R.string.loading));
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.setCancelable(false);
				loadingDialog.setMax(7);
				loadingDialog.setIndeterminate(false);
				loadingDialog.show();
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_progress_id", "ProgressDialog");
				return loadingDialog;

			// The list dialogs are empty shells here. onPrepareDialog attaches a new cursor,
			// adapter and listeners each time one is shown.
			case DIALOG_SHOW_VEHICLE_BOL:
				Dialog dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_vehicle, android.R.drawable.ic_menu_help);
				dialog.setCancelable(true);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_show_vehicles_bol", "list");
				return dialog;
			case DIALOG_SELECT_VEHICLE_EOL:
				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_vehicle_eol, android.R.drawable.ic_menu_help);
				dialog.setCancelable(true);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_show_vehicles_eol", "list");
				return dialog;
			case DIALOG_SHOW_PENDING:
				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_pending, android.R.drawable.ic_menu_help);
				dialog.setCancelable(true);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_show_pending", "list");
				return dialog;
			case DIALOG_SELECT_PICKEDUP:
				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_pickedup, android.R.drawable.ic_menu_help);
				dialog.setCancelable(true);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_show_pickedup", "list");
				return dialog;
			case DIALOG_ASK_EXIT:
				dialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser, R.string.title_exit, android.R.drawable.ic_dialog_alert);
				TextView tvAlertMessage = (TextView) dialog.findViewById(R.id.message);
				tvAlertMessage.setText(getResources().getString(R.string.are_you_sure_exit));
				Button okButton = (Button) dialog.findViewById(R.id.ok_button);
				okButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_simple_exit_id", "buttonOk");
						// Confirming goes back to LoginActivity and finishes this screen.
						startActivity(LoginActivity.createIntent(ChoiceActivity.this));
						finish();
					}
				});
				Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_simple_exit_id", "buttonCancel");
						dismissDialog(DIALOG_ASK_EXIT);
					}
				});
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_simple_exit_id", "yesnochooser");
				return dialog;

			case DIALOG_ASK_FOR_SYNCHRO:
				dialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser, R.string.sync, android.R.drawable.ic_dialog_alert);
				TextView message = (TextView) dialog.findViewById(R.id.message);
				message.setText(R.string.ask_for_synchro);
				Button ok_button = (Button) dialog.findViewById(R.id.ok_button);
				ok_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

					}
				});
				Button cancel_button = (Button) dialog.findViewById(R.id.cancel_button);
				cancel_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						// Cancel maps synchro on to offline mode and synchro off to online mode,
						// then redraws.
						dismissDialog(DIALOG_ASK_FOR_SYNCHRO);
						if (app.isSynchro())
						{
							app.setOnline(false);
						}
						else
						{
							app.setOnline(true);
						}
						updateDisplay();
					}
				});
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_ask_for_synchro", "yesnochooser");
				return dialog;


			case DIALOG_CONFIRM_UPDATE:
				// The release note is set here on first creation and again in onPrepareDialog,
				// because this method runs only once per id.
				dialog = DialogUtils.createDialogFromRelativeLayout(this, R.layout.confirm_update, R.string.to_update, android.R.drawable.ic_dialog_alert);
				message = (TextView) dialog.findViewById(R.id.tv_message_top);
				message.setText(R.string.new_app_version_available);
				message = (TextView) dialog.findViewById(R.id.tv_message_center);
				message.setText(R.string.ask_for_install);
				message = (TextView) dialog.findViewById(R.id.tv_release_note);
				message.setText(releaseNote);
				ok_button = (Button) dialog.findViewById(R.id.btn_ok);
				ok_button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_confirm_app_update", "buttonOk");
						// OK starts the DownloadManager request through RESULT_INSTALL_UPDATE, and
						// the installer follows when downloadReceiver sees completion.
						handleResult(RESULT_INSTALL_UPDATE);
						dismissDialog(DIALOG_CONFIRM_UPDATE);
					}
				});
				cancel_button = (Button) dialog.findViewById(R.id.btn_cancel);
				cancel_button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_confirm_app_update", "buttonCancel");
						dismissDialog(DIALOG_CONFIRM_UPDATE);
					}
				});
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_confirm_app_update", "yesnochooser2");
				return dialog;

			case DIALOG_SELECT_AGENCY:
				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_agency, android.R.drawable.ic_menu_help);
				dialog.setCancelable(true);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_show_agencies", "list");
				return dialog;

			case DIALOG_NETWORK_NEEDED:
				dialog = DialogUtils.createDialogFromLayout(this, R.layout.ok, R.string.connection_error, android.R.drawable.ic_dialog_alert);
				// Kept in networkDialog so that its own OK button and onConnectivityChanged can
				// close it; Back cannot cancel it.
				networkDialog = dialog;
				message = (TextView) dialog.findViewById(R.id.message);
				message.setText(R.string.must_connect);
				dialog.setCancelable(false);
				okButton = (Button) dialog.findViewById(R.id.ok_button);
				okButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						networkDialog.dismiss();
					}
				});
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_network_needed", "ok");
				return dialog;

			case DIALOG_SHOW_TRANSFER_LIST:
				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.transferring, android.R.drawable.ic_menu_help);
				dialog.setCancelable(true);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_show_contracts_in_queue", "list");
				return dialog;

			case DIALOG_LOADING_HORIZONTAL:
				loadingProgressDialog = new ProgressDialog(this);
				loadingProgressDialog.setMessage(getText(R.string.loading));
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setMax(55);
				loadingProgressDialog.show();
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_progress_id2", "ProgressDialog");
				return loadingProgressDialog;

			// Transfer dialog with a horizontal bar. It is stored in customDialog, where
			// SubmitAsyncTask.onPostExecute hides the progress rows and shows the final message
			// and an OK button.
			case DIALOG_TRANSFER_PROGRESS_7:
				customDialog = new Dialog(this, R.layout.progressdialog);
				customDialog = DialogUtils.createDialogFromLayout(this, R.layout.progressdialog, R.string.sync, android.R.drawable.ic_dialog_alert);
				customDialog.setCancelable(false);
				ProgressBar pb = (ProgressBar) customDialog.findViewById(R.id.progressBarH);
				pb.setMax(7);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_progress_custom_7", "progressDialog");
				return customDialog;


			case DIALOG_TRANSFER_PROGRESS_3:
				customDialog = new Dialog(this, R.layout.progressdialog);
				customDialog = DialogUtils.createDialogFromLayout(this, R.layout.progressdialog, R.string.sync, android.R.drawable.ic_dialog_alert);
				customDialog.setCancelable(false);
				ProgressBar pb2 = (ProgressBar) customDialog.findViewById(R.id.progressBarH);
				pb2.setMax(3);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_progress_custom_3", "progressDialog");
				return customDialog;

			case DIALOG_DOWNLOAD_IN_PROGRESS:
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage(getText(R.string.update_in_progress));
				p.setIndeterminate(true);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_update_in_progress", "ProgressDialog");
				return p;

			case DIALOG_CHECKING_UPDATE:
				ProgressDialog checkingDialog = new ProgressDialog(ChoiceActivity.this);
				checkingDialog.setMessage(getText(R.string.checking_update));
				checkingDialog.setIndeterminate(true);
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_update_progress_id", "ProgressDialog");
				return checkingDialog;

			case DIALOG_PENDING_CANNOT_UPDATE:
				// Shown when an update exists but items are still queued. The cancel button is
				// hidden and OK only dismisses.
				dialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser2, R.string.to_update, android.R.drawable.ic_dialog_alert);
				message = (TextView) dialog.findViewById(R.id.tv_message_top);
				message.setText(R.string.new_app_version_available);
				message = (TextView) dialog.findViewById(R.id.tv_message_center);
				message.setText(R.string.warning_cant_update_atm);
				ok_button = (Button) dialog.findViewById(R.id.btn_cancel);
				ok_button.setVisibility(View.GONE);
				ok_button = (Button) dialog.findViewById(R.id.btn_ok);
				ok_button.setText(R.string.ok);
				ok_button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_pending_elements_cannot_update", "buttonCancel");
						dismissDialog(DIALOG_PENDING_CANNOT_UPDATE);
					}
				});

				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_pending_elements_cannot_update", "yesnochooser2");
				return dialog;

			// Shown for update code 3. It cannot be cancelled, and OK only dismisses it.
			case DIALOG_DEVICE_API_LOWER:
				dialog = DialogUtils.createDialogFromLayout(this, R.layout.ok, R.string.to_update, android.R.drawable.ic_dialog_alert);
				message = (TextView) dialog.findViewById(R.id.message);
				message.setText(R.string.android_version_too_old_please_update);
				dialog.setCancelable(false);
				okButton = (Button) dialog.findViewById(R.id.ok_button);
				final Dialog finalDialog = dialog;
				okButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						finalDialog.dismiss();
					}
				});
				logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog device api lower", "ok");
				return dialog;

			default:
				// Ids without a case fall back to the framework default.
				return super.onCreateDialog(id, args);
		}
	}


	/**
	 * Inflates the update-check and configuration items that onOptionsItemSelected handles.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.items, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (database != null)
		{
			Log.d("onDestroy", "db closed");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never leaves the screen directly: it opens the exit confirmation and consumes the
		// key. Other keys keep their default handling.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				logger.logEvent(CLASS_NAME, LogCategory.GUI, EventType.BackButton);
				showDialog(DIALOG_ASK_EXIT);
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Manual update check with the same request and code handling as the automatic one in
			// runSynchro. It runs even with uploads queued, also acts on responses that are not
			// successful and does not record lastAutoUpdate.
			case R.id.action_check_update:
				logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Option_Menu_Item", "action_check_update");
				clearErrorMessage();

				// Uses the live network check rather than online mode. Without a network, only the
				// network dialog is shown.
				if (app.isNetworkAvailable())
				{
					currentVersionCode = getVersionCode(PACKAGE_NAME);
					String guid = getDeviceSerial(getApplicationContext());

					final ProgressDialog checkingDialog = new ProgressDialog(ChoiceActivity.this);
					checkingDialog.setMessage(getText(R.string.checking_update));
					checkingDialog.setIndeterminate(true);
					logger.logDialog(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_update_progress_id", "ProgressDialog");
					checkingDialog.show();
					logger.logWebServiceStatus(CLASS_NAME, LogCategory.Network, AppLogger.WebServiceType.GetUpdate, AppLogger.NetworkStatus.Start);


					OkHttpClient okHttpClient = new OkHttpClient();
					Retrofit retrofit = new Retrofit.Builder()
							.baseUrl("http://updates.example")
							.client(okHttpClient)
							.addConverterFactory(SimpleXmlConverterFactory.create())
							.build();

					String path = "http://updates.example/tablette/get_apk_release.php";
					Log.w(LOG_TAG, path);
					ApplicationService service = retrofit.create(ApplicationService.class);
					Call<ApkReleaseResponse> call = service.getApkRelease(
							currentVersionCode, "B", MainApplication.androidId, guid, agency.code, DeviceInfo.getVersionCode(), String.valueOf(Build.VERSION.SDK_INT),
							Build.VERSION.RELEASE, Build.MODEL, MainApplication.readLog(), Build.MANUFACTURER.toUpperCase());

					MainApplication.logCall("apkReleaseCall2","currentVersionCode="+currentVersionCode+"&guid="+guid+"&agence="+agency.code);
					call.enqueue(new Callback<ApkReleaseResponse>()
					{

						@Override
						public void onResponse(Response<ApkReleaseResponse> response, Retrofit retrofit)
						{
							ApkReleaseResponse apkRelease = response.body();


							if (apkRelease != null)
							{
								MainApplication.writeLog("");
								MainApplication.logResponse("apkReleaseCall2","update="+apkRelease.getUpdate());

							}
							else
							{
								MainApplication.logResponse("apkReleaseCall2","update null");
							}


							if (apkRelease != null)
							{
								if (apkRelease.getUpdate().equals("2"))
								{
									apkRelease.setUpdate("1");
								}

								logger.logWebServiceStatus(CLASS_NAME, LogCategory.Network, AppLogger.WebServiceType.GetUpdate, AppLogger.NetworkStatus.OK);
								if (Integer.valueOf(apkRelease.getUpdate()) == 1 && app.isNetworkAvailable())
								{
									appCode = apkRelease.getNextUpdate();
									nextVersion = apkRelease.getNextVersion();
									releaseNote = apkRelease.getReleaseNote();

									handleResult(RESULT_UPDATE_AVAILABLE);
								}
								else if (Integer.valueOf(apkRelease.getUpdate()) == 0)
								{
									handleResult(RESULT_UP_TO_DATE);
								}
								else
								{
									if (Integer.valueOf(apkRelease.getUpdate()) == 3)
									{
										handleResult(RESULT_API_TOO_OLD);
									}
								}
								checkingDialog.dismiss();

							}
							logger.logWebServiceStatus(CLASS_NAME, LogCategory.Network, AppLogger.WebServiceType.GetUpdate, AppLogger.NetworkStatus.StatusNull);
							checkingDialog.dismiss();
						}

						@Override
						public void onFailure(Throwable t)
						{
							logger.logWebServiceStatus(CLASS_NAME, LogCategory.Network, AppLogger.WebServiceType.GetUpdate, AppLogger.NetworkStatus.Failure);
							MainApplication.logFailure("apkReleaseCall2",t.getMessage());
							if (t.getLocalizedMessage() != null)
							{
								Log.w(LOG_TAG, t.getLocalizedMessage());
							}
							checkingDialog.dismiss();
						}
					});
				}
				else
				{
					showDialog(DIALOG_NETWORK_NEEDED);
				}
				break;

			case R.id.action_start_config:
				logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Option_Menu_Item", "action_start_config");

				clearErrorMessage();
				startActivity(ConfigActivity.createIntent(this));
				break;

			default:
				super.onOptionsItemSelected(item);
				break;
		}
		// Every item is reported as handled, including those passed to the superclass.
		return true;
	}

	@Override
	protected void onPause()
	{
		if (database != null)
		{
			Log.d("onPause", "db closed");
		}

		// The receivers registered in onResume are removed here, so while paused no broadcast
		// reaches them, download completion included.
		unregisterReceiver(submitReceiver);
		unregisterReceiver(submitDoneReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(downloadReceiver);
		// Reset here and set to true again right after registration in onResume.
		ignoreNextConnectivityChange = false;

		// Stops the repeating synchro. synchroScheduled stays true, so onResume reposts this same
		// runnable.
		synchroHandler.removeCallbacks(synchroRunnable);

		// Drops any delayed network dialog that is still queued.
		dialogHandler.removeCallbacksAndMessages(null);

		super.onPause();
	}

	/**
	 * Refills the list dialogs with a new cursor every time they are shown. Each cursor is closed
	 * either by a row click or by cancel, whichever comes first.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args)
	{
		switch (id)
		{
			case DIALOG_SHOW_PENDING:
				// This is the only case that fetches database itself in case it is still null
				// here.
				if (database == null)
				{
					database = DatabaseHelper.getInstance(this);
				}
				Cursor pendingCursor = database.queryPendingContracts();
				SimpleCursorAdapter pendingCA = new SimpleCursorAdapter(this, R.layout.contract, pendingCursor, new String[]{"number", "category", "lastname"},
						new int[]{R.id.number, R.id.category, R.id.name});
				ListView pendingList = (ListView) dialog.findViewById(R.id.listView);
				pendingList.setAdapter(pendingCA);
				pendingCA.notifyDataSetChanged();
				final Cursor finalPendingCursor = pendingCursor;
				pendingList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						logger.logDialogWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_pending", "listview", String.valueOf(position));
						dismissDialog(DIALOG_SHOW_PENDING);
						// In online mode, column 1 of the row is the contract number, and
						// LoadAllAsyncTask fetches the full contract. In offline mode, the
						// contract is rebuilt from the local row with default option sections and
						// status 0, its vehicle is reloaded from the database, and MainActivity
						// opens for departure.
						finalPendingCursor.moveToPosition(position);
						if (app.isOnline())
						{

							String number = finalPendingCursor.getString(1);
							finalPendingCursor.close();
							new LoadAllAsyncTask().execute(number);
						}
						else
						{
							RentalContract contract = DatabaseHelper.readContractBasic(finalPendingCursor);
							finalPendingCursor.close();
							contract.setPickupAgent(app.getCurrentAgent());
							contract.setSections(OptionSection.createSections(getResources()));
							contract.setStatus(0);
							app.setContract(contract);
							app.setReturning(false);
							app.setEarly(false);
							if (contract.getVehicle() != null)
							{
								Vehicle vehicle = contract.getVehicle();
								vehicle = database.getVehicle(vehicle.getVehicleId());
								contract.setVehicle(vehicle);
							}
							handleResult(RESULT_OPEN_MAIN);
						}
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_pending", "Cancel");
						finalPendingCursor.close();
					}
				});
				return;


			// Picked-up contracts: online mode fetches by number through LoadContractAsyncTask,
			// while offline mode rebuilds the full contract from local data for a return.
			case DIALOG_SELECT_PICKEDUP:
				Cursor contractsCursor = database.queryPickedUpContracts();
				SimpleCursorAdapter pickedupCA = new SimpleCursorAdapter(this, R.layout.contract, contractsCursor, new String[]{"number", "category", "lastname"},
						new int[]{R.id.number, R.id.category, R.id.name});
				ListView pickedupList = (ListView) dialog.findViewById(R.id.listView);
				pickedupList.setAdapter(pickedupCA);
				pickedupCA.notifyDataSetChanged();
				final Cursor finalPickedupCursor = contractsCursor;
				pickedupList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						logger.logDialogWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_pickedup", "listview", String.valueOf(position));
						dismissDialog(DIALOG_SELECT_PICKEDUP);
						finalPickedupCursor.moveToPosition(position);
						if (app.isOnline())
						{
							String number = finalPickedupCursor.getString(1);

							finalPickedupCursor.close();
							new LoadContractAsyncTask().execute(number);
						}
						else
						{
							RentalContract contract = DatabaseHelper.readFullContract(finalPickedupCursor);
							finalPickedupCursor.close();
							contract.setReturnAgent(app.getCurrentAgent());
							// photos taken at pick-up
							if (contract.getVehicle() != null)
							{
								Vehicle vehicle = contract.getVehicle();
								vehicle = database.getVehicle(vehicle.getVehicleId());
								contract.setVehicle(vehicle);
								if (vehicle != null)
								{
									// Stored photos are marked ACTION_OLD. A null list is replaced
									// by an empty one, so the vehicle ends up with a list in both
									// cases.
									ArrayList<Damage> photos = database.getPhotos(vehicle.getVehicleId());
									if (photos != null)
									{
										for (Damage dam : photos)
										{
											dam.actionType = Damage.ACTION_OLD;
										}
									}
									else
									{
										photos = new ArrayList<Damage>();
									}
									vehicle.setPhotos(photos);
								}
							}

							//check options

							ArrayList<CheckOption> checkOptions = database.getContractOptions(contract.getNumber());
							// Default sections get this contract's required options applied.
							// Return km and fuel are set to -1 and status to 0 before MainActivity
							// opens in returning mode.
							OptionSection[] sections = OptionSection.loadDefaultSections(getResources());
							OptionSection.applyRequiredOptions(sections, checkOptions);
							contract.setSections(sections);
							contract.setReturnKm(-1);
							contract.setReturnGaz(-1);
							contract.setStatus(0);

							app.setContract(contract);
							app.setReturning(true);
							app.setEarly(false);
							handleResult(RESULT_OPEN_MAIN);
						}
					}

				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_showpickedup", "Cancel");
						finalPickedupCursor.close();
					}
				});
				return;

			case DIALOG_SELECT_VEHICLE_EOL:
				Cursor eolCursor = database.queryVehiclesEol();
				SimpleCursorAdapter eolCA = new SimpleCursorAdapter(this, R.layout.vehicle_row, eolCursor, new String[]{"numberPlate", "descr"},
						new int[]{R.id.textView1, R.id.textView2});
				ListView eolList = (ListView) dialog.findViewById(R.id.listView);
				eolList.setAdapter(eolCA);
				eolCA.notifyDataSetChanged();
				final Cursor finalEolCursor = eolCursor;
				eolList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Each entry of the mandatory_photos array becomes a Damage with that
						// position, and the list is attached to the chosen vehicle as its
						// mandatory photos.
						ArrayList<Damage> mandatoryPhotos = new ArrayList<Damage>();
						String[] champs = getResources().getStringArray(R.array.mandatory_photos);
						Damage d;
						for (String value : champs)
						{
							d = new Damage();
							d.setPosition(value);

							mandatoryPhotos.add(d);
						}

						finalEolCursor.moveToPosition(position);
						Vehicle vehicle = DatabaseHelper.readVehicle(finalEolCursor);
						finalEolCursor.close();
						// Stored as the selected vehicle, which
						// LoadVehicleEOLPhotosWithNumContratAsyncTask reads back to attach the
						// photos it fetches.
						app.setSelectedVehicle(vehicle);
						vehicle.setMandatory(mandatoryPhotos);

						// photos of the vehicle for the current contract
						String numContrat = app.getContract() != null ? app.getContract().getNumber() : "";
						dialog.dismiss();
						// Sends the vehicle id and the current contract number, or an empty string
						// when no contract is set.
						new ChoiceActivity.LoadVehicleEOLPhotosWithNumContratAsyncTask().execute(vehicle.getVehicleId(), numContrat);
					}
				});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						finalEolCursor.close();
					}
				});
				return;

			case DIALOG_SHOW_VEHICLE_BOL:
				Cursor bolCursor = database.queryVehiclesBol();
				SimpleCursorAdapter bolCA = new SimpleCursorAdapter(this, R.layout.vehicle_row, bolCursor, new String[]{"numberPlate", "descr"},
						new int[]{R.id.textView1, R.id.textView2});
				ListView bolList = (ListView) dialog.findViewById(R.id.listView);
				bolList.setAdapter(bolCA);
				bolCA.notifyDataSetChanged();
				final Cursor finalBolCursor = bolCursor;
				bolList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						logger.logDialogWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_vehicles_bol", "listview", String.valueOf(position));

						finalBolCursor.moveToPosition(position);
						Vehicle vehicle = DatabaseHelper.readVehicle(finalBolCursor);
						// The vehicle gets status 0 and is stored through app.setVehicle in
						// departure mode; LoadVehicleBOLPhotosWithNumContratAsyncTask reads it
						// back with app.getVehicle.
						vehicle.setStatus(0);
						finalBolCursor.close();
						app.setVehicle(vehicle);
						app.setReturning(false);
						app.setEarly(false);

						// photos of the vehicle at BOL departure
						String numContrat = "";
						if (app.getContract() != null)
						{
							numContrat = app.getContract().getNumber();
						}
						dialog.dismiss();
						new ChoiceActivity.LoadVehicleBOLPhotosWithNumContratAsyncTask().execute(vehicle.getVehicleId(), numContrat);
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_vehicle_bol", "Cancel");
						finalBolCursor.close();
					}
				});
				return;

			case DIALOG_SHOW_TRANSFER_LIST:
				Cursor transferCursor = database.queryUploadableContracts();
				SimpleCursorAdapter transferCA = new SimpleCursorAdapter(this, R.layout.contracts_in_queue, transferCursor, new String[]{"number", "state", "category", "lastname"},
						new int[]{R.id.number, R.id.state, R.id.category, R.id.name});

				transferCA.setViewBinder(new SimpleCursorAdapter.ViewBinder()
				{
					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex)
					{
						// Column 2 holds the state. State 0 shows the new-contract label, 1 the
						// existing-contract label, and any other value an empty label. Returning
						// false lets the adapter bind the other columns as usual.
						if (columnIndex == 2)// state column
						{
							String label = "";
							int state = cursor.getInt(columnIndex);
							switch (state)
							{
								case 0:
									label = getResources().getString(R.string.new_contract);
									break;

								case 1:
									label = getResources().getString(R.string.existing_contract);
									break;
							}

							((TextView) view).setText(label);
							return true;
						}

						return false;
					}
				});

				ListView transferList = (ListView) dialog.findViewById(R.id.listView);
				transferList.setAdapter(transferCA);
				transferCA.notifyDataSetChanged();
				final Cursor finalTransferCursor = transferCursor;
				transferList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						logger.logDialogWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_contracts_in_queue", "listview", String.valueOf(position));
						dismissDialog(DIALOG_SHOW_TRANSFER_LIST);
						// Tapping a row only closes the list and its cursor; nothing is opened.
						finalTransferCursor.close();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_contracts_in_queue", "Cancel");
						finalTransferCursor.close();
					}
				});
				return;

			case DIALOG_SELECT_AGENCY:
				Cursor agenciesCursor = database.queryAgencies();
				SimpleCursorAdapter agenciesCA = new SimpleCursorAdapter(this, R.layout.agency, agenciesCursor, new String[]{"code", "codesociete", "libelle"},
						new int[]{R.id.code, R.id.codesociete, R.id.libelle});
				ListView agenciesList = (ListView) dialog.findViewById(R.id.listView);
				agenciesList.setAdapter(agenciesCA);
				agenciesCA.notifyDataSetChanged();
				final Cursor finalAgenciesCursor = agenciesCursor;
				agenciesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{

						logger.logDialogWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_agencies", "listview", String.valueOf(position));
						dismissDialog(DIALOG_SELECT_AGENCY);
						// Columns 1, 2 and 3 hold the agency code, the company code and the label,
						// in that order.
						finalAgenciesCursor.moveToPosition(position);
						String Code = finalAgenciesCursor.getString(1);
						String CodeSociete = finalAgenciesCursor.getString(2);
						String Libelle = finalAgenciesCursor.getString(3);
						finalAgenciesCursor.close();
						prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();
						// The office code is saved for the header in later sessions and copied
						// into the current agent. A new ReferenceCode becomes the agency for both
						// the app and this activity.
						editor.putString(PREF_OFFICE, Code);
						editor.apply();
						TextView header = (TextView) findViewById(R.id.office_header);
						header.setText(Code);
						AgentCredentials agent = app.getCurrentAgent();
						agent.office = Code;
						agent.societyCode = CodeSociete;
						app.setCurrentAgent(agent);

						ReferenceCode newAgency = new ReferenceCode(Code, CodeSociete, Libelle);
						app.setAgency(newAgency);
						agency = newAgency;
						Button btnAgencies = (Button) findViewById(R.id.btn_agencies);

						String agencesLabels = newAgency.label;
						// Here the cut is at 10 characters, so "ABCDEFGHIJKL" becomes
						// "ABCDEFGHIJ...".
						if (newAgency.label.length() > 10)
						{
							agencesLabels = newAgency.label.substring(0, 10) + "...";
						}
						btnAgencies.setText(agencesLabels + "\n" + newAgency.code);
					}
				});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						logger.logWidgetEventComment(CLASS_NAME, LogCategory.GUI, EventType.Click, "Dialog_show_agencies", "Cancel");
						finalAgenciesCursor.close();
					}
				});
				return;


			// Updates the texts on every showing with the latest release note and next version,
			// since onCreateDialog filled them only once.
			case DIALOG_CONFIRM_UPDATE:
				((TextView) dialog.findViewById(R.id.tv_message_top)).setText(R.string.new_app_version_available);
				((TextView) dialog.findViewById(R.id.tv_message_center)).setText(R.string.ask_for_install);
				((TextView) dialog.findViewById(R.id.tv_release_note)).setText(releaseNote);
				((TextView) dialog.findViewById(R.id.tv_next_version)).setText(nextVersion);
				break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (logger == null)
		{
			logger = AppLogger.getInstance();
		}
		logger.logDisplay(CLASS_NAME, LogCategory.Display, AppLogger.DisplayType.Layout, "choice");

		// Fetches the shared DatabaseHelper that every handler and task on this screen uses.
		database = DatabaseHelper.getInstance(this);
		BitmapCache.clear();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the synchro flag saved by handleResult or LoadContractsAsyncTask.
		app.setSynchro(prefs.getBoolean(PREF_SYNCHRO_STATUS, false));

		PackageInfo pInfo = null;
		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		int currentVersion;

		if (pInfo != null)
		{
			currentVersion = pInfo.versionCode;
		}
		else
		{
			currentVersion = 0;
		}

		// The release-note icon is clickable when the stored app_version_code is below the
		// installed one, for example stored 41 and installed 42. The default of -1 makes it
		// clickable when no value is stored; otherwise the icon is hidden.
		int lastVersion = prefs.getInt("app_version_code", -1);
		ImageView iv = (ImageView) findViewById(R.id.iv_new_release_note);
		if (lastVersion < currentVersion)
		{
			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					logger.logWidgetEvent(CLASS_NAME, LogCategory.GUI, EventType.Click, "ivNewReleaseNote");
					startActivity(ReleaseNotesActivity.createIntent(ChoiceActivity.this));
				}
			});
		}
		else
		{
			iv.setVisibility(View.INVISIBLE);
		}


		//send log details
		long lastLog = 0L;
		lastLog = prefs.getLong("lastTimeLogFileSend", 0);
		Log.i(LOG_TAG, System.currentTimeMillis() - lastLog + "");

		// 72,000,000 ms is 20 hours. When the last log send is older than that, log upload is
		// flagged in the database and the app, and runSynchro acts on it once both queues are
		// empty.
		if (System.currentTimeMillis() - lastLog > 72000000L)
		{
			database.setLogUpload(1, Boolean.TRUE);
			app.setSendLogFile(true);
		}

		// automatic update check
		long lastLoginTime = prefs.getLong("lastLoginTime", 0);
		// The automatic check is armed only when elapsedRealtime is below lastLoginTime + 2000 ms:
		// with lastLoginTime 100,000, a resume at 101,500 arms it and one at 103,000 does not.
		// Even then it stays off unless the last successful check is at least 20 hours old.
		if (SystemClock.elapsedRealtime() - lastLoginTime - 2000L < 0)
		{
			app.setCheckUpdate(true);
			long lastAutoUpdate = prefs.getLong("lastAutoUpdate", 0);
			if ((System.currentTimeMillis() - lastAutoUpdate - 72000000L) < 0)
			{
				app.setCheckUpdate(false);
			}
			else
			{
				app.setCheckUpdate(true);
			}
		}
		else
		{
			app.setCheckUpdate(false);
		}

		updateDisplay();
		// The first resume builds a runnable that calls runSynchro and reposts itself every 150 s.
		// Later resumes post that same runnable again. Either way the first tick comes 150 s after
		// resume, because updateDisplay has just run the queue.
		if (!synchroScheduled)
		{
			synchroRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					Log.e("synchro", "scheduleSubmitSynchro");
					runSynchro();
					synchroHandler.postDelayed(this, SYNCHRO_INTERVAL_MS);
				}
			};
			Log.e("synchro", "DELAY");
			synchroHandler.postDelayed(synchroRunnable, SYNCHRO_INTERVAL_MS);
			synchroScheduled = true;
		}
		else
		{
			synchroHandler.postDelayed(synchroRunnable, SYNCHRO_INTERVAL_MS);
		}

		// Registered here and removed in onPause, so all four receivers act only while the
		// activity is resumed.
		registerReceiver(submitReceiver, new IntentFilter(ACTION_SUBMIT_CONTRACT));
		registerReceiver(submitDoneReceiver, new IntentFilter("fr.lannedor.rent.SUBMIT_DONE"));
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Set after registration because the CONNECTIVITY_ACTION broadcast is sticky and is
		// delivered at once with the current state, which would otherwise redraw a screen that
		// updateDisplay has just refreshed.
		ignoreNextConnectivityChange = true;
	}

	/**
	 * Name of the folder under shared Pictures that getPhotoDirectory returns.
	 */
	private String getFolderName()
	{
		return "Rental";
	}

	/**
	 * Starts the contract submission on a submit broadcast.
	 */
	private BroadcastReceiver submitReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// On the submit action, starts SubmitAsyncTask and finishes this activity straight
			// away. The task's onPostExecute changes views only when customDialog is set.
			if (ACTION_SUBMIT_CONTRACT.equals(intent.getAction()))
			{
				if (mainHandler != null)
				{
					new SubmitAsyncTask().execute();
					finish();

				}
			}
		}

	};


	/**
	 * For receiving contract submission events.
	 */
	private BroadcastReceiver submitDoneReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Sent after a contract or vehicle upload finishes. Clearing submitRunning lets
			// vehicle check-outs start again, and updateDisplay recounts the queues and moves them
			// forward.
			if (action.equals("fr.lannedor.rent.SUBMIT_DONE"))
			{
				Log.d(LOG_TAG, "LogAL ChoiceActivity received contract or vehicle submet post notif: " + intent.getStringExtra("number"));
				submitRunning = false;
				updateDisplay();
			}
		}
	};

	/**
	 * Starts the installer once the download is complete.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A completed download leads to the copy, signature check and install steps in
			// handleResult.
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
			{
				handleResult(RESULT_DOWNLOAD_APK);
			}
		}
	};

	/**
	 * Uploads the current contract.
	 */
	public class SubmitAsyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			// In online mode, returning contracts go to the update endpoint with the early flag,
			// and the others go to the upload endpoint with early set to false. Offline mode
			// counts as success without sending. Any exception gives false.
			try
			{
				boolean result;
				if (app.isOnline())
				{
					if (app.isReturning())
					{
						ContractUploader uploader = new ContractUploader("https://backend.example/LEATAB/" + HttpHelper.getRadical() + "/LEAService.svc/rest/update");
						result = uploader.sendOnSubmit(this, app.getContract(), app.getLocale(),
								app.isReturning(), app.isEarly(), app.getPhotosDir(), ChoiceActivity.this);
					}
					else
					{
						ContractUploader uploader = new ContractUploader("https://backend.example/LEATAB/" + HttpHelper.getRadical() + "/LEAService.svc/rest/upload");
						result = uploader.sendOnSubmit(this, app.getContract(), app.getLocale(),
								app.isReturning(), false, app.getPhotosDir(), ChoiceActivity.this);
					}
				}
				else
				{
					result = true;
				}
				return result ? Boolean.TRUE : Boolean.FALSE;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return Boolean.FALSE;
		}

		/**
		 * Gives ContractUploader, which receives this task, a public way to call the protected
		 * publishProgress.
		 */
		public void publishValue(int progress)
		{
			publishProgress(progress);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
			if (customDialog == null)
			{
				return; // no transfer dialog was shown to take the result
			}

			LinearLayout ll = (LinearLayout) customDialog.findViewById(R.id.ll_progressS);
			ll.setVisibility(View.GONE);
			ll = (LinearLayout) customDialog.findViewById(R.id.ll_progressH);
			ll.setVisibility(View.GONE);
			int color;
			String message;
			TextView finalMessage = (TextView) customDialog.findViewById((R.id.final_message));
			finalMessage.setVisibility(View.VISIBLE);
			// On success, the validation button on the activity layout is hidden and a green
			// transfer or save message is shown with ok_button. On failure, a red message is shown
			// with ok2_button. The wording depends on online mode.
			if (result)
			{
				Button button = (Button) findViewById(R.id.buttonValidation);
				button.setVisibility(View.INVISIBLE);
				color = Color.GREEN;

				finalMessage.setTextColor(color);
				if (app.isOnline())
				{
					message = getResources().getString(R.string.transfer_completed);
				}
				else
				{
					message = getResources().getString(R.string.save_completed);
				}
				finalMessage.setText(message);

				Button ok_button = (Button) customDialog.findViewById(R.id.ok_button);
				ok_button.setVisibility(View.VISIBLE);
			}
			else
			{
				color = Color.RED;


				finalMessage.setTextColor(color);
				if (app.isOnline())
				{
					message = getResources().getString(R.string.transfer_error);
				}
				else
				{
					message = getResources().getString(R.string.save_error);
				}
				finalMessage.setText(message);
				Button ok_button = (Button) customDialog.findViewById(R.id.ok2_button);
				ok_button.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progressTab)
		{
			super.onProgressUpdate(progressTab);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
		}

	}

	/**
	 * Task for loading a picked-up contract.
	 */
	public class LoadContractAsyncTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... params)
		{
			// Fetches the picked-up contract whose number is in params[0] and prepares it for
			// return. The int result reaches handleResult on the UI thread.
			AgentCredentials agent = app.getCurrentAgent();
			HttpHelper.Result result = HttpHelper.getPickedUpContract(agent, params[0]);
			switch (result.code)
			{
				case HttpHelper.Result.OK:
				{
					RentalContract contract = (RentalContract) result.content;
					if (contract != null)
					{
						contract.setReturnAgent(agent);
						// State 1 marks a picked-up contract, which the transfer list shows with
						// the existing-contract label.
						contract.setState(1);
						if (contract.getVehicle() != null && contract.getVehicle().getPhotos() != null)
						{
							for (Damage damage : contract.getVehicle().getPhotos())
							{
								damage.actionType = Damage.ACTION_OLD;
								// Only photos missing from the photos folder are downloaded, and a
								// failed download deletes whatever file it left behind.
								File photoFile = new File(app.getPhotosDir(), damage.getDisplayName());
								if (!photoFile.exists())
								{
									HttpHelper.Result res = HttpHelper.downloadImage(agent, damage, app.getPhotosDir());
									if (res.code != HttpHelper.Result.OK)
									{
										boolean deleted = new File(app.getPhotosDir(), damage.getDisplayName()).delete();
										Log.e("Img deleted ?", "" + deleted);

									}
									// Each listed error stops the load with its own code and pings
									// first, except for internal errors. Codes that are not listed
									// let the loop go on to the next photo.
									switch (res.code)
									{
										case ErrorCodes.SERVER_ERROR_75:
											logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP4);
											(new PingTask()).ping();
											return ErrorCodes.SERVER_ERROR_75;

										case ErrorCodes.SERVER_ERROR_74:
											logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP3);
											(new PingTask()).ping();
											return ErrorCodes.SERVER_ERROR_74;

										case ErrorCodes.CONNECTION_ERROR_63:
											logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR_HTTP_SOCKET_TIMEOUT);
											(new PingTask()).ping();
											return ErrorCodes.CONNECTION_ERROR_63;

										case ErrorCodes.CONNECTION_ERROR_51:
											logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR_HTTP2);
											(new PingTask()).ping();
											return ErrorCodes.CONNECTION_ERROR_51;

										case HttpHelper.Result.NETWORK_ERROR:
											logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
											(new PingTask()).ping();
											return RESULT_CONNECTION_ERROR;

										case HttpHelper.Result.SERVER_ERROR:
											logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
											(new PingTask()).ping();
											return RESULT_SERVER_ERROR;

										case HttpHelper.Result.INTERNAL_ERROR:
											logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
											return RESULT_INTERNAL_ERROR;
									}
								}
							}
						}

						//check options

						OptionSection[] sections = OptionSection.loadDefaultSections(getResources());
						OptionSection.applyRequiredOptions(sections, contract.getOptions());
						contract.setSections(sections);
						contract.setReturnKm(-1);
						contract.setReturnGaz(-1);
						contract.setStatus(0);

						app.setContract(contract);
						app.setReturning(true);
						app.setEarly(false);
						return RESULT_OPEN_MAIN;
					}
					// An OK response without a contract breaks out here and ends with the return
					// error below.
					break;
				}

				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
					(new PingTask()).ping();
					return RESULT_INTERNAL_ERROR;
			}
			// Any result code not listed above is shown as a return error.
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_DOWNLOADPICKEDUP);
			(new PingTask()).ping();
			return ErrorCodes.RETURN_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
			// removeDialog rather than dismissDialog, so the next load builds a new spinner.
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}

	public class LoadAllAsyncTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... params)
		{
			AgentCredentials agent = app.getCurrentAgent();
			// Fetches the pending contract whose number is in params[0] for departure. The pickup
			// agent, state 0 and default option sections are set before MainActivity opens in
			// departure mode.
			HttpHelper.Result result = HttpHelper.getPendingContract(agent, params[0]);
			switch (result.code)
			{
				case HttpHelper.Result.OK:
				{
					RentalContract contract = (RentalContract) result.content;
					if (contract != null)
					{
						contract.setPickupAgent(agent);
						contract.setState(0);
						contract.setSections(OptionSection.createSections(getResources()));
						contract.setStatus(0);
						app.setContract(contract);
						app.setReturning(false);
						app.setEarly(false);
						return RESULT_OPEN_MAIN;
					}
				}
				// no contract: handled as a network error

				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
					return RESULT_INTERNAL_ERROR;
			}
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_DOWNLOADPENDING);
			(new PingTask()).ping();
			// Result codes not listed above are shown as a departure error.
			return ErrorCodes.DEPARTURE_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}

	/**
	 * Task for loading vehicles to leave.
	 */
	public class LoadVehiclesBolAsyncTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... params)
		{
			// saveVehiclesBol stores the departure vehicles in the database and the task returns
			// only a code. On OK, the BOL list dialog reads the vehicles back through
			// queryVehiclesBol.
			HttpHelper.Result result = HttpHelper.saveVehiclesBol(app.getCurrentAgent(), database);
			switch (result.code)
			{
				case HttpHelper.Result.OK:
					return RESULT_SHOW_VEHICLE_BOL_LIST;

				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
					return RESULT_INTERNAL_ERROR;
			}
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_VEHICLES);
			(new PingTask()).ping();
			// Codes not listed above become a vehicle error.
			return ErrorCodes.VEHICLE_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}


	public class LoadVehiclesEolAsyncTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... params)
		{
			// The local end-of-lease list is cleared before the fetch, so after a failure it stays
			// empty instead of showing old vehicles.
			database.deleteAllVehiclesEol();
			HttpHelper.Result result = HttpHelper.saveVehiclesEol(app.getCurrentAgent(), database);
			switch (result.code)
			{
				case HttpHelper.Result.OK:
					return RESULT_SHOW_VEHICLE_EOL_LIST;

				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
					return RESULT_INTERNAL_ERROR;
			}
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
			(new PingTask()).ping();
			// Codes not listed above are shown as a plain server error.
			return RESULT_SERVER_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}

	public class LoadVehicleEOLPhotosAsyncTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... params)
		{
			AgentCredentials agent = app.getCurrentAgent();
			// Fetches the photos of the vehicle id in params[0], attaches them to the selected
			// vehicle and downloads missing image files. Success opens the lease form.
			HttpHelper.Result result = HttpHelper.getVehiclePhotos(agent, params[0]);
			switch (result.code)
			{
				case HttpHelper.Result.OK:
					ArrayList<Damage> photos = (ArrayList<Damage>) result.content;
					Vehicle vehicle = app.getSelectedVehicle();
					// The list is set even when null, which replaces any earlier photos on the
					// vehicle.
					vehicle.setPhotos(photos);
					if (photos != null)
					{
						for (Damage photo : vehicle.getPhotos())
						{
							photo.actionType = Damage.ACTION_OLD;
							File photoFile = new File(app.getPhotosDir(), photo.getDisplayName());
							if (!photoFile.exists())
							{
								HttpHelper.Result photoRes = HttpHelper.downloadImage(agent, photo, app.getPhotosDir());
								// Listed codes stop the task with their own result; any other
								// code, OK included, moves on to the next photo.
								switch (photoRes.code)
								{
									case HttpHelper.Result.INTERNAL_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
										return RESULT_INTERNAL_ERROR;

									case HttpHelper.Result.NETWORK_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
										(new PingTask()).ping();
										return RESULT_CONNECTION_ERROR;

									case ErrorCodes.CONNECTION_ERROR_51:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR_HTTP2);
										(new PingTask()).ping();
										return ErrorCodes.CONNECTION_ERROR_51;

									case ErrorCodes.SERVER_ERROR_74:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP3);
										(new PingTask()).ping();
										return ErrorCodes.SERVER_ERROR_74;

									case ErrorCodes.SERVER_ERROR_75:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP4);
										(new PingTask()).ping();
										return ErrorCodes.SERVER_ERROR_75;

									case ErrorCodes.IMAGE_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_IMAGE);
										(new PingTask()).ping();
										return ErrorCodes.IMAGE_ERROR;

									case HttpHelper.Result.SERVER_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
										(new PingTask()).ping();
										return RESULT_SERVER_ERROR;
								}
							}
						}
					}
					return RESULT_OPEN_VEHICLE_LEASE_FORM;

				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
					return RESULT_INTERNAL_ERROR;
			}
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_VEHICLEPHOTOS);
			(new PingTask()).ping();
			return ErrorCodes.PHOTOS_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}

	public class LoadVehicleEOLPhotosWithNumContratAsyncTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... params)
		{
			AgentCredentials agent = app.getCurrentAgent();
			// Same flow as LoadVehicleEOLPhotosAsyncTask, but it asks getDepartVehiclePhotos with
			// the contract number in params[1] and type "E". The EOL list dialog starts this task.
			HttpHelper.Result result = HttpHelper.getDepartVehiclePhotos(agent, params[0], params[1], "E");
			switch (result.code)
			{
				case HttpHelper.Result.OK:
					ArrayList<Damage> photos = (ArrayList<Damage>) result.content;
					Vehicle vehicle = app.getSelectedVehicle();
					vehicle.setPhotos(photos);
					if (photos != null)
					{
						for (Damage photo : vehicle.getPhotos())
						{
							photo.actionType = Damage.ACTION_OLD;
							File photoFile = new File(app.getPhotosDir(), photo.getDisplayName());
							if (!photoFile.exists())
							{
								HttpHelper.Result photoRes = HttpHelper.downloadImage(agent, photo, app.getPhotosDir());
								switch (photoRes.code)
								{
									case HttpHelper.Result.INTERNAL_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
										return RESULT_INTERNAL_ERROR;

									case HttpHelper.Result.NETWORK_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
										(new PingTask()).ping();
										return RESULT_CONNECTION_ERROR;

									case ErrorCodes.CONNECTION_ERROR_51:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR_HTTP2);
										(new PingTask()).ping();
										return ErrorCodes.CONNECTION_ERROR_51;

									case ErrorCodes.SERVER_ERROR_74:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP3);
										(new PingTask()).ping();
										return ErrorCodes.SERVER_ERROR_74;

									case ErrorCodes.SERVER_ERROR_75:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP4);
										(new PingTask()).ping();
										return ErrorCodes.SERVER_ERROR_75;

									case ErrorCodes.IMAGE_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_IMAGE);
										(new PingTask()).ping();
										return ErrorCodes.IMAGE_ERROR;

									case HttpHelper.Result.SERVER_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
										(new PingTask()).ping();
										return RESULT_SERVER_ERROR;
								}
							}
						}
					}
					return RESULT_OPEN_VEHICLE_LEASE_FORM;

				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
					return RESULT_INTERNAL_ERROR;
			}
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_VEHICLEPHOTOS);
			(new PingTask()).ping();
			return ErrorCodes.PHOTOS_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}

	public class LoadVehicleBOLPhotosAsyncTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... params)
		{
			AgentCredentials agent = app.getCurrentAgent();
			// Reads the vehicle from app.getVehicle rather than the selected vehicle, and success
			// opens the BOL form.
			HttpHelper.Result result = HttpHelper.getVehiclePhotos(agent, params[0]);
			switch (result.code)
			{
				case HttpHelper.Result.OK:
					ArrayList<Damage> photos = (ArrayList<Damage>) result.content;
					Vehicle vehicle = app.getVehicle();
					vehicle.setPhotos(photos);
					if (photos != null)
					{
						for (Damage photo : vehicle.getPhotos())
						{
							photo.actionType = Damage.ACTION_OLD;
							File photoFile = new File(app.getPhotosDir(), photo.getDisplayName());
							if (!photoFile.exists())
							{
								HttpHelper.Result photoRes = HttpHelper.downloadImage(agent, photo, app.getPhotosDir());
								// A failed download deletes the partial file before the code is
								// checked; codes that are not listed continue with the next photo.
								if (photoRes.code != HttpHelper.Result.OK)
								{
									boolean deleted = new File(app.getPhotosDir(), photo.getDisplayName()).delete();
									Log.e("Img deleted ?", "" + deleted);

								}

								switch (photoRes.code)
								{
									case ErrorCodes.SERVER_ERROR_75:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP4);
										(new PingTask()).ping();
										return ErrorCodes.SERVER_ERROR_75;

									case ErrorCodes.SERVER_ERROR_74:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP3);
										(new PingTask()).ping();
										return ErrorCodes.SERVER_ERROR_74;

									case ErrorCodes.CONNECTION_ERROR_63:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR_HTTP_SOCKET_TIMEOUT);
										(new PingTask()).ping();
										return ErrorCodes.CONNECTION_ERROR_63;

									case ErrorCodes.CONNECTION_ERROR_51:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR_HTTP2);
										(new PingTask()).ping();
										return ErrorCodes.CONNECTION_ERROR_51;

									case HttpHelper.Result.NETWORK_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
										(new PingTask()).ping();
										return RESULT_CONNECTION_ERROR;

									case HttpHelper.Result.SERVER_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
										(new PingTask()).ping();
										return RESULT_SERVER_ERROR;

									case HttpHelper.Result.INTERNAL_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
										return RESULT_INTERNAL_ERROR;
								}
							}
						}
					}
					return RESULT_OPEN_VEHICLE_BOL_FORM;


				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
					(new PingTask()).ping();
					return RESULT_INTERNAL_ERROR;
			}
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_VEHICLEPHOTOS);
			(new PingTask()).ping();
			return ErrorCodes.PHOTOS_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}


	public class LoadVehicleBOLPhotosWithNumContratAsyncTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... params)
		{
			AgentCredentials agent = app.getCurrentAgent();
			// Same flow as LoadVehicleBOLPhotosAsyncTask with type "B" and the contract number;
			// the BOL list dialog starts this task.
			HttpHelper.Result result = HttpHelper.getDepartVehiclePhotos(agent, params[0], params[1], "B");
			switch (result.code)
			{
				case HttpHelper.Result.OK:
					ArrayList<Damage> photos = (ArrayList<Damage>) result.content;
					Vehicle vehicle = app.getVehicle();
					vehicle.setPhotos(photos);
					if (photos != null)
					{
						for (Damage photo : vehicle.getPhotos())
						{
							photo.actionType = Damage.ACTION_OLD;
							File photoFile = new File(app.getPhotosDir(), photo.getDisplayName());
							if (!photoFile.exists())
							{
								HttpHelper.Result photoRes = HttpHelper.downloadImage(agent, photo, app.getPhotosDir());
								if (photoRes.code != HttpHelper.Result.OK)
								{
									boolean deleted = new File(app.getPhotosDir(), photo.getDisplayName()).delete();
									Log.e("Img deleted ?", "" + deleted);

								}
								switch (photoRes.code)
								{
									case ErrorCodes.SERVER_ERROR_75:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP4);
										(new PingTask()).ping();
										return ErrorCodes.SERVER_ERROR_75;

									case ErrorCodes.SERVER_ERROR_74:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_HTTP3);
										(new PingTask()).ping();
										return ErrorCodes.SERVER_ERROR_74;

									case ErrorCodes.CONNECTION_ERROR_63:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR_HTTP_SOCKET_TIMEOUT);
										(new PingTask()).ping();
										return ErrorCodes.CONNECTION_ERROR_63;

									case ErrorCodes.CONNECTION_ERROR_51:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR_HTTP2);
										(new PingTask()).ping();
										return ErrorCodes.CONNECTION_ERROR_51;

									case HttpHelper.Result.NETWORK_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
										(new PingTask()).ping();
										return RESULT_CONNECTION_ERROR;

									case HttpHelper.Result.SERVER_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR);
										(new PingTask()).ping();
										return RESULT_SERVER_ERROR;

									case HttpHelper.Result.INTERNAL_ERROR:
										logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
										return RESULT_INTERNAL_ERROR;
								}
							}
						}
					}
					return RESULT_OPEN_VEHICLE_BOL_FORM;


				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.INTERNAL_ERROR);
					(new PingTask()).ping();
					return RESULT_INTERNAL_ERROR;
			}
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_VEHICLEPHOTOS);
			(new PingTask()).ping();
			return ErrorCodes.PHOTOS_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}

	public class LoadContractsAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Contract type sent to saveContracts and the code returned on success, both chosen by the
		 * button that started the task.
		 */
		private String contractType;
		private int returnCode;

		public LoadContractsAsyncTask(String contractType, int returnCode)
		{
			this.contractType = contractType;
			this.returnCode = returnCode;
		}

		@Override
		protected Integer doInBackground(Void... voids)
		{
			app.isNetworkAvailable();
			// On OK the contracts are already in the database, and the returned code opens the
			// matching list dialog, which queries them from there.
			HttpHelper.Result result = HttpHelper.saveContracts(app.getCurrentAgent(), contractType, database);
			switch (result.code)
			{
				case HttpHelper.Result.OK:
					return returnCode;

				case HttpHelper.Result.NETWORK_ERROR:
					logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.NETWORK_ERROR);
					(new PingTask()).ping();
					return RESULT_CONNECTION_ERROR;

				case HttpHelper.Result.INTERNAL_ERROR:
					return RESULT_INTERNAL_ERROR;
			}
			logger.logError(this.getClass().getName(), LogCategory.Error, AppLogger.ErrorType.SERVER_ERROR_CONTRACTS);
			(new PingTask()).ping();
			return ErrorCodes.CONTRACT_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			// Each load that reaches onPostExecute turns synchro off and saves that state, even
			// when the fetch failed, before the result is handled.
			app.setSynchro(false);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit();
			edit.putBoolean(PREF_SYNCHRO_STATUS, app.isSynchro());
			edit.apply();
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			logger.logBackgroundPhase(getClass().getName(), LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}

	}

	public class CopyPicturesAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... voids)
		{
			// Copies each file of the app photos folder into the shared Rental pictures folder,
			// last file first, waiting 300 ms before each copy. An empty or unreadable folder
			// copies nothing.
			File currentPhotosDir = new File(app.getPhotosDir());
			File[] files = currentPhotosDir.listFiles();
			int fileIndex = files != null ? files.length : 0;
			// The pre-decrement walks indexes from length-1 down to 0, so with 3 files it copies
			// indexes 2, 1 and 0.
			while (--fileIndex >= 0)
			{
				try
				{
					Thread.sleep(300);
					FileUtils.copyFile(files[fileIndex].getAbsolutePath(), String.valueOf(getPhotoDirectory()) + "/" + files[fileIndex].getName());
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// The result code leads handleResult to show the debug-finished message.
			return RESULT_DEBUG_FINISHED;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			removeDialog(DIALOG_CHOOSE_PROGRESS_ID);
			handleResult(result);
		}

		@Override
		protected void onCancelled()
		{
			handleResult(RESULT_LOADING_STOPPED);
		}

		@Override
		protected void onPreExecute()
		{
			// Shows the shared loading spinner, which onPostExecute removes.
			showDialog(DIALOG_CHOOSE_PROGRESS_ID);
		}
	}
}
