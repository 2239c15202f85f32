/*
 * Robolectric tests for AlarmaActivity. Each builds the activity from an intent carrying a
 * reminder's extras, then walks its window's view tree to collect texts, buttons and images. They
 * check what the window shows, how a newer intent replaces its content, and what each button does
 * to AlarmaService, AlarmManager and the pending completions. They also check the static faltaTxt
 * countdown wording. The helpers alarma, vistas, textos and boton are shared, and every test
 * builds fresh activities instead of reusing one.
 */
package club.mimeren.equilibra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** La ventana de las alarmas: lo que muestra y sus botones. */
@RunWith(RobolectricTestRunner.class)
public class AlarmaActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * "ul" decides whether a completion button exists (with false it is absent), and "extra" is a
     * JSON string of optional display fields, or null for none.
     */
    private static Intent alarma(boolean ul, String extra) {
        return new Intent(RuntimeEnvironment.getApplication(), AlarmaActivity.class)
                .putExtra("id", "a").putExtra("tit", "Beber agua").putExtra("txt", "Un vaso")
                .putExtra("ev", "e").putExtra("k", "1").putExtra("ul", ul).putExtra("extra", extra);
    }

    /**
     * Depth-first pre-order walk: a parent is added before its children, so the list follows
     * layout order, which the image order check depends on.
     */
    private static <T extends View> List<T> vistas(View v, Class<T> tipo, List<T> hay) {
        if (tipo.isInstance(v)) hay.add(tipo.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vistas(((ViewGroup) v).getChildAt(i), tipo, hay);
        return hay;
    }

    private static List<String> textos(ActivityController<AlarmaActivity> c) {
        List<String> t = new ArrayList<>();
        // Starting at the decor view covers every view in the window, not only the content frame.
        for (TextView v : vistas(c.get().getWindow().getDecorView(), TextView.class, new ArrayList<>())) t.add(v.getText().toString());
        return t;
    }

    /**
     * First button whose text matches exactly; null when there is none, which the tests use to
     * assert absence.
     */
    private static Button boton(ActivityController<AlarmaActivity> c, String texto) {
        for (Button b : vistas(c.get().getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().equals(texto)) return b;
        return null;
    }

    @Test
    public void theWindowShowsTheReminderWithItsPicturesAndTakesANewerOne() {
        // Start 90 minutes ahead, which faltaTxt must render as "1 hora y 30 min".
        long ini = System.currentTimeMillis() + 90 * 60_000;
        ActivityController<AlarmaActivity> c = Robolectric.buildActivity(AlarmaActivity.class, alarma(true,
                "{\"ini\":" + ini + ",\"cuando\":\"Tarea mañana\",\"img\":\"meta\",\"okt\":\"Hecho\",\"col\":\"#16a34a\"}")).setup();
        List<String> t = textos(c);
        assertTrue(t.containsAll(List.of("Amable Life", "RECORDATORIO", "Falta 1 hora y 30 min para", "Beber agua", "Hecho")));
        // The whole text list is the failure message, so a miss shows every text found.
        assertTrue(t.toString(), t.stream().anyMatch(s -> s.endsWith(". Mañana")));
        List<ImageView> fotos = vistas(c.get().getWindow().getDecorView(), ImageView.class, new ArrayList<>());
        // Marca, campana y la planta, cada una con su imagen cargada del paquete.
        assertEquals(3, fotos.size());
        // Expected resources in the order the pre-order walk meets the three images.
        int[] ids = {R.mipmap.ic_launcher_foreground, R.drawable.ic_campana, R.drawable.meta_planta};
        for (int i = 0; i < 3; i++) {
            BitmapDrawable d = (BitmapDrawable) fotos.get(i).getDrawable();
            assertTrue(d.getBitmap().getWidth() > 0);
            // getCreatedFromResId proves each bitmap came from that exact resource, not merely
            // that some image loaded.
            assertEquals(ids[i], shadowOf(d).getCreatedFromResId());
        }

        // newIntent on the live activity must redraw it: new title, t1 and t2 joined by a newline,
        // the default completion label, and a FlorView for img "flor".
        c.newIntent(alarma(true, "{\"img\":\"flor\",\"cols\":[\"#ff0000\",\"#00ff00\",\"#0000ff\",\"#ffff00\",\"#ff00ff\",\"#00ffff\",\"#ffffff\",\"#000000\"],"
                + "\"sel\":[1,3],\"t1\":\"Mi\",\"t2\":\"flor\"}").putExtra("tit", "Meditar"));
        assertTrue(textos(c).containsAll(List.of("Meditar", "Mi\nflor", "Tarea completada")));
        // Exactly one FlorView, so the redraw replaced the old content rather than adding to it.
        assertEquals(1, vistas(c.get().getWindow().getDecorView(), AlarmaActivity.FlorView.class, new ArrayList<>()).size());
    }

    @Test
    public void buttonsDismissPostponeAndComplete() {
        // With ul false there is no completion button; back then finishes the window and stops
        // AlarmaService.
        ActivityController<AlarmaActivity> c = Robolectric.buildActivity(AlarmaActivity.class, alarma(false, null)).setup();
        assertNull(boton(c, "Tarea completada"));
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        assertEquals(AlarmaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        c = Robolectric.buildActivity(AlarmaActivity.class, alarma(true, null)).setup();
        // "Enterado" has the same effect as back: finish plus stopping the service.
        boton(c, "Enterado").performClick();
        assertTrue(c.get().isFinishing());
        assertNotNull(shadowOf(app).getNextStoppedService());

        c = Robolectric.buildActivity(AlarmaActivity.class, alarma(true, null)).setup();
        // The postpone choices share one parent that starts GONE and is only shown by "Posponer".
        View menu = (View) boton(c, "5 min").getParent();
        assertEquals(View.GONE, menu.getVisibility());
        boton(c, "Posponer").performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertNotNull(boton(c, "3 h"));
        boton(c, "15 min").performClick();
        assertTrue(c.get().isFinishing());
        // Choosing 15 min schedules an alarm whose intent id is the original id with "|pos"
        // appended.
        android.app.PendingIntent pi = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        assertEquals("a|pos", shadowOf(pi).getSavedIntent().getStringExtra("id"));

        c = Robolectric.buildActivity(AlarmaActivity.class, alarma(true, null)).setup();
        boton(c, "Tarea completada").performClick();
        assertTrue(c.get().isFinishing());
        // Completion queues the reminder's ev and k pair, read back through
        // Recordatorios.pendientes.
        assertEquals("[{\"ev\":\"e\",\"k\":\"1\"}]", Recordatorios.pendientes(app));
    }

    @Test
    public void faltaTxtCountsDaysForAllDayAndMinutesOtherwise() {
        // Local midnight today is the baseline for all-day starts.
        Calendar hoy = Calendar.getInstance();
        hoy.set(Calendar.HOUR_OF_DAY, 0); hoy.set(Calendar.MINUTE, 0);
        hoy.set(Calendar.SECOND, 0); hoy.set(Calendar.MILLISECOND, 0);
        long medianoche = hoy.getTimeInMillis(), dia = 86_400_000L;
        // A start of 0 counts as no start time and yields empty text.
        assertEquals("", AlarmaActivity.faltaTxt(0, true));
        // An all-day start in the past reads "Hoy toca" rather than a negative count.
        assertEquals("Hoy toca", AlarmaActivity.faltaTxt(medianoche - 2 * dia, true));
        assertEquals("Falta 1 día para", AlarmaActivity.faltaTxt(medianoche + dia, true));
        assertEquals("Faltan 3 días para", AlarmaActivity.faltaTxt(medianoche + 3 * dia, true));
        // Seven days are reported as one week.
        assertEquals("Falta 1 semana para", AlarmaActivity.faltaTxt(medianoche + 7 * dia, true));

        long ahora = System.currentTimeMillis(), min = 60_000L;
        // Thirty seconds ahead is reported as 1 minute, not 0.
        assertEquals("Falta 1 minuto para", AlarmaActivity.faltaTxt(ahora + 30_000, false));
        assertEquals("Faltan 45 minutos para", AlarmaActivity.faltaTxt(ahora + 45 * min, false));
        // 2880 minutes ahead switch to days: 2 days.
        assertEquals("Faltan 2 días para", AlarmaActivity.faltaTxt(ahora + 2 * 1440 * min, false));
        // Ninety seconds past still reads "Es la hora de"; two hours past reports elapsed hours.
        assertEquals("Es la hora de", AlarmaActivity.faltaTxt(ahora - 90_000, false));
        assertEquals("Empezó hace 2 horas", AlarmaActivity.faltaTxt(ahora - 120 * min, false));
    }
}
