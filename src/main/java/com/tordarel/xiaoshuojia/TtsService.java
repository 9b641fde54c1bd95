/*
 * Reads a list of text segments aloud with the platform TextToSpeech engine inside a foreground
 * service, so reading goes on with the screen locked. A START command takes the segment JSON,
 * start segment, speed, title and chapter from the yini_bg preferences or from an Intent extra.
 * loadQueue turns that JSON into Seg objects, and speakCurrent and onSegDone then speak one
 * segment at a time, with each finish funnelled through handleUtteranceEnd. Engine callbacks,
 * audio focus changes and watchdog timers are posted to the main-thread handler, where playing,
 * index and activeUtterance change. writeState and finishAll publish progress to the same
 * preferences, and the notification and MediaSession buttons call back into resume, pause, stopAll
 * and the chapter-skip flags.
 */
package com.tordarel.xiaoshuojia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yini 背景/锁屏朗读 —— 原生 TextToSpeech。
 * 流程：
 *  - 命令从 SharedPreferences 读取（cmdJson/cmdStart/cmdRate/cmdTitle/cmdChapter），
 *    长 JSON 可分块存于 cmdChunks + cmd[i]；都没有时才读 Intent 的 json extra
 *  - 重组 JSON → 串行朗读 → 进度写入 yini_bg SP（playing/seg/end 等字段）
 *  - 锁屏控件的 onPlay/onPause/onStop/onSkipToNext/onSkipToPrevious 由 MediaSession 回调处理；
 *    onSkipToNext/onSkipToPrevious 仅写 SP 标志（skipNext/skipPrev）请求切章
 */
public class TtsService extends Service {
    private static final String TAG = "YiniTtsService";
    public  static final String PKG = "com.tordarel.xiaoshuojia";
    public  static final String PREFS = "yini_bg";
    /**
     * Each action selects one branch of onStartCommand. The notification buttons send PREV, PAUSE
     * or PLAY, and NEXT back to this service.
     */
    public  static final String ACTION_START = "com.tordarel.xiaoshuojia.TTS_START";
    public  static final String ACTION_PLAY  = "com.tordarel.xiaoshuojia.TTS_PLAY";
    public  static final String ACTION_PAUSE = "com.tordarel.xiaoshuojia.TTS_PAUSE";
    public  static final String ACTION_STOP  = "com.tordarel.xiaoshuojia.TTS_STOP";
    public  static final String ACTION_NEXT  = "com.tordarel.xiaoshuojia.TTS_NEXT";
    public  static final String ACTION_PREV  = "com.tordarel.xiaoshuojia.TTS_PREV";
    public  static final String ACTION_RATE  = "com.tordarel.xiaoshuojia.TTS_RATE";

    private static final String CHANNEL_ID = "yini_tts";
    /**
     * The same id is passed to startForeground and to notify, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int  NOTIFY_ID = 10086;

    private TextToSpeech tts;
    private boolean ttsReady = false;
    private boolean ttsInitFailed = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * One spoken unit, filled by loadQueue from the keys t, ve, pi, ra and pa. pause is the gap in
     * milliseconds before the next segment, clamped to 20–320 in onSegDone.
     */
    private static class Seg {
        String text = "";
        String voice = "";
        float pitch = 1.0f, rate = 1.0f;
        int pause = 120;
    }
    /**
     * Holds only segments with non-empty text, so positions can differ from the JSON array. index
     * equal to queue.size() means everything has been read.
     */
    private final List<Seg> queue = new ArrayList<>();
    private int index = 0;               // 当前段
    private boolean playing = false;
    private float rate = 1.0f;
    private String title = "听书";
    private int chapter = 0;
    private int baseSeg = 0;              // UI 偏移

    private AudioManager audioManager;
    private MediaSession mediaSession;
    private PowerManager.WakeLock wakeLock;
    private AudioFocusRequest focusRequest;
    // One listener for every request: Android tells focus holders apart by it, so a new one would
    // take the focus from the old one, and abandonAudioFocus finds the request by it.
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> main.post(() -> onFocus(change));

    /**
     * Id of the segment whose end is being awaited. It is cleared by pause, stopAll and onSegDone,
     * so any later end report for that id is ignored by handleUtteranceEnd.
     */
    private String activeUtterance = null;
    /**
     * Set by the first end report for activeUtterance, so a second report from onDone, onError or
     * the watchdog cannot advance the same segment twice.
     */
    private boolean activeDone = false;
    private Runnable activeWatchdog = null;
    private long lastAdvanceAt = 0;       // 上次推进时间（日志用）
    private long lastStartAt = 0;         // 防连点 START 重启
    private long lastNotifAt = 0;         // updateNotification 限频
    // 性能：音色查表缓存（避免每段 getVoices() 列表遍历） + 最近一次已应用的音色名
    private String curVoiceName = "";
    private final Map<String, Voice> voiceCache = new HashMap<>();

    // ---------- 生命周期 ----------
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * The wake lock is not reference counted, so one release frees it however many times acquire
     * ran. The final writeState publishes the idle state (not playing, seg 0) before any command
     * arrives.
     */
    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Yini:Tts");
        wakeLock.setReferenceCounted(false);
        initTts();
        initMediaSession();
        writeState();
    }

    private void initTts() {
        // Initialisation is asynchronous: ttsReady stays false until this callback runs, and
        // speakCurrent polls it meanwhile. The third argument names the engine package to bind.
        tts = new TextToSpeech(this, status -> {
            ttsReady = (status == TextToSpeech.SUCCESS);
            if (!ttsReady) {
                ttsInitFailed = true;
                Log.e(TAG, "tts init failed " + status);
                writeState();
                return;
            }
            try { tts.setLanguage(Locale.SIMPLIFIED_CHINESE); } catch (Throwable ignored) {}
            // The engine calls these off the main thread, so each is posted to main. onDone and
            // onError share one path, so a failed segment is skipped rather than stalling the
            // queue.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { main.post(() -> writeState()); }
                @Override public void onDone(String id) { main.post(() -> handleUtteranceEnd(id)); }
                @Override public void onError(String id) { main.post(() -> handleUtteranceEnd(id)); }
            });
            writeState();
            refreshVoiceCache();
        }, PKG);
    }

    private void initMediaSession() {
        try {
            mediaSession = new MediaSession(this, "YiniTts");
            // Lock-screen and headset buttons reach the same methods as the notification actions.
            // A failure to create the session only loses those controls; mediaSession stays null
            // and later uses check for that.
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { resume(); }
                @Override public void onPause() { pause(); }
                @Override public void onStop() { stopAll(); }
                @Override public void onSkipToNext() { nextChapterRequest(); }
                @Override public void onSkipToPrevious() { prevChapterRequest(); }
            });
            mediaSession.setActive(true);
        } catch (Throwable e) {
            Log.w(TAG, "media session fail", e);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before anything else, even for a null intent, so the service is in the foreground
        // on every start.
        startForegroundSafe();
        // A null intent arrives when the system restarts the sticky service. The restart does not
        // resume reading, because the queue is empty and playing is false.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        Log.d(TAG, "onStart action=" + action);
        if (ACTION_START.equals(action)) {
            // 优先走 SharedPreferences 重组命令
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String json = null;
            int start = 0;
            float rate = 1f;
            String title = "听书";
            int chapter = 0;
            try {
                // 分块重组：cmdChunks=N + cmd0..cmd{N-1}。无块则降级读 cmdJson。
                int n = sp.getInt("cmdChunks", 0);
                // For example, cmdChunks=3 gives cmd0+cmd1+cmd2 joined in order. If every chunk is
                // empty, the builder stays empty and cmdJson is tried.
                if (n > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < n; i++) {
                        String part = sp.getString("cmd" + i, "");
                        if (part != null) sb.append(part);
                    }
                    if (sb.length() > 0) json = sb.toString();
                }
                if (json == null) json = sp.getString("cmdJson", null);
                if (json != null && json.isEmpty()) json = null;   // 空串视为缺失，走降级
                // If any read throws, the defaults above are kept for the values not yet read.
                start = sp.getInt("cmdStart", 0);
                rate = sp.getFloat("cmdRate", 1f);
                title = sp.getString("cmdTitle", "听书");
                chapter = sp.getInt("cmdChapter", 0);
            } catch (Throwable e) {
                Log.e(TAG, "read cmd fail", e);
            }
            // 兜底：SP 拿不到时才读 Intent Extra
            if (json == null) {
                try { json = intent.getStringExtra("json"); } catch (Throwable ignored) {}
            }
            if (json == null) {
                sp.edit().putString("err", "命令为空：prefs 与 Intent 都没有 json").apply();
                stopSelf();
                return START_NOT_STICKY;
            }
            // 幂等守卫：同章、起始段相近且近 1.5s 内的重复 START 忽略
            long nowStart = SystemClock.elapsedRealtime();
            // Example: reading chapter 3 at index 10, a START for chapter 3, segment 11, sent 800
            // ms after the previous START is dropped. Segment 13, or the same request after 1.6 s,
            // restarts the queue.
            if (playing && chapter == this.chapter && Math.abs(start - index) <= 1
                    && (nowStart - lastStartAt) < 1500) {
                Log.d(TAG, "ignore duplicate START start=" + start + " cur=" + index);
                return START_STICKY;
            }
            // lastStartAt uses elapsedRealtime and is set only by an accepted START, so a run of
            // duplicates does not extend the window.
            lastStartAt = nowStart;
            this.rate = rate; this.title = title; this.chapter = chapter; this.baseSeg = 0;
            loadQueue(json);
            sp.edit().putInt("total", queue.size()).putString("err","")
              .putInt("jsonLen", json.length()).apply();
            // Clamps the start into 0..size. Start 7 with 5 segments gives 5, and speakCurrent
            // then finishes at once; start −3 gives 0.
            index = Math.max(0, Math.min(start, queue.size()));
            playing = true;
            startForegroundSafe();
            acquireLocks();
            Log.d(TAG, "START jsonLen=" + json.length() + " segs=" + queue.size() + " start=" + index);
            speakCurrent(60);
        } else if (ACTION_PLAY.equals(action)) {
            resume();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopAll();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            nextChapterRequest();
        } else if (ACTION_PREV.equals(action)) {
            prevChapterRequest();
        } else if (ACTION_RATE.equals(action)) {
            // 运行中调速：读取新倍速，播放中则按新倍速重读当前段
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Only the user multiplier changes. If playing, the current segment is flushed and
            // read again from its beginning at the new speed.
            this.rate = sp.getFloat("cmdRate", 1f);
            if (playing) { speakCurrent(0); } else { writeState(); }
            Log.d(TAG, "RATE " + this.rate + " playing=" + playing);
        }
        return START_STICKY;
    }

    /**
     * A bad JSON string leaves the queue empty. An error on a later element keeps the segments
     * added before it, because each one is added as it is parsed.
     */
    private void loadQueue(String json) {
        queue.clear();
        if (json == null) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Seg s = new Seg();
                s.text = o.optString("t", "");
                s.voice = o.optString("ve", "");
                s.pitch = (float) o.optDouble("pi", 1.0);
                s.rate = (float) o.optDouble("ra", 1.0);
                s.pause = o.optInt("pa", 120);
                if (!s.text.isEmpty()) queue.add(s);
            }
        } catch (Throwable e) {
            Log.e(TAG, "parse json fail", e);
        }
    }

    /**
     * Speaks queue[index] and arms a watchdog. The next call comes from onSegDone after the
     * segment's pause. delayMs is not read here; callers control timing through postDelayed.
     */
    private void speakCurrent(int delayMs) {
        if (!playing) return;                // 已暂停则不继续朗读
        // The end of the queue is reached here, once onSegDone has moved index past the last
        // segment.
        if (index >= queue.size()) {
            finishAll();
            return;
        }
        if (!ttsReady) {
            // Polls every 300 ms until the engine is ready. The chain ends if reading is paused
            // meanwhile, and resume starts it again. A failed init ends the queue through
            // finishAll.
            main.postDelayed(() -> {
                if (playing && !ttsInitFailed) speakCurrent(60);
                else if (ttsInitFailed) finishAll();
            }, 300);
            return;
        }
        Seg s = queue.get(index);
        writeState();
        // 通知/线控状态按 ~2.5s 限频刷新
        long now = SystemClock.uptimeMillis();
        // uptimeMillis gates the notification and MediaSession updates to one per 2.5 s, while
        // writeState still runs for every segment.
        if (now - lastNotifAt > 2500) {
            lastNotifAt = now;
            updateNotification();
            updatePlaybackState();
        }
        Bundle params = new Bundle();
        // Example: pi=1.2 gives pitch 120, and pi=3 is clamped to 2.0, giving 200.
        float effPitch = Math.max(0.5f, Math.min(2.0f, s.pitch));
        params.putInt("pitch", Math.round(effPitch * 100));
        // rate:段位 × 用户倍速(rate)
        float effRate = Math.max(0.3f, Math.min(2.5f, s.rate * rate));
        params.putInt("rate", Math.round(effRate * 100));
        try { setVoiceIfPossible(s.voice); } catch (Throwable ignored) {}
        // Each index has its own id, so an end report left over from an earlier segment cannot
        // match the current one.
        String uttId = "seg_" + index;
        activeUtterance = uttId; activeDone = false;
        // Cancels any watchdog still pending, for example when ACTION_RATE re-speaks the current
        // segment before it ends.
        if (activeWatchdog != null) { main.removeCallbacks(activeWatchdog); activeWatchdog = null; }
        int speakResult = TextToSpeech.ERROR;
        try {
            // QUEUE_FLUSH drops whatever the engine is still saying, so at most one segment is
            // queued at a time.
            speakResult = tts.speak(s.text, TextToSpeech.QUEUE_FLUSH, params, uttId);
        } catch (Throwable e) {
            Log.e(TAG, "speak fail", e);
        }
        if (speakResult != TextToSpeech.SUCCESS) {
            // speak 未入队：不等 watchdog，立刻推进到下一段。
            Log.w(TAG, "speak not queued id=" + uttId);
            // activeDone is false at this point, so this advances through onSegDone immediately.
            handleUtteranceEnd(uttId);
            return;
        }
        // 防止丢失 onDone：watchdog 按"朗读时长+冗余"估算。
        long est = Math.max(3000, (long)(s.text.length() * 360L / Math.max(0.6f, s.rate * rate))) + 5000;
        activeWatchdog = () -> { Log.d(TAG, "watchdog " + uttId); handleUtteranceEnd(uttId); };
        main.postDelayed(activeWatchdog, est);
    }

    // 建一次 voice 名→对象表，setVoice 时命中表，避免每段 getVoices()。
    private void refreshVoiceCache() {
        if (tts == null) return;
        try {
            voiceCache.clear();
            for (Voice v : tts.getVoices()) {
                if (v != null && v.getName() != null) voiceCache.put(v.getName(), v);
            }
            Log.d(TAG, "voiceCache " + voiceCache.size());
        } catch (Throwable e) { Log.w(TAG, "refreshVoiceCache fail", e); }
    }

    /**
     * An empty name keeps whatever voice is already set. A name not in the cache triggers one
     * cache rebuild. If it is still missing, the previous voice stays active.
     */
    private void setVoiceIfPossible(String name) {
        // 按段级音色名应用本地音色（带缓存）。命中本地 tts 引擎里装的 voice 才成功。
        if (tts == null || name == null || name.isEmpty()) return;
        if (voiceCache.isEmpty()) refreshVoiceCache();
        if (name.equals(curVoiceName)) return;
        Voice v = voiceCache.get(name);
        if (v == null) { refreshVoiceCache(); v = voiceCache.get(name); }
        if (v != null) {
            try { tts.setVoice(v); curVoiceName = name; } catch (Throwable ignored) {}
        }
    }

    /**
     * All three end sources meet here. It drops reports after a pause, reports for another or
     * cleared id, and repeats for the same segment, then cancels the watchdog before advancing.
     */
    private void handleUtteranceEnd(String id) {
        if (!playing) return;
        if (id == null || !id.equals(activeUtterance)) return;
        if (activeDone) return;
        activeDone = true;
        if (activeWatchdog != null) { main.removeCallbacks(activeWatchdog); activeWatchdog = null; }
        onSegDone(id);
    }

    /**
     * 单段播完的统一推进出口，闭合 onDone/onError/watchdog 竞态：
     * - playing==false（已暂停）直接弃，不推进 index；
     * - id 与当前 activeUtterance 不符 = 已被 pause 换代，弃（pause 会清掉 activeUtterance）；
     * - activeUtterance 置空：防同一段被再次推进。
     */
    private void onSegDone(String id) {
        if (!playing) return;
        if (id != null && !id.equals(activeUtterance)) return;
        long now = SystemClock.uptimeMillis();
        // The fallback of 150 ms applies only if index is already past the queue.
        int pause = (index < queue.size()) ? queue.get(index).pause : 150;
        int from = index;
        // Clearing the id before incrementing makes any late report for the finished segment fail
        // the id check in handleUtteranceEnd.
        activeUtterance = null;
        index++;
        Log.d(TAG, "advance " + from + " -> " + index + " dt=" + (now - lastAdvanceAt) + " id=" + id);
        lastAdvanceAt = now;
        writeState();
        // Example gaps: pa=120 waits 120 ms, pa=500 waits 320 ms, and pa=0 waits 20 ms.
        main.postDelayed(() -> speakCurrent(0), Math.max(20, Math.min(320, pause)));
    }

    /**
     * pausedByFocus is cleared before acquireLocks, so a fresh focus request is made. index was
     * not advanced by pause, so the interrupted segment is read again from its start.
     */
    private void resume() {
        if (playing) return;
        playing = true;
        pausedByFocus = false;
        acquireLocks();
        startForegroundSafe();
        speakCurrent(60);
        writeState();
    }

    /**
     * Clearing activeUtterance before tts.stop() means any end report caused by stopping is
     * ignored, and index stays on the interrupted segment.
     */
    private void pause() {
        playing = false;
        activeUtterance = null;
        if (activeWatchdog != null) { main.removeCallbacks(activeWatchdog); activeWatchdog = null; }
        if (tts != null) { try { tts.stop(); } catch (Throwable ignored) {} }
        releaseLocks();
        updateNotification();
        updatePlaybackState();
        writeState();
    }

    /**
     * The queue and index are kept. pausedByFocus is cleared first so that releaseLocks abandons
     * audio focus.
     */
    private void stopAll() {
        playing = false;
        pausedByFocus = false;
        activeUtterance = null;
        if (activeWatchdog != null) { main.removeCallbacks(activeWatchdog); activeWatchdog = null; }
        if (tts != null) { try { tts.stop(); } catch (Throwable ignored) {} }
        releaseLocks();
        writeState();
        if (mediaSession != null) { try { mediaSession.setActive(false); } catch (Throwable ignored) {} }
    }

    /**
     * Only sets the flag and silences the engine. playing, activeUtterance and the pending
     * watchdog are left as they are; a new chapter arrives only through another START.
     */
    private void nextChapterRequest() {
        // 通过 SP 标志请求跳下一章
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putBoolean("skipNext", true).apply();
        if (tts != null) { try { tts.stop(); } catch (Throwable ignored) {} }
    }
    private void prevChapterRequest() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putBoolean("skipPrev", true).apply();
        if (tts != null) { try { tts.stop(); } catch (Throwable ignored) {} }
    }

    /**
     * Writes the preferences directly instead of calling writeState, because writeState always
     * stores end=false. The MediaSession stays active and the service keeps running.
     */
    private void finishAll() {
        playing = false;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        p.edit().putBoolean("playing", false)
            .putBoolean("end", true).putInt("seg", queue.size())
            .putLong("ts", System.currentTimeMillis()).apply();
        releaseLocks();
        updateNotification();
        updatePlaybackState();
    }

    // ---------- 锁屏/耳机/通知 ----------
    private void acquireLocks() {
        // The timeout is 6×60×60×1000 = 21,600,000 ms, or six hours.
        try { if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60 * 1000L); } catch (Throwable ignored) {}
        // stopAll makes the session inactive; reading again on this instance needs it back.
        if (mediaSession != null) { try { mediaSession.setActive(true); } catch (Throwable ignored) {} }
        if (audioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                    // A new request is built on each acquire, and releaseLocks abandons the latest
                    // one.
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                    audioManager.requestAudioFocus(focusRequest);
                } else {
                    audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            } catch (Throwable ignored) {}
        }
    }
    private void releaseLocks() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        // A pause for a focus loss keeps the request, so that the gain ending the loss still arrives.
        if (audioManager != null && !pausedByFocus) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null)
                    audioManager.abandonAudioFocusRequest(focusRequest);
                else
                    audioManager.abandonAudioFocus(focusListener);
            } catch (Throwable ignored) {}
        }
    }
    private boolean pausedByFocus = false;
    /**
     * Focus-loss codes are negative and gains positive, so a ducking request pauses too.
     * pausedByFocus is set before pause(), so releaseLocks keeps the request and the later gain
     * can resume only a focus-caused pause.
     */
    private void onFocus(int change) {
        if (change <= 0 && playing) {
            pausedByFocus = true;
            pause();
        } else if (change > 0 && pausedByFocus && !playing) {
            pausedByFocus = false;
            resume();
        }
    }

    // ---------- 状态写入（让 UI 显示进度） ----------
    private void writeState() {
        // seg is index within the queue, total its size. The ts value is wall-clock time, written
        // on every call.
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        p.edit().putBoolean("playing", playing)
            .putInt("seg", index)
            .putInt("baseSeg", baseSeg)
            .putInt("total", queue.size())
            .putString("title", title)
            .putInt("chapter", chapter)
            .putBoolean("end", false)
            .putLong("ts", System.currentTimeMillis())
            .apply();
    }

    // ---------- 通知（前台服务必备） ----------
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "听书朗读", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("后台朗读进度");
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }
    /**
     * Each notification action gets its own request code (1–4). FLAG_UPDATE_CURRENT keeps the
     * intent current each time the notification is rebuilt.
     */
    private PendingIntent serviceIntent(String action, int req) {
        Intent i = new Intent(this, TtsService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, req, i, flags);
    }
    private Notification buildNotification() {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent content = PendingIntent.getActivity(this, 0,
            open != null ? open : new Intent(), flags);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        // Shows the first 40 characters of the current segment, "准备朗读…" before a queue exists, and
        // "已读完" once index is past the end. The notification can be swiped away only while not
        // playing.
        b.setContentTitle(title)
         .setContentText(queue.isEmpty() ? "准备朗读…" : (index < queue.size() ? queue.get(index).text.substring(0, Math.min(40, queue.get(index).text.length())) : "已读完"))
         .setSmallIcon(android.R.drawable.ic_media_play)
         .setContentIntent(content)
         .setOngoing(playing);
        // The middle button toggles between pause and play from the playing state at build time.
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一章", serviceIntent(ACTION_PREV, 1)).build());
        if (playing) {
            b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "暂停", serviceIntent(ACTION_PAUSE, 2)).build());
        } else {
            b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_play, "播放", serviceIntent(ACTION_PLAY, 3)).build());
        }
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "下一章", serviceIntent(ACTION_NEXT, 4)).build());
        return b.build();
    }
    private void updateNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, buildNotification());
        } catch (Throwable e) { Log.w(TAG, "notify fail", e); }
    }
    /**
     * From Android Q the media-playback type is passed, matching a service that plays audio in the
     * background.
     */
    private void startForegroundSafe() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFY_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFY_ID, buildNotification());
            }
        } catch (Throwable e) { Log.w(TAG, "startForeground fail", e); }
    }

    private void updatePlaybackState() {
        if (mediaSession == null) return;
        try {
            PlaybackState.Builder b = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_PAUSE);
            // The position field carries the segment index rather than milliseconds. Speed is 1
            // while playing and 0 while paused.
            b.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                index, playing ? 1f : 0f);
            mediaSession.setPlaybackState(b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * stopAll runs first so the engine and locks are released before the engine itself is shut
     * down and the session released.
     */
    @Override public void onDestroy() {
        stopAll();
        if (tts != null) { try { tts.shutdown(); } catch (Throwable ignored) {} }
        if (mediaSession != null) { try { mediaSession.release(); } catch (Throwable ignored) {} }
        super.onDestroy();
    }
}
