/*
 * Shows a full-screen reminder over the lock screen, built entirely in code from the launching
 * intent's extras: title "tit", id "id", flag "ul" and an optional JSON "extra" with timing,
 * colour, image and flower data. pintar parses these, builds the view tree and installs it with
 * setContentView. It runs from onCreate and again from onNewIntent, so a new alarm replaces the
 * current screen and getIntent refers to the latest one. Every exit (Enterado or back, a snooze
 * choice, the complete button) calls a Recordatorios method with the current id or intent and then
 * finishes. faltaTxt and largoMin build the lead-in text, and FlorView draws the eight-petal
 * flower.
 */
package club.mimeren.equilibra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Calendar;

/**
 * Pantalla completa de una alarma: se puede marcar como enterada, posponer
 * o, si procede, completar.
 */
public class AlarmaActivity extends Activity {
    /**
     * Snooze choices in minutes, one button each in a three-column grid; values under 60 are
     * labelled in minutes and the rest in whole hours, so a value such as 90 would read "1 h".
     */
    private static final int[] MINUTOS = {5, 15, 30, 60, 120, 180};

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // setShowWhenLocked and setTurnScreenOn exist only from API 27; the window flags below are
        // added on every version as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        pintar(getIntent());
        // Android 13+: el gesto atrás se redirige a onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the back gesture arrives through this callback, so it dismisses
            // the reminder exactly like the back button.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent is required because the snooze and complete listeners read getIntent() when
        // clicked; without it they would act on the previous alarm while the screen shows the new
        // one.
        setIntent(i);
        pintar(i);
    }

    /** El botón atrás cuenta como "Enterado": quita el aviso y cierra. */
    @Override
    public void onBackPressed() {
        // Uses the id of the intent currently shown, which onNewIntent keeps up to date.
        Recordatorios.quitar(this, getIntent().getStringExtra("id"));
        finish();
    }

    /**
     * Converts dp to pixels and truncates toward zero, e.g. 1.5 dp at density 2.75 gives 4.125, so
     * 4 px.
     */
    private int dp(float d) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics()); }

    /**
     * Builds a centred label whose size is in sp; every plain text line on the screen comes from
     * here.
     */
    private TextView texto(String t, float sp, int color, boolean bold) {
        TextView x = new TextView(this);
        x.setText(t);
        x.setTextSize(sp);
        x.setTextColor(color);
        x.setGravity(Gravity.CENTER);
        if (bold) x.setTypeface(Typeface.DEFAULT_BOLD);
        return x;
    }

    /**
     * Builds a full-width rounded button; a border colour of 0 skips the stroke. It returns
     * LinearLayout.LayoutParams, so the button must go into a LinearLayout.
     */
    private Button boton(String t, int rellCol, int borde) {
        Button b = new Button(this);
        b.setText(t);
        b.setAllCaps(false);
        b.setTextSize(19);
        b.setTextColor(0xFFFFFFFF);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(rellCol);
        gd.setCornerRadius(dp(16));
        if (borde != 0) gd.setStroke(dp(1.5f), borde);
        b.setBackground(gd);
        b.setPadding(dp(12), dp(16), dp(12), dp(16));
        // esquinas redondeadas y aire, no filas tocándose
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Formats minutes as Spanish text: under 60 as minutes, under 1440 as hours plus leftover
     * minutes, otherwise as days rounded to the nearest. E.g. 125 gives "2 horas y 5 min", and
     * 2100 (1.46 days) gives "1 día".
     */
    private static String largoMin(long m) {
        if (m < 60) return m + (m == 1 ? " minuto" : " minutos");
        if (m < 1440) {
            long h = m / 60, r = m % 60;
            return h + (h == 1 ? " hora" : " horas") + (r > 0 ? " y " + r + " min" : "");
        }
        long d = Math.round(m / 1440.0);
        return d + (d == 1 ? " día" : " días");
    }

    /** {@code "Falta 3 días para"} / {@code "Hoy toca"} / {@code "Empezó hace
     *  2 horas"} / {@code "Es la hora de"}. Vacío si no hay referencia. Con
     *  todo el día cuenta días desde medianoche; si no, minutos. */
    static String faltaTxt(long ini, boolean todo) {
        // A non-positive start means the extra had no "ini", so no lead-in line is shown.
        if (ini <= 0) return "";
        if (todo) {
            Calendar hoy = Calendar.getInstance();
            hoy.set(Calendar.HOUR_OF_DAY, 0); hoy.set(Calendar.MINUTE, 0);
            hoy.set(Calendar.SECOND, 0); hoy.set(Calendar.MILLISECOND, 0);
            // Days are counted from today's local midnight and rounded, so a start at tomorrow's
            // midnight gives 1, "Falta 1 día para", and 3 gives "Faltan 3 días para". Rounding
            // also absorbs an hour of clock change.
            long dias = Math.round((ini - hoy.getTimeInMillis()) / 86400000.0);
            if (dias <= 0) return "Hoy toca";
            if (dias == 7) return "Falta 1 semana para";
            return (dias == 1 ? "Falta " : "Faltan ") + largoMin(dias * 1440) + " para";
        }
        // Remaining minutes are rounded up, so 30 seconds ahead counts as 1 minute, "Falta 1
        // minuto para". Results 0 and -1 (less than two minutes late) read "Es la hora de".
        // Anything later reads "Empezó hace …".
        long min = (long) Math.ceil((ini - System.currentTimeMillis()) / 60000.0);
        if (min <= 0 && min >= -1) return "Es la hora de";
        if (min < -1) return "Empezó hace " + largoMin(-min);
        String t = largoMin(min);
        // The singular test also matches "1 hora y 5 min"; "15 minutos" does not match because the
        // test includes the space.
        return (t.startsWith("1 ") ? "Falta " : "Faltan ") + t + " para";
    }

    /** Mezcla dos colores RGB con peso f (0=c2 … 1=c1). */
    private static int mezcla(int c1, int c2, float f) {
        // Each channel is truncated to int and the result is opaque. E.g. red 255 at f = 0.78
        // against 0 gives 198.9, truncated to 198.
        return Color.rgb(
                (int) (Color.red(c1) * f + Color.red(c2) * (1 - f)),
                (int) (Color.green(c1) * f + Color.green(c2) * (1 - f)),
                (int) (Color.blue(c1) * f + Color.blue(c2) * (1 - f)));
    }

    private void pintar(Intent it) {
        String tit = it.getStringExtra("tit");
        final String id = it.getStringExtra("id");
        // A missing "ul" defaults to true, so the complete button appears unless the caller passes
        // false.
        final boolean completar = it.getBooleanExtra("ul", true);
        // contexto opcional vía extra JSON.
        long ini = 0; boolean todo = false;
        String cuando = "", nota = "", img = "", okT = "Tarea completada", t1 = "", t2 = "";
        String col = "";
        int[] flCols = null; boolean[] flSel = new boolean[8];
        // Only Color.parseColor and getString here can throw. Because the colours are read last, a
        // bad colour leaves flCols null and skips "sel", while the scalar fields already read keep
        // their values.
        try {
            // A missing "extra" is parsed as an empty object, so every field keeps its default.
            org.json.JSONObject ex = new org.json.JSONObject(it.getStringExtra("extra") == null ? "{}" : it.getStringExtra("extra"));
            ini = ex.optLong("ini", 0); todo = ex.optBoolean("todo", false);
            cuando = ex.optString("cuando", "");
            col = ex.optString("col", "");
            nota = ex.optString("ent", ""); img = ex.optString("img", "");
            okT = ex.optString("okt", "Tarea completada");
            t1 = ex.optString("t1", ""); t2 = ex.optString("t2", "");
            org.json.JSONArray c8 = ex.optJSONArray("cols");
            org.json.JSONArray s8 = ex.optJSONArray("sel");
            // Petal colours are used only when exactly eight are given.
            if (c8 != null && c8.length() == 8) {
                int[] c = new int[8];
                for (int i = 0; i < 8; i++) c[i] = Color.parseColor(c8.getString(i));
                flCols = c;
            }
            // Indexes outside 0–7 or non-numeric entries (which optInt turns into -1) are ignored;
            // duplicates just set the same flag again.
            if (s8 != null) for (int i = 0; i < s8.length(); i++) { int idx = s8.optInt(i, -1); if (idx >= 0 && idx < 8) flSel[idx] = true; }
        } catch (Exception ignore) {}
        String sub = faltaTxt(ini, todo);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(48), dp(24), dp(32));

        LinearLayout marca = new LinearLayout(this);
        marca.setOrientation(LinearLayout.HORIZONTAL);
        marca.setGravity(Gravity.CENTER);
        ImageView marcaIcon = new ImageView(this);
        marcaIcon.setImageResource(R.mipmap.ic_launcher_foreground);
        marcaIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // se amplía para compensar el margen transparente del icono
        marcaIcon.setScaleX(1.45f); marcaIcon.setScaleY(1.45f);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(40), dp(40));
        ip.rightMargin = dp(8);
        marca.addView(marcaIcon, ip);
        marca.addView(texto("Amable Life", 22, 0xFFFFFFFF, true));
        root.addView(marca);
        TextView amarillo = texto("RECORDATORIO", 15, 0xFFf7c35b, true);
        amarillo.setLetterSpacing(0.15f);
        amarillo.setPadding(0, dp(4), 0, dp(20));
        root.addView(amarillo);

        // campana: pequeña si hay flor/foto al lado, grande si está sola
        ImageView bell = new ImageView(this);
        bell.setImageResource(R.drawable.ic_campana);
        boolean tieneMedia = !img.isEmpty();
        root.addView(bell, new LinearLayout.LayoutParams(dp(tieneMedia ? 40 : 68), dp(tieneMedia ? 40 : 68)));
        // The flower row needs both img "flor" and eight parsed colours. With "flor" but no valid
        // colours, the code falls to the thumbnail branch and shows the launcher icon.
        if (tieneMedia && "flor".equals(img) && flCols != null) {
            // flor + alias ["Práctica","integral"] a la derecha
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            row.addView(new FlorView(this, flCols, flSel), new LinearLayout.LayoutParams(dp(140), dp(140)));
            TextView alias = new TextView(this);
            android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
            // The first alias line is shrunk to 62% and the second is bold; an empty t1 or t2
            // falls back to the default word.
            sb.append(t1.isEmpty() ? "Práctica" : t1); sb.setSpan(new android.text.style.RelativeSizeSpan(0.62f), 0, sb.length(), 0);
            int s2 = sb.length(); sb.append("\n").append(t2.isEmpty() ? "integral" : t2);
            sb.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), s2, sb.length(), 0);
            alias.setText(sb); alias.setTextSize(20); alias.setTextColor(0xFF15803d); alias.setGravity(Gravity.CENTER);
            alias.setPadding(dp(10), dp(10), dp(10), dp(10));
            GradientDrawable bolaA = new GradientDrawable(); bolaA.setShape(GradientDrawable.OVAL); bolaA.setColor(0xFFffffff);
            alias.setBackground(bolaA);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(128), dp(128)); ap.leftMargin = dp(14);
            row.addView(alias, ap);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); rp.topMargin = dp(6);
            root.addView(row, rp);
        } else if (tieneMedia) {
            ImageView thumb = new ImageView(this);
            // Only "meta" has its own picture; any other non-empty img value shows the launcher
            // icon.
            thumb.setImageResource("meta".equals(img) ? R.drawable.meta_planta : R.mipmap.ic_launcher_foreground);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable bola = new GradientDrawable();
            bola.setShape(GradientDrawable.OVAL); bola.setColor(0xFFffffff); bola.setStroke(dp(4), 0xFFffffff);
            // The oval background plus setClipToOutline crops the image to a circle.
            thumb.setBackground(bola); thumb.setClipToOutline(true);
            thumb.setPadding(dp(4), dp(4), dp(4), dp(4));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(dp(132), dp(132));
            fp.topMargin = dp(6);
            root.addView(thumb, fp);
        }
        // The pivot is at half the bell's 40 or 68 dp width and near its top, so it swings like a
        // hanging bell, 14° each way every half second, for as long as the view lives.
        bell.setPivotX(dp(tieneMedia ? 20 : 34)); bell.setPivotY(dp(4));
        android.animation.ObjectAnimator swing = android.animation.ObjectAnimator.ofFloat(bell, "rotation", -14f, 14f);
        swing.setDuration(500); swing.setRepeatCount(android.animation.ObjectAnimator.INFINITE); swing.setRepeatMode(android.animation.ObjectAnimator.REVERSE); swing.start();

        Calendar cal = Calendar.getInstance();
        int h = cal.get(Calendar.HOUR_OF_DAY), mn = cal.get(Calendar.MINUTE);
        // Shows the current 24-hour clock time, not the alarm's. "Es la" is used only for hours 1
        // and 13. Minutes are zero-padded and hours are not, e.g. "Son las 9:05".
        String hora = (h % 12 == 1 ? "Es la " : "Son las ") + h + ":" + (mn < 10 ? "0" : "") + mn;
        // Drops one leading category word and its spaces from "cuando", then capitalises the rest,
        // so "Tarea diaria" becomes "Diaria".
        String rest = cuando.replaceFirst("^(Tarea|Práctica integral|Hábito)\\s+", "");
        if (!rest.isEmpty()) rest = Character.toUpperCase(rest.charAt(0)) + rest.substring(1);
        TextView horaT = texto(hora + (rest.isEmpty() ? "" : ". " + rest), 18, 0xFFe9e4ff, false);
        horaT.setPadding(0, dp(14), 0, 0);
        root.addView(horaT);

        if (!sub.isEmpty()) {
            TextView subT = texto(sub, 21, 0xFFf7c35b, true);
            subT.setPadding(0, dp(6), 0, dp(4));
            root.addView(subT);
        }

        TextView titT = texto(tit != null ? tit : "", 30, 0xFFFFFFFF, true);
        // Without a lead-in line, the title gets 8 dp of top padding instead.
        titT.setPadding(0, sub.isEmpty() ? dp(8) : 0, 0, dp(30));
        root.addView(titT);

        // acciones: Enterado ancho completo, nota suelta, Posponer con submenú
        // inline, y completar si se pide.
        Button enterado = completar
                ? boton("Enterado", 0x1AFFFFFF, 0x5AFFFFFF)
                : boton("Enterado", tieneMedia ? 0xFFffffff : 0xFF16a34a, 0);
        if (tieneMedia && !completar) enterado.setTextColor(0xFF15803d);
        // Uses the id captured when this screen was built, which matches it because pintar reruns
        // for each new intent.
        enterado.setOnClickListener(v -> { Recordatorios.quitar(this, id); finish(); });
        root.addView(enterado);

        if (!nota.isEmpty()) {
            TextView notaTxt = texto(nota, 13, 0xFFcfc6ec, false);
            notaTxt.setPadding(0, dp(2), 0, dp(6));
            root.addView(notaTxt);
        }

        Button postp = boton("Posponer", 0xFF8b5cf6, 0);
        android.widget.GridLayout menu = new android.widget.GridLayout(this);
        menu.setColumnCount(3);
        menu.setVisibility(View.GONE);
        // Each lambda captures its own m from the loop.
        for (int m : MINUTOS) {
            Button mb = new Button(this);
            mb.setText(m < 60 ? (m + " min") : ((m / 60) + " h"));
            mb.setAllCaps(false); mb.setTextSize(17); mb.setTextColor(0xFFFFFFFF);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xFF3a2a6e); gd.setCornerRadius(dp(12)); gd.setStroke(dp(1.5f), 0xFF8b5cf6);
            mb.setBackground(gd);
            // Width 0 with column weight 1 makes the three buttons of a row share its width
            // equally.
            android.widget.GridLayout.LayoutParams gp = new android.widget.GridLayout.LayoutParams(
                    android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED),
                    android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f));
            gp.width = 0; gp.setMargins(dp(4), dp(8), dp(4), 0);
            mb.setLayoutParams(gp);
            mb.setOnClickListener(v -> {
                // getIntent() is read at click time, so the intent displayed now is the one
                // snoozed.
                Recordatorios.posponer(this, getIntent(), m);
                Toast.makeText(this, "Te lo vuelvo a recordar en " +
                        (m < 60 ? m + " minutos" : (m == 60 ? "1 hora" : (m / 60) + " horas")), Toast.LENGTH_SHORT).show();
                finish();
            });
            menu.addView(mb);
        }
        // Posponer only shows or hides the grid; the snooze itself happens in a grid button.
        postp.setOnClickListener(v -> menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        root.addView(postp);
        root.addView(menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (completar) {
            // okT is reassigned inside the try, so it needs an effectively final copy before the
            // lambda can capture it.
            final String okTxt = okT;
            Button ok = boton(okTxt, tieneMedia ? 0xFFffffff : 0xFF16a34a, 0);
            if (tieneMedia) ok.setTextColor(0xFF15803d);
            ok.setOnClickListener(v -> {
                // Passes the whole current intent rather than just the id.
                Recordatorios.completar(this, getIntent());
                Toast.makeText(this, okTxt, Toast.LENGTH_SHORT).show();
                finish();
            });
            root.addView(ok);
        }

        ScrollView sv = new ScrollView(this);
        // With fillViewport and a centred wrapper, short content sits vertically centred while
        // long content scrolls.
        sv.setFillViewport(true);
        // fondo con el color de la tarea, oscurecido para que el texto blanco
        // se lea. Sin color, degradado índigo.
        int base = 0xFF3d2466; // índigo por defecto
        try {
            // The task colour is kept at 78% over the dark base; an unparseable "col" leaves the
            // indigo default.
            if (!col.isEmpty()) base = mezcla(Color.parseColor(col), 0xFF140f26, 0.78f);
        } catch (Exception ignore) {}
        // The top stop is darker than base. With four evenly spaced stops, the gradient runs top,
        // base, then dark across the bottom third.
        int top = mezcla(base, 0xFF140f26, 0.8f), mid = base;
        sv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, mid, 0xFF140f26, 0xFF140f26}));
        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sv.addView(wrap, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(sv);
    }

    /** Mini-flor de 8 pétalos: lienzo de 212, pétalos de 60px desplazados 36,
     *  rotaciones de 45°. */
    static class FlorView extends View {
        private final int[] cols;
        private final boolean[] sel;
        /**
         * Keeps both arrays by reference. onDraw reads indexes 0–7 of each, so both need at least
         * eight entries.
         */
        FlorView(Context c, int[] cols, boolean[] sel) {
            super(c);
            this.cols = cols; this.sel = sel;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Two mirrored cubic curves form a petal from the origin up to its tip at (0, -60).
         */
        private static Path petalo() {
            Path p = new Path();
            p.moveTo(0, 0);
            p.cubicTo( 26f, -16.8f,  23.92f, -46.8f, 0, -60);
            p.cubicTo(-23.92f, -46.8f, -26f, -16.8f, 0, 0);
            p.close();
            return p;
        }

        @Override
        protected void onDraw(Canvas cv) {
            // Scales the 212-unit design to the smaller side and centres it. E.g. 420 px gives s ≈
            // 1.98.
            float s = Math.min(getWidth(), getHeight()) / 212f;
            cv.save();
            cv.translate(getWidth() / 2f, getHeight() / 2f);
            cv.scale(s, s);
            Path p = petalo();
            boolean any = false;
            // Unselected petals are dimmed to alpha 72 only if at least one petal is selected;
            // with none selected, all are fully opaque.
            for (boolean b : sel) any |= b;
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), str = new Paint(Paint.ANTI_ALIAS_FLAG);
            str.setStyle(Paint.Style.STROKE); str.setStrokeWidth(4.5f); str.setColor(0xFFffffff);
            str.setStrokeCap(Paint.Cap.ROUND);
            str.setPathEffect(new android.graphics.DashPathEffect(new float[]{7, 6}, 0));
            // dos pasadas: no seleccionados debajo, seleccionados arriba con trazo
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < 8; i++) {
                    boolean on = sel[i];
                    // Pass 0 draws unselected petals and pass 1 draws selected ones, so selected
                    // petals and their dashed outlines cover their neighbours.
                    if ((pass == 1) != on) continue;
                    cv.save();
                    cv.rotate(i * 45);
                    // Rotating first and then moving 36 units out places each petal base 36 from
                    // the centre and its tip at 96, inside the 106 half-width.
                    cv.translate(0, -36);
                    fill.setColor(cols[i]);
                    fill.setAlpha(any && !on ? 72 : 255);
                    cv.drawPath(p, fill);
                    if (on) cv.drawPath(p, str);
                    cv.restore();
                }
            }
            // núcleo dorado con punteado marrón
            Paint cen = new Paint(Paint.ANTI_ALIAS_FLAG);
            cen.setShader(new android.graphics.RadialGradient(0, 0, 44,
                    new int[]{0xFFffe59a, 0xFFf7b733, 0xFFc9741a}, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
            cv.drawCircle(0, 0, 44, cen);
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG); dot.setColor(0x787a4310);
            // A 4×3 grid of small rounded squares 15.4 apart: columns at ±7.7 and ±23.1, rows near
            // −14.2, 1.2 and 16.6, all inside the radius-44 core.
            float sp = 15.4f, ox0 = -(sp * 2) + sp / 2, oy0 = -(sp * 1.42f) + sp / 2;
            for (int gy = 0; gy < 3; gy++) for (int gx = 0; gx < 4; gx++) {
                float ddx = ox0 + gx * sp, ddy = oy0 + gy * sp, rr = sp * 0.35f;
                cv.drawRoundRect(ddx - rr, ddy - rr, ddx + rr, ddy + rr, rr * 0.44f, rr * 0.44f, dot);
            }
            cv.restore();
        }
    }
}
