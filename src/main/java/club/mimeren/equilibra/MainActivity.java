/*
 * Hosts the bundled HTML page in a full-screen WebView and exposes a JavaScript bridge named
 * "App". Through that bridge the page schedules reminders, plays alarm sounds, reads and edits
 * step counts, and sends commands to StepService. The static field viva tracks the one activity
 * whose page is alive, so static js() calls can push script into it, or are dropped once it is
 * destroyed. onResume and onPause mirror visibility into Recordatorios.appVisible. Permissions are
 * requested at creation, and StepService starts at once when nothing is missing, otherwise from
 * the permission callback.
 */
package club.mimeren.equilibra;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** La app: su página (assets/index.html) en un WebView, con el puente "App"
 *  hacia los recordatorios y el contador de pasos. */
public class MainActivity extends Activity {

    /** La actividad con la página viva, o null si no hay ninguna. */
    private static volatile MainActivity viva;
    /**
     * Created in onCreate and destroyed in onDestroy; only valid between the two.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // The bridge is registered before loadUrl so window.App already exists when the page's
        // scripts first run.
        web.addJavascriptInterface(new Puente(), "App");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
        // Published only after the WebView is built and shown, so js() never reaches a half-built
        // activity.
        viva = this;
        pedirPermisos();
    }

    @Override protected void onResume() { super.onResume(); Recordatorios.appVisible = true; }

    @Override protected void onPause() { Recordatorios.appVisible = false; super.onPause(); }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer instance that registered before this
        // one is destroyed keeps its page reachable.
        if (viva == this) viva = null;
        web.destroy();
        super.onDestroy();
    }

    /** Ejecuta código en la página viva; sin página, nada. */
    static void js(String code) {
        MainActivity a = viva;
        if (a == null) return;
        // viva is read once into a local so a concurrent onDestroy cannot null it between the
        // check and the use; evaluateJavascript must run on the UI thread, and the null callback
        // discards the result.
        a.runOnUiThread(() -> a.web.evaluateJavascript(code, null));
    }

    /** Pide reconocimiento de actividad (10+) y notificaciones (13+); con todo
     *  concedido arranca el contador ya, si no, al responder. */
    private void pedirPermisos() {
        List<String> faltan = new ArrayList<>();
        // concedido answers true below the given SDK, so older devices never request that
        // permission; e.g. on SDK 30 only ACTIVITY_RECOGNITION can be added.
        if (!concedido(Manifest.permission.ACTIVITY_RECOGNITION, Build.VERSION_CODES.Q)) faltan.add(Manifest.permission.ACTIVITY_RECOGNITION);
        if (!concedido(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU)) faltan.add(Manifest.permission.POST_NOTIFICATIONS);
        if (faltan.isEmpty()) StepService.start(this);
        else requestPermissions(faltan.toArray(new String[0]), 1);
    }

    /** Concedido, o no hace falta antes de la versión "desde". */
    private boolean concedido(String permiso, int desde) {
        // Example: SDK_INT 28 with desde Q (29) returns true without asking the package manager.
        return Build.VERSION.SDK_INT < desde || checkSelfPermission(permiso) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs for any request code and any answer, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // StepService.start mira por sí mismo si el permiso se concedió.
        StepService.start(this);
    }

    /** Manda una orden al contador, solo donde StepService.start lo arrancaría. */
    private void orden(Intent i) {
        // Same conditions under which StepService.start refuses, so a page command never brings up
        // a service that start would keep stopped.
        if (StepService.pcInstalada(this) || !concedido(Manifest.permission.ACTIVITY_RECOGNITION, Build.VERSION_CODES.Q)) return;
        startService(i.setClass(this, StepService.class));
    }

    /** Lo que la página llama como window.App.*. */
    class Puente {
        @JavascriptInterface public void programar(String lista) { Recordatorios.programar(MainActivity.this, lista); }
        @JavascriptInterface public String pendientes() { return Recordatorios.pendientes(MainActivity.this); }
        @JavascriptInterface public void sonar(int segundos) { Recordatorios.sonar(MainActivity.this, segundos); }
        @JavascriptInterface public String todayJson() { return StepStore.todayJson(MainActivity.this); }
        @JavascriptInterface public String historyJson() { return StepStore.historyJson(MainActivity.this); }

        @JavascriptInterface public void addManual(int delta) {
            // r[0] and r[1] are the counts before and after the change, so the service can tell
            // which thresholds were crossed.
            int[] r = StepStore.addManual(MainActivity.this, delta);
            orden(new Intent(StepService.ACTION_MANUAL).putExtra("before", r[0]).putExtra("after", r[1]));
        }

        @JavascriptInterface public void resetToday() {
            // Stored first, then the service is told to refresh, so it reads the new values.
            StepStore.resetToday(MainActivity.this);
            orden(new Intent(StepService.ACTION_REFRESH));
        }

        @JavascriptInterface public void setConfig(String json) {
            StepStore.setConfig(MainActivity.this, json);
            orden(new Intent(StepService.ACTION_REFRESH));
        }

        @JavascriptInterface public String config() { return StepStore.config(MainActivity.this).toString(); }

        @JavascriptInterface public void speak(String text) {
            orden(new Intent(StepService.ACTION_SPEAK).putExtra("text", text));
        }
    }
}
