/*
 * Robolectric tests that drive MainActivity and its bridge. abrir builds the activity through
 * setup and takes the WebView out of the content frame, and puente fetches the "App" interface
 * from the shadow WebView. cerrar tears down any activity still open, so viva and
 * Recordatorios.appVisible do not leak into the next test. The tests cover the page load and its
 * settings, js() before and after destruction, the permission path into StepService, reminder
 * scheduling and replacement, completions returning to the page, the alarm sound, and step
 * commands reaching the service.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** La app arranca con su página, y la página llega a los avisos y a los pasos por el puente. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> c;

    private WebView abrir() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        // The WebView is the only view given to setContentView, so it is child 0 of
        // android.R.id.content.
        return (WebView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private MainActivity.Puente puente() { return (MainActivity.Puente) shadowOf(abrir()).getJavascriptInterface("App"); }

    /**
     * A test that destroys its activity itself sets c to null, so it is not destroyed twice.
     */
    @After public void cerrar() { if (c != null) c.pause().stop().destroy(); }

    @Test
    public void startShowsThePageRunsItsCodeAndFollowsTheFront() throws Exception {
        // Granted before creation, so pedirPermisos finds nothing missing and starts StepService
        // without a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        WebView web = abrir();
        ShadowWebView sw = shadowOf(web);
        assertEquals("file:///android_asset/index.html", sw.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The bundled page must define the hook that Recordatorios calls for alarms while the app
        // is open.
        try (InputStream in = app.getAssets().open("index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("window.alarmaDesdeApp"));
        }
        // Ya concedido: el contador arranca a la vez.
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Recordatorios.appVisible);

        // js only posts to the UI thread, so the main looper must idle before the evaluation is
        // recorded.
        MainActivity.js("uno()");
        ShadowLooper.idleMainLooper();
        assertEquals("uno()", sw.getLastEvaluatedJavascript());

        c.pause();
        assertFalse(Recordatorios.appVisible);
        c.stop().destroy();
        c = null;
        // After destroy, viva is null, so "dos()" is dropped and the last evaluation stays
        // "uno()".
        MainActivity.js("dos()");
        ShadowLooper.idleMainLooper();
        assertEquals("uno()", sw.getLastEvaluatedJavascript());
    }

    @Test
    public void stepsStartWhenThePermissionIsGranted() {
        // Nothing is granted here: speak is dropped by orden and no service starts until the
        // permission answer.
        WebView web = abrir();
        ((MainActivity.Puente) shadowOf(web).getJavascriptInterface("App")).speak("Hola");
        assertNull(shadowOf(app).getNextStartedService());
        ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(req.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)));
        shadowOf(app).grantPermissions(req.requestedPermissions);
        // Simulates the user granting both, then calls the callback that starts the service.
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theListReachesTheAlarmManagerAndReplacesTheOldOne() throws Exception {
        MainActivity.Puente p = puente();
        long ahora = System.currentTimeMillis();
        // Item "b" is a minute in the past and gets no alarm; only "a" is scheduled, with its
        // extras and exact trigger time.
        p.programar("[{\"id\":\"a\",\"at\":" + (ahora + 60_000) + ",\"tit\":\"Agua\",\"ev\":\"e\",\"k\":\"1\"},"
                + "{\"id\":\"b\",\"at\":" + (ahora - 60_000) + "}]");
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, am.getScheduledAlarms().size());
        Intent i = shadowOf(am.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("a", i.getStringExtra("id"));
        assertEquals("Agua", i.getStringExtra("tit"));
        assertEquals(ahora + 60_000, am.getScheduledAlarms().get(0).getTriggerAtMs());

        // A new list replaces the previous one: one alarm remains, now "c".
        p.programar("[{\"id\":\"c\",\"at\":" + (ahora + 120_000) + "}]");
        assertEquals(1, am.getScheduledAlarms().size());
        assertEquals("c", shadowOf(am.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("id"));
    }

    @Test
    public void aCompletionComesBackToThePageOnce() throws Exception {
        WebView web = abrir();
        MainActivity.Puente p = (MainActivity.Puente) shadowOf(web).getJavascriptInterface("App");
        // Completing a reminder both notifies the page through js and queues its ev and k pair.
        Recordatorios.completar(app, new Intent().putExtra("id", "a").putExtra("ev", "e1").putExtra("k", "2026-12-16"));
        ShadowLooper.idleMainLooper();
        assertEquals("window.aplicarAlarmas && aplicarAlarmas()", shadowOf(web).getLastEvaluatedJavascript());
        JSONObject h = new JSONArray(p.pendientes()).getJSONObject(0);
        assertEquals("e1", h.getString("ev"));
        assertEquals("2026-12-16", h.getString("k"));
        // pendientes hands back the queue and empties it, so a second read yields "[]".
        assertEquals("[]", p.pendientes());
    }

    @Test
    public void theAlarmSoundPlaysAtFullVolumeForTheSecondsAsked() {
        // Fake 1000 ms media so the player can prepare; the create listener captures each player
        // made.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> creados = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, s) -> creados.add(mp));
        puente().sonar(4);
        ShadowLooper.idleMainLooper();
        ShadowMediaPlayer s = shadowOf(creados.get(0));
        assertTrue(creados.get(0).isPlaying());
        assertTrue(creados.get(0).isLooping());
        assertEquals(1f, s.getLeftVolume(), 0f);
        // After the 4 seconds asked for, the player has been released (END state).
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, s.getState());
    }

    @Test
    public void stepsFromThePageChangeTheCountAndReachTheService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.Puente p = puente();
        // Drops the start issued by the permission path, so the next started service is the
        // bridge's command.
        shadowOf(app).clearStartedServices();

        // Starting from 0, the manual add sends before 0 and after 100.
        p.addManual(100);
        assertEquals(100, new JSONObject(p.todayJson()).getInt("steps"));
        Intent manual = shadowOf(app).getNextStartedService();
        assertEquals(StepService.ACTION_MANUAL, manual.getAction());
        assertEquals(0, manual.getIntExtra("before", -1));
        assertEquals(100, manual.getIntExtra("after", -1));

        p.setConfig("{\"goal\":10000,\"block\":1000}");
        assertEquals(10000, new JSONObject(p.config()).getInt("goal"));
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(StepService.ACTION_REFRESH, refresh.getAction());
        // The refresh runs in a real service instance to check its notification text: 100 of block
        // 1 of 1,000, goal 10,000, with dot grouping.
        ServiceController<StepService> svc = Robolectric.buildService(StepService.class, refresh).create().startCommand(0, 1);
        Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        assertEquals("Bloque 1: 100 / 1.000  ·  Meta 10.000", n.extras.getString(Notification.EXTRA_TEXT));

        p.speak("Hola");
        assertEquals("Hola", shadowOf(app).getNextStartedService().getStringExtra("text"));
        // Reset brings today's count to 0 and leaves the history empty.
        p.resetToday();
        assertEquals(StepService.ACTION_REFRESH, shadowOf(app).getNextStartedService().getAction());
        assertEquals(0, new JSONObject(p.todayJson()).getInt("steps"));
        assertEquals("{}", p.historyJson());
        svc.destroy();
    }
}
