/*
 * Shows one vehicle photo so its damage position, damage type and note can be set, then returns a
 * result code to the calling screen. The static factories build intents that carry "index" and
 * "isLease", and some also carry "newPhoto", "downscale"/"upscale" and a media row in
 * "uriToDelete". onCreate keeps the extras and the scale flags. onResume does the main work: it
 * picks the vehicle and its Damage entry, fills the buttons and the note, shows the image rotated
 * by its EXIF tag, wires the buttons and deletes the media row. Position and damage are chosen in
 * managed dialogs, and picking a position opens the damage list when no damage is set yet. Result
 * 3 means accepted, 2 cancelled or deleted, and 1 deleted when actionType is 1.
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.adapter.PositionAdapter;
import fr.lannedor.rent.adapter.StringArrayAdapter;
import fr.lannedor.rent.http.BitmapDecoder;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.DamageCatalog;
import fr.lannedor.rent.model.DamageCatalog.DamagePosition;
import fr.lannedor.rent.model.VehicleCategories;
import fr.lannedor.rent.model.Vehicle;

import java.io.IOException;

public class DefinePhotoActivity extends Activity {
	public static final String PHOTO_FILE_NAME = "name.jpg";
	private static final String TAG = DefinePhotoActivity.class.getName();

	/**
	 * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them. DIALOG_RESIZE is
	 * public and has the value 0, unlike the private 40–42.
	 */
	private static final int DIALOG_POSITION = 40;
	private static final int DIALOG_DAMAGE = 41;
	private static final int DIALOG_DELETE = 42;
	public static final int DIALOG_RESIZE = 0;

	/**
	 * Intent extras, kept in onCreate and read again on every onResume. Each factory below puts at
	 * least "index" and "isLease".
	 */
	private Bundle extras;
	private MainApplication app;
	/**
	 * Starts as the "index" extra and may be moved to another photo for a new photo. It is sent
	 * back as "position" in the delete and cancel results.
	 */
	private int selectedIndex;
	private Vehicle vehicle;
	/**
	 * The vehicle's own Damage entry for the photo, not a copy made here. The dialogs and saveNote
	 * write to it directly, so changes reach the photo list even when the screen is cancelled.
	 */
	private Damage currentItem;
	private Button positionButton, damageButton;
	private AppLogger logger;
	/**
	 * upscale and downscale are read from the extras only in onCreate, and the resize dialog's OK
	 * clears them. After that, later resumes of the same instance don't show the dialog again.
	 */
	private boolean newPhoto, upscale, downscale;
	@SuppressWarnings("unused")
	private PhotosTabActivity photosTabActivity;

	// Largest back camera picture size not above 3145728 pixels, rounded to megapixels.
	private int estimateMegapixels() {

		// calculatedArea holds width×height. optimalRes keeps the largest area found so far that
		// is at most 3072×1024, and it stays 0 when no back camera or no size qualifies.
		float calculatedArea = 0;
		int calculatedResolution;
		float optimalRes = 0;
		// Only back-facing cameras are opened. With several of them, the best area across all of
		// them is kept.
		for (int cameraNumber = 0; cameraNumber < Camera.getNumberOfCameras(); cameraNumber++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraNumber, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {

				Camera cam = Camera.open(cameraNumber);
				Camera.Parameters p = cam.getParameters();

				for (int i = 0; i < p.getSupportedPictureSizes().size(); i++) {
					// The width×height product is computed as an int and then stored as a float.
					calculatedArea = (p.getSupportedPictureSizes().get(i).width * p.getSupportedPictureSizes().get(i).height);
					Log.e("Resolution " + i, "" + calculatedArea);
					if (calculatedArea <= 3072 * 1024 && calculatedArea > optimalRes) {
						optimalRes = calculatedArea;
					}
				}

				// Releases the camera opened above so it is free again before the next camera is
				// opened or the method returns.
				cam.release();
			}
		}

		Log.e("optimal resolution", "" + optimalRes);
		// Rounds to whole units of 1,024,000 pixels. For 2048×1536 = 3145728, that is 3145728 /
		// 1024000 ≈ 3.07, which rounds to 3. For 1600×1200 = 1920000 it is ≈ 1.875, which rounds
		// to 2, and no size at all gives 0.
		calculatedResolution = Math.round(optimalRes / 1024000f);

		return calculatedResolution;

	}

	/**
	 * Plain edit: no newPhoto, no scale flags and no deletion, so each of those reads as false or
	 * null in the activity.
	 */
	public static Intent createEditIntent(final Context context, final int selectedIndex, final boolean isLease) {
		Intent i = new Intent(context, DefinePhotoActivity.class);
		i.putExtra("index", selectedIndex);
		i.putExtra("isLease", isLease);
		return i;
	}

	/**
	 * The uriToDelete string is added as a path segment under the external images content URI, so
	 * it names a media row. onResume deletes that row, and a null value simply leaves out the
	 * extra.
	 */
	public static Intent createIntentToDelete(final Context context, final int selectedIndex, final boolean isLease, final String uriToDelete) {
		Intent i = new Intent(context, DefinePhotoActivity.class);
		i.putExtra("index", selectedIndex);
		i.putExtra("isLease", isLease);
		if (uriToDelete != null) {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uriToDelete);
			i.putExtra("uriToDelete", uri.toString());
		}
		return i;
	}

	public static Intent createPhotoIntent(final Context context, final int selectedIndex, final boolean isLease, boolean newPhoto) {
		Intent i = new Intent(context, DefinePhotoActivity.class);
		i.putExtra("index", selectedIndex);
		i.putExtra("isLease", isLease);
		i.putExtra("newPhoto", newPhoto);
		return i;
	}

	public static Intent createScaledIntent(final Context context, final boolean downscale, final boolean upscale, final int selectedIndex, final boolean isLease) {
		Intent i = new Intent(context, DefinePhotoActivity.class);
		i.putExtra("downscale", downscale);
		i.putExtra("upscale", upscale);
		i.putExtra("index", selectedIndex);
		i.putExtra("isLease", isLease);
		return i;
	}

	/**
	 * Same as createScaledIntent plus the content URI built from uriToDelete, added here without a
	 * null test.
	 */
	public static Intent createScaledIntentToDelete(final Context context, final boolean downscale, final boolean upscale, final int selectedIndex, final boolean isLease, final String uriToDelete) {
		Intent i = createScaledIntent(context, downscale, upscale, selectedIndex, isLease);
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uriToDelete);
		i.putExtra("uriToDelete", uri.toString());
		return i;
	}

	/**
	 * Combines the scale flags with newPhoto. newPhoto makes onResume select the last photo that
	 * has no damage yet.
	 */
	public static Intent createNewPhotoScaledIntent(final Context context, final boolean downscale, final boolean upscale, final int selectedIndex, final boolean isLease, final boolean newPhoto) {
		Intent i = new Intent(context, DefinePhotoActivity.class);
		i.putExtra("downscale", downscale);
		i.putExtra("upscale", upscale);
		i.putExtra("index", selectedIndex);
		i.putExtra("isLease", isLease);
		i.putExtra("newPhoto", newPhoto);

		return i;
	}

	/**
	 * Like createNewPhotoScaledIntent, and adds the media URI only when uriToDelete is not null.
	 */
	public static Intent createNewPhotoScaledIntentToDelete(final Context context, final boolean downscale, final boolean upscale, final int selectedIndex, final boolean isLease, final boolean newPhoto, final String uriToDelete) {
		Intent i = createNewPhotoScaledIntent(context, downscale, upscale, selectedIndex, isLease, newPhoto);
		if (uriToDelete != null) {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uriToDelete);
			i.putExtra("uriToDelete", uri.toString());
		}
		return i;
	}

	/**
	 * Copies the trimmed note text into currentItem. It must run only after onResume has set
	 * currentItem.
	 */
	private void saveNote() {
		String note = ((EditText) findViewById(R.id.editTextNote)).getText().toString();
		if (note != null) {
			note = note.trim();
			currentItem.note = note;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.definephoto);
		logger = AppLogger.getInstance();
		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.photo));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		((TextView) findViewById(R.id.office_header)).setText(preferences.getString("office", null));
		app = (MainApplication) getApplicationContext();
		positionButton = (Button) findViewById(R.id.buttonPosition);
		damageButton = (Button) findViewById(R.id.buttonDamage);
		extras = getIntent().getExtras();
		// A missing extra reads as false, so non-scaled intents never show the resize dialog.
		downscale = extras.getBoolean("downscale");
		upscale = extras.getBoolean("upscale");

		// Keeps the keyboard hidden when the screen opens, even though it has a note field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Managed dialogs are built once per id and reused, so the position list is based on the
	 * vehicle category at the first show. The bundle form is the one showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle bundle) {
		Dialog dialog = null;
		View.OnClickListener onClickListener;

		switch (id) {
			case DIALOG_POSITION:
				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_position, android.R.drawable.ic_menu_help);
				dialog.setCancelable(true);
				DamagePosition mPositions[];
				// A known vehicle category code gets the full position list; any other code gets
				// the short list.
				if (VehicleCategories.isKnownCode(vehicle.getCategory())) {
					mPositions = DamageCatalog.getFullPositions();
				} else {
					mPositions = DamageCatalog.getShortPositions();
				}
				BaseAdapter adapter = new PositionAdapter(this, mPositions);

				final ListView listView = (ListView) dialog.findViewById(R.id.listView);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						logger.logDialogWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "Position_dialog_id", "listView", String.valueOf(position));
						DamagePosition positions[];
						if (VehicleCategories.isKnownCode(vehicle.getCategory())) {
							positions = DamageCatalog.getFullPositions();
						} else {
							positions = DamageCatalog.getShortPositions();
						}

						// The clicked row is mapped back through the same category test the
						// adapter used. The list is rebuilt here, so the index and the adapter
						// stay in step only while the vehicle category is unchanged.
						currentItem.setPosition(positions[position].toString());
						positionButton.setText(currentItem.getPosition());
						dismissDialog(DIALOG_POSITION);

						// Chains straight into the damage choice only when the photo has no damage
						// yet, so an existing damage is kept.
						if (currentItem.getDamage() == null) {
							showDialog(DIALOG_DAMAGE);
						}
					}
				});
				logger.logDialog(TAG, LogCategory.Display, DisplayType.Dialog, "Positions_dialog_id", "list");
				break;

			case DIALOG_DAMAGE:
				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_damage, android.R.drawable.ic_menu_help);
				dialog.setCancelable(true);

				adapter = new StringArrayAdapter(this);

				ListView listViewDamage = (ListView) dialog.findViewById(R.id.listView);
				listViewDamage.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listViewDamage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						logger.logDialogWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "Damages_dialog_id", "listView", String.valueOf(position));
						// The clicked row index goes directly into getDamageLabels(), so the
						// StringArrayAdapter rows must be in the same order.
						currentItem.setDamage(DamageCatalog.getDamageLabels()[position]);
						((Button) findViewById(R.id.buttonDamage)).setText(currentItem.getDamage());
						dismissDialog(DIALOG_DAMAGE);
					}
				});
				logger.logDialog(TAG, LogCategory.Display, DisplayType.Dialog, "Damages_dialog_id", "list");
				break;

			case DIALOG_DELETE:
				dialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser, R.string.title_delete_img, android.R.drawable.ic_dialog_alert);

				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						logger.logWidgetEventComment(TAG, LogCategory.GUI, EventType.Click, "DELETE_CONFIRM_ID", "buttonOk");
						dismissDialog(DIALOG_DELETE);
						Intent intent = new Intent();
						intent.putExtra("position", selectedIndex);
						// Both results carry the position: 1 when actionType is 1, 2 otherwise.
						// finish() then returns to the caller.
						if (currentItem.actionType == 1)
							setResult(1, intent);
						else
							setResult(2, intent);
						finish();
					}
				};
				((Button) dialog.findViewById(R.id.ok_button)).setOnClickListener(onClickListener);

				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						logger.logWidgetEventComment(TAG, LogCategory.GUI, EventType.Click, "DELETE_CONFIRM_ID", "buttonCancel");
						dismissDialog(DIALOG_DELETE);
					}
				};

				((Button) dialog.findViewById(R.id.cancel_button)).setOnClickListener(onClickListener);
				logger.logDialog(TAG, LogCategory.Display, DisplayType.Dialog, "Delete_confirm_id", "yesnochooser");
				break;

			// If downscale and upscale are both set, downscale wins. The upscale text calls
			// estimateMegapixels, which opens each back camera when the dialog is built.
			case DIALOG_RESIZE:
				final Dialog resizeDialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser2, R.string.photo_size_title, android.R.drawable.ic_dialog_alert);

				if (downscale) {
					((TextView) resizeDialog.findViewById(R.id.tv_message_top)).setText(R.string.photo_size_to_downscale);
					((TextView) resizeDialog.findViewById(R.id.tv_message_center)).setText(R.string.photo_change_downscale_parametters);
					((TextView) resizeDialog.findViewById(R.id.tv_message_center)).setTextColor(getResources().getColor(R.color.red));
				} else if (upscale) {
					((TextView) resizeDialog.findViewById(R.id.tv_message_top)).setText(R.string.photo_size_to_upscale);
					((TextView) resizeDialog.findViewById(R.id.tv_message_center)).setText(estimateMegapixels() + " " + getResources().getString(R.string.mega_pixel));
				}

				((Button) resizeDialog.findViewById(R.id.btn_cancel)).setVisibility(View.GONE);
				// Cancel is hidden above, so OK is the only way out apart from other dismissals.
				Button btn_ok = ((Button) resizeDialog.findViewById(R.id.btn_ok));
				btn_ok.setText(R.string.ok);
				btn_ok.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(android.view.View v) {
						logger.logWidgetEventComment(TAG, LogCategory.GUI, EventType.Click, "Dialog_resized_photo", "buttonCancel");
						resizeDialog.dismiss();
						// Clearing both flags stops onResume from showing this dialog again on
						// this instance.
						downscale = false;
						upscale = false;

					}
				});
				logger.logDialog(TAG, LogCategory.Display, DisplayType.Dialog, "Dialog_resized_photo", "yesnochooser2");
				dialog = resizeDialog;

				break;

			default:
				// Unknown ids fall back to the Activity default.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is always handled here and returns true, so the default finish doesn't run.
		// saveNote runs first, so the edited note is already in currentItem even if the user goes
		// on to cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			logger.logEvent(TAG, LogCategory.GUI, EventType.BackButton);
			saveNote();
			// For an actionType of 1, back sets result 3 and finishes without asking. Otherwise a
			// confirm dialog returns 2 with the position and finishes.
			if (currentItem.actionType == 1) {
				setResult(3, new Intent());
				finish();
			} else {
				// This dialog is built anew on each back press rather than managed. OK returns 2
				// with the position, and Cancel only closes it.
				final Dialog dialog = DialogUtils.createDialogFromLayout(this, R.layout.yesnochooser, R.string.cancel_photo, android.R.drawable.ic_dialog_alert);
				((TextView) dialog.findViewById(R.id.message)).setText(getString(R.string.ask_cancel_photo));
				View.OnClickListener onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						Intent intent = new Intent();
						intent.putExtra("position", selectedIndex);
						setResult(2, intent);
						dialog.dismiss();
						finish();
					}
				};
				((Button) dialog.findViewById(R.id.ok_button)).setOnClickListener(onClickListener);

				onClickListener = new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						dialog.dismiss();
					}
				};

				((Button) dialog.findViewById(R.id.cancel_button)).setOnClickListener(onClickListener);
				logger.logDialog(TAG, LogCategory.Display, DisplayType.Dialog, "Dialog_ask_for_synchro", "yesnochooser");
				dialog.show();
			}
			return true;
		}
		// All other keys keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		switch (id) {
			case DIALOG_DELETE:
				final TextView message = (TextView) dialog.findViewById(R.id.message);
				message.setText(getResources().getString(R.string.are_you_sure_delete_img));
				break;
			default:
				super.onPrepareDialog(id, dialog, args);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guards against a null logger before the first log call.
		if (logger == null) {
			logger = AppLogger.getInstance();
		}
		logger.logDisplay(TAG, LogCategory.Display, DisplayType.Layout, "definephoto");
		// Read again on each resume, so any new-photo reselection from an earlier resume is worked
		// out again, not kept.
		selectedIndex = extras.getInt("index");

		newPhoto = extras.getBoolean("newPhoto");

		// Either flag opens the resize dialog. Once its OK has cleared them, these checks pass by.
		if (upscale == true)
			showDialog(DIALOG_RESIZE);

		if (downscale == true)
			showDialog(DIALOG_RESIZE);

		// vehicle has to be assigned here, before any position dialog can be opened, because that
		// dialog reads its category.
		if (extras.getBoolean("isLease")) {
			// The vehicle comes from the lease selection when isLease is true, otherwise from the
			// current contract.
			vehicle = app.getSelectedVehicle();
		} else {
			vehicle = app.getContract().getVehicle();
		}

		// a new photo selects the last photo that has no damage yet
		if (newPhoto) {
			// Ends on the last damage-free photo. With photos [A with damage, B, C without],
			// selectedIndex becomes 2. If every photo has a damage, the "index" extra stays.
			int i = 0;
			for (Damage photo : vehicle.getPhotos()) {
				if (photo.getDamage() == null)
					selectedIndex = i;
				i++;
			}
		}

		// selectedIndex must be a valid index into the vehicle's photo list.
		currentItem = vehicle.getPhotos().get(selectedIndex);
		// Final so the full-screen click listener can use it.
		final String photoName;

		// location of the file on movil device
		final String mediaDir = app.getPhotosDir();

		// check position value to apply text on position button
		if (currentItem.getPosition() != null) {
			positionButton.setText(currentItem.getPosition());
		} else {
			positionButton.setText(R.string.choose_position);
		}

		// set clicker action over position button
		positionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {

				logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "buttonPosition");
				showDialog(DIALOG_POSITION);
			}
		});

		// check current damage value and apply text on damage button
		if (currentItem.getDamage() != null) {
			damageButton.setText(currentItem.getDamage());
		} else {
			damageButton.setText(R.string.choose_damage);
		}
		// set clicker action over damage button
		damageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "buttonDamage");
				showDialog(DIALOG_DAMAGE);
			}
		});

		// The display name is also the file name inside the photos directory.
		photoName = currentItem.getDisplayName();

		// The bitmap and the EXIF tag both come from the same file at mediaDir + "/" + photoName.
		Bitmap bitmap = BitmapDecoder.decodeFileFitting(mediaDir, photoName);
		ImageView imageView = (ImageView) findViewById(R.id.image);
		try {
			final ExifInterface exifInterface = new ExifInterface(mediaDir + "/" + photoName);
			final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			final Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			}
			// For ORIENTATION_ROTATE_90, the matrix turns a 1600×1200 bitmap into 1200×1600. With
			// no rotation tag, it copies the bitmap unchanged.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		} catch (IOException ioe) {
			// If EXIF can't be read, the unrotated bitmap is still shown.
			ioe.printStackTrace();
		}
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "imgView");
				// The full-screen view gets only the file name.
				startActivity(PhotoFullScreenActivity.createIntent(DefinePhotoActivity.this, photoName));
			}
		});

		final EditText text = (EditText) findViewById(R.id.editTextNote);
		String note = currentItem.note;
		if (note != null)
			text.setText(note);

		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done action hides the keyboard and consumes the event. Other actions
				// keep their default.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		// actionType 1 makes the photo read-only: the buttons and the note are disabled and lose
		// their icons.
		if (currentItem.actionType == 1) {
			positionButton.setEnabled(false);
			positionButton.setCompoundDrawables(null, null, null, null);
			damageButton.setEnabled(false);
			damageButton.setCompoundDrawables(null, null, null, null);
			text.setClickable(false);
			text.setEnabled(false);
			text.setFocusable(false);
			// When returning, LL1 with a single OK is shown. Otherwise LL2 offers OK and Delete.
			if (app.isReturning()) {
				(findViewById(R.id.LL1)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.btn_ok_return)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "btnOkReturn");

						// Completeness is judged by whether the button still shows its placeholder
						// text. So OK can still open the dialogs here even though the buttons are
						// disabled.
						if (positionButton.getText().equals(getString(R.string.choose_position))) {
							showDialog(DIALOG_POSITION);
						} else if (damageButton.getText().equals(getString(R.string.choose_damage))) {
							showDialog(DIALOG_DAMAGE);
						} else {
							Intent intent = new Intent();
							// Result 3 without saveNote, since the note can't be edited in this
							// mode.
							setResult(3, intent);
							finish();
						}
					}
				});
			} else {

				(findViewById(R.id.LL2)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "btnOk");

						if (positionButton.getText().equals(getString(R.string.choose_position))) {
							showDialog(DIALOG_POSITION);
						} else if (damageButton.getText().equals(getString(R.string.choose_damage))) {
							showDialog(DIALOG_DAMAGE);
						} else {
							Intent intent = new Intent();
							setResult(3, intent);
							finish();
						}
					}
				});

				((Button) findViewById(R.id.btn_delete)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "btnDelete");

						showDialog(DIALOG_DELETE);
					}
				});

			}
		} else {
			(findViewById(R.id.LL2)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "btnOk");

					if (positionButton.getText().equals(getString(R.string.choose_position))) {
						showDialog(DIALOG_POSITION);
					} else if (damageButton.getText().equals(getString(R.string.choose_damage))) {
						showDialog(DIALOG_DAMAGE);
					} else {
						// The note is saved only once position and damage are both chosen, and
						// then result 3 is returned.
						saveNote();
						Intent intent = new Intent();
						setResult(3, intent);
						finish();
					}
				}
			});

			((Button) findViewById(R.id.btn_delete)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "btnDelete");

					showDialog(DIALOG_DELETE);
				}
			});

		}
		// Runs at the end of every resume with the same extras, so the delete is tried again each
		// time. An exception from the resolver is printed, and the screen stays usable.
		try {
			final String uriToDelete = extras.getString("uriToDelete");
			if (uriToDelete != null) {
				Uri uri = Uri.parse(uriToDelete);
				getContentResolver().delete(uri, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
