/*
 * Builds one TabHost tab whose content is an Intent for the given activity class and whose
 * indicator is a custom view inflated from layout. The view's title and image are filled from
 * resource ids, so the layout must contain views with ids title and imageTitle.
 */
package fr.lannedor.rent.http;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import fr.lannedor.rent.R;

public class TabHelper {
	public static TabHost.TabSpec createTabSpec(TabActivity tabActivity, TabHost tabHost, LayoutInflater inflater, Resources res, LinearLayout.LayoutParams lParams, String tag, Class<?> cls, int layout, int idTitle, int idImage) {
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		Intent intent = new Intent(tabActivity, cls);
		// Inflated against the tab widget with attachToRoot false, so the XML layout params
		// resolve while the tab host attaches the view itself.
		View v = inflater.inflate(layout, tabActivity.getTabWidget(), false);
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(res.getString(idTitle));
		ImageView imageTitle = (ImageView) v.findViewById(R.id.imageTitle);
		imageTitle.setImageResource(idImage);
		v.setLayoutParams(lParams);
		spec.setIndicator(v);
		spec.setContent(intent);
		return spec;
	}
}
