/*
 * Binds vehicle rows from a database Cursor with numberPlate, descr and category columns, showing
 * the category as a heading only where it changes from the previous row. newView inflates a row
 * and stores a holder in its tag. bindView, which CursorAdapter calls with the cursor already on
 * the row to show, reads that holder and fills it.
 */
package fr.lannedor.rent.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import fr.lannedor.rent.R;

public class VehicleCategoryAdapter extends android.widget.CursorAdapter {

	private static class CategoryViewHolder {

		public TextView numberPlateView;
		public TextView descrView;
		public TextView categoryView;
	}

	public VehicleCategoryAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is always present because newView sets it on every row it creates.
		CategoryViewHolder holder = (CategoryViewHolder) view.getTag();
		holder.numberPlateView.setText(cursor.getString(cursor.getColumnIndex("numberPlate")));
		holder.descrView.setText(cursor.getString(cursor.getColumnIndex("descr")));
		/*
		 * show the category of the current vehicle only if it is different
		 * of the previous one
		 */
		if (cursor.isFirst()) {
			holder.categoryView.setText(cursor.getString(cursor.getColumnIndex("category")));
			holder.categoryView.setVisibility(View.VISIBLE);
		} else {
			// Steps back one row to read the previous category, then forward again so the
			// following reads use the current row; for categories A, A, B the heading shows on
			// rows 0 and 2 only.
			cursor.moveToPrevious();
			String previous_category = cursor.getString(cursor.getColumnIndex("category"));
			cursor.moveToNext();
			if (!(cursor.getString(cursor.getColumnIndex("category"))
					.equals(previous_category))) {
				holder.categoryView.setText(cursor.getString(cursor.getColumnIndex("category")));
				holder.categoryView.setVisibility(View.VISIBLE);
			} else {
				holder.categoryView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.vehicle_cat_row, parent, false);
		CategoryViewHolder holder = new CategoryViewHolder();
		holder.categoryView = (TextView) view.findViewById(R.id.textView0);
		holder.numberPlateView = (TextView) view.findViewById(R.id.textView1);
		holder.descrView = (TextView) view.findViewById(R.id.textView2);
		view.setTag(holder);

		return view;
	}
}
