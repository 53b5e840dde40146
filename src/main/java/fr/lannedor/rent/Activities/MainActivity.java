/*
 * Runs the rental contract screen. It hosts five tabs (vehicle, photos, comments, options,
 * validation) under a header that shows the contract's number, office and client, plus a date line
 * that the system time tick refreshes. Each tab change checks mileage flags on the shared contract
 * and may show a warning or error dialog or send the user back to the vehicle tab. Other
 * components ask for the fields to be committed by broadcasting VERIFY_FIELDS_ACTION. The receiver
 * passes this to fieldsHandler, which saves the email into the contract and answers with
 * FIELDS_VERIFIED_ACTION. Both receivers are registered in onResume and unregistered in onPause,
 * so this handshake and the clock only run while the screen is resumed.
 */
package fr.lannedor.rent.Activities;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.EventType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.TabHelper;
import fr.lannedor.rent.model.RentalContract;

import java.util.Timer;

/**
 * Activité principale dans laquelle sont instanciées les sous-activités,
 * onglets, porteurs de la plupart les vues.
 * @see CommentTabActivity
 * @see OptionsTabActivity
 * @see PhotosTabActivity
 * @see ValidationTabActivity
 * @see VehicleTabActivity
 *
 */
public class MainActivity extends TabActivity {

	private static final String synchroStatusKey = "synchro_status" ;
	/**
	 * Wraps the colon in the time pattern, because single quotes mark literal text in a DateFormat
	 * pattern; the result is the pattern k':'mm.
	 */
	private static final String QUOTE = "'";

	/**
	 * The only message code that fieldsHandler acts on; any other what value is ignored.
	 */
	private static final int MSG_VERIFY = 0;
	private static final String TAG = MainActivity.class.getName();

	/**
	 * Sent back once the email has been written to the contract, so listeners read the contract
	 * only after the save.
	 */
	public static final String FIELDS_VERIFIED_ACTION = "fr.lannedor.rent.FIELDS_VERIFIED";

	/**
	 * Incoming request to commit this screen's fields; verifyReceiver only reacts while
	 * registered, between onResume and onPause.
	 */
	public static final String VERIFY_FIELDS_ACTION = "fr.lannedor.rent.VERIFY_FIELDS";

	/**
	 * Static, so the flag is shared by the whole process and outlives any single instance of this
	 * activity.
	 */
	private static boolean photoMalformed = false;     // test for the malformed JPEG problem

	/**
	 * Gets photoMalformed.
	 * Returns : true if the JPEG format is not well-formed.
	 */
	public static boolean isPhotoMalformed() {   // test for the malformed JPEG problem 
		return photoMalformed;
	}

	public static void setPhotoMalformed(boolean photoMalformed) { // test for the malformed JPEG problem
		MainActivity.photoMalformed = photoMalformed;
	}

	/**
	 * Plain explicit intent; the screen reads all its data from the application's current
	 * contract, not from extras.
	 */
	public static Intent createIntent(Context context){
		return new Intent(context,MainActivity.class);
	}

	private AppLogger logger;
	private MainApplication app;

	/**
	 * Both are bound in onCreate, so updateDateTime and saveEmail must not run before it.
	 */
	private TextView dateView, emailView;
	private Timer clockTimer;


	/**
	 * Passes the request on to fieldsHandler instead of saving here, so the save and the reply go
	 * through the handler's queue.
	 */
	private BroadcastReceiver verifyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (VERIFY_FIELDS_ACTION.equals(intent.getAction())) {
				if (fieldsHandler != null) {
					Message verifyFields = fieldsHandler
							.obtainMessage(MSG_VERIFY);
					fieldsHandler.sendMessage(verifyFields);
				}
			}
		}
	};

	/**
	 * Created with no looper argument, so it runs on the thread that builds the activity, which is
	 * the main thread, and may touch emailView.
	 */
	private Handler fieldsHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VERIFY:
				// The save comes before the broadcast so the contract already holds the email when
				// FIELDS_VERIFIED_ACTION arrives.
				saveEmail();
				Intent fieldsVerified = new Intent();
				fieldsVerified.setAction(FIELDS_VERIFIED_ACTION);
				sendBroadcast(fieldsVerified);
				break;
			}
		}
	};

	private void saveEmail() {
		// The email is kept only for a new contract, which matches onCreate enabling the field
		// only in that case; on return the contract's email is left as it is.
		if (!app.isReturning() && emailView.getText()!=null) {
			app.getContract().setEmail(emailView.getText().toString());
		}
	}


	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Displays the date and hour of the contract
			// on the main activity
			if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
				updateDateTime();
			}
		}
	};

	/**
	 * The full weekday, day, month name and year, then the time, are passed in that order as the
	 * two arguments of the today_datetime format string.
	 */
	private void updateDateTime() {
		long now = System.currentTimeMillis();
		CharSequence date = DateFormat.format("EEEE dd MMMM yyyy", now);
		CharSequence time = DateFormat.format("k"+QUOTE+":"+QUOTE+"mm", now);
		String text = String.format(getResources().getString(R.string.today_datetime),
			    date, time);
		dateView.setText(text);
	}

	private Dialog warningDialog;
	@Override
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		logger=AppLogger.getInstance();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);


		((TextView) findViewById(R.id.office_header)).setText(prefs.getString("office", null));

		app = (MainApplication) getApplicationContext();
		if(app.isReturning())
			((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.existing_contract));
		else
			((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.new_contract));

		final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The tab host must be set up before any addTab call.
		tabHost.setup();
		

		Resources res=getResources();  

		// Width 0 with weight 1 gives each of the five tab indicators an equal share of the strip.
		LinearLayout.LayoutParams layoutParam=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f);
		LayoutInflater el = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	
		
		// Tabs are added in index order; vehicle is index 0, which every setCurrentTab(0) below
		// depends on.
		tabHost.addTab(TabHelper.createTabSpec(this,tabHost,el,res,layoutParam,
				"vehicle", VehicleTabActivity.class, R.layout.tab, R.string.tab_vehicle,R.drawable.tab_one));
		tabHost.addTab(TabHelper.createTabSpec(this,tabHost,el,res,layoutParam,
				"photos", PhotosTabActivity.class, R.layout.mtab, R.string.tab_photos,R.drawable.tab_two));
		tabHost.addTab(TabHelper.createTabSpec(this,tabHost,el,res,layoutParam,
				"comments", CommentTabActivity.class, R.layout.mtab, R.string.tab_comments,R.drawable.tab_three));
		tabHost.addTab(TabHelper.createTabSpec(this,tabHost,el,res,layoutParam,
				"options", OptionsTabActivity.class, R.layout.mtab, R.string.tab_options,R.drawable.tab_four));
		tabHost.addTab(TabHelper.createTabSpec(this,tabHost,el,res,layoutParam,
				"validation", ValidationTabActivity.class, R.layout.ltab, R.string.tab_signings,R.drawable.tab_five));
		
		

		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0) {
				logger.logWidgetEventComment(getClass().getName(), LogCategory.GUI, EventType.TabChanged, 
						"tabHost", arg0);
				InputMethodManager imm = (InputMethodManager) MainActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Closes any soft keyboard left open by the previous tab.
				imm.hideSoftInputFromWindow(
						tabHost.getApplicationWindowToken(), 0);


				// The three warnings share warningDialog. If a dialog is already held, it is
				// reused instead of built again, so only one of these warnings is on screen at a
				// time. Nulling it on OK (or on cancel) lets the next check build its own.
				if(!app.getContract().isPickupKmOk())//mileage warning dialog
				{
					// If another warning is already held, that dialog is reused instead of
					// building one with the mileage_error text.
					if (warningDialog == null) {
						warningDialog = DialogUtils.createDialogWithMessage(MainActivity.this,
							 R.layout.simpledialog,R.string.mileage_error, R.string.lower_km_warning,
								android.R.drawable.ic_dialog_alert);
					}
					if(!warningDialog.isShowing()){
						((Button) warningDialog
								.findViewById(R.id.ok_button))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// Setting the flag to true clears the condition, so later
										// tab changes no longer raise this warning.
										app.getContract().setPickupKmOk(
												true);
										warningDialog.dismiss();
										warningDialog = null;
									}
								});
						warningDialog.setCancelable(false);
						warningDialog.show();

					}
					// Forces the user back to the vehicle tab while pickup mileage is not
					// accepted. If this is a change of tab, it calls this listener again with
					// "vehicle"; the isShowing check stops the dialog being shown twice.
					tabHost.setCurrentTab(0);
				}

				if(app.getContract().isPickupKmWarning()) //mileage warning dialog
				{
					if (warningDialog == null) {
						warningDialog = DialogUtils.createDialogWithMessage(MainActivity.this,
								 R.layout.simpledialog,R.string.high_mileage, R.string.huge_pickup_mileage_modification,
								android.R.drawable.ic_dialog_alert);
					}
					if(!warningDialog.isShowing()){
						((Button) warningDialog
								.findViewById(R.id.ok_button))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// Clearing the flag makes this warning appear once, until
										// other code sets it again.
										app.getContract().setPickupKmWarning(
												false);
										warningDialog.dismiss();
										warningDialog = null;
									}
								});
						warningDialog.setCancelable(false);						
						warningDialog.show();
					}
				}

				// The return mileage checks run only when moving to a tab other than vehicle,
				// where the mileage is entered.
				if(!arg0.equals("vehicle"))
				{

					// Only OK sets the dismiss flag. A cancel just drops the dialog, so the
					// warning comes back on the next tab change while return mileage stays not OK.
					if(!app.getContract().isDialogReturnKMDismiss() && !app.getContract().isReturnKmOk())//mileage warning dialog
					{
						if (warningDialog == null) {
							warningDialog = DialogUtils.createDialogWithMessage(MainActivity.this,
									 R.layout.simpledialog,R.string.high_mileage, R.string.high_km_per_day_warning,
									android.R.drawable.ic_dialog_alert);
						}
						if(!warningDialog.isShowing()){
							((Button) warningDialog
									.findViewById(R.id.ok_button))
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
											app.getContract()
											.setDialogReturnKMDismiss(
													true);

											warningDialog.dismiss();
											warningDialog = null;
										}
									});
							// Unlike the two pickup warnings, this one may be closed with back or
							// an outside touch.
							warningDialog.setCancelable(true);
							// A cancelled warning is let go too, so the next check builds its own.
							warningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									warningDialog = null;
								}
							});
							warningDialog.show();

						}
					}

					if(app.getContract().isReturnKMLower()||app.getContract().isReturnKMEmpty())//error dialog
					{
						// A new local dialog is built each time and is not stored in
						// warningDialog, so it can be on screen together with a mileage warning.
						final Dialog kmErrorDialog = DialogUtils.createDialogFromLayout(MainActivity.this,
								R.layout.ok, R.string.warning,
								android.R.drawable.ic_dialog_alert);


						TextView message_id = (TextView) kmErrorDialog
								.findViewById(R.id.message);
						message_id.setText(getResources().getString(
								R.string.km_return_error));

						kmErrorDialog.setCancelable(false);
						((Button) kmErrorDialog.findViewById(R.id.ok_button))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								logger.logWidgetEventComment(TAG, LogCategory.GUI, EventType.Click, 
										"Km_error_dialog_id", "buttonOk");
								// Sends the user back to vehicle to fix the mileage and clears
								// both flags, so the error stays quiet until they are set again.
								tabHost.setCurrentTab(0);
								app.getContract().setReturnKMLower(false);
								app.getContract().setReturnKMEmpty(false);
								kmErrorDialog.dismiss();
							}
						});
						logger.logDialog(TAG, LogCategory.Display, DisplayType.Dialog, 
								"Km_error_dialog_id", "ok");
						kmErrorDialog.show();
					}

				}
			}
		});

		// Fills the header from the current contract; the email is put in a field that can be
		// edited for a new contract.
		RentalContract contract = app.getContract();
		dateView=((TextView)findViewById(R.id.dynamicDate));
		emailView=((TextView)findViewById(R.id.clientEmail));
		((TextView)findViewById(R.id.number)).setText(contract.getNumber());
		((TextView)findViewById(R.id.office)).setText(contract.getOffice());
		((TextView)findViewById(R.id.clientFirstname)).setText(contract.getFirstname());
		((TextView)findViewById(R.id.clientLastname)).setText(contract.getLastname());
		emailView.setText(contract.getEmail());
		if(!app.isReturning())
			emailView.setEnabled(true);
		// Keeps the keyboard hidden when the screen opens, even though the email field can take
		// focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Pairs with showDialog(4556) in onKeyDown; the activity builds a managed dialog on its
		// first show and reuses it after that.
		switch (id) {
		case 4556 :
			logger.logDialog(getClass().getName(), LogCategory.Display, DisplayType.Dialog, 
					"Dialog_exit_id", "yesnochooser");
			return BaseExitActivity.createExitDialog(this);
		default: return super.onCreateDialog(id, args);
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			logger.logEvent(getClass().getName(), LogCategory.GUI, EventType.BackButton);
			showDialog(4556);
			// Returning true consumes the back key, so the activity is not finished until the exit
			// dialog decides.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/* (non-Javadoc)
	 * @see android.app.TabActivity#onPause()
	 */
	@Override
	protected void onPause() {
		// Unregistering mirrors the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException, so the two methods must stay paired.
		super.onPause();
		if(clockTimer!=null)
		{
			clockTimer.cancel();
			clockTimer=null;
		}
		unregisterReceiver(timeTickReceiver);
		unregisterReceiver(verifyReceiver);
	}

	/* (non-Javadoc)
	 * @see android.app.TabActivity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if(logger==null) logger=AppLogger.getInstance();
		logger.logDisplay(getClass().getName(), LogCategory.Display, DisplayType.Layout, "application");
		// Refreshed at once, because ACTION_TIME_TICK is only delivered at minute boundaries.
		updateDateTime();
		registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		registerReceiver(verifyReceiver, new IntentFilter(VERIFY_FIELDS_ACTION));
	}	
}
