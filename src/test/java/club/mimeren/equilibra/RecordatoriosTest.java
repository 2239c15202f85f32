/*
 * Robolectric tests that follow a reminder from Recordatorios.programar through AlarmManager, the
 * broadcast receiver, AlarmaService and its notification, to dismissal, postponing, completion and
 * reboot. programar schedules reminder "a" a minute ahead with dur 10 and returns its
 * PendingIntent. sonando fires that intent, checks that AlarmaService was asked to start, and runs
 * the service through one start command. alarma and aviso find a scheduled alarm, or its intent,
 * by the "id" extra. The @Before method fakes media so every MediaPlayer created lands in creados.
 */
package club.mimeren.equilibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

/** Un aviso suena, se quita, se pospone, se completa y vuelve tras reiniciar. */
@RunWith(RobolectricTestRunner.class)
public class RecordatoriosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * A fresh list per test instance, filled by the create listener set in tono.
     */
    private final List<MediaPlayer> creados = new ArrayList<>();

    @Before public void tono() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> creados.add(mp));
    }

    /** Programa el aviso "a" dentro de un minuto y devuelve la alarma puesta. */
    private PendingIntent programar(String masCampos) {
        // The reminder's dur of 10 is what lets the first test see the service stop itself between
        // 5 and 11 seconds.
        Recordatorios.programar(app, "[{\"id\":\"a\",\"at\":" + (System.currentTimeMillis() + 60_000)
                + ",\"tit\":\"Agua\",\"txt\":\"Un vaso\",\"ev\":\"e\",\"k\":\"1\",\"dur\":10" + masCampos + "}]");
        return am.getScheduledAlarms().get(0).operation;
    }

    /** La alarma salta y el servicio que pide arranca. */
    private ServiceController<AlarmaService> sonando(String masCampos) throws Exception {
        // send delivers to the receiver; idling lets the resulting service start be recorded
        // before it is read.
        programar(masCampos).send();
        ShadowLooper.idleMainLooper();
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(AlarmaService.class.getName(), si.getComponent().getClassName());
        ServiceController<AlarmaService> sc = Robolectric.buildService(AlarmaService.class, si).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return sc;
    }

    private ShadowAlarmManager.ScheduledAlarm alarma(String id) {
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            if (id.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("id"))) return a;
        return null;
    }

    private Intent aviso(String id) { return shadowOf(alarma(id).operation).getSavedIntent(); }

    @Test
    public void aReminderRingsInALoopForItsDurationAndOpensTheWindow() throws Exception {
        // Overlay permission granted so the service is allowed to open AlarmaActivity.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<AlarmaService> sc = sonando("");
        assertEquals(AlarmaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("Agua", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Recordatorios.CANAL_AVISO, n.getChannelId());
        assertEquals("Enterado", n.actions[0].title);
        assertEquals("Posponer 5 min", n.actions[1].title);
        assertEquals("Tarea completada", n.actions[2].title);

        MediaPlayer mp = creados.get(0);
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        // The loop starts at 0.3 volume and is at full volume by 5 seconds.
        assertEquals(0.3f, shadowOf(mp).getLeftVolume(), 0.001f);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0.001f);
        // Still running at 5 s, stopped by itself by 11 s (past dur 10), and the player is
        // released.
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void silentInAirplaneModeAndDoNotDisturbAndOnlyPostponedOnesReachTheOpenApp() throws Exception {
        PendingIntent alarma = programar("");
        // In airplane mode the receiver starts nothing.
        ShadowSettings.setAirplaneMode(true);
        alarma.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setAirplaneMode(false);
        // With policy access granted and the priority filter on, the alarm is also silent; the
        // filter is then set back to ALL so it cannot mask the later checks.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        alarma.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

        // With MainActivity resumed, a regular alarm neither starts the service nor is sent to the
        // page.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) ((android.view.ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        alarma.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // A postponed copy "a|pos", delivered straight to a new receiver while the app is open,
        // goes to the page through alarmaDesdeApp with "Pospuesto · " prefixed.
        Recordatorios.posponer(app, shadowOf(alarma).getSavedIntent(), 5);
        new Recordatorios().onReceive(app, aviso("a|pos"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.alarmaDesdeApp && alarmaDesdeApp({"));
        assertTrue(js, js.contains("Pospuesto · Un vaso"));
        main.pause().stop().destroy();
    }

    @Test
    public void anInsistentNotificationStandsInWhenTheServiceCannotStart() throws Exception {
        // Context whose startForegroundService always throws, forcing the receiver's fallback.
        Context sinServicio = new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent i) { throw new IllegalStateException("no"); }
        };
        new Recordatorios().onReceive(sinServicio, shadowOf(programar("")).getSavedIntent());
        // The fallback posts under nid("a"), marked insistent, on CANAL_ALARMA rather than
        // CANAL_AVISO.
        Notification n = shadowOf(nm).getNotification(Recordatorios.nid("a"));
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(Recordatorios.CANAL_ALARMA, n.getChannelId());
    }

    @Test
    public void notificationButtonsStopPostponeAndComplete() throws Exception {
        // img and okt pass through the intent: the third action reads "Hecho".
        Notification n = shadowOf(sonando(",\"img\":\"meta\",\"okt\":\"Hecho\"").get()).getLastForegroundNotification();
        assertEquals("Hecho", n.actions[2].title);
        // Quitarla deslizando es lo mismo que Enterado.
        assertEquals(n.actions[0].actionIntent, n.deleteIntent);
        // Sending the delete intent stops AlarmaService and its player, just like "Enterado".
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(AlarmaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(creados.get(0).isPlaying());

        // Taken before postponing; the trigger is checked as now plus 5 minutes within 1000 ms.
        long ahora = System.currentTimeMillis();
        n.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        Intent pos = aviso("a|pos");
        assertEquals("Pospuesto · Un vaso", pos.getStringExtra("txt"));
        assertEquals(ahora + 5 * 60_000, alarma("a|pos").getTriggerAtMs(), 1000);
        // The postponed copy's extra JSON adds an "ent" label and keeps img and okt.
        JSONObject extra = new JSONObject(pos.getStringExtra("extra"));
        assertEquals("Solo quita este aviso pospuesto", extra.getString("ent"));
        assertEquals("meta", extra.getString("img"));
        assertEquals("Hecho", extra.getString("okt"));

        // Completing still queues the original ev and k pair.
        n.actions[2].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals("[{\"ev\":\"e\",\"k\":\"1\"}]", Recordatorios.pendientes(app));
    }

    @Test
    public void postponingAgainKeepsOneMarkAndWithoutUlThereIsNoCompletionButton() throws Exception {
        programar(",\"ul\":false");
        Recordatorios.posponer(app, aviso("a"), 5);
        // Postponing "a|pos" reuses that id instead of appending another mark, and the text keeps
        // a single prefix.
        Recordatorios.posponer(app, aviso("a|pos"), 15);
        Intent pos = aviso("a|pos");
        assertEquals("Pospuesto · Un vaso", pos.getStringExtra("txt"));
        assertNull(alarma("a|pos|pos"));
        // Without ul the notification has only two actions, no completion.
        assertEquals(2, Recordatorios.construir(app, pos, Recordatorios.CANAL_AVISO).actions.length);
    }

    @Test
    public void afterARebootTheFutureRemindersAreScheduledAgainAndStepsStart() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        long ahora = System.currentTimeMillis();
        // Writes the stored list directly under prefs "recordatorios", key "lista": one past item
        // and one future item.
        app.getSharedPreferences("recordatorios", Context.MODE_PRIVATE).edit().putString("lista",
                "[{\"id\":\"viejo\",\"at\":" + (ahora - 1000) + "},{\"id\":\"nuevo\",\"at\":" + (ahora + 60_000) + "}]").commit();
        // On boot only the future item is scheduled again, and StepService starts because
        // recognition is granted.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, am.getScheduledAlarms().size());
        assertEquals("nuevo", shadowOf(am.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("id"));
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
