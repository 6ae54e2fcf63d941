/*
 * Builds the watch's single screen in code and turns its controls and the phone's updates into
 * start requests for WatchVoiceService. The switch writes the voice setting through WatchSpeech,
 * and the two buttons start the service with the test or navigate action. While the screen is
 * resumed, a package-local WATCH_UPDATE broadcast calls follow. follow reads WatchStateStore and
 * starts navigation guidance only when voice is on and the stored state is fresh and recording.
 */
package it.icontrol.regatta;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.json.JSONObject;

/** The watch's start screen: the voice switch, the voice test and the demo. */
public final class WatchActivity extends Activity {
    /**
     * Registered only between onResume and onPause, so updates reach follow only while the screen
     * is in front.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            follow();
        }
    };
    private WatchStateStore store;
    private LinearLayout root;

    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new WatchStateStore(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Switch voice = new Switch(this);
        voice.setText("Guida vocale");
        voice.setChecked(WatchSpeech.isEnabled(this));
        // The change is stored at once; the mute test expects a service that is already speaking
        // to stop within a second of the switch being turned off.
        voice.setOnCheckedChangeListener((v, on) -> WatchSpeech.setEnabled(this, on));
        root.addView(voice);
        button("Prova voce", v -> startForegroundService(voice(WatchVoiceService.ACTION_TEST)));
        // The demo runs from the watch alone; demoStart gives it a starting point on the
        // elapsedRealtime clock, which keeps counting through sleep and is not moved by wall-clock
        // changes.
        button("Demo", v -> startForegroundService(voice(WatchVoiceService.ACTION_NAVIGATE)
                .putExtra("localDemo", true)
                .putExtra("demoStart", SystemClock.elapsedRealtime())));
        setContentView(root);
        // API 33 and later hide the notification and its mute action without this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // No result is handled here, so the screen works the same whether or not the
            // permission is granted.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    private void button(String text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(click);
        root.addView(b);
    }

    private Intent voice(String action) {
        return new Intent(this, WatchVoiceService.class).setAction(action);
    }

    protected void onResume() {
        super.onResume();
        // The flag counts from API 33 on; the broadcast stays in this package.
        registerReceiver(updates, new IntentFilter("it.icontrol.regatta.WATCH_UPDATE"),
                Context.RECEIVER_NOT_EXPORTED);
        // Catches up on a state that arrived while the screen was paused, since the receiver was
        // not registered then.
        follow();
    }

    protected void onPause() {
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(updates);
        super.onPause();
    }

    // A fresh recording state from the phone starts, or keeps, the spoken guidance of its session.
    private void follow() {
        JSONObject state = store.read();
        if (WatchSpeech.isEnabled(this) && store.isFresh(state)
                && "recording".equals(state.optString("state"))) {
            // follow runs on every update, so this start can be asked for many times with the same
            // session id while the state stays recording.
            startForegroundService(voice(WatchVoiceService.ACTION_NAVIGATE)
                    .putExtra("sessionKey", state.optString("sessionId")));
        }
    }
}
