/*
 * Stores each message the phone sends as a UTF-8 JSON string in WatchStateStore, then broadcasts
 * WATCH_UPDATE inside the package so that the open screen and the voice service read it. The path
 * is not checked here, so any message reaching this service is stored.
 */
package it.icontrol.regatta;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;

/** Receives the navigation state that the phone sends on /regatta/state. */
public final class WatchStateListener extends WearableListenerService {
    public void onMessageReceived(MessageEvent event) {
        // apply updates the in-memory preferences at once, so receivers woken by the broadcast
        // below already read the new state.
        new WatchStateStore(this).write(new String(event.getData(), StandardCharsets.UTF_8));
        // The voice service and the open screen react at once.
        sendBroadcast(new Intent("it.icontrol.regatta.WATCH_UPDATE").setPackage(getPackageName()));
    }
}
