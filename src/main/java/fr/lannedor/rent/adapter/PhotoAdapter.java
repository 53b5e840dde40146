/*
 * Supplies damage photos to an Android list, binding each Damage to a recycled row through a
 * PhotoViewHolder kept in the view tag. Rows without a display name show a placeholder icon and no
 * date. Other rows show a thumbnail from BitmapCache, or one decoded from the application's photo
 * directory and then cached, along with a formatted date and a delete button. Pressing delete
 * hands a Bundle holding the row position to the owning ActivityCallbacks through restoreState.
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
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.http.BitmapCache;
import fr.lannedor.rent.http.BitmapDecoder;
import fr.lannedor.rent.model.Damage;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Custom adapter displaying a collection of {@link Damage} photos.
 *
 */
public class PhotoAdapter extends BaseAdapter {

	/**
	 * Created once in the constructor from the callbacks' context and reused for every inflated
	 * row.
	 */
	private LayoutInflater inflater;
	private ArrayList<Damage> photos;
	private ActivityCallbacks activity;
	/**
	 * Photo directory read from MainApplication at construction; thumbnails are decoded from it by
	 * display name.
	 */
	private String photosDir;

	static class PhotoViewHolder {

		TextView titleView;
		TextView dateView;
		ImageView image;
		TextView positionView;
		Button deleteButton;
	}

	/**
	 * Initialize the adapter with his parent activity / fragment
	 * 
	 * @param activity
	 */
	public PhotoAdapter(ActivityCallbacks activity) {
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.photosDir = ((MainApplication) activity.getContext().getApplicationContext()).getPhotosDir();
	}

	/**
	 * The list is kept by reference and notifyDataSetChanged is not called here, so callers must
	 * call it for the view to refresh; null makes the adapter empty.
	 */
	public void setPhotos(ArrayList<Damage> photos) {
		this.photos = photos;
	}

	@Override
	public int getCount() {
		if (photos == null) {
			return 0;
		}
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		if (photos == null) {
			return null;
		}
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PhotoViewHolder holder;
		View view = null;
		if (convertView == null) {
			// lier la vue à la structure de description de la ligne
			view = inflater.inflate(R.layout.photo, parent, false);

			holder = new PhotoViewHolder();

			holder.titleView = (TextView) view
					.findViewById(R.id.textView1);
			holder.titleView.setVisibility(View.VISIBLE);
			holder.image = (ImageView) view.findViewById(R.id.image);
			holder.positionView = (TextView) view.findViewById(R.id.position);
			holder.dateView = (TextView) view.findViewById(R.id.imageDate);
			holder.deleteButton = (Button) view.findViewById(R.id.buttonDeleteImg);
			view.setBackgroundColor(Color.BLACK);
			view.setTag(holder);
		} else {
			holder = (PhotoViewHolder) convertView.getTag();
			view = convertView;
		}

		// Image, date and button visibility are set in both branches, since a recycled row may
		// have shown the other kind of damage.
		Damage damage = photos.get(position);

		if (damage.getDisplayName() == null) {
			// Pas d'image pour ce damage
			holder.image.setImageResource(R.drawable.intero);
			// Cache la possibilite de supprimer la photo
			holder.deleteButton.setVisibility(View.INVISIBLE);
			// Efface le texte de la date du damage
			holder.dateView.setText(null);
		} else {
			// L'image n'est pas vide
			Bitmap image = BitmapCache.get(damage.getDisplayName());
			// A cache miss decodes the thumbnail and stores it, so later binds of the same name
			// skip the file read.
			if (image == null) {
				image = BitmapDecoder.decodeThumbnailFile(photosDir, damage.getDisplayName());
				BitmapCache.put(damage.getDisplayName(), image);
			}
			holder.image.setImageBitmap(image);

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(damage.date);
			// Builds "day month year" with the month name taken from R.array.months by
			// Calendar.MONTH, which starts at 0; day 7 and MONTH 2 give "7 ", the third array
			// entry, a space and the year.
			StringBuilder date = new StringBuilder();
			date.append(c.get(Calendar.DAY_OF_MONTH)).append(" ").append(this.activity.getContext().getResources().getStringArray(R.array.months)[c.get(Calendar.MONTH)])
					.append(" ")
					.append(c.get(Calendar.YEAR));
			// Affiche la date du damage
			holder.dateView.setText(date);
			// Affiche la possibilite de supprimer la photo
			holder.deleteButton.setVisibility(View.VISIBLE);

			// A new listener is set on every bind so it captures this row's position, not the one
			// the recycled row had.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle b = new Bundle();
					b.putInt("position", position);
					PhotoAdapter.this.activity.restoreState(b);
				}
			});
		}

		holder.positionView.setText(damage.getPosition());

		holder.titleView.setText(damage.getPosition());

		return view;
	}

}
