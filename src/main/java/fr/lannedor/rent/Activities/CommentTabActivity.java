/*
 * Lets the user write a pickup comment and a return comment on the contract held by the
 * application object. Only one of the two fields is editable, chosen by whether the app is in
 * return mode. Text is saved to the contract on pause and reloaded from it on resume, so the
 * contract is the state that outlives the tab.
 */
package fr.lannedor.rent.Activities;

import android.os.Bundle;
import android.widget.EditText;

import fr.lannedor.rent.MainApplication;
import fr.lannedor.rent.R;
import fr.lannedor.rent.Log.AppLogger;
import fr.lannedor.rent.Log.AppLogger.DisplayType;
import fr.lannedor.rent.Log.AppLogger.LogCategory;

public class CommentTabActivity extends BaseExitActivity {
	private static final String TAG = CommentTabActivity.class.getName(); 
	private AppLogger logger;


	private MainApplication app;
	private EditText firstField;
	private EditText secondField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comments);
		
		logger=AppLogger.getInstance();
		app = (MainApplication) getApplicationContext();
		
		firstField = (EditText) this.findViewById(R.id.editText1);
		secondField = (EditText) this.findViewById(R.id.editText2);
		
				
	    // pickup/return
	    if (app.isReturning()) {
	    	// While returning, the pickup comment is shown but locked, so only the return comment
	    	// can be edited.
	    	firstField.setEnabled(false);
	    	firstField.setClickable(false);
	    	firstField.setFocusable(false);
	    	
	    } else {
	    	// At pickup the return comment field is locked instead.
	    	secondField.setEnabled(false);
	    	secondField.setClickable(false);
	    	secondField.setFocusable(false);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(app.isReturning()) {
			// Only the editable field is saved, trimmed, so the locked field can never overwrite
			// the other comment.
			String text = secondField.getText().toString().trim();
			app.getContract().setReturnComment(text);			
		} else {
			String text = firstField.getText().toString().trim();
			app.getContract().setComment(text);			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(logger ==null){
            logger =AppLogger.getInstance();
    	}
    	logger.logDisplay(TAG, LogCategory.Display, DisplayType.Layout, "comments");
		// Both fields are refilled on every resume; a null comment leaves that field's current
		// text as it is.
		if (app.getContract().getComment() != null)
		    firstField.setText(app.getContract().getComment());
		if (app.getContract().getReturnComment() != null)
		    secondField.setText(app.getContract().getReturnComment());
	}
	
}
