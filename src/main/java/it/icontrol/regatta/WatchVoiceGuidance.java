/*
 * Decides which spoken cue, if any, follows from each phone state, keeping just enough memory to
 * avoid repeating itself. next checks in order: stopped, link, GPS, waypoint change, then heading
 * correction, and returns at most one cue. isUsable is a separate gate on version, state name and
 * a sentAt within a minute of now. reset forgets the GPS and waypoint memory, so the next state
 * with GPS announces its waypoint again.
 */
package it.icontrol.regatta;

import org.json.JSONObject;

/** The cue rules: what, if anything, the watch says about the latest navigation state. */
final class WatchVoiceGuidance {
    static final class Cue {
        final String text;
        final boolean priority;

        Cue(String text, boolean priority) { this.text = text; this.priority = priority; }
    }

    private boolean gpsAnnounced;
    /**
     * Null until the first waypoint cue, so the first state with GPS always announces its
     * waypoint.
     */
    private Integer waypoint;
    // Side of the last correction cue since the waypoint cue: 1 starboard, -1 port, 0 none.
    private int side;
    private long degrees;
    private long correctionAt;

    static boolean isUsable(JSONObject state, long now, boolean linkAvailable) {
        // The minute window compares the phone's sentAt with the caller's clock in either
        // direction, so both clocks must roughly agree.
        if (state == null || !linkAvailable || state.optInt("version") != 1) return false;
        String s = state.optString("state");
        return ("recording".equals(s) || "stopped".equals(s))
                && Math.abs(now - state.optLong("sentAt")) <= 60_000L;
    }

    void reset() {
        gpsAnnounced = false;
        waypoint = null;
        side = 0;
    }

    Cue next(JSONObject state, long now, long elapsed, boolean linkAvailable) {
        // Stopped is said even without a link, and every time next sees it.
        if ("stopped".equals(state.optString("state"))) {
            return new Cue("Navigazione terminata", true);
        }
        // Returning here leaves the memory unchanged, so cues resume where they left off when the
        // link returns.
        if (!linkAvailable) return null;
        // Without GPS the other cues would be wrong.
        if (!state.optBoolean("gpsFresh")) {
            if (gpsAnnounced) return null;
            gpsAnnounced = true;
            return new Cue("GPS non disponibile", true);
        }
        // Clearing this lets a later GPS loss be announced again.
        gpsAnnounced = false;
        int index = state.optInt("waypointIndex");
        if (waypoint == null || waypoint != index) {
            waypoint = index;
            side = 0;
            return new Cue("Prossima boa: " + state.optString("waypointName") + ", "
                    + Math.round(state.optDouble("distance", 0)) + " metri", true);
        }
        double correction = state.optDouble("correction", 0);
        // Corrections under 10 degrees either way are silent and leave the last correction's
        // memory as it is.
        if (Math.abs(correction) < 10) return null;
        int s = correction > 0 ? 1 : -1;
        // Rounds to the nearest 5: 12.4 gives 2.48, then 2, then 10; 22 gives 20; 33 gives 6.6,
        // then 7, then 35.
        long n = Math.round(Math.abs(correction) / 5) * 5;
        // A repeat is skipped only when it is on the same side, within 10 degrees of the last
        // spoken value and under 20 s after it. For example, 20 degrees said at 2000 ms is silent
        // at 21 999 but said again at 22 000.
        if (s == side && Math.abs(n - degrees) < 10 && elapsed - correctionAt < 20_000L) {
            return null;
        }
        side = s;
        degrees = n;
        correctionAt = elapsed;
        return new Cue("Correggi a " + (s > 0 ? "dritta" : "sinistra") + " di " + n + " gradi",
                n >= 30);
    }
}
