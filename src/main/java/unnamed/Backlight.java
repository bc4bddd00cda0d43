package unnamed;

/**
 * Geräteabhängige Hintergrundbeleuchtung
 */
public abstract class Backlight {
}
