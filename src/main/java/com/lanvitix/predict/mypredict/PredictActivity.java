/*
 * Base activity that records in the 'UserInfos' preferences whether the app is visible:
 * 'foreground' on every resume and 'background' on every pause. The push receiver reads this
 * 'appState' value to decide whether to open PushDialog at once.
 */
package com.lanvitix.predict.mypredict;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBarActivity;

public class PredictActivity extends ActionBarActivity {

    // OnPause 
    
    @Override
    protected void onPause(){

    	super.onPause();

	    SharedPreferences Mysettings = getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = Mysettings.edit();
	    editor.putString("appState", "background");
	    editor.commit();


    }

    // OnResume 

    @Override
    protected void onResume(){

    	super.onResume();

	    SharedPreferences Mysettings = getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = Mysettings.edit();
	    editor.putString("appState", "foreground");
	    editor.commit();


    }

}
