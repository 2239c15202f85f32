package club.mimeren.equilibra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Recibe los recordatorios a su hora: suena, abre la ventana de las alarmas o
 *  mete una notificacion, y atiende los botones de esa notificacion. */
public class Recordatorios extends BroadcastReceiver {

    static final String CANAL = "recordatorios";
    static final String CANAL_ALARMA = "alarmas";
    private static final String PREFS = "recordatorios";

    /** Canal silencioso del aviso y la "ventana de las alarmas". */
    static final String CANAL_AVISO = "alarmas_aviso";

    /**
     * Set outside this class. It is volatile so that onReceive sees the latest value.
     */
    static volatile boolean appVisible = false;

    /** Cambia la lista de avisos: cancela los anteriores, guarda la nueva (para
     *  reprogramarla luego) y pone los que aun no han pasado. */
    static void programar(Context c, String lista) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Reads the old list before it is overwritten. Swapping these two steps would cancel the
        // new alarms and leave the old ones set.
        cancelar(c, p.getString("lista", "[]"));
        p.edit().putString("lista", lista != null ? lista : "[]").apply();
        poner(c, lista);
    }

    /** Tras reiniciar el movil los avisos se borran: vuelve a ponerlos. */
    static void reprogramar(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        poner(c, p.getString("lista", "[]"));
    }

    private static void poner(Context c, String lista) {
        long ahora = System.currentTimeMillis();
        try {
            JSONArray a = new JSONArray(lista != null ? lista : "[]");
            for (int i = 0; i < a.length(); i++) {
                JSONObject r = a.getJSONObject(i);
                // Past entries are skipped. An entry without "at" reads as 0 and is never
                // scheduled.
                if (r.optLong("at") > ahora) programarUno(c, r);
            }
        } catch (Exception ignore) {}
    }

    /** Programa UN aviso a su hora (tambien sirve para el pospuesto). */
    static void programarUno(Context c, JSONObject r) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Datos extra del aviso, para su ventana y para rehacerlo al posponer.
        String extra = "";
        // If building fails, extra stays "" and textoOk and posponer fall back to their defaults.
        try { extra = new JSONObject()
                .put("ini", r.optLong("ini", 0))
                .put("todo", r.optBoolean("todo", false))
                .put("cuando", r.optString("cuando", ""))
                .put("col", r.optString("col", ""))
                .put("ent", r.optString("ent", ""))
                .put("img", r.optString("img", ""))
                .put("okt", r.optString("okt", "Tarea completada"))
                .put("cols", r.optJSONArray("cols") != null ? r.optJSONArray("cols") : new JSONArray())
                .put("sel", r.optJSONArray("sel") != null ? r.optJSONArray("sel") : new JSONArray())
                .put("t1", r.optString("t1", "")).put("t2", r.optString("t2", "")).toString();
        } catch (Exception ignore) {}
        PendingIntent pi = intento(c, r.optString("id"), r.optString("tit", "Amable Life"),
                r.optString("txt", ""), r.optString("ev", ""), r.optString("k", ""),
                r.optBoolean("ul", true), r.optInt("dur", 60), r.optBoolean("gr", true),
                extra);
        long at = r.optLong("at");
        // From API 31, setExact without the exact-alarm permission throws, so the alarm falls back
        // to an inexact time instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); // a esta hora aprox, sin permiso
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); // la hora justa + en idle
        }
    }

    private static void cancelar(Context c, String lista) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            JSONArray a = new JSONArray(lista);
            for (int i = 0; i < a.length(); i++)
                am.cancel(intento(c, a.getJSONObject(i).optString("id"), "", "", "", "", true, 60, true, ""));
        } catch (Exception ignore) {}
    }

    /** El Intent del aviso: el id viaja EN la acción para que sea único y se pueda
     *  cancelar, y lleva todo para montar la notificación y la "ventana de las
     *  alarmas". */
    private static PendingIntent intento(Context c, String id, String tit, String txt, String ev, String k, boolean ul, int dur, boolean gr, String extra) {
        Intent i = new Intent(c, Recordatorios.class)
                .setAction("club.mimeren.equilibra.RECORDATORIO." + id);
        i.putExtra("id", id).putExtra("tit", tit).putExtra("txt", txt)
         .putExtra("ev", ev).putExtra("k", k).putExtra("ul", ul)
         .putExtra("dur", dur).putExtra("gr", gr).putExtra("extra", extra);
        // PendingIntent matching ignores extras but uses the action and request code, so putting
        // the id in both keeps one alarm per id. Scheduling the same id again replaces the earlier
        // alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
        return PendingIntent.getBroadcast(c, id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context c, Intent i) {
        // A null action becomes "" so the startsWith checks below cannot throw.
        String accion = i.getAction() == null ? "" : i.getAction();
        String id = i.getStringExtra("id");
        // Botones de la notificación: parar, posponer, completar.
        if (accion.startsWith(PARAR)) { quitar(c, id); return; }
        // Defaults to 5 minutes when the button carries no "min".
        if (accion.startsWith(POSPONER)) { posponer(c, i, i.getIntExtra("min", 5)); return; }
        if (accion.startsWith(COMPLETAR)) { completar(c, i); return; }

        // En modo avión o No molestar no suena nada.
        if (modoAvion(c) || modoLuna(c)) return;

        // Con la app en primer plano solo los avisos pospuestos pasan a la app,
        // que los muestra por dentro. Desde segundo plano: servicio y ventana.
        if (appVisible) {
            // Only postponed alarms carry an id ending in "|pos". Every other alarm is dropped
            // while the app is in front.
            if (id == null || !id.endsWith("|pos")) return;
            try {
                JSONObject a = new JSONObject()
                        .put("ev", i.getStringExtra("ev"))
                        .put("k", i.getStringExtra("k"))
                        .put("txt", i.getStringExtra("txt"))
                        .put("ul", i.getBooleanExtra("ul", true));
                MainActivity.js("window.alarmaDesdeApp && alarmaDesdeApp(" + a + ")");
            } catch (Exception ignore) {}
            return;
        }

        Intent ventana = new Intent(c, AlarmaActivity.class).putExtras(i)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // 1) El servicio de la alarma.
        try {
            // If the system refuses to start the service, this throws and the insistent
            // notification below takes its place.
            c.startForegroundService(new Intent(c, AlarmaService.class).putExtras(i));
        } catch (Exception e) {
            // 2) Si no deja arrancar el servicio: notificación insistente en su lugar.
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            crearCanal(c);
            Notification n = construir(c, i, CANAL_ALARMA);
            n.flags |= Notification.FLAG_INSISTENT;
            // A refused notify is swallowed, and the window below is still tried.
            try { nm.notify(nid(i.getStringExtra("id")), n); } catch (SecurityException s) {}
        }
        // 3) La ventana encima, si hay permiso para dibujar sobre otras apps.
        if (Settings.canDrawOverlays(c)) {
            try { c.startActivity(ventana); } catch (Exception ignore) {}
        }
    }

    /** El texto del botón de completar, según lo que diga el aviso. */
    static String textoOk(Intent i) {
        try {
            // A missing or unreadable extra gives the default button text.
            JSONObject x = new JSONObject(i.getStringExtra("extra") != null ? i.getStringExtra("extra") : "{}");
            return x.optString("okt", "Tarea completada");
        } catch (Exception e) { return "Tarea completada"; }
    }

    private static final String PARAR = "club.mimeren.equilibra.PARAR.";
    private static final String POSPONER = "club.mimeren.equilibra.POSPONER.";
    private static final String COMPLETAR = "club.mimeren.equilibra.COMPLETAR.";

    /** Id de la notificación de un aviso (7 si no tiene id). */
    static int nid(String id) { return id == null ? 7 : id.hashCode(); }

    /** Notificación de alarma a pantalla completa. */
    static Notification construir(Context c, Intent i, String canal) {
        String id = i.getStringExtra("id");
        // Pantalla completa: abre la ventana de las alarmas.
        Intent ventana = new Intent(c, AlarmaActivity.class).putExtras(i)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The "v" prefix gives a request code separate from the broadcast alarm for the same id.
        PendingIntent vent = PendingIntent.getActivity(c, ("v" + id).hashCode(), ventana,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, canal)
                .setSmallIcon(R.drawable.ic_stat_pasos)
                .setContentTitle(i.getStringExtra("tit"))
                .setContentText(i.getStringExtra("txt"))
                .setStyle(new Notification.BigTextStyle().bigText(i.getStringExtra("txt")))
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(vent).setFullScreenIntent(vent, true)
                // Cerrarla también la silencia.
                .setDeleteIntent(boton(c, PARAR, i, 0))
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, "Enterado",
                        boton(c, PARAR, i, 0)).build())
                .addAction(new Notification.Action.Builder(null, "Posponer 5 min",
                        boton(c, POSPONER, i, 5)).build());
        if (i.getBooleanExtra("ul", true))
            b.addAction(new Notification.Action.Builder(null, textoOk(i),
                    boton(c, COMPLETAR, i, 0)).build());
        // Se retira sola pasada la duración del aviso (en segundos).
        int dur = i.getIntExtra("dur", 60);
        // dur is in seconds, so 60 gives 60000 ms. Zero or negative means no timeout.
        if (dur > 0) b.setTimeoutAfter(dur * 1000L);
        return b.build();
    }

    /** Canal SILENCIOSO del aviso y la "ventana de las alarmas" (el sonido lo
     *  pone el reproductor propio, no el canal). */
    static void crearCanalAviso(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel keeps its sound and vibration once created, so this only sets them the first
        // time. Changing these values later has no effect on phones that already have the channel.
        if (nm == null || nm.getNotificationChannel(CANAL_AVISO) != null) return;
        // IMPORTANCE_HIGH = emergente. El SONIDO lo reproduce la app, no el canal.
        NotificationChannel ch = new NotificationChannel(CANAL_AVISO, "Ventana de las alarmas", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("El aviso y la ventana de tus recordatorios (el sonido se elige en «Alarmas del calendario»)");
        ch.setSound(null, null); // el tono lo pone la app, no el canal
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{ 0, 600, 300, 600, 300, 600 });
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // que se vea sobre bloqueo
        nm.createNotificationChannel(ch);
    }

    /** En modo avión el recordatorio no suena. */
    @SuppressWarnings("deprecation")
    static boolean modoAvion(Context c) {
        try {
            return android.provider.Settings.Global.getInt(c.getContentResolver(),
                    android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception e) { return false; }
    }

    /** Modo Luna: cualquier No molestar activo (prioridad, solo alarmas o
     *  silencio total). */
    static boolean modoLuna(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            int f = nm == null ? 0 : nm.getCurrentInterruptionFilter();
            return f == NotificationManager.INTERRUPTION_FILTER_NONE
                    || f == NotificationManager.INTERRUPTION_FILTER_ALARMS
                    || f == NotificationManager.INTERRUPTION_FILTER_PRIORITY;
        } catch (Exception e) { return false; }
    }

    /** Quita la notificación del aviso, para el sonido y detiene el servicio. */
    static void quitar(Context c, String id) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same nid as the notify call, so the cancel reaches that exact notification.
        if (nm != null) nm.cancel(nid(id));
        parar();
        try { c.stopService(new Intent(c, AlarmaService.class)); } catch (Exception ignore) {}
    }

    /** Lo deja para dentro de unos minutos: la misma alarma más tarde, con el
     *  id terminado en "|pos". */
    static void posponer(Context c, Intent i, int min) {
        String id = i.getStringExtra("id");
        // Silences and removes the current alarm before the later one is set.
        quitar(c, id);
        // Strips a trailing "|pos" before adding it again, so "a|pos" becomes "a" and then "a|pos"
        // again. Postponing twice replaces the pending postponed alarm instead of stacking a new
        // one.
        String base = id == null ? "x" : id.replaceAll("\\|pos$", "");
        try {
            // Vuelve marcado como pospuesto (una sola vez).
            String txt = i.getStringExtra("txt");
            // Adds the prefix only once, so repeated postponing does not pile up "Pospuesto".
            if (txt != null && !txt.startsWith("Pospuesto")) txt = "Pospuesto · " + txt;
            JSONObject r = new JSONObject()
                    .put("id", base + "|pos")
                    .put("at", System.currentTimeMillis() + min * 60000L)
                    .put("tit", i.getStringExtra("tit"))
                    .put("txt", txt)
                    .put("ev", i.getStringExtra("ev"))
                    .put("k", i.getStringExtra("k"))
                    .put("ul", i.getBooleanExtra("ul", true))
                    .put("dur", i.getIntExtra("dur", 60))
                    .put("gr", i.getBooleanExtra("gr", true));
            // Lleva los mismos datos extra que el aviso original.
            try {
                JSONObject extra = new JSONObject(i.getStringExtra("extra") != null
                        ? i.getStringExtra("extra") : "{}");
                Iterator<String> ks = extra.keys();
                // Copies the extra keys back to the top level so that programarUno can rebuild the
                // same extra for the postponed alarm. "ent" is then overwritten after the copy.
                while (ks.hasNext()) { String k = ks.next(); r.put(k, extra.get(k)); }
                r.put("ent", "Solo quita este aviso pospuesto");
            } catch (Exception ignore) {}
            programarUno(c, r);
        } catch (Exception ignore) {}
    }

    /** Se marca la tarea hecha DESDE la notificación: la app lo aplica después. */
    static void completar(Context c, Intent i) {
        quitar(c, i.getStringExtra("id"));
        // Guarda el completo para la app; el JS lo recoge al volver.
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // Appends without checking for duplicates, so marking the same task twice leaves two
            // entries.
            JSONArray hechos = new JSONArray(p.getString("hechos", "[]"));
            hechos.put(new JSONObject().put("ev", i.getStringExtra("ev")).put("k", i.getStringExtra("k")));
            p.edit().putString("hechos", hechos.toString()).apply();
        } catch (Exception ignore) {}
        // Si la app está viva, que lo aplique ya.
        MainActivity.js("window.aplicarAlarmas && aplicarAlarmas()");
    }

    /** Devuelve lo completado desde las notificaciones y vacía la lista. */
    static String pendientes(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String h = p.getString("hechos", "[]");
        // Reads and then empties the list, so each completion is handed over only once.
        p.edit().putString("hechos", "[]").apply();
        return h;
    }

    /** El tono elegido = el sonido del canal de las alarmas (o el de alarma
     *  por defecto). */
    static Uri sonidoElegido(Context c) {
        // Creating the channel first means getSound returns the tone set at creation, or the
        // user's later choice.
        crearCanal(c); // por si acaso
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(CANAL_ALARMA);
        Uri s = ch == null ? null : ch.getSound();
        return s != null ? s : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    }

    /** El canal de las alarmas, con su tono fijado al crearlo. */
    static void crearCanal(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same as the silent channel: the tone is fixed only on first creation, and after that the
        // user can change it in system settings.
        if (nm == null || nm.getNotificationChannel(CANAL_ALARMA) != null) return;
        Uri tono = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (tono == null) tono = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (tono == null) tono = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // IMPORTANCE_HIGH = emergente.
        NotificationChannel ch = new NotificationChannel(CANAL_ALARMA, "Alarmas del calendario", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Suenan como una alarma a la hora de tus recordatorios");
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{ 0, 600, 300, 600, 300, 600 }); // vibra en pulsos
        // USO ALARMA: suena por el canal de alarmas del móvil.
        ch.setSound(tono, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /* --- El sonido propio --------------------------------------------------
       Con el tono elegido en la app, siempre en bucle, y se para solo al acabar
       el tiempo. Con rampa arranca bajito y sube poco a poco. */

    private static final Handler manejador = new Handler(Looper.getMainLooper());
    // Handler aparte para la rampa de volumen: así no la borra
    // manejador.removeCallbacksAndMessages.
    private static final Handler rampa = new Handler(Looper.getMainLooper());
    private static MediaPlayer mp;
    private static AudioManager audio;
    private static int volAntes = -1;

    /** Suena la alarma propia unos segundos, a volumen entero. */
    static void sonar(Context c, int segundos) { sonar(c, segundos, false); }

    /** Una sola alarma a la vez: un recordatorio nuevo APAGA el que ya suene y
     *  pone el suyo. */
    static void sonar(Context c, int segundos, boolean gradual) {
        // The application context is kept because the work runs later on the main thread, after
        // the receiver has returned.
        Context app = c.getApplicationContext();
        // Se reproduce en el hilo principal.
        manejador.post(() -> sonarYa(app, segundos, gradual));
    }

    private static synchronized void sonarYa(Context c, int segundos, boolean gradual) {
        // Stopping first keeps a single player. A new alarm always replaces the one that is
        // sounding.
        parar();
        // Candidatos en orden: el tono elegido y, si no abre, los del sistema.
        Uri[] candidatos = {
            sonidoElegido(c),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        };
        for (Uri u : candidatos) {
            if (u == null) continue;
            MediaPlayer p = new MediaPlayer();
            try {
                p.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                p.setDataSource(c, u);
                p.setLooping(true);
                p.prepare();
                // Con rampa arranca al 30 % y sube; si no, a volumen entero.
                float v0 = gradual ? 0.3f : 1f;
                p.setVolume(v0, v0);
                p.start();
                mp = p;
                break;
            } catch (Exception e) { try { p.release(); } catch (Exception ig) {} }
        }
        // When no candidate opens, there is nothing to ramp or stop later.
        if (mp == null) return; // ningún tono se pudo abrir
        final MediaPlayer suena = mp; // la rampa solo vive con el tono que arrancó
        // Clears the earlier stop timer and any queued volume change on manejador, so an older
        // alarm's timer cannot cut this one short. The ramp lives on its own handler and is not
        // touched here.
        manejador.removeCallbacksAndMessages(null);
        subirVolumen(c, gradual);
        if (gradual) {
            // Sube del 30 % al 100 % en 20 pasos de 250 ms sobre la MISMA pista.
            for (int n = 1; n <= 20; n++) {
                // Volume climbs in even steps of 0.035. For example, step 1 is 0.335, step 10 is
                // 0.65 and step 20 reaches 1.0, 5000 ms after the start.
                float v = 0.3f + (0.7f * n / 20f);
                rampa.postDelayed(() -> {
                    // Solo si sigue sonando la misma pista.
                    try { if (suena == mp) suena.setVolume(v, v); } catch (Exception ig) {}
                }, n * 250L);
            }
        }
        // Para sola al acabar el tiempo (mínimo 3 s).
        manejador.postDelayed(Recordatorios::parar, Math.max(3, segundos) * 1000L);
    }

    /** Para la alarma propia y devuelve el volumen de la pista a su sitio. */
    static synchronized void parar() {
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignore) {}
            try { mp.release(); } catch (Exception ignore) {}
            mp = null;
        }
        devolverVolumen();
    }

    /** Sube el volumen de la pista de alarma al 75 % si está por debajo y se
     *  acuerda del de antes para devolverlo al parar. Si ya estaba fuerte, no
     *  toca nada. */
    private static void subirVolumen(Context c, boolean gradual) {
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int act = am.getStreamVolume(AudioManager.STREAM_ALARM);
            // Target is three quarters of the maximum, rounded up. With a maximum of 7 it is
            // ceil(5.25) = 6, and with 15 it is 12.
            int obj = (int) Math.ceil(max * 0.75);
            if (act >= obj) return; // ya va alto: no se mete con el volumen ajeno
            // Only the first raise saves the level, so back-to-back alarms restore the user's own
            // volume rather than the raised one.
            if (volAntes < 0) volAntes = act;
            audio = am;
            // Se aplica después, y solo si la alarma sigue sonando.
            manejador.postDelayed(() -> {
                // If parar ran before this post, mp is null and the volume is left alone.
                try { if (mp != null) am.setStreamVolume(AudioManager.STREAM_ALARM, obj, 0); }
                catch (Exception e) {}
            }, 0);
        } catch (Exception ignore) {}
    }

    /** Le devuelve al stream de alarma el volumen que tenía. */
    private static void devolverVolumen() {
        if (volAntes >= 0 && audio != null) {
            try { audio.setStreamVolume(AudioManager.STREAM_ALARM, volAntes, 0); }
            catch (Exception ignore) {}
        }
        // Always resets the saved level, even when nothing was changed, so the next alarm saves
        // afresh.
        volAntes = -1;
    }

    private static PendingIntent boton(Context c, String accion, Intent i, int min) {
        String id = i.getStringExtra("id");
        Intent b = new Intent(c, Recordatorios.class).setAction(accion + id);
        b.putExtras(i).putExtra("min", min);
        // Action plus id makes each button of each alarm a separate PendingIntent. The "min" extra
        // tells posponer how long to wait.
        return PendingIntent.getBroadcast(c, (accion + id).hashCode(), b,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
