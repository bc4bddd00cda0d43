/*
 * Checks Texts after a game start: locale switching, links and overrides between ids, values
 * filled into marks, time and number formats, and word wrapping against a font width.
 * Phone.firstStart runs before each test, and the statics are reset once after all of them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

// Texts on the tables of the suite (203 locales, 11/12 banks, 10 fonts), as the game loads them at start.
public class TextsTest {

    @Before
    public void start() throws Exception {
        Phone.firstStart();
    }

    @AfterClass
    public static void clearStatics() throws Exception {
        Phone.resetStatics();
    }

    @Test
    public void aLocaleSwitchesEveryText() {
        assertArrayEquals(new String[] {"en", "de"}, Texts.getLocales());
        assertEquals("Play", Texts.getText(100));
        Texts.setLocale(1);
        assertEquals("Spielen", Texts.getText(100));
        // the bank column of another table (242, used by the language menu)
        Texts.loadLocale(0, 0, 242);
        assertEquals("Play", Texts.getText(100));
        // An id with no text gives the empty string, not null or an exception.
        assertEquals("", Texts.getText(9999));
    }

    @Test
    public void linksFollowTheLocaleOverridesWinAndValuesFillTheMarks() {
        // Id 132 now reads the text of 111, and it keeps doing so in whichever locale is set.
        Texts.linkText(132, 111);
        assertEquals("Sound: off", Texts.getText(132));
        Texts.setLocale(1);
        assertEquals("Ton: aus", Texts.getText(132));
        // A text set directly wins over the link made above.
        Texts.setText(132, "fixed");
        assertEquals("fixed", Texts.getText(132));

        // Text 135 ends in a mark that shows as nothing until value 0 is set.
        assertEquals("Version ", Texts.getText(135));
        Texts.setValue(0, "2.7.1");
        assertEquals("Version 2.7.1", Texts.getText(135));
        Texts.linkText(900, 135);
        assertEquals("Version 2.7.1", Texts.getText(900));
    }

    @Test
    public void formatsOfTimesNumbersRatesAndCounts() {
        // 83456 ms is 1:23.456, shown as 1:23.45, so the last digit is cut rather than rounded.
        assertEquals("1:23.45", Texts.formatTime(83456));
        assertEquals("0:05.00", Texts.formatTime(5000));
        assertEquals("1,234,567", Texts.formatGrouped(1234567));
        assertEquals("-123,456", Texts.formatGrouped(-123456));
        assertEquals("999", Texts.formatGrouped(999));
        assertEquals("42%", Texts.formatRate(42));
        assertEquals("3/10", Texts.formatRatio(3, 10));
    }

    @Test
    public void wrappingBreaksAtSpacesAndNewlinesWithinTheWidth() {
        Font font = Texts.getFont(1);
        int width = font.stringWidth("one two");
        Texts.setText(900, "one two three\nfour");
        // runs holds the line count, then a start and a length for each line, as lines() reads
        // them.
        short[] runs = Texts.wrapText(900, 1, width);
        assertEquals(Arrays.asList("one two", "three", "four"), lines(900, runs));
        // The wrapped width is that of the widest line, and the height is one font height per
        // line.
        assertEquals(width, Texts.getWrappedWidth(900, runs, 1));
        assertEquals(3 * font.getHeight(), Texts.getWrappedHeight(runs, 1));
        // a word wider than the width has a line of its own
        assertEquals(Arrays.asList("one", "two", "three", "four"), lines(900, Texts.wrapText(900, 1, 1)));
    }

    private static List<String> lines(int id, short[] runs) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < runs[0]; i++) {
            lines.add(Texts.getText(id).substring(runs[1 + 2 * i], runs[1 + 2 * i] + runs[2 + 2 * i]));
        }
        return lines;
    }
}
