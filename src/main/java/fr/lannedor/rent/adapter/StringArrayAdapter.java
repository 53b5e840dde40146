/*
 * Shows the damage labels from DamageCatalog as a one-line list, reusing rows through a holder
 * that caches the single TextView.
 */
package fr.lannedor.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.lannedor.rent.R;
import fr.lannedor.rent.model.DamageCatalog;

public class StringArrayAdapter extends BaseAdapter {

	private String[]			items;
	private LayoutInflater	inflater;

	static class StringItemViewHolder {

		TextView	nameView;
	}

	public StringArrayAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Labels are read once here; getCount and getView index this array, so it must be
		// non-null.
		items = DamageCatalog.getDamageLabels();
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StringItemViewHolder holder;
		View view = convertView;
		// A row is inflated only when there is no view to recycle; otherwise the holder in the tag
		// gives the TextView without another lookup.
		if (convertView == null) {
			view = inflater.inflate(R.layout.list_item, null);
			holder = new StringItemViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.textView1);
			view.setTag(holder);
		} else {
			holder = (StringItemViewHolder) view.getTag();
		}
		holder.nameView.setText(items[position]);
		return view;
	}

}
