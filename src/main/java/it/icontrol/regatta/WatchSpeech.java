/*
 * Holds one process-wide TextToSpeech engine for Italian, shared by named holders through acquire
 * and release, and stores the voice setting in the "regatta" preferences. speak gives each
 * utterance an id and holds it until the engine's init callback arrives. Its done callback runs at
 * most once: on completion, on error, on the timeout, or at once when the engine failed. Engine
 * events are posted to the main looper. Status changes are shown as a toast or sent as a
 * package-local WATCH_VOICE_STATUS broadcast.
 */
package it.icontrol.regatta;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The app's one Italian text-to-speech engine, shared by its holders. */
final class WatchSpeech {
    /**
     * A set, so acquiring twice with the same holder name counts once, and one release frees it.
     */
    private static final Set<String> holders = new HashSet<>();
    private static WatchSpeech shared;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextToSpeech tts;
    /**
     * Done callbacks by utterance id; removing the entry on the first finish makes later done,
     * error or timeout events for the same id do nothing.
     */
    private final Map<String, Runnable> callbacks = new HashMap<>();
    // Utterances asked for before the engine finished starting.
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean ready;
    private boolean failed;
    private long nextId;

    private WatchSpeech(Context context) {
        this.context = context;
        tts = new TextToSpeech(context, this::started);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) {}
            public void onDone(String id) { handler.post(() -> finish(id)); }
            public void onError(String id) { handler.post(() -> finish(id)); }
        });
    }

    static WatchSpeech acquire(Context context, String holder) {
        // The application context outlives any one activity or service, so the shared engine does
        // not keep a screen alive.
        if (shared == null) shared = new WatchSpeech(context.getApplicationContext());
        holders.add(holder);
        return shared;
    }

    static void release(String holder) {
        // Releasing an unknown holder does nothing; only the last holder's release stops speech,
        // shuts the engine and clears shared, so the next acquire builds a new engine.
        if (holders.remove(holder) && holders.isEmpty()) {
            shared.cancel();
            shared.tts.shutdown();
            shared = null;
        }
    }

    // The "voice on" setting, off by default.
    static boolean isEnabled(Context c) {
        return c.getSharedPreferences("regatta", Context.MODE_PRIVATE).getBoolean("voice", false);
    }

    static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences("regatta", Context.MODE_PRIVATE).edit().putBoolean("voice", on).apply();
    }

    private void started(int status) {
        // Ready needs both a successful start and an Italian voice; setLanguage returns
        // LANG_AVAILABLE or a higher value when the language is usable, and negative codes when it
        // is missing or unsupported.
        ready = status == TextToSpeech.SUCCESS
                && tts.setLanguage(Locale.ITALIAN) >= TextToSpeech.LANG_AVAILABLE;
        failed = !ready;
        // Runs after ready and failed are set, so each waiting utterance either speaks or finishes
        // at once through finish.
        for (Runnable r : waiting) r.run();
        waiting.clear();
        if (failed) showStatus("Voce non disponibile");
        else sendStatus();
    }

    boolean isReady() { return ready; }

    boolean hasFailed() { return failed; }

    void speak(String text, boolean priority, long timeoutMs, Runnable done) {
        // Ids run "u1", "u2" and so on for each engine, so they never repeat while callbacks can
        // still match them.
        String id = "u" + (++nextId);
        if (done != null) {
            callbacks.put(id, done);
            // The timeout bounds the wait if the engine never reports done or error; whichever
            // comes first runs done, and the rest find no entry.
            handler.postDelayed(() -> finish(id), timeoutMs);
        }
        Runnable say = () -> {
            if (ready) {
                // Priority flushes whatever is queued or speaking; otherwise the text goes after
                // it.
                tts.speak(text, priority ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                        null, id);
            } else {
                finish(id);
            }
        };
        // Before the init callback neither flag is set, so the utterance waits; after a failure it
        // runs now and finishes without sound.
        if (ready || failed) say.run();
        else waiting.add(say);
    }

    private void finish(String id) {
        Runnable done = callbacks.remove(id);
        if (done != null) done.run();
    }

    void cancel() {
        callbacks.clear();
        waiting.clear();
        // Also drops pending timeouts and posted done or error finishes, so no callback from
        // before the cancel runs later.
        handler.removeCallbacksAndMessages(null);
        tts.stop();
    }

    void showStatus(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        sendStatus();
    }

    private void sendStatus() {
        context.sendBroadcast(new Intent("it.icontrol.regatta.WATCH_VOICE_STATUS")
                .setPackage(context.getPackageName()));
    }
}
