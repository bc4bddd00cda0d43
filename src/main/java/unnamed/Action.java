package unnamed;

/**
 * Aktions- und Bedingungscodes: Typ in den Bits 0-9, Argument ab Bit 10.
 * Bedingung 16 teilt das Argument in Statistik-Zeile (Bits 10-14) und Schwellwert (ab Bit 15).
 */
public final class Action {

    public static int encode(int type, int param) {
        return type | param << 10;
    }

    public static int decodeType(int code) {
        return code & 1023;
    }

    public static int decodeParam(int code) {
        return code >> 10;
    }

    public static int decodeSlot(int code) {
        return code >> 10 & 31;
    }

    public static int decodeValue(int code) {
        // Unsigned shift, so the threshold is never negative, while decodeParam keeps the sign of
        // the argument.
        return code >>> 15;
    }
}
