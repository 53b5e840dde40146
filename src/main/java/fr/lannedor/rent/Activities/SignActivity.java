/*
 * Captures a handwritten signature for either the client or the agent of the rental contract held
 * by MainApplication, chosen by the signature-type extra. Pressing OK draws the pad into a PNG in
 * the application's photos directory, stores the file name on the contract and closes the screen.
 * A failed file open keeps the screen open with an error toast. While the application reports a
 * return in progress, the client screen adds accident radio buttons and a list of alternative
 * signature entries, and the agent screen adds a checkbox that writes the early-return flag to
 * MainApplication. onResume sets those widgets' visibility and starts the pad, and onPause stops
 * it.
 */
package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Views.SignatureView;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.FileUtils;
import fr.lannedor.rent.model.RentalContract;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignActivity extends Activity {
	
	/**
	 * Ids handed to showDialog and matched in onCreateDialog.
	 */
	private static final int SIGNATURE_DIALOG = 0;
	private static final int RETURNS_DIALOG = 1;
	
	/**
	 * Extra read in both onCreate and onResume; any value other than TYPE_CLIENT is handled as the
	 * agent.
	 */
	public static final String EXTRA_SIGNATURE_TYPE = "signatureType";
	public static final String TYPE_CLIENT = "client";
	public static final String TYPE_AGENT = "agent";
	
	private static final String TAG = SignActivity.class.getName();

	private MainApplication app;

	/**
	 * Loaded only for a returning client. Entry 0 means a hand-drawn signature, and each other
	 * entry replaces drawing with its own text on the pad.
	 */
	private String[] signatures;
	private String[] returns;

	/**
	 * signatureButton is looked up only for a returning client, and the OK handler reads it only
	 * under that same condition.
	 */
	private Button signatureButton, returnsButton;

	private EditText inputField;
	private SignatureView signatureView;
	private CheckBox earlyCheckBox;
	private AppLogger logger;
	

	/**
	 * Builds the launch intent; pass TYPE_CLIENT or TYPE_AGENT, since any other value leads to the
	 * agent layout.
	 */
	public static Intent createIntent(Context context, String signatureType) {
		Intent intent = new Intent(context, SignActivity.class);
		intent.putExtra(EXTRA_SIGNATURE_TYPE, signatureType);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign);
		logger = AppLogger.getInstance();
		
		this.app = (MainApplication) getApplicationContext();
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.signature));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		TextView officeTextView=(TextView)findViewById(R.id.office_header);
		officeTextView.setText(pref.getString(SimplePreferencesActivity.OFFICE_KEY, null));

		final String signatureType = getIntent().getStringExtra(EXTRA_SIGNATURE_TYPE);
		// getStringExtra returns null when the extra is absent, and equals on it would then throw,
		// so the extra must always be set, as createIntent does.
		final boolean isClient = signatureType.equals(TYPE_CLIENT);
		final MainApplication mainApp = (MainApplication) getApplicationContext();
		
		signatureView = (SignatureView) findViewById(R.id.signatureView);

		Button b = (Button) findViewById(R.id.buttonClear);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "buttonClear");
				signatureView.clearSignature();
			}
		});
				
		// Looked up for both signer types because onResume hides it for a returning client and
		// shows it for a returning agent.
		earlyCheckBox=(CheckBox) findViewById(R.id.checkBoxEarly);
		
		b = (Button) findViewById(R.id.buttonOk);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "bOk");
				
				// check for accidents
				boolean continueFinish = true;
				// The accident question applies only to a returning client. Example: neither radio
				// checked while the button still shows signatures[0] opens the warning and stops
				// the save; after picking any other list entry the check is skipped.
				if (isClient && mainApp.isReturning()) {

					RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
					RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

					if (radio0.isChecked() == false && radio1.isChecked() == false
							&& signatureButton.getText().toString().equals(signatures[0])) {						

						final Dialog dialog = DialogUtils.createDialogWithMessage(SignActivity.this,  R.layout.simpledialog,  R.string.declare_accident, R.string.fill_accident, android.R.drawable.ic_dialog_alert);
						Button b = (Button) dialog.findViewById(R.id.ok_button);
						b.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
						continueFinish = false;
					}
				}

				if (continueFinish == true) {

					FileOutputStream out = null;

					try {

						RentalContract contract = mainApp.getContract();
						// Reusing the name already on the contract makes a second signature
						// overwrite the same file; a new name combines ten random characters from
						// FileUtils with the current time in milliseconds.
						String image = isClient ? contract.getClientSignature() : contract.getAgentSignature();
						if (image == null) {
							long time = System.currentTimeMillis();
							image = "sign_" + FileUtils.randomString(10) + "_" + time + ".png";
						}
						// save the drawn signature as a PNG in the photos directory
						try {
							out = new FileOutputStream(mainApp.getPhotosDir() + "/" + image);

							signatureView.buildDrawingCache();
							// Captures the pad as currently rendered; PNG is lossless, so the
							// quality argument of 100 has no effect.
							Bitmap bitmap = signatureView.getDrawingCache(false);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

							signatureView.destroyDrawingCache();
							bitmap.recycle();

						} finally {
							// Close errors are dropped; only a FileNotFoundException from opening
							// the file reaches the outer handler.
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
								}
							}
						}

						// The name is stored on the contract only after the file was written. If
						// opening the file fails, the contract keeps its previous value, the signer
						// is told and the pad stays open.
						if (isClient) {
							contract.setClientSignature(image);
						} else {
							contract.setAgentSignature(image);
							mainApp.isEarly();
						}

					} catch (FileNotFoundException e) {

						e.printStackTrace();
						DialogUtils.showToast(SignActivity.this, getResources().getString(R.string.save_error));
						return;
					}

					// Reached only after the file was written and its name stored; the accident
					// warning and the save error both leave the screen open.
					finish();
				}
			}
		});

		// For a client who is not returning only the label changes; the extra widgets below are
		// wired only during a return.
		if (isClient) {

			TextView view = (TextView) findViewById(R.id.sign);
			view.setText(getResources().getString(R.string.client_sign));

			if (this.app.isReturning()) {

				RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
				RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);

				radio0.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Check, "r0");
						// The answer goes to the contract at once, not on OK, so it stays set even
						// if the screen is left without saving.
						mainApp.getContract().setHasAccident(true);
					}
				});

				radio1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logger.logWidgetEvent(TAG, LogCategory.GUI,EventType.Check, "r1");
						mainApp.getContract().setHasAccident(false);
					}
				});

				signatures = getResources().getStringArray(R.array.signatures);

				signatureButton = (Button) findViewById(R.id.buttonSignature);
				signatureButton.setVisibility(View.VISIBLE);
				// Starts in hand-signature mode, the text the OK handler compares against to
				// decide whether the accident question is still pending.
				signatureButton.setText(signatures[0]);
				signatureButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logger.logWidgetEvent(TAG, LogCategory.GUI, EventType.Click, "buttonSignature");
						// The dialog is built once by onCreateDialog and reused on later calls.
						showDialog(SignActivity.SIGNATURE_DIALOG);
					}
				});
			}

		} else {

			TextView view = (TextView) findViewById(R.id.sign);
			view.setText(getResources().getString(R.string.agent_sign));
				
			if (this.app.isReturning()) {
			
				// Registered only for a returning agent, so for any other agent toggling the box
				// changes nothing in MainApplication.
				earlyCheckBox.setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener() {
							
							@Override
						    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						    	Log.d(SignActivity.class.getSimpleName(), ""+isChecked);
						    	// The flag is written on every change; a red background with white
						    	// text marks an early return, grey the normal case.
						    	mainApp.setEarly(isChecked);
						    	if (isChecked) {
						    		earlyCheckBox.setBackgroundResource(R.drawable.button_red_corner8);						    		
						    		earlyCheckBox.setTextColor(getResources().getColor(R.color.white));
						    		
						    	} else {
						    		earlyCheckBox.setBackgroundResource(R.drawable.button_grey3_corner8);						    		
						    		earlyCheckBox.setTextColor(getResources().getColor(R.color.grey6));
						    	}
						 }
				});
							
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		Dialog dialog = null;

		// Each case runs once per id, because showDialog keeps the built dialog, so each adapter
		// is bound to the array as it was at that moment.
		switch (id) {

			case SIGNATURE_DIALOG:

				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_sign, android.R.drawable.ic_menu_help);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.textView1, signatures);
				ListView lv = (ListView) dialog.findViewById(R.id.listView);
				lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						logger.logDialogWidgetEvent(TAG, LogCategory.GUI,EventType.Click, "Signatures_dialog_id", "listView", String.valueOf(position));
						
						// Position 0 re-enables hand drawing and shows the accident radios. Any
						// other entry clears the pad, writes the entry text on it, disables
						// drawing and hides the radios, which also takes the OK handler out of the
						// accident check because the button text no longer equals signatures[0].
						if (position == 0) {
							
							signatureView.setInfoText(null);
							signatureView.clearSignature();
							signatureView.setEnabled(true);
							findViewById(R.id.linearLayoutRadioGroup1).setVisibility(View.VISIBLE);

						} else {
							
							signatureView.setInfoText(signatures[position]);
							signatureView.clearSignature();
							signatureView.setEnabled(false);
							findViewById(R.id.linearLayoutRadioGroup1).setVisibility(View.INVISIBLE);
						}

						signatureButton.setText(signatures[position]);
						dismissDialog(SIGNATURE_DIALOG);
					}
				});
				logger.logDialog(TAG,LogCategory.Display, DisplayType.Dialog,"Signatures_dialog_id", "list");
				break;

			case RETURNS_DIALOG:

				dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_returns,android.R.drawable.ic_menu_help);
				final ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.list_item, R.id.textView1, returns);
				ListView lv1 = (ListView) dialog.findViewById(R.id.listView);
				lv1.setAdapter(adapter1);
				adapter1.notifyDataSetChanged();
				lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						logger.logDialogWidgetEvent(TAG, LogCategory.GUI,EventType.Click, "Returns_dialog_id", "listView", String.valueOf(position));
						
						// Position 0 clears the early flag in MainApplication and every other
						// entry sets it.
						if (position == 0) {
							
							app.setEarly(false);
							
						} else {
							
							app.setEarly(true);
						}

						returnsButton.setText(returns[position]);
						dismissDialog(RETURNS_DIALOG);
					}
				});
				logger.logDialog(TAG,LogCategory.Display, DisplayType.Dialog,"Returns_dialog_id", "list");
				break;

			default:

				dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}

	@Override
	protected void onPause() {
		
		// Stops the pad before the base class pauses; onResume starts it again.
		signatureView.stopDrawing();
	
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		if (logger == null) {
			logger = AppLogger.getInstance();
		}
		logger.logDisplay(TAG, LogCategory.Display, DisplayType.Layout, "sign");

		// For a returning client the accident radios show and the early checkbox is hidden; for a
		// returning agent the radios are gone and the checkbox reflects the stored early flag.
		String type = getIntent().getStringExtra(EXTRA_SIGNATURE_TYPE);
		if (type.equals(TYPE_CLIENT)) {
			if (this.app.isReturning()) {
				findViewById(R.id.linearLayoutRadioGroup1).setVisibility(View.VISIBLE);
				this.earlyCheckBox.setVisibility(View.GONE);
			}
		} else {
			if (this.app.isReturning()) {
				findViewById(R.id.linearLayoutRadioGroup1).setVisibility(View.GONE);
				// setChecked fires the listener only when the state changes; the listener then
				// writes the same value back and applies the matching colours.
				this.earlyCheckBox.setChecked(app.isEarly());
				this.earlyCheckBox.setVisibility(View.VISIBLE);
			}
		}

		signatureView.startDrawing();

	}

}
