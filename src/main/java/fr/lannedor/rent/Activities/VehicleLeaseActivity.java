/*
 * Runs the end-of-lease screen for the vehicle held as the application's selected vehicle, and
 * uploads the result. onCreate fills the form from that vehicle and adds two photo tabs. The color
 * picker writes the chosen color straight back to the vehicle. The send button checks, in order,
 * that a color is set, that every mandatory photo exists and that the mileage parses; only then
 * does it open the yes/no dialog. Confirming starts LeaseUploadTask, which opens the transfer
 * dialog before it uploads and then rewrites that dialog with the outcome. The transfer dialog is
 * shared with the task through transferDialog, so it must be created before the task finishes.
 */
package fr.lannedor.rent.Activities;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.BackgroundPhase;
import fr.lannedor.rent.Log.AppLogger.LogCategory;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.http.DialogUtils;
import fr.lannedor.rent.http.HttpHelper;
import fr.lannedor.rent.http.TabHelper;
import fr.lannedor.rent.model.Damage;
import fr.lannedor.rent.model.Vehicle;
import fr.lannedor.rent.upload.ContractUploader;

import java.util.ArrayList;

public class VehicleLeaseActivity extends TabActivity  {

    private static final String LOG_TAG = VehicleLeaseActivity.class.getName();
    /**
     * Ids for the managed dialogs: Android calls onCreateDialog once per id and onPrepareDialog
     * before every showDialog.
     */
    private static final int DIALOG_TRANSFER = 1, DIALOG_COLOR = 2, DIALOG_VALIDATE = 3, DIALOG_COLOR_UNDEFINED = 4, DIALOG_MANDATORY_PHOTOS = 5;
    private MainApplication app;

    private String[] colorNames;
    private Button colorButton;
    /**
     * Set when the transfer dialog is first created and read later by
     * LeaseUploadTask.onPostExecute to show the upload outcome.
     */
    private Dialog transferDialog = null;
    private AppLogger logger;

    public static Intent newIntent(Context context) {
        return new Intent(context, VehicleLeaseActivity.class);
    }

    /**
     * Returns false when the vehicle has no mandatory list at all, and false as soon as any
     * mandatory damage has a null display name. An empty list passes, so a vehicle with zero
     * mandatory photos can be sent.
     */
    private boolean hasAllPhotos() {
        ArrayList<Damage> damages = app.getSelectedVehicle().getMandatory();
        if (damages != null) {
            for (Damage d: damages) {
                if (d.getDisplayName() == null)  return false;
            }
            return true;
        } else return false;
    }

    //=== lifecycle =========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lease);

        logger = AppLogger.getInstance();
        logger.logDisplay(LOG_TAG, LogCategory.Display, DisplayType.Layout, "lease");

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(getResources().getString(R.string.vehicle_eol));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        tv = (TextView)findViewById(R.id.office_header);
        tv.setText(prefs.getString("office", null));

        app = ((MainApplication)getApplicationContext());
        final Vehicle vehicle = app.getSelectedVehicle();

        colorNames = getResources().getStringArray(R.array.colors_array);
        colorButton = (Button) findViewById(R.id.buttonColor);
        // An empty color is turned into null, so the send check below treats "" like an unset
        // color and asks the user to pick one.
        if (vehicle.getColor() == null)
            colorButton.setText(getResources().getString(R.string.not_yet_defined));
        else if (vehicle.getColor().equals("")) {
            vehicle.setColor(null);
            colorButton.setText(getResources().getString(R.string.not_yet_defined));
        } else
            colorButton.setText(vehicle.getColor());

        // The dialog is built once, so later clicks show the same list again.
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDialog(DIALOG_COLOR);
            }
        });

        EditText et = (EditText)findViewById(R.id.leaseCategory);
        et.setText(vehicle.getCategory());
        et = (EditText)findViewById(R.id.leaseFuel);
        et.setText(vehicle.getGasoline());
        et = (EditText)findViewById(R.id.leaseNumberPlate);
        et.setText(vehicle.getNumberPlate());
        et = (EditText)findViewById(R.id.leaseDescription);
        et.setText(vehicle.getDescription());
        et = (EditText)findViewById(R.id.leaseKm);
        // Shows the stored mileage and puts the cursor after it; for example 45000 becomes "45000"
        // with the cursor at position 5.
        String s = Integer.toString(vehicle.getKm());
        et.setText(s);
        et.setSelection(s.length());

        // setup of tabs
        TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
        tabs.setup();
        Resources res = getResources();
        // Width 0 with weight 1.0 shares the tab bar equally between the two tabs.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The first tab holds the mandatory photos checked by hasAllPhotos, and the second holds
        // the optional photos.
        tabs.addTab(TabHelper.createTabSpec(this, tabs, layoutInflater, res, layoutParams, "mandatory", FixedPhotoLeaseActivity.class, R.layout.tab, R.string.tab_photos_mandatory, R.drawable.tab_one));
        tabs.addTab(TabHelper.createTabSpec(this, tabs, layoutInflater, res, layoutParams, "additional", PhotosTabLeaseActivity.class, R.layout.ltab, R.string.tab_photos_additional, R.drawable.tab_two));

        Button buttonSend = (Button) findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Color is checked before photos, so only one warning dialog appears per click.
                if (vehicle.getColor() == null)
                    showDialog(DIALOG_COLOR_UNDEFINED);
                else {
                    if (hasAllPhotos()) {
                        // A mileage that is no whole number (an empty field) is refused with a message.
                        try {
                            // The vehicle's mileage changes only when parsing succeeds. For
                            // example, "" or "12a" throws, shows the toast and leaves the old
                            // value in place.
                            vehicle.setKm(Integer.parseInt(
                                ((EditText)findViewById(R.id.leaseKm)).getText().toString()));
                            showDialog(DIALOG_VALIDATE);
                        } catch (NumberFormatException e) {
                            DialogUtils.showToast(VehicleLeaseActivity.this, getString(R.string.mileage_error));
                        }
                    } else
                        showDialog(DIALOG_MANDATORY_PHOTOS);
                }
            }
        });
        // Keeps the keyboard closed when the screen opens, even though the mileage field has the
        // cursor.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // ============= dialogs management =============================
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRANSFER:
            dialog = DialogUtils.createDialogFromLayout(this, R.layout.transfer, R.string.network_comm, android.R.drawable.ic_dialog_info);
            // The user cannot back out during a transfer; only the ok buttons, which are made
            // visible once the upload ends, close it.
            dialog.setCancelable(false);
            TextView tv = (TextView) dialog.findViewById(R.id.message);
            tv.setTextColor(Color.WHITE);
            tv.setText(getResources().getString(R.string.transferring));

            final ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar);
            pb.setVisibility(View.VISIBLE);

            final Button okB = (Button) dialog.findViewById(R.id.ok_button);
            // Shown only after a successful upload; it closes the whole screen because the lease
            // has been sent.
            okB.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(DIALOG_TRANSFER);
                    VehicleLeaseActivity.this.finish();
                }
            });

            final Button ok2B = (Button) dialog.findViewById(R.id.ok2_button);
            // Shown only after a failed upload; it just closes the dialog, so the send button
            // stays usable for another try.
            ok2B.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(DIALOG_TRANSFER);
                }
            });

            // Kept so the background task can reach this dialog's views once the upload finishes.
            transferDialog = dialog;
            logger.logDialog(LOG_TAG, LogCategory.Display, DisplayType.Dialog, "Dialog_transfer_id", "transfer");
            break;

        // selection of color dialog
        case DIALOG_COLOR:
            dialog = DialogUtils.createDialog(this, R.layout.list, R.string.choose_color, android.R.drawable.ic_menu_help);
            dialog.setCancelable(true);

            // prepare the list of all colors
            final ArrayAdapter<String> myValAdapter =
                    new ArrayAdapter<String>(this, R.layout.list_item,  R.id.textView1, colorNames);

            final ListView myList = (ListView) dialog.findViewById(R.id.listView);
            myList.setAdapter(myValAdapter);
            myValAdapter.notifyDataSetChanged();
            myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter is built from the same colorNames array, so the clicked position
                    // indexes it directly.
                    String selected = colorNames[position];
                    app.getSelectedVehicle().setColor(selected);
                    colorButton.setText(selected);
                    dismissDialog(DIALOG_COLOR);
                }
            });
            logger.logDialog(LOG_TAG, LogCategory.Display, DisplayType.Dialog, "Dialog_color_id", "list");
            break;

        // YES/NO dialog for sending Vehicle
        case DIALOG_VALIDATE:
            dialog = DialogUtils.createDialogFromLayout(this, R.layout.validatechooser, R.string.validate, android.R.drawable.ic_dialog_alert);

            final Button ok = (Button) dialog.findViewById(R.id.ok_button);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(DIALOG_VALIDATE);
                    // A new task is created on each confirmation, because an AsyncTask instance
                    // can run only once.
                    new LeaseUploadTask().execute();
                }
            });
            final Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(DIALOG_VALIDATE);
                }
            });
            logger.logDialog(LOG_TAG, LogCategory.Display, DisplayType.Dialog, "Dialog_valid_id", "validatechooser");
            break;

        case DIALOG_COLOR_UNDEFINED:
            dialog = DialogUtils.createDialogWithMessage(this, R.layout.simpledialog, R.string.color_not_defined, R.string.color_not_defined, android.R.drawable.ic_dialog_alert);
            final Button ok2 = (Button) dialog.findViewById(R.id.ok_button);
            ok2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(DIALOG_COLOR_UNDEFINED);
                }
            });
            logger.logDialog(LOG_TAG, LogCategory.Display, DisplayType.Dialog, "Dialog_color_not_defined", "simpledialog");
            break;

        case DIALOG_MANDATORY_PHOTOS:
            dialog = DialogUtils.createDialogWithMessage(this, R.layout.simpledialog, R.string.tab_photos_mandatory, R.string.mandatory_photos_not_set, android.R.drawable.ic_dialog_alert);
            final Button ok3 = (Button) dialog.findViewById(R.id.ok_button);
            ok3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissDialog(DIALOG_MANDATORY_PHOTOS);
                }
            });
            logger.logDialog(LOG_TAG, LogCategory.Display, DisplayType.Dialog, "Dialog_mandatory_photos", "simpledialog");
            break;

        default:
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    /**
     * before actual show, to (re-)initialise content of dialog
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args)  {
        // Runs before every display of the transfer dialog. It resets what a previous upload
        // changed: it restores the "transferring" text and spinner and hides both ok buttons, so
        // the dialog cannot be closed until the outcome is known.
        switch(id) {
        case DIALOG_TRANSFER:
            TextView tv = (TextView) dialog.findViewById(R.id.message);
            tv.setTextColor(Color.BLACK);
            tv.setText(getResources().getString(R.string.transferring));
            final ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progressBar);
            pb.setVisibility(View.VISIBLE);
            Button b = (Button) dialog.findViewById(R.id.ok_button);
            b.setVisibility(View.GONE);
            b = (Button) dialog.findViewById(R.id.ok2_button);
            b.setVisibility(View.GONE);
        break;
        default:
            super.onPrepareDialog(id, dialog, args);
        }
    }

    /*  ============= upload of the end-of-lease data ============= */
    public class LeaseUploadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Log tag for this task's background phases.
         */
        private final String logTag = LeaseUploadTask.class.getName();

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false if the uploader throws, so any exception counts as a failed transfer in
            // onPostExecute.
            boolean result = false;
            try {
                // The upload address is built on each run from HttpHelper.getRadical().
                ContractUploader uploader = new ContractUploader("https://rental-service.example/LEATAB/" + HttpHelper.getRadical()
                        + "/LEAService.svc/rest/uploadEOL");
                result = uploader.sendLease(app, VehicleLeaseActivity.this);
                if (result) return true; else return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result)  {
            // Runs on the UI thread after doInBackground. transferDialog is already set because
            // onPreExecute showed the transfer dialog first.
            logger.logBackgroundPhase(logTag, LogCategory.Background, BackgroundPhase.PostExecute);
            final ProgressBar pb = (ProgressBar) transferDialog.findViewById(R.id.progressBar);
            // The spinner is hidden whatever the outcome.
            if (pb != null) pb.setVisibility(View.INVISIBLE);

            if (result) {
                Button b = (Button) findViewById(R.id.buttonSend);
                // Hiding the send button after success keeps the same lease from being sent again
                // from this screen.
                b.setVisibility(View.INVISIBLE);
                TextView tv = (TextView) transferDialog.findViewById(R.id.message);
                tv.setTextColor(Color.GREEN);
                tv.setText(getResources().getString(R.string.transfer_completed));
                Button ok1 = (Button) transferDialog.findViewById(R.id.ok_button);
                // Only the finishing ok button is revealed, so closing the dialog also leaves the
                // screen.
                ok1.setVisibility(View.VISIBLE);
            }
            else {
                TextView tv = (TextView) transferDialog.findViewById(R.id.message);
                tv.setTextColor(Color.RED);
                tv.setText(getResources().getString(R.string.transfer_error));
                // Only the plain ok button is revealed, so the user stays on the form and can send
                // again.
                Button ok1 = (Button) transferDialog.findViewById(R.id.ok2_button);
                ok1.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute()   {
            logger.logBackgroundPhase(logTag, LogCategory.Background, BackgroundPhase.PreExecute);
            // Shown before the background work starts, which creates transferDialog on first use
            // and resets it through onPrepareDialog on later runs.
            showDialog(DIALOG_TRANSFER);
        }
    }
}
