/*
 * Runs the read-aloud service through a scripted session under Robolectric and prints what came
 * out after each step. Setup writes the command into the service's preferences, creates the
 * service, and reports a successful engine init by hand. Each comma-separated action then goes in
 * as a start command, and the main looper is advanced by the step time. After that the run prints
 * the newly spoken lines, the state the service wrote back to those preferences, and the current
 * notification. A running count of spoken lines makes each step print only what was added since
 * the previous step.
 */
package com.tordarel.xiaoshuojia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Starts TtsService in its host here (Robolectric) on a chapter the user gives, and does the host's
 * part: the reading screen's command in yini_bg, the engine's init, the intents, and simulated time.
 * Robolectric's TextToSpeech stands in for the device's engine, so nothing is heard.
 * <pre>
 * mvn -q test -Dtest=ReadAloud -Djson=chapter.json [-Dstart=0] [-Drate=1] [-Dtitle=听书] [-Dchapter=0]
 *     [-Dactions=START,PAUSE,PLAY,RATE=1.5,NEXT,PREV,STOP] [-Dstep=500]
 * </pre>
 * After each action, step ms of simulated time pass before what came out is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloud {
    @Test public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The service's preferences file is also its command channel, so all cmd* keys must be
        // written before the first START is delivered.
        SharedPreferences prefs = app.getSharedPreferences(TtsService.PREFS, Context.MODE_PRIVATE);
        // The json property has no default; without it Paths.get receives null and the run fails
        // before the service is built.
        prefs.edit()
            .putString("cmdJson", new String(Files.readAllBytes(Paths.get(System.getProperty("json"))), UTF_8))
            .putInt("cmdStart", Integer.getInteger("start", 0))
            .putFloat("cmdRate", Float.parseFloat(System.getProperty("rate", "1")))
            .putString("cmdTitle", System.getProperty("title", "听书"))
            .putInt("cmdChapter", Integer.getInteger("chapter", 0))
            .apply();
        // create runs only onCreate; no start command reaches the service until the loop sends
        // one.
        ServiceController<TtsService> service = Robolectric.buildService(TtsService.class).create();
        // The shadow returns the most recently constructed engine, so this must come right after
        // create; the shadow never reports init itself, hence the manual SUCCESS.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // said is how many spoken lines are already printed; startId rises by one per command, as
        // the system's ids do.
        int said = 0, startId = 0;
        for (String step : System.getProperty("actions", "START").split(",")) {
            // "RATE=1.5" splits into RATE and 1.5; any step with a value overwrites cmdRate first,
            // so the service reads the new rate when it handles the intent.
            String[] a = step.trim().split("=");
            if (a.length > 1) prefs.edit().putFloat("cmdRate", Float.parseFloat(a[1])).apply();
            // The action string is read reflectively from the public static field ACTION_<name>;
            // an unknown name throws and ends the run.
            String action = (String) TtsService.class.getField("ACTION_" + a[0]).get(null);
            service.withIntent(new Intent(app, TtsService.class).setAction(action)).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper(Long.getLong("step", 500), TimeUnit.MILLISECONDS);

            System.out.println("== " + step.trim());
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            for (String line : spoken.subList(said, spoken.size())) System.out.println("  spoke: " + line);
            said = spoken.size();
            System.out.println("  yini_bg: playing=" + prefs.getBoolean("playing", false)
                + " seg=" + prefs.getInt("seg", 0) + " total=" + prefs.getInt("total", 0)
                + " end=" + prefs.getBoolean("end", false) + " err=" + prefs.getString("err", "")
                + " skipNext=" + prefs.getBoolean("skipNext", false)
                + " skipPrev=" + prefs.getBoolean("skipPrev", false));
            // Notification id 10086 is where the service posts; with none posted, that step prints
            // no notification line.
            Notification n = shadowOf(nm).getNotification(10086);
            if (n == null) continue;
            StringBuilder buttons = new StringBuilder();
            for (Notification.Action b : n.actions) buttons.append(" [").append(b.title).append(']');
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " |" + buttons);
        }
    }
}
