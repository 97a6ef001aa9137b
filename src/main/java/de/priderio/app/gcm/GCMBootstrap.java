package de.priderio.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Nimmt Broadcasts entgegen, verarbeitet sie aber nicht weiter.
 */
public class GCMBootstrap extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Absichtlich leer: eingehende Intents werden verworfen
    }
}
