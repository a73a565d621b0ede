package com.lanvitix.predict.mypredict;

import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.GCMPushReceiver;

public class PredictGcmListenerService extends GCMPushReceiver {

    @Override
    public void onReceive(Context context, Intent intent){

        System.out.println("---------- GCM INTENT RECIEVER: OnRecieve" );

    }
}
