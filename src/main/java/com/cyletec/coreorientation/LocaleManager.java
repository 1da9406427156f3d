/*
 * Switches the app's language from a display name. The name is mapped to a language code, which
 * becomes the JVM default Locale and is written into the Resources configuration, so later
 * resource lookups use it. Unknown names fall back to English.
 */
package com.cyletec.coreorientation;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

public class LocaleManager {

    // Inform OS that the language has changed
    public static void setNewLocale(Context context, String language) {
        updateResources(context, language);
    }

    private static void updateResources(Context context, String language) {
        Locale locale = new Locale(LanguageCodeConverter(language));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // Views already built keep their text; only lookups after this update see the new
        // language.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static String LanguageCodeConverter(String language)
    {
        Dictionary<String, String> languageToLocaleCode = new Hashtable<>();

        languageToLocaleCode.put("English", "en");
        languageToLocaleCode.put("Español", "es");
        languageToLocaleCode.put("Français", "fr");
        languageToLocaleCode.put("Indonesian", "in");
        languageToLocaleCode.put("Portuguese", "pt");

        // Lookup is by the exact, case-sensitive name: English gives en, but english gets null
        // here and falls back to en.
        String result = languageToLocaleCode.get(language);

        // Fallback to English if there is no match
        return result != null ? result : "en";
    }
}
