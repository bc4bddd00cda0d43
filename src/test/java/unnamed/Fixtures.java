package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

// Test set-up: an emulator context (JAD properties, in-memory record stores), resource files
// on the class path, and a check for fixed-point results.
final class Fixtures {
    static final Properties APP_PROPERTIES = new Properties();
    private static final RecordStoreManager RECORD_STORES = new MemoryRecordStoreManager();

    interface Content {
        void write(DataOutputStream out) throws IOException;
    }

    static void startEmulator() {
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Fixtures.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getRecordStoreManager")) {
                        return RECORD_STORES;
                    }
                    if (method.getName().equals("getAppProperty")) {
                        return APP_PROPERTIES.getProperty((String) args[0]);
                    }
                    return null;
                }));
    }

    // Writes a resource file (e.g. "/r250.bin") at the root of the test class path, where
    // ResourceCache opens it with getResourceAsStream.
    static void writeResource(String path, Content content) throws Exception {
        File root = new File(Fixtures.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(root, path.substring(1));
        file.deleteOnExit();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            content.write(out);
        }
    }

    static void assertNear(String what, double expected, long actual, double tolerance) {
        Assert.assertTrue(what + ": expected " + expected + " but was " + actual,
                Math.abs(expected - actual) <= tolerance);
    }
}
