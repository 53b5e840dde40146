/*
 * Builds the rental options tab again on each resume from the contract's option sections, showing
 * only the options that match the vehicle category. It has two modes chosen by app.isReturning().
 * At pickup, option boxes edit each option's checked state and the other-equipment box unlocks a
 * free-text field. At return, options not taken at pickup are locked unchecked and the taken ones
 * record whether they came back. The other-equipment text is written to the contract in onPause
 * (pickup only), while unchecking the box clears it at once through its listener.
 */
package fr.lannedor.rent.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.OptionSection;
import fr.lannedor.rent.R;
import fr.lannedor.rent.model.CheckOption;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.VehicleCategories;

/**
 * Activité relative à l'onglet des options de location.
 *
 */
public class OptionsTabActivity extends BaseExitActivity {
	private static final String TAG = OptionsTabActivity.class.getName();

	private MainApplication app;


	/**
	 * Looked up in onResume and read in onPause, so onPause depends on onResume having run first.
	 */
	private CheckBox otherEquipBox;
	private EditText otherEquipText;
	
	private AppLogger logger;


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		logger=AppLogger.getInstance();
		app = (MainApplication) getApplicationContext();
	}

	/* (non-Javadoc)
	 * @see fr.lannedor.rent.Activities.BaseExitActivity#onPause()
	 */
	@Override
	protected void onPause() {
		// Applies only at pickup and only when the box is checked and the trimmed text is not
		// empty: "  rack " stores "rack", while blank text leaves the contract's value unchanged.
		super.onPause();
		if (!app.isReturning()) {
			if (otherEquipBox.isChecked()) {
				String equip = otherEquipText.getText().toString().trim();
				if (equip.length() != 0) {
					app.getContract().setOtherEquipment(equip);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see fr.lannedor.rent.Activities.BaseExitActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		
		if(logger==null) logger=AppLogger.getInstance();
		logger.logDisplay(TAG, LogCategory.Display, DisplayType.Layout, "options");
		RentalContract contract = app.getContract();
		// Bound before the vehicle check below, so onPause has these views even when no option
		// list is built.
		otherEquipBox = (CheckBox) findViewById(R.id.checkBoxEquip);
		otherEquipText = (EditText) findViewById(R.id.editText1);
		// Without a vehicle there is no category to filter by, so the option list is not rebuilt.
		if (contract.getVehicle() == null)
			return;

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutOptions);
		// Clears the views from the previous resume so the rebuild does not add them twice.
		linearLayout.removeAllViews();
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// An option is shown when its type contains every bit of this level: with level 2, type 6
		// gives 6 & 2 = 2 and is shown, while type 5 gives 0 and is hidden. A level of 0 matches
		// every option.
		int type = VehicleCategories.getCategoryLevel(contract.getVehicle().getCategory());

		// View when the vehicle is returned after pickup(modification of the
		// pickup screen is impossible)
		//for the allowance
		if (app.isReturning()) {
			addTitle(getResources().getString(R.string.allowance),
					li, linearLayout);
			CheckBox allowanceBox = addCheckBox(getResources().getString(
					R.string.allowance_accepted), li, linearLayout);
			if (contract.isAllowanceAccepted()) {
				allowanceBox.setChecked(true);
			}
			// The allowance box only shows the contract's value and cannot be changed in either
			// mode.
			allowanceBox.setClickable(false);
			if (contract.getSections() != null) {
				for (OptionSection section : contract.getSections()) {
					// A section's title is added just before its first matching option, so a
					// section with no match adds nothing.
					boolean first=true;//must display section only if there is one option displayed
					for (final CheckOption option1 : section.options) {
						if ((option1.getType() & type) == type) {
							if(first)
							{
								addTitle(section.title, li, linearLayout);
								first=false;
							}
							// Uses the ccheckbox2 layout, unlike the pickup boxes, which use
							// ccheckbox3.
							CheckBox checkBox1 = addOptionCheckBox(option1
									.getDescr(), li, linearLayout);
							// An option not taken at pickup cannot be marked as returned.
							if (!option1.isChecked()) {
								checkBox1.setChecked(false);
								checkBox1.setEnabled(false);
								checkBox1.setClickable(false);
								checkBox1.setFocusable(false);
							}

							else {
								// The state is set before the listener is attached, so filling the
								// box neither logs nor writes back to the option.
								checkBox1.setChecked(option1.isReturned());
								checkBox1
										.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
											@Override
											public void onCheckedChanged(
													CompoundButton buttonView,
													boolean isChecked) {
												logger.logWidgetEventComment(TAG, LogCategory.GUI, EventType.Check, 
														"checkBox1", option1.getDescr().replace(" ", "_"));
												option1.setReturned(isChecked);
											}
										});
							}
						}

					}
				}
			}
		
			// At return the other equipment is read-only; with none recorded, the text field is
			// hidden.
			otherEquipBox.setEnabled(false);
			otherEquipBox.setClickable(false);
			otherEquipBox.setFocusable(false);
			if ((app.getContract().getOtherEquipment() != null)) {
				otherEquipBox.setChecked(true);
				otherEquipText.setText(app.getContract().getOtherEquipment());
				otherEquipText.setEnabled(false);
				otherEquipText.setClickable(false);
				otherEquipText.setFocusable(false);
			} else {
				otherEquipBox.setChecked(false);
				otherEquipText.setVisibility(View.GONE);
			}
			
		}
		else
		//view when the vehicle is pick up
		{
			//allowance
			addTitle(getResources().getString(R.string.allowance),
					li, linearLayout);
			CheckBox allowanceBox = addCheckBox(getResources()
					.getString(R.string.allowance_accepted), li, linearLayout);
			if (contract.isAllowanceAccepted()) {
				allowanceBox.setChecked(true);
			}
			allowanceBox.setClickable(false);

			if (contract.getSections() != null) {
				for (OptionSection section : contract.getSections()) {
					//section
					boolean first=true;
					//must display section only if there is one option displayed
					for (final CheckOption option1 : section.options) {
						if ((option1.getType() & type) == type) {
							if(first){
								addTitle(section.title, li, linearLayout);
								first=false;
							}
							final CheckBox cb1 = addCheckBox(option1.getDescr(), li,
									linearLayout);
							// As at return, the state is set before the listener is attached so
							// that filling the box causes no write.
							cb1.setChecked(option1.isChecked());
							cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									logger.logWidgetEventComment(TAG, LogCategory.GUI, EventType.Check, 
											"checkBox1", option1.getDescr().replace(" ", "_"));
									option1.setChecked(isChecked);
								}
							});
						}
					}
				}
			}

			// For a pickup, the text stays locked until the box is checked; equipment already on
			// the contract shows checked, so a revisit neither clears nor hides it.
			boolean hasEquipment = app.getContract().getOtherEquipment() != null;
			otherEquipBox.setChecked(hasEquipment);
			if (hasEquipment)
				otherEquipText.setText(app.getContract().getOtherEquipment());
			otherEquipText.setEnabled(hasEquipment);
			otherEquipText.setClickable(hasEquipment);
			otherEquipText.setFocusable(hasEquipment);

			// Attached after the initial setChecked(hasEquipment), so restoring an existing value
			// does not run the clearing branch.
			otherEquipBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Check, 
									"checkBoxOtherEquip");
							if (arg1) {
								otherEquipText.setFocusable(true);
								otherEquipText.setFocusableInTouchMode(true);
								otherEquipText.setEnabled(true);
								otherEquipText.setClickable(true);
							} else {
								// Unchecking removes the equipment from the contract at once,
								// while checking writes nothing; the text is saved by onPause.
								otherEquipText.setText("");
								otherEquipText.setEnabled(false);
								otherEquipText.setFocusable(false);
								otherEquipText.setClickable(false);
								app.getContract().setOtherEquipment(null);

							}
						}
					});

		}

	}

	/**
	 * Add an option (checkbox) to the specified linearLayout
	 * @param text the label to display
	 * @param el layout inflater
	 * @param linearLayout Add the option to this linearLayout
	 * @return a reference to the checkbox
	 */
	private CheckBox addOptionCheckBox(String text, LayoutInflater el, LinearLayout linearLayout) {
		// Inflated with no parent, so the layout_ attributes on the root of the layout file are
		// not applied.
		CheckBox checkBox = (CheckBox) el.inflate(R.layout.ccheckbox2, null);
		checkBox.setText(text);
		linearLayout.addView(checkBox);

		return checkBox;
	}
	
	private CheckBox addCheckBox(String text, LayoutInflater el, LinearLayout linearLayout) {
		// Same as addOptionCheckBox but with the ccheckbox3 layout; it is used for the allowance
		// box and for the pickup option boxes.
		CheckBox checkBox = (CheckBox) el.inflate(R.layout.ccheckbox3, null);
		checkBox.setText(text);
		linearLayout.addView(checkBox);

		return checkBox;
	}

	/**
	 * Add an option title to the specified linearLayout
	 * @param text the label to display
	 * @param el the LayoutInflater
	 * @param linearLayout Add the option to this linearLayout
	 */
	private void addTitle(String text, LayoutInflater el, LinearLayout linearLayout) {
		// Titles are added in call order, so each one sits just above the boxes of its section.
		TextView textView = (TextView) el.inflate(R.layout.option_title, null);
		textView.setText(text);
		linearLayout.addView(textView);
	}
	
}
