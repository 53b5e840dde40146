/*
 * Lists damage positions from a fixed DamagePosition array, showing each detail with a place
 * heading above the first entry of each run of equal places. Rows are recycled through a holder
 * kept in the view tag.
 */
package fr.lannedor.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.lannedor.rent.R;
import fr.lannedor.rent.model.DamageCatalog.DamagePosition;

public class PositionAdapter extends BaseAdapter {

	private DamagePosition[] positions;
	private LayoutInflater inflater;

	static class PositionViewHolder {
		TextView placeView;
		TextView nameView;
	}

	public PositionAdapter(Context context, DamagePosition[] positions) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.positions = positions;
	}

	@Override
	public int getCount() {
		// positions must be non-null, since no null check is made here.
		return positions.length;
	}

	@Override
	public Object getItem(int position) {
		return positions[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PositionViewHolder holder;
		View view = convertView ;
		if (convertView == null) {

			view = inflater.inflate(R.layout.position, null, false);
			holder = new PositionViewHolder();
			holder.placeView = (TextView) view.findViewById(R.id.textView1);
			holder.nameView = (TextView) view.findViewById(R.id.textView2);
			view.setTag(holder);
		} else {
			holder = (PositionViewHolder) view.getTag();
		}
		DamagePosition damage = positions[position];
		// The first row always shows its place; later rows compare with the previous entry, so for
		// places X, X, Y the heading appears on rows 0 and 2 and is GONE on row 1. Visibility is
		// set on every bind because a recycled row may carry the other state.
		if (position == 0) {

			holder.placeView.setVisibility(View.VISIBLE);
			holder.placeView.setText(positions[position].place);
			holder.nameView.setText(damage.detail);
		} else {
			String previousPlace = positions[position - 1].place;

			if (!(positions[position].place.equals(previousPlace))) {
				holder.placeView.setVisibility(View.VISIBLE);
				holder.placeView.setText(damage.place);
			} else {
				holder.placeView.setVisibility(View.GONE);
			}
			holder.nameView.setText(damage.detail);
		}
		return view;
	}
}
