/*
 * Backlight subclass that adds no members of its own.
 */
package core.proxies.nokiaui;

import unnamed.Backlight;

public class NokiaBacklight extends Backlight {
}
