/*
 * Lease version of the photo screen, working on app.getSelectedVehicle() instead of the contract's
 * vehicle and using PhotosTabActivity's request and result codes. The camera writes directly to
 * the generated path, and that file becomes the new photo with no size check, rotation or copy.
 * The new photo is appended as a Damage, and DefinePhotoActivity is opened on it. The list shown
 * is the selected vehicle's own photo list, sorted in onCreate and re-sorted after each deletion.
 * Only the capture path and its start time are saved across recreation.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.PriorityComparator;
import fr.lannedor.rent.R;
import fr.lannedor.rent.adapter.ReturnPhotoAdapter;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.FileUtils;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.util.CameraIntentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PhotosTabLeaseActivity extends BaseExitActivity implements
        ActivityCallbacks {

    /**
     * Id of the delete confirmation dialog, used by showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_DELETE = 0;

    private MainApplication app;
    ListView listView;
    private ReturnPhotoAdapter adapter;
    private String photoPath;
    private long photoTime;

    /**
     * Same removal as PhotosTabActivity.deletePhoto, on the selected vehicle. isOld adds the photo
     * to the deleted list with actionType 0. position must be in range.
     */
    private void deletePhoto(int position, boolean isOld) {
        Vehicle vehicle = app.getSelectedVehicle();
        ArrayList<Damage> photos = vehicle.getPhotos();
        Damage photo = photos.get(position);
        if (photo != null) {
            if (isOld) {
                photo.actionType = 0;
                vehicle.getDeleted().add(photo);
            }
            photos.remove(position);
            if (photo.getDisplayName() != null) {
                new File(app.getPhotosDir(), photo.getDisplayName()).delete();
            }
            Collections.sort(photos, PriorityComparator.getInstance());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same "<plate>_<10 random chars>_<millis>.jpg" scheme as PhotosTabActivity, in the shared
     * photos directory.
     */
    private void generatePhotoPath() {
        Vehicle vehicle = app.getSelectedVehicle();
        long currentTime = System.currentTimeMillis();
        String path = vehicle.getNumberPlate();
        path += "_" + FileUtils.randomString(10);
        path += "_" + currentTime + ".jpg";
        photoPath = app.getPhotosDir() + "/" + path;
        photoTime = currentTime;

    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Reopens the delete dialog with the saved bundle as args.
        showDialog(DIALOG_DELETE, savedInstanceState);
    }

    public String getPhotoPath() {
        return photoPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Vehicle vehicle = app.getSelectedVehicle();
        if (resultCode == PhotosTabActivity.RESULT_DELETE) {
            Collections.sort(vehicle.getPhotos(), PriorityComparator.getInstance());
            adapter.notifyDataSetChanged();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            DialogUtils.showToast(this, getResources().getString(
                    R.string.snapshot_canceled));
        } else {
            switch (requestCode) {
                case PhotosTabActivity.REQUEST_CAPTURE_PHOTO:
                    final long currentTime = System.currentTimeMillis();
                    // The camera's own file is kept as the photo, so only its name is taken,
                    // without a copy or a delete.
                    File f = new File(getPhotoPath());
                    String fileName = f.getName();
                    // Identifiant de la dernière image de la galerie
                    String[] projection = {MediaStore.MediaColumns._ID};

                    Cursor cursor = null;

                    // Only images added since the camera started can be the camera's copy.
                    Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    if (images != null)
                        cursor = managedQuery(images, projection, MediaStore.Images.ImageColumns.DATE_ADDED + ">=?",
                                new String[] { Long.toString(photoTime / 1000) }, MediaStore.Images.ImageColumns._ID + " DESC");
                    String photoUri = null;
                    if (cursor.moveToFirst()) {
                        photoUri = cursor.getString(0);
                    }
                    // From Honeycomb on, the activity manages cursors from managedQuery, so only
                    // older releases close this one.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        cursor.close();

                    // The photo's date is when the result was handled, not when the capture
                    // started.
                    Damage newDamage = new Damage();
                    newDamage.name = fileName;
                    newDamage.date = currentTime;
                    ArrayList<Damage> damages = vehicle.getPhotos();
                    damages.add(newDamage);
                    // The new photo's index is the last one, size - 1, and goes to
                    // DefinePhotoActivity together with the gallery id of the camera's copy.
                    Intent intent = DefinePhotoActivity.createIntentToDelete(
                            this, damages.size() - 1, true, photoUri);
                    startActivityForResult(intent, PhotosTabActivity.REQUEST_DEFINE_PHOTO);
                    break;
                case PhotosTabActivity.REQUEST_DEFINE_PHOTO:
                    // RESULT_OK (1) deletes the returned position and records it as deleted.
                    // RESULT_DELETE_OLD (2) deletes it without recording it. Any other result only
                    // redraws.
                    if (resultCode == PhotosTabActivity.RESULT_OK) {
                        Bundle bundle = data.getExtras();
                        deletePhoto(bundle.getInt("position"),
                                true);
                    } else if (resultCode == PhotosTabActivity.RESULT_DELETE_OLD) {
                        Bundle bundle = data.getExtras();
                        deletePhoto(bundle.getInt("position"),
                                false);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the capture path and time are saved, since the camera may finish after this
        // activity was recreated.
        outState.putString(PhotosTabActivity.EXTRA_PHOTO_PATH, photoPath);
        outState.putLong(PhotosTabActivity.EXTRA_PHOTO_TIME, photoTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos);
        app = ((MainApplication) getApplicationContext());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The selected vehicle must be non-null here: its photo list is read without a check
        // below.
        Vehicle vehicle = app.getSelectedVehicle();
        // The camera may outlive this screen: the capture's path and start come back with its state.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(PhotosTabActivity.EXTRA_PHOTO_PATH);
            photoTime = savedInstanceState.getLong(PhotosTabActivity.EXTRA_PHOTO_TIME);
        }
        Button btn = (Button) findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Same limit as the contract screen: 40 by default, skipped while returning.
				int maxPhotos = preferences.getInt("maxPhotos", 40);
                if (!app.isReturning() && listView.getAdapter().getCount() >= maxPhotos) {
                    String txt = getString(R.string.max_photos, maxPhotos);
                    Toast.makeText(PhotosTabLeaseActivity.this, txt, Toast.LENGTH_SHORT).show();
                }
                else {
					
					// Each capture gets a new path, overwriting the previous photoPath.
					generatePhotoPath();
					CameraIntentHelper.startCameraCapture(PhotosTabLeaseActivity.this,
							getPhotoPath(), PhotosTabActivity.REQUEST_CAPTURE_PHOTO);
				}
            }
        });
        listView = (ListView) findViewById(R.id.listview);
        TextView noPictureView = (TextView) findViewById(R.id.textNoPicture);
        listView.setEmptyView(noPictureView);
        ArrayList<Damage> photos = vehicle.getPhotos();
        adapter = new ReturnPhotoAdapter(this, app.isReturning());
        // Sorting before setPhotos puts the rows in PriorityComparator order from the first draw.
        Collections.sort(photos, PriorityComparator.getInstance());
        adapter.setPhotos(photos);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long l) {
                // Tapping a row opens DefinePhotoActivity in edit mode on that position.
                Intent intent = DefinePhotoActivity.createEditIntent(
                        PhotosTabLeaseActivity.this, position, true);
                startActivityForResult(intent, PhotosTabActivity.REQUEST_DEFINE_PHOTO);

            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE:
                dialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser, R.string.title_delete_img,
                        android.R.drawable.ic_dialog_alert);
                TextView textMessage = (TextView) dialog.findViewById(R.id.message);
                textMessage.setText(getResources().getString(R.string.are_you_sure_delete_img));
                Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog(DIALOG_DELETE);
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_DELETE:
                if (args != null) {
                    final int position = args.getInt("position");
                    final boolean isOld = args.getBoolean("isOld");
                    Button ok = (Button) dialog.findViewById(R.id.ok_button);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isOld) {
                                deletePhoto(position, true);
                            } else {
                                deletePhoto(position, false);
                            }
                            // The dialog closes after either kind of deletion.
                            dismissDialog(DIALOG_DELETE);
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
	public Context getContext() {
		return this;
	}
}
