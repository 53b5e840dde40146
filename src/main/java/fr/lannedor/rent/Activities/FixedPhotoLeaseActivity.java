/*
 * Lets the user fill each mandatory photo slot of the selected vehicle with a camera picture.
 * Tapping an empty slot stores its index in the vehicle's selectedIndex, builds a target path and
 * starts the camera. onActivityResult then copies the capture into the photos directory under a
 * new name, records that name and time in the slot's Damage, and opens DefineFixedPhotoActivity
 * for it. Tapping a filled slot opens DefineFixedPhotoActivity directly. The pending path and
 * capture start time go into the saved instance state, so a recreated screen can still handle the
 * camera result.
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.adapter.PhotoAdapter;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.FileUtils;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.util.CameraIntentHelper;

import java.io.File;
import java.util.ArrayList;

public class FixedPhotoLeaseActivity extends BaseExitActivity implements ActivityCallbacks {
    private static final int DIALOG_DELETE_PHOTO = 0;
    private static final String logTag = FixedPhotoLeaseActivity.class.getName();
    ListView listView;
    private PhotoAdapter photoAdapter;
    private Vehicle leaseSession; // belongs to app as well
    private MainApplication app;
    /**
     * Camera output path for the capture in progress. generatePhotoPath sets it before the camera
     * starts, onActivityResult reads it back, and the file is deleted once it has been copied.
     */
    private String pendingPhotoPath;
    /**
     * Milliseconds at which the pending path was made. Divided by 1000, it becomes the lower bound
     * in seconds for the media query that finds the camera's own gallery entry.
     */
    private long pendingPhotoTime;

    private AppLogger logger;

    /**
     * The view needs to be updated.
     *
     * @param position the position of the photo in the leaseSession list to clear
     */
    private void clearPhotoAt(int position) {
        // Only the name is cleared. The Damage stays in the list, so the slot keeps its position
        // and the adapter redraws it as empty.
        leaseSession.getMandatory().get(position).name = null;
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the path for saving the photo.
     */
    private void generatePhotoPath() {

        // we create the photo file name
        long dateLong = System.currentTimeMillis();
        pendingPhotoTime = dateLong;
        // Plate, 10 random characters and the millisecond time are joined. For example, plate AB12
        // at time 123456 gives "AB12_<10 chars>_123456.jpg", and the random part keeps two
        // captures made in the same millisecond apart.
        String tempName = leaseSession.getNumberPlate() + "_" + FileUtils.randomString(10) + "_" + dateLong + ".jpg";
        pendingPhotoPath = app.getPhotosDir() + "/" + tempName;
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Reopens the delete dialog with the saved bundle as its args, so onPrepareDialog can read
        // "position" from it again.
        showDialog(DIALOG_DELETE_PHOTO, savedState);
    }

    public String getPendingPhotoPath() {
        return pendingPhotoPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 3 only refreshes the list and skips the request-code switch, whatever
        // request it answers.
        if (resultCode == 3) {
            photoAdapter.notifyDataSetChanged();
            return;
        } else if (resultCode == Activity.RESULT_CANCELED) {
            DialogUtils.showToast(this, getResources().getString(R.string.snapshot_canceled));
            return;
        }
        switch (requestCode) {
            // image capture
            case 85780:
                // The kept copy gets a fresh name and timestamp, distinct from the pending path.
                // This timestamp is the one stored in the Damage.
                long dateLong = System.currentTimeMillis();
                String imageFileName = leaseSession.getNumberPlate() + "_" + FileUtils.randomString(10) + "_" + dateLong
                        + ".jpg";
                String dst = app.getPhotosDir() + "/" + imageFileName;

                // The slot is filled only when the copy succeeds. On failure a toast is shown, and
                // the pending file and selectedIndex are left as they were.
                if (FileUtils.copyFile(getPendingPhotoPath(), dst)) {

                    // we retrieve the last image to be sure we got the current one
                    String[] proj = {MediaStore.Images.Media._ID};
                    Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    Cursor imagecursor = null;
                    if (images != null) {
                        // Newest media image added since the camera started first, by descending
                        // _ID, so an older picture of the gallery is never taken for the camera's
                        // copy. Its id is passed on as the image to delete.
                        imagecursor = managedQuery(images, proj, MediaStore.Images.Media.DATE_ADDED + ">=?",
                                new String[]{Long.toString(pendingPhotoTime / 1000)}, MediaStore.Images.Media._ID + " DESC");
                    }

                    String lastImageId = null;

                    // If no image was added since the capture began, lastImageId stays null and
                    // the intent without an image to delete is used.
                    if (imagecursor.moveToFirst()) {
                        lastImageId = imagecursor.getString(0);
                    }
                    // Below API 11 the cursor from managedQuery is closed here; from API 11 on it
                    // is left to the activity that manages it.
                    if (Build.VERSION.SDK_INT < 11) {
                        imagecursor.close();
                    }
                    // The camera output is removed once copied, so the slot refers only to the
                    // copy in the photos directory.
                    new File(getPendingPhotoPath()).delete();

                    // selectedIndex was set when the empty slot was tapped. Reading it before
                    // resetting it to -1 ties this result to that slot.
                    int selected = leaseSession.selectedIndex;
                    Damage damage = leaseSession.getMandatory().get(selected);
                    leaseSession.selectedIndex = -1;
                    damage.name = imageFileName;
                    damage.date = dateLong;

                    if (lastImageId != null) {
                        // Request code 85781 routes the define screen's answer back to the second
                        // case of this switch.
                        startActivityForResult(DefineFixedPhotoActivity.createIntentWithUriToDelete(this, selected, lastImageId), 85781);
                    } else {
                        startActivityForResult(DefineFixedPhotoActivity.createIntent(this, selected), 85781);
                    }
                    break;
                } else {
                    DialogUtils.showToast(this, getResources().getString(R.string.unable_copy_image));
                }
                break;
            case 85781:
                // Result 2 carries a "position" extra, and that slot's name is cleared. Any other
                // result only redraws the list.
                if (resultCode == 2) {
                    int position = intent.getExtras().getInt("position");
                    clearPhotoAt(position);
                } else {
                    photoAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photos);
        logger = AppLogger.getInstance();
        app = (MainApplication) getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        leaseSession = app.getSelectedVehicle();
        // The camera may outlive this screen: the capture's path and start come back with its state.
        if (savedInstanceState != null) {
            pendingPhotoPath = savedInstanceState.getString("pendingPhotoPath");
            pendingPhotoTime = savedInstanceState.getLong("pendingPhotoTime");
        }

        LinearLayout blueBorder = (LinearLayout) findViewById(R.id.LLB);

        blueBorder.setVisibility(View.GONE);


        listView = (ListView) findViewById(R.id.listview);

        // The adapter shows this same list and the click listener reads it, so list positions and
        // Damage indexes match.
        final ArrayList<Damage> mandatory = leaseSession.getMandatory();

        photoAdapter = new PhotoAdapter(this);

        photoAdapter.setPhotos(mandatory);
        listView.setAdapter(photoAdapter);
        photoAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A slot with no display name counts as empty and leads to the camera; any other
                // slot opens the define screen.
                if (mandatory.get(position).getDisplayName() == null) {
                    leaseSession.selectedIndex = position;
                    int maxPhotos = prefs.getInt("maxPhotos", 40);
                    // A new capture is refused once the list holds maxPhotos rows (preference,
                    // default 40), unless app.isReturning(). For example, with 40 rows and the
                    // default, 40 < 40 is false, so the toast shows.
                    if (!(app.isReturning() || listView.getAdapter().getCount() < maxPhotos)) {
                        String msg = getString(R.string.max_photos, maxPhotos);
                        Toast.makeText(FixedPhotoLeaseActivity.this, msg, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // The path must exist before the camera starts, because the camera is
                        // given it and onActivityResult reads it back.
                        generatePhotoPath();

                        CameraIntentHelper.startCameraCapture(FixedPhotoLeaseActivity.this, getPendingPhotoPath(), 85780);
                    }
                } else {
                    startActivityForResult(DefineFixedPhotoActivity.createIntent(FixedPhotoLeaseActivity.this, position), 85781);
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id != DIALOG_DELETE_PHOTO) {
            return super.onCreateDialog(id, args);
        }
        // Only the cancel button is wired here. The OK button is wired in onPrepareDialog because
        // its position changes with each showing.
        final Dialog dialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser, R.string.title_delete_img, android.R.drawable.ic_dialog_alert);
        ((TextView) dialog.findViewById(R.id.message)).setText(getResources().getString(R.string.are_you_sure_delete_img));
        Button cancel = (Button) dialog.findViewById(R.id.cancel_button);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(DIALOG_DELETE_PHOTO);
            }
        });
        logger.logDialog(logTag, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_delete_id", "yesnochooser");

        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id != DIALOG_DELETE_PHOTO) {
            super.onPrepareDialog(id, dialog, args);
            return;
        }
        // Without args, the OK button keeps the listener from its previous showing.
        if (args != null) {
            final int position = args.getInt("position");
            ((Button) dialog.findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearPhotoAt(position);
                    dismissDialog(DIALOG_DELETE_PHOTO);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two values are read back in onCreate when the activity is recreated while the
        // camera is open.
        outState.putString("pendingPhotoPath", pendingPhotoPath);
        outState.putLong("pendingPhotoTime", pendingPhotoTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The logger is fetched again if it was not set before resuming.
        if (this.logger == null)
            logger = AppLogger.getInstance();

        logger.logDisplay(logTag, AppLogger.LogCategory.Display, AppLogger.DisplayType.Layout, "photos");

    }

    @Override
    public Context getContext() {
        // Supplies this activity as the Context required by ActivityCallbacks.
        return this;
    }
}
