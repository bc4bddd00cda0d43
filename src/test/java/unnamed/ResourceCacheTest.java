package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// Entries are written as /r<id>.bin (u16 flags + payload) and read through ensureLoaded;
// each test uses its own ids, as the cache is static.
public class ResourceCacheTest {

    // Packed: literals 1 2 3, a literal marker, a copy of 6 from distance 3 (overlapping), a literal FF,
    // a copy of 128 from distance 1 and a copy of 5 from distance 139 (two-byte varints).
    private static final byte[] PACKED = {
        (byte) 0xA5, 1, 2, 3, (byte) 0xA5, 0, (byte) 0xA5, 6, 3, (byte) 0xFF,
        (byte) 0xA5, (byte) 0x81, 0, 1, (byte) 0xA5, 5, (byte) 0x81, 11,
    };
    /**
     * The leading 0xA5 gives no output byte. Lengths and distances are varints with the high bit
     * meaning more: 0x81 0 = 128, 0x81 11 = 139.
     */
    private static final byte[] UNPACKED = new byte[144];

    static {
        // 1 2 3 A5, then the copy of 6 from distance 3 repeats "2 3 A5" twice, giving these 10
        // bytes; FF and the 128 copied FF then fill 10..138.
        byte[] head = {1, 2, 3, (byte) 0xA5, 2, 3, (byte) 0xA5, 2, 3, (byte) 0xA5};
        Arrays.fill(UNPACKED, (byte) 0xFF);
        System.arraycopy(head, 0, UNPACKED, 0, 10);
        // The copy from distance 139, written at 139, starts again at byte 0: 1 2 3 A5 2.
        System.arraycopy(head, 0, UNPACKED, 139, 5);
    }

    @BeforeClass
    public static void startEmulator() {
        Fixtures.startEmulator();
    }

    private static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int value : values) {
            out.writeShort(value);
        }
    }

    static void writeTable(int id, int flags, int width, int height, int[] values) throws Exception {
        Fixtures.writeResource(ResourceCache.getResourcePath(id), out -> {
            shorts(out, flags, width, height);
            for (int value : values) {
                // Element size follows the type: 4 is ints, 3 and 13 are shorts, the rest are
                // bytes.
                if (flags == 4) {
                    out.writeInt(value);
                } else if (flags == 3 || flags == 13) {
                    out.writeShort(value);
                } else {
                    out.writeByte(value);
                }
            }
        });
        ResourceCache.ensureLoaded(id);
    }

    @Test
    public void tablesAreRowMajorAndSignedByType() throws Exception {
        int[] values = {10, 11, 12, 20, 21, -2};
        // How the last value -2 reads back: 2 and 3 are signed, 8 and 13 unsigned (254, 65534),
        // and 4 keeps full ints.
        int[][] typesAndLast = {{2, -2}, {8, 254}, {3, -2}, {13, 65534}, {4, -2}};
        int id = 250;
        for (int[] typeAndLast : typesAndLast) {
            int type = typeAndLast[0];
            writeTable(id, type, 3, 2, values);
            assertEquals(type, ResourceCache.getType(id));
            assertEquals(3, ResourceCache.getWidth(id));
            assertEquals(2, ResourceCache.getHeight(id));
            // getPixel takes the row, then the column; getPixelValue takes a row-major index.
            assertEquals(20, ResourceCache.getPixel(id, 1, 0));
            assertEquals(12, ResourceCache.getPixelValue(id, 2));
            assertEquals(typeAndLast[1], ResourceCache.getPixel(id, 1, 2));
            assertEquals(typeAndLast[1], ResourceCache.getPixelValue(id, 5));
            // indexOfValue returns the row of a value in one column, or -1 when that column lacks
            // it.
            assertEquals(1, ResourceCache.indexOfValue(id, 1, 21));
            assertEquals(1, ResourceCache.indexOfValue(id, 2, typeAndLast[1]));
            assertEquals(-1, ResourceCache.indexOfValue(id, 0, 11));
            id++;
        }
        // a set top bit in the width makes width and height one 31-bit length
        writeTable(id, 8, 0x8001, 2, new int[0x10002]);
        assertEquals(0x10002, ResourceCache.getBytes(id).length);
    }

    @Test
    public void countRunFollowsTheFirstLinkThenTheNextLinks() throws Exception {
        // rows: [id, first link, next link]; row 0 links to 1, then 1 -> 3 -> 2 -> end
        writeTable(256, 4, 3, 4, new int[] {0, 1, -1, 1, -1, 3, 2, 0, -1, 3, -1, 2});
        // Counts the rows reached, 1, 3 and 2; row 1 has no first link (-1), so its run is empty.
        assertEquals(3, ResourceCache.countRun(256, 0));
        assertEquals(0, ResourceCache.countRun(256, 1));
    }

    @Test
    public void packedEntriesUnpackTheSameBytesIntoEveryElementType() throws Exception {
        // 0x20 marks a packed entry; 8 x 18 bytes, 8 x 9 shorts and 4 x 9 ints are all 144 bytes.
        int[][] entries = {{257, 0x20 | 8, 8, 18}, {258, 0x20 | 3, 8, 9}, {259, 0x20 | 4, 4, 9}};
        for (int[] entry : entries) {
            Fixtures.writeResource(ResourceCache.getResourcePath(entry[0]), out -> {
                shorts(out, entry[1], entry[2], entry[3]);
                // The unpacked and packed lengths are little-endian, unlike the big-endian header.
                out.writeInt(Integer.reverseBytes(UNPACKED.length));
                out.writeInt(Integer.reverseBytes(PACKED.length));
                out.write(PACKED);
            });
            ResourceCache.ensureLoaded(entry[0]);
        }
        assertArrayEquals(UNPACKED, ResourceCache.getBytes(257));
        // shorts and ints take the bytes big-endian
        short[] shorts = new short[72];
        ByteBuffer.wrap(UNPACKED).asShortBuffer().get(shorts);
        assertArrayEquals(shorts, ResourceCache.getShorts(258));
        int[] ints = new int[36];
        ByteBuffer.wrap(UNPACKED).asIntBuffer().get(ints);
        assertArrayEquals(ints, ResourceCache.getInts(259));
    }

    @Test
    public void groupFileLoadsItsMembersAndExternalEntriesLoadOnFirstUse() throws Exception {
        // /g31.bin: u16 count, the member ids, then each member's entry in that order;
        // 261 is inline, 262 is external (0x80) with its data in /r262.bin
        Fixtures.writeResource("/g31.bin", out -> {
            // 261's entry is type 4, 1 x 2, followed by its two ints.
            shorts(out, 2, 261, 262, 4, 1, 2);
            out.writeInt(-7);
            out.writeInt(70000);
            out.writeShort(0x80 | 8);
        });
        Fixtures.writeResource("/r262.bin", out -> {
            shorts(out, 8, 2, 1);
            out.write(new byte[] {(byte) 200, 7});
        });
        // 263 is a member of group 31 (0x40 | 31): reading it reads the group file
        Fixtures.writeResource("/r263.bin", out -> out.writeShort(0x40 | 31));
        ResourceCache.ensureLoaded(263);

        assertArrayEquals(new int[] {-7, 70000}, ResourceCache.getInts(261));
        assertEquals(8, ResourceCache.getType(262));
        // The group gives the external entry's header, but its data is loaded only when first
        // read.
        assertFalse(ResourceCache.hasEntry(262));
        assertArrayEquals(new byte[] {(byte) 200, 7}, ResourceCache.getBytes(262));
        assertEquals(2, ResourceCache.getWidth(262));
        assertEquals(1, ResourceCache.getHeight(262));
    }

    @Test
    public void aliasEntriesFollowTheTargetAlongEitherAxis() throws Exception {
        // 264 is the entry of the (x, y, id) row at the target: 268 at 240x320, 269 at 240x400
        writeTable(268, 4, 1, 1, new int[] {268});
        writeTable(269, 4, 1, 1, new int[] {269});
        Fixtures.writeResource(ResourceCache.getResourcePath(264),
                out -> shorts(out, 24, 3, 2, 240, 320, 268, 240, 400, 269));
        ResourceCache.setTarget(1, 1);
        ResourceCache.setTarget(240, 320);
        ResourceCache.ensureLoaded(264);
        assertArrayEquals(new int[] {268}, ResourceCache.getInts(264));
        // Changing the target alone switches the alias; no new load is needed.
        ResourceCache.setTarget(240, 400);
        assertArrayEquals(new int[] {269}, ResourceCache.getInts(264));
    }

    @Test
    public void intRecordsRoundTripThroughTheRecordStores() throws Exception {
        ResourceCache.setRecordNames(new String[] {"rc-test-options", "rc-test-progress"});

        // a missing store reads as null with error 1 (the game then resets its state)
        assertNull(ResourceCache.readIntRecord(0));
        assertEquals(1, ResourceCache.takeErrorCode());

        // saved as big-endian ints in the store's first record; a second save replaces it
        ResourceCache.setIntRecord(0, new int[] {1, -2});
        ResourceCache.saveRecord(0);
        ResourceCache.setIntRecord(0, new int[] {3, 0x01020304, -1});
        ResourceCache.saveRecord(0);
        assertEquals(0, ResourceCache.takeErrorCode());
        RecordStore store = RecordStore.openRecordStore("rc-test-options", false);
        assertEquals(1, store.getNumRecords());
        // Three ints of four bytes each, with no count in front.
        assertArrayEquals(new byte[] {0, 0, 0, 3, 1, 2, 3, 4, -1, -1, -1, -1}, store.getRecord(1));
        store.closeRecordStore();

        // a store written before start-up is read back as ints
        store = RecordStore.openRecordStore("rc-test-progress", true);
        store.addRecord(new byte[] {0, 0, 1, 0, -128, 0, 0, 0}, 0, 8);
        store.closeRecordStore();
        // 00 00 01 00 is 256, and 80 00 00 00 is the lowest int.
        assertArrayEquals(new int[] {256, Integer.MIN_VALUE}, ResourceCache.readIntRecord(1));

        // deleting removes the store, so the record reads as missing again
        ResourceCache.deleteRecord(1);
        assertNull(ResourceCache.readIntRecord(1));
        assertEquals(1, ResourceCache.takeErrorCode());
    }
}
