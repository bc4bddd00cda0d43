/*
 * Resolves a link string from an application property or, failing that, from a bundled resource,
 * and tests whether the stored link is enabled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class LinkConfig {

    static String link;

    static final String resolveLink(MIDlet midlet) {
        String result = midlet.getAppProperty("DCHOC-GMG-0");
        if (result == null || result.equals("")) {
            try {
                InputStream is = midlet.getClass().getResourceAsStream("/" + 'p');
                if (is != null) {
                    DataInputStream dis = new DataInputStream(is);
                    String clk = "";
                    try {
                        // Records run until end of stream, each led by a type byte. Type 2 holds a
                        // string kept for car= and type 5 holds the result string, so a type 2
                        // record must come first to be used; any other type is a lone byte.
                        while (true) {
                            int type = dis.readByte();
                            if (type == 2) {
                                clk = dis.readUTF();
                            } else if (type == 5) {
                                result = dis.readUTF();
                                // The values nolink and none get no appended parameters.
                                if (!result.equals("nolink") && !result.equals("none")) {
                                    if (result.indexOf("clk=") == -1) {
                                        result = new StringBuffer().append(result).append("&clk=0").toString();
                                    }
                                    if (result.indexOf("car=") == -1) {
                                        result = new StringBuffer().append(result).append("&car=").append(clk).toString();
                                    }
                                }
                            }
                        }
                    } catch (EOFException e) {
                        dis.close();
                    }
                }

            } catch (Exception e) {
                // Other failures are printed and keep whatever result held, and a null result
                // becomes none below.
                e.printStackTrace();
            }

        } else if (result.equals("GMGL")) {
            result = "none";
        }
        if (result == null) {
            result = "none";
        }
        return result;
    }

    public static final boolean isLinkEnabled() {
        // Reads the static link field; null, nolink and none count as disabled.
        if (link != null && !link.equals("nolink") && !link.equals("none")) {
            return true;
        }
        return false;
    }
}
