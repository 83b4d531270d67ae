/*
 * Provides app-wide styling helpers. Custom fonts are loaded lazily from the assets "fonts/"
 * folder, cached per enum value and applied to text views. There are also density conversions and
 * screen-size queries. The singleton constructor sets the static context, so the static
 * getScreenHeight() and getScreenWidth() need getInstance() to have run first, or context is still
 * null.
 */
package com.quadedor.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.quadedor.Quadedor;

public class StyleManager {

    public enum TypefacesType {
        APEX, REGULAR, LIGHT, LTStd
    }

    private static StyleManager styleManager;
    private Typeface apexTypeface;
    private Typeface regularTypeface;
    private Typeface lightTypeface;
    private Typeface ltstdTypeface;
    private static Context context;

    private StyleManager() {
        context = Quadedor.getAppContext();
    }

    public static StyleManager getInstance() {
        if (styleManager == null) {
            styleManager = new StyleManager();
        }
        return styleManager;
    }

    /**
     * Views that are not TextView instances are skipped without error; Button and EditText pass
     * because they extend TextView.
     */
    public void setFont(TypefacesType typeface, View view) {
        try {
            if(view instanceof TextView)
                ((TextView) view).setTypeface(getTypeface(typeface));
        } catch (ClassCastException e) {
            throw new ClassCastException(view.getId() + " is not a TextView or Button or EditText");
        }
    }

    /**
     * Each typeface is created on its first request and then reused from its field, so each font
     * file is read at most once per instance.
     */
    private Typeface getTypeface(TypefacesType typeface) {
        Typeface typefaceToReturn = null;
        switch (typeface) {
            case APEX:
                if (apexTypeface == null) {
                    apexTypeface = loadTypeface("ApexBook.otf");
                }
                typefaceToReturn = apexTypeface;
                break;
            case REGULAR:
                if (regularTypeface == null) {
                    regularTypeface = loadTypeface("FjallaOne-Regular.ttf");
                }
                typefaceToReturn = regularTypeface;
                break;
            case LIGHT:
                if (lightTypeface == null) {
                    lightTypeface = loadTypeface("HelveticaNeueLight.ttf");
                }
                typefaceToReturn = lightTypeface;
                break;
            case LTStd:
                if (ltstdTypeface == null) {
                    ltstdTypeface = loadTypeface("HelveticaNeueLTStd-Cn.otf");
                }
                typefaceToReturn = ltstdTypeface;
                break;
        }
        return typefaceToReturn;
    }

    private Typeface loadTypeface (String typeface) {
        // The name is resolved under the assets "fonts/" folder, so "ApexBook.otf" loads
        // "fonts/ApexBook.otf".
        return Typeface.createFromAsset(context.getAssets(),"fonts/" + typeface);
    }

    public static float convertDpToPixel (float dp){
        Resources resources = Quadedor.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline where 1 dp equals 1 px; at densityDpi 480 the factor is 3, so 16
        // dp gives 48 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp (float px){
        Resources resources = Quadedor.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertDpToPixel: at densityDpi 480, 48 px gives 16 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public float getScreenHeight (float fraction) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        // The fraction scales the full pixel height; for example, 1920 px and 0.25 give 480.
        return heightPixels * fraction;
    }

    public static float getScreenHeight () {
        // This uses the static context, so it throws NullPointerException if getInstance() has
        // never been called.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static float getScreenWidth () {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
