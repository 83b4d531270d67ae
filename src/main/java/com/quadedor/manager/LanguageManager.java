/*
 * Switches the app's language at runtime and picks a supported language that matches the device.
 * changeLanguage updates the default Locale and the resources configuration, then stores the
 * matching language id in the app preferences.
 */
package com.quadedor.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.quadedor.R;
import com.quadedor.database.CityContentManager;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageManager {

    public static void changeLanguage(String languageCode, Context context) {

        try {

            String countryCode = "";
            // Keeps the current country so only the language changes; e.g. language code en with
            // country ES gives the locale en_ES.
            if (null != context.getResources().getConfiguration().locale) {
                countryCode = context.getResources().getConfiguration().locale.getCountry();
            }
            Locale locale = new Locale(languageCode, countryCode);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

            SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources().getString(R.string.app_preferences), 0).edit();
            // Stores the id from CityContentManager under selectedLanguageId. Any exception along
            // the way is printed and swallowed, and the steps already done stay applied.
            String languageId = CityContentManager.getLanguageIdByCode(languageCode, context);
            editor.putString("selectedLanguageId", languageId);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =================================================================================================================
    // Static methods
    // =================================================================================================================

    public static String getBestLanguageFromList(ArrayList<String> languages) {
        String deviceLanguage = Locale.getDefault().getLanguage();
        for (String language : languages) {
            // Matches when the device language contains the candidate, e.g. device es with the
            // list [en, es] returns es. With no match it falls back to the first entry, which
            // throws on an empty list.
            if (deviceLanguage.contains(language)) {
                return language;
            }
        }
        return languages.get(0);
    }
}
