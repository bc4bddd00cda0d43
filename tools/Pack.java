import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: packs the text tables of the data folder into the resource files the engine reads
 * (format in ResourceCache): /g0.bin holds the resources listed in 0.ints, /res.bin holds the 294
 * entries, each one either a table or empty (flags 0) where g0 already holds it or nothing exists.
 *
 * A file is named by its resource id, then an optional "-name", then its kind:
 *   .ints / .shorts / .bytes  a table (type 4 / 3 / 8): one row a line, values separated by blanks
 *                             (rows of different lengths make one flat row);
 *                             a value is a number (decimal, 0x hex, 'c' char) or such numbers joined
 *                             by | and << (action codes: 18|3<<10); "@sine N" / "@atan N" give the
 *                             computed lookup tables of MathUtil as one column of N+1 rows
 *   .strings                  a text bank (type 8): lines "id text", \n for a line break
 *   .image                    a blank PNG (type 1): "width height"
 * "#" starts a comment.
 */
public class Pack {

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        TreeMap<Integer, byte[]> entries = new TreeMap<>();
        List<Integer> group = new ArrayList<>();
        for (File file : dir.listFiles()) {
            String name = file.getName();
            int id = Integer.parseInt(name.replaceAll("^(\\d+).*$", "$1"));
            String kind = name.substring(name.lastIndexOf('.') + 1);
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!kind.equals("strings")) {
                    line = line.replaceAll("#.*", "");
                }
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
            if (id == 0) {
                for (String line : lines) {
                    group.add(Integer.valueOf(line));
                }
            } else {
                entries.put(id, entry(kind, lines));
            }
        }
        ByteArrayOutputStream g0 = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(g0);
        out.writeShort(group.size());
        for (int id : group) {
            out.writeShort(id);
        }
        for (int id : group) {
            out.write(entries.get(id));
        }
        write(new File(args[1], "g0.bin"), g0.toByteArray());
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        out = new DataOutputStream(res);
        out.writeShort(294);
        for (int id = 0; id < 294; id++) {
            if (group.contains(id) || !entries.containsKey(id)) {
                out.writeShort(0);
            } else {
                out.write(entries.get(id));
            }
        }
        write(new File(args[1], "res.bin"), res.toByteArray());
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Flags word and payload of one entry. */
    static byte[] entry(String kind, List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (kind.equals("image")) {
            String[] size = lines.get(0).split("\\s+");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_ARGB), "png", png);
            out.writeShort(1);
            out.writeInt(png.size());
            out.write(png.toByteArray());
            return bytes.toByteArray();
        }
        if (kind.equals("strings")) {
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : lines) {
                String[] parts = line.split("\\s", 2);
                texts.put(Integer.valueOf(parts[0]), parts.length > 1 ? parts[1].replace("\\n", "\n") : "");
            }
            ByteArrayOutputStream bank = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bank);
            data.writeShort(texts.lastKey() + 1);
            for (int i = 0; i <= texts.lastKey(); i++) {
                data.writeUTF(texts.getOrDefault(i, ""));
            }
            out.writeShort(8);
            out.writeShort(bank.size());
            out.writeShort(1);
            out.write(bank.toByteArray());
            return bytes.toByteArray();
        }
        List<int[]> rows = new ArrayList<>();
        for (String line : lines) {
            String[] tokens = line.split("\\s+");
            if (tokens[0].equals("@sine") || tokens[0].equals("@atan")) {
                int n = Integer.parseInt(tokens[1]);
                for (int i = 0; i <= n; i++) {
                    double v = tokens[0].equals("@sine") ? 1024 * Math.sin(2 * Math.PI * i / 1024) : Math.atan(i / 16.0) * 1024 / (2 * Math.PI);
                    rows.add(new int[] {(int) Math.round(v)});
                }
                continue;
            }
            int[] row = new int[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                row[i] = value(tokens[i]);
            }
            rows.add(row);
        }
        for (int[] row : rows) {
            if (row.length != rows.get(0).length) {
                rows = flat(rows);
                break;
            }
        }
        int type = kind.equals("ints") ? 4 : kind.equals("shorts") ? 3 : 8;
        out.writeShort(type);
        out.writeShort(rows.get(0).length);
        out.writeShort(rows.size());
        for (int[] row : rows) {
            for (int v : row) {
                if (type == 4) {
                    out.writeInt(v);
                } else if (type == 3) {
                    out.writeShort(v);
                } else {
                    out.writeByte(v);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Rows of different lengths make one flat row. */
    static List<int[]> flat(List<int[]> rows) {
        List<int[]> one = new ArrayList<>();
        one.add(rows.stream().flatMapToInt(java.util.Arrays::stream).toArray());
        return one;
    }

    static int value(String token) {
        int result = 0;
        for (String part : token.split("\\|")) {
            String[] shift = part.split("<<");
            result |= number(shift[0]) << (shift.length > 1 ? number(shift[1]) : 0);
        }
        return result;
    }

    static int number(String s) {
        if (s.startsWith("'")) {
            return s.charAt(1);
        }
        if (s.startsWith("0x") || s.startsWith("-0x")) {
            return (int) Long.parseLong(s.replace("0x", ""), 16);
        }
        return Integer.parseInt(s);
    }
}
