/*
 * Titleless activity, shown as a dialog, that displays the push alert text saved under
 * 'pushMessage' and closes when OK is pressed.
 */
package com.lanvitix.predict.mypredict;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PushDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_push);

		System.out.println("ON CREATE DIALOG ");

        SharedPreferences Mysettings = getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
        // If no message is stored, the default 'vide' is displayed as is.
        String pushMessage = Mysettings.getString("pushMessage","vide");

        TextView alertText=(TextView) this.findViewById(R.id.alertText);
        alertText.setText(pushMessage);

        System.out.println("MAIN push message="+pushMessage);

        Button bt_push_ok = (Button) findViewById(R.id.bt_push_ok); 
		bt_push_ok.setOnClickListener(new View.OnClickListener() { 
		    public void onClick(View v) { 
		        finish();
		    } 
		});
                    
		// The stored message is reset to 'vide' as soon as it has been read, so the same alert is
		// not read again from the preferences.
		SharedPreferences.Editor editor = Mysettings.edit();
        editor.putString("pushMessage","vide");

        editor.commit();


	}


}
