/*
 * Keeps the latest phone state as raw JSON in the shared "regatta" preferences, stamped with the
 * watch's own wall-clock time at write. read returns it as a JSONObject with receivedAt added, or
 * null. isFresh accepts it for ten seconds after arrival, so a state the phone stopped sending
 * soon stops driving guidance.
 */
package it.icontrol.regatta;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Keeps the last navigation state sent by the phone, with the watch's time of its arrival. */
final class WatchStateStore {
    private static final String STATE = "state";
    private static final String RECEIVED = "receivedAt";
    private final SharedPreferences prefs;

    WatchStateStore(Context context) {
        prefs = context.getSharedPreferences("regatta", Context.MODE_PRIVATE);
    }

    void write(String json) {
        prefs.edit().putString(STATE, json)
                .putLong(RECEIVED, System.currentTimeMillis()).apply();
    }

    JSONObject read() {
        try {
            // With no stored state, parsing fails and the catch returns null.
            return new JSONObject(prefs.getString(STATE, ""))
                    .put(RECEIVED, prefs.getLong(RECEIVED, 0L));
        } catch (Exception e) {
            // No state yet, or one that does not parse.
            return null;
        }
    }

    boolean isFresh(JSONObject state) {
        if (state == null) return false;
        // Arrival at 1000 ms and now at 11 000 gives an age of 10 000, still fresh; at 11 001 it
        // is stale. A negative age, after the clock was set back, is stale too.
        long age = System.currentTimeMillis() - state.optLong(RECEIVED);
        return age >= 0 && age <= 10_000L;
    }
}
