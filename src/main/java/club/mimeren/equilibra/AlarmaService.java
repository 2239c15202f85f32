/*
 * Runs the alarm as a foreground service. Each start builds the notification through
 * Recordatorios, promotes the service under a notification id derived from the alarm id, starts
 * the sound for "dur" seconds and schedules stopSelf half a second after. onDestroy clears that
 * timer and stops the sound, so however the service stops, the alarm ends.
 */
package club.mimeren.equilibra;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Servicio en primer plano que hace sonar la alarma durante "dur" segundos
 * y después se detiene.
 */
public class AlarmaService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // Without an intent there is nothing to show, so the service stops at once.
        if (i == null) { stopSelf(); return START_NOT_STICKY; }
        Recordatorios.crearCanalAviso(this);
        Notification n = Recordatorios.construir(this, i, Recordatorios.CANAL_AVISO);
        int nid = Recordatorios.nid(i.getStringExtra("id"));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(nid, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(nid, n);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
        int dur = i.getIntExtra("dur", 60);
        // A zero or negative duration means one hour.
        if (dur <= 0) dur = 3600;
        Recordatorios.sonar(this, dur, i.getBooleanExtra("gr", true));
        // A new start cancels the previous timer, so the latest alarm's duration decides when the
        // service stops.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopSelf, dur * 1000L + 500);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        Recordatorios.parar();
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignore) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
