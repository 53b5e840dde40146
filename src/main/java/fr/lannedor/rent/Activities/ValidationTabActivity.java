/*
 * Runs the last tab of a contract screen, where the agent and client signatures are collected and
 * the contract is validated. onResume loads the saved signature images onto two buttons and shows
 * the validation button only once both signatures and a vehicle exist. The validation button
 * checks the client email, logs the contract and then, depending on the km readings or the photos
 * tab, shows a confirmation or a redirect. Confirming broadcasts VERIFY_FIELDS; a FIELDS_VERIFIED
 * broadcast received between onResume and onPause then marks the contract, saves it, starts
 * SubmitSynchroService and closes the screen. SyncTask reports its upload or local-save progress
 * through the shared progress dialog.
 */
package fr.lannedor.rent.Activities;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import fr.lannedor.rent.DatabaseHelper;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.RentalContract;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.service.SubmitSynchroService;
import fr.lannedor.rent.upload.ContractUploader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationTabActivity extends BaseExitActivity {
    public static final int RESULT_SIGNATURE = 85790;
    public static final int RESULT_PHOTO = 85791;

    // Dialog that displays a message
    private static final int DIALOG_TRANSFER = 0;

    // Dialog that asks user to confirm transfer
    private static final int DIALOG_VALIDATE = 1;

    // Dialog that displays a message custom progress
    private static final int DIALOG_PROGRESS = 2;

    // Dialog that displays km return error
    private static final int DIALOG_KM_ERROR = 3;

    // Dialog that displays forbidden char error
    private static final int DIALOG_FORBIDDEN_CHAR = 4;

    // Dialog that displays a missing @ in email
    private static final int DIALOG_AT_MISSING = 5;

    /**
     * Stage indices for SyncTask progress: values 0 to 4 map onto a progress bar whose maximum is
     * 4, and each stage index has its own step of the switch in onProgressUpdate.
     */
    private static final int SYNCRO_START = 0;
    private static final int SYNCRO_PHOTOS = 1;
    private static final int SYNCRO_WRITE_XML = 2;
    private static final int SYNCRO_SIGNATURES = 3;
    private static final int SYNCRO_PHOTOS_DONE = 4;


    /**
     * What code for messageHandler; its only use is the FIELDS_VERIFIED broadcast.
     */
    private static final int MSG_FIELDS_VERIFIED = 0;

    private static final String TAG = ValidationTabActivity.class.getName();

    private AppLogger logger;

    /**
     * The progress dialog is shared by three places: onCreateDialog builds it, onPrepareDialog
     * resets it, and SyncTask's callbacks update it. SyncTask therefore must not report progress
     * before DIALOG_PROGRESS has been created through showDialog.
     */
    private Dialog progressDialog;
    /**
     * Global application object
     */
    private MainApplication application;
    /**
     * Database helper instance
     */
    private DatabaseHelper database;
    /**
     * Last transfer dialog
     */
    private Dialog transferDialog = null;

    /**
     * Text drawable shown on both signature buttons until a signature image decodes. It is built
     * once in onCreate and reused on every resume.
     */
    private TextDrawable placeholderDrawable;

    private ImageButton agentSignatureButton;

    /**
     * The decoded signature bitmaps are kept here so that onDestroy can recycle them.
     */
    private Bitmap agentSignatureBitmap = null;

    private ImageButton clientSignatureButton;

    private Bitmap clientSignatureBitmap = null;

    // handler for updating text when fields have been verified
    private Handler messageHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // this code runs on the UI thread, after the broadcast callback has returned.
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_FIELDS_VERIFIED:
                    // user validated that fields match and signatures are present
                    application.getContract().setStatus(3);
                    database.updateContract(application.getContract());

                    Log.e("Update", "Contract has been updated in db");
                    startService(SubmitSynchroService.createContractIntent(getBaseContext(), application.getContract()
                            .getNumber()));
                    finish();
                    return;
            }
        }
    };

    // receiver for reacting to results of field verification
    private BroadcastReceiver fieldsVerifiedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the FIELDS_VERIFIED action is acted on; other actions reaching this receiver
            // are ignored. The work is handed to messageHandler as a message instead of being done
            // inline.
            String action = intent.getAction();
            if ("fr.lannedor.rent.FIELDS_VERIFIED".equals(action)) {
                if (messageHandler != null) {
                    // user validated that fields match and signatures are present
                    Message message = messageHandler.obtainMessage(MSG_FIELDS_VERIFIED);
                    messageHandler.sendMessage(message);
                }
            }
        }
    };

    // Starts ChoiceActivity for the given case
    private void startChoiceActivity(int caseNumber) {
        // Only SYNCRO_WRITE_XML opens ChoiceActivity; any other case number does nothing.
        switch (caseNumber) {
            case SYNCRO_WRITE_XML:
                Intent choiceActivityIntent = ChoiceActivity.createIntent(this);
                startActivity(choiceActivityIntent);
                break;

        }

    }

    /*
    This method verify some hypothetic good form of email address.
    */
    private Boolean validateEmail() {

        // Reads the email field from the parent MainActivity, not from this tab's own layout, so
        // this tab must be hosted inside MainActivity or the cast fails. Returns true when the
        // field is empty or well formed, otherwise shows one of the two email dialogs and returns
        // false.
        EditText clientsMail;

        MainActivity parentActivity = (MainActivity) getParent();
        clientsMail = (EditText) parentActivity.findViewById(R.id.clientEmail);

        String clientsEmail = clientsMail.getText().toString().replaceAll("\\s+", "");
        String[] strArray = clientsEmail.split("@", -1);
        // Matches any character that is not a letter, digit, dot, hyphen or underscore;
        // CASE_INSENSITIVE lets upper-case letters pass too.
        Pattern pattern = Pattern.compile("[^a-z0-9\\.\\-\\_]", Pattern.CASE_INSENSITIVE);
        if (!clientsEmail.equals("")) {
            if (strArray.length == 2) {
                for (int i = 0; i < strArray.length; i++) {
                    Matcher matcher = pattern.matcher(strArray[i]);
                    if (matcher.find() || strArray[i].isEmpty()) {
                        System.out.println("There is a special character in email address");
                        showDialog(DIALOG_FORBIDDEN_CHAR);
                        return false;
                    }
                }
            } else if (strArray.length < 2) {
                System.out.println("There is no @ in email address");
                showDialog(DIALOG_AT_MISSING);
                return false;
            } else if (strArray.length > 2) {
                System.out.println("There is 2 @ in email address");
                showDialog(DIALOG_FORBIDDEN_CHAR);
                return false;
            }
        }
        return true;
    }


    /**
     * log contract data as key property facts
     *
     * @param returning indicate open pickup or close return contract
     * @param contract  contract object
     */
    private void logContractData(boolean returning, RentalContract contract) {
        // Contract number and plate are read from the application's contract for both flows. A
        // returning contract logs the pickup values plus the return agent and return readings; a
        // pickup contract logs only the pickup agent and values. The agent objects are
        // dereferenced, so the matching agent must be set on the contract before validation.
        logger.logKeyValue(TAG, "ContractNumber", application.getContract().getNumber());
        logger.logKeyValue(TAG, "VehicleNumberPlate", application.getContract().getVehicle().getNumberPlate());
        if (returning) {
            logger.logKeyValue(TAG, "PickupDate", Long.toString(contract.getPickupDate()));
            logger.logKeyValue(TAG, "PickupKm", Integer.toString(contract.getPickupKm()));
            logger.logKeyValue(TAG, "PickupGas", Integer.toString(contract.getPickupGaz()));
            logger.logKeyValue(TAG, "PickupComment", contract.getComment());
            logger.logKeyValue(TAG, "ReturnAgent", contract.getReturnAgent().username);
            logger.logKeyValue(TAG, "ReturnDate", Long.toString(contract.getReturnDate()));
            logger.logKeyValue(TAG, "ReturnKm", Integer.toString(contract.getReturnKm()));
            logger.logKeyValue(TAG, "ReturnGas", Integer.toString(contract.getReturnGaz()));
            logger.logKeyValue(TAG, "ReturnComment", contract.getReturnComment());
        } else {
            logger.logKeyValue(TAG, "PickupAgent", contract.getPickupAgent().username);
            logger.logKeyValue(TAG, "PickupDate", Long.toString(contract.getPickupDate()));
            logger.logKeyValue(TAG, "PickupKm", Integer.toString(contract.getPickupKm()));
            logger.logKeyValue(TAG, "PickupGas", Integer.toString(contract.getPickupGaz()));
            logger.logKeyValue(TAG, "PickupComment", contract.getComment());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.validation);
        logger = AppLogger.getInstance();

        this.application = (MainApplication) this.getApplicationContext();
        this.database = DatabaseHelper.getInstance(this);


        // The placeholder text comes from the string resources, so the "not yet defined" label
        // follows the app language.
        placeholderDrawable = new TextDrawable(getResources().getString(R.string.not_yet_defined));

        // Set button click listener
        agentSignatureButton = (ImageButton) findViewById(R.id.agentSignatureButton);
        agentSignatureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Each signature button opens SignActivity with a role string, "agent" here and
                // "client" below. The saved result is picked up again in onResume when this tab
                // comes back.
                logger.logWidgetEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "b1");
                // Start signature screen
                startActivity(SignActivity.createIntent(ValidationTabActivity.this, "agent"));
            }
        });


        // Set button click listener
        clientSignatureButton = (ImageButton) findViewById(R.id.clientSignatureButton);
        clientSignatureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                logger.logWidgetEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "b2");
                // Start signature screen
                startActivity(SignActivity.createIntent(ValidationTabActivity.this, "client"));
            }
        });

        // OK button
        Button button = (Button) this.findViewById(R.id.buttonValidation);

        // Button click listener
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Validation stops silently after validateEmail returns false, because that method
                // has already shown its own error dialog.
                logger.logWidgetEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "buttonValidation");

                // Validation Email
                if (validateEmail()) {
                    // Log data
                    logContractData(application.isReturning(), application.getContract());

                    // Go to next activity
                    if (application.isReturning()) {
                        // For a return, a return km below the pickup km shows the km error dialog,
                        // whose OK button jumps to the vehicle tab. For example, pickup 12000 and
                        // return 11950 is rejected, while equal readings pass to DIALOG_VALIDATE.
                        if (application.getContract().getReturnKm() < application.getContract().getPickupKm()) {
                            showDialog(DIALOG_KM_ERROR);
                        } else {
                            showDialog(DIALOG_VALIDATE);
                        }
                    } else {
                        //check photo need to be loaded
                        {
                            // For a pickup, the confirmation is only offered once the photos tab
                            // has been loaded. Otherwise a one-button warning is built fresh on
                            // each click, and its OK switches the parent TabHost to the "photos"
                            // tab.
                            if (application.getContract().isPhotosTabLoaded()) {
                                showDialog(DIALOG_VALIDATE);
                            } else {
                                final Dialog dialog = DialogUtils.createDialogFromLayout(ValidationTabActivity.this, R.layout.yesnochooser2, R.string.warning, android.R.drawable.ic_dialog_alert);
                                TextView message = (TextView) dialog.findViewById(R.id.tv_message_top);
                                message.setText(getResources().getString(R.string.photo_not_loaded_warning));
                                message.setGravity(Gravity.CENTER);
                                TextView message2 = (TextView) dialog.findViewById(R.id.tv_message_center);
                                message2.setText(getResources().getString(R.string.redirection_to_photos));
                                message2.setGravity(Gravity.CENTER);
                                Button buttonOkDialogPreValid = (Button) dialog.findViewById(R.id.btn_ok);
                                buttonOkDialogPreValid.setText(getResources().getString(R.string.ok));
                                buttonOkDialogPreValid.setOnClickListener(new View.OnClickListener() {

                                    public void onClick(View v) {
                                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_photo_not_loaded_warning", "buttonOk");
                                        // go to photos
                                        TabActivity parent = (TabActivity) ValidationTabActivity.this.getParent();
                                        TabHost tabHost = parent.getTabHost();
                                        tabHost.setCurrentTabByTag("photos");

                                        dialog.dismiss();
                                    }
                                });

                                Button buttonCancelDialogPreValid = (Button) dialog.findViewById(R.id.btn_cancel);
                                // The cancel button of the shared yes/no layout is hidden, so the
                                // warning can only be closed through OK or the dialog's own cancel
                                // handling.
                                buttonCancelDialogPreValid.setVisibility(View.GONE);

                                dialog.show();
                                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_photo_not_loaded_warning", "ok");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Managed dialogs: Android calls this once per id and caches the result, and onPrepareDialog
     * then runs before every later showing. The two email cases are the exception: they show their
     * own dialog directly and return the superclass result for the managed slot.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        Button btn;

        switch (id) {

            case DIALOG_TRANSFER:
                dialog = DialogUtils.createDialogFromLayout(this, R.layout.transfer, R.string.save, android.R.drawable.ic_dialog_info);
                // Not cancelable, so the transfer dialog can only be closed through one of its two
                // buttons. OK also finishes the activity, while OK2 only dismisses the dialog.
                dialog.setCancelable(false);

                TextView tvTransfer = (TextView) dialog.findViewById(R.id.message);
                tvTransfer.setTextColor(0xFFFFFFFF);
                tvTransfer.setText(getResources().getString(R.string.transferring));

                // Set progress bar
                ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progressBar);
                progress.setVisibility(View.VISIBLE);
                btn = (Button) dialog.findViewById(R.id.ok_button);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_transfer_id", "buttonOk");
                        dismissDialog(DIALOG_TRANSFER);
                        finish();
                    }
                });
                btn = (Button) dialog.findViewById(R.id.ok2_button);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_transfer_id", "buttonOk2");
                        dismissDialog(DIALOG_TRANSFER);
                    }
                });

                // Keep pointer to transfer dialog
                transferDialog = dialog;
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_transfer_id", "transfer");
                return dialog;

            case DIALOG_VALIDATE:
                dialog = DialogUtils.createDialogFromLayout(this, R.layout.validatechooser, R.string.validate,
                        android.R.drawable.ic_dialog_alert);
                // The photo-count row is made visible once here; its number is filled in by
                // onPrepareDialog each time the dialog is shown.
                RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.rl_nb_photo_to_send);
                rl.setVisibility(View.VISIBLE);
                Button buttonOk = (Button) dialog.findViewById(R.id.ok_button);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_valid_id", "buttonOk");
                        dismissDialog(DIALOG_VALIDATE);
                        // ask the other tabs to verify their fields
                        Intent intent = new Intent();
                        intent.setAction("fr.lannedor.rent.VERIFY_FIELDS");
                        sendBroadcast(intent);
                    }
                });
                Button buttonCancel = (Button) dialog.findViewById(R.id.cancel_button);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_valid_id", "buttonCancel");
                        dismissDialog(DIALOG_VALIDATE);
                    }
                });
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_valid_id", "validatechooser");
                return dialog;

            case DIALOG_PROGRESS:
                progressDialog = new Dialog(this, R.layout.progressdialog);
                // The title is chosen from the online state at first creation: "save" when
                // offline, "transferring" when online. Because managed dialogs are cached, the
                // title is not recomputed if connectivity changes later.
                progressDialog = DialogUtils.createDialogFromLayout(this, R.layout.progressdialog, !this.application.isOnline() ? R.string.save : R.string.transferring,
                        android.R.drawable.ic_dialog_alert);
                progressDialog.setCancelable(false);
                ProgressBar pb = (ProgressBar) progressDialog.findViewById(R.id.progressBarH);
                if (true) {
                    // Maximum 4 matches the highest stage, SYNCRO_PHOTOS_DONE, so that stage fills
                    // the bar.
                    pb.setMax(4);
                }
                // OK is only made visible by onPostExecute on success. It dismisses the dialog,
                // opens ChoiceActivity and closes this screen. OK2 is shown on failure and only
                // dismisses the dialog, leaving the user on the tab to try again.
                buttonOk = (Button) progressDialog.findViewById(R.id.ok_button);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_progress_custom", "buttonOk");
                        dismissDialog(DIALOG_PROGRESS);
                        startChoiceActivity(SYNCRO_WRITE_XML);
                        finish();
                    }
                });

                Button buttonOk2 = (Button) progressDialog.findViewById(R.id.ok2_button);
                buttonOk2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_progress_custom", "buttonOk2");
                        dismissDialog(DIALOG_PROGRESS);
                    }
                });
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_progress_custom", "progressDialog");
                return progressDialog;

            case DIALOG_KM_ERROR:
                dialog = DialogUtils.createDialogFromLayout(this, R.layout.ok, R.string.warning, android.R.drawable.ic_dialog_alert);
                TextView errorMessage = (TextView) dialog.findViewById(R.id.message);
                errorMessage.setText(getResources().getString(R.string.km_return_error));

                btn = (Button) dialog.findViewById(R.id.ok_button);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_km_error", "buttonOk");
                        TabActivity parent = (TabActivity) ValidationTabActivity.this.getParent();
                        TabHost tabHost = parent.getTabHost();
                        tabHost.setCurrentTabByTag("vehicle");

                        dismissDialog(DIALOG_KM_ERROR);
                    }
                });
                logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_km_error", "ok");
                return dialog;

            case DIALOG_FORBIDDEN_CHAR:
                final Dialog forbiddenCharDialog = DialogUtils.createDialogWithMessage(this, R.layout.simpledialog, R.string.email_error,
                        R.string.email_error_forbidden_char, android.R.drawable.ic_dialog_alert);
                // The dialog was created on the previous line, so it is not yet showing and this
                // branch always runs. It is shown directly, outside the managed-dialog cache, so a
                // new instance is built on every call.
                if (!forbiddenCharDialog.isShowing()) {
                    Button btnDismissDialog = (Button) forbiddenCharDialog.findViewById(R.id.ok_button);
                    btnDismissDialog.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_email_forbidden_char", "btnDismissDialog");
                            application.getContract().setDialogReturnKMDismiss(true);
                            forbiddenCharDialog.dismiss();
                        }
                    });
                    forbiddenCharDialog.setCancelable(true);
                    forbiddenCharDialog.show();
                    logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_email_forbidden_char", "simpledialog");
                }
                return super.onCreateDialog(id, args);

            case DIALOG_AT_MISSING:
                final Dialog atMissingDialog = DialogUtils.createDialogWithMessage(this, R.layout.simpledialog, R.string.email_error,
                        R.string.email_error_at_missing, android.R.drawable.ic_dialog_alert);
                if (!atMissingDialog.isShowing()) {
                    Button btnDismissDialog = (Button) atMissingDialog.findViewById(R.id.ok_button);
                    btnDismissDialog.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            logger.logWidgetEventComment(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.Click, "Dialog_email_at_missing", "btnDismissDialog");
                            application.getContract().setDialogReturnKMDismiss(true);
                            atMissingDialog.dismiss();
                        }
                    });
                    atMissingDialog.setCancelable(true);
                    atMissingDialog.show();
                    logger.logDialog(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Dialog, "Dialog_email_at_missing", "simpledialog");
                }
                return super.onCreateDialog(id, args);

            default:
                return super.onCreateDialog(id, args);
        }

    }

    @Override
    protected void onDestroy() {
        // Bitmaps decoded in onResume are recycled here, once the activity is going away;
        // isRecycled guards against recycling the same bitmap twice.
        super.onDestroy();

        // heap cleaning
        if (agentSignatureBitmap != null && !agentSignatureBitmap.isRecycled()) {
            agentSignatureBitmap.recycle();
        }
        if (clientSignatureBitmap != null && !clientSignatureBitmap.isRecycled()) {
            clientSignatureBitmap.recycle();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the registration at the end of onResume; each resume registers once and each
        // pause unregisters once, so fields-verified results are only handled while this tab is in
        // the foreground.
        unregisterReceiver(fieldsVerifiedReceiver);
        super.onPause();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        TextView tvTransfer;
        Button btn;
        ProgressBar pb;
        RelativeLayout rl;
        TextView tv;

        switch (id) {
            case DIALOG_TRANSFER:
                // Set text
                tvTransfer = (TextView) dialog.findViewById(R.id.message);
                // Each showing switches the text to black and picks "transferring" or "saving"
                // from the current online state. Both buttons are hidden, so the dialog cannot be
                // closed until other code makes a button visible again.
                tvTransfer.setTextColor(0xFF000000);

                if (application.isOnline()) {
                    tvTransfer.setText(getResources().getString(R.string.transferring));
                } else {
                    tvTransfer.setText(getResources().getString(R.string.saving));
                }

                // Set progress bar
                pb = (ProgressBar) dialog.findViewById(R.id.progressBar);
                pb.setVisibility(View.VISIBLE);

                btn = (Button) dialog.findViewById(R.id.ok_button);
                btn.setVisibility(View.GONE);
                btn = (Button) dialog.findViewById(R.id.ok2_button);
                btn.setVisibility(View.GONE);
                break;

            case DIALOG_VALIDATE:
                //set number of photo to send
                Vehicle v = application.getContract().getVehicle();
                // Counts only photos whose action is ACTION_NEW. For example, a vehicle with 5
                // photos of which 2 are new shows "2".
                int nbPhotosToSend = 0;
                if (v.getPhotos().size() != 0) {
                    for (Damage damage : v.getPhotos()) {
                        if (damage.actionType == Damage.ACTION_NEW) {
                            nbPhotosToSend++;
                        }
                    }
                }

                String msg = getResources().getString(R.string.count_photo_to_send);
                tv = (TextView) dialog.findViewById(R.id.tvCountPhotos);
                tv.setText(String.valueOf(nbPhotosToSend));


                // change vehicle
                rl = (RelativeLayout) dialog.findViewById(R.id.rl_vehicle_replacement);
                Log.d(ValidationTabActivity.class.getSimpleName(), "" + application.isEarly());
                // The vehicle-replacement row is shown only for an early return, and this is
                // re-evaluated on every showing.
                if (application.isEarly()) {
                    rl.setVisibility(View.VISIBLE);
                } else {
                    rl.setVisibility(View.GONE);
                }

                break;

            case DIALOG_PROGRESS:
                // Reset dialog window
                LinearLayout ll = (LinearLayout) progressDialog.findViewById(R.id.ll_progressS);
                ll.setVisibility(View.VISIBLE);

                ll = (LinearLayout) progressDialog.findViewById(R.id.ll_progressH);
                ll.setVisibility(View.VISIBLE);

                tv = (TextView) progressDialog.findViewById(R.id.final_message);
                tv.setVisibility(View.GONE);

                btn = (Button) dialog.findViewById(R.id.ok_button);
                btn.setVisibility(View.GONE);
                btn = (Button) dialog.findViewById(R.id.ok2_button);
                btn.setVisibility(View.GONE);
                break;

            default:
                super.onPrepareDialog(id, dialog, args);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (logger == null) {
            logger = AppLogger.getInstance();
        }
        logger.logDisplay(TAG, AppLogger.LogCategory.Display, AppLogger.DisplayType.Layout, "validation");

        // The placeholder is set first so that a signature whose file is missing or cannot be
        // decoded (decodeFile returns null) still shows the placeholder text instead of an old
        // image.
        agentSignatureButton.setImageDrawable(placeholderDrawable);
        if (application.getContract().getAgentSignature() != null) {
            agentSignatureButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Signature file names are stored on the contract and resolved against the
            // application's photos directory.
            Bitmap bitmap = BitmapFactory.decodeFile(application.getPhotosDir() + "/"
                    + application.getContract().getAgentSignature());
            agentSignatureBitmap = bitmap;
            if (bitmap != null) {
                agentSignatureButton.setImageBitmap(agentSignatureBitmap);
            }
        }

        clientSignatureButton.setImageDrawable(placeholderDrawable);
        if (application.getContract().getClientSignature() != null) {
            clientSignatureButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Bitmap bitmap = BitmapFactory.decodeFile(application.getPhotosDir() + "/"
                    + application.getContract().getClientSignature());
            clientSignatureBitmap = bitmap;
            if (bitmap != null) {
                clientSignatureButton.setImageBitmap(clientSignatureBitmap);
            }
        }

        // The accident declaration text is only shown on a return, once the client has signed. The
        // wording is built from three strings joined with spaces, choosing "accident" or "no
        // accident" from the contract flag.
        if (application.isReturning() && application.getContract().getClientSignature() != null) {
            TextView tv = (TextView) findViewById(R.id.declr);
            tv.setVisibility(View.VISIBLE);
            if (application.getContract().isHasAccident())
                tv.setText(getResources().getString(R.string.i_declare) + " "
                        + getResources().getString(R.string.accident) + " "
                        + getResources().getString(R.string.during_rent));
            else
                tv.setText(getResources().getString(R.string.i_declare) + " "
                        + getResources().getString(R.string.no_accident) + " "
                        + getResources().getString(R.string.during_rent));
        }

        // The validation button is revealed only when both signatures and a vehicle are present.
        // This code never hides it again; onPostExecute makes it invisible after a successful
        // sync.
        if (application.getContract().getAgentSignature() != null
                && application.getContract().getClientSignature() != null
                && application.getContract().getVehicle() != null) {
            findViewById(R.id.buttonValidation).setVisibility(View.VISIBLE);
        }
        IntentFilter fieldsVerifiedFilter = new IntentFilter("fr.lannedor.rent.FIELDS_VERIFIED");
        // From API 33 (TIRAMISU) a receiver must say whether it is exported; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from within this app. Older versions use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(fieldsVerifiedReceiver, fieldsVerifiedFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(fieldsVerifiedReceiver, fieldsVerifiedFilter);
        }
    }

    /**
     * A drawable that paints a single line of white, bold, shadowed text centred in its bounds; it
     * is used as the signature placeholder.
     */
    private static class TextDrawable extends Drawable {
        private final String text;

        private final Paint paint;

        public TextDrawable(String text) {
            this.text = text;

            this.paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(22f);
            paint.setAntiAlias(true);
            paint.setFakeBoldText(true);
            paint.setShadowLayer(6f, 0, 0, Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            // The text is centred horizontally, and its baseline is placed at mid-height, so the
            // glyphs sit just above the vertical centre. For example, bounds of 200x100 draw at
            // x=100 with the baseline at y=50.
            int w = getBounds().width();
            int h = getBounds().height();
            int cw = w / 2;
            int ch = h / 2;

            canvas.drawText(text, cw, ch, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Translucent because only the text pixels are painted and the rest of the bounds
            // stays see-through.
            return PixelFormat.TRANSLUCENT;
        }

    }

    /**
     * AsyncTask that allow the synchronize the signatures and send them to the
     * server.
     */
    public class SyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * The task's callbacks touch the outer activity's dialog and views directly, so it must be
         * run while that activity is alive and after DIALOG_PROGRESS can be shown, which
         * onPreExecute does itself.
         */
        private final String tag = SyncTask.class.getName();

        /**
         * Online, the contract is sent by ContractUploader to an endpoint built from
         * HttpHelper.getRadical(): an "update" path for returns and an "upload" path for pickups,
         * with the early flag passed only for returns. Offline, the contract is written to the
         * local database between timed progress steps. Any exception is printed and the task
         * returns false.
         */
        protected Boolean doInBackground(Void... params) {
            try {

                boolean result = true;
                if (application.isOnline()) {
                    if (application.isReturning()) {
                        // The task passes itself in so the uploader can report stages and photo
                        // indices through reportProgress, which forwards them to onProgressUpdate
                        // on the UI thread.
                        result = new ContractUploader("https://contracts.example/LEATAB/" + HttpHelper.getRadical()
                                + "/LEAService.svc/rest/update").sendContractAsync(this,
                                application.getContract(), application.getLocale(), application.isReturning(),
                                application.isEarly(), application.getPhotosDir(), ValidationTabActivity.this);
                    } else {
                        result = new ContractUploader("https://contracts.example/LEATAB/" + HttpHelper.getRadical()
                                + "/LEAService.svc/rest/upload").sendContractAsync(this,
                                application.getContract(), application.getLocale(), application.isReturning(), false,
                                application.getPhotosDir(), ValidationTabActivity.this);
                    }
                } else {
                    // The offline path publishes stages 0, 2, 3 and 4, skipping SYNCRO_PHOTOS. The
                    // sleeps only pace the display, and the return readings or pickup readings are
                    // saved to the database before stage 2.
                    publishProgress(SYNCRO_START);
                    Thread.sleep(1000);
                    {
                        if (application.isReturning()) {
                            DatabaseHelper databaseHelper = DatabaseHelper
                                    .getInstance(getApplicationContext());
                            databaseHelper.updateContractReturn(application.getContract());
                        } else {
                            DatabaseHelper databaseHelper = DatabaseHelper
                                    .getInstance(getApplicationContext());
                            databaseHelper.updateContractPickup(application.getContract());
                        }
                    }
                    publishProgress(SYNCRO_WRITE_XML);
                    Thread.sleep(500);
                    publishProgress(SYNCRO_SIGNATURES);
                    Thread.sleep(500);
                    publishProgress(SYNCRO_PHOTOS_DONE);
                    Thread.sleep(500);
                }
                if (result) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return false;
        }

        /**
         * Set the current synchronised photo after every synchronisation.
         *
         * @param progress
         *            The current synchronised photo
         */
        public void reportProgress(int progress) {
            // Public bridge to the protected publishProgress, so an outside caller such as
            // ContractUploader can report progress; it accepts both stage values and photo values
            // offset by 200.
            publishProgress(progress);
        }

        protected void onPostExecute(Boolean result) {
            // Swaps the progress areas for the final message. Success shows green text and OK, and
            // hides the validation button; failure shows red text and OK2. The wording depends on
            // whether the app is online at the time the task finishes.
            logger.logBackgroundPhase(tag, AppLogger.LogCategory.Background, AppLogger.BackgroundPhase.PostExecute);

            LinearLayout ll = (LinearLayout) progressDialog.findViewById(R.id.ll_progressS);
            ll.setVisibility(View.GONE);

            ll = (LinearLayout) progressDialog.findViewById(R.id.ll_progressH);
            ll.setVisibility(View.GONE);

            TextView tv = (TextView) progressDialog.findViewById(R.id.final_message);
            tv.setVisibility(View.VISIBLE);

            if (result) {
                findViewById(R.id.buttonValidation).setVisibility(View.INVISIBLE);

                tv.setTextColor(0xFF00FF00);

                if (application.isOnline()) {
                    tv.setText(getResources().getString(R.string.transfer_completed));
                } else {
                    tv.setText(getResources().getString(R.string.save_completed));
                }

                Button btnOk = (Button) progressDialog.findViewById(R.id.ok_button);
                btnOk.setVisibility(View.VISIBLE);

            } else {
                tv.setTextColor(0xFFFF0000);

                if (application.isOnline()) {
                    tv.setText(getResources().getString(R.string.transfer_error));
                } else {
                    tv.setText(getResources().getString(R.string.save_error));
                }

                Button btnOk2 = (Button) progressDialog.findViewById(R.id.ok2_button);
                btnOk2.setVisibility(View.VISIBLE);
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            ProgressBar pbH = (ProgressBar) progressDialog.findViewById(R.id.progressBarH);
            // Holds "/4" for the stage maximum.
            String max = "/" + String.valueOf(4);
            TextView message = (TextView) progressDialog.findViewById(R.id.sync_progress_message);
            TextView meter = (TextView) progressDialog.findViewById(R.id.sync_progress_meter);
            TextView photosMeter = (TextView) progressDialog.findViewById(R.id.sync_photos_meter);

            // values above 20 carry the index of the photo being sent, offset by 200
            if (progress[0] > 20) {
                photosMeter.setVisibility(View.VISIBLE);
                photosMeter.setText("(" + String.valueOf(progress[0] - 200) + "/"
                        + String.valueOf(application.getContract().getVehicle().getPhotos().size()) + ")");
            } else {
                pbH.setProgress(progress[0]);
                // The photo counter stays visible only while the stage is SYNCRO_PHOTOS; every
                // other stage hides it again.
                if (progress[0] != SYNCRO_PHOTOS) {
                    photosMeter.setVisibility(View.INVISIBLE);
                } else {
                    photosMeter.setVisibility(View.VISIBLE);
                }
                switch (progress[0]) {
                    case SYNCRO_START:
                        message.setText(getString(R.string.sync_start));
                        meter.setText(String.valueOf(0) + "/" + String.valueOf(4));
                        break;

                    case SYNCRO_PHOTOS:
                        message.setText(getString(R.string.sync_photos));
                        meter.setText(String.valueOf(1) + "/" + String.valueOf(4));
                        break;

                    // Stage 2 shows the signatures message, the same text as stage 3; only the
                    // meter tells them apart ("2/4" versus "3/4").
                    case SYNCRO_WRITE_XML:
                        message.setText(getString(R.string.sync_signatures));
                        meter.setText(String.valueOf(2) + "/" + String.valueOf(4));
                        break;

                    case SYNCRO_SIGNATURES:
                        message.setText(getString(R.string.sync_signatures));
                        meter.setText(String.valueOf(3) + "/" + String.valueOf(4));
                        break;

                    case SYNCRO_PHOTOS_DONE:
                        message.setText(getString(R.string.transfer_completed));
                        meter.setText(String.valueOf(4) + "/" + String.valueOf(4));
                        break;
                }
            }
        }

        protected void onPreExecute() {
            logger.logBackgroundPhase(tag, AppLogger.LogCategory.Background, AppLogger.BackgroundPhase.PreExecute);
            // The dialog is shown before doInBackground starts, so progressDialog exists before
            // any progress update or onPostExecute reads it.
            showDialog(DIALOG_PROGRESS);
        }
    }
}
