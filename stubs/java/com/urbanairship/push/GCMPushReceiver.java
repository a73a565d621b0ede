// Stand-in for the push service's SDK, which no registry serves: the receiver of GCM's push
// intents that the app's own receiver extends.
package com.urbanairship.push;

import android.content.BroadcastReceiver;

public abstract class GCMPushReceiver extends BroadcastReceiver {
}
