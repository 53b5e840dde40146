/*
 * Lets an agent photograph the application's current vehicle and send those photos for
 * synchronisation. onCreate wraps that vehicle in a new contract. onResume loads the vehicle's
 * existing photos, from the server through DownloadPhotosTask when online or from the local
 * database otherwise, and reloads only when the vehicle id differs from the one last shown. Each
 * capture goes from the camera button through preparePhotoPath to the camera; onActivityResult
 * then copies the file, flags it for scaling and opens DefinePhotoActivity, whose result may
 * remove the entry again. The photo list lives on the application's Vehicle and is shared with the
 * adapter, so each change is followed by a sort or notifyDataSetChanged.
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.PriorityComparator;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.adapter.ReturnPhotoAdapter;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.FileUtils;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.model.AgentCredentials;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.util.CameraIntentHelper;
import fr.lannedor.rent.service.SubmitSynchroService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements ActivityCallbacks through restoreState and getContext. Dialogs use the activity's
 * managed showDialog mechanism: onCreateDialog builds each one once, and onPrepareDialog refreshes
 * it on every show.
 */
public class VehicleBOLActivity extends BaseExitActivity implements ActivityCallbacks {

	public static final String UPSCALE = "upscale";
	public static final String DOWNSCALE = "downscale";
	public static final String IS_LEASE_EXTRA = "isLease";
	// Request codes
	public static final int REQUEST_CAMERA = 85780;
	/**
	 * Follows REQUEST_CAMERA, giving 85781, so onActivityResult can tell the two returns apart.
	 */
	public static final int REQUEST_DEFINE_PHOTO = REQUEST_CAMERA + 1;

	// Result code
	public static final int RESULT_SAVE = 1;
	/**
	 * RESULT_SAVE (1) and RESULT_DELETE (2) come back from DefinePhotoActivity. RESULT_REFRESH (3)
	 * is tested before the request code, so any child returning it only re-sorts and redraws the
	 * list.
	 */
	public static final int RESULT_DELETE = 2;
	public static final int RESULT_REFRESH = 3;

	/**
	 * Passed with the vehicle id to SubmitSynchroService when validated photos are queued for
	 * sending.
	 */
	public static final String VEHICLE_BOL_TO_SEND = "VehicleBOL_toSend";
	public static final String BOL_TYPE = "1";

	/**
	 * Length of the random part of each photo file name, between the plate and the millisecond
	 * time.
	 */
	private static final int RANDOM_SUFFIX_LENGTH = 10;
	/**
	 * Ids for showDialog. Each must stay distinct because the activity caches one managed dialog
	 * per id.
	 */
	private static final int DIALOG_DELETE = 0;
	private static final int DIALOG_TRANSFER = 1;
	private static final int DIALOG_COLOR = 2;
	private static final int DIALOG_VALIDATE = 3;
	private static final int DIALOG_COLOR_NOT_DEFINED = 4;
	private static final int DIALOG_MANDATORY_PHOTO = 5;
	public static final int DIALOG_LOADING = 6;
	private static final int DIALOG_UPLOADING = 7;
	/**
	 * 3 * 1024 * 1024 = 3,145,728 pixels. Photos above this count are flagged downscale when passed
	 * to DefinePhotoActivity.
	 */
	public static final int MAX_PIXELS_HIGH = 3 * 1024 * 1024;

	/**
	 * EXTRA_POSITION and EXTRA_IS_OLD are read from DefinePhotoActivity results and from the
	 * delete dialog's arguments.
	 */
	public static final String EXTRA_POSITION = "position";
	public static final String EXTRA_IS_OLD = "isOld";
	public static final String EXTRA_INDEX = "index";
	public static final String EXTRA_URI_TO_DELETE = "uriToDelete";
	/**
	 * These three keys carry currentVehicleId, photoPath and photoTime through onSaveInstanceState
	 * back into onCreate.
	 */
	public static final String EXTRA_VEHICLE_ID = "vehicleId";
	public static final String EXTRA_PHOTO_PATH = "photoPath";
	public static final String EXTRA_PHOTO_TIME = "photoTime";

	private static final String TAG = VehicleBOLActivity.class.getName();

    private Button categoryButton;

    private TextView vehicleButton;
	/**
	 * Read by the camera button's listener to count the shown photos against the limit.
	 */
	ListView photoList;
	private MainApplication app;
	private DatabaseHelper dbHelper;

	/**
	 * Full path the camera is asked to write to. It is set by preparePhotoPath before each capture
	 * and read back in onActivityResult.
	 */
	private String photoPath;
	/**
	 * Milliseconds at which the capture path was prepared. The MediaStore query keeps only images
	 * added at or after it.
	 */
	private long photoTime;
	private String[] fuelTypes;
	private String[] colorNames;
	private fr.lannedor.rent.adapter.ReturnPhotoAdapter photoAdapter;
	/**
	 * Id of the vehicle whose photos are loaded. Null forces a load in onResume, and so does a
	 * different id on the application's vehicle.
	 */
	private String currentVehicleId = null;
	private Button colorButton;
	/**
	 * Holds the transfer dialog once it is built.
	 */
	private Dialog transferDialog = null;
	private fr.lannedor.rent.Log.AppLogger logger;


	// Removes a photo from the list; an old photo is also queued as deleted
	private void removePhoto(int position, boolean isOldImage) {

		// Works on the application's vehicle list, which is the same list the adapter shows, so
		// position must index it in its current sorted order.
		Vehicle vehicle = app.getVehicle();
		ArrayList<Damage> photos = vehicle.getPhotos();

		// A null entry leaves the list and the files untouched.
		Damage damage = photos.get(position);
		if (damage != null) {
			if (isOldImage) {
				// actionType 0 is set before the entry goes into the vehicle's deleted list.
				// Validation checks that list to decide whether anything must be sent.
				damage.actionType = 0;
				vehicle.getDeleted().add(damage);
			}
			photos.remove(position);

			// The photo's local file is deleted as well, but only when the entry has a display
			// name.
			if (damage.getDisplayName() != null)
				(new File(app.getPhotosDir(), damage.getDisplayName())).delete();

			// Re-sorting after the removal keeps PriorityComparator order, so positions handed out
			// later match what the adapter shows.
			Collections.sort(photos, PriorityComparator.getInstance());
			photoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a plain intent with no extras; the screen works on whatever vehicle the application
	 * holds.
	 */
	public static Intent newIntent(Context context) {
		return new Intent(context, VehicleBOLActivity.class);
	}

	private void preparePhotoPath() {
		Vehicle vehicle = app.getVehicle();

		long system_time_millis = System.currentTimeMillis();
		photoTime = system_time_millis;

		// The name is the plate, ten random characters and the current milliseconds, as in
		// <plate>_<10 chars>_<millis>.jpg, so two captures of one vehicle rarely share a name.
		String name = vehicle.getNumberPlate() + "_" + FileUtils.randomString(RANDOM_SUFFIX_LENGTH) + "_"
				+ system_time_millis + ".jpg";

		// Must run before CameraIntentHelper.startCameraCapture, which receives this path through
		// getPhotoPath.
		photoPath = app.getPhotosDir() + "/" + name;
	}

	/**
	 * Reopens the delete dialog with the saved bundle as its arguments. onPrepareDialog then reads
	 * position and isOld from that bundle and rewires the OK button.
	 */
	@Override
	public void restoreState(Bundle savedInstanceState) {
		showDialog(DIALOG_DELETE, savedInstanceState);

	}

	public String getPhotoPath() {
		return photoPath;
	}

	/**
	 * Result codes are tested before request codes: RESULT_REFRESH and RESULT_CANCELED apply to
	 * either request, and only other codes reach the switch. A camera return copies the capture
	 * under a new name and opens DefinePhotoActivity on the new entry. A DefinePhotoActivity
	 * return may remove that entry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Vehicle vehicle = app.getVehicle();

	    if (resultCode == RESULT_REFRESH) {
		// refresh the list

		Collections.sort(vehicle.getPhotos(), PriorityComparator.getInstance());
		photoAdapter.notifyDataSetChanged();
	    } else if (resultCode == Activity.RESULT_CANCELED) {
		DialogUtils.showToast(this, getResources().getString(R.string.snapshot_canceled));
	    } else {
		// Boxed flags passed to the intent factories. Both start false and are set only by the
		// pixel count.
		Boolean downscale, upscale;

		switch (requestCode) {
		    case REQUEST_CAMERA:
			downscale = false;
			upscale = false;

			long system_time_millis = System.currentTimeMillis();

			// The kept copy gets a fresh name and time, apart from the capture path, so the
			// capture file can be deleted further down.
			String name = vehicle.getNumberPlate() + "_" + FileUtils.randomString(RANDOM_SUFFIX_LENGTH) + "_"
					+ system_time_millis + ".jpg";
			String path = (app.getPhotosDir() + "/" + name);
			// On a failed copy the method returns before the list is touched, and the capture file
			// stays in place.
			if (!FileUtils.copyFile(getPhotoPath(), path)) {
			    DialogUtils.showToast(this, getResources().getString(R.string.unable_copy_image));
			    return;
			}

			// Flag the photo by its pixel count for the next screen
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Decodes the full capture from its original path, before the delete below removes
			// that file.
			Bitmap largeBitmap = BitmapFactory.decodeFile(getPhotoPath());
			int photoPixels = largeBitmap.getWidth() * largeBitmap.getHeight();
			// Example: 4000 x 3000 = 12,000,000 > 3,145,728 sets downscale. 1280 x 960 = 1,228,800
			// <= 1310720 sets upscale. Anything in between sets neither.
			if (photoPixels > MAX_PIXELS_HIGH) {
				downscale = true;
			}
			if (photoPixels <= PhotosTabActivity.MEDIUM_PIXEL_THRESHOLD) {
				upscale = true;
			}

			Cursor cursor = null;
			String lastImage = null;
			String[] projection = { MediaStore.Images.ImageColumns._ID };
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			if (uri != null) {
			    // Sorting by _ID descending puts the most recently added media image in the first
			    // row; only images added since the camera started count, so an older picture of the
			    // gallery is never taken for the camera's copy. Its content URI is then handed to
			    // DefinePhotoActivity.
			    cursor = managedQuery(uri, projection, MediaStore.Images.ImageColumns.DATE_ADDED + ">=?",
					    new String[] { Long.toString(photoTime / 1000) }, MediaStore.Images.ImageColumns._ID + " DESC");
			}
			// moveToFirst is false when no image was added since the capture began. lastImage then
			// stays null, and the intent without a gallery id is chosen. Column 0 is the _ID, read
			// as text.
			if (cursor.moveToFirst()) {
			    lastImage = cursor.getString(0);
			}
			// managedQuery hands the cursor to the activity; it is closed by hand only below API
			// level 11.
			if (Build.VERSION.SDK_INT < 11) {
			    cursor.close();
			}
			// Once copied and measured, the capture file is no longer needed; the new entry points
			// at the copy's name.
			new File(getPhotoPath()).delete();

			// The new entry carries only the copy's name and time. It is appended unsorted, so its
			// index is photos.size() - 1.
			Damage damage = new Damage();
			damage.name = name;
			damage.date = system_time_millis;

			ArrayList<Damage> photos = vehicle.getPhotos();
			photos.add(damage);

			// When a gallery id was found, it goes through createScaledIntentToDelete; otherwise
			// createScaledIntent is used. Both get the two flags and the new entry's position, for
			// example 4 when the list already held four photos.
			if(lastImage != null) {
			    startActivityForResult(DefinePhotoActivity.createScaledIntentToDelete(this, downscale, upscale,
						    photos.size() - 1, false, lastImage), VehicleBOLActivity.REQUEST_DEFINE_PHOTO);
			}
			else {
			    startActivityForResult(DefinePhotoActivity.createScaledIntent(this, downscale, upscale,
						    photos.size() - 1, false), VehicleBOLActivity.REQUEST_DEFINE_PHOTO);
			}
			break;
		    case REQUEST_DEFINE_PHOTO:
			// Both codes remove the photo at the returned position, and RESULT_SAVE also queues it
			// in the vehicle's deleted list. Any other code, such as RESULT_OK, only redraws the
			// list.
			if (resultCode == RESULT_SAVE) {
			    int position = data.getExtras().getInt(EXTRA_POSITION);
			    removePhoto(position, true);
			} else if (resultCode == RESULT_DELETE) {
			    int position = data.getExtras().getInt(EXTRA_POSITION);
			    removePhoto(position, false);
			} else {
			    photoAdapter.notifyDataSetChanged();
			}
			break;
	    		default:
	    			break;
		}
	    }
	}

    /**
     * Builds the screen around the application's vehicle, which may be null. It wires the camera,
     * list and send controls. The photos themselves are reloaded later by onResume.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.bol);

	logger = AppLogger.getInstance();
	TextView title = (TextView) findViewById(R.id.title);
	title.setText(getResources().getString(R.string.ed_without_contract));

	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	TextView header = (TextView) findViewById(R.id.office_header);
	// Office code from the default preferences, shown in the header.
	String code = prefs.getString("office", null);
	header.setText(code);

	app = (MainApplication) getApplicationContext();
	dbHelper = DatabaseHelper.getInstance(this);

	fuelTypes = getResources().getStringArray(R.array.gazolines);

	// initialize Display
	categoryButton = (Button) findViewById(R.id.buttonCategory);
	vehicleButton = (TextView) findViewById(R.id.buttonVehicle);

	// Restoring the id stops onResume from clearing and reloading the photos after a configuration
	// change. The capture's path and start are kept for a camera that outlives the screen.
	if (savedInstanceState != null) {
		currentVehicleId = savedInstanceState.getString(EXTRA_VEHICLE_ID);
		photoPath = savedInstanceState.getString(EXTRA_PHOTO_PATH);
		photoTime = savedInstanceState.getLong(EXTRA_PHOTO_TIME);
	}

	if (app.getVehicle() != null) {
		vehicleButton.setText(app.getVehicle().getNumberPlate() + " - "
				+ app.getVehicle().getDescription());
		categoryButton.setText(app.getVehicle().getCategory());
	}
	else {
	    	categoryButton.setText(" ");
		vehicleButton.setText(" ");
	}

	RentalContract contract;
	Vehicle vehicle = app.getVehicle();
	// Each creation replaces the application's contract with a fresh one holding the current
	// vehicle, with status 0 and number "1". onResume passes that number to the photo download.
	contract = new RentalContract();
	contract.setStatus(0);
	app.setContract(contract);

	contract.setNumber("1");
	contract.setVehicle(vehicle);

	final Button button = (Button) findViewById(R.id.button);
	button.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
		    logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "button", "start camera activity");
			// The limit comes from preferences and defaults to 40. It applies only when the
			// application is not returning: with 40 photos listed, the next press shows a toast
			// instead of opening the camera.
			int maxPhotos = prefs.getInt("maxPhotos", 40);
			if (!app.isReturning() && photoList.getAdapter().getCount() >= maxPhotos) {
				String msg = getString(R.string.max_photos, maxPhotos);
				Toast.makeText(VehicleBOLActivity.this, msg, Toast.LENGTH_SHORT).show();
			} else {
				preparePhotoPath();
				CameraIntentHelper.startCameraCapture(VehicleBOLActivity.this, getPhotoPath(), REQUEST_CAMERA);
			}
	    	}
	});

	// Assigned after the camera listener, which reads it only when clicked.
	photoList = (ListView) findViewById(R.id.listview);
	TextView emptyView = (TextView) findViewById(R.id.textNoPicture);
	photoList.setEmptyView(emptyView);

	photoAdapter = new ReturnPhotoAdapter(this, app.isReturning());

	// Shows the vehicle's current photos at once, sorted, before onResume decides whether to
	// reload them.
	if (app.getContract().getVehicle() != null) {
	    ArrayList<Damage> photos = app.getContract().getVehicle().getPhotos();
	    Collections.sort(photos, PriorityComparator.getInstance());
	    photoAdapter.setPhotos(photos);
	}

	photoList.setAdapter(photoAdapter);
	photoAdapter.notifyDataSetChanged();

	photoList.setOnItemClickListener(new OnItemClickListener() {
	    	@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "listView", String.valueOf(position));
		    // A tap opens DefinePhotoActivity on that row for editing; its result arrives under
		    // REQUEST_DEFINE_PHOTO.
		    startActivityForResult(DefinePhotoActivity.createEditIntent(VehicleBOLActivity.this, position, false),
					    VehicleBOLActivity.REQUEST_DEFINE_PHOTO);
	    	}
	});

	final Button buttonSend = (Button) findViewById(R.id.buttonSend);
	buttonSend.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
		    // Send only asks for confirmation; the work happens in the validate dialog.
		    logger.logWidgetEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "buttonSend");				showDialog(DIALOG_VALIDATE);
		}
	});
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	/**
	 * Builds each managed dialog once per id. Listeners attached here stay for every later show,
	 * while per-show state is set in onPrepareDialog. Unknown ids fall through to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		switch (id) {
			case DIALOG_DELETE: {
				// The OK button is not wired here because the position to delete changes with each
				// show; onPrepareDialog attaches its listener.
				final Dialog dialog = fr.lannedor.rent.http.DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser, R.string.title_delete_img,
						android.R.drawable.ic_dialog_alert);

				TextView msg = (TextView) dialog.findViewById(R.id.message);
				msg.setText(this.getResources().getString(R.string.are_you_sure_delete_img));
				final Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_delete_id", "buttonCancel");
						dismissDialog(DIALOG_DELETE);
					}
				});

				logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_delete_id", "yesnochooser");
				return dialog;

		}
		case DIALOG_TRANSFER: {
		final Dialog dialog = fr.lannedor.rent.http.DialogUtils.createDialogFromLayout(this, R.layout.transfer, R.string.network_comm,
				android.R.drawable.ic_dialog_info);

		// Not cancelable, so only its buttons close it: ok also finishes the activity, while ok2
		// only dismisses the dialog.
		dialog.setCancelable(false);
		TextView msg = (TextView) dialog.findViewById(R.id.message);
		msg.setTextColor(Color.WHITE);
		msg.setText(this.getResources().getString(R.string.transferring));

		ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressBar);
		bar.setVisibility(View.VISIBLE);

		final Button ok = (Button) dialog.findViewById(R.id.ok_button);
		ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_transfer_id", "buttonOk");
					dismissDialog(DIALOG_TRANSFER);
					finish();
				}
		});

		final Button ok2 = (Button) dialog.findViewById(R.id.ok2_button);
		ok2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_transfer_id", "buttonOk2");
					dismissDialog(DIALOG_TRANSFER);
				}
		});

		// Kept in a field as well as in the activity's dialog cache.
		transferDialog = dialog;

		logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_transfer_id", "transfer");

		return dialog;
	}
		case DIALOG_COLOR: {
			final Dialog inputListDialog = fr.lannedor.rent.http.DialogUtils.createDialog(this, R.layout.list, R.string.choose_color,
							android.R.drawable.ic_menu_help);
			inputListDialog.setCancelable(true);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.textView1, colorNames);
			ListView selectlv = (ListView) inputListDialog.findViewById(R.id.listView);
			selectlv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			selectlv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						logger.logDialogWidgetEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_color_id", "listView", String.valueOf(position));
						// The chosen name is stored on the application's vehicle and shown on the
						// color button.
						String row = colorNames[position];
						app.getVehicle().setColor(row);
						colorButton.setText(row);
						dismissDialog(DIALOG_COLOR);
					}
			});

			logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_color_id", "list");
			return inputListDialog;
		}
		case DIALOG_VALIDATE: {
		final Dialog dialog = fr.lannedor.rent.http.DialogUtils.createDialogFromLayout(this, R.layout.validatechooser, R.string.validate,
						android.R.drawable.ic_dialog_alert);

		final Button ok = (Button) dialog.findViewById(R.id.ok_button);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_valid_id", "buttonOk");
				dismissDialog(DIALOG_VALIDATE);
				// A screen with no vehicle (created without one) has nothing to send and just closes.
				if (app.getVehicle() != null) {
					app.getVehicle().setStatus(2);
					// The database write and the service start happen only when photos were added
					// or old ones queued as deleted. Otherwise status 2 is set in memory only.
					if (!app.getVehicle().getPhotos().isEmpty() || !app.getVehicle().getDeleted().isEmpty()) {
						// update database
						dbHelper.updateVehicle(app.getVehicle());
						// The service receives VEHICLE_BOL_TO_SEND and the vehicle id and does the
						// upload apart from this screen.
						startService(SubmitSynchroService.createVehicleIntent(getBaseContext(),
						VEHICLE_BOL_TO_SEND, app.getVehicle().getVehicleId()));
					}
				}
				// The screen closes on OK whether or not anything was sent.
				finish();

			}
		});

		final Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_valid_id", "buttonCancel");
				dismissDialog(DIALOG_VALIDATE);
			}
		});

		logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_valid_id", "validatechooser");

		return dialog;

	}
		case DIALOG_COLOR_NOT_DEFINED: {
		final Dialog dialog = fr.lannedor.rent.http.DialogUtils.createDialogWithMessage(this, R.layout.simpledialog, R.string.color_not_defined,
						R.string.color_not_defined, android.R.drawable.ic_dialog_alert);
        final Button ok = (Button) dialog.findViewById(R.id.ok_button);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_color_not_defined", "buttonOk");
				dismissDialog(DIALOG_COLOR_NOT_DEFINED);
			}
		});

		logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_color_not_defined", "simpledialog");

		return dialog;
	}
		case DIALOG_MANDATORY_PHOTO: {
		final Dialog dialog = fr.lannedor.rent.http.DialogUtils.createDialogWithMessage(this, R.layout.simpledialog, R.string.tab_photo_mandatory,
						R.string.mandatory_photo_not_set, android.R.drawable.ic_dialog_alert);

		final Button ok = (Button) dialog.findViewById(R.id.ok_button);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_mandatory_photo", "buttonOk");
				dismissDialog(DIALOG_MANDATORY_PHOTO);
			}
		});

		logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_mandatory_photo", "simpledialog");

		return dialog;

	  }
	  case DIALOG_LOADING:
	{
	    // Shown by DownloadPhotosTask before its work starts, and removed rather than dismissed
	    // when it ends, so a fresh one is built each time.
	    ProgressDialog progress = new ProgressDialog(this);
	    progress.setMessage(getText(R.string.loading));
	    progress.setIndeterminate(true);
	    progress.setCancelable(false);
	    return progress;
	}
		case DIALOG_UPLOADING: {
		final Dialog dialog = fr.lannedor.rent.http.DialogUtils.createDialogWithMessage(this, R.layout.simpledialog, R.string.photos_uploading_title,
				R.string.photos_uploading, android.R.drawable.ic_dialog_alert);

		Button btnDismissDialog = (Button) dialog.findViewById(R.id.ok_button);
		btnDismissDialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_photo_uploading", "btnDismissDialog");
					finish();
					dialog.dismiss();
				}
		});

		// Not cancelable: the only way out is its button, which closes the whole screen while the
		// vehicle's earlier upload is pending.
		dialog.setCancelable(false);

		logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_photo_uploading", "simpledialog");

		return dialog;

	  }
	}
	return super.onCreateDialog(id, args);

    }

	/**
	 * Runs before every show of a managed dialog, after onCreateDialog has built it once.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
			case DIALOG_TRANSFER: {
				// Resets the transfer dialog to its in-progress look on each show: black text
				// instead of the white set at creation, a visible progress bar and both buttons
				// hidden.
				TextView msg = (TextView) dialog.findViewById(R.id.message);
				msg.setTextColor(Color.BLACK);
				msg.setText(this.getResources().getString(R.string.transferring));

				ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressBar);
				bar.setVisibility(View.VISIBLE);

				Button ok = (Button) dialog.findViewById(R.id.ok_button);
				ok.setVisibility(View.GONE);

				Button ok2 = (Button) dialog.findViewById(R.id.ok2_button);
				ok2.setVisibility(View.GONE);
				break;
			}
			case DIALOG_DELETE:
			// args is null when the dialog is shown without a bundle; the OK button then keeps
			// whatever listener an earlier show gave it.
			if (args != null) {
				// Captured as finals so the listener removes the entry chosen for this particular
				// show.
				final int position = args.getInt(EXTRA_POSITION);
				final boolean isOld = args.getBoolean(EXTRA_IS_OLD);
				final Button ok = (Button) dialog.findViewById(R.id.ok_button);
				ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_delete_id", "buttonOk");
						// Both branches pass isOld through, so an old photo also lands in the
						// vehicle's deleted list.
						if (isOld) {
							removePhoto(position, true);
							dismissDialog(DIALOG_DELETE);
						} else {
							removePhoto(position, isOld);
							dismissDialog(DIALOG_DELETE);
						}
					}
				});
			}
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
			break;
		}
	}

	/**
	 * When the application is not returning, the photo list is reloaded only if the vehicle
	 * differs from currentVehicleId, and the camera button is disabled when there is no vehicle.
	 * The database copy of the vehicle is then checked for a pending upload.
	 */
	@Override
    protected void onResume() {
		super.onResume();

		if (logger == null)
		    logger = AppLogger.getInstance();
		logger.logDisplay(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Layout, "bol");

		Vehicle vehicle = app.getVehicle();
		if (!app.isReturning()) {
			Button button = (Button) findViewById(R.id.button);
			if (vehicle != null) {
				button.setEnabled(true);
			    // A restored currentVehicleId that equals the vehicle's id skips the reload, which
			    // keeps photos taken before a rotation.
			    if (currentVehicleId == null || !currentVehicleId.equals(vehicle.getVehicleId())) {
					// Empties the list first so the previous vehicle's photos are not shown while
					// the new ones load.
					photoAdapter.setPhotos(null);
					photoAdapter.notifyDataSetChanged();

					currentVehicleId = vehicle.getVehicleId();
					// Online, DownloadPhotosTask fetches the list and any missing files using the
					// vehicle id and the contract number set in onCreate, then fills the adapter
					// in onPostExecute.
					if (app.isOnline()) {
					    String contractNumber = app.getContract().getNumber();
					    DownloadPhotosTask downloadPhotosTask = new DownloadPhotosTask();
					    downloadPhotosTask.execute(currentVehicleId, contractNumber);
					}
					else {
					    // Offline, stored photos get actionType 1, as downloaded ones do. A null
					    // result becomes an empty list, so this branch always gives the vehicle
					    // and adapter a list rather than null.
					    ArrayList<Damage> photos = DatabaseHelper.getInstance(this).getPhotos(currentVehicleId);
					    if(photos != null) {
							for (Damage photo : photos) {
							    photo.actionType = 1;
							}
					    }
					    else {
							photos = new ArrayList<Damage>();
					    }
					    Collections.sort(photos, PriorityComparator.getInstance());
					    vehicle.setPhotos(photos);
					    photoAdapter.setPhotos(photos);
					    photoAdapter.notifyDataSetChanged();
					}
			    }
			} else {
		    		button.setEnabled(false);
			}
		}

		// Status 2: the photos of this vehicle are still being uploaded
		Vehicle stored = vehicle == null ? null : DatabaseHelper.getInstance(this).getVehicleBolByPlate(vehicle.getNumberPlate());
		// Looked up by plate only when a vehicle exists. Status 2 is the value validation sets
		// before it starts the upload service.
		if (stored != null && stored.getStatus() == 2) {
			showDialog(DIALOG_UPLOADING);
		}
    }


	/**
	 * Saves the values onCreate reads back, so a pending capture and the loaded vehicle's id
	 * survive recreation.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putString(EXTRA_VEHICLE_ID, currentVehicleId);
    	outState.putString(EXTRA_PHOTO_PATH, photoPath);
    	outState.putLong(EXTRA_PHOTO_TIME, photoTime);
	super.onSaveInstanceState(outState);
    }

	/**
	 * Returns the activity itself as the context required by ActivityCallbacks.
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Fetches the vehicle's photo list from the server and downloads each file not yet in the
	 * photos directory, off the main thread. Its parameters are the vehicle id and the contract
	 * number. It returns true only when the list call and every needed download succeed.
	 */
	public class DownloadPhotosTask extends AsyncTask<String, Void, Boolean> {
		private final String logTag = DownloadPhotosTask.class.getName();

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Read once at the start; the photo list is set on this vehicle object.
				Vehicle vehicle = app.getVehicle();
				AgentCredentials credentials = app.getCurrentAgent();
				// Code 0 means success. Any other code falls through to false and leaves the
				// vehicle's photos unchanged.
				HttpHelper.Result getResult = HttpHelper.getDepartVehiclePhotos(credentials, params[0], params[1], "P");
				if (getResult.code == 0) {
					ArrayList<Damage> toDownload = (ArrayList<Damage>) getResult.content;
				    if (toDownload != null) {
						String path = app.getPhotosDir();
						Collections.sort(toDownload, PriorityComparator.getInstance());
						// The list is set on the vehicle before any file is fetched, so a failed
						// download still leaves the full list in place.
						vehicle.setPhotos(toDownload);
						if (vehicle.getPhotos() != null) {
						    for (Damage photo : vehicle.getPhotos()) {
								photo.actionType = 1;
								// Files already present under their display name are not fetched
								// again.
								File toCheck = new File(path, photo.getDisplayName());
								if (!toCheck.exists()) {
								    HttpHelper.Result result = HttpHelper.downloadImage(credentials, photo, path);
								    // The first failed download ends the loop with false, and the
								    // remaining photos are not fetched.
								    if (result.code != 0) {
									return Boolean.FALSE;
								    }
								}
						    }
						}
				    } else {
						vehicle.setPhotos(new ArrayList<Damage>());
				    }
					return Boolean.TRUE;
				}
			} catch (Exception e) {
				// Any exception, including a failed cast of the result content, is printed and
				// gives false.
				e.printStackTrace();
			}
			return Boolean.FALSE;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the main thread whatever the outcome. It removes the loading dialog and
			// shows the vehicle's current photos, so a partial download still shows the full list,
			// followed by a toast on failure.
			logger.logBackgroundPhase(logTag, AppLogger.LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);

			removeDialog(DIALOG_LOADING);

			Vehicle vehicle = app.getVehicle();
			photoAdapter.setPhotos(vehicle.getPhotos());
			photoAdapter.notifyDataSetChanged();

			if (!success) {
				DialogUtils.showToast(VehicleBOLActivity.this,
						getResources().getString(R.string.download_photos_error));
			}
		}

		@Override
		protected void onPreExecute() {
			// Shows the blocking loading dialog before the background work starts.
			logger.logBackgroundPhase(logTag, AppLogger.LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
			showDialog(DIALOG_LOADING);
		}
	}
}
