package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

// Test set-up: an emulator context (JAD properties, in-memory record stores, a log of the
// platform requests and MIDlet ends), the headless device, resource files on the class path,
// and a check for fixed-point results.
final class Fixtures {
    /**
     * Read by getAppProperty, e.g. Force-Locale; tests clear it after use.
     */
    static final Properties APP_PROPERTIES = new Properties();
    // "platformRequest <url>" and "notifyDestroyed", in call order
    static final List<String> EMULATOR_CALLS = new ArrayList<>();
    /**
     * In memory and shared by all tests in the same JVM.
     */
    private static final RecordStoreManager RECORD_STORES = new MemoryRecordStoreManager();

    interface Content {
        void write(DataOutputStream out) throws IOException;
    }

    static void startEmulator() {
        // Methods are matched by name only; any other returns null, which Proxy turns into a
        // NullPointerException for a primitive return type.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Fixtures.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getRecordStoreManager")) {
                        return RECORD_STORES;
                    }
                    if (method.getName().equals("getAppProperty")) {
                        return APP_PROPERTIES.getProperty((String) args[0]);
                    }
                    if (method.getName().equals("platformRequest")) {
                        EMULATOR_CALLS.add("platformRequest " + args[0]);
                        // false tells the MIDlet it need not exit for the request to run.
                        return false;
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        EMULATOR_CALLS.add("notifyDestroyed");
                    }
                    return null;
                }));
    }

    // The emulator context above on MicroEmulator's headless device (as org.microemu.app.Headless
    // sets it up), which Display, Canvas, Image and Font need.
    static void startDevice() throws Exception {
        // The device is set up once per JVM; the emulator proxy is set again on every call.
        if (DeviceFactory.getDevice() == null) {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field, reached here by reflection.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(headless)).initParams(new ArrayList<>(),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        startEmulator();
    }

    // Writes a resource file (e.g. "/r250.bin") at the root of the test class path, where
    // ResourceCache opens it with getResourceAsStream.
    static void writeResource(String path, Content content) throws Exception {
        // The code source of Fixtures is the test class directory; the leading '/' of path is
        // dropped to resolve under it.
        File root = new File(Fixtures.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(root, path.substring(1));
        // Removed when the JVM exits, not after the test.
        file.deleteOnExit();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            content.write(out);
        }
    }

    /**
     * actual is a long, so int results widen without loss.
     */
    static void assertNear(String what, double expected, long actual, double tolerance) {
        Assert.assertTrue(what + ": expected " + expected + " but was " + actual,
                Math.abs(expected - actual) <= tolerance);
    }
}
