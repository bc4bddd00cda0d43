/*
 * Keeps the current language's text bank and font table in static state. init stores the locale
 * table and selects its first row. setLocale loads the bank named in column 2 and the font table
 * in column 3, and empties the device font cache. getText resolves an id through overrides, then
 * links, then the bank, and fills %0..%9 from setValue. The measuring and wrapping methods use a
 * device Font when column 0 of the font row is negative, and FontRenderer otherwise, so they need
 * setLocale to have run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Texte, Sprachen und Schriften.
 *
 * Sprachtabelle (init), eine Zeile je Sprache: [Zeichen 0, Zeichen 1 des Sprachcodes, Textbank, Schrifttabelle].
 * Textbank: Bytes, u16 Anzahl, dann die Texte als UTF (Text-ID = Index).
 * Schrifttabelle: eine Zeile je Schrift, [Glyphendaten (-1 = Geräteschrift), Glyphenbild, Face, Style, Size, Farbe].
 * Ein Text kann %0..%9 enthalten: dort steht der mit setValue gesetzte Wert.
 */
public final class Texts {

    private static int localeTable;
    private static int fontTable;
    /**
     * Starts empty, so getText gives "" for any id without an override until a bank is loaded.
     */
    private static String[] strings = new String[0];
    /**
     * Indexed by the digit that follows a '%' in a text.
     */
    private static final String[] values = new String[10];
    private static final Hashtable overrides = new Hashtable();
    private static final Hashtable links = new Hashtable();
    /**
     * Device fonts by font row, created on first use; sized anew on each setLocale.
     */
    private static Font[] fonts;

    public static void init(int table) {
        localeTable = table;
        setLocale(0);
    }

    public static String[] getLocales() {
        int count = ResourceCache.getHeight(localeTable);
        String[] locales = new String[count];
        for (int i = 0; i < count; i++) {
            // The two-letter code is columns 0 and 1 read as chars.
            locales[i] = "" + (char) ResourceCache.getPixel(localeTable, i, 0) + (char) ResourceCache.getPixel(localeTable, i, 1);
        }
        return locales;
    }

    public static void setLocale(int i) {
        loadLocale(2, i, localeTable);
        fontTable = ResourceCache.getPixel(localeTable, i, 3);
        // A fresh array drops the cached Font objects of the previous language.
        fonts = new Font[ResourceCache.getHeight(fontTable)];
        FontRenderer.load(fontTable);
    }

    /**
     * Lädt die Textbank aus Spalte column, Zeile locale der Tabelle table
     */
    public static void loadLocale(int column, int locale, int table) {
        int bank = ResourceCache.getPixel(table, locale, column);
        ResourceCache.ensureLoaded(bank);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(bank)));
        try {
            // The bank is counted, then read in full before it replaces strings, so a read error
            // keeps the previous bank.
            String[] loaded = new String[in.readUnsignedShort()];
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = in.readUTF();
            }
            strings = loaded;
        } catch (Exception ex) {
        }
    }

    public static String getText(int id) {
        // An override wins over a link, and a link is only followed when there is no override.
        Object text = overrides.get(new Integer(id));
        Integer link = (Integer) links.get(new Integer(id));
        if (text == null && link != null) {
            text = getText(link.intValue());
        } else if (text == null) {
            // An id outside the bank gives an empty string.
            text = id >= 0 && id < strings.length ? strings[id] : "";
        }
        String s = (String) text;
        int mark = s.indexOf('%');
        // A '%' that ends the text or is not followed by a digit stays as it is.
        while (mark >= 0 && mark + 1 < s.length()) {
            if (Character.isDigit(s.charAt(mark + 1))) {
                String value = values[s.charAt(mark + 1) - '0'];
                value = value == null ? "" : value;
                s = s.substring(0, mark) + value + s.substring(mark + 2);
                // Resumes the search just after the inserted value, so a '%' inside a value is
                // never expanded: "a%1b" with value "xy" becomes "axyb", mark goes from 1 to 2,
                // and the search starts at index 3.
                mark += value.length() - 1;
            }
            mark = s.indexOf('%', mark + 1);
        }
        return s;
    }

    public static void setText(int id, String s) {
        overrides.put(new Integer(id), s);
    }

    public static void setValue(int id, String s) {
        if (id >= 0) {
            values[id] = s;
        }
    }

    /**
     * Text id zeigt ab jetzt Text srcId
     */
    public static void linkText(int id, int srcId) {
        links.put(new Integer(id), new Integer(srcId));
    }

    public static String formatTime(int ms) {
        int seconds = MathUtil.toSeconds(ms);
        int hundredths = MathUtil.toCentiseconds(ms);
        // Seconds and hundredths below 10 get a leading zero, e.g. 5 and 7 give ":05.07".
        return MathUtil.toMinutes(ms) + (seconds < 10 ? ":0" : ":") + seconds + (hundredths < 10 ? ".0" : ".") + hundredths;
    }

    public static String formatGrouped(int value) {
        String digits = String.valueOf(value);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before each digit that has a multiple of three digits left, except
            // right after the sign: "1234567" becomes "1,234,567" and "-123456" becomes
            // "-123,456".
            if (i > 0 && (digits.length() - i) % 3 == 0 && digits.charAt(i - 1) != '-') {
                buffer.append(',');
            }
            buffer.append(digits.charAt(i));
        }
        return buffer.toString();
    }

    public static String formatRate(int value) {
        return value + "%";
    }

    public static String formatRatio(int value, int target) {
        return value + "/" + target;
    }

    /**
     * @return true für Geräteschriften, die mit Graphics.drawString gezeichnet werden
     */
    public static boolean isDeviceFont(int font) {
        return ResourceCache.getPixel(fontTable, font, 0) < 0;
    }

    public static Font getFont(int font) {
        if (!isDeviceFont(font)) {
            return null;
        }
        // Face, style and size come from columns 2 to 4.
        if (fonts[font] == null) {
            fonts[font] = Font.getFont(ResourceCache.getPixel(fontTable, font, 2), ResourceCache.getPixel(fontTable, font, 3), ResourceCache.getPixel(fontTable, font, 4));
        }
        return fonts[font];
    }

    public static int getFontColor(int font) {
        return ResourceCache.getPixel(fontTable, font, 5);
    }

    public static int getLineHeight(int font) {
        return isDeviceFont(font) ? getFont(font).getHeight() : FontRenderer.getHeight(font);
    }

    public static int getTextWidth(int textId, int font) {
        String s = getText(textId);
        return measure(s, 0, s.length(), font);
    }

    private static int measure(String s, int start, int len, int font) {
        return isDeviceFont(font) ? getFont(font).substringWidth(s, start, len) : FontRenderer.measureRange(font, s, start, len);
    }

    /**
     * Bricht Text textId an Leerzeichen und Zeilenumbrüchen auf width um
     *
     * @return {Zeilenanzahl, Anfang 0, Länge 0, Anfang 1, Länge 1, ...}
     */
    public static short[] wrapText(int textId, int font, int width) {
        String s = getText(textId);
        // Each line moves start forward by at least one, so the text has at most length + 1 lines.
        short[] runs = new short[1 + 2 * (s.length() + 1)];
        int lines = 0;
        int start = 0;
        // Using <= gives an empty text one empty line, and gives a text that ends in '\n' an empty
        // last line.
        while (start <= s.length()) {
            int end = start;
            int lineEnd = start;
            // The loop extends the line word by word to the next space or newline. The first word
            // is never measured, so a word wider than width gets a line of its own. For "ab cd ef"
            // where only "ab cd" fits, the lines are (0, 5) and (6, 2).
            while (end < s.length() && s.charAt(end) != '\n') {
                int next = s.indexOf(' ', end + 1);
                int newline = s.indexOf('\n', end + 1);
                if (next < 0 || (newline >= 0 && newline < next)) {
                    next = newline < 0 ? s.length() : newline;
                }
                if (lineEnd > start && measure(s, start, next - start, font) > width) {
                    break;
                }
                lineEnd = next;
                end = next;
            }
            runs[1 + 2 * lines] = (short) start;
            runs[2 + 2 * lines] = (short) (lineEnd - start);
            lines++;
            // Skips the space or newline that ended the line.
            start = lineEnd + 1;
        }
        runs[0] = (short) lines;
        return runs;
    }

    public static int getWrappedWidth(int textId, short[] runs, int font) {
        String s = getText(textId);
        int width = 0;
        for (int i = 0; i < runs[0]; i++) {
            // The result is the widest of the lines.
            width = Math.max(width, measure(s, runs[1 + 2 * i], runs[2 + 2 * i], font));
        }
        return width;
    }

    public static int getWrappedHeight(short[] runs, int font) {
        return runs[0] * getLineHeight(font);
    }
}
