/*
 * Keeps today's step count, active time, sensor baseline, a 90-day history and the JSON config in
 * one private SharedPreferences file. Every access to daily data first calls rollDay, so a date
 * change archives the previous day's totals and zeroes today's before anything else runs. onSensor
 * turns the cumulative sensor value into a delta against the stored baseline, and addManual and
 * resetToday adjust the same today counter.
 */
package club.mimeren.equilibra;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Almacén local del contador (SharedPreferences "pasos"). Todo el acceso se
// serializa con synchronized.
final class StepStore {

    private StepStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("pasos", Context.MODE_PRIVATE);
    }

    /**
     * Local-date keys in this form sort lexicographically in date order, which rollDay relies on
     * when trimming.
     */
    static String todayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // Archiva el día en curso y abre uno nuevo si ha cambiado la fecha.
    static synchronized void rollDay(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String stored = p.getString("day", null);
        String today = todayKey();
        if (today.equals(stored)) return;
        SharedPreferences.Editor ed = p.edit();
        // On first run there is no stored day, so only the fresh counters are written.
        if (stored != null) {
            try {
                JSONObject hist = new JSONObject(p.getString("history", "{}"));
                JSONObject day = new JSONObject();
                day.put("steps", p.getInt("today", 0));
                day.put("activeMs", p.getLong("activeMs", 0));
                hist.put(stored, day);
                List<String> keys = new ArrayList<>();
                for (Iterator<String> it = hist.keys(); it.hasNext(); ) keys.add(it.next());
                Collections.sort(keys);
                // Removes the oldest keys until 90 remain: with 92 entries, indices 0 and 1 go. If
                // JSON parsing fails, the archive is skipped but the day still resets below.
                for (int i = 0; i < keys.size() - 90; i++) hist.remove(keys.get(i)); // 90 días
                ed.putString("history", hist.toString());
            } catch (JSONException ignored) {}
        }
        ed.putString("day", today).putInt("today", 0).putLong("activeMs", 0).apply();
    }

    // Suma el delta del sensor al total. Devuelve {antes, después}.
    static synchronized int[] onSensor(Context ctx, float total) {
        rollDay(ctx);
        SharedPreferences p = prefs(ctx);
        // -1 means there is no baseline yet, so the first reading only records it and adds no
        // steps.
        float prev = p.getFloat("lastSensor", -1f);
        int before = p.getInt("today", 0);
        int delta = 0;
        if (prev >= 0) {
            // Example: baseline 1000 and reading 1040 give 40 steps. If the reading drops below
            // the baseline, say to 30, the whole reading counts and the delta is 30.
            delta = Math.round(total - prev);
            if (delta < 0) delta = Math.round(total); // reinicio del sensor
            // A delta above 50,000 adds nothing, but the baseline still moves to the new reading.
            if (delta > 50_000) delta = 0;            // lectura absurda
        }
        long now = System.currentTimeMillis();
        long activeMs = p.getLong("activeMs", 0);
        long lastStepAt = p.getLong("lastStepTime", 0);
        if (delta > 0) {
            if (lastStepAt > 0) {
                long gap = now - lastStepAt;
                // A gap of 15 s or more counts as a pause; the first step after it, or the first
                // step ever, only updates lastStepTime.
                if (gap < 15_000) activeMs += gap; // tiempo "activo" (pausas largas fuera)
            }
            lastStepAt = now;
        }
        p.edit().putFloat("lastSensor", total).putInt("today", before + delta)
                .putLong("activeMs", activeMs).putLong("lastStepTime", lastStepAt).apply();
        return new int[]{before, before + delta};
    }

    // Ajuste manual. Devuelve {antes, después}.
    static synchronized int[] addManual(Context ctx, int delta) {
        rollDay(ctx);
        SharedPreferences p = prefs(ctx);
        int before = p.getInt("today", 0);
        // Clamped at zero: removing 300 from 200 leaves 0, and the returned after is 0.
        int after = Math.max(0, before + delta);
        p.edit().putInt("today", after).apply();
        return new int[]{before, after};
    }

    static synchronized void resetToday(Context ctx) {
        rollDay(ctx);
        prefs(ctx).edit().putInt("today", 0).putLong("activeMs", 0).apply();
    }

    static synchronized int steps(Context ctx) {
        rollDay(ctx);
        return prefs(ctx).getInt("today", 0);
    }

    static synchronized String todayJson(Context ctx) {
        rollDay(ctx);
        SharedPreferences p = prefs(ctx);
        try {
            JSONObject o = new JSONObject();
            // After rollDay the stored day is normally today, so todayKey is only a fallback.
            o.put("date", p.getString("day", todayKey()));
            o.put("steps", p.getInt("today", 0));
            o.put("activeMs", p.getLong("activeMs", 0));
            return o.toString();
        } catch (JSONException e) { return "{}"; }
    }

    static synchronized String historyJson(Context ctx) {
        rollDay(ctx);
        return prefs(ctx).getString("history", "{}");
    }

    static synchronized void setConfig(Context ctx, String json) {
        prefs(ctx).edit().putString("config", json).apply();
    }

    static synchronized JSONObject config(Context ctx) {
        // Missing or malformed config yields an empty object, so the callers' optX defaults apply.
        try { return new JSONObject(prefs(ctx).getString("config", "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

}
