package fr.lannedor.rent.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.http.DialogUtils;

public abstract class BaseExitActivity extends Activity
{
    private static final String TAG =  BaseExitActivity.class.getName();

    /**
     * Kept far above the small ids subclasses use for their own dialogs, so both can share one
     * onCreateDialog chain.
     */
    public final static int DIALOG_EXIT = 4556;

    private AppLogger logger;

    /**
     * Method that creates a dialog, to confirm the exit from the current activity. It
     * offers 2 buttons : "OK" and "Cancel". If the user presses OK, it will end the
     * current activity.
     *
     * @param activity
     * @return the exit dialog created
     */
    public static Dialog createExitDialog( final Activity activity )
    {
        // Static so that any Activity can build the same confirmation. Cancel dismisses it by
        // DIALOG_EXIT, so the activity must have shown it with showDialog(DIALOG_EXIT).
        Dialog dialogExit = DialogUtils.createDialogFromLayout(
                activity,
                R.layout.yesnochooser,
                R.string.title_exit,
                android.R.drawable.ic_dialog_alert);

        TextView warning = (TextView) dialogExit.findViewById( R.id.message);

        // set TextView of warning
        warning.setText( activity.getResources().getString( R.string.are_you_sure_exit) + "\n"
                + activity.getResources().getString( R.string.if_yes_inputs_lost));

        Button buttonOk = (Button) dialogExit.findViewById( R.id.ok_button);
        // set how I want the "Ok" button to behave
        buttonOk.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                AppLogger.getInstance().logWidgetEventComment(getClass().getName(), AppLogger.LogCategory.GUI,
                        AppLogger.EventType.Click, "yesnochooser", "buttonOk");

                // Only this button finishes the activity, because the back key is intercepted
                // below.
                activity.finish();
            }
        });

        Button buttonCancel = (Button) dialogExit.findViewById( R.id.cancel_button);
        // set behavior of "Cancel" button
        buttonCancel.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                AppLogger.getInstance().logWidgetEventComment(getClass().getName(), AppLogger.LogCategory.GUI,
                        AppLogger.EventType.Click, "yesnochooser", "buttonCancel");

                // dismissDialog only works for a dialog that the activity manages under this id.
                activity.dismissDialog( DIALOG_EXIT);
            }

        });

        return dialogExit;
    }

    /**
     * Method that creates the exit dialog, once the use push Exit, it launches the exit dialog
     *
     */
    @Override
    protected Dialog onCreateDialog( int id, Bundle args )
    {
        switch( id )
        {
        case DIALOG_EXIT:
            // Created once and then reused by the managed dialog mechanism.
            return createExitDialog( BaseExitActivity.this );

        default:
            return super.onCreateDialog(id, args);
        }

    }

    /**
     * Method that personalizes the Exit dialog, once the button return is push, it lauches it
     *
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // if the back button is pushed
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            AppLogger.getInstance().logEvent(TAG, AppLogger.LogCategory.GUI, AppLogger.EventType.BackButton);

            // show a custom exit dialog asking to confirm exit
            showDialog( DIALOG_EXIT);
            // Consuming the back key stops the default finish, so leaving requires confirmation in
            // the dialog.
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

}
