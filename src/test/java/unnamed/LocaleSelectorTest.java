/*
 * Checks how LocaleSelector.selectLocaleIndex picks from five locales. Each case sets the
 * Force-Locale app property through the Fixtures emulator context and the microedition.locale
 * system property. The emulator context is started and a Tinlet is created once, and the Tinlet is
 * passed as the app. Both settings are cleared after each test so no case sees another's locale.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import core.Tinlet;

public class LocaleSelectorTest {
    private static final String[] LOCALES = {"en_gb", "en_us", "de_de", "fr", "en"};

    private static Tinlet app;

    @BeforeClass
    public static void startEmulator() {
        Fixtures.startEmulator();
        app = new Tinlet();
    }

    @After
    public void clearLocales() {
        Fixtures.APP_PROPERTIES.clear();
        System.clearProperty("microedition.locale");
    }

    // The index chosen with Force-Locale and microedition.locale as given (null = unset).
    private static int select(String forced, String system) {
        if (forced != null) {
            Fixtures.APP_PROPERTIES.setProperty("Force-Locale", forced);
        }
        if (system != null) {
            System.setProperty("microedition.locale", system);
        }
        // The list is cloned because the selector rewrites its entries, as the second test shows.
        return new LocaleSelector().selectLocaleIndex(app, LOCALES.clone(), -1, true);
    }

    @Test
    public void aSingleLocaleOrASavedChoiceIsKept() {
        System.setProperty("microedition.locale", "de-DE");
        // With only one locale, it is chosen whatever the system locale is.
        assertEquals(0, new LocaleSelector().selectLocaleIndex(app, new String[] {"fr"}, -1, true));
        assertEquals(3, new LocaleSelector().selectLocaleIndex(app, LOCALES.clone(), 3, true));
    }

    @Test
    public void withoutForcedLocaleTheSystemLocaleIsMatched() {
        // locales are shortened to their language where no other locale has it
        String[] locales = LOCALES.clone();
        // Case and separator do not matter: "DE-at" matches de_de, which is cut to "de" because no
        // other entry has German. The en entries stay whole because three of them share English.
        System.setProperty("microedition.locale", "DE-at");
        assertEquals(2, new LocaleSelector().selectLocaleIndex(app, locales, -1, true));
        assertArrayEquals(new String[] {"en_gb", "en_us", "de", "fr", "en"}, locales);

        assertEquals(1, select(null, "en_US"));
        // The unsupported forced "x" is ignored, and fr-CA matches "fr".
        assertEquals(3, select("x", "fr-CA"));
        // a supported locale more specific than the system locale, listed first, gives no match
        assertEquals(-1, select(null, "en"));
        assertEquals(-1, select(null, "it-IT"));
        assertEquals(-1, select(null, null));
    }

    @Test
    public void aForcedLocaleWinsOverTheSystemLocale() {
        // The forced locale is trimmed and compared without regard to case.
        assertEquals(3, select(" FR ", "de-DE"));
        assertEquals(0, select("en_gb", "fr"));
        // an unsupported forced locale falls back to the system locale
        assertEquals(2, select("it", "de-DE"));
    }

    @Test
    public void anAutoForcedLocaleOnlyStandsInForTheSystemLocale() {
        // "auto-fr" loses to a matching system locale, and is used when the system locale is
        // unsupported or unset.
        assertEquals(2, select("auto-fr", "de-DE"));
        assertEquals(3, select("auto-fr", "it-IT"));
        assertEquals(3, select("auto-fr", null));
    }

    @Test
    public void menuPreselectsTheSystemLocaleAsMinusOneMinusIndex() {
        // "menu", in any case, gives -1 minus the index of the system match, and -1 when there is
        // no match.
        assertEquals(-1 - 2, select("menu", "de-DE"));
        assertEquals(-1, select("MENU", "it-IT"));
    }
}
