/*
 * Keeps three fixed colour palettes, remembers which one is active in private SharedPreferences,
 * and turns a palette into native drawables and into a JavaScript snippet for the web panel.
 * Callers read the active palette with getTheme, then pass that Theme to the drawable builders or
 * to injectScript; set only writes the preference, so surfaces already built keep their old
 * colours until they are rebuilt. All colours are packed ARGB ints, and the helpers turn them into
 * CSS hex, rgba() or bare "r,g,b" strings.
 */
package ir.alvedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Named, switchable colour palettes for the app chrome and — via
 * CSS-variable injection — the web panel itself.
 *
 * The active theme is stored in {@link SharedPreferences} and applied to the
 * native surfaces here and to the panel's CSS custom properties
 * (see {@link #injectScript}).
 */
public final class ThemeManager {

    /**
     * These ids are what set writes to preferences and what injectScript sends to the page; any
     * other string resolves to MAIN in byId.
     */
    public static final String MAIN = "main";
    public static final String DARK = "dark";
    public static final String PINK = "pink";

    /** A palette: solid colours plus their human-readable label. */
    public static final class Theme {
        /**
         * id is one of the constants above for the three built-in palettes, because the
         * constructor is package-private and only they are created here.
         */
        public final String id;
        public final int labelRes;
        public final int descRes;
        /**
         * Each colour is a full ARGB int with alpha 0xFF; the drawable builders replace the alpha
         * through withAlpha where they need translucency.
         */
        public final int bg;
        public final int bgAlt;
        public final int surface;
        public final int accent;
        public final int accentDark;
        public final int text;
        public final int muted;

        Theme(String id, int labelRes, int descRes, int bg,
              int bgAlt, int surface, int accent, int accentDark,
              int text, int muted) {
            this.id = id;
            this.labelRes = labelRes;
            this.descRes = descRes;
            this.bg = bg;
            this.bgAlt = bgAlt;
            this.surface = surface;
            this.accent = accent;
            this.accentDark = accentDark;
            this.text = text;
            this.muted = muted;
        }

        /**
         * The dark theme uses its own background for the status bar; every
         * other theme uses its accent.
         */
        public int statusBarColor() {
            // For example, MAIN returns its accent 0xFF40E0D0 and DARK returns its bg 0xFF0B0D10.
            return DARK.equals(id) ? bg : accent;
        }

        /** Dark foreground icons/text are only right on a light status bar. */
        public boolean darkStatusIcons() {
            // MAIN's accent has a luma of about 0.68, so it gets dark icons; DARK's bg has a luma
            // of about 0.05, so it gets light icons. PINK's accent scores about 0.59, which is
            // just over the 0.55 cut-off, so it gets dark icons too.
            return isLight(statusBarColor());
        }

        /** Readable foreground colour for text/icons placed directly on {@link #accent}. */
        public int onAccent() {
            // The dark choice has the same value as MAIN's bg. Every palette here has an accent
            // above the luma cut-off, so all three get the dark text.
            return isLight(accent) ? 0xFF071018 : 0xFFFFFFFF;
        }
    }

    /**
     * The argument order follows the constructor: bg, bgAlt, surface, accent, accentDark, text,
     * muted.
     */
    private static final Theme MAIN_THEME = new Theme(
            MAIN, R.string.theme_main, R.string.theme_main_desc,
            0xFF071018, 0xFF132A35, 0xFF0C1A22, 0xFF40E0D0, 0xFF0E8C84,
            0xFFF1F7F8, 0xFF93A7AE);

    private static final Theme DARK_THEME = new Theme(
            DARK, R.string.theme_dark, R.string.theme_dark_desc,
            0xFF0B0D10, 0xFF171B21, 0xFF14181D, 0xFFC7D2DE, 0xFF8B98A8,
            0xFFF2F5F8, 0xFF9AA4B2);

    private static final Theme PINK_THEME = new Theme(
            PINK, R.string.theme_pink, R.string.theme_pink_desc,
            0xFF140A11, 0xFF2A1220, 0xFF1F0F19, 0xFFFF5FA2, 0xFFD63C7E,
            0xFFFFF1F7, 0xFFC9A3B6);

    /**
     * all() hands out this same array on every call, so a caller that writes into it changes the
     * palette list for every later caller.
     */
    private static final Theme[] ALL = new Theme[]{MAIN_THEME, DARK_THEME, PINK_THEME};

    /**
     * The file name and key must stay the same, or a theme saved earlier can no longer be found
     * and getTheme falls back to MAIN.
     */
    private static final String PREFS = "avapanel_prefs";
    private static final String KEY_THEME = "theme";

    private ThemeManager() {}

    public static Theme[] all() {
        return ALL;
    }

    /**
     * A null, unknown or misspelled id all fall through to MAIN_THEME, so this never returns null.
     */
    public static Theme byId(String id) {
        if (DARK.equals(id)) return DARK_THEME;
        if (PINK.equals(id)) return PINK_THEME;
        return MAIN_THEME;
    }

    public static Theme getTheme(Context context) {
        // MAIN is the default when nothing has been saved yet. A stored value that no longer
        // matches an id also ends up as MAIN through byId.
        return byId(prefs(context).getString(KEY_THEME, MAIN));
    }

    public static void set(Context context, String id) {
        // The id is normalised through byId before it is stored, so set(context, "foo") saves
        // "main". apply() writes in the background, so a getTheme straight afterwards still sees
        // the new value through the shared in-memory preferences.
        prefs(context).edit().putString(KEY_THEME, byId(id).id).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ------------------------------------------------------------------
     * Geometry + colour helpers
     * ------------------------------------------------------------------ */

    public static int dp(Context context, float value) {
        // The result is rounded to whole pixels. For example, 28dp on a screen with density 2.0
        // gives 56px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    static boolean isLight(int color) {
        // This uses the Rec. 601 luma weights. For 0xFF40E0D0: (0.299·64 + 0.587·224 + 0.114·208)
        // / 255 ≈ 0.684, which is above 0.55, so the colour counts as light.
        double luma = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
        return luma > 0.55;
    }

    private static String hex(int color) {
        // The mask drops the alpha byte, so 0xFF40E0D0 becomes "#40E0D0". Translucent colours lose
        // their alpha here and need rgba instead.
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    private static String rgba(int color, double alpha) {
        // Locale.US keeps the decimal point as '.', which CSS needs. For example, rgba(0xFF40E0D0,
        // 0.22) gives "rgba(64,224,208,0.22)".
        return String.format(Locale.US, "rgba(%d,%d,%d,%.2f)",
                Color.red(color), Color.green(color), Color.blue(color), alpha);
    }

    private static String rgbTriplet(int color) {
        // This gives a bare "64,224,208", so the page can use it as rgba(var(--av-accent-rgb), a)
        // with its own alpha.
        return String.format(Locale.US, "%d,%d,%d",
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /* ------------------------------------------------------------------
     * Liquid-glass surfaces
     * ------------------------------------------------------------------ */

    /**
     * The floating bottom navigation pill: a frosted, gently-translucent body
     * capped by a bright wash that fades out towards the bottom, plus a
     * faint inner rim.
     */
    static Drawable glassBar(Context context, Theme t) {
        // Every layer gets the same radius. The inner rim uses 1dp less and is inset by 1dp, so it
        // stays concentric with the body's stroke.
        int radius = dp(context, 28);

        GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{withAlpha(t.surface, 0xEB), withAlpha(t.bg, 0xF4)});
        body.setCornerRadius(radius);
        body.setStroke(dp(context, 1), withAlpha(t.accent, 0x4D));

        GradientDrawable sheen = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x30FFFFFF, 0x12FFFFFF, 0x00FFFFFF});
        sheen.setCornerRadius(radius);

        GradientDrawable inner = new GradientDrawable();
        inner.setColor(Color.TRANSPARENT);
        inner.setCornerRadius(radius - dp(context, 1));
        inner.setStroke(dp(context, 1), 0x26FFFFFF);

        LayerDrawable layers = new LayerDrawable(new Drawable[]{body, sheen, inner});
        int inset = dp(context, 1);
        // Index 2 is the inner rim. Insetting it by 1dp puts it just inside the body's 1dp accent
        // stroke instead of on top of it.
        layers.setLayerInset(2, inset, inset, inset, inset);
        return layers;
    }

    /** A tappable glass chip with an accent-tinted ripple. */
    static Drawable glassButton(Context context, Theme t) {
        int radius = dp(context, 23);
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x1FFFFFFF, 0x0AFFFFFF});
        face.setCornerRadius(radius);
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.RECTANGLE);
        mask.setCornerRadius(radius);
        mask.setColor(Color.WHITE);
        // The mask clips the ripple to the rounded shape. Only the mask's alpha matters, so an
        // opaque white gives a full-strength clip. The ripple itself is the accent at alpha 0x40.
        return new RippleDrawable(ColorStateList.valueOf(withAlpha(t.accent, 0x40)), face, mask);
    }

    /**
     * App backdrop: the theme's alternate background at the top, deepening to
     * its background — with the theme accent bleeding softly from the
     * top-right and echoed at the lower-left.
     */
    static Drawable appBackground(Context context, Theme t) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{t.bgAlt, t.bg});

        // Accent glow, top-right.
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{withAlpha(t.accent, 0x3A), withAlpha(t.accent, 0x00)});
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The centre is a fraction of the bounds. A y of -0.05 puts the glow's source just above
        // the top edge, so only its lower part shows; the echo below uses 1.05 to sit just under
        // the bottom edge.
        glow.setGradientCenter(0.82f, -0.05f);
        glow.setGradientRadius(dp(context, 540));

        // Echo at lower-left, so the tint reads as a wash behind the whole
        // page rather than a single bloom.
        GradientDrawable echo = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{withAlpha(t.accent, 0x20), withAlpha(t.accent, 0x00)});
        echo.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        echo.setGradientCenter(0.12f, 1.05f);
        echo.setGradientRadius(dp(context, 460));

        // The layers are drawn in order: the base gradient, then the two translucent radial washes
        // over it.
        return new LayerDrawable(new Drawable[]{gradient, glow, echo});
    }

    /**
     * Filled CTA button (retry) in the theme's own accent, so the
     * recovery action reads as part of the app's interactive language.
     */
    static Drawable retryBackground(Context context, Theme t) {
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(context, 14));
        fill.setColor(t.accent);
        // With no mask, RippleDrawable clips the ripple to its content layer, the rounded fill
        // here. The 0x33000000 ripple darkens the accent when pressed.
        return new RippleDrawable(ColorStateList.valueOf(0x33000000), fill, null);
    }

    /**
     * Secondary outlined control. Intentionally quieter than
     * {@link #retryBackground}.
     */
    static Drawable secondaryButton(Context context, Theme t) {
        int radius = dp(context, 14);
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(radius);
        fill.setColor(withAlpha(t.surface, 0x33));
        fill.setStroke(dp(context, 1), withAlpha(t.text, 0x38));
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(radius);
        mask.setColor(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(withAlpha(t.accent, 0x33)), fill, mask);
    }

    /**
     * The theme picker sheet: large corners, sheen, faint accent rim —
     * matching the glass bar's vocabulary.
     */
    static Drawable sheetBackground(Context context, Theme t) {
        int radius = dp(context, 26);
        GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{withAlpha(t.surface, 0xFA), withAlpha(t.bg, 0xF2)});
        body.setCornerRadius(radius);
        body.setStroke(dp(context, 1), withAlpha(t.accent, 0x59));

        GradientDrawable sheen = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x24FFFFFF, 0x00FFFFFF});
        sheen.setCornerRadius(radius);

        return new LayerDrawable(new Drawable[]{body, sheen});
    }

    /** A theme row: tinted when selected, with a ripple on press. */
    static Drawable rowBackground(Context context, Theme t, boolean selected) {
        int radius = dp(context, 16);
        // A selected row gets an accent fill at alpha 0x1F with an accent stroke. An unselected
        // row passes null content, so it is transparent until pressed.
        GradientDrawable content = selected ? new GradientDrawable() : null;
        if (content != null) {
            content.setCornerRadius(radius);
            content.setColor(withAlpha(t.accent, 0x1F));
            content.setStroke(dp(context, 1), withAlpha(t.accent, 0x59));
        }
        // Unselected rows have no content layer; the mask only bounds the
        // press ripple.
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(radius);
        mask.setColor(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(withAlpha(t.accent, 0x33)), content, mask);
    }

    static Drawable swatch(Theme t) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(t.accent);
        // The stroke width here is 2 raw pixels, not passed through dp, so the rim looks thinner
        // on denser screens.
        dot.setStroke(2, 0x33FFFFFF);
        return dot;
    }

    static int withAlpha(int color, int alpha) {
        // Only the low 8 bits of alpha survive the shift into the top byte, so callers pass 0–255.
        // For example, withAlpha(0xFF40E0D0, 0x4D) gives 0x4D40E0D0.
        return (alpha << 24) | (0xFFFFFF & color);
    }

    /* ------------------------------------------------------------------
     * Web panel integration
     * ------------------------------------------------------------------ */

    /**
     * Builds the JavaScript injected into the panel.
     *
     * It stores the theme id, marks the document with the theme attributes,
     * writes the theme CSS into a single reused {@code <style>} element
     * (found by id, so repeated injection never stacks stylesheets), syncs
     * the {@code theme-color} meta tag, and announces the change to any
     * {@code AvaPanelTheme} hook and {@code avapanel:theme} listeners.
     */
    public static String injectScript(Theme t) {
        // The CSS is placed inside a single-quoted JS string without escaping, so css() must never
        // output a quote, backslash or line break. Each step has its own try, so a failure in one
        // (for example, localStorage being blocked) does not stop the later steps. The
        // data-avapanel-theme attribute is set before the stylesheet is written, because every
        // rule is scoped to it. The meta theme-color is set to the hex of t.bg.
        String css = css(t);
        return "(function(){"
                + "var t={id:'" + t.id + "',bg:'" + hex(t.bg) + "',bgAlt:'" + hex(t.bgAlt)
                + "',surface:'" + hex(t.surface) + "',text:'" + hex(t.text) + "',muted:'" + hex(t.muted)
                + "',accent:'" + hex(t.accent) + "',accentDark:'" + hex(t.accentDark) + "'};"
                + "try{localStorage.setItem('avapanel-theme',t.id);}catch(e){}"
                // Theme marker plus Bootstrap's colour-mode switch.
                + "try{var d=document.documentElement;"
                + "d.setAttribute('data-avapanel-theme',t.id);"
                + "d.setAttribute('data-bs-theme','dark');"
                + "d.style.colorScheme='dark';}catch(e){}"
                // Tag the splash wrapper on the live DOM so the splash
                // background rule can match it by class.
                + "try{if(document.querySelector('.welcome-container')&&document.body){document.body.classList.add('avapanel-splash');}}catch(e){}"
                + "var css='" + css + "';"
                + "try{var h=document.head||document.documentElement;"
                + "var s=document.getElementById('avapanel-theme-css');"
                + "if(!s){s=document.createElement('style');s.id='avapanel-theme-css';h.appendChild(s);}"
                + "s.textContent=css;"
                + "var m=document.querySelector('meta[name=\"theme-color\"]');"
                + "if(!m){m=document.createElement('meta');m.setAttribute('name','theme-color');h.appendChild(m);}"
                + "m.setAttribute('content',t.bg);}catch(e){}"
                + "try{if(window.AvaPanelTheme&&window.AvaPanelTheme.apply){window.AvaPanelTheme.apply(t);}"
                + "document.dispatchEvent(new CustomEvent('avapanel:theme',{detail:t}));}catch(e){}"
                + "})();";
    }

    /**
     * The theme CSS, scoped to {@code html[data-avapanel-theme]} so it is
     * inert on any page that hasn't had a theme injected.
     *
     * The {@code --primary-color} / {@code --background-color} / {@code
     * --border-color} variables and Bootstrap's {@code --bs-*} tokens are
     * mapped onto the theme variables too.
     */
    private static String css(Theme t) {
        String accent = hex(t.accent);
        String accentDark = hex(t.accentDark);
        String rgb = rgbTriplet(t.accent);
        // Each --av-* value is computed in Java once per call. The page's own variables and the
        // --bs-* tokens only point at them through var(), so they all change when the theme CSS is
        // rewritten.
        return "html[data-avapanel-theme]{"
                + "--av-bg:" + hex(t.bg) + ";"
                + "--av-bg-2:" + hex(t.bgAlt) + ";"
                + "--av-surface:" + hex(t.surface) + ";"
                + "--av-text:" + hex(t.text) + ";"
                + "--av-muted:" + hex(t.muted) + ";"
                + "--av-accent:" + accent + ";"
                + "--av-accent-2:" + accentDark + ";"
                + "--av-accent-rgb:" + rgb + ";"
                + "--av-border:" + rgba(t.accent, 0.22) + ";"
                + "--av-glow:" + rgba(t.accent, 0.55) + ";"
                + "--av-glow-strong:" + rgba(t.accent, 0.95) + ";"
                + "--av-ring:" + rgba(t.accent, 0.35) + ";"
                + "--av-ring-soft:" + rgba(t.accent, 0.15) + ";"
                + "--primary-color:var(--av-accent);"
                + "--background-color:var(--av-bg);"
                + "--border-color:var(--av-border);"
                // Bootstrap's root tokens, recoloured to the theme.
                + "--bs-primary:var(--av-accent);"
                + "--bs-primary-rgb:var(--av-accent-rgb);"
                + "--bs-body-bg:var(--av-bg);"
                + "--bs-body-color:var(--av-text);"
                + "--bs-border-color:var(--av-border);"
                + "color-scheme:dark;"
                + "background:var(--av-bg)!important;"
                + "}"
                + "html[data-avapanel-theme] body{"
                + "background-color:var(--av-bg)!important;"
                + "color:var(--av-text);"
                + "}"
                // The splash backdrop is a radial gradient over the body
                // colour, matched by the class added in the injected script.
                + "html[data-avapanel-theme] body.avapanel-splash{"
                + "background:radial-gradient(circle at center,var(--av-bg-2) 0%,var(--av-bg) 100%)!important;"
                + "}"
                // Splash wordmark, logo rings, logo glow and spinner/dots.
                + "html[data-avapanel-theme] .welcome-text{color:var(--av-text)!important;text-shadow:0 0 20px var(--av-glow)!important;}"
                + "html[data-avapanel-theme] .welcome-text span{color:var(--av-accent)!important;}"
                + "html[data-avapanel-theme] .logo-wrapper::before{border-color:var(--av-ring)!important;}"
                + "html[data-avapanel-theme] .logo-wrapper::after{border-color:var(--av-ring-soft)!important;}"
                + "html[data-avapanel-theme] .logo-img{filter:drop-shadow(0 0 20px var(--av-glow))!important;}"
                + "html[data-avapanel-theme] .spinner-ring{border-color:var(--av-ring-soft)!important;"
                + "border-top-color:var(--av-accent)!important;border-right-color:var(--av-accent)!important;"
                + "box-shadow:0 0 15px var(--av-glow)!important;}"
                + "html[data-avapanel-theme] .dots-loader span{background:var(--av-accent)!important;"
                + "box-shadow:0 0 10px var(--av-glow)!important;}";
    }
}
