/*
 * Runs the watch code under Robolectric. Cue rules and state checks are tested directly. The voice
 * service is tested end to end through the real screen, the real listener and a shadow
 * TextToSpeech whose init callback each test fires by hand. Tests start the service from the
 * intent that was queued, drive the main looper with idle so timeouts and posted callbacks run,
 * and read spoken text, toasts and notifications from the shadows. releaseSpeech frees the shared
 * engine after each test, so the next test gets a new engine and a new init.
 */
package it.icontrol.regatta;

import static android.speech.tts.TextToSpeech.ERROR;
import static android.speech.tts.TextToSpeech.SUCCESS;
import static it.icontrol.regatta.WatchVoiceGuidance.isUsable;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.*;
import com.google.android.gms.wearable.*;

import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WatchVoiceServiceTest {
    /** Plays the paired phone: one connected node. */
    @Implements(Wearable.class)
    public static class PhoneShadow {
        @Implementation
        public static NodeClient getNodeClient(Context c) {
            // getConnectedNodes answers a list of one null node, so a caller sees one connected
            // node without a device; the other queries return null.
            return new NodeClient(c, new GoogleApi.Settings.Builder().build()) {
                public Task<List<Node>> getConnectedNodes() {
                    return Tasks.forResult(Collections.singletonList(null));
                }
                public Task<Node> getLocalNode() { return null; }
                public Task<String> getNodeId(String id) { return null; }
                public Task<String> getCompanionPackageForNode(String id) { return null; }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent navigate = new Intent(app, WatchVoiceService.class)
            .setAction(WatchVoiceService.ACTION_NAVIGATE);
    private ServiceController<WatchVoiceService> s;

    @After
    public void releaseSpeech() {
        // Frees the engine under the holder name the tests expect the service to use, so an engine
        // left ready by one test does not carry into the next.
        WatchSpeech.release("voice-service");
    }

    // WatchActivity's controls: 0 the switch, 1 "Prova voce", 2 "Demo".
    private static ViewGroup screen() {
        WatchActivity a = Robolectric.buildActivity(WatchActivity.class).setup().get();
        // The activity's root LinearLayout is the first child of the content frame.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Starts the service as the last startForegroundService asked.
    private void start(Intent intent) {
        // Destroying the earlier instance first keeps one service alive across restarts within a
        // test.
        if (s != null) s.destroy();
        // With null, the intent is the one the screen last queued, so its extras are tested as the
        // screen builds them.
        s = Robolectric.buildService(WatchVoiceService.class,
                intent == null ? shadowOf(app).getNextStartedService() : intent)
                .create().startCommand(0, 1);
    }

    private static ShadowTextToSpeech engine(int status) {
        // Makes the shadow engine accept Italian, which started needs before it sets ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Firing init by hand moves WatchSpeech from waiting to ready or failed; idle(0) then runs
        // whatever that posted.
        tts.getOnInitListener().onInit(status);
        idle(0);
        return tts;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private boolean stopped() {
        return shadowOf(s.get()).isStoppedBySelf();
    }

    private static JSONObject state(int waypoint, double correction, boolean gps) throws Exception {
        // sentAt is the current time, so a state sent at once passes both isUsable's minute window
        // and the store's ten-second window.
        return new JSONObject().put("version", 1).put("sentAt", System.currentTimeMillis())
                .put("state", "recording").put("correction", correction)
                .put("distance", 119.6).put("waypointIndex", waypoint)
                .put("waypointName", "Boa " + waypoint).put("gpsFresh", gps);
    }

    // The paired phone's message, through the app's listener.
    private static void send(JSONObject state) {
        // getBytes uses the default charset, UTF-8 on Android, which matches the listener's
        // decoding.
        byte[] data = state.toString().getBytes();
        Robolectric.buildService(WatchStateListener.class).create().get()
                .onMessageReceived(new MessageEvent() {
                    public int getRequestId() { return 1; }
                    public String getPath() { return "/regatta/state"; }
                    public byte[] getData() { return data; }
                    public String getSourceNodeId() { return "phone"; }
                });
    }

    @Test
    public void listenerStoresTheStateAndWakesTheVoice() throws Exception {
        WatchStateStore store = new WatchStateStore(app);
        // The store starts empty, so read returns null.
        assertNull(store.read());
        send(state(2, 0, true));
        assertEquals("it.icontrol.regatta.WATCH_UPDATE",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        JSONObject read = store.read();
        assertTrue(store.isFresh(read) && read.getInt("waypointIndex") == 2);
        long now = System.currentTimeMillis();
        // 10.5 s old is just past the ten-second limit, and one second ahead gives a negative age;
        // put changes read in place, so each check sees its own stamp.
        assertFalse(store.isFresh(read.put("receivedAt", now - 10_500L))
                || store.isFresh(read.put("receivedAt", now + 1000L)));
    }

    @Test
    public void usableStates() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject ok = state(1, 0, true);
        assertTrue(isUsable(ok, now, true)
                && isUsable(state(1, 0, true).put("state", "stopped"), now, true));
        // Each case fails on one condition: null, no link, an unknown state name, sentAt more than
        // a minute on either side, and version 2.
        assertFalse(isUsable(null, now, true) || isUsable(ok, now, false)
                || isUsable(state(1, 0, true).put("state", "paused"), now, true)
                || isUsable(ok, now + 60_001L, true) || isUsable(ok, now - 60_001L, true)
                || isUsable(ok.put("version", 2), now, true));
    }

    // The cue's text, with "!" before it when it has priority.
    private static String say(WatchVoiceGuidance g, int waypoint, double correction, boolean gps,
            long elapsed) throws Exception {
        WatchVoiceGuidance.Cue cue = g.next(state(waypoint, correction, gps),
                System.currentTimeMillis(), elapsed, true);
        return cue == null ? null : (cue.priority ? "!" : "") + cue.text;
    }

    @Test
    public void cueRules() throws Exception {
        WatchVoiceGuidance g = new WatchVoiceGuidance();
        // No link and not stopped gives no cue and changes no memory, so the GPS cue below still
        // comes.
        assertNull(g.next(state(1, 25, true), 0, 0, false));
        assertEquals("!GPS non disponibile", say(g, 1, 25, false, 0));
        // GPS loss is said once until GPS returns.
        assertNull(say(g, 1, 25, false, 0));
        // 119.6 metres rounds to 120.
        assertEquals("!Prossima boa: Boa 1, 120 metri", say(g, 1, 25, true, 0));
        // -12.4 rounds to 10 degrees to port, below 30, so it has no priority.
        assertEquals("Correggi a sinistra di 10 gradi", say(g, 1, -12.4, true, 0));
        // Same side, but 10 degrees from the last value, so the repeat limit does not hold it
        // back.
        assertEquals("Correggi a sinistra di 20 gradi", say(g, 1, -22, true, 2000));
        // 19 999 ms after the last 20-degree cue, still inside the 20-second window.
        assertNull(say(g, 1, -22, true, 21_999));
        assertEquals("Correggi a sinistra di 20 gradi", say(g, 1, -22, true, 22_000));
        // The side changes, so 35 is said at once, with priority since it is at least 30.
        assertEquals("!Correggi a dritta di 35 gradi", say(g, 1, 33, true, 22_000));
        assertNull(say(g, 1, 9.9, true, 50_000));
        // A new waypoint is announced before any correction.
        assertEquals("!Prossima boa: Boa 2, 120 metri", say(g, 2, 33, true, 50_000));
        g.reset();
        // After reset, the same waypoint counts as new.
        assertEquals("!Prossima boa: Boa 2, 120 metri", say(g, 2, 33, true, 50_000));
        // The waypoint cue set side to 0, so the same 35 degrees counts as new even within 20 s of
        // the last one.
        assertEquals("!Correggi a dritta di 35 gradi", say(g, 2, 33, true, 50_000));
        assertEquals("Navigazione terminata",
                g.next(state(2, 0, true).put("state", "stopped"), 0, 0, false).text);
    }

    @Test
    public void voiceTest() {
        screen().getChildAt(1).performClick();
        start(null);
        assertEquals("Regatta · prova voce", shadowOf(s.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // Until the engine starts, the service keeps running.
        assertFalse(stopped());
        assertEquals(List.of("Regatta. Correggi a dritta di venti gradi. Voce dell'orologio attiva."),
                engine(SUCCESS).getSpokenTextList());
        assertTrue(stopped());
    }

    @Test
    @Config(shadows = PhoneShadow.class)
    public void phoneGuidance() throws Exception {
        WatchSpeech.setEnabled(app, true);
        // The state is stored before the screen opens, so follow in onResume starts guidance with
        // no broadcast.
        send(state(1, 25, true));
        screen();
        start(null);
        ShadowTextToSpeech tts = engine(SUCCESS);
        // After one second the test expects the waypoint cue and then the 25-degree correction,
        // the order in which next gives them.
        idle(1);
        assertEquals(List.of("Prossima boa: Boa 1, 120 metri", "Correggi a dritta di 25 gradi"),
                tts.getSpokenTextList());
        // The stopped state reaches the running service through the WATCH_UPDATE broadcast; its
        // final cue is followed by the service stopping.
        send(state(1, 25, true).put("state", "stopped"));
        idle(0);
        assertEquals("Navigazione terminata", tts.getLastSpokenText());
        assertTrue(stopped());
    }

    @Test
    public void demo() {
        WatchSpeech.setEnabled(app, true);
        screen().getChildAt(2).performClick();
        start(null);
        ShadowTextToSpeech tts = engine(SUCCESS);
        // Five seconds of demo time give the waypoint cue and one correction.
        idle(5);
        assertEquals(List.of("Prossima boa: Boa al largo, 260 metri",
                "Correggi a dritta di 10 gradi"), tts.getSpokenTextList());
    }

    @Test
    public void mute() {
        WatchSpeech.setEnabled(app, true);
        ViewGroup screen = screen();
        screen.getChildAt(2).performClick();
        start(null);
        engine(SUCCESS);
        // Clicking the switch turns the voice off; the service is still running right after.
        screen.getChildAt(0).performClick();
        assertFalse(WatchSpeech.isEnabled(app) || stopped());
        idle(1);
        // The test expects the service to stop within a second of the setting going off.
        assertTrue(stopped());

        WatchSpeech.setEnabled(app, true);
        screen.getChildAt(2).performClick();
        start(null);
        // The first action on the foreground notification is the mute action; its saved intent is
        // delivered as a second start command.
        Notification.Action off = shadowOf(s.get()).getLastForegroundNotification().actions[0];
        s.withIntent(shadowOf(off.actionIntent).getSavedIntent()).startCommand(0, 2);
        // Muting from the notification also clears the setting, not only the running guidance.
        assertFalse(WatchSpeech.isEnabled(app));
        assertTrue(stopped());
    }

    @Test
    public void errorPaths() throws Exception {
        // With voice off by default, a navigate start stops at once, and so does an unknown
        // action.
        start(navigate);
        assertTrue(stopped());
        start(new Intent(navigate).setAction("other"));
        assertTrue(stopped());

        WatchSpeech.setEnabled(app, true);
        start(new Intent(navigate).putExtra("localDemo", true));
        // An engine that fails to start shows the toast from started and stops the service.
        engine(ERROR);
        assertEquals("Voce non disponibile", ShadowToast.getTextOfLatestToast());
        assertTrue(stopped());

        // No phone: the real node query fails.
        send(state(1, 25, true));
        start(navigate);
        ShadowTextToSpeech tts = engine(SUCCESS);
        // Gives the node query up to about two seconds, draining the main looper every 10 ms,
        // until the service stops.
        for (int i = 0; i < 200 && !stopped(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(stopped() && tts.getSpokenTextList().isEmpty());
    }
}
