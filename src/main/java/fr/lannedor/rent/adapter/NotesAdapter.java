package fr.lannedor.rent.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.lannedor.rent.R;
import fr.lannedor.rent.model.ReleaseNote;

import java.util.List;

/**
 * Read-only list of release notes. Each row shows the title, version and date, then the added
 * items and the fixed bugs of that note.
 */
public class NotesAdapter extends BaseAdapter {

	private List<ReleaseNote>	notes;
	private LayoutInflater		inflater;
	private Context					context;
	private static final int		LEFT_MARGIN_DP	= 15;
	private static final int		RIGHT_MARGIN_DP	= 15;
	private static final int		TOP_MARGIN_DP	= 5;
	private static final int		BOTTOM_MARGIN_DP	= 5;

	/**
	 * Classe intérieure contenant les champs du modèle à afficher
	 */
	static class NotesViewHolder {
		TextView	titleView;
		TextView	versionView;
		TextView	lineView;
		TextView	dateView;
		LinearLayout	linesLayout;
	}

	/**
	 * Constructeur
	 * 
	 * @param context
	 * @param notes
	 */
	public NotesAdapter(Context context, List<ReleaseNote> notes) {
		this.context = context;
		this.notes = notes;
	}

	/**
	 * Conversion de dp en px
	 * 
	 * @param dp
	 * @return int
	 */
	private int dpToPx(int dp) {
		// Converts using the screen density and truncates toward zero. 15 dp at density 2.0 gives
		// 30 px; 5 dp at density 1.5 gives 7 (7.5 truncated).
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Procédure servant à l'affichage de LinearLayout dans les RelativeLayout
	 * 
	 * @param rowView
	 * @param linesLayout
	 */
	private void addLayoutToRoot(View rowView, LinearLayout linesLayout) {
		// Définition des paramètres de taille du layout
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Définition de la position du layout
		lParam.addRule(RelativeLayout.BELOW, R.id.tv_note_date);
		// Définition des marges du layout
		lParam.setMargins(dpToPx(LEFT_MARGIN_DP), dpToPx(TOP_MARGIN_DP),
				dpToPx(RIGHT_MARGIN_DP), dpToPx(BOTTOM_MARGIN_DP));
		// Définition d'un layout en colonne
		linesLayout.setOrientation(LinearLayout.VERTICAL);
		// Définition des paramètres du layout
		linesLayout.setLayoutParams(lParam);
		// Ajout du layout au layout root existant
		RelativeLayout root = (RelativeLayout) rowView
				.findViewById(R.id.root);
		// The view with id root must be a RelativeLayout. The lines block sits below the date
		// view, with 15 dp side margins and 5 dp top and bottom margins.
		root.addView(linesLayout);
	}

	@Override
	public int getCount() {
		if (notes == null)
			return 0;
		return notes.size();
	}

	@Override
	public Object getItem(int position) {

		if (notes == null)
			return null;
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NotesViewHolder holder;
		View view = null;
		if (convertView == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// lier la vue à la structure de description de la ligne
			view = inflater.inflate(R.layout.notes_items, parent, false);
			LinearLayout linesLayout = new LinearLayout(context);
			this.addLayoutToRoot(view, linesLayout);

			holder = new NotesViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.tv_note_title);
			holder.versionView = (TextView) view.findViewById(R.id.tv_note_version);
			holder.dateView = (TextView) view.findViewById(R.id.tv_note_date);

			holder.linesLayout = linesLayout;
			view.setTag(holder);
		} else {
			holder = (NotesViewHolder) convertView.getTag();
			view = convertView;
		}
		// A recycled row still holds the lines of the note it showed before: they are built anew.
		LinearLayout linesLayout = holder.linesLayout;
		linesLayout.removeAllViews();

		// getNotes must hold at least two lists: index 0 holds the added items and index 1 the
		// fixed bugs. With fewer, get throws IndexOutOfBoundsException.
		List<List<String>> updates = notes.get(position).getNotes();

		List<String> features = updates.get(0);
		List<String> bugs = updates.get(1);
		int bugCount = bugs.size();
		int featureCount = features.size();

		// The heading uses the singular string for one entry and the plural for more. With
		// none, the TextView is still added but stays empty.
		holder.lineView = new TextView(context);
		linesLayout.addView(holder.lineView);
		if (featureCount > 1) {
			holder.lineView.setText(context.getString(R.string.add_new_functionnalities));
		} else if (featureCount == 1) {
			holder.lineView.setText(context.getString(R.string.add_new_functionnality));
		}

		for (int i = 0; i < featureCount; i++) {
			holder.lineView = new TextView(context);
			linesLayout.addView(holder.lineView);
			holder.lineView.setText(features.get(i));
		}

		// Empty line separating the added items from the fixed bugs.
		holder.lineView = new TextView(context);
		linesLayout.addView(holder.lineView);
		holder.lineView.setText("");

		holder.lineView = new TextView(context);
		linesLayout.addView(holder.lineView);
		if (bugCount > 1) {
			holder.lineView.setText(context.getString(R.string.resolve_bugs));
		} else if (bugCount == 1) {
			holder.lineView.setText(context.getString(R.string.resolve_bug));
		}

		for (int i = 0; i < bugCount; i++) {
			holder.lineView = new TextView(context);
			linesLayout.addView(holder.lineView);
			holder.lineView.setText(bugs.get(i));
		}

		holder.titleView.setText(notes.get(position).getTitle());
		holder.versionView.setText(notes.get(position).getVersion());
		holder.dateView.setText(notes.get(position).getDate());
		
		// Rows are display-only: disabled and with no click listener.
		view.setEnabled(false);
		view.setOnClickListener(null);
		
		return view;
	}

}
