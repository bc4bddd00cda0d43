// Stand-in for JSR-184 (javax.microedition.m3g): no renderer; it keeps the state it is given and draws nothing.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Loader {

    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };

    // PNG data gives an Image2D; any other (model) data gives an empty Group as a placeholder
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException();
        }
        if (!isPng(data, offset)) {
            return new Object3D[] { new Group() };
        }
        Image image;
        try {
            image = Image.createImage(data, offset, data.length - offset);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad PNG data");
        }
        // Always RGBA here; JSR-184 takes the Image2D format from the PNG's colour type.
        return new Object3D[] { new Image2D(100, image) };
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        // Only class-path resources are read; JSR-184 also resolves other URIs.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return load(out.toByteArray(), 0);
        } finally {
            in.close();
        }
    }

    private static boolean isPng(byte[] data, int offset) {
        if (data.length - offset < PNG_SIGNATURE.length) {
            return false;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (data[offset + i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }
}
