package com.lanvitix.predict.mypredict;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.urbanairship.push.GCMPushReceiver;

public class PredictGcmListenerService extends GCMPushReceiver {

    @Override
    public void onReceive(Context context, Intent intent){

        System.out.println("---------- GCM INTENT RECIEVER: OnRecieve" );

        // L'alerte est gardée : PushDialog la montre si l'application est au premier plan, sinon Main à sa prochaine ouverture
        SharedPreferences Mysettings = context.getSharedPreferences("UserInfos", Context.MODE_PRIVATE);
        Mysettings.edit().putString("pushMessage", intent.getStringExtra("com.urbanairship.push.ALERT")).commit();
        if (Mysettings.getString("appState", "background").equals("foreground")) {
            context.startActivity(new Intent(context, PushDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
