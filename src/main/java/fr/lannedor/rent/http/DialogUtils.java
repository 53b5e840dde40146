/*
 * Builds Android dialogs that share the CustomDialog theme, a left-side title icon and a title
 * from a string resource, plus a helper for short toasts. The layout-based builders inflate a
 * layout with no parent, cast its root to the expected layout class and pass it to
 * createDialogFromView for the shared window setup. createDialog instead hands the layout id
 * straight to setContentView.
 */
package fr.lannedor.rent.http;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.lannedor.rent.R;

public class DialogUtils {
	public static Dialog createDialog(Context context, int layout, int title, int icon) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		// The icon feature has to be requested before setContentView, because Android throws when
		// a window feature is requested after content has been added.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(layout);
		dialog.setTitle(context.getResources().getString(title));
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon );
		return dialog;
	}

	private static Dialog createDialogFromView(Context context, View view, int title, int icon) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(view);
		dialog.setTitle(context.getResources().getString(title));
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon );
		return dialog;
	}

	public static Dialog createDialogFromLayout(Context context, int layout, int title, int icon) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Throws ClassCastException if the layout's root is not a LinearLayout; use
		// createDialogFromRelativeLayout for RelativeLayout roots. Inflating with a null parent
		// means the root's XML layout params are not applied.
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(layout, null);
		return createDialogFromView(context, linearLayout, title, icon);
	}

	public static Dialog createDialogWithMessage(Context context, int layout, int title, int message, int icon) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout linearLayout = (LinearLayout) inflater.inflate(layout, null);

		// The inflated layout must contain a TextView with id message, or findViewById returns
		// null and setText throws.
		TextView messageTextView = (TextView) linearLayout
				.findViewById(R.id.message);
		// message is a string resource id, so setText resolves the text itself.
		messageTextView.setText(message);

		return createDialogFromView(context, linearLayout, title, icon);
	}

	public static Dialog createDialogFromRelativeLayout(Context context, int layout, int title, int icon) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(layout, null);
		return createDialogFromView(context, relativeLayout, title, icon);
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();		
	}
	
}
