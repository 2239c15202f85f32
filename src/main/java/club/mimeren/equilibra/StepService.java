/*
 * Runs a foreground service that turns step-counter readings into a live notification and into
 * milestone announcements with a tone and speech. Each sensor event goes to StepStore.onSensor,
 * which returns the count before and after the event. announce compares the two against the goal,
 * every and block settings in the stored config, then plays a tone, vibrates on reaching the goal
 * and speaks after a short delay. speak takes transient ducking audio focus and tags each
 * utterance with an id, so the progress listener gives focus back for that utterance only. The
 * minute tick, the REFRESH and MANUAL actions and sensor events all rebuild the notification.
 */
package club.mimeren.equilibra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import org.json.JSONObject;

public class StepService extends Service implements SensorEventListener {

    /**
     * Intent actions dispatched in onStartCommand; SPEAK reads its text from the "text" extra and
     * MANUAL reads the "before" and "after" ints, each defaulting to 0.
     */
    static final String ACTION_REFRESH = "club.mimeren.equilibra.REFRESH";
    static final String ACTION_MANUAL = "club.mimeren.equilibra.MANUAL";
    static final String ACTION_SPEAK = "club.mimeren.equilibra.SPEAK";

    private static final String CHANNEL = "contador";
    private static final int NOTIF_ID = 1;
    private static final Locale ES = new Locale("es", "ES");
    /**
     * Package-visible static, set in onCreate before the first notification is built, because
     * buildNotification uses it to choose the title.
     */
    static boolean hasSensor = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SensorManager sensors;
    private PowerManager.WakeLock wakeLock;
    /**
     * Time of the last posted notification, used by updateNotification to limit unforced updates
     * to one per second.
     */
    private long lastNotif;
    private TextToSpeech tts;
    private boolean ttsReady;
    /**
     * Holds only the latest text requested before TextToSpeech finished initialising; an earlier
     * pending text is overwritten.
     */
    private String pendingSpeech;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private String utterance; // id de la frase que tiene el foco

    /**
     * Reschedules itself on the main looper every 60 seconds until onDestroy clears the handler.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateNotification(true);   // refresca la notificación aunque no entren pasos
            handler.postDelayed(this, 60_000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Pasos de hoy",
                NotificationManager.IMPORTANCE_LOW); // sin sonido
        ch.setDescription("Muestra los pasos de hoy mientras la app cuenta");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        sensors = getSystemService(SensorManager.class);
        // Preferimos el contador de pasos wake-up, que admite latencia por lotes.
        boolean batched = true;
        // Passing true asks for the wake-up variant; if there is none, the plain counter is used
        // and batched becomes false, which later selects zero report latency plus a partial wake
        // lock.
        Sensor s = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER, batched);
        if (s == null) { batched = false; s = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER); }
        hasSensor = s != null;

        // startForeground comes before sensor registration and TTS setup because a service
        // launched with startForegroundService must enter the foreground promptly; Android 14 and
        // later get the health type explicitly.
        Notification n = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
        } else {
            startForeground(NOTIF_ID, n);
        }

        if (s != null) {
            // The last argument is the maximum report latency in microseconds, so batched events
            // may arrive up to 3 seconds late; 0 asks for immediate delivery.
            sensors.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL,
                    batched ? 3_000_000 : 0);
            if (!batched) {
                // Retenemos la CPU para que el contador no se detenga con la pantalla apagada.
                wakeLock = getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "equilibra:pasos");
                wakeLock.acquire();
            }
        }

        audio = getSystemService(AudioManager.class);
        // Initialisation is asynchronous: until this callback succeeds, ttsReady stays false and
        // speak only stores its text. On failure the callback returns early, ttsReady never
        // becomes true, and later messages only replace pendingSpeech.
        tts = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) return;
            tts.setLanguage(ES);
            // El habla se reproduce como guía de navegación.
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                // Focus is given back when the utterance that took it finishes or fails, so ducked
                // audio returns to full volume.
                @Override public void onDone(String id) { releaseFocus(id); }
                @Override public void onError(String id) { releaseFocus(id); }
            });
            ttsReady = true;
            if (pendingSpeech != null) { speak(pendingSpeech); pendingSpeech = null; }
        });

        // The first refresh comes a minute after creation; tick keeps that interval from then on.
        handler.postDelayed(tick, 60_000);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service, so there is nothing
        // to dispatch.
        if (intent == null || intent.getAction() == null) return START_STICKY;
        switch (intent.getAction()) {
            case ACTION_REFRESH:
                updateNotification(true);
                break;
            case ACTION_SPEAK: {
                String text = intent.getStringExtra("text");
                if (text != null) speak(text);
                break;
            }
            case ACTION_MANUAL:
                // Anuncia un ajuste manual ya aplicado (recuento antes y después).
                announce(intent.getIntExtra("before", 0), intent.getIntExtra("after", 0));
                // Forced so the adjusted count shows at once, bypassing the one-second throttle.
                updateNotification(true);
                break;
        }
        return START_STICKY; // el sistema lo reinicia si lo mata
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onSensorChanged(SensorEvent event) {
        // values[0] is the sensor's cumulative count; StepStore turns it into a delta against its
        // stored baseline.
        int[] r = StepStore.onSensor(this, event.values[0]);
        if (r[1] != r[0]) { // hubo pasos nuevos
            announce(r[0], r[1]);
            // Unforced, so a burst of sensor events updates the notification at most once per
            // second.
            updateNotification(false);
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Block milestones take priority over the periodic every count, and the goal phrase is
     * appended to whichever fires. With block 2000 and every 500, going from 1990 to 2010
     * announces block 1 at 2000 steps, while going from 480 to 510 says 500 steps. Crossings are
     * found by integer division, so a jump over several boundaries announces only the highest one.
     */
    private void announce(int before, int after) {
        JSONObject cfg = StepStore.config(this);
        int goal = cfg.optInt("goal", 8000);
        // The lower bounds keep both divisors positive even if the config holds 0 or a negative
        // value.
        int every = Math.max(50, cfg.optInt("every", 500));
        int block = Math.max(100, cfg.optInt("block", 2000));
        // voice turns off only the periodic every messages; block and goal messages are still
        // spoken.
        boolean voice = cfg.optBoolean("voice", true);
        boolean blocks = cfg.optBoolean("blockOn", true);
        boolean justReachedGoal = before < goal && after >= goal;

        String msg = null;
        int reachedBlock = blocks ? (after / block) : 0;
        if (blocks && reachedBlock > before / block) {
            msg = "¡Enhorabuena! Ya has alcanzado " + (reachedBlock * block)
                    + " pasos. Bloque " + reachedBlock + " completado.";
            if (justReachedGoal) msg += " ¡Y has cumplido la meta del día!";
        } else if (voice && after / every > before / every) {
            msg = "Llevas " + ((after / every) * every) + " pasos.";
            if (justReachedGoal) msg += " ¡Has cumplido la meta del día!";
        } else if (justReachedGoal) {
            msg = "¡Has cumplido la meta del día!";
        }
        // When no milestone was crossed there is no tone, no vibration and no speech.
        if (msg == null) return;

        playTone(cfg.optString("sound", "campana"));
        if (justReachedGoal) vibrate();
        String finalMsg = msg;
        // Pausa para que el tono se oiga antes de que empiece a hablar.
        handler.postDelayed(() -> speak(finalMsg), 700);
    }

    /**
     * An unknown or missing name falls back to the default tone, and "ninguno" plays nothing.
     */
    private void playTone(String sound) {
        int tone;
        switch (sound) {
            case "bip": tone = ToneGenerator.TONE_PROP_BEEP2; break;
            case "silbato": tone = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD; break;
            case "ninguno": return;
            default: tone = ToneGenerator.TONE_PROP_ACK; // campana
        }
        try {
            // Volume 90 of 100 on the music stream; the generator is released 800 ms later, after
            // the 400 ms tone ends. The constructor can throw when audio is unavailable, and the
            // catch swallows that.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
            tg.startTone(tone, 400);
            handler.postDelayed(tg::release, 800);
        } catch (RuntimeException ignored) {
            // sin audio disponible en este momento
        }
    }

    private void vibrate() {
        Vibrator v = getSystemService(Vibrator.class);
        if (v == null) return;
        // Pattern: no delay, 150 ms on, 80 ms off, 150 ms on; -1 means no repeat.
        v.vibrate(VibrationEffect.createWaveform(new long[]{0, 150, 80, 150}, -1));
    }

    /**
     * Package-visible and synchronized with releaseFocus, so focus and utterance change together.
     */
    synchronized void speak(String text) {
        if (!ttsReady) { pendingSpeech = text; return; }
        // Baja la música un momento (foco con ducking) mientras habla.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build();
        audio.requestAudioFocus(focus);
        // A fresh id per call lets releaseFocus ignore completion callbacks from earlier
        // utterances, and QUEUE_FLUSH drops any speech still playing.
        utterance = "aviso" + System.currentTimeMillis();
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance);
    }

    private synchronized void releaseFocus(String id) {
        // Only the utterance that currently owns focus releases it, and focus is cleared so a
        // repeated callback does nothing.
        if (focus != null && id.equals(utterance)) { audio.abandonAudioFocusRequest(focus); focus = null; }
    }

    private void updateNotification(boolean force) {
        long now = System.currentTimeMillis();
        // Example: an unforced call 400 ms after the last post returns without posting.
        if (!force && now - lastNotif < 1000) return;
        lastNotif = now;
        getSystemService(NotificationManager.class).notify(NOTIF_ID, buildNotification());
    }

    private Notification buildNotification() {
        int steps = StepStore.steps(this);
        JSONObject cfg = StepStore.config(this);
        int goal = cfg.optInt("goal", 8000);
        int block = Math.max(100, cfg.optInt("block", 2000));

        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title = hasSensor
                ? fmt(steps) + " pasos"
                : "Este teléfono no tiene podómetro";
        // The block number is 1-based and the text shows progress within the current block: with
        // 4350 steps and block 2000 it reads block 3, 350 of 2000, next to the goal.
        String text = "Bloque " + (steps / block + 1) + ": " + fmt(steps % block)
                + " / " + fmt(block) + "  ·  Meta " + fmt(goal);

        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_pasos)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(goal, Math.min(steps, goal), false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_STATUS)
                .setColor(0xFFF08A24)
                .setContentIntent(open);
        return b.build();
    }

    private static String fmt(int n) {
        // Grouping separators follow the Spanish locale.
        return String.format(ES, "%,d", n);
    }

    @Override public void onDestroy() {
        // Drops the tick, any delayed speech and any pending tone releases together.
        handler.removeCallbacksAndMessages(null);
        if (sensors != null) sensors.unregisterListener(this);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (tts != null) tts.shutdown();
        releaseFocus(utterance); // shutdown corta la frase sin llamar a onDone
        super.onDestroy();
    }

    // Si la app de pasos hermana está instalada, ella cuenta y este servicio
    // se queda parado.
    static boolean pcInstalada(Context ctx) {
        // getPackageInfo throws when the package is absent, and any exception counts as not
        // installed.
        try {
            ctx.getPackageManager().getPackageInfo("club.mimeren.pasos", 0);
            return true;
        } catch (Exception e) { return false; }
    }

    static void start(Context ctx) {
        // When pcInstalada is true, a running instance is stopped instead, so only one app counts.
        if (pcInstalada(ctx)) {
            ctx.stopService(new Intent(ctx, StepService.class));
            return;
        }
        // En Android 10+ hace falta el permiso de reconocimiento de actividad;
        // si aún no lo han concedido, no arrancamos.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                && ctx.checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        // Launching with startForegroundService is why onCreate must call startForeground early.
        ctx.startForegroundService(new Intent(ctx, StepService.class));
    }
}
