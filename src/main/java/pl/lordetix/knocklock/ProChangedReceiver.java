/*
 * Turns a system package broadcast about the pro package into a local knock-upgraded broadcast for
 * settings running in this process.
 */
package pl.lordetix.knocklock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells open settings that the pro package was added, replaced or removed.
 */
public class ProChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry package:<name>, whose scheme-specific part is the name;
        // broadcasts about other packages are ignored.
        if ("pl.lordetix.knocklock.pro".equals(intent.getData().getSchemeSpecificPart())) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Utils.BROADCAST_KNOCK_UPGRADED));
        }
    }
}
