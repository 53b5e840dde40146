/*
 * Lists damage photos, binding each Damage to a recycled row with a thumbnail, damage and position
 * texts, a date, an optional place header and a delete button. Thumbnails come from BitmapCache or
 * are decoded from the application's photo directory. A row whose thumbnail cannot be found shows
 * a placeholder, has a black background and a disabled delete button, and reports isEnabled false.
 * In return mode, old damages keep the delete button hidden. Otherwise, pressing delete sends the
 * position and whether the damage is old to ActivityCallbacks.restoreState. A place header appears
 * only where the place name changes from the previous item.
 */
package fr.lannedor.rent.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.lannedor.rent.Activities.ActivityCallbacks;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.http.BitmapCache;
import fr.lannedor.rent.http.BitmapDecoder;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.DamageCatalog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReturnPhotoAdapter extends BaseAdapter {
	/**
	 * The pattern gives the unpadded day, the abbreviated month name in the default locale and a
	 * four-digit year with no separators; day 7 gives "7" followed directly by the short month and
	 * the year. One static instance serves every row.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dMMMyyyy");
	private LayoutInflater inflater;
	private ArrayList<Damage> damages;
	private ActivityCallbacks activity;
	/**
	 * Set once by the constructor; when true, rows for ACTION_OLD damages hide the delete button.
	 */
	private boolean returnMode;
	private String photosDir;

	static class ReturnPhotoViewHolder {
		TextView placeTitleView;
		TextView damageView;
		TextView positionView;
		TextView dateView;
		ImageView image;
		Button deleteButton;
	}

	/**
	 * Initialize the adapter with his parent activity / fragment
	 * 
	 * @param activity
	 */
	public ReturnPhotoAdapter(ActivityCallbacks activity, boolean returnMode) {
		this.activity = activity;
		this.returnMode = returnMode;
		this.photosDir = ((MainApplication) activity.getContext()
				.getApplicationContext()).getPhotosDir();
	}

	public void setPhotos(ArrayList<Damage> photos) {
		damages = photos;
	}

	@Override
	public int getCount() {
		if (damages == null) {
			return 0;
		}
		return damages.size();
	}

	@Override
	public Object getItem(int position) {
		if (damages == null) {
			return null;
		}
		return damages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row counts as enabled when its thumbnail is cached or can be decoded from photosDir; the
	 * decoded bitmap is only tested, not stored. Unlike getCount, this needs damages to be
	 * non-null.
	 */
	@Override
	public boolean isEnabled(int position) {
		Damage chosenDamage = damages.get(position);

		//If the image is not in the cache
		//We need to get it on the file system
		boolean enabled = true;
		if (BitmapCache.get(chosenDamage.getDisplayName()) == null) {
			//If we were not able to load it
			if (BitmapDecoder.decodeThumbnailFile(photosDir,
					chosenDamage.getDisplayName()) == null)
				enabled = false;
		}

		return enabled;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ReturnPhotoViewHolder holder;
		View view = null;
		if (convertView == null) {
			// The inflater is fetched only when a new row must be inflated, so the field stays
			// unset until the first getView without a recycled view.
			inflater = (LayoutInflater) this.activity.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// lier la vue a la structure de description de la ligne
			view = inflater.inflate(R.layout.photo, parent, false);

			holder = new ReturnPhotoViewHolder();
			holder.placeTitleView = (TextView) view.findViewById(R.id.textView1);
			holder.image = (ImageView) view.findViewById(R.id.image);
			holder.damageView = (TextView) view.findViewById(R.id.damage);
			holder.positionView = (TextView) view.findViewById(R.id.position);
			holder.dateView = (TextView) view.findViewById(R.id.imageDate);
			holder.deleteButton = (Button) view
					.findViewById(R.id.buttonDeleteImg);
			view.setTag(holder);
		} else {
			holder = (ReturnPhotoViewHolder) convertView.getTag();
			view = convertView;
		}
		final Damage damage = damages.get(position);
		//If the image is not in the cache
		//We need to get it on the file system
		Bitmap image = BitmapCache.get(damage.getDisplayName());
		boolean imageLoaded = true;
		if (image == null) {
			image = BitmapDecoder.decodeThumbnailFile(photosDir,
					damage.getDisplayName());
			if (image != null) {
				holder.image.setImageBitmap(image);
				BitmapCache.put(damage.getDisplayName(), image);
			} else {
				imageLoaded = false;
			}
		}
		// Every loaded bitmap, from the cache or from the file, is set and put into the cache
		// here.
		if (imageLoaded) {
			holder.image.setImageBitmap(image);
			BitmapCache.put(damage.getDisplayName(), image);
			// A recycled row may come from a photo that did not load.
			holder.deleteButton.setEnabled(true);
		} else {
			holder.image.setImageResource(R.drawable.picture_not_available);
			holder.deleteButton.setEnabled(false);
		}


		holder.damageView.setText(damage.getDamage());
		holder.positionView.setText(damage.getPosition());

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(damage.date);
		holder.dateView.setText(DATE_FORMAT.format(new Date(damage.date)));

		// Old damages (action type 1) are shown on a gray background
		if (imageLoaded) {
			// Loaded old damages get gray and every other row black; a colour is set on each bind,
			// so a recycled row never keeps its previous colour.
			if (damage.actionType == Damage.ACTION_OLD) {
				view.setBackgroundColor(Color.GRAY);
			} else {
				view.setBackgroundColor(Color.BLACK);
			}
		} else {
			view.setBackgroundColor(Color.BLACK);
		}

		if (this.returnMode && (damage.actionType == Damage.ACTION_OLD)) {
			holder.deleteButton.setVisibility(View.INVISIBLE);
		} else {
			// Affiche la possibilite de supprimer la photo
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppLogger.getInstance().logWidgetEventComment(getClass().getName(), AppLogger.LogCategory.GUI,
							AppLogger.EventType.Click, "button", "delete_photo");
					Bundle b = new Bundle();
					b.putInt("position", position);
					// The Bundle carries the row index under "position" and, under "isOld", true
					// only for ACTION_OLD damages.
					b.putBoolean("isOld",
							(damage.actionType == Damage.ACTION_OLD));
					ReturnPhotoAdapter.this.activity.restoreState(b);
				}
			});
		}

		// Show the place header only when it differs from the previous item
		if (position == 0) {

			holder.placeTitleView.setVisibility(View.VISIBLE);
			holder.placeTitleView.setText(DamageCatalog
					.getPlaceName(damage.getPositionId()));
		} else {
			// Compares place names looked up by position id; for places A, A, B the header shows
			// on items 0 and 2 and is GONE on item 1.
			String previousPlace = DamageCatalog
					.getPlaceName(damages.get(position - 1).getPositionId());

			if (!(DamageCatalog.getPlaceName(damage.getPositionId())
					.equals(previousPlace))) {
				holder.placeTitleView.setVisibility(View.VISIBLE);
				holder.placeTitleView.setText(DamageCatalog
						.getPlaceName(damage.getPositionId()));
			} else {
				holder.placeTitleView.setVisibility(View.GONE);
			}

		}
		return view;
	}
}
