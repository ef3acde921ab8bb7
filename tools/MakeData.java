/*
 * Writes the game's data files into src/main/resources: string tables, packs, palettes, sprite
 * sets, images, the math tables and the sounds, in the formats the game's readers expect. The art
 * is a placeholder: flat colours, the font drawn from a system font. Run from the project root:
 * java tools/MakeData.java
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Generates every resource file the game loads and writes it under OUT, one method per group of
 * files, in the order main calls them. Most outputs share a few helpers: bytes collects a
 * big-endian body from a lambda, pack and spriteSet frame lists of entries and frame items, and
 * img builds an indexed PNG with no PLTE chunk, whose index values follow the palettes that
 * palettes writes. Car art is computed, not drawn: carPixel and partPixel describe the body and
 * its parts in car coordinates, headings samples them at sixteen rotations, and carOutline places
 * corner points with the matching forward rotation. font fills the shared fontSheet and fontItems,
 * which menuImages and dataPak then write, so menuImages must run before dataPak. The track is one
 * fixed loop whose tile, collision and checkpoint grids come from levels and checkpoint.
 */
public class MakeData {

    /**
     * Relative to the working directory, so the tool must run from the project root;
     * FileOutputStream does not create missing folders, so this directory must already exist or
     * every write fails with an IOException.
     */
    static final String OUT = "src/main/resources/";

    /** The menu font's characters, in frame order (MainCanvas.initGame). */
    static final String FONT = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_";

    /** Palette family order: the game's palette ids run through the colours alphabetically. */
    static final int[][] COLOURS = { { 40, 80, 220 }, { 220, 180, 40 }, { 40, 170, 60 }, { 230, 110, 180 }, { 210, 40, 40 }, { 190, 190, 200 } };

    /**
     * Body colours of the three rivals; palettes writes their car palettes first, as palette ids 0
     * to 2, ahead of every palette built from COLOURS.
     */
    static final int[][] RIVALS = { { 240, 120, 0 }, { 130, 60, 200 }, { 0, 160, 160 } };

    /** Car sprites: headings, frame size, car length (one tile) and width in pixels. */
    static final int HEADINGS = 16, FRAME = 40, LENGTH = 32, WIDTH = 16, TILE = 32;

    public static void main(String[] args) throws Exception {
        strings();
        // Order matters here: menuImages calls font, which fills fontSheet and fontItems, and
        // dataPak on the next line writes fontItems as a sprite set, so if dataPak ran first that
        // set would hold no items.
        menuImages();
        dataPak();
        palettes();
        shop();
        mathTables();
        sounds();
        raceImages();
        levels();
        tiles();
        cars();
    }

    // ---- file formats ----

    static void write(String name, byte[] bytes) throws IOException {
        // Each call truncates and replaces the whole file; try-with-resources closes the stream
        // even when write throws.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(bytes);
        }
    }

    /**
     * Lets each format be written as one lambda that puts its fields straight into the
     * DataOutputStream that bytes sets up, with no stream handling at the call site.
     */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException {
        // DataOutputStream writes every int and short big-endian, so all binary formats in this
        // tool are big-endian; the flush before toByteArray ensures nothing written through the
        // wrapper is left out of the result.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    /** A pack: a short (the entry count), then each entry as an int length and its bytes. */
    static byte[] pack(List<byte[]> entries) throws IOException {
        // Example: two entries of 3 and 5 bytes give 2 + (4 + 3) + (4 + 5) = 18 bytes. writeShort
        // keeps only the low 16 bits, so the entry count must fit in 16 bits.
        return bytes(out -> {
            out.writeShort(entries.size());
            for (byte[] entry : entries) {
                out.writeInt(entry.length);
                out.write(entry);
            }
        });
    }

    /** A sprite set item: draw offset, size, image (0..2) and place in the sheet. */
    static int[] item(int posX, int posY, int width, int height, int image, int anchorX, int anchorY) {
        // The seven values keep this order because spriteSet writes them exactly as stored; every
        // item built in this tool has a zero draw offset and image 0.
        return new int[] { posX, posY, width, height, image, anchorX, anchorY };
    }

    static byte[] spriteSet(List<int[]> items) throws IOException {
        return bytes(out -> {
            // Layout: the item count, a zero and the count again, then the seven ints of each
            // item, so n items take 12 + 28n bytes; the one-item sets in dataPak are 40 bytes
            // each.
            out.writeInt(items.size());
            out.writeInt(0);
            out.writeInt(items.size());
            for (int[] item : items) {
                for (int value : item) {
                    out.writeInt(value);
                }
            }
        });
    }

    /**
     * ImageIO chooses the PNG encoding for a TYPE_INT_ARGB image itself, giving true-colour files
     * with alpha rather than the indexed form img produces.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A new TYPE_INT_ARGB image starts with every pixel 0, fully transparent, so pixels no fill
     * touches stay clear; the 1-by-1 images in menuImages and raceImages are single transparent
     * pixels.
     */
    static BufferedImage image(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage flat(int width, int height, int rgb) {
        // The result is opaque for any colour given without an alpha byte, because fill adds full
        // alpha to such colours.
        BufferedImage image = image(width, height);
        fill(image, 0, 0, width, height, rgb);
        return image;
    }

    static void fill(BufferedImage image, int x, int y, int width, int height, int argb) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                // A colour with no alpha byte, such as 0xd07010, is made opaque (0xffd07010); one
                // with a nonzero alpha keeps it, so 0x60303030 stays translucent. A fully
                // transparent colour cannot be filled this way, and hudBar clears its windows with
                // setRGB directly instead. Coordinates outside the image make setRGB throw.
                image.setRGB(i, j, argb | (argb >>> 24 == 0 ? 0xff000000 : 0));
            }
        }
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // As the PNG standard requires, the CRC covers the chunk type and its data but not the
        // length, and the length counts only the data; the type is hashed as ISO-8859-1 bytes, the
        // same low bytes that writeBytes writes out.
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        return bytes(out -> {
            out.writeInt(data.length);
            out.writeBytes(type);
            out.write(data);
            out.writeInt((int) crc.getValue());
        });
    }

    /** A PLTE chunk for the colours, index 0 first (index 0 is the transparent one). */
    static byte[] plte(int[][] colours) throws IOException {
        // Three bytes per colour, red, green, blue; values over 127 become negative Java bytes but
        // keep their unsigned bit pattern. With the 12 bytes of chunk framing, n colours give a
        // chunk of 12 + 3n bytes, so the five-colour car palette is 27 bytes.
        byte[] data = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            for (int c = 0; c < 3; c++) {
                data[i * 3 + c] = (byte) colours[i][c];
            }
        }
        return chunk("PLTE", data);
    }

    /**
     * An .img file: int byte count, int offset, then an 8-bit paletted PNG whose PLTE chunk is cut
     * out at that offset (right after IHDR); index 0 is transparent through tRNS.
     */
    static byte[] img(int[][] indices) throws IOException {
        // Every row must be as long as row 0, which sets the width, and every value must lie in
        // 0..255, since each index becomes one byte.
        int height = indices.length, width = indices[0].length;
        // Each PNG scanline starts with a filter-type byte; leaving it 0 selects no filtering, so
        // a row of width w takes w + 1 bytes and pixel x of row y sits at y * (w + 1) + 1 + x.
        byte[] raw = new byte[height * (width + 1)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                raw[y * (width + 1) + 1 + x] = (byte) indices[y][x];
            }
        }
        // Deflater's default output is a zlib stream, the form IDAT data takes; one deflate call
        // compresses the whole input, and copyOf trims the buffer to the number of bytes that call
        // returned.
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        byte[] ihdr = bytes(out -> {
            out.writeInt(width);
            out.writeInt(height);
            // Bit depth 8 and colour type 3 (indexed), then compression method, filter method and
            // interlace, all 0: deflate, adaptive filtering, no interlace.
            out.write(new byte[] { 8, 3, 0, 0, 0 });
        });
        byte[] png = bytes(out -> {
            // The PNG signature. No PLTE chunk follows IHDR, so the image is not a complete
            // indexed PNG on its own; tRNS with a single 0 makes index 0 fully transparent while
            // every other index stays opaque.
            out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
            out.write(chunk("IHDR", ihdr));
            out.write(chunk("tRNS", new byte[] { 0 }));
            out.write(chunk("IDAT", idat));
            out.write(chunk("IEND", new byte[0]));
        });
        return bytes(out -> {
            out.writeInt(png.length);
            // 33 is where IHDR ends: the 8 signature bytes plus the 25-byte IHDR chunk (4 length,
            // 4 type, 13 data, 4 CRC), the place the PLTE chunk belongs. The first int is the
            // PNG's own length, not counting these two header ints.
            out.writeInt(33);
            out.write(png);
        });
    }

    static int rgb(int[] colour) {
        return 0xff000000 | colour[0] << 16 | colour[1] << 8 | colour[2];
    }

    static int[] shade(int[] colour, int percent) {
        // Each channel is scaled with integer division: {40, 80, 220} at 60 percent gives {24, 48,
        // 132}.
        return new int[] { colour[0] * percent / 100, colour[1] * percent / 100, colour[2] * percent / 100 };
    }

    // ---- text ----

    static void strings() throws IOException {
        // Language order is the column order of STRINGS. Each language becomes its code plus .bin,
        // holding a short line count and then one writeUTF string per line, so a text's id is its
        // line index and repeated texts such as Continue still take separate ids.
        String[] languages = { "EN", "DE", "ES", "FR", "IT" };
        // The closing quotes sit on the last text line, so split yields no empty final line; tab
        // and unicode escapes are already resolved in the compiled string.
        String[] lines = STRINGS.split("\n");
        for (int language = 0; language < languages.length; language++) {
            final int column = language;
            write(languages[language] + ".bin", bytes(out -> {
                out.writeShort(lines.length);
                for (String line : lines) {
                    // The -1 limit keeps trailing empty columns; a line with fewer than five
                    // columns makes this index throw. A doubled backslash before n in the text
                    // block leaves a literal backslash and n, which replace turns into a real line
                    // break, so multi-paragraph texts stay on one source line. writeUTF caps each
                    // encoded text at 65535 bytes.
                    out.writeUTF(line.split("\t", -1)[column].replace("\\n", "\n"));
                }
            }));
        }
    }

    /** The menu font: one sheet of white glyphs with a dark shadow, and its sprite set. */
    static BufferedImage fontSheet;

    /**
     * Filled by font with one item per FONT character, in FONT order, and written by dataPak as
     * data.pak entry 8; a second call to font would append a second copy.
     */
    static List<int[]> fontItems = new ArrayList<>();

    static void font() {
        // If the named font is not installed, AWT substitutes a default one; the metrics come from
        // the same Font object used for drawing, so the layout matches whichever font is actually
        // used.
        Font font = new Font("DejaVu Sans Condensed", Font.BOLD, 11);
        BufferedImage probe = image(1, 1);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // Every glyph cell gets this full line height, so all rows of the sheet are equally tall
        // and stack without overlap.
        int height = metrics.getAscent() + metrics.getDescent();
        int sheetWidth = 256, x = 0, y = 0;
        List<int[]> places = new ArrayList<>();
        for (char c : FONT.toCharArray()) {
            // One pixel wider than the advance leaves room for the shadow drawn one pixel to the
            // right. A glyph that would cross the 256-pixel edge starts a new row one line height
            // down; places are worked out before the sheet exists because its height, y + height,
            // is known only after the last glyph is placed.
            int width = metrics.charWidth(c) + 1;
            if (x + width > sheetWidth) {
                x = 0;
                y += height;
            }
            places.add(new int[] { x, y, width });
            x += width;
        }
        fontSheet = image(sheetWidth, y + height);
        Graphics2D g = fontSheet.createGraphics();
        g.setFont(font);
        // With antialiasing off, glyph pixels are solid white or black, with no partly transparent
        // edges.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        for (int i = 0; i < FONT.length(); i++) {
            int[] place = places.get(i);
            String c = FONT.substring(i, i + 1);
            // The black copy goes first, one pixel right and down, and the white copy over it, so
            // the shadow shows only along the lower and right edges; drawString takes the
            // baseline, hence the ascent added to the row top.
            g.setColor(Color.BLACK);
            g.drawString(c, place[0] + 1, place[1] + metrics.getAscent() + 1);
            g.setColor(Color.WHITE);
            g.drawString(c, place[0], place[1] + metrics.getAscent());
            // Each item points at the glyph's place in the sheet, with its padded width and the
            // shared line height.
            fontItems.add(item(0, 0, place[2], height, 0, place[0], place[1]));
        }
    }

    // ---- menus ----

    static void menuImages() throws IOException {
        // font must run first: fontSheet is written below as entry 2, and the fontItems it fills
        // are written later by dataPak.
        font();
        List<byte[]> entries = new ArrayList<>();
        // Entries are stored by position, so their order is the index each is read by, and
        // inserting one would shift every later index. Entry 0 is an orange rectangle with a
        // 4-pixel darker border around a lighter inside.
        BufferedImage logo = flat(180, 50, 0xd07010);
        fill(logo, 4, 4, 172, 42, 0xf0a030);
        entries.add(png(logo));
        entries.add(png(panelSheet()));
        entries.add(png(fontSheet));
        // Entries 3 and 4 are single transparent pixels, which keep the later entries at their
        // indices.
        entries.add(png(image(1, 1)));
        entries.add(png(image(1, 1)));
        BufferedImage nitro = image(16, 16);
        fill(nitro, 2, 2, 12, 12, 0x2060d0);
        fill(nitro, 5, 5, 6, 6, 0xf0f0f0);
        entries.add(png(nitro));
        entries.add(png(flat(160, 100, 0x3050a0)));
        entries.add(png(flat(160, 100, 0x308040)));
        entries.add(png(flat(90, 110, 0x501818)));
        // The only translucent entry: its 0x60 alpha survives fill, so whatever lies behind this
        // bar shows through.
        entries.add(png(flat(160, 24, 0x60303030)));
        write("menuimages.pak", pack(entries));
    }

    /** The menu panel sheet: a side arrow pointing right, an up arrow and a down arrow. */
    static BufferedImage panelSheet() {
        BufferedImage sheet = image(48, 16);
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                // Side arrow in cell 0: column i lights the rows within (12 - i) * 2 / 3 of row 8,
                // eight rows either side at column 0 and only row 8 at column 11, so the wide end
                // is on the left and the point at column 11, inside the 12-pixel item width.
                if (i < 12 && Math.abs(j - 8) <= (12 - i) * 2 / 3) {
                    sheet.setRGB(i, j, 0xfff0c040);
                }
                // Up arrow in cell 1: row j lights the columns within j * 4 / 5 of column 8, one
                // pixel at row 0 and columns 1..15 at row 9, so the apex is on top and the arrow
                // is 10 rows tall; cell 2 writes each row at 9 - j, the same arrow flipped to
                // point down.
                if (j < 10 && Math.abs(i - 8) <= j * 4 / 5) {
                    sheet.setRGB(16 + i, j, 0xfff0c040);
                    sheet.setRGB(32 + i, 9 - j, 0xfff0c040);
                }
            }
        }
        return sheet;
    }

    static List<int[]> panelItems() {
        List<int[]> items = new ArrayList<>();
        // The sizes follow panelSheet: the side arrow fits 12 by 16 and each vertical arrow 16 by
        // 10, at sheet places 0, 16 and 32.
        items.add(item(0, 0, 12, 16, 0, 0, 0));
        items.add(item(0, 0, 16, 10, 0, 16, 0));
        items.add(item(0, 0, 16, 10, 0, 32, 0));
        return items;
    }

    static void palettes() throws IOException {
        // Palette ids are positions in this list: 0..2 rival cars, 3..8 three-colour palettes,
        // 9..14 shop palettes, 15..38 four decal groups, 39..44 car palettes, 45..62 three spoiler
        // groups, 63 in all; within each group the six COLOURS come in their listed order.
        List<byte[]> entries = new ArrayList<>();
        for (int[] rival : RIVALS) {
            entries.add(plte(carColours(rival)));
        }
        for (int[] colour : COLOURS) {
            // Every palette written here starts with the same colour at index 0, the index img
            // makes transparent through tRNS, so that colour never shows.
            entries.add(plte(new int[][] { { 255, 0, 255 }, colour, { 20, 20, 20 } }));
        }
        for (int[] colour : COLOURS) {
            entries.add(plte(shopColours(colour)));
        }
        for (int decal = 0; decal < 4; decal++) {
            for (int[] colour : COLOURS) {
                // The stripe contrasts with the paint: a channel sum above 450 gets a dark stripe,
                // anything else a light one. {190, 190, 200} sums to 580 and gets dark; {220, 180,
                // 40} sums to 440 and gets light. The four decal groups come out identical.
                int[] stripe = colour[0] + colour[1] + colour[2] > 450 ? new int[] { 20, 20, 20 } : new int[] { 250, 250, 250 };
                entries.add(plte(new int[][] { { 255, 0, 255 }, stripe }));
            }
        }
        for (int[] colour : COLOURS) {
            entries.add(plte(carColours(colour)));
        }
        for (int spoiler = 0; spoiler < 3; spoiler++) {
            for (int[] colour : COLOURS) {
                entries.add(plte(new int[][] { { 255, 0, 255 }, shade(colour, 60), { 20, 20, 20 } }));
            }
        }
        // Unlike pack, each entry carries its own id as an int before its length: a short count,
        // then id, length and PLTE chunk for each palette in turn.
        write("palettes.pak", bytes(out -> {
            out.writeShort(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                out.writeInt(i);
                out.writeInt(entries.get(i).length);
                out.write(entries.get(i));
            }
        }));
    }

    /** Car palette: transparent, body, glass, lights, tyres. */
    static int[][] carColours(int[] body) {
        // The indices line up with carPixel's return values, 1 body through 4 tyres, so cars can
        // store those values unchanged.
        return new int[][] { { 255, 0, 255 }, body, { 30, 30, 50 }, { 255, 250, 200 }, { 10, 10, 10 } };
    }

    /** The shop car's palette adds the parts' colours: stripes and wing. */
    static int[][] shopColours(int[] body) {
        // Indices 5 and 6 are where shop maps partPixel's 9 and 8, so in the shop decals show near
        // white and wings in a 60 percent shade of the paint.
        return new int[][] { { 255, 0, 255 }, body, { 30, 30, 50 }, { 255, 250, 200 }, { 10, 10, 10 }, { 250, 250, 250 }, shade(body, 60) };
    }

    static void dataPak() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        // data.pak positions: 0..2 one tile table per tile set, 3 and 4 one-pixel sets, 5 the car
        // outline, 6 the seven skid-mark frames, 7 the panel arrows, 8 the menu font.
        for (int set = 0; set < 3; set++) {
            entries.add(tileTable());
        }
        List<int[]> one = new ArrayList<>();
        one.add(item(0, 0, 1, 1, 0, 0, 0));
        entries.add(spriteSet(one));
        entries.add(spriteSet(one));
        entries.add(carOutline());
        List<int[]> marks = new ArrayList<>();
        // Seven 4-by-4 frames side by side, matching the 28-by-4 marks image that raceImages
        // writes with alpha fading frame by frame.
        for (int frame = 0; frame < 7; frame++) {
            marks.add(item(0, 0, 4, 4, 0, frame * 4, 0));
        }
        entries.add(spriteSet(marks));
        entries.add(spriteSet(panelItems()));
        entries.add(spriteSet(fontItems));
        write("data.pak", pack(entries));
    }

    static void mathTables() throws IOException {
        write("mathtables.dat", bytes(out -> {
            out.writeShort(88);
            for (int degree = 0; degree < 88; degree++) {
                // Sine of 0..87 degrees scaled by 256. The clamp matters at the top: sin 87
                // degrees times 256 is 255.65, which rounds to 256 and would not fit a byte, so it
                // is stored as 255. Values over 127 are raw unsigned bytes, so
                // DataInputStream.readByte returns them negative unless masked.
                out.writeByte(Math.min(255, (int) Math.round(Math.sin(Math.toRadians(degree)) * 256)));
            }
            out.writeShort(257);
            // Square roots for v = 256..512 stored as 16 * sqrt(v) - 256, that is 256 * (sqrt(v /
            // 256) - 1) for ratios 1 to 2: v = 256 gives 0 and v = 512 gives 362 - 256 = 106, so
            // every entry fits a byte.
            for (int v = 256; v <= 512; v++) {
                out.writeByte((int) Math.round(Math.sqrt(256.0 * v)) - 256);
            }
        }));
    }

    /** The smallest MIDI files: one track of a few notes each. */
    static void sounds() throws IOException {
        // Names are used as file names as they stand, with no extension, and pair by index with
        // the melodies in notes, so both arrays must stay the same length.
        String[] names = { "menusel", "tune", "count", "go", "lapcount", "nitro", "win", "loose" };
        int[][] notes = { { 72 }, { 60, 64, 67, 72 }, { 67 }, { 79 }, { 72, 76 }, { 48, 55 }, { 72, 76, 79, 84 }, { 67, 63, 60 } };
        for (int s = 0; s < names.length; s++) {
            int[] melody = notes[s];
            byte[] track = bytes(out -> {
                for (int note : melody) {
                    // Each note is a pair of channel-0 events: note-on at delta 0 with velocity
                    // 100, then a note-off 48 ticks later. At the 96 ticks per quarter note set
                    // below, each note lasts an eighth and the next starts straight after it.
                    out.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0 });
                }
                // The end-of-track meta event that closes every MIDI track.
                out.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
            });
            write(names[s], bytes(out -> {
                // Standard MIDI file header: a header body of 6 bytes giving format 0, one track
                // and 96 ticks per quarter note.
                out.writeBytes("MThd");
                out.writeInt(6);
                out.writeShort(0);
                out.writeShort(1);
                out.writeShort(96);
                out.writeBytes("MTrk");
                // The track length counts only the events, not the MTrk tag or the length itself.
                out.writeInt(track.length);
                out.write(track);
            }));
        }
    }

    // ---- the car shop ----

    /** Shop car, seen from above facing right at three times the race scale. */
    static final int SHOP_SCALE = 3, SHOP_W = LENGTH * SHOP_SCALE, SHOP_H = WIDTH * SHOP_SCALE + 6;

    static void shop() throws IOException {
        // Frames: 0 colour swatch, 1 the car, 2..10 the nine parts on it (3 wings, 4 decals, 2 scoops).
        int frames = 11;
        // SHOP_W is 96 and SHOP_H 54, so the sheet is 54 rows by 1056 columns of palette indices,
        // all starting at 0, the transparent index; the 6 extra rows leave three clear rows above
        // and below the car's 48-pixel width.
        int[][] sheet = new int[SHOP_H][SHOP_W * frames];
        List<int[]> items = new ArrayList<>();
        // Frame 0 is a 24-by-24 block of index 1, which takes the body colour of whichever shop
        // palette it is drawn with.
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 24; x++) {
                sheet[y][x] = 1;
            }
        }
        items.add(item(0, 0, 24, 24, 0, 0, 0));
        for (int frame = 1; frame < frames; frame++) {
            for (int y = 0; y < SHOP_H; y++) {
                for (int x = 0; x < SHOP_W; x++) {
                    // Car coordinates: u across (right side up), v along, front at v = -LENGTH / 2.
                    double u = (y + 0.5 - SHOP_H / 2.0) / SHOP_SCALE, v = -(x + 0.5 - SHOP_W / 2.0) / SHOP_SCALE;
                    // Sampling at pixel centres and dividing by SHOP_SCALE maps each 3-by-3 block
                    // to one car pixel: at x = 0, v = 47.5 / 3 = 15.83, the rear, and the front
                    // reaches the right edge; at y = 0, u = -8.83, outside the car, so the margin
                    // rows stay clear. Part frames draw the part alone, not over the car.
                    int index = frame == 1 ? carPixel(u, v) : partPixel(frame - 2, u, v);
                    if (index != 0) {
                        // partPixel's marks 9 (decal) and 8 (wing) become shop palette indices 5
                        // and 6; body, glass, lights, tyres and the parts' 1 and 2 pass through
                        // unchanged.
                        sheet[y][frame * SHOP_W + x] = index == 9 ? 5 : index == 8 ? 6 : index;
                    }
                }
            }
            // Frame k starts at column k * 96 and spans the whole frame, margins included.
            items.add(item(0, 0, SHOP_W, SHOP_H, 0, frame * SHOP_W, 0));
        }
        // Written as an .img, so its colours come from the PLTE chunk it is paired with, such as
        // one built from shopColours, whose indices these values follow.
        write("bs_car.img", img(sheet));
        write("bs_car.dat", spriteSet(items));

        // Frames: 0 "none" mark, 1..3 backgrounds not owned, owned, fitted; 4..12 the nine parts.
        BufferedImage parts = image(40 * 13, 40);
        List<int[]> partItems = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // Frame 0 is a red cross: 32 steps of 3-by-3 squares along each diagonal, from (4, 4)
            // to (35, 35) and from (4, 33) to (35, 2).
            fill(parts, 4 + i, 4 + i, 3, 3, 0xd02020);
            fill(parts, 4 + i, 33 - i, 3, 3, 0xd02020);
        }
        int[] backgrounds = { 0x505050, 0x2050a0, 0x20a040 };
        // Frames 1..3 share one dark 2-pixel border around a grey, blue or green centre, in that
        // order.
        for (int b = 0; b < 3; b++) {
            fill(parts, 40 * (b + 1), 0, 40, 40, 0x202020);
            fill(parts, 40 * (b + 1) + 2, 2, 36, 36, backgrounds[b]);
        }
        for (int part = 0; part < 9; part++) {
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 40; x++) {
                    // The part alone, drawn at the scale of the car in the race, enlarged to fill the icon.
                    int index = partPixel(part, (y - 20) / 1.1, (x - 20) / -1.1);
                    // Each icon pixel is 1/1.1 of a car pixel, centred on (20, 20), with v
                    // mirrored so the front lies on the right as on the shop car; the 32-pixel car
                    // length spans about 35 of the 40 icon pixels.
                    if (index != 0) {
                        // The icons are true-colour, so colours are set directly: 2 dark, 8 grey,
                        // and any other part value (1 or 9) near white.
                        parts.setRGB(40 * (part + 4) + x, y, index == 2 ? 0xff141414 : index == 8 ? 0xff909098 : 0xfff8f8f8);
                    }
                }
            }
        }
        // Thirteen 40-by-40 items in a row: the cross, the three backgrounds, then the nine parts
        // in partPixel order, part k at frame k + 4.
        for (int frame = 0; frame < 13; frame++) {
            partItems.add(item(0, 0, 40, 40, 0, frame * 40, 0));
        }
        write("bs_parts.png", png(parts));
        write("bs_parts.dat", spriteSet(partItems));
    }

    // ---- the cars ----

    /**
     * The car body at (u, v) in car pixels, u to the right, v backwards, the car LENGTH long and
     * WIDTH wide around the origin: 0 outside, 1 body, 2 glass, 3 lights, 4 tyres. The windscreen
     * and the lights show the front.
     */
    static int carPixel(double u, double v) {
        double half = WIDTH / 2.0, length = LENGTH / 2.0;
        // On or beyond the 16-by-32 rectangle is outside; the tests below return the first match,
        // so tyres win over lights and glass wherever they overlap.
        if (Math.abs(u) >= half || Math.abs(v) >= length) {
            return 0;
        }
        // Tyres take the outer two pixels of each side (|u| at least 6) in two bands 6 pixels
        // long, centred at v = -10 and v = 10.
        if (Math.abs(u) >= half - 2 && (Math.abs(v + 10) < 3 || Math.abs(v - 10) < 3)) {
            return 4;
        }
        // Lights fill the front three pixels (v below -13) except the middle four columns.
        if (v < -length + 3 && Math.abs(u) > 2) {
            return 3;
        }
        // Glass keeps two pixels clear at each side: the windscreen runs from v = -8 to -2 and the
        // rear window from 8 to 11.
        if (Math.abs(u) < half - 2 && (v > -8 && v < -2 || v > 8 && v < 11)) {
            return 2;
        }
        return 1;
    }

    /**
     * The nine parts at (u, v), in the layer's own palette: 1 main colour, 2 dark. Parts 0..2 are
     * wings across the tail, 3..6 decals, 7..8 scoops on the bonnet. Index 8 marks a wing's dark
     * colour and 9 a decal's in the shop car's palette.
     */
    static int partPixel(int part, double u, double v) {
        double au = Math.abs(u);
        // Every part is clipped to the car rectangle, so even drawn alone it never reaches past
        // the body's outline.
        if (au >= WIDTH / 2.0 || Math.abs(v) >= LENGTH / 2.0) {
            return 0;
        }
        switch (part) {
            case 0:
                // Wings use 8 as their main value and 2 for a dark detail: part 0 fills the last
                // five rows (v above 11) across the full width, part 1 adds a dark centre where
                // |u| < 2, and part 2 is two bars, from 9 to 12 and beyond 13.
                return v > 11 ? 8 : 0;
            case 1:
                return v > 11 ? (au < 2 ? 2 : 8) : 0;
            case 2:
                return v > 9 && v < 12 || v > 13 ? 8 : 0;
            case 3:
                // Decals return only 9: a centre stripe, twin stripes between 3 and 5.5 from the
                // middle, a cross band from v = -1 to 4, and a disc of radius 4 centred at v = 3.
                return au < 2 ? 9 : 0;
            case 4:
                return au > 3 && au < 5.5 ? 9 : 0;
            case 5:
                return v > -1 && v < 4 ? 9 : 0;
            case 6:
                return u * u + (v - 3) * (v - 3) < 16 ? 9 : 0;
            case 7:
                // Scoop 7 spans v -14 to -9 with a darker strip where |u| < 1.5. The default case
                // draws scoop 8, a wider block to |u| 4 that is dark in front of v = -13, and any
                // other part number gets it too.
                return v > -14 && v < -9 && au < 3 ? (au < 1.5 ? 2 : 1) : 0;
            default:
                return v > -15 && v < -9 && au < 4 ? (v < -13 ? 2 : 1) : 0;
        }
    }

    /** Every heading of a car layer in one row of FRAME-square frames; frame k turns k / HEADINGS clockwise from up. */
    static int[][] headings(java.util.function.BiFunction<Double, Double, Integer> pixel) {
        int[][] sheet = new int[FRAME][FRAME * HEADINGS];
        for (int k = 0; k < HEADINGS; k++) {
            // Frame k turns by k * 22.5 degrees. Each frame pixel, measured from the frame centre,
            // is rotated back into car coordinates, so every pixel is sampled once and no frame
            // has gaps. For k = 4, u = dy and v = -dx, putting the front (v < 0) on the right. The
            // car's diagonal, about 35.8 pixels, fits the 40-pixel frame at any angle.
            double angle = Math.toRadians(k * 360.0 / HEADINGS), sin = Math.sin(angle), cos = Math.cos(angle);
            for (int y = 0; y < FRAME; y++) {
                for (int x = 0; x < FRAME; x++) {
                    double dx = x + 0.5 - FRAME / 2.0, dy = y + 0.5 - FRAME / 2.0;
                    // Frames hold exactly what the layer function returns, so each layer keeps its
                    // own index values.
                    sheet[y][k * FRAME + x] = pixel.apply(dx * cos + dy * sin, -dx * sin + dy * cos);
                }
            }
        }
        return sheet;
    }

    /**
     * One set serves every car layer, since each is a row of sixteen 40-by-40 frames.
     */
    static byte[] headingSet() throws IOException {
        List<int[]> items = new ArrayList<>();
        for (int k = 0; k < HEADINGS; k++) {
            items.add(item(0, 0, FRAME, FRAME, 0, k * FRAME, 0));
        }
        return spriteSet(items);
    }

    /**
     * The car outline (data.pak 5): for each of six corners, its place in each heading's frame:
     * 0 front left, 1 front right, 2 rear right, 3 rear left, 4 and 5 the rear wheels where skid
     * marks start. Stored corner by corner as a count byte, then per value 1 and an (x, y) pair.
     */
    static byte[] carOutline() throws IOException {
        // Corners in car pixels on the ±8 by ±16 body edges, with the rear-wheel points inside at
        // (±6, 12); scaling by WIDTH / 16 and LENGTH / 32 keeps them on the edges if those sizes
        // change.
        double[][] corners = { { -8, -16 }, { 8, -16 }, { 8, 16 }, { -8, 16 }, { -6, 12 }, { 6, 12 } };
        return bytes(out -> {
            // The count is 6 * 16 = 96 values, stored as all sixteen headings of corner 0, then of
            // corner 1, and so on.
            out.writeByte(6 * HEADINGS);
            for (double[] corner : corners) {
                for (int k = 0; k < HEADINGS; k++) {
                    double angle = Math.toRadians(k * 360.0 / HEADINGS), sin = Math.sin(angle), cos = Math.cos(angle);
                    double u = corner[0] * WIDTH / 16, v = corner[1] * LENGTH / 32;
                    out.writeByte(1);
                    // The forward form of the rotation that headings undoes, so each point lands
                    // on the drawn car. Front left (-8, -16) sits at (12, 4) in frame 0; at k = 4
                    // it is at (36, 12), the front turned right with its left corner above.
                    out.writeByte((int) Math.round(FRAME / 2.0 + u * cos - v * sin));
                    out.writeByte((int) Math.round(FRAME / 2.0 + u * sin + v * cos));
                }
            }
        });
    }

    static void cars() throws IOException {
        // Player and rivals share one body image and one set; as .img files their colours come
        // from the palette each is drawn with.
        byte[] set = headingSet();
        byte[] body = img(headings((u, v) -> carPixel(u, v)));
        write("playercar0.img", body);
        write("aicar0.img", body);
        write("playercar.dat", set);
        write("aicar.dat", set);
        for (int decal = 0; decal < 4; decal++) {
            final int part = 3 + decal;
            // Decal layers turn every mark into index 1, the stripe colour in the two-colour decal
            // palettes, which have no index 2.
            write("decals_" + decal + ".img", img(headings((u, v) -> partPixel(part, u, v) == 0 ? 0 : 1)));
            write("decals_" + decal + ".dat", set);
        }
        for (int wing = 0; wing < 3; wing++) {
            final int part = wing;
            write("spoiler_" + wing + ".img", img(headings((u, v) -> {
                // The wing mark 8 becomes 1 and the dark detail stays 2, matching the spoiler
                // palettes' order: transparent, shaded paint, dark.
                int index = partPixel(part, u, v);
                return index == 8 ? 1 : index;
            })));
            write("spoiler_" + wing + ".dat", set);
        }
        // Scoop 8 keeps partPixel's values 1 and 2 as its indices.
        write("air_1.img", img(headings((u, v) -> partPixel(8, u, v))));
        write("air_1.dat", set);
        // Scoop 7 is written as a true-colour PNG instead, its two values turned into fixed dark
        // and light grey, so it needs no palette.
        int[][] chrome = headings((u, v) -> partPixel(7, u, v));
        BufferedImage air = image(FRAME * HEADINGS, FRAME);
        for (int y = 0; y < FRAME; y++) {
            for (int x = 0; x < FRAME * HEADINGS; x++) {
                if (chrome[y][x] != 0) {
                    air.setRGB(x, y, chrome[y][x] == 2 ? 0xff202020 : 0xffb8b8c8);
                }
            }
        }
        write("air_0.png", png(air));
        write("air_0.dat", set);
    }

    // ---- races ----

    static void raceImages() throws IOException {
        // raceimages.pak is read by position: 0 a bordered 16-by-22 box, 1 and 2 narrow strips,
        // 3..5 HUD bars with the battle bar at 4, 6 and 7 the two digit sheets, 8 the skid marks,
        // 9 and 10 transparent pixels.
        List<byte[]> entries = new ArrayList<>();
        BufferedImage rank = flat(16, 22, 0x202020);
        fill(rank, 1, 1, 14, 20, 0x704010);
        entries.add(png(rank));
        entries.add(png(flat(6, 22, 0x404040)));
        BufferedImage tile = flat(8, 22, 0x202020);
        fill(tile, 0, 20, 8, 2, 0x606060);
        entries.add(png(tile));
        entries.add(png(hudBar(false)));
        entries.add(png(hudBar(true)));
        entries.add(png(hudBar(false)));
        // Two sheets of the same eleven glyphs in 8-by-12 cells: white in one row, yellow in one
        // column, where the eleventh glyph is + instead of the colon. hudfontNew.dat describes
        // only the row sheet.
        BufferedImage hud = image(11 * 8, 12);
        BufferedImage digits = image(8, 11 * 12);
        Graphics2D g = hud.createGraphics(), d = digits.createGraphics();
        Font font = new Font("DejaVu Sans Mono", Font.BOLD, 12);
        g.setFont(font);
        d.setFont(font);
        g.setColor(Color.WHITE);
        d.setColor(Color.YELLOW);
        String glyphs = "0123456789:";
        List<int[]> items = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Baseline 10 keeps each glyph inside its 12-pixel cell.
            g.drawString(glyphs.substring(i, i + 1), i * 8, 10);
            d.drawString(i < 10 ? "" + i : "+", 0, i * 12 + 10);
            items.add(item(0, 0, 8, 12, 0, i * 8, 0));
        }
        entries.add(png(hud));
        entries.add(png(digits));
        write("hudfontNew.dat", spriteSet(items));
        BufferedImage marks = image(28, 4);
        for (int frame = 0; frame < 7; frame++) {
            // Alpha falls by 25 per frame, from 220 in frame 0 to 70 in frame 6; fill keeps it
            // because it is never 0.
            fill(marks, frame * 4, 0, 4, 4, (220 - frame * 25) << 24 | 0x181818);
        }
        entries.add(png(marks));
        entries.add(png(image(1, 1)));
        entries.add(png(image(1, 1)));
        write("raceimages.pak", pack(entries));
    }

    /** The HUD bar: a frame with a clear window where the score bars show through (mode 3: the battle bar). */
    static BufferedImage hudBar(boolean battle) {
        BufferedImage bar = flat(83, 22, 0x404040);
        // The normal bar gets an 11-row window at (7, 4) and a 3-row one at (7, 16), both 69 wide;
        // the battle bar gets one 60 by 7 window at (7, 7). Setting 0 directly makes these pixels
        // fully transparent, which fill could not do.
        int[][] windows = battle ? new int[][] { { 7, 7, 60, 7 } } : new int[][] { { 7, 4, 69, 11 }, { 7, 16, 69, 3 } };
        for (int[] window : windows) {
            for (int y = window[1]; y < window[1] + window[3]; y++) {
                for (int x = window[0]; x < window[0] + window[2]; x++) {
                    bar.setRGB(x, y, 0);
                }
            }
        }
        return bar;
    }

    /** Tile codes: 0 grass, 1 road, 2 wall, 3 start line, in strip 0 of each tile set. */
    static byte[] tileTable() throws IOException {
        // An int count of 4, then one record per tile code 0..3: a short code, a short -1 and two
        // zero bytes, 28 bytes in all.
        return bytes(out -> {
            out.writeInt(4);
            for (int code = 0; code < 4; code++) {
                out.writeShort(code);
                out.writeShort(-1);
                out.writeByte(0);
                out.writeByte(0);
            }
        });
    }

    static void tiles() throws IOException {
        String[] sets = { "fish", "tok", "hill" };
        // Grass, road and wall colours per set, stacked in tile-code order down a 32-by-128 strip,
        // so tile code c starts at y = 32 * c.
        int[][] colours = { { 0x3a6a8a, 0x505058, 0xa08060 }, { 0x505050, 0x383840, 0xa02828 }, { 0x3c8030, 0x706050, 0xd0d0d0 } };
        for (int s = 0; s < 3; s++) {
            BufferedImage strip = image(TILE, TILE * 4);
            fill(strip, 0, 0, TILE, TILE, colours[s][0]);
            fill(strip, 0, TILE, TILE, TILE, colours[s][1]);
            fill(strip, 0, TILE * 2, TILE, TILE, colours[s][2]);
            // Walls get a darker inset two pixels in: subtracting 0x202020 lowers each channel by
            // 32, and every wall colour here has each channel at 0x20 or more, so no channel
            // borrows from the next.
            fill(strip, 2, TILE * 2 + 2, TILE - 4, TILE - 4, colours[s][2] - 0x202020);
            for (int square = 0; square < 16; square++) {
                // The start tile is a 4-by-4 checkerboard of 8-pixel squares; adding the row to
                // the square number flips the pattern on each row, so square 0 is light and square
                // 4, first in row 1, dark.
                fill(strip, square % 4 * 8, TILE * 3 + square / 4 * 8, 8, 8, (square + square / 4) % 2 == 0 ? 0xf0f0f0 : 0x101010);
            }
            write(sets[s] + "0.png", png(strip));
        }
        write("roadtexture.png", png(flat(64, 64, 0x3a6a8a)));
        write("hilltexture.png", png(flat(64, 64, 0x3c8030)));
    }

    /**
     * One layout serves the seven tracks: a rectangular loop with a four-tile road inside a wall
     * ring, round an island. The race runs clockwise, starting up the left straight.
     */
    static final int W = 16, H = 24, ROAD = 4, START_ROW = 17;

    static void levels() throws IOException {
        int[][] cells = new int[W][H], collision = new int[W][H];
        // Grids are indexed [x][y]. With ROAD 4 the centre line runs at 3 and 13 across and 3 and
        // 21 down, two tiles in from the outer wall; ROAD / 2 is integer division.
        double[] loop = { 1 + ROAD / 2, 1 + ROAD / 2, W - 1 - ROAD / 2, H - 1 - ROAD / 2 };
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                boolean outer = x == 0 || y == 0 || x == W - 1 || y == H - 1;
                // The island covers x 5..10 and y 5..18, and what is neither ring nor island is
                // road, four tiles wide on every side: x 1..4 and 11..14, y 1..4 and 19..22.
                boolean island = x > ROAD && x < W - 1 - ROAD && y > ROAD && y < H - 1 - ROAD;
                if (outer) {
                    cells[x][y] = 2;
                    // Wall codes depend on the side: each code is shared by the walls whose road
                    // lies in the same direction, so the outer left wall and the island's right
                    // edge both get 58. Corner tiles take the first test that matches, x before y.
                    collision[x][y] = x == 0 ? 58 : x == W - 1 ? 56 : y == 0 ? 59 : 57;
                } else if (island) {
                    boolean edge = x == ROAD + 1 || x == W - 2 - ROAD || y == ROAD + 1 || y == H - 2 - ROAD;
                    cells[x][y] = edge ? 2 : 0;
                    collision[x][y] = !edge ? 0 : x == ROAD + 1 ? 56 : x == W - 2 - ROAD ? 58 : y == ROAD + 1 ? 57 : 59;
                } else {
                    // The start line covers x 1..4 of row 17 on the left straight. Each road
                    // tile's collision value is 133 plus its checkpoint, 133..188 with this
                    // layout, which is why collision grids use format 1.
                    cells[x][y] = x <= ROAD && y == START_ROW ? 3 : 1;
                    collision[x][y] = 133 + checkpoint(x + 0.5, y + 0.5, loop);
                }
            }
        }
        List<byte[]> entries = new ArrayList<>();
        for (int track = 0; track < 7; track++) {
            // All seven tracks get identical entries, grouped by kind: 0..6 tile grids, 7..13
            // collision grids, 14..20 paths, 21..27 four zero bytes each.
            entries.add(grid(cells, 0));
        }
        for (int track = 0; track < 7; track++) {
            entries.add(grid(collision, 1));
        }
        for (int track = 0; track < 7; track++) {
            entries.add(paths());
        }
        for (int track = 0; track < 7; track++) {
            entries.add(new byte[4]);
        }
        write("levels.pak", pack(entries));
    }

    /**
     * The checkpoint of a road point: how far along the centre line loop (left, top, right, bottom
     * as x0, y0, x1, y1) its nearest point lies, in tiles from the start line, driving clockwise.
     */
    static int checkpoint(double x, double y, double[] loop) {
        double left = loop[0], top = loop[1], right = loop[2], bottom = loop[3];
        // The point is clamped onto the loop's rectangle and each side's distance is taxicab; ties
        // go to the lower side index, since only a strictly smaller distance replaces side.
        double cx = Math.max(left, Math.min(right, x)), cy = Math.max(top, Math.min(bottom, y));
        double[] distances = { Math.abs(x - left) + Math.abs(y - cy), Math.abs(y - top) + Math.abs(x - cx), Math.abs(x - right) + Math.abs(y - cy), Math.abs(y - bottom) + Math.abs(x - cx) };
        int side = 0;
        for (int i = 1; i < 4; i++) {
            if (distances[i] < distances[side]) {
                side = i;
            }
        }
        // s is the clockwise distance from the top left corner: the top runs left to right, the
        // right side down, the bottom right to left, the left side up. Here width is 10, height 18
        // and the perimeter 56.
        double width = right - left, height = bottom - top, s;
        if (side == 0) {
            s = bottom - cy + 2 * width + height;
        } else if (side == 1) {
            s = cx - left;
        } else if (side == 2) {
            s = width + cy - top;
        } else {
            s = width + height + right - cx;
        }
        // s runs from the top left corner; the start line lies START_ROW tiles down the left side.
        double perimeter = 2 * (width + height);
        // The line y = START_ROW lies at s = 2 * width + height + bottom - START_ROW, which equals
        // the perimeter minus (START_ROW - top), so this addition moves it to 0. Trace: the start
        // tile's centre (2.5, 17.5) takes side 0, s = 3.5 + 20 + 18 = 41.5, then (41.5 + 14) % 56
        // = 55.5, truncated to 55; the tile above, centre y 16.5, gives 0.
        s = (s + (START_ROW - top)) % perimeter;
        return (int) s;
    }

    /** A grid, column by column: format 0 stores bytes, 1 shorts (checkpoints pass 127). */
    static byte[] grid(int[][] cells, int format) throws IOException {
        // An int header of W, H and format, then W * H values with y running fastest. Format 0
        // keeps only each value's low byte, enough for tile codes 0..3; collision values reach
        // 188, so they need shorts.
        return bytes(out -> {
            out.writeInt(W);
            out.writeInt(H);
            out.writeInt(format);
            for (int x = 0; x < W; x++) {
                for (int y = 0; y < H; y++) {
                    if (format == 0) {
                        out.writeByte(cells[x][y]);
                    } else {
                        out.writeShort(cells[x][y]);
                    }
                }
            }
        });
    }

    /**
     * Three AI paths, one lane each (d tiles from the outer wall), round the loop with the corners
     * cut; path 0 starts two tiles above the start grid. The first target lies far ahead of the
     * grid, so the rivals, who wait for their first target speed, don't steer while standing (a
     * car sliding on the spot can't be measured). The last point repeats the first.
     */
    static byte[] paths() throws IOException {
        return bytes(out -> {
            for (int d = 1; d <= 3; d++) {
                int l = d, t = d, r = W - 1 - d, b = H - 1 - d;
                // Lane d keeps d tiles from the outer wall, cutting each corner two tiles each
                // way: lane 1 turns at (1, 3), (3, 1), (12, 1), (14, 3) and so on. The points run
                // up the left side, across the top, down the right and back along the bottom,
                // clockwise, starting and ending at (d, 14).
                int[][] points = { { l, START_ROW - 3 }, { l, t + 2 }, { l + 2, t }, { W / 2, t }, { r - 2, t }, { r, t + 2 }, { r, H / 2 }, { r, b - 2 }, { r - 2, b }, { W / 2, b }, { l + 2, b }, { l, b - 2 }, { l, START_ROW - 3 } };
                // Each path is a short point count, 13 here, then x and y as shorts in tile units;
                // the three paths follow one another with no separator.
                out.writeShort(points.length);
                for (int[] point : points) {
                    out.writeShort(point[0]);
                    out.writeShort(point[1]);
                }
            }
        });
    }

    /** The texts by id, one line each: English, German, Spanish, French, Italian. */
    static final String STRINGS = """
            Options\tOptionen\tOpciones\tOptions\tOpzioni
            Exit\tBeenden\tSalir\tQuitter\tEsci
            Sound\tTon\tSonido\tSon\tSuono
            Speed in\tGeschwindigkeit in\tVelocidad en\tVitesse en\tVelocit\u00e0 in
            Off\taus\tdesactivado\td\u00e9sactiv\u00e9\tdisattivato
            On\tan\tactivado\tactiv\u00e9\tattivato
            mph\tmph\tmph\tmph\tmph
            km/h\tkm/h\tkm/h\tkm/h\tkm/h
            OK\tOK\tAceptar\tOK\tOK
            Pause\tPause\tPausa\tPause\tPausa
            Back\tZur\u00fcck\tAtr\u00e1s\tRetour\tIndietro
            Tips\tTipps\tConsejos\tConseils\tConsigli
            Paused\tPause\tPausa\tPause\tPausa
            Restart\tNeustart\tReiniciar\tRecommencer\tRicomincia
            Main Menu\tHauptmen\u00fc\tMen\u00fa principal\tMenu principal\tMenu principale
            Resume\tWeiter\tContinuar\tReprendre\tRiprendi
            Career\tKarriere\tModo carrera\tCarri\u00e8re\tCarriera
            Quick Race\tSchnelles Rennen\tCarrera r\u00e1pida\tCourse rapide\tGara veloce
            Drift Challenge\tDrift-Pr\u00fcfung\tDesaf\u00edo de derrape\tD\u00e9fi drift\tSfida drift
            Drift Duel\tDrift-Duell\tDuelo de derrape\tDuel drift\tDuello drift
            Lap\tRunde\tVuelta\tTour\tGiro
            Time\tZeit\tTiempo\tTemps\tTempo
            Victory!\tSieg!\t\u00a1Victoria!\tVictoire!\tVittoria!
            Defeat\tNiederlage\tDerrota\tD\u00e9faite\tSconfitta
            Yes\tJa\tS\u00ed\tOui\tS\u00ec
            No\tNein\tNo\tNon\tNo
            Are you sure?\tBist du sicher?\t\u00bfEst\u00e1s seguro?\t\u00cates-vous s\u00fbr?\tSei sicuro?
            Practice\tTraining\tEntrenamiento\tEntra\u00eenement\tAllenamento
            Race Lost\tRennen verloren\tCarrera perdida\tCourse perdue\tGara persa
            Races\tRennen\tCarreras\tCourses\tGare
            Garage\tGarage\tGaraje\tGarage\tGarage
            Retry\tWiederholen\tReintentar\tR\u00e9essayer\tRiprova
            Finish first and score more drift points than your rival.\tWerde Erster und sammle mehr Driftpunkte als dein Rivale.\tLlega primero y consigue m\u00e1s puntos de derrape que tu rival.\tFinissez premier et marquez plus de points de drift que votre rival.\tArriva primo e fai pi\u00f9 punti drift del tuo rivale.
            Beat the drift points target before time runs out.\t\u00dcbertriff die Punktevorgabe, bevor die Zeit abl\u00e4uft.\tSupera el objetivo de puntos de derrape antes de que se acabe el tiempo.\tD\u00e9passez l'objectif de points de drift avant la fin du temps.\tSupera l'obiettivo di punti drift prima che scada il tempo.
            Finish first to win!\tWerde Erster, um zu gewinnen!\t\u00a1Llega primero para ganar!\tFinissez premier pour gagner!\tArriva primo per vincere!
            Race\tRennen\tCarrera\tCourse\tGara
            Champion!\tMeister!\t\u00a1Campe\u00f3n!\tChampion!\tCampione!
            Congratulations! You have won every event in the career. Now go for the records in Arcade mode!\tGl\u00fcckwunsch! Du hast alle Events der Karriere gewonnen. Jetzt jag die Rekorde im Arcade-Modus!\t\u00a1Enhorabuena! Has ganado todas las pruebas del modo carrera. \u00a1Ahora ve a por los r\u00e9cords en el modo arcade!\tF\u00e9licitations! Vous avez remport\u00e9 toutes les \u00e9preuves de la carri\u00e8re. Partez maintenant \u00e0 l'assaut des records en mode arcade!\tComplimenti! Hai vinto tutte le prove della carriera. Ora punta ai record nella modalit\u00e0 arcade!
            Race against three rivals. Only first place wins! Drift through the corners to earn bonus cash.\tFahr gegen drei Rivalen. Nur der Sieg z\u00e4hlt! Drifte durch die Kurven, um Bonusgeld zu verdienen.\tCompite contra tres rivales. \u00a1Solo gana el primero! Derrapa en las curvas para ganar dinero extra.\tAffrontez trois rivaux. Seule la premi\u00e8re place compte! Driftez dans les virages pour gagner de l'argent en bonus.\tSfida tre rivali. Vince solo il primo! Fai drift in curva per guadagnare soldi extra.
            Score more drift points than the target and finish the lap before time runs out. Your points drop as you drive, so keep drifting!\tSammle mehr Driftpunkte als vorgegeben und beende die Runde, bevor die Zeit abl\u00e4uft. Deine Punkte sinken w\u00e4hrend der Fahrt, also drifte weiter!\tSupera el objetivo de puntos de derrape y termina la vuelta antes de que se acabe el tiempo. Tus puntos bajan mientras conduces, \u00a1as\u00ed que no dejes de derrapar!\tD\u00e9passez l'objectif de points de drift et bouclez le tour avant la fin du temps. Vos points baissent pendant que vous roulez: continuez \u00e0 drifter!\tSupera l'obiettivo di punti drift e completa il giro prima che scada il tempo. I punti calano mentre guidi, quindi continua a fare drift!
            One on one against a rival. To win, finish first and score more drift points than your rival.\tEins gegen eins gegen einen Rivalen. Um zu gewinnen, musst du Erster werden und mehr Driftpunkte sammeln als er.\tUno contra uno frente a un rival. Para ganar, llega primero y consigue m\u00e1s puntos de derrape que \u00e9l.\tUn contre un face \u00e0 un rival. Pour gagner, finissez premier et marquez plus de points de drift que lui.\tUno contro uno con un rivale. Per vincere, arriva primo e fai pi\u00f9 punti drift di lui.
            Change\t\u00c4ndern\tCambiar\tChanger\tCambia
            WRONG WAY!\tFALSCHE RICHTUNG!\t\u00a1SENTIDO CONTRARIO!\tMAUVAIS SENS!\tCONTROMANO!
            Harajuku\tHarajuku\tHarajuku\tHarajuku\tHarajuku
            Shibuya\tShibuya\tShibuya\tShibuya\tShibuya
            Fish Market\tFischmarkt\tMercado de pescado\tMarch\u00e9 aux poissons\tMercato del pesce
            Docks\tDocks\tMuelles\tDocks\tDarsena
            Tutorial\tTutorial\tTutorial\tTutoriel\tTutorial
            Learn to accelerate, steer and drift, one step at a time.\tLerne Schritt f\u00fcr Schritt Gasgeben, Lenken und Driften.\tAprende a acelerar, girar y derrapar paso a paso.\tApprenez pas \u00e0 pas \u00e0 acc\u00e9l\u00e9rer, tourner et drifter.\tImpara passo dopo passo ad accelerare, sterzare e fare drift.
            Sound\tTon\tSonido\tSon\tSuono
            Vibration\tVibration\tVibraci\u00f3n\tVibreur\tVibrazione
            Hold UP to accelerate. Reach a speed of 135 km/h (83 mph).\tHalte OBEN gedr\u00fcckt, um Gas zu geben. Erreiche 135 km/h (83 mph).\tMant\u00e9n ARRIBA para acelerar. Alcanza los 135 km/h (83 mph).\tMaintenez HAUT pour acc\u00e9l\u00e9rer. Atteignez 135 km/h (83 mph).\tTieni premuto SU per accelerare. Raggiungi i 135 km/h (83 mph).
            Steer with LEFT and RIGHT, and hold DOWN to brake. Drive on along the track.\tLenke mit LINKS und RECHTS, bremse mit UNTEN. Fahr weiter die Strecke entlang.\tGira con IZQUIERDA y DERECHA, y frena con ABAJO. Sigue avanzando por el circuito.\tTournez avec GAUCHE et DROITE, freinez avec BAS. Continuez le long du circuit.\tSterza con SINISTRA e DESTRA e frena con GI\u00d9. Prosegui lungo il circuito.
            Time to drift! Steer hard into a corner at speed to make the car slide. Score 50 drift points.\tZeit zum Driften! Lenke bei hohem Tempo scharf in eine Kurve, damit das Auto rutscht. Hol 50 Driftpunkte.\t\u00a1Hora de derrapar! Gira con fuerza en una curva a toda velocidad para que el coche derrape. Consigue 50 puntos de derrape.\t\u00c0 vous de drifter! Braquez fort dans un virage \u00e0 pleine vitesse pour faire glisser la voiture. Marquez 50 points de drift.\tOra il drift! Sterza con decisione in curva ad alta velocit\u00e0 per far scivolare l'auto. Fai 50 punti drift.
            Long drifts score more. Hitting walls or cars stops your drift, and points drop over time. Score 300 drift points!\tLange Drifts bringen mehr Punkte. Treffer an W\u00e4nden oder Autos unterbrechen den Drift, und die Punkte sinken mit der Zeit. Hol 300 Driftpunkte!\tLos derrapes largos dan m\u00e1s puntos. Chocar con muros o coches corta el derrape, y los puntos bajan con el tiempo. \u00a1Consigue 300 puntos de derrape!\tLes longs drifts rapportent plus. Toucher un mur ou une voiture interrompt le drift, et les points baissent avec le temps. Marquez 300 points de drift!\tI drift lunghi valgono di pi\u00f9. Urtare muri o auto interrompe il drift e i punti calano col tempo. Fai 300 punti drift!
            Drive freely, with no rivals and no pressure. Press Tips for driving advice.\tFahr frei, ohne Rivalen und ohne Druck. Dr\u00fcck Tipps f\u00fcr Fahrhinweise.\tConduce libremente, sin rivales ni presi\u00f3n. Pulsa Consejos para ver ayudas de conducci\u00f3n.\tRoulez librement, sans rivaux ni pression. Appuyez sur Conseils pour des astuces de conduite.\tGuida liberamente, senza rivali n\u00e9 pressione. Premi Consigli per leggere i suggerimenti di guida.
            Menu\tMen\u00fc\tMen\u00fa\tMenu\tMenu
            Place\tPlatz\tPuesto\tPlace\tPosizione
            1st place\t1. Platz\tPrimer puesto\t1re place\t1\u00ba posto
            2nd place\t2. Platz\tSegundo puesto\t2e place\t2\u00ba posto
            3rd place\t3. Platz\tTercer puesto\t3e place\t3\u00ba posto
            4th place\t4. Platz\tCuarto puesto\t4e place\t4\u00ba posto
            Only first place wins!\tNur der Sieg z\u00e4hlt!\t\u00a1Solo gana el primero!\tSeule la 1re place compte!\tVince solo il primo!
            Drift points\tDriftpunkte\tPuntos de derrape\tPoints de drift\tPunti drift
            Drift bonus\tDriftbonus\tBonus de derrape\tBonus drift\tBonus drift
            Total points\tGesamtpunkte\tPuntos totales\tTotal des points\tPunti totali
            You beat your rival!\tDu hast deinen Rivalen besiegt!\t\u00a1Has vencido a tu rival!\tVous avez battu votre rival!\tHai battuto il tuo rivale!
            Target\tVorgabe\tObjetivo\tObjectif\tObiettivo
            Continue\tWeiter\tContinuar\tContinuer\tContinua
            Rival's points\tPunkte des Rivalen\tPuntos del rival\tPoints du rival\tPunti del rivale
            Lap time\tRundenzeit\tTiempo de vuelta\tTemps au tour\tTempo sul giro
            Your progress in this race will be lost.\tDein Fortschritt in diesem Rennen geht verloren.\tSe perder\u00e1 tu progreso en esta carrera.\tVotre progression dans cette course sera perdue.\tI progressi di questa gara andranno persi.
            FINAL LAP!\tLETZTE RUNDE!\t\u00a1\u00daLTIMA VUELTA!\tDERNIER TOUR!\tULTIMO GIRO!
            Quit\tVerlassen\tAbandonar\tAbandonner\tAbbandona
            Continue\tWeiter\tSeguir\tContinuer\tContinua
            Next\tWeiter\tSiguiente\tSuivant\tAvanti
            Each track has three events: a Race, a Drift Challenge and a Drift Duel. Win an event to unlock the next one, and win all three to move on to a new track. Your career progress also unlocks tracks in Arcade mode.\\n\\nWins and long drifts earn cash. Spend it in the Garage to improve your car.\\n\\nChoose Practice to drive freely on any track you have unlocked.\tJede Strecke hat drei Events: Rennen, Drift-Pr\u00fcfung und Drift-Duell. Gewinne ein Event, um das n\u00e4chste freizuschalten, und alle drei, um zur n\u00e4chsten Strecke zu kommen. Dein Karrierefortschritt schaltet auch Strecken im Arcade-Modus frei.\\n\\nSiege und lange Drifts bringen Geld. Gib es in der Garage aus, um dein Auto zu verbessern.\\n\\nIm Training f\u00e4hrst du frei auf jeder freigeschalteten Strecke.\tCada circuito tiene tres pruebas: Carrera, Desaf\u00edo de derrape y Duelo de derrape. Gana una prueba para desbloquear la siguiente y gana las tres para pasar a un nuevo circuito. Tu progreso en el modo carrera tambi\u00e9n desbloquea circuitos en el modo arcade.\\n\\nLas victorias y los derrapes largos dan dinero. G\u00e1stalo en el Garaje para mejorar tu coche.\\n\\nElige Entrenamiento para conducir libremente en cualquier circuito desbloqueado.\tChaque circuit propose trois \u00e9preuves: Course, D\u00e9fi drift et Duel drift. Gagnez une \u00e9preuve pour d\u00e9bloquer la suivante, et gagnez les trois pour passer \u00e0 un nouveau circuit. Votre progression en carri\u00e8re d\u00e9bloque aussi des circuits en mode arcade.\\n\\nLes victoires et les longs drifts rapportent de l'argent. D\u00e9pensez-le au Garage pour am\u00e9liorer votre voiture.\\n\\nChoisissez Entra\u00eenement pour rouler librement sur un circuit d\u00e9bloqu\u00e9.\tOgni circuito ha tre prove: Gara, Sfida drift e Duello drift. Vinci una prova per sbloccare la successiva e vincile tutte e tre per passare a un nuovo circuito. I progressi in carriera sbloccano anche circuiti nella modalit\u00e0 arcade.\\n\\nLe vittorie e i drift lunghi fanno guadagnare soldi. Spendili nel Garage per migliorare la tua auto.\\n\\nScegli Allenamento per guidare liberamente su un circuito sbloccato.
            Steer hard into corners at speed to make the car slide. The longer you drift, the more points you score, and long drifts in career races earn bonus cash.\\n\\nBumping into walls or cars interrupts your drift score, and your points slowly drop while you drive, so keep drifting!\\n\\nSave your nitro for the straights.\\n\\nParts from the Body Shop raise the drift points you score.\tLenke bei hohem Tempo scharf in die Kurven, damit das Auto rutscht. Je l\u00e4nger der Drift, desto mehr Punkte, und lange Drifts bringen in Karriererennen Bonusgeld.\\n\\nBer\u00fchrst du W\u00e4nde oder Autos, gibt es kurz keine Driftpunkte, und deine Punkte sinken w\u00e4hrend der Fahrt langsam. Also immer weiter driften!\\n\\nSpar dir das Nitro f\u00fcr die Geraden auf.\\n\\nTeile aus dem Styling erh\u00f6hen deine Driftpunkte.\tGira con fuerza en las curvas a toda velocidad para que el coche derrape. Cuanto m\u00e1s dure el derrape, m\u00e1s puntos ganas, y en el modo carrera los derrapes largos dan dinero extra.\\n\\nSi chocas con muros o coches, dejas de sumar puntos un momento, y tus puntos bajan poco a poco mientras conduces. \u00a1Sigue derrapando!\\n\\nGuarda el nitro para las rectas.\\n\\nLas piezas de Chapa y pintura aumentan los puntos de derrape que consigues.\tBraquez fort dans les virages \u00e0 pleine vitesse pour faire glisser la voiture. Plus le drift est long, plus vous marquez de points, et en carri\u00e8re les longs drifts rapportent de l'argent en bonus.\\n\\nToucher un mur ou une voiture interrompt vos points de drift, et vos points baissent peu \u00e0 peu pendant que vous roulez: continuez \u00e0 drifter!\\n\\nGardez le nitro pour les lignes droites.\\n\\nLes pi\u00e8ces de la Carrosserie augmentent les points de drift que vous marquez.\tSterza con decisione in curva ad alta velocit\u00e0 per far scivolare l'auto. Pi\u00f9 lungo \u00e8 il drift, pi\u00f9 punti fai, e in carriera i drift lunghi fanno guadagnare soldi extra.\\n\\nUrtare muri o auto interrompe i punti drift, e i punti calano piano piano mentre guidi: continua a fare drift!\\n\\nTieni il nitro per i rettilinei.\\n\\nI pezzi della Carrozzeria aumentano i punti drift che ottieni.
            Race on every track you have unlocked. Use LEFT and RIGHT to choose a track.\\n\\nSurvival: your points drain all the time. Keep drifting to survive as long as you can.\\nElimination: the last car is knocked out after each lap.\\nBest Lap: set your fastest lap in three laps.\\n\\nIn Arcade, upgrades, nitro and part bonuses do not count.\tFahr auf allen freigeschalteten Strecken. Mit LINKS und RECHTS w\u00e4hlst du die Strecke.\\n\\n\u00dcberleben: Deine Punkte schwinden st\u00e4ndig. Drifte weiter, um so lange wie m\u00f6glich durchzuhalten.\\nAusscheidungsrennen: Nach jeder Runde scheidet der Letzte aus.\\nBeste Runde: Fahr in drei Runden deine schnellste Runde.\\n\\nIm Arcade-Modus z\u00e4hlen Tuning, Nitro und Teile-Boni nicht.\tCorre en todos los circuitos que hayas desbloqueado. Usa IZQUIERDA y DERECHA para elegir circuito.\\n\\nSupervivencia: tus puntos se agotan sin parar. Sigue derrapando para aguantar todo lo posible.\\nEliminaci\u00f3n: el \u00faltimo coche queda eliminado en cada vuelta.\\nMejor vuelta: marca tu vuelta m\u00e1s r\u00e1pida en tres vueltas.\\n\\nEn el modo arcade no cuentan las mejoras, el nitro ni las bonificaciones de las piezas.\tRoulez sur tous les circuits d\u00e9bloqu\u00e9s. Choisissez le circuit avec GAUCHE et DROITE.\\n\\nSurvie: vos points s'\u00e9puisent sans cesse. Continuez \u00e0 drifter pour tenir le plus longtemps possible.\\n\u00c9limination: la derni\u00e8re voiture est \u00e9limin\u00e9e \u00e0 chaque tour.\\nMeilleur tour: signez votre tour le plus rapide en trois tours.\\n\\nEn mode arcade, les am\u00e9liorations, le nitro et les bonus des pi\u00e8ces ne comptent pas.\tCorri su tutti i circuiti sbloccati. Usa SINISTRA e DESTRA per scegliere il circuito.\\n\\nSopravvivenza: i punti calano di continuo. Continua a fare drift per resistere il pi\u00f9 a lungo possibile.\\nEliminazione: ad ogni giro l'ultima auto viene eliminata.\\nGiro veloce: segna il tuo giro pi\u00f9 veloce in tre giri.\\n\\nIn modalit\u00e0 arcade potenziamenti, nitro e bonus dei pezzi non contano.
            \\nStreet racing and drifting through Tokyo.\\n\\nThank you for playing!\t\\nStra\u00dfenrennen und Drifts quer durch Tokio.\\n\\nDanke f\u00fcrs Spielen!\t\\nCarreras callejeras y derrapes por Tokio.\\n\\n\u00a1Gracias por jugar!\t\\nCourses de rue et drifts \u00e0 travers Tokyo.\\n\\nMerci de jouer!\t\\nCorse clandestine e drift per le strade di Tokyo.\\n\\nBuon divertimento!
            Credits\tCredits\tCr\u00e9ditos\tCr\u00e9dits\tRiconoscimenti
            Statistics\tStatistik\tEstad\u00edsticas\tStatistiques\tStatistiche
            Help\tHilfe\tAyuda\tAide\tAiuto
            Controls\tSteuerung\tControles\tCommandes\tComandi
            Career\tKarriere\tModo carrera\tCarri\u00e8re\tCarriera
            About\tInfo\tAcerca de\t\u00c0 propos\tInfo
            Acceleration\tBeschleunigung\tAceleraci\u00f3n\tAcc\u00e9l\u00e9ration\tAccelerazione
            Top Speed\tH\u00f6chstgeschwindigkeit\tVelocidad punta\tVitesse de pointe\tVelocit\u00e0 massima
            Brakes\tBremsen\tFrenos\tFreins\tFreni
            Handling\tLenkung\tManejo\tTenue de route\tManeggevolezza
            Nitro\tNitro\tNitro\tNitro\tNitro
            Fitted\tAktiv\tEn uso\tActuel\tIn uso
            You don't have enough cash. Win races and drift to earn more.\tDu hast nicht genug Geld. Gewinne Rennen und drifte, um mehr zu verdienen.\tNo tienes suficiente dinero. Gana carreras y derrapa para conseguir m\u00e1s.\tVous n'avez pas assez d'argent. Gagnez des courses et driftez pour en gagner plus.\tNon hai abbastanza soldi. Vinci gare e fai drift per guadagnarne altri.
            Not Enough Cash\tNicht genug Geld\tDinero insuficiente\tPas assez d'argent\tSoldi insufficienti
            Start a new career? All your progress, cash, upgrades and parts will be lost.\tNeue Karriere starten? Dein gesamter Fortschritt, dein Geld, deine Verbesserungen und deine Teile gehen verloren.\t\u00bfEmpezar una nueva partida? Perder\u00e1s todo tu progreso, dinero, mejoras y piezas.\tCommencer une nouvelle carri\u00e8re? Votre progression, votre argent, vos am\u00e9liorations et vos pi\u00e8ces seront perdus.\tIniziare una nuova carriera? Perderai tutti i progressi, i soldi, i potenziamenti e i pezzi.
            Do you want to buy this upgrade?\tM\u00f6chtest du diese Verbesserung kaufen?\t\u00bfQuieres comprar esta mejora?\tVoulez-vous acheter cette am\u00e9lioration?\tVuoi acquistare questo potenziamento?
            Owned\tGekauft\tTienes\tAchet\u00e9\tComprato
            Buy\tKaufen\tComprar\tAcheter\tCompra
            Arcade Modes\tArcade-Modi\tModos arcade\tModes arcade\tModalit\u00e0 arcade
            New Career\tNeue Karriere\tNueva partida\tNouvelle carri\u00e8re\tNuova carriera
            Continue\tFortsetzen\tContinuar\tContinuer\tContinua
            Locked\tGesperrt\tBloqueado\tVerrouill\u00e9\tBloccato
            Do you want to play with sound?\tM\u00f6chtest du mit Ton spielen?\t\u00bfQuieres jugar con sonido?\tVoulez-vous jouer avec le son?\tVuoi giocare con l'audio?
            Total points\\nCash\\nProgress\\nTop speed\\nTop drift speed\\nBest drift bonus\tGesamtpunkte\\nGeld\\nFortschritt\\nH\u00f6chsttempo\\nDrift-H\u00f6chsttempo\\nBester Driftbonus\tPuntos totales\\nDinero\\nProgreso\\nVelocidad m\u00e1x.\\nVel. m\u00e1x. derrape\\nMejor bonus derrape\tTotal des points\\nArgent\\nProgression\\nVitesse max\\nVitesse max drift\\nMeilleur bonus drift\tPunti totali\\nSoldi\\nProgressi\\nVelocit\u00e0 max\\nVel. max in drift\\nMiglior bonus drift
            Fit\tEinbauen\tInstalar\tInstaller\tInstalla
            Upgrades: improve acceleration, top speed, brakes and handling, and buy up to 3 nitro boosts per race. You can switch between the levels you own at any time.\\n\\nBody Shop: change your paint and fit a spoiler, decals and an air scoop. Every part fills your style bar and raises the drift points you score.\\n\\nUpgrades and parts count in career and quick races.\tTuning: Verbessere Beschleunigung, H\u00f6chstgeschwindigkeit, Bremsen und Lenkung und kauf bis zu 3 Nitro-Sch\u00fcbe pro Rennen. Zwischen gekauften Stufen kannst du jederzeit wechseln.\\n\\nStyling: \u00c4ndere die Lackierung und bau Spoiler, Aufkleber und Lufthutze an. Jedes Teil f\u00fcllt deine Style-Leiste und erh\u00f6ht deine Driftpunkte.\\n\\nTuning und Teile z\u00e4hlen in der Karriere und in schnellen Rennen.\tMejoras: mejora la aceleraci\u00f3n, la velocidad punta, los frenos y el manejo, y compra hasta 3 nitros por carrera. Puedes cambiar en cualquier momento entre los niveles que tengas.\\n\\nChapa y pintura: cambia el color y monta aler\u00f3n, vinilos y toma de aire. Cada pieza llena tu barra de estilo y aumenta tus puntos de derrape.\\n\\nLas mejoras y las piezas cuentan en el modo carrera y en las carreras r\u00e1pidas.\tAm\u00e9liorations: am\u00e9liorez l'acc\u00e9l\u00e9ration, la vitesse de pointe, les freins et la tenue de route, et achetez jusqu'\u00e0 3 nitros par course. Vous pouvez changer \u00e0 tout moment de niveau parmi ceux achet\u00e9s.\\n\\nCarrosserie: changez de peinture et montez aileron, autocollants et prise d'air. Chaque pi\u00e8ce remplit votre barre de style et augmente vos points de drift.\\n\\nLes am\u00e9liorations et les pi\u00e8ces comptent en carri\u00e8re et en course rapide.\tPotenziamenti: migliora accelerazione, velocit\u00e0 massima, freni e maneggevolezza, e compra fino a 3 nitro per gara. Puoi passare in ogni momento da un livello acquistato all'altro.\\n\\nCarrozzeria: cambia la vernice e monta alettone, adesivi e presa d'aria. Ogni pezzo riempie la barra dello stile e aumenta i punti drift.\\n\\nPotenziamenti e pezzi valgono in carriera e nelle gare veloci.
            Garage\tGarage\tGaraje\tGarage\tGarage
            English\tEnglish\tEnglish\tEnglish\tEnglish
            Deutsch\tDeutsch\tDeutsch\tDeutsch\tDeutsch
            Espa\u00f1ol\tEspa\u00f1ol\tEspa\u00f1ol\tEspa\u00f1ol\tEspa\u00f1ol
            Fran\u00e7ais\tFran\u00e7ais\tFran\u00e7ais\tFran\u00e7ais\tFran\u00e7ais
            Italiano\tItaliano\tItaliano\tItaliano\tItaliano
            Language\tSprache\tIdioma\tLangue\tLingua
            Arcade\tArcade\tArcade\tArcade\tArcade
            Survival\t\u00dcberleben\tSupervivencia\tSurvie\tSopravvivenza
            Best Lap\tBeste Runde\tMejor vuelta\tMeilleur tour\tGiro veloce
            Elimination\tAusscheidungsrennen\tEliminaci\u00f3n\t\u00c9limination\tEliminazione
            Records\tRekorde\tR\u00e9cords\tRecords\tRecord
            Delete all records for this track?\tAlle Rekorde dieser Strecke l\u00f6schen?\t\u00bfBorrar todos los r\u00e9cords de este circuito?\tEffacer tous les records de ce circuit?\tCancellare tutti i record di questo circuito?
            Your points drain away all the time. Keep drifting to stay in the game, and survive as long as you can!\tDeine Punkte schwinden st\u00e4ndig. Drifte weiter, um im Spiel zu bleiben, und halte so lange durch wie m\u00f6glich!\tTus puntos se agotan sin parar. Sigue derrapando para seguir en juego y aguanta todo lo que puedas.\tVos points s'\u00e9puisent sans cesse. Continuez \u00e0 drifter pour rester en jeu et tenez le plus longtemps possible!\tI tuoi punti calano di continuo. Continua a fare drift per restare in gioco e resisti il pi\u00f9 a lungo possibile!
            Three laps against three rivals. The last car is knocked out after each lap. Finish first to win!\tDrei Runden gegen drei Rivalen. Nach jeder Runde scheidet der Letzte aus. Werde Erster, um zu gewinnen!\tTres vueltas contra tres rivales. El \u00faltimo queda eliminado en cada vuelta. \u00a1Llega primero para ganar!\tTrois tours contre trois rivaux. Le dernier est \u00e9limin\u00e9 \u00e0 chaque tour. Finissez premier pour gagner!\tTre giri contro tre rivali. A ogni giro l'ultimo viene eliminato. Arriva primo per vincere!
            Three laps on your own. Set your fastest lap and beat the track record!\tDrei Runden allein auf der Strecke. Fahr deine schnellste Runde und knack den Streckenrekord!\tTres vueltas en solitario. Marca tu vuelta m\u00e1s r\u00e1pida y bate el r\u00e9cord del circuito.\tTrois tours en solo. Signez votre meilleur tour et battez le record du circuit!\tTre giri da solo. Segna il tuo giro pi\u00f9 veloce e batti il record della pista!
            Reset\tL\u00f6schen\tBorrar\tEffacer\tCancella
            Welcome!\tWillkommen!\t\u00a1Bienvenido!\tBienvenue!\tBenvenuto!
            Play Online\tOnline spielen\tJugar en l\u00ednea\tJouer en ligne\tGioca online
            Play Offline\tOffline spielen\tJugar sin conexi\u00f3n\tJouer hors ligne\tGioca offline
            Send\tSenden\tEnviar\tEnvoyer\tInvia
            Delete\tL\u00f6schen\tBorrar\tEffacer\tCancella
            Nickname\tSpitzname\tApodo\tPseudo\tNickname
            Code\tCode\tC\u00f3digo\tCode\tCodice
            Players\tSpieler\tJugadores\tJoueurs\tGiocatori
            Rank\tRang\tPosici\u00f3n\tRang\tPosizione
            Score\tPunkte\tPuntos\tScore\tPunteggio
            Online\tOnline\tEn l\u00ednea\tEn ligne\tOnline
            Connection\tVerbindung\tConexi\u00f3n\tConnexion\tConnessione
            Connecting to the server. Please wait...\tVerbindung zum Server wird hergestellt. Bitte warten...\tConectando con el servidor. Espera, por favor...\tConnexion au serveur en cours. Veuillez patienter...\tConnessione al server in corso. Attendere prego...
            Could not connect to the server. Check your connection and retry, or play offline.\tKeine Verbindung zum Server m\u00f6glich. Pr\u00fcfe deine Verbindung und versuche es erneut oder spiele offline.\tNo se pudo conectar con el servidor. Comprueba tu conexi\u00f3n y reint\u00e9ntalo, o juega sin conexi\u00f3n.\tConnexion au serveur impossible. V\u00e9rifiez votre connexion et r\u00e9essayez, ou jouez hors ligne.\tImpossibile connettersi al server. Controlla la connessione e riprova, oppure gioca offline.
            - Records\t- Rekorde\t- R\u00e9cords\t- Records\t- Record
            Race Over\tRennen vorbei\tFin de la carrera\tCourse termin\u00e9e\tGara finita
            New Record!\tNeuer Rekord!\t\u00a1Nuevo r\u00e9cord!\tNouveau record!\tNuovo record!
            This nickname is already taken. Please choose another one.\tDieser Spitzname ist schon vergeben. Bitte w\u00e4hle einen anderen.\tEste apodo ya est\u00e1 en uso. Elige otro, por favor.\tCe pseudo est d\u00e9j\u00e0 pris. Veuillez en choisir un autre.\tQuesto nickname \u00e8 gi\u00e0 in uso. Scegline un altro.
            Please enter a valid nickname: 3 to 15 letters, digits or _.\tBitte gib einen g\u00fcltigen Spitznamen ein: 3 bis 15 Buchstaben, Ziffern oder _.\tIntroduce un apodo v\u00e1lido: de 3 a 15 letras, n\u00fameros o _.\tVeuillez saisir un pseudo valide: 3 \u00e0 15 lettres, chiffres ou _.\tInserisci un nickname valido: da 3 a 15 lettere, cifre o _.
            Please enter a valid secret code: 4 to 10 digits.\tBitte gib einen g\u00fcltigen Geheimcode ein: 4 bis 10 Ziffern.\tIntroduce un c\u00f3digo secreto v\u00e1lido: de 4 a 10 cifras.\tVeuillez saisir un code secret valide: 4 \u00e0 10 chiffres.\tInserisci un codice segreto valido: da 4 a 10 cifre.
            A nickname is already registered for this phone.\tF\u00fcr dieses Handy ist bereits ein Spitzname registriert.\tEste tel\u00e9fono ya tiene un apodo registrado.\tUn pseudo est d\u00e9j\u00e0 enregistr\u00e9 pour ce t\u00e9l\u00e9phone.\tSu questo telefono \u00e8 gi\u00e0 registrato un nickname.
            Registration failed. Please try again later.\tRegistrierung fehlgeschlagen. Bitte versuche es sp\u00e4ter noch einmal.\tNo se pudo completar el registro. Int\u00e9ntalo m\u00e1s tarde.\tL'inscription a \u00e9chou\u00e9. Veuillez r\u00e9essayer plus tard.\tRegistrazione non riuscita. Riprova pi\u00f9 tardi.
            Registration complete. Welcome to the community!\tRegistrierung abgeschlossen. Willkommen in der Community!\tRegistro completado. \u00a1Bienvenido a la comunidad!\tInscription termin\u00e9e. Bienvenue dans la communaut\u00e9!\tRegistrazione completata. Benvenuto nella community!
            Thank you! Your recommendation has been sent.\tDanke! Deine Empfehlung wurde gesendet.\t\u00a1Gracias! Tu recomendaci\u00f3n se ha enviado.\tMerci! Votre recommandation a \u00e9t\u00e9 envoy\u00e9e.\tGrazie! Il tuo consiglio \u00e8 stato inviato.
            Your recommendation could not be sent. Please try again later.\tDeine Empfehlung konnte nicht gesendet werden. Bitte versuche es sp\u00e4ter noch einmal.\tNo se pudo enviar tu recomendaci\u00f3n. Int\u00e9ntalo m\u00e1s tarde.\tVotre recommandation n'a pas pu \u00eatre envoy\u00e9e. Veuillez r\u00e9essayer plus tard.\tImpossibile inviare il consiglio. Riprova pi\u00f9 tardi.
            Thank you for rating this game!\tDanke f\u00fcr deine Bewertung!\t\u00a1Gracias por valorar el juego!\tMerci d'avoir not\u00e9 ce jeu!\tGrazie per aver votato il gioco!
            Your rating could not be sent. Please try again later.\tDeine Bewertung konnte nicht gesendet werden. Bitte versuche es sp\u00e4ter noch einmal.\tNo se pudo enviar tu valoraci\u00f3n. Int\u00e9ntalo m\u00e1s tarde.\tVotre note n'a pas pu \u00eatre envoy\u00e9e. Veuillez r\u00e9essayer plus tard.\tImpossibile inviare il voto. Riprova pi\u00f9 tardi.
            Time\tZeit\tTiempo\tTemps\tTempo
            Longest survival\tL\u00e4ngstes \u00dcberleben\tMejor supervivencia\tMeilleure survie\tMiglior sopravvivenza
            Fastest lap\tSchnellste Runde\tVuelta m\u00e1s r\u00e1pida\tTour le plus rapide\tGiro pi\u00f9 veloce
            Best lap\tBeste Runde\tMejor vuelta\tMeilleur tour\tGiro migliore
            Survival time\t\u00dcberlebenszeit\tTiempo de supervivencia\tTemps de survie\tTempo di sopravvivenza
            Body Shop\tStyling\tChapa y pintura\tCarrosserie\tCarrozzeria
            Upgrades\tTuning\tMejoras\tAm\u00e9liorations\tPotenziamenti
            Parts\tTeile\tPiezas\tPi\u00e8ces\tPezzi
            The leaderboard could not be loaded. Please try again later.\tDie Bestenliste konnte nicht geladen werden. Bitte versuche es sp\u00e4ter noch einmal.\tNo se pudo cargar la clasificaci\u00f3n. Int\u00e9ntalo m\u00e1s tarde.\tLe classement n'a pas pu \u00eatre charg\u00e9. Veuillez r\u00e9essayer plus tard.\tImpossibile caricare la classifica. Riprova pi\u00f9 tardi.
            Top 10\tTop 10\tTop 10\tTop 10\tTop 10
            Name\tName\tNombre\tNom\tNome
            Score\tPunkte\tPuntos\tScore\tPunti
            No scores yet.\tNoch keine Punktest\u00e4nde.\tA\u00fan no hay puntuaciones.\tAucun score pour l'instant.\tAncora nessun punteggio.
            You finished first!\tDu bist Erster geworden!\t\u00a1Has llegado primero!\tVous avez fini premier!\tSei arrivato primo!
            Rank\tPlatz\tPosici\u00f3n\tRang\tPosizione
            Score Upload\tPunkte senden\tEnv\u00edo de puntos\tEnvoi du score\tInvio punteggio
            Your score has been sent.\tDeine Punkte wurden gesendet.\tTu puntuaci\u00f3n se ha enviado.\tVotre score a \u00e9t\u00e9 envoy\u00e9.\tIl tuo punteggio \u00e8 stato inviato.
            Your score could not be sent. Choose Retry to try again.\tDeine Punkte konnten nicht gesendet werden. W\u00e4hle Wiederholen f\u00fcr einen neuen Versuch.\tNo se pudo enviar tu puntuaci\u00f3n. Elige Reintentar para volver a intentarlo.\tVotre score n'a pas pu \u00eatre envoy\u00e9. Choisissez R\u00e9essayer pour une nouvelle tentative.\tImpossibile inviare il punteggio. Scegli Riprova per ritentare.
            You are not ranked yet.\tDu bist noch nicht platziert.\tA\u00fan no est\u00e1s clasificado.\tVous n'\u00eates pas encore class\u00e9.\tNon sei ancora in classifica.
            Paint\tLackierung\tPintura\tPeinture\tVernice
            Decals\tAufkleber\tVinilos\tAutocollants\tAdesivi
            Wheels\tFelgen\tLlantas\tJantes\tCerchi
            Spoiler\tSpoiler\tAler\u00f3n\tAileron\tAlettone
            Air Scoop\tLufthutze\tToma de aire\tPrise d'air\tPresa d'aria
            The Wharf\tHafenkai\tEmbarcadero\tEmbarcad\u00e8re\tBanchina
            Do you want to buy this item?\tM\u00f6chtest du diesen Artikel kaufen?\t\u00bfQuieres comprar este art\u00edculo?\tVoulez-vous acheter cet article?\tVuoi acquistare questo articolo?
            Outstanding!\t\u00dcberragend!\t\u00a1Impresionante!\tExceptionnel!\tEccezionale!
            Excellent\tAusgezeichnet\tExcelente\tExcellent\tEccellente
            Great\tGro\u00dfartig\tGenial\tG\u00e9nial\tFantastico
            Very good\tSehr gut\tMuy bueno\tTr\u00e8s bien\tMolto bello
            Good\tGut\tBueno\tBien\tBello
            Average\tMittelm\u00e4\u00dfig\tNormal\tMoyen\tNella media
            Below average\tGeht so\tMejorable\tD\u00e9cevant\tMediocre
            Poor\tSchwach\tFlojo\tFaible\tScarso
            Bad\tSchlecht\tMalo\tMauvais\tBrutto
            Terrible\tFurchtbar\tP\u00e9simo\tNul\tPessimo
            Please wait...\tBitte warten...\tEspera, por favor...\tVeuillez patienter...\tAttendere prego...
            Remove\tEntfernen\tQuitar\tRetirer\tRimuovi
            Apply\t\u00dcbernehmen\tAplicar\tAppliquer\tApplica
            Fitted\tEingebaut\tInstalado\tInstall\u00e9\tInstallato
            Dragon Pass\tDrachenpass\tPaso del Drag\u00f3n\tCol du Dragon\tPasso del Drago
            Mountain Road\tBergstra\u00dfe\tCarretera de monta\u00f1a\tRoute de montagne\tStrada di montagna
            Welcome! These tips teach you the basics of driving and drifting.\tWillkommen! Diese Tipps zeigen dir die Grundlagen von Fahren und Driften.\t\u00a1Bienvenido! Estos consejos te ense\u00f1an lo b\u00e1sico para conducir y derrapar.\tBienvenue! Ces conseils vous apprennent les bases de la conduite et du drift.\tBenvenuto! Questi consigli ti insegnano le basi della guida e del drift.
            Well done, you know the basics! Keep practising as long as you like. Press Tips to read these tips again, or pause to leave the track.\tGut gemacht, du kennst jetzt die Grundlagen! \u00dcbe, so lange du willst. Dr\u00fcck Tipps, um diese Tipps erneut zu lesen, oder Pause, um die Strecke zu verlassen.\t\u00a1Bien hecho, ya dominas lo b\u00e1sico! Practica todo lo que quieras. Pulsa Consejos para volver a leer estos consejos, o pon pausa para salir del circuito.\tBravo, vous connaissez les bases! Entra\u00eenez-vous autant que vous voulez. Appuyez sur Conseils pour relire ces conseils, ou mettez en pause pour quitter le circuit.\tBen fatto, ora conosci le basi! Allenati quanto vuoi. Premi Consigli per rileggere questi consigli, oppure metti in pausa per lasciare la pista.
            UP or 2: accelerate\\nDOWN or 8: brake\\nLEFT/RIGHT or 4/6: steer\\nSELECT or 5: nitro\\n\\nThe soft keys pause the race and, in practice, show tips.\tOBEN oder 2: Gas geben\\nUNTEN oder 8: bremsen\\nLINKS/RECHTS oder 4/6: lenken\\nAUSWAHL oder 5: Nitro\\n\\nMit den Softkeys pausierst du das Rennen und rufst im Training Tipps auf.\tARRIBA o 2: acelerar\\nABAJO o 8: frenar\\nIZQUIERDA/DERECHA o 4/6: girar\\nSELECCI\u00d3N o 5: nitro\\n\\nCon las teclas de funci\u00f3n pausas la carrera y, en el entrenamiento, ves consejos.\tHAUT ou 2: acc\u00e9l\u00e9rer\\nBAS ou 8: freiner\\nGAUCHE/DROITE ou 4/6: tourner\\nS\u00c9LECTION ou 5: nitro\\n\\nLes touches \u00e9cran mettent la course en pause et, \u00e0 l'entra\u00eenement, affichent des conseils.\tSU o 2: accelera\\nGI\u00d9 o 8: frena\\nSINISTRA/DESTRA o 4/6: sterza\\nSELEZIONE o 5: nitro\\n\\nI tasti funzione mettono in pausa la gara e, in allenamento, mostrano i consigli.
            More Games\tMehr Spiele\tM\u00e1s juegos\tPlus de jeux\tAltri giochi
            Your score has been sent. Keep drifting to reach the top 10!\tDeine Punkte wurden gesendet. Drifte weiter, um in die Top 10 zu kommen!\tTu puntuaci\u00f3n se ha enviado. \u00a1Sigue derrapando para entrar en el top 10!\tVotre score a \u00e9t\u00e9 envoy\u00e9. Continuez \u00e0 drifter pour entrer dans le top 10!\tIl tuo punteggio \u00e8 stato inviato. Continua a fare drift per entrare nella top 10!
            You are in the top 10!\tDu bist in den Top 10!\t\u00a1Est\u00e1s en el top 10!\tVous \u00eates dans le top 10!\tSei nella top 10!
            Previous record:\tAlter Rekord:\tR\u00e9cord anterior:\tAncien record:\tRecord precedente:
            Community\tCommunity\tComunidad\tCommunaut\u00e9\tCommunity
            Your rating:\tDeine Bewertung:\tTu valoraci\u00f3n:\tVotre note:\tIl tuo voto:
            Thank you for voting!\tDanke f\u00fcr deine Stimme!\t\u00a1Gracias por votar!\tMerci d'avoir vot\u00e9!\tGrazie per il voto!
            Done\tFertig\tHecho\tTermin\u00e9\tFatto
            Change Rating\tBewertung \u00e4ndern\tCambiar valoraci\u00f3n\tModifier la note\tCambia voto
            Select\tW\u00e4hlen\tElegir\tChoisir\tScegli
            Rate\tBewerten\tValorar\tNoter\tVota
            Send\tSenden\tEnviar\tEnvoyer\tInvia
            Thank you!\tDanke!\t\u00a1Gracias!\tMerci!\tGrazie!
            Recommend Game\tSpiel empfehlen\tRecomendar juego\tRecommander le jeu\tConsiglia il gioco
            Leaderboard\tBestenliste\tClasificaci\u00f3n\tClassement\tClassifica
            Rate Game\tSpiel bewerten\tValorar juego\tNoter le jeu\tVota il gioco
            New Player\tNeuer Spieler\tNuevo jugador\tNouveau joueur\tNuovo giocatore
            Secret code (4-10 digits)\tGeheimcode (4-10 Ziffern)\tC\u00f3digo secreto (4-10 cifras)\tCode secret (4 \u00e0 10 chiffres)\tCodice segreto (4-10 cifre)
            Sign Up\tRegistrierung\tRegistro\tInscription\tRegistrazione
            Nickname (3-15 characters)\tSpitzname (3-15 Zeichen)\tApodo (3-15 caracteres)\tPseudo (3 \u00e0 15 caract\u00e8res)\tNickname (3-15 caratteri)
            Cancel\tAbbrechen\tCancelar\tAnnuler\tAnnulla""";
}
