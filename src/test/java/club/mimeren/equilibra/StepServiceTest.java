/*
 * Robolectric tests for StepService and StepStore. arrancar grants activity recognition, lets
 * StepService.start issue its intent, runs the service with it and completes TextToSpeech
 * initialization. notificacion reads notification id 1, dicho idles a second before reading the
 * last spoken text, and manual sends ACTION_MANUAL with before and after counts. The tests cover
 * sensor counting and announcements, the no-sensor notification, refusal to start, announcement
 * priority, and how the store handles readings, sensor restarts, jumps, active time and day
 * rollover. Store state lives in SharedPreferences "pasos", which some tests edit directly.
 */
package club.mimeren.equilibra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

/** El contador de pasos: servicio, notificación, avisos y su almacén. */
@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pasos = app.getSharedPreferences("pasos", Context.MODE_PRIVATE);

    /** Arranca el servicio como lo pide StepService.start, con la voz ya lista. */
    private ServiceController<StepService> arrancar() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        StepService.start(app);
        Intent i = shadowOf(app).getNextStartedService();
        ServiceController<StepService> sc = Robolectric.buildService(StepService.class, i).create().startCommand(0, 1);
        // Calls the captured init listener with SUCCESS, so the service treats the voice as ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return sc;
    }

    private Notification notificacion() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1); }

    private String dicho() {
        // Idling one second first lets speech the service posts within that span be included.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private void manual(ServiceController<StepService> sc, int antes, int despues) {
        // A later start command (id 2) on the same running instance.
        sc.withIntent(new Intent(StepService.ACTION_MANUAL).putExtra("before", antes).putExtra("after", despues)).startCommand(0, 2);
    }

    @Test
    public void stepsAreCountedAnnouncedAndShown() {
        ShadowSensorManager sm = shadowOf(app.getSystemService(SensorManager.class));
        Sensor contador = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sm.addSensor(contador);
        ServiceController<StepService> sc = arrancar();
        assertEquals("0 pasos", shadowOf(sc.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(sm.hasListener(sc.get(), contador));

        // The first reading, 5000, only sets the baseline, so the count stays 0; 7010 then gives
        // 7010 - 5000 = 2010.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(contador, new float[]{5000}).build());
        assertEquals(0, StepStore.steps(app));
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(contador, new float[]{7010}).build());
        assertEquals(2010, StepStore.steps(app));
        assertEquals("2.010 pasos", notificacion().extras.getString(Notification.EXTRA_TITLE));
        // 2010 steps is 10 into block 2 of 2,000, with the default goal shown as 8,000.
        assertEquals("Bloque 2: 10 / 2.000  ·  Meta 8.000", notificacion().extras.getString(Notification.EXTRA_TEXT));
        // Crossing 2000 is announced as block 1 complete and plays one tone.
        assertEquals("¡Enhorabuena! Ya has alcanzado 2000 pasos. Bloque 1 completado.", dicho());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // Goal lowered to 2500; reading 7510 gives 2510, which crosses it and brings the vibration
        // pattern.
        StepStore.setConfig(app, "{\"goal\":2500}");
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(contador, new float[]{7510}).build());
        assertEquals("Llevas 2500 pasos. ¡Has cumplido la meta del día!", dicho());
        assertArrayEquals(new long[]{0, 150, 80, 150}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());

        // La notificación se refresca cada minuto aunque no entren pasos.
        StepStore.addManual(app, 10);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("2.520 pasos", notificacion().extras.getString(Notification.EXTRA_TITLE));
        sc.destroy();
        // Destroy unregisters the sensor listener.
        assertFalse(sm.hasListener(sc.get()));
    }

    @Test
    public void withoutASensorTheNotificationSaysSoAndItsTapOpensTheApp() {
        // No step counter sensor is added here, so the notification says there is no pedometer.
        Notification n = shadowOf(arrancar().get()).getLastForegroundNotification();
        assertEquals("Este teléfono no tiene podómetro", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theServiceStaysStoppedWithoutPermissionOrWithTheSiblingApp() {
        // Without permission start does nothing; with permission but the sibling package installed
        // it issues a stop instead.
        StepService.start(app);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        PackageInfo hermana = new PackageInfo();
        hermana.packageName = "club.mimeren.pasos";
        shadowOf(app.getPackageManager()).installPackage(hermana);
        StepService.start(app);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void announceLetsABlockBeatTheCountAndTheGoalSpeakOncePerCrossing() {
        ServiceController<StepService> sc = arrancar();
        // 1990 to 2010 crosses block 2000, and the block message wins over a plain count message.
        manual(sc, 1990, 2010);
        assertEquals("¡Enhorabuena! Ya has alcanzado 2000 pasos. Bloque 1 completado.", dicho());
        // 2400 to 2600 crosses 2500 with no block boundary, giving only the count message.
        manual(sc, 2400, 2600);
        assertEquals("Llevas 2500 pasos.", dicho());
        // 8000 is both the end of block 4 and the goal, so the two lines are combined.
        manual(sc, 7990, 8010);
        assertEquals("¡Enhorabuena! Ya has alcanzado 8000 pasos. Bloque 4 completado. ¡Y has cumplido la meta del día!", dicho());
        // Voice, blocks and sound off, with a goal of 8100.
        StepStore.setConfig(app, "{\"goal\":8100,\"voice\":false,\"blockOn\":false,\"sound\":\"ninguno\"}");
        // Crossing 8100 still speaks the goal line; the next step, 8120 to 8600, crosses nothing
        // new, so the last spoken text is unchanged.
        manual(sc, 8010, 8120);
        assertEquals("¡Has cumplido la meta del día!", dicho());
        manual(sc, 8120, 8600);
        assertEquals("¡Has cumplido la meta del día!", dicho());
        // No tone is added once sound is "ninguno"; the three were played by earlier crossings.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());

        // ACTION_SPEAK speaks its text directly, with no looper idle needed.
        sc.withIntent(new Intent(StepService.ACTION_SPEAK).putExtra("text", "Hola")).startCommand(0, 3);
        assertEquals("Hola", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void theStoreCountsReadingsRestartsJumpsAndActiveTime() {
        // Index 1 of the result is today's count; the first reading, 1000, is only a baseline.
        assertEquals(0, StepStore.onSensor(app, 1000)[1]);
        assertEquals(100, StepStore.onSensor(app, 1100)[1]);
        // Reinicio del sensor: cuenta desde 0.
        assertEquals(140, StepStore.onSensor(app, 40)[1]);
        // Salto absurdo: no suma, pero mueve la base.
        assertEquals(140, StepStore.onSensor(app, 90_000)[1]);
        // The base moved to 90000, so 90010 adds 10: 140 + 10 = 150.
        assertEquals(150, StepStore.onSensor(app, 90_010)[1]);

        // Tiempo activo: los huecos de menos de 15 s cuentan, las pausas no.
        pasos.edit().putLong("activeMs", 0).putLong("lastStepTime", System.currentTimeMillis() - 10_000).commit();
        StepStore.onSensor(app, 90_020);
        long activo = pasos.getLong("activeMs", -1);
        // The 10-second gap since the last step is added to active time.
        assertTrue(activo >= 10_000 && activo < 11_000);
        // A 20-second gap is over 15 s, so active time stays the same.
        pasos.edit().putLong("lastStepTime", System.currentTimeMillis() - 20_000).commit();
        StepStore.onSensor(app, 90_030);
        assertEquals(activo, pasos.getLong("activeMs", -1));

        // A manual change of -500 from 150 is clamped to 0.
        assertEquals(0, StepStore.addManual(app, -500)[1]);
    }

    @Test
    public void aNewDayArchivesTheOldOneAndKeepsNinetyDays() throws Exception {
        JSONObject hist = new JSONObject();
        // Ninety history days, built as 28-day months, so the keys are valid and sort by date.
        for (int d = 1; d <= 90; d++) hist.put(String.format("2025-%02d-%02d", 1 + (d - 1) / 28, 1 + (d - 1) % 28), new JSONObject().put("steps", d));
        // The stored day differs from today, so the first read rolls it into history.
        pasos.edit().putString("history", hist.toString()).putString("day", "2026-01-01")
                .putInt("today", 1234).putLong("activeMs", 60_000).commit();
        assertEquals(0, new JSONObject(StepStore.todayJson(app)).getInt("steps"));
        JSONObject h = new JSONObject(StepStore.historyJson(app));
        // 90 old days plus the archived one make 91, so the oldest is dropped to keep 90.
        assertEquals(90, h.length());
        assertEquals(1234, h.getJSONObject("2026-01-01").getInt("steps"));
        assertEquals(60_000, h.getJSONObject("2026-01-01").getLong("activeMs"));
        assertFalse(h.has("2025-01-01"));
        assertTrue(h.has("2025-01-02"));
    }
}
