/*
 * On each broadcast, restarts the step service and reschedules reminders, guarding each call so
 * one failure cannot skip the other.
 */
package club.mimeren.equilibra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        try { StepService.start(c); } catch (RuntimeException ignored) {}
        try { Recordatorios.reprogramar(c); } catch (RuntimeException ignored) {}
    }
}
