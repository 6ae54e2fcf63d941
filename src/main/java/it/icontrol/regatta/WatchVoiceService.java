/*
 * Runs a foreground service on the watch that speaks navigation cues during an active session, or
 * a single test phrase. Start intents choose test, navigate or mute. A one-second tick on the main
 * looper reads the shared state or builds a demo state, checks the phone link through the Wearable
 * node client, and asks WatchVoiceGuidance for the next cue. Update broadcasts force an immediate
 * tick. speechGeneration is bumped whenever earlier speech must be ignored, and completion
 * callbacks compare the value they captured before acting.
 */
package it.icontrol.regatta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.wearable.Wearable;

import org.json.JSONObject;

public final class WatchVoiceService extends Service {
    static final String ACTION_NAVIGATE =
            "it.icontrol.regatta.WATCH_VOICE_NAVIGATE";
    static final String ACTION_TEST =
            "it.icontrol.regatta.WATCH_VOICE_TEST";
    private static final String ACTION_MUTE =
            "it.icontrol.regatta.WATCH_VOICE_MUTE";
    private static final String CHANNEL = "watch_navigation_voice";
    /**
     * Serves as the notification id and, with NOTIFICATION + 1, as the two PendingIntent request
     * codes, so the open and mute intents stay distinct.
     */
    private static final int NOTIFICATION = 72;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WatchVoiceGuidance guidance = new WatchVoiceGuidance();
    /**
     * Any WATCH_UPDATE or WATCH_VOICE_STATUS broadcast triggers a tick at once instead of waiting
     * up to a second.
     */
    private final BroadcastReceiver updates =
            new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    scheduleNow();
                }
            };

    private WatchStateStore store;
    private WatchSpeech speech;
    private boolean registered;
    private boolean navigating;
    private boolean test;
    private boolean terminal;
    private boolean connected;
    /**
     * Set once any node query has answered, whether it succeeded or failed.
     */
    private boolean haveNodeResult;
    private boolean destroyed;
    private boolean localDemo;
    private long createdAt;
    private long localDemoStart;
    /**
     * Time of the last node answer, used for the 15 s staleness limit on the link.
     */
    private long nodesReceivedAt;
    /**
     * Time of the last node request. It is set when the request is sent, so the tick does not fire
     * another query within 5 s while one is still pending.
     */
    private long lastNodesAt;
    // Bumped to invalidate completion callbacks of earlier utterances.
    private long speechGeneration;
    private String requestKey = "";
    private final Runnable tick = new Runnable() {
        // Stops the service if voice has been switched off, except while the test phrase plays.
        // While navigating on a real link it re-queries nodes every 5 s. It skips guidance during
        // a test and then reposts itself one second later. scheduleNow removes pending copies
        // first, so only one chain runs.
        public void run() {
            if (destroyed) return;
            if (!test && !WatchSpeech.isEnabled(WatchVoiceService.this)) {
                stopSelf();
                return;
            }
            if (navigating && !localDemo
                    && SystemClock.elapsedRealtime() - lastNodesAt >= 5000L) {
                refreshNodes();
            }
            if (!test) updateGuidance();
            handler.postDelayed(this, 1000L);
        }
    };

    public void onCreate() {
        super.onCreate();
        createdAt = SystemClock.elapsedRealtime();
        store = new WatchStateStore(this);
        speech = WatchSpeech.acquire(this, "voice-service");
        NotificationManager nm =
                getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Guida vocale Regatta",
                    NotificationManager.IMPORTANCE_LOW));
        }
        IntentFilter f = new IntentFilter("it.icontrol.regatta.WATCH_UPDATE");
        f.addAction("it.icontrol.regatta.WATCH_VOICE_STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updates, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updates, f);
        }
        registered = true;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction may itself be null. The equals checks below handle that, so an unknown or
        // missing action ends the service.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_MUTE.equals(action)) {
            WatchSpeech.setEnabled(this, false);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!ACTION_TEST.equals(action) && !ACTION_NAVIGATE.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // If the system refuses foreground start with a RuntimeException, the user sees a status
        // message and the service stops without speaking.
        try {
            startForeground(NOTIFICATION, notification(ACTION_TEST.equals(action)),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (RuntimeException e) {
            speech.showStatus("Voce non avviata: riapri Regatta");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_TEST.equals(action)) {
            test = true;
            terminal = false;
            // The captured generation makes this callback a no-op if a navigate request or
            // onDestroy bumped the counter meanwhile. After the test phrase the service stops,
            // unless navigation is running, in which case guidance resumes at once.
            final long generation = ++speechGeneration;
            speech.speak("Regatta. Correggi a dritta di venti gradi. " +
                            "Voce dell'orologio attiva.",
                    true, 25_000L, () -> {
                        if (destroyed || generation != speechGeneration) return;
                        test = false;
                        if (!navigating) stopSelf();
                        else scheduleNow();
                    });
        } else {
            if (!WatchSpeech.isEnabled(this)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            boolean nextDemo = intent.getBooleanExtra("localDemo", false);
            long nextDemoStart = intent.getLongExtra("demoStart",
                    SystemClock.elapsedRealtime());
            String nextKey = intent.getStringExtra("sessionKey");
            if (nextKey == null) nextKey = "";
            // Speech and guidance history are reset only when the request really changes:
            // navigation was not yet running, the session key differs, demo and real mode switch,
            // or a demo has a new start time. Two intents with sessionKey "a" and localDemo false
            // keep the guidance state intact.
            if (!navigating || !nextKey.equals(requestKey)
                    || nextDemo != localDemo
                    || (nextDemo && nextDemoStart != localDemoStart)) {
                speechGeneration++;
                test = false;
                speech.cancel();
                guidance.reset();
                terminal = false;
            }
            requestKey = nextKey;
            navigating = true;
            localDemo = nextDemo;
            localDemoStart = nextDemoStart;
            // A real session queries nodes at once, so the first guidance check does not have to
            // wait out the five-second grace period.
            if (!localDemo) refreshNodes();
        }
        scheduleNow();
        return START_NOT_STICKY;
    }

    private Notification notification(boolean isTest) {
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
                new Intent(this, WatchActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        // The mute action returns to this service with ACTION_MUTE, which turns voice off and
        // stops it.
        PendingIntent mute = PendingIntent.getService(this, NOTIFICATION + 1,
                new Intent(this, WatchVoiceService.class).setAction(ACTION_MUTE),
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_sail)
                .setContentTitle(isTest ? "Regatta · prova voce" : "Regatta · voce dell'orologio")
                .setContentText(isTest ? "Controlla il volume multimediale" : "Indicazioni attive durante la navigazione")
                .setContentIntent(open).setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(true).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null,
                        "Disattiva voce", mute).build())
                .build();
    }

    private void scheduleNow() {
        if (destroyed) return;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void refreshNodes() {
        lastNodesAt = SystemClock.elapsedRealtime();
        // Success and failure both record a result. A failure counts as disconnected, so the link
        // is then reported as unavailable rather than unknown.
        Wearable.getNodeClient(this).getConnectedNodes()
                .addOnSuccessListener(nodes -> {
                    if (destroyed) return;
                    connected = !nodes.isEmpty();
                    haveNodeResult = true;
                    nodesReceivedAt = SystemClock.elapsedRealtime();
                    if (!test) scheduleNow();
                })
                .addOnFailureListener(e -> {
                    if (destroyed) return;
                    connected = false;
                    haveNodeResult = true;
                    nodesReceivedAt = SystemClock.elapsedRealtime();
                    if (!test) scheduleNow();
                });
    }

    private void updateGuidance() {
        if (!navigating) return;
        // For the first 5 s after creation on a real link, the check waits for a node answer
        // instead of treating the missing result as no link.
        if (!localDemo && !haveNodeResult
                && SystemClock.elapsedRealtime() - createdAt < 5000L) return;
        JSONObject state = localDemo ? localDemoState(localDemoStart)
                : store.read();
        // The link counts only if the last answer listed a node and is at most 15 s old. An answer
        // from 16 s ago makes linkAvailable false.
        boolean linkAvailable = localDemo ||
                (connected && SystemClock.elapsedRealtime() - nodesReceivedAt <= 15_000L);
        // Unusable or stale state cancels any speech and ends the service.
        if (!WatchVoiceGuidance.isUsable(state, System.currentTimeMillis(), linkAvailable)
                || !(localDemo || store.isFresh(state))) {
            speech.cancel();
            stopSelf();
            return;
        }
        boolean stopped = "stopped".equals(state.optString("state"));
        // Once the stopped state has been handled, later ticks do nothing more.
        if (terminal) return;
        if (speech.hasFailed()) {
            stopSelf();
            return;
        }
        // The speech engine may still be starting. The next tick retries one second later.
        if (!speech.isReady()) return;
        WatchVoiceGuidance.Cue cue = guidance.next(state,
                System.currentTimeMillis(), SystemClock.elapsedRealtime(), linkAvailable);
        // The final cue is spoken with priority, and the service stops when it completes. The
        // generation guard drops this stop if a newer request arrived meanwhile.
        if (stopped) {
            terminal = true;
            final long generation = ++speechGeneration;
            if (cue != null) {
                speech.speak(cue.text, true, 15_000L, () -> {
                    if (!destroyed && generation == speechGeneration) stopSelf();
                });
            } else {
                speech.cancel();
                stopSelf();
            }
        } else if (cue != null) {
            // Ordinary cues carry no completion callback, so the service keeps running after them.
            speech.speak(cue.text, cue.priority, 15_000L, null);
        }
    }

    /**
     * Builds a synthetic recording state from elapsed time. correction is sin(elapsed/14000)·48,
     * swinging within ±48 degrees about every 88 s. bearing is 293 plus correction, wrapped into
     * 0–360, so at elapsed 0 the bearing is 293. distance drops by one every 500 ms from 260 to 21
     * and restarts every 120 s. sequence is elapsed clamped at zero, so it rises on each call.
     */
    static JSONObject localDemoState(long demoStart) {
        long elapsed = SystemClock.elapsedRealtime() - demoStart;
        double correction = Math.sin(elapsed / 14_000.0) * 48.0;
        try {
            return new JSONObject().put("version", 1)
                    .put("sentAt", System.currentTimeMillis())
                    .put("sequence", Math.max(0L, elapsed))
                    .put("state", "recording").put("mode", "demo")
                    .put("sessionId", "local-watch-demo")
                    .put("heading", 293)
                    .put("bearing", (293.0 + correction + 360.0) % 360.0)
                    .put("correction", correction)
                    .put("distance", Math.max(18L,
                            260L - (elapsed / 500L) % 240L))
                    .put("speedKnots", 6.3).put("waypointIndex", 1)
                    .put("waypointCount", 6).put("waypointName", "Boa al largo")
                    .put("instruction", "Prova grafica")
                    .put("gpsFresh", true);
        } catch (Exception e) {
            // The caller passes null to isUsable, which decides whether guidance stops.
            return null;
        }
    }

    public void onDestroy() {
        // destroyed and the bumped generation make node listeners, ticks and speech callbacks that
        // arrive later do nothing.
        destroyed = true;
        speechGeneration++;
        navigating = false;
        handler.removeCallbacksAndMessages(null);
        if (registered) unregisterReceiver(updates);
        if (speech != null) speech.cancel();
        // Releases the speech reference under the same tag used in acquire.
        WatchSpeech.release("voice-service");
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service runs only through start intents.
     */
    public IBinder onBind(Intent intent) { return null; }
}
