/*
 * Caches a fixed table of 294 numbered resources (images and byte, short or int grids) read from
 * jar files, plus a set of record-store save slots. Entries arrive one per loadStep call from
 * /res.bin, on demand from their own /r<n>.bin file, or in batches from /g<n>.bin group files;
 * flag bits kept in types decide which path an entry takes. Most accessors call activateGroup
 * first, so group members are swapped in before their slot is read. Entries of type 24 keep a
 * position table in sparseEntries, and setTarget re-resolves them when the target point moves.
 * Save data is cached per slot with loaded and dirty bit masks; setRecordData fills the cache,
 * saveRecord writes a dirty slot to its record store, and takeErrorCode reports the outcome.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceCache {
    /**
     * Group entry whose members are resident, or -1 when none; activateGroup uses it to find which
     * members to drop.
     */
    private static int activeGroup = -1;
    /**
     * Per-entry sizes, as in the resource header or the image; a group table (type 12) has width 1
     * and its member count as height.
     */
    private static short[] widths;
    private static short[] heights;
    /**
     * Per-entry flags: low five bits are the type, 0x20 compressed (cleared once read), 0x40 a
     * group member whose group index is in the low five bits, 0x80 data kept in its own file.
     */
    private static short[] types;
    /**
     * Loaded payload per entry: an Image, a byte, short or int array, or a short table; null when
     * not loaded or unloaded.
     */
    private static Object[] entries;
    private static int entryCount;
    /**
     * Entry count from the /res.bin header; loadStep reads entries until loadedEntries reaches it.
     */
    private static int totalEntries;
    /**
     * Position tables of type 24 entries keyed by entry index, kept so setTarget can re-resolve
     * each entry.
     */
    private static IntMap sparseEntries;
    /**
     * Next index loadStep will fill, and so the number of entries read from /res.bin so far.
     */
    private static int loadedEntries;
    /**
     * The open /res.bin stream between loadStep calls; null until the first call opens it.
     */
    private static DataInputStream stream;
    /**
     * chunkIndex, chunkSize and chunkRead track how many entries of the current stream loadStep
     * has read against the count given in its header.
     */
    private static int chunkIndex;
    private static int chunkSize;
    private static int chunkRead;
    /**
     * Outcome of the last record-store access: 0 success, 1 missing or empty, 2 store full, 3
     * other failure.
     */
    private static int errorCode;
    /**
     * Record store name per save slot, and the cached bytes of each slot in saveData.
     */
    private static String[] saveKeys;
    private static byte[][] saveData;
    /**
     * One bit per slot (1 << slot): loaded means saveData holds current data, dirty means it
     * differs from the store; an int mask tells apart at most 32 slots.
     */
    private static int saveDataLoadedFlags;
    private static int saveDataDirtyFlags;
    /**
     * Index whose type, width and array getPixel last cached; -1 means nothing is cached.
     */
    private static int cachedIndex = -1;
    private static int cachedType;
    private static int cachedWidth;
    private static int[] cachedInts;
    private static short[] cachedShorts;
    private static byte[] cachedBytes;
    /**
     * Point that type 24 entries are resolved against; moveNearestEntry reads it.
     */
    private static int targetX;
    private static int targetY;
    /**
     * One-element out parameter shared by the varint readers, which return a byte count and pass
     * the value through it.
     */
    private static int[] varIntOut = new int[1];
    /**
     * Short table loaded by loadCurrentTable; rows are 7 shorts, read by getTableWidthAt and
     * getTableHeightAt.
     */
    private static short[] currentTable;
    private static int readIndex = -1;

    /**
     * Loading counts as done once loadStep has read at least 292 entries; before the first step
     * loadedEntries is 0, so this is false.
     */
    public static boolean isFullyLoaded() {
        return loadedEntries > 0 && loadedEntries >= 292;
    }

    public static String[] getRecordNames() {
        return saveKeys;
    }

    /**
     * The cast throws ClassCastException if the entry holds another kind of data, and returns null
     * if it is not loaded and has no file of its own.
     */
    public static final Image getImage(int index) {
        activateGroup(index);
        return (Image) getEntry(index);
    }

    /**
     * Masking with 0x1f drops the 0x20, 0x40 and 0x80 flags, so only the type code 0–31 comes
     * back.
     */
    public static final int getType(int index) {
        activateGroup(index);
        return types[index] & 0x1f;
    }

    public static final byte[] getBytes(int index) {
        activateGroup(index);
        return (byte[]) getEntry(index);
    }

    public static final short[] getShorts(int index) {
        activateGroup(index);
        return (short[]) getEntry(index);
    }

    public static final int[] getInts(int index) {
        activateGroup(index);
        return (int[]) getEntry(index);
    }

    /**
     * Only checks the slot; unlike the getters it neither loads the entry nor activates its group.
     */
    public static final boolean hasEntry(int index) {
        return index >= 0 && entries != null && entries[index] != null;
    }

    private static Object getEntry(int index) {
        activateGroup(index);
        Object obj;
        // 0x80: the entry lives in its own resource file and is loaded on demand
        if ((obj = entries[index]) == null && (types[index] & 0x80) != 0) {
            // For index 17 this reads /r17.bin; if the file is missing, openResource returns null
            // and nothing is loaded, so null is returned.
            loadEntryFrom(getResourcePath(index), index);
            obj = entries[index];
        }
        return obj;
    }

    /**
     * Work is done only when the point really changes; each type 24 entry is then resolved again
     * against the new point.
     */
    public static final void setTarget(int x, int y) {
        if (x != targetX || y != targetY) {
            targetX = x;
            targetY = y;
            IntMap map;
            if ((map = sparseEntries) != null) {
                map.resetIterator();
                while (map.hasNext()) {
                    int key = map.next();
                    // Copies the entry nearest the new point into this key's slot, replacing the
                    // one chosen for the old point.
                    moveNearestEntry(key, (short[]) map.get(key));
                }
            }
        }
    }

    // 0x40: the entry belongs to a group; only one group of type 12 stays resident at a time
    private static void activateGroup(int index) {
        // Only placeholders carry 0x40; once a member has been read, readEntry stores its real
        // flags, so later calls skip the reload.
        if ((types[index] & 0x40) != 0) {
            int group = types[index] & 0x1f;
            if (types[group] == 12) {
                if (activeGroup >= 0) {
                    int previous = activeGroup;
                    // A group's height is its member count and its entry is the short array of
                    // member indices, both set by readShortEntry.
                    short count = heights[previous];
                    short[] members = (short[]) entries[previous];
                    for (int k = 0; k < count; k++) {
                        short member = members[k];
                        entries[member] = null;
                        widths[member] = 0;
                        heights[member] = 0;
                        // Each member of the old group becomes a placeholder again pointing at
                        // that group, so a later access reloads it through this method.
                        types[member] = (byte) (0x40 | previous);
                    }
                    // Runs a collection so the dropped members' memory is reclaimed before the new
                    // group is read.
                    System.gc();
                }
                activeGroup = group;
            }
            // Reads every member of the group, even for groups whose own type is not 12, which are
            // not tracked in activeGroup.
            loadGroup(group);
        }
    }

    /**
     * Reads an unsigned 16-bit count and then that many shorts; an I/O failure is swallowed and
     * leaves the slot as it was.
     */
    private static final void readShortEntry(DataInputStream dataInputStream, int index) {
        try {
            int count;
            short[] values = new short[count = dataInputStream.readUnsignedShort()];
            readShortArray(dataInputStream, values);
            entries[index] = values;
            widths[index] = 1;
            heights[index] = (short) count;
        } catch (IOException ex) {
        }
    }

    /**
     * Reads group 0 from /g0.bin.
     */
    public static final void loadDefaultGroup(int n) {
        loadGroup(0);
    }

    /**
     * /g<group>.bin starts with the member index table, stored in the group's own slot; each
     * member then follows as a flags short and its payload, in table order.
     */
    private static final void loadGroup(int group) {
        if (types == null) {
            allocate();
        }
        DataInputStream in = openResource(new StringBuffer().append("/g").append(group).append(".bin").toString());
        readShortEntry(in, group);
        short count = heights[group];
        short[] members = (short[]) entries[group];
        try {
            for (int k = 0; k < count; k++) {
                short member = members[k];
                // readEntry sets a type only when it is zero, so the placeholder value is cleared
                // first to let the new flags be stored.
                types[member] = 0;
                readEntry(in, member, in.readUnsignedShort());
            }
        } catch (IOException ex) {
        } finally {
            // Closes the stream whether all members were read or an I/O error cut the loop short.
            closeInput(in);
        }
    }

    /**
     * Builds the jar path of an entry's own file, for example 42 gives /r42.bin.
     */
    public static final String getResourcePath(int value) {
        return new StringBuffer().append("/r").append(value).append(".bin").toString();
    }

    /**
     * Drops only the data; flags and sizes stay, so an entry flagged 0x80 is read again from its
     * own file by the next getter.
     */
    public static final void unload(int index) {
        if (index >= 0 && entries != null && entries[index] != null) {
            entries[index] = null;
        }
    }

    /**
     * Returned as unsigned, 0 to 65535.
     */
    public static final int getWidth(int index) {
        activateGroup(index);
        return widths[index] & 0xFFFF;
    }

    public static final int getHeight(int index) {
        activateGroup(index);
        return heights[index] & 0xFFFF;
    }

    /**
     * Sets up empty tables for all 294 entries; every loader calls this first when types is still
     * null.
     */
    private static void allocate() {
        entryCount = 294;
        types = new short[entryCount];
        widths = new short[entryCount];
        heights = new short[entryCount];
        entries = new Object[entryCount];
        loadedEntries = 0;
    }

    /**
     * Each call does one unit of work and returns true while more remains, so a caller loops until
     * it returns false; the first call only opens /res.bin and reads its header.
     */
    public static final boolean loadStep() {
        if (!isFullyLoaded() && stream == null) {
            DataInputStream opened = openResource("/res.bin");
            try {
                if (types == null) {
                    allocate();
                }
                // The header's entry count is read as a signed short and becomes both the total
                // and the entry count of this stream.
                chunkSize = totalEntries = opened.readShort();
                stream = opened;
            } catch (Exception ex) {
            }
            return true;
        }
        if (loadedEntries < totalEntries) {
            try {
                if (chunkRead < chunkSize) {
                    // The index is claimed before reading, so an entry whose read fails is still
                    // counted and loading moves on to the next one.
                    int index = loadedEntries++;
                    chunkRead++;
                    int flags = stream.readUnsignedShort();
                    readEntry(stream, index, flags);
                } else {
                    chunkIndex++;
                    closeInput(stream);
                    if (chunkIndex < 0) {
                        chunkSize = (stream = openResource(new StringBuffer().append("/c").append(chunkIndex).append(".bin").toString()))
                                .readUnsignedShort();
                        chunkRead = 0;
                    }
                }
            } catch (OutOfMemoryError outOfMemoryError) {
            } catch (Exception ex) {
            }
            return true;
        }
        // All entries are read: the stream is closed and memory collected, and false tells the
        // caller loading has finished.
        closeInput(stream);
        System.gc();
        return false;
    }

    /**
     * Reads one entry from the given file, where a flags short precedes the payload; a missing
     * file or a read error leaves the entry unloaded.
     */
    private static final void loadEntryFrom(String path, int index) {
        DataInputStream in;
        if ((in = openResource(path)) != null) {
            try {
                readEntry(in, index, in.readUnsignedShort());
            } catch (Exception ex) {
            } finally {
                closeInput(in);
            }
        }
    }

    /**
     * Allocates the tables if needed, reads the entry from its own file when the slot is empty,
     * then goes through getEntry so group activation also applies.
     */
    public static final void ensureLoaded(int index) {
        if (types == null) {
            allocate();
        }
        if (entries[index] == null) {
            loadEntryFrom(getResourcePath(index), index);
        }
        getEntry(index);
    }

    // The low five bits of the flags give the type: 1 image, 2/8 signed/unsigned bytes,
    // 3/13 signed/unsigned shorts, 4 ints, 12 group table, 24 position-dependent alias.
    // 0x20 marks compressed data.
    private static final void readEntry(DataInputStream dataInputStream, int index, int flags) throws IOException {
        int width = 0;
        int height = 0;
        // A group placeholder has no payload here: only its flags are recorded, and only while
        // nothing is loaded in the slot, so a loaded entry is not turned back into a placeholder.
        if ((flags & 0x40) != 0) {
            if (entries[index] == null) {
                types[index] = (short) flags;
            }
            return;
        }
        // With 0x80 set the payload is in the entry's own file, so only the flags are recorded now
        // and getEntry reads the data later.
        if ((flags & 0x80) == 0) {
            boolean compressed = (flags & 0x20) != 0;
            // Clearing 0x20 leaves the type code, and the stored flags later hold it without the
            // compressed bit.
            if ((flags &= ~0x20) == 1) {
                byte[] data = new byte[dataInputStream.readInt()];
                if (compressed) {
                    readPackedBytes(dataInputStream, data);
                } else {
                    readFully(dataInputStream, data);
                }
                // The image bytes come in a decodable image format; the image's own size becomes
                // the entry's width and height.
                Image image = Image.createImage(data, 0, data.length);
                width = image.getWidth();
                height = image.getHeight();
                entries[index] = image;
            }
            if (flags == 2 || flags == 8) {
                // readDimensions stores width and height and returns the element count, for
                // example 16 by 8 gives 128 bytes.
                byte[] data = new byte[readDimensions(dataInputStream, index)];
                if (compressed) {
                    readPackedBytes(dataInputStream, data);
                } else {
                    readFully(dataInputStream, data);
                }
                entries[index] = data;
            }
            if (flags == 3 || flags == 13) {
                short[] data = new short[readDimensions(dataInputStream, index)];
                if (compressed) {
                    // same scheme as readPackedBytes, unpacked big-endian into the short array
                    dataInputStream.readInt();
                    // The first int, the unpacked length, is not needed because the array size
                    // already fixes it; the packed length is stored little-endian and swapped to
                    // native order.
                    int packedLength = swapEndian(dataInputStream.readInt());
                    int readCount = 0;
                    int outPos = 0;
                    byte marker = dataInputStream.readByte();
                    readCount++;
                    int[] varInt = varIntOut;
                    do {
                        byte value = dataInputStream.readByte();
                        readCount++;
                        if (value == marker) {
                            byte next = dataInputStream.readByte();
                            readCount++;
                            if (next == 0) {
                                setShortByte(data, outPos++, marker);
                            } else {
                                readCount += readVarIntInto(varInt, next, dataInputStream);
                                int runLength = varInt[0];
                                readCount += readVarInt(varInt, dataInputStream);
                                int distance = varInt[0];
                                // Copies byte by byte from distance bytes back, so a run longer
                                // than the distance repeats bytes written within this same run.
                                for (int k = 0; k < runLength; k++) {
                                    int source = outPos - distance;
                                    int half = source >> 1;
                                    // An even byte position is the high half of its short and an
                                    // odd one the low half, matching how setShortByte wrote it.
                                    setShortByte(data, outPos,
                                            (source & 1) == 0 ? (byte) (data[half] >> 8) : (byte) data[half]);
                                    outPos++;
                                }
                            }
                        } else {
                            setShortByte(data, outPos++, value);
                        }
                    } while (readCount < packedLength);
                } else {
                    readShortArray(dataInputStream, data);
                }
                entries[index] = data;
            }
            if (flags == 4) {
                int[] data = new int[readDimensions(dataInputStream, index)];
                if (compressed) {
                    // same scheme as readPackedBytes, unpacked big-endian into the int array
                    dataInputStream.readInt();
                    int packedLength = swapEndian(dataInputStream.readInt());
                    int readCount = 0;
                    int outPos = 0;
                    byte marker = dataInputStream.readByte();
                    readCount++;
                    int[] varInt = varIntOut;
                    do {
                        byte value = dataInputStream.readByte();
                        readCount++;
                        if (value == marker) {
                            byte next = dataInputStream.readByte();
                            readCount++;
                            if (next == 0) {
                                setIntByte(data, outPos++, marker);
                            } else {
                                readCount += readVarIntInto(varInt, next, dataInputStream);
                                int runLength = varInt[0];
                                readCount += readVarInt(varInt, dataInputStream);
                                int distance = varInt[0];
                                for (int k = 0; k < runLength; k++) {
                                    int source = outPos - distance;
                                    // Byte position p lies in int p >> 2, and p & 3 picks the byte
                                    // from most to least significant, matching setIntByte.
                                    int word = data[source >> 2];
                                    byte copied;
                                    switch (source & 3) {
                                        case 0:
                                            copied = (byte) (word >>> 24);
                                            break;
                                        case 1:
                                            copied = (byte) (word >> 16);
                                            break;
                                        case 2:
                                            copied = (byte) (word >> 8);
                                            break;
                                        default:
                                            copied = (byte) word;
                                            break;
                                    }
                                    setIntByte(data, outPos, copied);
                                    outPos++;
                                }
                            }
                        } else {
                            setIntByte(data, outPos++, value);
                        }
                    } while (readCount < packedLength);
                } else {
                    readIntArray(dataInputStream, data);
                }
                entries[index] = data;
            }
            if (flags == 12) {
                readShortEntry(dataInputStream, index);
                // The group table's width 1 and member count are copied into the locals so the
                // checks at the end keep them.
                width = widths[index];
                height = heights[index];
            }
            if (flags == 24) {
                // The two header shorts give the table length through computeSize; the table holds
                // (x, y, entry) triples.
                short[] table = new short[computeSize(dataInputStream.readShort(), dataInputStream.readShort())];
                readShortArray(dataInputStream, table);
                if (sparseEntries == null) {
                    sparseEntries = new IntMap(11);
                }
                sparseEntries.put(index, table);
                // Resolves the entry at once against the current target; the copied entry also
                // sets this slot's type, width and height.
                moveNearestEntry(index, table);
            }
        }
        // Values already present are kept: placeholders cleared by loadGroup have type 0, while
        // entries with their own file keep their 0x80 flags.
        if (types[index] == 0) {
            types[index] = (short) flags;
        }
        if (widths[index] == 0) {
            widths[index] = (short) width;
        }
        if (heights[index] == 0) {
            heights[index] = (short) height;
        }
    }

    // The table holds (x, y, entry) triples; the exact match for the target, or else the
    // nearest one not past it, is loaded and copied into the given slot.
    private static void moveNearestEntry(int index, short[] table) {
        // Only triples at or before the target on both axes compete on squared distance. With
        // target (5,5) and triples (0,0), (4,6), (3,3), (4,6) is skipped since dy is -1, (0,0)
        // scores 50 and (3,3) scores 8, so the third wins.
        int count = table.length / 3;
        int offset = 0;
        int nearest = 0;
        int bestDistance = Integer.MAX_VALUE;
        short source;
        for (int k = 0; ; k++) {
            if (k >= count) {
                // If no triple qualified, nearest is still 0 and the first triple's entry is used.
                source = table[nearest * 3 + 2];
                break;
            }
            int dx = targetX - table[offset];
            int dy = targetY - table[offset + 1];
            if (dx == 0 && dy == 0) {
                source = table[offset + 2];
                break;
            }
            int distance;
            if (dx >= 0 && dy >= 0 && (distance = dx * dx + dy * dy) < bestDistance) {
                bestDistance = distance;
                nearest = k;
            }
            offset += 3;
        }
        ensureLoaded(source);
        types[index] = types[source];
        entries[index] = entries[source];
        widths[index] = widths[source];
        heights[index] = heights[source];
        // The source slot gives up its reference, so the data stays reachable only through the
        // resolved slot.
        entries[source] = null;
    }

    /**
     * The raw shorts are stored as width and height even when they encode a length, in which case
     * getWidth returns the masked first short.
     */
    private static int readDimensions(DataInputStream dataInputStream, int index) throws IOException {
        short first = dataInputStream.readShort();
        short second = dataInputStream.readShort();
        widths[index] = first;
        heights[index] = second;
        return computeSize(first, second);
    }

    // A set top bit means the two shorts hold a 31-bit length instead of width and height.
    private static int computeSize(short n, short n2) {
        if ((n & 0x8000) != 0) {
            // For 0x8001 and 0x0002 this gives (1 << 16) | 2 = 65538 elements.
            return (n & 0x7FFF) << 16 | (n2 & 0xFFFF);
        }
        // Otherwise both shorts are read unsigned and multiplied, for example 10 by 20 gives 200.
        return (n & 0xFFFF) * (n2 & 0xFFFF);
    }

    /**
     * The high byte is not masked, so the result is signed: bytes 0xFF, 0x10 give -240.
     */
    public static final int readBigEndianShort(byte[] array, int n) {
        return array[n] << 8 | array[n + 1] & 0xFF;
    }

    /**
     * Only the first byte keeps its sign, which lands in bit 31; the others are masked to 0–255
     * before shifting.
     */
    public static final int readBigEndianInt(byte[] array, int n) {
        return array[n++] << 24 | (array[n++] & 0xFF) << 16 | (array[n++] & 0xFF) << 8 | array[n] & 0xFF;
    }

    /**
     * Repeats reads until the buffer is full or the stream ends, and returns the number of bytes
     * placed, which is less than the length only at end of stream.
     */
    public static final int readFully(DataInputStream dataInputStream, byte[] b) throws IOException {
        int length = b.length;
        int offset = 0;
        int read;
        while ((read = dataInputStream.read(b, offset, length - offset)) != -1 && (offset += read) < length) {
        }
        return offset;
    }

    /**
     * Reverses the byte order, for example 0x01020304 becomes 0x04030201; the packed headers store
     * their lengths little-endian.
     */
    private static int swapEndian(int n) {
        return n >>> 24 | n >> 8 & 0xFF00 | n << 8 & 0xFF0000 | n << 24 & 0xFF000000;
    }

    /**
     * Calls skipBytes until n bytes in total have been skipped.
     */
    public static final void skipFully(DataInputStream dataInputStream, int n) throws IOException {
        for (int skipped = 0; n - skipped > 0; skipped += dataInputStream.skipBytes(n - skipped)) {
        }
    }

    /**
     * Fills the whole array with big-endian ints, the layout intsToBytes writes.
     */
    public static final void readIntArray(DataInputStream dataInputStream, int[] array) throws IOException {
        int length = array.length;
        for (int k = 0; k < length; k++) {
            array[k] = dataInputStream.readInt();
        }
    }

    private static void readShortArray(DataInputStream dataInputStream, short[] array) throws IOException {
        int length = array.length;
        for (int k = 0; k < length; k++) {
            array[k] = dataInputStream.readShort();
        }
    }

    /**
     * Resource paths start with a slash, so they are taken from the jar root; null is returned
     * when the resource does not exist.
     */
    private static DataInputStream openResource(String s) {
        Rect instance = Rect.obtain();
        InputStream resourceAsStream = instance.getClass().getResourceAsStream(s);
        Rect.release();
        if (resourceAsStream == null) {
            return null;
        }
        return new DataInputStream(resourceAsStream);
    }

    /**
     * Reads a grid cell in row-major order, for example width 10, row 2, column 3 gives element
     * 23; types 8 and 13 come back unsigned, other types return 0.
     */
    public static final int getPixel(int index, int row, int col) {
        activateGroup(index);
        // The cache is keyed on index alone, so it holds the array reference taken the first time
        // this index is read.
        if (cachedIndex != index) {
            int type = getType(index);
            cachedWidth = getWidth(index);
            cachedIndex = index;
            cachedType = type;
            switch (type) {
                case 2:
                case 8:
                    cachedBytes = (byte[]) getEntry(index);
                    break;
                case 3:
                case 13:
                    cachedShorts = (short[]) getEntry(index);
                    break;
                case 4:
                    cachedInts = (int[]) getEntry(index);
                    break;
                default:
                    break;
            }
        }
        int width = cachedWidth;
        switch (cachedType) {
            case 2:
                return cachedBytes[row * width + col];
            case 3:
                return cachedShorts[row * width + col];
            case 4:
                return cachedInts[row * width + col];
            case 8:
                return cachedBytes[row * width + col] & 0xFF;
            case 13:
                return cachedShorts[row * width + col] & 0xFFFF;
            default:
                return 0;
        }
    }

    /**
     * Same type handling as getPixel, but with a flat offset and without the cache.
     */
    public static final int getPixelValue(int index, int offset) {
        activateGroup(index);
        int type = getType(index);
        Object data = getEntry(index);
        switch (type) {
            case 2:
                return ((byte[]) data)[offset];
            case 3:
                return ((short[]) data)[offset];
            case 4:
                return ((int[]) data)[offset];
            case 8:
                return ((byte[]) data)[offset] & 0xFF;
            case 13:
                return ((short[]) data)[offset] & 0xFFFF;
            default:
                return 0;
        }
    }

    /**
     * The value is cut to the element type, so 300 stored in a byte grid of type 2 or 8 reads back
     * as 44 when unsigned.
     */
    public static final void setPixel(int index, int row, int col, int value) {
        int offset = row * getWidth(index) + col;
        switch (getType(index)) {
            case 2:
                getBytes(index)[offset] = (byte) value;
                return;
            case 3:
                getShorts(index)[offset] = (short) value;
                return;
            case 4:
                getInts(index)[offset] = value;
                return;
            case 8:
                getBytes(index)[offset] = (byte) value;
                break;
            case 13:
                getShorts(index)[offset] = (short) value;
                return;
            default:
                break;
        }
    }

    /**
     * Scans one column from row 0 down and returns the first row holding value, or -1; types 3 and
     * 4 compare signed elements directly, the rest go through getPixel.
     */
    public static final int indexOfValue(int index, int col, int value) {
        int height = getHeight(index);
        switch (getType(index)) {
            case 3: {
                short[] shorts = getShorts(index);
                int offset = 0;
                int width = getWidth(index);
                for (int row = 0; row < height; row++) {
                    if (value == shorts[col + offset]) {
                        return row;
                    }
                    offset += width;
                }
                return -1;
            }
            case 4: {
                int[] ints = getInts(index);
                int offset = 0;
                int width = getWidth(index);
                for (int row = 0; row < height; row++) {
                    if (value == ints[col + offset]) {
                        return row;
                    }
                    offset += width;
                }
                return -1;
            }
            default:
                for (int row = 0; row < height; row++) {
                    if (value == getPixel(index, row, col)) {
                        return row;
                    }
                }
                return -1;
        }
    }

    // Counts the rows of a chain: column 1 of the start row gives the first link, column 2 the next.
    public static final int countRun(int index, int start) {
        int next;
        if ((next = getPixel(index, start, 1)) < 0) {
            return 0;
        }
        // If column 1 of the start row holds 3, column 2 of row 3 holds 5 and column 2 of row 5
        // holds -1, the count is 2.
        int count = 1;
        while ((next = getPixel(index, next, 2)) >= 0) {
            count++;
        }
        return count;
    }

    /**
     * Wraps a byte array so record data can be read with the DataInputStream methods.
     */
    public static final DataInputStream streamOf(byte[] buf) {
        ByteArrayInputStream in = new ByteArrayInputStream(buf);
        return new DataInputStream(in);
    }

    /**
     * Close failures are swallowed so cleanup in finally blocks cannot throw.
     */
    public static final void closeInput(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (Exception ex) {
        }
    }

    public static final void closeOutput(OutputStream outputStream) {
        try {
            outputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Fixes the record name per slot and gives each slot an empty cache; the loaded and dirty
     * masks are left as they were.
     */
    public static final void setRecordNames(String[] saveKeys) {
        ResourceCache.saveKeys = saveKeys;
        saveData = new byte[saveKeys.length][];
    }

    /**
     * Marks a slot as changed without comparing data; saveRecord writes it only if the slot is
     * also loaded.
     */
    public static final void markDirty(int n) {
        saveDataDirtyFlags |= 1 << n;
    }

    /**
     * Returns the last record-store outcome and resets it to 0, so each result is reported once.
     */
    public static final int takeErrorCode() {
        int errorCode = ResourceCache.errorCode;
        ResourceCache.errorCode = 0;
        return errorCode;
    }

    /**
     * The store is read once per slot; the loaded bit is set only on success, so a failed read is
     * tried again on the next call.
     */
    private static byte[] loadRecord(int slot, boolean b) {
        int bit = 1 << slot;
        if ((saveDataLoadedFlags & bit) == 0) {
            saveData[slot] = readRecord(saveKeys[slot]);
            if (errorCode == 0) {
                saveDataLoadedFlags |= bit;
            }
        }
        return saveData[slot];
    }

    public static final DataInputStream openRecordStream(int n) {
        byte[] record;
        if ((record = loadRecord(n, false)) == null) {
            return null;
        }
        return streamOf(record);
    }

    /**
     * Returns null when the slot has no data or the read failed.
     */
    public static final int[] readIntRecord(int n) {
        int[] values = null;
        byte[] data;
        if ((data = loadRecord(n, false)) != null && errorCode == 0) {
            DataInputStream in = streamOf(data);
            // Four bytes make one int and leftover bytes are ignored: 10 bytes give 2 ints.
            values = new int[data.length >> 2];
            try {
                readIntArray(in, values);
            } catch (Exception ex) {
            } finally {
                closeInput(in);
            }
        }
        return values;
    }

    /**
     * The slot turns dirty only when the content really differs: null against non-null, a
     * different length, or any different byte.
     */
    public static final void setRecordData(int slot, byte[] array) {
        int bit = 1 << slot;
        boolean changed = false;
        if (saveData[slot] == null && array != null) {
            changed = true;
        }
        if (saveData[slot] != null && array == null) {
            changed = true;
        }
        if (saveData[slot] != null && array != null && saveData[slot].length != array.length) {
            changed = true;
        }
        if (!changed && saveData[slot] != null && array != null && saveData[slot].length == array.length) {
            int length = array.length;
            for (int k = 0; k < length; k++) {
                if (saveData[slot][k] != array[k]) {
                    changed = true;
                    break;
                }
            }
        }
        // The given array is stored as is, so later changes by the caller show up in the cache.
        saveData[slot] = array;
        if (changed) {
            saveDataDirtyFlags |= bit;
        }
        // Marking the slot loaded stops loadRecord from replacing this data with what the store
        // holds.
        saveDataLoadedFlags |= bit;
    }

    public static final void setIntRecord(int slot, int[] values) {
        setRecordData(slot, intsToBytes(values));
    }

    /**
     * Writes each int as four big-endian bytes, the layout readIntArray and readIntRecord expect.
     */
    private static byte[] intsToBytes(int[] values) {
        int length = values.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length << 2);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int k = 0; k < length; k++) {
                out.writeInt(values[k]);
            }
        } catch (Exception ex) {
        } finally {
            closeOutput(out);
        }
        return bytes.toByteArray();
    }

    /**
     * Acts only for a slot that is both dirty and loaded; a null cache writes nothing and still
     * counts as a success.
     */
    public static final void saveRecord(int n) {
        if ((saveDataDirtyFlags & saveDataLoadedFlags & 1 << n) != 0) {
            String name = saveKeys[n];
            byte[] array = saveData[n];
            errorCode = 0;
            RecordStore store = null;
            if (array != null) {
                try {
                    // Opening with create set makes the store if needed; an empty store gets a new
                    // record, otherwise the first record the enumeration returns is overwritten.
                    if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                        store.addRecord(array, 0, array.length);
                    } else {
                        RecordEnumeration enumerateRecords;
                        store.setRecord((enumerateRecords = store.enumerateRecords(null, null, false))
                                .nextRecordId(), array, 0, array.length);
                        enumerateRecords.destroy();
                    }
                } catch (RecordStoreFullException ex) {
                    errorCode = 2;
                } catch (Exception ex) {
                    errorCode = 3;
                } finally {
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // The dirty bit is cleared only on success, so a failed save is tried again by a later
            // call.
            if (errorCode == 0) {
                saveDataDirtyFlags &= ~(1 << n);
            }
        }
    }

    // errorCode: 1 missing or empty store, 2 store full, 3 other failure
    private static byte[] readRecord(String s) {
        // Reads only record ID 1 of the named store; a store that exists but is empty also reports
        // code 1.
        errorCode = 0;
        byte[] array = null;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(s, false)) != null && store.getNumRecords() != 0) {
                array = store.getRecord(1);
            } else {
                errorCode = 1;
            }
        } catch (RecordStoreNotFoundException ex) {
            errorCode = 1;
        } catch (RecordStoreFullException ex) {
            errorCode = 2;
        } catch (Exception ex) {
            errorCode = 3;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        return array;
    }

    /**
     * Deletion failures are ignored; the cache and both bits are cleared either way, so the next
     * load reads the store again.
     */
    public static final void deleteRecord(int n) {
        String name;
        if ((name = saveKeys[n]) != null) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
            }
        }
        saveData[n] = null;
        int bit = 1 << n;
        saveDataDirtyFlags &= ~bit;
        saveDataLoadedFlags &= ~bit;
    }

    // Always fills with Integer.MAX_VALUE; the second argument is not used.
    public static final void fillInts(int[] iv, int i) {
        int k = iv.length;
        while (--k >= 0) {
            iv[k] = Integer.MAX_VALUE;
        }
    }

    // Always fills with -1; the second argument is not used.
    public static final void fillBytes(byte[] bv, byte b) {
        int k = bv.length;
        while (--k >= 0) {
            bv[k] = (byte) -1;
        }
    }

    // Always fills with true; the second argument is not used.
    public static final void fillBooleans(boolean[] zv, boolean z) {
        int k = zv.length;
        while (--k >= 0) {
            zv[k] = true;
        }
    }

    // Continues a 7-bit big-endian varint whose first byte was already read; returns the extra bytes read.
    private static int readVarIntInto(int[] out, int first, DataInputStream dataInputStream) throws IOException {
        // With first byte 0x81 followed by 0x05 the value is (1 << 7) | 5 = 133 and the return is
        // 1, since only one extra byte was read.
        int count = 0;
        int value = first & 0x7F;
        while ((first & 0x80) != 0) {
            first = dataInputStream.readUnsignedByte();
            value = value << 7 | first & 0x7F;
            count++;
        }
        out[0] = value;
        return count;
    }

    // Reads a 7-bit big-endian varint; returns the number of bytes read.
    private static int readVarInt(int[] out, DataInputStream dataInputStream) throws IOException {
        // Bytes 0x81, 0x05 give 133 and a count of 2; readCount in the unpackers adds these counts
        // to follow the packed length.
        int value = 0;
        int count = 0;
        int b;
        do {
            b = dataInputStream.readUnsignedByte();
            value = value << 7 | b & 0x7F;
            count++;
        } while ((b & 0x80) != 0);
        out[0] = value;
        return count;
    }

    // Unpacks marker-based LZ data: marker+0 is a literal marker, marker+length+distance copies earlier output.
    private static byte[] readPackedBytes(DataInputStream dataInputStream, byte[] buf) throws IOException {
        // Both header lengths are little-endian; the unpacked length sizes a new buffer only when
        // none is given.
        int unpackedLength = swapEndian(dataInputStream.readInt());
        int packedLength = swapEndian(dataInputStream.readInt());
        if (buf == null) {
            buf = new byte[unpackedLength];
        }
        int readCount = 0;
        int outPos = 0;
        byte marker = dataInputStream.readByte();
        readCount++;
        int[] varInt = varIntOut;
        do {
            byte value = dataInputStream.readByte();
            readCount++;
            if (value == marker) {
                byte next = dataInputStream.readByte();
                readCount++;
                if (next == 0) {
                    // A marker byte followed by 0 stands for the marker byte itself, so data may
                    // contain that byte value.
                    buf[outPos++] = marker;
                } else {
                    readCount += readVarIntInto(varInt, next, dataInputStream);
                    int runLength = varInt[0];
                    readCount += readVarInt(varInt, dataInputStream);
                    int distance = varInt[0];
                    // Copying one byte at a time lets runs overlap their source: after "ab",
                    // length 4 and distance 2 give "ababab".
                    for (int k = 0; k < runLength; k++) {
                        buf[outPos] = buf[outPos - distance];
                        outPos++;
                    }
                }
            } else {
                buf[outPos++] = value;
            }
        } while (readCount < packedLength);
        return buf;
    }

    /**
     * Byte position n lies in short n >> 1, with even positions in the high byte: n = 5 sets the
     * low byte of element 2.
     */
    private static void setShortByte(short[] array, int n, byte b) {
        int slot = n >> 1;
        short value = array[slot];
        int byteValue = b & 0xFF;
        short updated;
        if ((n & 1) == 0) {
            updated = (short) ((value & 0xFF) | byteValue << 8);
        } else {
            updated = (short) ((value & 0xFF00) | byteValue);
        }
        array[slot] = updated;
    }

    /**
     * Byte position n lies in int n >> 2, with n & 3 counting from the most significant byte: n =
     * 6 sets bits 8–15 of element 1.
     */
    private static void setIntByte(int[] array, int n, byte b) {
        int slot = n >> 2;
        int value = array[slot];
        int byteValue = b & 0xFF;
        switch (n & 3) {
            case 0:
                value = (value & 0xFFFFFF) | byteValue << 24;
                break;
            case 1:
                value = (value & ~0xFF0000) | byteValue << 16;
                break;
            case 2:
                value = (value & ~0xFF00) | byteValue << 8;
                break;
            case 3:
                value = (value & ~0xFF) | byteValue;
                break;
            default:
                break;
        }
        array[slot] = value;
    }

    /**
     * Writes n2 as four big-endian bytes at offset n, the inverse of readBigEndianInt.
     */
    public static final void writeBigEndianInt(byte[] array, int n, int n2) {
        array[n++] = (byte) (n2 >>> 24);
        array[n++] = (byte) (n2 >> 16);
        array[n++] = (byte) (n2 >> 8);
        array[n] = (byte) n2;
    }

    public static final short[] getCurrentTable() {
        return currentTable;
    }

    /**
     * Always loads entry 201 as a short array, going through getShorts so its group is activated.
     */
    public static final void loadCurrentTable(int n) {
        readIndex = 201;
        if (readIndex >= 0) {
            currentTable = getShorts(readIndex);
        }
    }

    /**
     * Setting bit 31 makes every packed value negative; n2 keeps 15 bits in bits 16–30 and n the
     * low 16 bits.
     */
    public static final int packRef(int n, int n2) {
        return 0x80000000 | (n2 & 0x7FFF) << 16 | n & 0xFFFF;
    }

    public static final int unpackLow(int n) {
        return n & 0xFFFF;
    }

    public static final int unpackHigh(int n) {
        return n >> 16 & 0x7FFF;
    }

    /**
     * Values below -1 are treated as packed references into the current table; since
     * packRef(0xFFFF, 0x7FFF) gives exactly -1, that pair is read as a plain entry index.
     */
    public static final int getWidthAny(int n) {
        if (n < -1) {
            return getTableWidthAt(n & 0xFFFF);
        }
        return getWidth(n);
    }

    public static final int getHeightAny(int n) {
        if (n < -1) {
            return getTableHeightAt(n & 0xFFFF);
        }
        return getHeight(n);
    }

    /**
     * Each table row has 7 shorts with the width at offset 4 and the height at 5: row 2 reads
     * elements 18 and 19.
     */
    public static final int getTableWidthAt(int n) {
        return currentTable[4 + n * 7];
    }

    public static final int getTableHeightAt(int n) {
        return currentTable[5 + n * 7];
    }
}
