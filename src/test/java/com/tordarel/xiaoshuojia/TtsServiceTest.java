/*
 * Tests the read-aloud service under Robolectric by playing both the reading screen and the
 * system. command writes chapter JSON and start positions into the service's preferences, send
 * delivers intents with rising start ids, press fires a notification button's own PendingIntent,
 * and idle advances the main looper so gaps, callbacks and timers run. Results are read from the
 * shadow engine's spoken list and params, from keys the service writes back (playing, seg, total,
 * end, err, skip flags), and from the foreground notification and shadow AudioManager. setUp
 * creates a fresh service per test, and most tests must report init SUCCESS before speaking can
 * happen.
 */
package com.tordarel.xiaoshuojia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {
    private Context app;
    private SharedPreferences prefs;
    private ServiceController<TtsService> controller;
    private TextToSpeech tts;
    /**
     * send pre-increments, so the first command carries start id 1.
     */
    private int startId = 0;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(TtsService.PREFS, Context.MODE_PRIVATE);
        controller = Robolectric.buildService(TtsService.class).create();
        // Must follow create, because the shadow hands back the last engine constructed.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private void init(int status) {
        shadowOf(tts).getOnInitListener().onInit(status);
    }

    /** Writes the command as the reading screen does: segments are "text|pa" or "text|pa|pi|ra|ve". */
    private void command(int chapter, int start, String... segs) {
        // Example: "二|0|0.1|0.1" becomes {"t":"二","pa":0,"pi":0.1,"ra":0.1}; pa, pi and ra are
        // written unquoted as numbers, while t and ve are quoted strings.
        StringBuilder json = new StringBuilder("[");
        for (String s : segs) {
            // The -1 limit keeps empty fields, so "|120" yields an empty text rather than a
            // one-element array.
            String[] f = s.split("\\|", -1);
            // json holds only "[" until the first object is added, so a comma goes before the
            // second and later objects only.
            if (json.length() > 1) json.append(',');
            json.append("{\"t\":\"").append(f[0]).append("\",\"pa\":").append(f[1]);
            if (f.length > 2) json.append(",\"pi\":").append(f[2]).append(",\"ra\":").append(f[3]);
            if (f.length > 4) json.append(",\"ve\":\"").append(f[4]).append('"');
            json.append('}');
        }
        // cmdRate and cmdTitle are left untouched; tests that need them write those keys
        // themselves.
        prefs.edit().putString("cmdJson", json.append(']').toString()).putInt("cmdStart", start)
            .putInt("cmdChapter", chapter).apply();
    }

    private void send(String action) {
        send(new Intent(app, TtsService.class).setAction(action));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Presses the notification button with this title by delivering its own PendingIntent. */
    private void press(String title) {
        // The button's saved intent goes through send, so a press takes the same path as an action
        // intent.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10086);
        for (Notification.Action a : n.actions) {
            if (a.title.equals(title)) { send(shadowOf(a.actionIntent).getSavedIntent()); return; }
        }
        throw new AssertionError("no button " + title);
    }

    /** Ten segments named prefix0..prefix9, each followed by the longest gap. */
    private static String[] tens(String prefix) {
        String[] segs = new String[10];
        // 320 is the largest gap; the first test shows a pa of 1000 held down to it.
        for (int i = 0; i < 10; i++) segs[i] = prefix + i + "|320";
        return segs;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    private String lastSpoken() {
        return shadowOf(tts).getLastSpokenText();
    }

    private boolean playing() {
        return prefs.getBoolean("playing", false);
    }

    @Test public void startReadsChapterInOrderWithClampedParamsAndGaps() throws Exception {
        // The manifest must declare mediaPlayback as the service's foreground type, or this lookup
        // fails the test.
        ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, TtsService.class), 0);
        assertEquals("com.tordarel.xiaoshuojia", app.getPackageName());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, info.getForegroundServiceType());
        init(TextToSpeech.SUCCESS);
        String first = "字".repeat(45);
        // The empty "|120" segment is dropped, so total is 4 and start 1 lands on the 45-character
        // segment. Params are read as ×100 ints: pitch 3 is capped at 200, rate 2×1.5=3 is capped
        // at 250. For 二, pitch 0.1 rises to 50 and 0.1×1.5 rises to 30; for 三, 1 and 1.5 give 100
        // and 150.
        command(3, 1, "零|120", "|120", first + "|1000|3|2", "二|0|0.1|0.1", "三|120|1|1");
        prefs.edit().putFloat("cmdRate", 1.5f).putString("cmdTitle", "第三章").apply();
        send(TtsService.ACTION_START);

        assertEquals(List.of(first), spoken());
        assertEquals(200, ShadowTextToSpeech.getLastParams().getInt("pitch"));
        assertEquals(250, ShadowTextToSpeech.getLastParams().getInt("rate"));
        assertEquals(4, prefs.getInt("total", 0));
        assertEquals(prefs.getString("cmdJson", "").length(), prefs.getInt("jsonLen", 0));
        assertEquals("", prefs.getString("err", null));
        assertEquals("第三章", prefs.getString("title", null));
        assertEquals(3, prefs.getInt("chapter", 0));
        assertEquals(0, prefs.getInt("baseSeg", -1));
        assertTrue(prefs.getLong("ts", 0) > 0);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(10086, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("yini_tts", n.getChannelId());
        assertEquals("第三章", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text keeps 40 of the segment's 45 characters.
        assertEquals("字".repeat(40), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("暂停", n.actions[1].title);

        idle(50);                                   // onDone, then the gap: pa 1000 is held to 320
        assertEquals(2, prefs.getInt("seg", 0));
        assertTrue(playing());
        // 50 + 269 = 319 ms still leaves one line spoken; the next millisecond reaches the 320 gap
        // and speaks 二.
        idle(269);
        assertEquals(1, spoken().size());
        idle(1);
        assertEquals("二", lastSpoken());
        assertEquals(50, ShadowTextToSpeech.getLastParams().getInt("pitch"));
        assertEquals(30, ShadowTextToSpeech.getLastParams().getInt("rate"));
        idle(20);                                   // pa 0 is held to 20
        assertEquals("三", lastSpoken());
        assertEquals(100, ShadowTextToSpeech.getLastParams().getInt("pitch"));
        assertEquals(150, ShadowTextToSpeech.getLastParams().getInt("rate"));
        // 三's 120 gap then ends the chapter: seg equals total (4), end is set and playing clears.
        idle(120);
        assertEquals(3, spoken().size());
        assertTrue(prefs.getBoolean("end", false));
        assertEquals(4, prefs.getInt("seg", 0));
        assertFalse(playing());
    }

    @Test public void commandComesFromChunksThenCmdJsonThenIntentExtra() {
        init(TextToSpeech.SUCCESS);
        command(1, 0, "旧|120");
        // cmd0 + cmd1 join into a two-element array that wins over cmdJson's single segment.
        prefs.edit().putInt("cmdChunks", 2).putString("cmd0", "[{\"t\":\"甲\"},").putString("cmd1", "{\"t\":\"乙\"}]").apply();
        send(TtsService.ACTION_START);
        assertEquals("甲", lastSpoken());
        assertEquals(2, prefs.getInt("total", 0));

        // Chunks off and cmdJson empty leave only the intent extra; the chapter changes so the
        // repeated-start check cannot swallow the command.
        prefs.edit().putInt("cmdChunks", 0).putString("cmdJson", "").putInt("cmdChapter", 2).apply();
        send(new Intent(app, TtsService.class).setAction(TtsService.ACTION_START).putExtra("json", "[{\"t\":\"丙\"}]"));
        assertEquals("丙", lastSpoken());

        // With no source left, onStartCommand is called directly to read its return value, which
        // must be START_NOT_STICKY alongside an error and a self-stop.
        prefs.edit().remove("cmdJson").putInt("cmdChapter", 3).apply();
        int result = controller.get().onStartCommand(new Intent(TtsService.ACTION_START), 0, ++startId);
        assertEquals(TtsService.START_NOT_STICKY, result);
        assertFalse(prefs.getString("err", "").isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test public void repeatedStartIsIgnoredOnlyForSameChapterNearbyAndSoon() {
        init(TextToSpeech.SUCCESS);
        command(1, 0, tens("a"));
        send(TtsService.ACTION_START);
        // Same chapter with start 1 counts as nearby, so only a0 is spoken.
        command(1, 1, tens("b"));
        send(TtsService.ACTION_START);
        assertEquals(List.of("a0"), spoken());

        // Start 3 in the same chapter is far enough to be accepted.
        command(1, 3, tens("c"));
        send(TtsService.ACTION_START);
        assertEquals("c3", lastSpoken());

        // A new chapter is accepted even at the same start.
        command(2, 3, tens("d"));
        send(TtsService.ACTION_START);
        assertEquals("d3", lastSpoken());

        // After 1500 ms, the same chapter at the current seg is accepted again, so "soon" ends
        // before that.
        idle(1500);
        command(2, prefs.getInt("seg", 0), tens("e"));
        send(TtsService.ACTION_START);
        assertTrue(lastSpoken().startsWith("e"));
    }

    @Test public void pauseKeepsSegmentAndPlaySpeaksItAgain() {
        init(TextToSpeech.SUCCESS);
        command(1, 0, "一|320", "二|320", "三|320");
        send(TtsService.ACTION_START);
        idle(400);
        send(TtsService.ACTION_PAUSE);
        int seg = prefs.getInt("seg", -1);
        int said = spoken().size();
        // The 400 ms cover a0's speech and a 320 gap, so the pause falls on segment 1 or 2.
        assertTrue(seg >= 1 && seg < 3);
        assertFalse(playing());
        assertTrue(shadowOf(tts).isStopped());

        // Five silent seconds show that no gap or watchdog still fires after a pause.
        idle(5000);
        assertEquals(said, spoken().size());
        assertEquals(seg, prefs.getInt("seg", -1));
        press("播放");
        // Play repeats the paused segment from its start rather than moving to the next.
        assertEquals(List.of("一", "二", "三").get(seg), lastSpoken());
        assertTrue(playing());
        assertEquals("暂停", shadowOf(controller.get()).getLastForegroundNotification().actions[1].title);
        // At most two segments with 320 gaps remain, which fits easily in 2000 ms.
        idle(2000);
        assertTrue(prefs.getBoolean("end", false));
    }

    @Test public void stopEndsEverything() {
        init(TextToSpeech.SUCCESS);
        command(1, 0, "一|120", "二|120");
        send(TtsService.ACTION_START);
        send(TtsService.ACTION_STOP);
        // The field is read by name, so renaming mediaSession in the service breaks this test and
        // the media-session test.
        MediaSession session = ReflectionHelpers.getField(controller.get(), "mediaSession");
        assertTrue(shadowOf(tts).isStopped());
        assertFalse(playing());
        assertFalse(session.isActive());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test public void nextAndPrevOnlyRequestAChapter() {
        init(TextToSpeech.SUCCESS);
        command(1, 0, "一|120", "二|120");
        send(TtsService.ACTION_START);
        int seg = prefs.getInt("seg", -1);
        // A skip raises a flag and silences the engine but leaves seg and playing as they were and
        // speaks nothing.
        press("下一章");
        assertTrue(prefs.getBoolean("skipNext", false));
        assertTrue(shadowOf(tts).isStopped());
        press("上一章");
        assertTrue(prefs.getBoolean("skipPrev", false));
        assertEquals(seg, prefs.getInt("seg", -1));
        assertEquals(1, spoken().size());
        assertTrue(playing());
    }

    @Test public void rateRespeaksCurrentSegmentOnlyWhilePlaying() {
        init(TextToSpeech.SUCCESS);
        command(1, 0, tens("a"));
        send(TtsService.ACTION_START);
        // While playing, a rate change respeaks the current segment at 2 × 100 = 200.
        prefs.edit().putFloat("cmdRate", 2f).apply();
        send(TtsService.ACTION_RATE);
        assertEquals(List.of("a0", "a1"), spoken());   // the start already moved on to a1's gap
        assertEquals(200, ShadowTextToSpeech.getLastParams().getInt("rate"));

        // While paused, the new rate 0.5 speaks nothing; it takes effect only on PLAY, as 50.
        send(TtsService.ACTION_PAUSE);
        prefs.edit().putFloat("cmdRate", 0.5f).apply();
        send(TtsService.ACTION_RATE);
        assertEquals(2, spoken().size());
        send(TtsService.ACTION_PLAY);
        assertEquals(50, ShadowTextToSpeech.getLastParams().getInt("rate"));
    }

    @Test public void segmentVoiceIsSetOnlyWhenTheEngineHasIt() {
        ShadowTextToSpeech.addVoice(voice("zh-cn-m"));
        init(TextToSpeech.SUCCESS);                 // the voice table is built here
        ShadowTextToSpeech.addVoice(voice("zh-cn-f"));  // found only by rebuilding it on a miss
        // "nobody" matches no voice, so none is set for 一; zh-cn-f exists only after init, so it
        // is found only through a rebuild.
        command(1, 0, "一|120|1|1|nobody", "二|120|1|1|zh-cn-f");
        send(TtsService.ACTION_START);
        assertNull(shadowOf(tts).getCurrentVoice());
        idle(120);
        assertEquals("二", lastSpoken());
        assertEquals("zh-cn-f", shadowOf(tts).getCurrentVoice().getName());
    }

    private static Voice voice(String name) {
        return new Voice(name, Locale.SIMPLIFIED_CHINESE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
    }

    @Test public void focusLossPausesAndGainResumesOnlyThatPause() {
        init(TextToSpeech.SUCCESS);
        command(1, 0, tens("a"));
        send(TtsService.ACTION_START);
        // The first START's listener is kept to show a second START reuses it.
        AudioManager.OnAudioFocusChangeListener holder = request().getOnAudioFocusChangeListener();
        command(2, 0, tens("b"));
        send(TtsService.ACTION_START);              // a new listener would take the focus from the first
        assertSame(holder, request().getOnAudioFocusChangeListener());
        // A transient loss pauses without abandoning focus.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        assertNull(audio().getLastAbandonedAudioFocusRequest());   // else no gain ever comes
        int said = spoken().size();
        // Gain after that loss resumes and speaks exactly one more line at once.
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
        assertEquals(said + 1, spoken().size());

        // A user pause is not undone by a later gain.
        send(TtsService.ACTION_PAUSE);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());
        send(TtsService.ACTION_PLAY);
        // STOP after a transient loss abandons the very request that was made.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send(TtsService.ACTION_STOP);
        assertSame(request(), audio().getLastAbandonedAudioFocusRequest());
    }

    private ShadowAudioManager audio() {
        return shadowOf(app.getSystemService(AudioManager.class));
    }

    private AudioFocusRequest request() {
        return audio().getLastAudioFocusRequest().audioFocusRequest;
    }

    private void focus(int change) {
        // Works on the most recent focus request; idle(0) runs whatever the listener posted.
        request().getOnAudioFocusChangeListener().onAudioFocusChange(change);
        idle(0);
    }

    @Test public void initFailureEndsTheRunWithoutSpeaking() {
        command(1, 0, "一|120");
        send(TtsService.ACTION_START);
        // 一 is the only segment, so end must stay false while the engine is pending.
        idle(300);                                  // retries while the engine is not ready
        assertFalse(prefs.getBoolean("end", false));
        // After ERROR the run reaches end within 300 ms and nothing is ever spoken.
        init(TextToSpeech.ERROR);
        idle(300);
        assertTrue(prefs.getBoolean("end", false));
        assertTrue(spoken().isEmpty());
    }

    @Test public void speakNotQueuedGoesStraightOn() {
        init(TextToSpeech.SUCCESS);
        // Speak fails for each segment, so only the two 20 ms gaps remain and 40 ms reach the end.
        tts.shutdown();                             // the engine refuses every speak
        command(1, 0, "一|20", "二|20");
        send(TtsService.ACTION_START);
        idle(40);
        assertTrue(prefs.getBoolean("end", false));
    }

    @Test public void watchdogMovesOnWhenTheEngineNeverCallsBack() {
        init(TextToSpeech.SUCCESS);
        // With no listener, onDone never arrives and only the watchdog can advance.
        tts.setOnUtteranceProgressListener(null);
        command(1, 0, "一|20", "二|20");
        send(TtsService.ACTION_START);
        idle(7999);                                 // estimate: at least 3000 + 5000 ms
        assertEquals(List.of("一"), spoken());
        // 7999 + 21 = 8020 ms, which is 8000 ms of watchdog plus 一's 20 ms gap, so 二 has been
        // spoken by then.
        idle(21);
        assertEquals(List.of("一", "二"), spoken());
    }

    @Test public void mediaSessionControlsReachTheService() {
        init(TextToSpeech.SUCCESS);
        command(1, 0, tens("a"));
        send(TtsService.ACTION_START);
        MediaSession session = ReflectionHelpers.getField(controller.get(), "mediaSession");
        // mCbStub is MediaSession's private callback binder, so calls through it arrive as the
        // system would deliver them.
        Object stub = ReflectionHelpers.getField(session, "mCbStub");
        media(stub, "onPause");
        assertFalse(playing());
        media(stub, "onPlay");
        assertTrue(playing());
        media(stub, "onNext");
        assertTrue(prefs.getBoolean("skipNext", false));
        media(stub, "onPrevious");
        assertTrue(prefs.getBoolean("skipPrev", false));
        media(stub, "onStop");
        assertFalse(playing());
        assertFalse(session.isActive());
        send(TtsService.ACTION_START);              // the service lives on after a session stop
        assertTrue(session.isActive());
    }

    /** Calls the system's side of the session, as a lock screen or headset button does. */
    private static void media(Object stub, String method) {
        // The stub's callbacks take a caller package and two ints, here given as the system UI
        // package with 1 and 1000.
        ReflectionHelpers.callInstanceMethod(stub, method,
            ReflectionHelpers.ClassParameter.from(String.class, "com.android.systemui"),
            ReflectionHelpers.ClassParameter.from(int.class, 1),
            ReflectionHelpers.ClassParameter.from(int.class, 1000));
        // Runs the work the session callbacks posted to the main looper before the test checks
        // state.
        idle(0);
    }
}
