/*
 * Builds each game resource package from the NN.txt token sources in the source directory. main
 * tokenizes every source into PKGS, then build processes each package after its imports, found
 * through recursion. build writes each statement into the package's body buffer through an Out,
 * which claims numbered slots and records each slot's body offset. Once the body is done, build
 * writes a header of total length, a zero, the slot count and each slot's absolute offset, then
 * the body. References are numbered across the imports' slots in import order and then the
 * package's own slots, so imports must finish first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's resource packages from their plain text sources.
 * Usage: java Packer.java <sourceDir> <outDir>. Source NN.txt becomes the resource file <outDir>/NN_0,
 * written in the format the game's Board.readObject reads.
 *
 * Source syntax: whitespace separated tokens, '#' starts a comment, strings are "..." (no escapes).
 * "imports a b c" lists the package's imports in the game's order; "at N" fills unused slots up to
 * slot N; every other statement is one root value. A value is "null", "@label" / "@P.label" (a
 * reference to an earlier value of this package or of import P) or "[$label] type args".
 */
public class Packer {
    // type name -> readObject type id
    static final Map<String, Integer> IDS = Map.ofEntries(Map.entry("ints", 1), Map.entry("bytes", 2),
            Map.entry("nibbles", 2), Map.entry("squares", 2), Map.entry("ascii", 2), Map.entry("midi", 3),
            Map.entry("png", 4), Map.entry("pal", 5), Map.entry("glyphs", 6), Map.entry("frames", 7),
            Map.entry("font", 8), Map.entry("sheet", 9), Map.entry("para", 11), Map.entry("bag", 12),
            Map.entry("rect", 13), Map.entry("button", 14), Map.entry("image", 15), Map.entry("anim", 16),
            Map.entry("str", 19), Map.entry("int", 20), Map.entry("text", 21), Map.entry("list", 23));

    /**
     * Base directory that a "trie" statement's word list file name is resolved against.
     */
    static Path srcDir;
    /**
     * A TreeMap, so main builds packages in ascending id; ref also looks imported packages up
     * here.
     */
    static final Map<Integer, Pkg> PKGS = new TreeMap<>();

    static final class Pkg {
        int id;
        /**
         * Import ids in source order; this order fixes the slot-number base that ref adds for each
         * import.
         */
        int[] imports = new int[0];
        List<String> tokens = new ArrayList<>();
        /**
         * Read cursor into tokens, shared by next, value, png and the statement loop in build.
         */
        int pos;
        /**
         * Set while the package or its imports are being built; done is set when its file is
         * written.
         */
        boolean building;
        /**
         * Label name to the package's own slot number, filled as labelled values are written, so
         * only earlier values can be referenced.
         */
        Map<String, Integer> labels = new HashMap<>();
        /**
         * Slots whose contents are still being written; ref refuses them, so a value cannot
         * reference itself or an enclosing value.
         */
        TreeSet<Integer> open = new TreeSet<>();
        /**
         * Number of slots claimed so far, which is also the next slot's number.
         */
        int slots;
        boolean done;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * Body offset of each slot, indexed by slot number.
         */
        List<Integer> offsets = new ArrayList<>();
    }

    public static void main(String[] args) throws IOException {
        srcDir = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        try (var files = Files.list(srcDir)) {
            // Sorted so sources are read in a fixed order.
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                String name = p.getFileName().toString();
                if (name.matches("\\d+\\.txt")) {
                    Pkg pkg = new Pkg();
                    // Drops ".txt", so "07.txt" becomes package 7.
                    pkg.id = Integer.parseInt(name.substring(0, name.length() - 4));
                    pkg.tokens = tokenize(Files.readString(p, StandardCharsets.US_ASCII));
                    PKGS.put(pkg.id, pkg);
                }
            }
        }
        // Packages already built as someone's import return at once.
        for (Pkg pkg : PKGS.values()) {
            build(pkg, out);
        }
    }

    static void build(Pkg pkg, Path out) throws IOException {
        if (pkg.done) {
            return;
        }
        // Reaching a package that is building but not done means it imports itself through a
        // chain.
        if (pkg.building) {
            throw new IllegalStateException("import cycle at package " + pkg.id);
        }
        pkg.building = true;
        List<Integer> imps = new ArrayList<>();
        if (!pkg.tokens.isEmpty() && pkg.tokens.get(0).equals("imports")) {
            pkg.pos = 1;
            // The import list ends at the first non-numeric token, and pos stays there for the
            // statement loop; without "imports" pos stays 0.
            while (pkg.pos < pkg.tokens.size() && pkg.tokens.get(pkg.pos).matches("\\d+")) {
                imps.add(Integer.parseInt(pkg.tokens.get(pkg.pos++)));
            }
        }
        pkg.imports = imps.stream().mapToInt(Integer::intValue).toArray();
        for (int imp : pkg.imports) {
            // Imports go first because ref needs their final slot counts and labels; need fails
            // when an imported id has no source file.
            build(need(PKGS.get(imp), "package " + imp), out);
        }
        Out o = new Out(pkg);
        while (pkg.pos < pkg.tokens.size()) {
            String t = pkg.tokens.get(pkg.pos);
            if (t.equals("at")) {
                pkg.pos++;
                int target = Integer.parseInt(next(pkg));
                // "at N" pads with empty slots, each written as packed 0 then packed 0; with 3
                // slots used, "at 5" fills slots 3 and 4.
                if (target < pkg.slots) {
                    throw new IllegalStateException("package " + pkg.id + ": slot " + target + " already used (" + pkg.slots + ")");
                }
                while (pkg.slots < target) {
                    o.mark();
                    o.packed(0);
                    o.packed(0);
                }
            } else if (t.equals("trie")) {
                pkg.pos++;
                // Each of the trie's three int arrays becomes its own slot: packed 0, packed 1,
                // the length and the ints.
                for (int[] part : trie(Files.readAllLines(srcDir.resolve(next(pkg))))) {
                    o.mark();
                    o.packed(0);
                    o.packed(1);
                    o.i32(part.length);
                    for (int v : part) {
                        o.i32(v);
                    }
                }
            } else {
                value(o, true, -1);
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The header size depends on how many bytes the packed slot count takes, so that count is
        // packed into a scratch buffer first. With 100 slots it takes 2 bytes, and the header is 8
        // + 2 + 400 = 410.
        Out h = new Out(null);
        h.packed(pkg.slots);
        int headerSize = 8 + h.buf.size() + 4 * pkg.slots;
        h.buf.reset();
        // The first header field is the whole file's length.
        h.i32(headerSize + pkg.body.size());
        h.i32(0);
        h.packed(pkg.slots);
        for (int off : pkg.offsets) {
            // Body offsets become absolute file offsets.
            h.i32(headerSize + off);
        }
        h.buf.writeTo(file);
        pkg.body.writeTo(file);
        Files.write(out.resolve(pkg.id + "_0"), file.toByteArray());
        pkg.done = true;
    }

    static <T> T need(T v, String what) {
        if (v == null) {
            throw new IllegalStateException("missing " + what);
        }
        return v;
    }

    static String next(Pkg pkg) {
        if (pkg.pos >= pkg.tokens.size()) {
            throw new IllegalStateException("package " + pkg.id + ": unexpected end");
        }
        return pkg.tokens.get(pkg.pos++);
    }

    /**
     * Integer.decode accepts signs, "0x" and "#" hex, and reads a leading 0 as octal, so "010" is
     * 8.
     */
    static int num(Pkg pkg) {
        return Integer.decode(next(pkg));
    }

    /** Writes one value: tagged (with its type id) or, for the untagged nested reads, contents only. */
    static void value(Out o, boolean tagged, int expected) throws IOException {
        Pkg pkg = o.pkg;
        String t = next(pkg);
        // Null is packed 1 and claims no slot.
        if (t.equals("null")) {
            o.packed(1);
            return;
        }
        if (t.startsWith("@")) {
            // A reference is packed as 2 plus its global slot number, so slot 0 is written as 2
            // and slot numbers must stay below 32766.
            o.packed(2 + ref(pkg, t.substring(1)));
            return;
        }
        String label = null;
        // A "$label" token comes before the type name.
        if (t.startsWith("$")) {
            label = t.substring(1);
            t = next(pkg);
        }
        // A bare string literal is shorthand for str; stepping back lets the str case read the
        // literal again.
        if (t.startsWith("\"")) {
            pkg.pos--;
            t = "str";
        }
        Integer id = IDS.get(t);
        if (id == null) {
            throw new IllegalStateException("package " + pkg.id + ": unknown type " + t + " at token " + pkg.pos);
        }
        // Untagged values have no type id in the data, so their type must be the one the reader
        // expects.
        if (!tagged && id != expected) {
            throw new IllegalStateException("package " + pkg.id + ": " + t + " where type " + expected + " is read untagged");
        }
        // The slot is claimed before the contents, so nested values get higher slot numbers than
        // the value holding them.
        int slot = o.mark();
        // Map.put returns the earlier slot when a label repeats.
        if (label != null && pkg.labels.put(label, slot) != null) {
            throw new IllegalStateException("package " + pkg.id + ": label " + label + " twice");
        }
        pkg.open.add(slot);
        // The leading 0 sets an inline value apart from null (1) and references (2 and up).
        o.packed(0);
        if (tagged) {
            o.packed(id);
        }
        switch (t) {
            // These three share the drawable base followed by two source bytes, the second of
            // which the list case reuses as flags.
            case "bag", "button", "list" -> {
                drawable(o);
                o.u8(num(pkg));
                int flags = num(pkg);
                o.u8(flags);
                // A button writes packed 1, then four source numbers, with a 0 byte placed before
                // the fourth.
                if (t.equals("button")) {
                    o.packed(1);
                    o.u8(num(pkg));
                    o.u8(num(pkg));
                    o.u8(num(pkg));
                    o.u8(0);
                    o.u8(num(pkg));
                } else if (t.equals("list")) {
                    value(o, true, 14);
                    value(o, true, 14);
                    value(o, true, 12);
                    // The flag bits are written again as separate bytes: flags 3 gives 1 then 1.
                    o.u8((flags >> 1) & 1);
                    o.u8(flags & 1);
                    int count = num(pkg);
                    // The item count is written twice.
                    o.i32(count);
                    o.i32(count);
                    for (int i = 0; i < count; i++) {
                        value(o, true, -57);
                    }
                    o.i32(num(pkg));
                    o.u8(num(pkg));
                    o.u8(num(pkg));
                }
            }
            case "text", "para", "image" -> {
                // The x and y this returns are packed again after the string, font, number and
                // byte.
                int[] base = drawable(o);
                value(o, true, 19);
                value(o, true, 8);
                o.packed(num(pkg));
                o.u8(num(pkg));
                o.packed(base[0]);
                o.packed(base[1]);
                if (t.equals("image")) {
                    value(o, true, -56);
                    o.i32(num(pkg));
                }
            }
            case "rect" -> {
                drawable(o);
                // A hex colour such as "FF8000" is written as FF, 80, 00;
                // ByteArrayOutputStream.write keeps only the low byte of each shift.
                int rgb = Integer.parseInt(next(pkg), 16);
                o.u8(rgb >> 16);
                o.u8(rgb >> 8);
                o.u8(rgb);
            }
            case "str" -> {
                String s = next(pkg);
                // The quotes are stripped and a NUL is appended, and the length counts the NUL, so
                // "hi" is 3 bytes.
                byte[] b = (s.substring(1, s.length() - 1) + "\0").getBytes(StandardCharsets.US_ASCII);
                o.packed(b.length);
                o.buf.write(b);
            }
            case "int" -> o.i32(num(pkg));
            case "bytes", "nibbles", "squares", "ascii" -> {
                byte[] b = bytes(t, pkg);
                o.i32(b.length);
                o.buf.write(b);
            }
            case "midi" -> {
                // Format 0, one track whose only event is the end of track one beat after its start.
                byte[] m = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
                o.i32(m.length);
                o.buf.write(m);
            }
            case "pal" -> palette(o, Integer.parseInt(next(pkg), 16));
            // Java evaluates arguments left to right, so the width token is read before the
            // height.
            case "png" -> png(o, num(pkg), num(pkg));
            case "frames" -> {
                // Each frame is a row of eight packed values whose last is the frame's index.
                int n = num(pkg);
                int w = num(pkg);
                int h = num(pkg);
                o.packed(n);
                for (int i = 0; i < n; i++) {
                    row(o, 0, 0, w, h, 0, 0, w, i);
                }
            }
            case "glyphs" -> {
                int h = num(pkg);
                int w = num(pkg);
                // The glyph rows get a slot of their own inside the glyphs value, covering the 95
                // printable ASCII codes 32 to 126 at an advance of w + 1.
                o.mark();
                o.packed(0);
                o.packed(95);
                for (int c = 32; c < 127; c++) {
                    row(o, 0, 0, w, h, 0, 0, w + 1, c);
                }
                o.i32(3 + 95);
                o.packed(h);
            }
            case "font" -> {
                // The glyphs are read untagged, so they must be a glyphs value; the sheet after
                // them is tagged.
                value(o, false, 6);
                value(o, true, 9);
                o.u8(num(pkg));
            }
            case "sheet" -> {
                value(o, false, 7);
                value(o, true, -21);
            }
            case "anim" -> {
                o.i32(num(pkg));
                o.u8(num(pkg));
                o.packed(0);
            }
            default -> throw new IllegalStateException(t);
        }
        // Only now can the slot be referenced.
        pkg.open.remove(slot);
    }

    /** Drawable base: x, y, width, height, flags (bit0 visible), parent. Returns x and y. */
    static int[] drawable(Out o) throws IOException {
        Pkg pkg = o.pkg;
        // All four numbers are read before any is written, so the array can be returned to text,
        // para and image.
        int[] b = {num(pkg), num(pkg), num(pkg), num(pkg)};
        for (int v : b) {
            o.packed(v);
        }
        o.u8(num(pkg));
        value(o, true, 12);
        return b;
    }

    static void row(Out o, int... v) {
        for (int x : v) {
            o.packed(x);
        }
    }

    static int ref(Pkg pkg, String name) {
        // "P.label" splits at the first dot; a name starting with a dot has dot 0 and is looked up
        // as a local label.
        int dot = name.indexOf('.');
        int base = 0;
        if (dot > 0) {
            int from = Integer.parseInt(name.substring(0, dot));
            for (int imp : pkg.imports) {
                Pkg p = PKGS.get(imp);
                if (imp == from) {
                    return base + need(p.labels.get(name.substring(dot + 1)), "label " + name);
                }
                // Slots of imports listed before P come first. With imports 15 then 20 holding 40
                // and 12 slots, label x at slot 3 of 20 is 43, written as 45.
                base += p.slots;
            }
            throw new IllegalStateException("package " + pkg.id + " does not import " + from);
        }
        // Own slots come after all imported slots.
        for (int imp : pkg.imports) {
            base += PKGS.get(imp).slots;
        }
        int slot = need(pkg.labels.get(name), "label " + name + " in package " + pkg.id);
        if (pkg.open.contains(slot)) {
            throw new IllegalStateException("package " + pkg.id + ": @" + name + " is still being read");
        }
        return base + slot;
    }

    static byte[] bytes(String kind, Pkg pkg) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        switch (kind) {
            case "ascii" -> {
                String s = next(pkg);
                // Unlike str, ascii adds no NUL; value writes its length as an int.
                b.writeBytes(s.substring(1, s.length() - 1).getBytes(StandardCharsets.US_ASCII));
            }
            case "bytes" -> {
                int n = num(pkg);
                for (int i = 0; i < n; i++) {
                    // Each value keeps only its low 8 bits.
                    b.write(num(pkg));
                }
            }
            case "nibbles" -> {
                // 27 values of 0..15, two per byte (even index high), each byte stored XOR 0x80.
                int[] v = new int[28];
                for (int i = 0; i < 27; i++) {
                    v[i] = num(pkg);
                }
                for (int i = 0; i < 28; i += 2) {
                    b.write(((v[i] << 4) | v[i + 1]) ^ 0x80);
                }
            }
            case "squares" -> {
                // n row,col squares of one eighth of the board, expanded by the board's 8 symmetries;
                // each square is ((row << 4) | col) XOR 0x80.
                int n = num(pkg);
                TreeSet<Integer> all = new TreeSet<>();
                for (int i = 0; i < n; i++) {
                    int r = num(pkg);
                    int c = num(pkg);
                    for (int k = 0; k < 8; k++) {
                        // Mirroring uses 14 - r, which maps rows and columns 0 to 14 onto
                        // themselves.
                        int rr = (k & 1) == 0 ? r : 14 - r;
                        int cc = (k & 2) == 0 ? c : 14 - c;
                        // The TreeSet drops squares repeated on the symmetry axes and sorts the
                        // rest; (7,7) yields the single byte 0x77 ^ 0x80 = 0xF7.
                        all.add((k & 4) == 0 ? (rr << 4) | cc : (cc << 4) | rr);
                    }
                }
                for (int s : all) {
                    b.write(s ^ 0x80);
                }
            }
            default -> throw new IllegalStateException(kind);
        }
        return b.toByteArray();
    }

    static void palette(Out o, int rgb) {
        // Only the three colour bytes are written; the CRC covers the chunk type and colour, as
        // PNG chunk CRCs do.
        byte[] data = {'P', 'L', 'T', 'E', (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        o.packed(1);
        o.buf.write(data, 4, 3);
        o.i32(crc(data));
    }

    /** A one-colour colour-type-3 PNG with its constant parts stripped (Board.readIndex type 3). */
    static void png(Out o, int w, int h) throws IOException {
        Pkg pkg = o.pkg;
        Out d = new Out(null);
        // The IHDR is 17 bytes: its type, width, height, bit depth 8, colour type 3 and three zero
        // bytes; only the 13 bytes after the type are written.
        d.buf.write(new byte[] {'I', 'H', 'D', 'R'});
        d.i32(w);
        d.i32(h);
        d.buf.write(new byte[] {8, 3, 0, 0, 0});
        byte[] head = d.buf.toByteArray();
        Deflater z = new Deflater(9);
        // The image data is h scanlines of a 0 filter byte and w zero palette indices, so every
        // pixel takes palette entry 0.
        z.setInput(new byte[(w + 1) * h]);
        z.finish();
        // The 64 spare bytes leave room for zlib's overhead, so the single finished deflate call
        // returns the whole stream.
        byte[] tmp = new byte[64 + (w + 1) * h];
        int zlen = z.deflate(tmp);
        z.end();
        byte[] idat = new byte[4 + zlen];
        idat[0] = 'I';
        idat[1] = 'D';
        idat[2] = 'A';
        idat[3] = 'T';
        System.arraycopy(tmp, 0, idat, 4, zlen);
        o.i32(29 + zlen);
        o.packed(1);
        o.packed(0);
        o.u8(0);
        o.buf.write(head, 4, 13);
        o.i32(crc(head));
        o.i32(zlen);
        o.buf.write(idat);
        o.i32(crc(idat));
        // A following six-digit hex colour gives an inline palette in its own slot; any other
        // token must begin an untagged palette value.
        String c = pkg.tokens.get(pkg.pos);
        if (c.matches("[0-9A-Fa-f]{6}")) {
            pkg.pos++;
            int slot = o.mark();
            o.packed(0);
            palette(o, Integer.parseInt(c, 16));
            pkg.open.remove(slot);
        } else {
            value(o, false, 5);
        }
    }

    static int crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        // The cast keeps the low 32 bits of the CRC.
        return (int) c.getValue();
    }

    /**
     * Packs a word list as the game's letter trie: [0] bit stream (header fields, then node records
     * "terminal:1, n:5, n x (letter:5, child:F)" in node order), [1] block table, [2] tail table
     * (empty). Bits are LSB-first inside each int. Letters a..z are 0..25; the root is node 0.
     */
    static int[][] trie(List<String> words) {
        // One 26-entry child table per node, where 0 means no child; the root is node 0, so it is
        // never anyone's child.
        List<int[]> kids = new ArrayList<>();
        List<Boolean> term = new ArrayList<>();
        kids.add(new int[26]);
        term.add(false);
        int count = 0;
        for (String w : words) {
            w = w.trim();
            if (w.isEmpty()) {
                continue;
            }
            count++;
            int n = 0;
            for (char ch : w.toCharArray()) {
                // Words are expected in lower case a to z.
                int l = ch - 'a';
                if (kids.get(n)[l] == 0) {
                    kids.get(n)[l] = kids.size();
                    kids.add(new int[26]);
                    term.add(false);
                }
                n = kids.get(n)[l];
            }
            term.set(n, true);
        }
        // Renumber in pre-order so node indices follow the record order.
        int nodes = kids.size();
        int[] order = new int[nodes];
        int[] index = new int[nodes];
        int k = 0;
        int[] stack = new int[nodes];
        int sp = 0;
        stack[sp++] = 0;
        while (sp > 0) {
            int n = stack[--sp];
            index[n] = k;
            order[k++] = n;
            // Children are pushed from z down to a, so a is popped first and records follow letter
            // order.
            for (int l = 25; l >= 0; l--) {
                if (kids.get(n)[l] != 0) {
                    stack[sp++] = kids.get(n)[l];
                }
            }
        }
        // Bits per node index: 5 nodes need 3.
        int f = bits(nodes);
        long recordBits = 0;
        int[] children = new int[nodes];
        for (int i = 0; i < nodes; i++) {
            for (int c : kids.get(i)) {
                if (c != 0) {
                    children[i]++;
                }
            }
            // Each record is 1 terminal bit, 5 count bits, and 5 letter bits plus f index bits per
            // child.
            recordBits += 6 + children[i] * (5L + f);
        }
        // The header width is large enough for both the record bit total and the word count.
        int wide = bits((int) Math.max(recordBits, count));
        Bits s = new Bits();
        // Header fields: the width in 20 bits, the record bits, the word count, f in 5 bits, the
        // node count, then 0.
        s.put(20, wide);
        s.put(wide, (int) recordBits);
        s.put(wide, count);
        s.put(5, f);
        s.put(f, nodes);
        s.put(f, 0);
        // Blocks of 8 records: starts holds the bit position of every eighth record, so 20 nodes
        // give starts for nodes 0, 8 and 16.
        int shift = 3;
        int[] starts = new int[(nodes >> shift) + 1];
        for (int i = 0; i < nodes; i++) {
            int n = order[i];
            if ((i & ((1 << shift) - 1)) == 0) {
                starts[i >> shift] = s.size;
            }
            s.put(1, term.get(n) ? 1 : 0);
            s.put(5, children[n]);
            for (int l = 0; l < 26; l++) {
                if (kids.get(n)[l] != 0) {
                    s.put(5, l);
                    s.put(f, index[kids.get(n)[l]]);
                }
            }
        }
        int width = bits(s.size);
        Bits table = new Bits();
        // The table is the 5-bit entry width and the 10-bit shift, then one entry per block.
        table.put(5, width);
        table.put(10, shift);
        for (int st : starts) {
            table.put(width, st);
        }
        Bits tail = new Bits();
        tail.put(5, 1);
        tail.put(1, 0);
        return new int[][] {s.ints(), table.ints(), tail.ints()};
    }

    /**
     * The number of significant bits, at least 1: 8 gives 4 and 0 gives 1.
     */
    static int bits(int v) {
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(v));
    }

    static final class Bits {
        int[] words = new int[16];
        int size;

        void put(int count, int v) {
            for (int i = 0; i < count; i++, size++) {
                if ((size >> 5) >= words.length) {
                    words = java.util.Arrays.copyOf(words, words.length * 2);
                }
                // Bits are taken low first; words start zeroed, so only set bits need writing.
                if (((v >>> i) & 1) != 0) {
                    words[size >> 5] |= 1 << (size & 31);
                }
            }
        }

        int[] ints() {
            // One spare word, so a read at the very end stays inside the array.
            return java.util.Arrays.copyOf(words, (size >> 5) + 2);
        }
    }

    static final class Out {
        /**
         * Null for scratch buffers such as the header and IHDR, where mark cannot be used.
         */
        final Pkg pkg;
        ByteArrayOutputStream buf;

        Out(Pkg pkg) {
            this.pkg = pkg;
            // Writing straight into the package body keeps buf.size() equal to the body offset
            // that mark records.
            this.buf = pkg == null ? new ByteArrayOutputStream() : pkg.body;
        }

        /** Claims the next slot for an inline value starting here. */
        int mark() {
            // The offset is taken before the value's first byte, and its list index is the slot
            // number.
            pkg.offsets.add(buf.size());
            return pkg.slots++;
        }

        void u8(int v) {
            buf.write(v);
        }

        /**
         * Big-endian, high byte first.
         */
        void i32(int v) {
            buf.write(v >>> 24);
            buf.write(v >>> 16);
            buf.write(v >>> 8);
            buf.write(v);
        }

        /** The 1-3 byte short that GameScene.readPackedShort decodes. */
        void packed(int v) {
            if (v < -32768 || v > 32767) {
                throw new IllegalStateException("short out of range: " + v);
            }
            // Seven bits per byte, shifted up one, with the low bit set when another byte follows.
            // 5 becomes 0x0A, -1 becomes 0xFE, and 100 becomes 0xC9 0x00.
            if (v >= -64 && v <= 63) {
                buf.write((v << 1) & 0xFE);
            } else if (v >= -8192 && v <= 8191) {
                buf.write(((v & 0x7F) << 1) | 1);
                buf.write(((v >> 7) & 0x7F) << 1);
            } else {
                buf.write(((v & 0x7F) << 1) | 1);
                buf.write((((v >> 7) & 0x7F) << 1) | 1);
                buf.write(((v >> 14) & 0x7F) << 1);
            }
        }
    }

    static List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                // Comments run to the newline, which the next pass skips as whitespace.
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '"') {
                // Strings run to the next quote, so they cannot contain one.
                int end = text.indexOf('"', i + 1);
                out.add(text.substring(i, end + 1));
                i = end + 1;
            } else {
                int start = i;
                // A plain token runs to whitespace, so a '#' or '"' inside it is kept.
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                out.add(text.substring(start, i));
            }
        }
        return out;
    }
}
