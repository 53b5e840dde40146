/*
 * Shows the photos of the contract's current vehicle in a list, lets the user take new ones with
 * the camera, and hands each photo to DefinePhotoActivity to edit or delete. A button click builds
 * a file path in the app's photos directory and starts the camera. onActivityResult then checks
 * the capture's pixel count and EXIF orientation, and either passes the bitmap to PhotoEditTask or
 * copies the file. On that copy path it appends a new Damage to the vehicle's photo list and opens
 * DefinePhotoActivity on it. Deletions change the vehicle's photo list in place and then call
 * notifyDataSetChanged on the adapter that was given that list. onResume reloads photos from the
 * network or the local database when the vehicle changes, and the capture path, capture time,
 * index and vehicle id survive activity recreation.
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
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.PriorityComparator;
import fr.lannedor.rent.R;
import fr.lannedor.rent.adapter.ReturnPhotoAdapter;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.FileUtils;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.photoedit.PhotoEditTask;
import fr.lannedor.rent.upload.PhotoLoadTask;
import fr.lannedor.rent.util.CameraIntentHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class PhotosTabActivity extends BaseExitActivity implements
        ActivityCallbacks {

    /**
     * Request codes for the camera capture and for DefinePhotoActivity; PhotosTabLeaseActivity
     * reuses both.
     */
    public static final int REQUEST_CAPTURE_PHOTO = 85780;
    public static final int REQUEST_DEFINE_PHOTO = 85781;
    /**
     * Result codes that DefinePhotoActivity results are compared against. RESULT_OK here is 1, the
     * same value as RESULT_SORT, and not Activity.RESULT_OK (-1). RESULT_CANCELED is 0, like
     * Activity.RESULT_CANCELED.
     */
    public static final int RESULT_SORT = 1;
    public static final int RESULT_DELETE_OLD = 2;
    public static final int RESULT_DELETE = 3;
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = 1;
    /**
     * 3 * 1024 * 1024 = 3,145,728 pixels. A capture with more pixels than this counts as large and
     * goes through PhotoEditTask.
     */
    public static final int LARGE_PIXEL_THRESHOLD = 3 * 1024 * 1024;
    /**
     * 1280 * 1024 = 1,310,720 pixels. A capture at or below this is flagged medium for
     * DefinePhotoActivity. MAX_PIXEL_COUNT below is 3,000,000 pixels.
     */
    public static final int MEDIUM_PIXEL_THRESHOLD = 1280 * 1024;
    public static final int MAX_PIXEL_COUNT = 3 * 1000 * 1000;

    /**
     * EXTRA_POSITION and EXTRA_IS_OLD are read from the delete dialog's arguments. EXTRA_INDEX,
     * EXTRA_VEHICLE_ID, EXTRA_PHOTO_PATH and EXTRA_PHOTO_TIME key the saved instance state.
     */
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_IS_OLD = "isOld";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_URI_TO_DELETE = "uriToDelete";
    public static final String EXTRA_VEHICLE_ID = "vehicleId";
    public static final String EXTRA_IS_LEASE = "isLease";
    public static final String EXTRA_NEW_PHOTO = "newPhoto";
    public static final String EXTRA_PHOTO_PATH = "photoPath";
    public static final String EXTRA_PHOTO_TIME = "photoTime";

    public static final String EXTRA_UPSCALE = "upscale";
    public static final String EXTRA_DOWNSCALE = "downscale";

    private static final String TAG = PhotosTabActivity.class
            .getName();
    /**
     * Static, and assigned in onCreate. The static deletePhoto reads app and adapter, so it only
     * works after an instance has run onCreate.
     */
    private static MainApplication app;
    ListView listView;
    TextView noPictureView;
    private static ReturnPhotoAdapter adapter;
    private ArrayList<Damage> photos;
    private ProgressDialog progressDialog;
    private AppLogger logger;
    /**
     * Id of the vehicle whose photos are loaded. When it is null or differs from the current
     * vehicle, onResume reloads.
     */
    private String vehicleId = null;
    /**
     * Index, in the vehicle's photo list, of the photo added by the last capture; -1 until a
     * capture completes.
     */
    private int currentIndex = -1;
    private Boolean pendingFlag = false;
    private DatabaseHelper rentStorage;
    /**
     * File the camera writes to, set by generatePhotoPath just before each capture. photoTime is
     * that moment in milliseconds and is later used to filter the MediaStore.
     */
    private String photoPath;
    private long photoTime;


    /**
     * Removes the photo at position from the contract vehicle's list. When isOld is true, it first
     * sets actionType to 0 and adds the photo to the vehicle's deleted list. It then deletes the
     * local file named by the display name, re-sorts the list and refreshes the adapter. position
     * must be a valid index or get throws; a null entry leaves the list untouched.
     */
    public static void deletePhoto(int position, boolean isOld) {
        Vehicle vehicle = app.getContract().getVehicle();
        ArrayList<Damage> photos = vehicle.getPhotos();
        Damage photo = photos.get(position);
        if (photo != null) {
            if (isOld) {
                photo.actionType = 0;
                vehicle.getDeleted().add(photo);
            }
            photos.remove(position);
            if (photo.getDisplayName() != null) {
                // A missing file only makes delete return false; the photo is still gone from the
                // list.
                new File(app.getPhotosDir(), photo.getDisplayName()).delete();
            }
            // Re-sorting keeps the list in PriorityComparator order after the removal shifts the
            // remaining indices.
            Collections.sort(photos, PriorityComparator.getInstance());
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Génération du chemin de la photo prise par la caméra
     */
    private void generatePhotoPath() {

        // Builds "<plate>_<10 random chars>_<millis>.jpg". The random part keeps two captures in
        // the same millisecond from getting the same name.
        Vehicle vehicle = app.getContract().getVehicle();
        long currentTime = System.currentTimeMillis();
        String path = vehicle.getNumberPlate();
        path += "_" + FileUtils.randomString(10);
        path += "_" + currentTime + ".jpg";
        photoPath = app.getPhotosDir() + "/" + path;
        // photoTime is the same instant as the millisecond part of the file name.
        photoTime = currentTime;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Reopens dialog 1, the delete confirmation. onPrepareDialog reads position and isOld from
        // the bundle passed here.
        showDialog(1, savedInstanceState);
    }

    public String getPhotoPath() {
        return photoPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is checked before the request code. RESULT_DELETE (3) from any request
        // only re-sorts and refreshes. Activity.RESULT_CANCELED (0) shows a toast. Every other
        // result is dispatched on the request code.
        super.onActivityResult(requestCode, resultCode, data);
        Vehicle vehicle = app.getContract().getVehicle();
        if (resultCode == PhotosTabActivity.RESULT_DELETE) {
            Collections.sort(vehicle.getPhotos(), PriorityComparator
                    .getInstance());
            adapter.notifyDataSetChanged();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            DialogUtils.showToast(this, getResources().getString(
                    R.string.snapshot_canceled));
        } else {
            String path;
            switch (requestCode) {
                case REQUEST_CAPTURE_PHOTO:

                    // A second name is built for the kept copy. The camera's temporary file at
                    // photoPath is deleted further down.
                    final long currentTime = System.currentTimeMillis();
                    String fileName = vehicle.getNumberPlate();
                    fileName += "_" + FileUtils.randomString(10);
                    fileName += "_" + currentTime + ".jpg";
                    path = app.getPhotosDir() + "/" + fileName;

                    Boolean flagLarge = false;
                    Boolean flagMedium = false;

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // Decodes the whole capture into memory. This assumes the camera wrote a
                    // decodable image at photoPath; decodeFile returns null otherwise.
                    Bitmap bitmap = BitmapFactory.decodeFile(getPhotoPath());

                    int pixelCount = bitmap.getHeight() * bitmap.getWidth();

                    // Example: a 4000x3000 capture has 12,000,000 pixels, more than 3,145,728, so
                    // it is large. A 1280x960 capture has 1,228,800 pixels, at most 1,310,720, so
                    // it is medium. Captures in between are neither.
                    if (pixelCount > LARGE_PIXEL_THRESHOLD) {
                        flagLarge = true;
                    }
                    if (pixelCount <= MEDIUM_PIXEL_THRESHOLD) {
                        flagMedium = true;
                    }

                    boolean rotated = false;
                    try {
                        ExifInterface exif = new ExifInterface(getPhotoPath());
                        // A missing orientation tag reads as NORMAL. Only the 90, 180 and 270
                        // rotations set an angle; any other value, such as a flip, leaves it at 0.
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        int rotationAngle = 0;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                            rotationAngle = 90;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                            rotationAngle = 180;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                            rotationAngle = 270;
                        Matrix matrix = new Matrix();

                        // A rotated or large capture is handed to PhotoEditTask in the background
                        // under a non-cancelable progress dialog. The matrix holds only the
                        // rotation; flagLarge is passed separately.
                        if (rotationAngle != 0 || flagLarge) {
                            if (rotationAngle == 180) {
                                rotated = true;
                                matrix
                                        .postRotate(180);
                            } else if (rotationAngle == 270) {
                                rotated = true;
                                matrix
                                        .postRotate(270);
                            } else if (rotationAngle == 90) {
                                rotated = true;
                                matrix
                                        .postRotate(90);
                            }
                            progressDialog = new ProgressDialog(this);
                            progressDialog

                                    .setMessage(getText (R.string.photo_work_in_progress));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            AsyncTask<Void, Void, Integer> photoEditTask = new PhotoEditTask(
                                    this, progressDialog, bitmap,
                                    matrix, vehicle, path, flagLarge, rotated, photoTime);
                            photoEditTask.execute();
                            // This break leaves the switch, so on this path the MediaStore lookup,
                            // the temporary file deletion and the new Damage below are not reached
                            // here.
                            break;
                        } else {
                            // An upright image of normal size is copied unchanged to the final
                            // path. If the copy fails, a toast is shown and the method returns
                            // without adding a photo.
                            if (!FileUtils.copyFile(getPhotoPath(),
                                    path)) {
                                DialogUtils.showToast(
                                        this,
                                        getResources().getString(
                                                R.string.unable_copy_image));
                                return;
                            }
                        }
                    } catch (IOException e) {
                        // If reading EXIF throws, neither the task nor the copy runs, and the case
                        // continues below.
                        e.printStackTrace();
                    }

                    // Logs the milliseconds spent since this case started.
                    Log.e("Execution time", "Temps Total : " + (System.currentTimeMillis()  - currentTime));

                    // Identifiant de la dernière image de la galerie
                    String[] projection = { MediaStore.MediaColumns._ID };

                    Cursor cursor = null;

                    // Takes the highest _ID in the external image store, among the images added
                    // since the camera started, as the photo the camera just added. That id goes
                    // to DefinePhotoActivity as the uri to delete.
                    Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // DATE_ADDED is stored in seconds, so photoTime is divided by 1000. For
                    // example, 5,432,100 ms becomes "5432". Sorting by _ID descending puts the
                    // newest match first.
                    if (images != null)
                        cursor = managedQuery(images, projection, MediaStore.Images.ImageColumns.DATE_ADDED + ">=?",
                                new String[] { Long.toString(photoTime / 1000) }, MediaStore.Images.ImageColumns._ID + " DESC");
                    String photoUri = null;
                    // With no matching image, photoUri stays null and is passed on as null.
                    if (cursor.moveToFirst()) {
                        photoUri = cursor.getString(0);
                    }
                    // From Honeycomb on, the activity manages cursors returned by managedQuery, so
                    // only older releases close it here.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        cursor.close();

                    // Suppression du fichier temporaire
                    File f = new File(getPhotoPath());
                    // Removes the camera's temporary file; the copy at path is the one that is
                    // kept.
                    f.delete();

                    // The Damage stores only the file name, not the directory, and the time
                    // processing started.
                    Damage newDamage = new Damage();
                    newDamage.name = fileName;
                    newDamage.date = currentTime;
                    ArrayList<Damage> damages = vehicle.getPhotos();
                    damages.add(newDamage);
                    // The new photo is last in the list. For example, with 3 photos before the
                    // capture, currentIndex becomes 3.
                    currentIndex = damages.size() - 1;
                    // DefinePhotoActivity receives the size flags, the new photo's index and the
                    // gallery id of the camera's copy.
                    Intent definePhotoIntent = DefinePhotoActivity.createNewPhotoScaledIntentToDelete(this, flagLarge, flagMedium, currentIndex, false, true, photoUri);
                    startActivityForResult(definePhotoIntent, REQUEST_DEFINE_PHOTO);
                    break;

                case REQUEST_DEFINE_PHOTO:
                    // Only the local codes reach here, since RESULT_DELETE (3) was handled above.
                    // RESULT_OK (1) deletes the returned position and records it in the deleted
                    // list. RESULT_DELETE_OLD (2) deletes it without recording it. data must carry
                    // a "position" extra.
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = data.getExtras();
                        deletePhoto(bundle.getInt("position"), true);
                    } else if (resultCode == RESULT_DELETE_OLD) {
                        Bundle bundle = data.getExtras();
                        deletePhoto(bundle.getInt("position"), false);
                    } else {
                        // Any other result only redraws the list so edits made in
                        // DefinePhotoActivity show.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the capture state, wires the camera button and list taps, and gives the adapter
        // the contract vehicle's photos, sorted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos);
        logger = AppLogger.getInstance();
        app = ((MainApplication) getApplicationContext());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (savedInstanceState != null) {
            vehicleId = savedInstanceState.getString(EXTRA_VEHICLE_ID);
            currentIndex = savedInstanceState.getInt(EXTRA_INDEX);
            // The camera may still be writing to this path when the activity is recreated.
            photoPath = savedInstanceState.getString(EXTRA_PHOTO_PATH);
            photoTime = savedInstanceState.getLong(EXTRA_PHOTO_TIME);
        }
        Button btn = (Button) findViewById(R.id.button);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The limit defaults to 40 and is not enforced while returning. The count is taken
                // from the list's adapter, so it counts what is shown.
                int maxPhotos = preferences.getInt("maxPhotos", 40);
                if (!app.isReturning() && listView.getAdapter().getCount() >= maxPhotos) {
                    String txt = getString(R.string.max_photos, maxPhotos);
                    Toast.makeText(PhotosTabActivity.this, txt, Toast.LENGTH_SHORT).show();
                } else {
                logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click,
                        "button", "start_camera_activity");

                // A fresh path is generated for each capture, replacing the previous photoPath.
                generatePhotoPath();
                CameraIntentHelper.startCameraCapture(PhotosTabActivity.this,
                        getPhotoPath(), REQUEST_CAPTURE_PHOTO);
            }
        }});
         listView = (ListView) findViewById(R.id.listview);
         noPictureView = (TextView) findViewById(R.id.textNoPicture);
        // The empty view replaces the list whenever the adapter has no items.
        listView.setEmptyView(noPictureView);

        // Each onCreate replaces the static adapter, so deletePhoto always refreshes the most
        // recently created screen.
        adapter = new ReturnPhotoAdapter(this, app.isReturning());

        // Without a vehicle the adapter gets no list here; onResume fills it later.
        if (app.getContract().getVehicle() != null) {
            photos = app.getContract().getVehicle().getPhotos();
            Collections.sort(photos, PriorityComparator.getInstance());
            adapter.setPhotos(photos);
        }

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click,
                        "listView", String.valueOf(position));
                // Tapping a row opens DefinePhotoActivity on that position. Its result comes back
                // through REQUEST_DEFINE_PHOTO.
                Intent intent = DefinePhotoActivity.createPhotoIntent(
                        PhotosTabActivity.this, position, false, false);
                startActivityForResult(intent, REQUEST_DEFINE_PHOTO);

            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getText(R.string.loading));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(false);
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog,
                        "Dialog_progress_id", "ProgressDialog");
                break;
            case 1:

                dialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser, R.string.title_delete_img,
                        android.R.drawable.ic_dialog_alert);
                TextView textMessage = (TextView) dialog.findViewById(R.id.message);
                textMessage.setText(getResources().getString(R.string.are_you_sure_delete_img));
                Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click,
                                "Dialog_delete_id", "buttonCancel");
                        // Cancel only closes the dialog; nothing is deleted.
                        dismissDialog(1);
                    }
                });
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog,
                        "Dialog_delete_id", "yesnochooser");
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPause() {
        // Dismisses the PhotoEditTask progress dialog so it is not left showing over a paused
        // window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 1:
                if (args != null) {
                    final int position = args.getInt(EXTRA_POSITION);
                    final boolean isOld = args.getBoolean(EXTRA_IS_OLD);
                    Button ok = (Button) dialog.findViewById(R.id.ok_button);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click,
                                    "Dialog_delete_id", "buttonOk");
                            if (isOld) {
                                deletePhoto(position, true);
                                dismissDialog(1);
                            } else {
                                deletePhoto(position, false);
                                dismissDialog(1);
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

    @Override
    protected void onResume() {
        super.onResume();
        if (logger == null) {
            logger = AppLogger.getInstance();
        }
        logger.logDisplay(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Layout,
                "photos");
        final Vehicle vehicle = app.getContract().getVehicle();
        // While returning, nothing is reloaded and the button state is left as it is.
        if (!app.isReturning()) {
            final Button btn = (Button) findViewById(R.id.button);
            if (vehicle != null) {
                btn.setEnabled(true);
                // Reloads when no vehicle has been loaded yet, when the vehicle changed, or when
                // MainActivity reports malformed photos. The flag is cleared first so it triggers
                // a single reload.
                if (vehicleId == null
                        || !vehicleId.equals(vehicle.getVehicleId())
                        || MainActivity.isPhotoMalformed()) {
                    MainActivity.setPhotoMalformed(false);
                    // Empties the list before loading so the previous vehicle's photos are not
                    // shown meanwhile.
                    adapter.setPhotos(null);
                    adapter.notifyDataSetChanged();
                    vehicleId = vehicle.getVehicleId();
                    // Online, PhotoLoadTask loads the photos by vehicle id and contract number.
                    // Offline, they come from the local database.
                    if (app.isOnline()) {
                        final String tokenId = app.getContract().getNumber();
                        new PhotoLoadTask(this, adapter, noPictureView).execute(vehicleId, tokenId);
                    } else {
                        rentStorage = DatabaseHelper.getInstance(this);
                        ArrayList<Damage> defaultPhotos = rentStorage.getPhotos(vehicleId);
                        if (defaultPhotos != null) {
                            for (Damage photo : defaultPhotos) {
                                // Stored photos get actionType 1; deletePhoto sets 0 on old photos
                                // it removes.
                                photo.actionType = 1;
                            }
                        } else {
                            // A vehicle with no stored photos gets an empty list, so the vehicle
                            // and the adapter both hold a non-null list.
                            defaultPhotos = new ArrayList<>();
                        }
                        Collections.sort(defaultPhotos, PriorityComparator.getInstance());
                        vehicle.setPhotos(defaultPhotos);
                        adapter.setPhotos(defaultPhotos);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                btn.setEnabled(false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The index, the vehicle id and the camera's photo path survive recreation.
        outState.putInt(EXTRA_INDEX, currentIndex);
        outState.putString(EXTRA_VEHICLE_ID, vehicleId);
        outState.putString(EXTRA_PHOTO_PATH, photoPath);
        outState.putLong(EXTRA_PHOTO_TIME, photoTime);
        super.onSaveInstanceState(outState);
    }

	@Override
	public Context getContext() {
		return this;
	}
}
