/*
 * Chooses an entry from a list of supported locales using a forced-locale application property and
 * the device's microedition.locale system property. selectLocaleIndex turns the property into one
 * of four selection modes and shortens entries of the caller's array in place. It then tries
 * findSystemLocale and the forced value in an order set by the mode. Matching is by prefix, so
 * "de-at" matches an entry that has been shortened to "de".
 */
package unnamed;

import core.Tinlet;

public class LocaleSelector {
    /**
     * A defaultLocale other than -1 is returned unchanged, except that a one-entry list gives 0.
     * Otherwise the result is a matching index, or -1 when nothing matched; in menu mode a system
     * match comes back as -1 - index.
     */
    public int selectLocaleIndex(Tinlet app, String[] supportedLocales, int defaultLocale, boolean showSelector) {
        // Only one language?
        if (supportedLocales.length == 1) {
            return 0;
        }

        String preference = app.getAppProperty("Force-Locale");

        if (defaultLocale == -1) {
            int SELECTOR_MENU = 1;                ///< Show selection menu at startup
            int SELECTOR_SYSTEM = 2;              ///< Use system default
            int SELECTOR_LOCALE = 3;              ///< System locale, else the forced locale
            int SELECTOR_PREFERENCE = 4;          ///< Forced locale, else the system locale

            // Default behaviour: Automatic selection.
            int initSelector = SELECTOR_SYSTEM;

            if (preference != null) {
                preference = preference.toLowerCase().trim();
                // A value shorter than two characters is ignored, so system selection stays.
                // "auto-fr" selects system-first mode and keeps "fr" as the fallback.
                if (preference.length() < 2) {
                    preference = null;
                } else if (preference.equals("menu")) {
                    initSelector = SELECTOR_MENU;
                } else if (preference.startsWith("auto-")) {
                    initSelector = SELECTOR_LOCALE;
                    preference = preference.substring(5);
                } else {
                    initSelector = SELECTOR_PREFERENCE;
                }
            }

            // Shorten locales to their language where no other locale shares it
            for (int i = 0; i < supportedLocales.length; i++) {
                // This changes the caller's array. With {"en-US","de-DE","de-AT"} only "en-US"
                // becomes "en", because the two "de" entries share their first two letters. The
                // comparison is case-sensitive.
                if (supportedLocales[i].length() > 2) {
                    String language = supportedLocales[i].substring(0, 2);
                    boolean isUnique = true;

                    for (int j = 0; j < supportedLocales.length; j++) {
                        if (i != j && supportedLocales[j].startsWith(language)) {
                            isUnique = false;
                            break;
                        }
                    }

                    if (isUnique) {
                        supportedLocales[i] = language;
                    }
                }
            }

            // Use system locale as default at first
            if (initSelector == SELECTOR_SYSTEM || initSelector == SELECTOR_LOCALE
                    || initSelector == SELECTOR_MENU) {
                defaultLocale = findSystemLocale(supportedLocales);

                if (initSelector == SELECTOR_MENU && defaultLocale >= 0) {
                    // A menu match is encoded so it stays apart from -1: index 2 becomes -3.
                    defaultLocale = -1 - defaultLocale;
                }
            }

            // Use locale preference
            if ((initSelector == SELECTOR_PREFERENCE ||
                    (initSelector == SELECTOR_LOCALE && defaultLocale == -1)) &&
                    preference != null) {
                for (int i = 0; i < supportedLocales.length; i++) {
                    // The first entry, in array order, whose lowercased text begins the preference
                    // wins.
                    if (preference.startsWith(supportedLocales[i].toLowerCase())) {
                        defaultLocale = i;
                        break;
                    }
                }
            }
            if (initSelector == SELECTOR_PREFERENCE && defaultLocale == -1) {
                // Fallback to system locale.
                defaultLocale = findSystemLocale(supportedLocales);
            }
        }
        return defaultLocale;
    }

    static int findSystemLocale(String[] supportedLocales) {
        String preference = System.getProperty("microedition.locale");
        if (preference == null) {
            return -1;
        }

        preference = preference.toLowerCase().trim();
        if (preference.length() < 2) {
            return -1;
        }

        // An entry that is longer than the system value and extends it ends the search with -1, so
        // "en" against {"en-us","fr"} gives -1. Entries are checked in order, so an earlier entry
        // that begins the system value returns first.
        for (int i = 0; i < supportedLocales.length; i++) {
            // A supported locale more specific than the system locale gives no match
            if (supportedLocales[i].length() > preference.length() &&
                    supportedLocales[i].toLowerCase().startsWith(preference)) {
                return -1;
            }
            if (preference.startsWith(supportedLocales[i].toLowerCase())) {
                return i;
            }
        }

        return -1;
    }
}
