/*
 * Tests ImageDecoder on JPEGs that javax.imageio writes from a synthetic gradient picture.
 * Variants cover 4:4:4 sampling, restart intervals and progressive mode, and byte-patched copies
 * should each trigger one fault. Decoding goes through decodeRegion into a Graphics whose pixels
 * start as BACKGROUND, so untouched pixels can be told apart. Results are compared with ImageIO's
 * own decode within a tolerance, and with a full-size decode for windows, masks and scaling. They
 * are also checked across two threads. A dynamic proxy stands in for the ByteStream listener and
 * records each call, so faults are checked by name and arguments.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageDecoderTest {

    /**
     * 37 and 21 are not multiples of 8, so every layout has partly filled blocks at the right and
     * bottom edges. BACKGROUND has alpha 0x12, so a drawn pixel with alpha 0xFF stands apart from
     * one left alone.
     */
    static final int W = 37, H = 21, BACKGROUND = 0x12345678;

    /** A smooth picture, so that nearest-neighbour chroma stays close to javax.imageio's decode. */
    static BufferedImage picture(int type) {
        BufferedImage img = new BufferedImage(W, H, type);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Red rises with x from 0 to 248 and green with y from 0 to 242. Blue falls from
                // 200 to 92 at x = 36, so neighbouring pixels differ only a little.
                img.setRGB(x, y, (x * 255 / W) << 16 | (y * 255 / H) << 8 | 200 - 3 * x);
            }
        }
        return img;
    }

    /** full: 4:4:4 instead of 4:2:0; restart: a DRI interval, 0 for none. */
    static byte[] jpeg(BufferedImage img, boolean full, int restart, boolean progressive) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (progressive) {
            param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        }
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
        String format = "javax_imageio_jpeg_image_1.0";
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
        NodeList specs = root.getElementsByTagName("componentSpec");
        for (int i = 0; full && i < specs.getLength(); i++) {
            ((Element) specs.item(i)).setAttribute("HsamplingFactor", "1");
            ((Element) specs.item(i)).setAttribute("VsamplingFactor", "1");
        }
        // The DRI node goes first in the marker sequence so the writer emits a restart interval of
        // that many MCUs; the dimensions test looks for its FF DD marker.
        if (restart > 0) {
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", Integer.toString(restart));
            Node markers = root.getElementsByTagName("markerSequence").item(0);
            markers.insertBefore(dri, markers.getFirstChild());
        }
        // Changes to the tree take effect through setFromTree before the image is written.
        metadata.setFromTree(format, root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(img, null, metadata), param);
        stream.close();
        return out.toByteArray();
    }

    static byte[] jpeg() throws Exception {
        return jpeg(picture(BufferedImage.TYPE_INT_RGB), false, 0, false);
    }

    /** A listener that records each call as its name and arguments. */
    static ByteStream listener(final List<Object[]> calls) {
        // Each call on the proxy is stored as its method name and argument array; int methods
        // answer 0 and the rest null.
        return (ByteStream) Proxy.newProxyInstance(ByteStream.class.getClassLoader(), new Class<?>[] {ByteStream.class},
                (proxy, method, args) -> {
                    calls.add(new Object[] {method.getName(), args});
                    return method.getReturnType() == int.class ? 0 : null;
                });
    }

    /** Index of the first FF code marker before the scan. */
    static int find(byte[] jpeg, int code) {
        // Stops one short of the end so i + 1 stays in range; a missing marker fails the test with
        // its hex code.
        for (int i = 0; i < jpeg.length - 1; i++) {
            if ((jpeg[i] & 0xFF) == 0xFF && (jpeg[i + 1] & 0xFF) == code) {
                return i;
            }
        }
        throw new AssertionError("no marker " + Integer.toHexString(code));
    }

    static Graphics graphics(int width, int height) {
        Graphics g = new Graphics();
        // Every pixel starts as BACKGROUND, and the stride equals the width, so pixel (x, y) sits
        // at y * width + x.
        g.pixels = new int[width * height];
        Arrays.fill(g.pixels, BACKGROUND);
        g.stride = width;
        return g;
    }

    static int[] decode(ImageDecoder decoder, byte[] jpeg, int scale) {
        // The window is one pixel wider and taller than the scaled picture. At 1000 it is 38 by
        // 22, which is why tests index with stride W + 1. At 2000 it is 75 by 43, and at 500 it is
        // 19 by 11.
        Graphics g = graphics(W * scale / 1000 + 1, H * scale / 1000 + 1);
        // No position, trim or mask; the last argument is the scale in thousandths.
        assertTrue(decoder.decodeRegion(jpeg, 0, 0, 0, 0, 0, 0, false, 0, g, scale));
        return g.pixels;
    }

    static void assertNear(int expected, int actual) {
        // Checks blue, green and red in turn, allowing each to differ by 12, and leaves alpha out.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 12);
        }
    }

    @Test
    public void readDimensionsGivesTheSizeForEachLayout() throws Exception {
        ImageDecoder decoder = new ImageDecoder(listener(new ArrayList<Object[]>()));
        BufferedImage img = picture(BufferedImage.TYPE_INT_RGB);
        byte[] withRestarts = jpeg(img, false, 2, false);
        // find fails the test unless the restart version really holds a DRI marker.
        find(withRestarts, 0xDD);
        for (byte[] jpeg : new byte[][] {jpeg(img, false, 0, false), jpeg(img, true, 0, false), withRestarts}) {
            // Asked twice in a row, each image must give the same size again.
            assertArrayEquals(new int[] {W, H}, decoder.readDimensions(jpeg));
            assertArrayEquals(new int[] {W, H}, decoder.readDimensions(jpeg));
        }
        try {
            // Start of image followed at once by end of image has no frame, so the decoder throws.
            decoder.readDimensions(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Error no image", expected.getMessage());
        }
        // a failed image leaves the decoder ready for the next
        assertArrayEquals(new int[] {W, H}, decoder.readDimensions(withRestarts));
    }

    @Test
    public void everyLayoutDecodesCloseToImageIo() throws Exception {
        BufferedImage img = picture(BufferedImage.TYPE_INT_RGB);
        ImageDecoder decoder = new ImageDecoder(listener(new ArrayList<Object[]>()));
        // A restart interval of 1 places a restart marker after every MCU.
        for (byte[] jpeg : new byte[][] {jpeg(img, false, 0, false), jpeg(img, true, 0, false), jpeg(img, false, 1, false)}) {
            BufferedImage reference = ImageIO.read(new ByteArrayInputStream(jpeg));
            int[] pixels = decode(decoder, jpeg, 1000);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    // Every pixel is drawn opaque, with its colour within assertNear's tolerance
                    // of ImageIO's decode.
                    assertEquals(0xFF, pixels[y * (W + 1) + x] >>> 24);
                    assertNear(reference.getRGB(x, y), pixels[y * (W + 1) + x]);
                }
            }
        }
    }

    @Test
    public void decodeRegionDrawsTheTrimmedPictureIntoTheWindow() throws Exception {
        byte[] jpeg = jpeg();
        ImageDecoder decoder = new ImageDecoder(listener(new ArrayList<Object[]>()));
        int[] whole = decode(decoder, jpeg, 1000);
        Graphics g = graphics(60, 40);
        // window at (5, 7); skip 3 rows, trim 2 at the bottom, draw columns 4 to W - 6
        assertTrue(decoder.decodeRegion(jpeg, 5, 7, 3, 2, 4, 6, false, 0, g, 1000));
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 60; x++) {
                // Window pixel (x, y) shows source row y - 7 + 3 and column x - 5 + 4. For
                // example, (5, 7) must equal whole's pixel at row 3, column 4. Columns reach 30
                // only, since col < W - 6 = 31, and everything outside stays BACKGROUND.
                int row = y - 7 + 3, col = x - 5 + 4;
                boolean inside = row >= 3 && row < H - 2 && col >= 4 && col < W - 6;
                assertEquals(x + "," + y, inside ? whole[row * (W + 1) + col] : BACKGROUND, g.pixels[y * 60 + x]);
            }
        }
        // an AC table selected apart from its DC table is built for the scan
        assertArrayEquals(whole, decode(new ImageDecoder(listener(new ArrayList<Object[]>())), chromaAcTableTwo(jpeg), 1000));
        // decoders on two threads keep their own bit readers
        final boolean[] same = {true, true};
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int index = t;
            threads[t] = new Thread(() -> {
                ImageDecoder own = new ImageDecoder(listener(new ArrayList<Object[]>()));
                for (int i = 0; i < 300; i++) {
                    same[index] &= Arrays.equals(whole, decode(own, jpeg, 1000));
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertTrue(same[0] && same[1]);
    }

    @Test
    public void scaleDrawsTheNearestSourcePixel() throws Exception {
        byte[] jpeg = jpeg();
        ImageDecoder decoder = new ImageDecoder(listener(new ArrayList<Object[]>()));
        int[] whole = decode(decoder, jpeg, 1000);
        int[] twice = decode(decoder, jpeg, 2000);
        for (int y = 0; y < 2 * H; y++) {
            for (int x = 0; x < 2 * W; x++) {
                // At 2000 each source pixel covers a 2 by 2 block, so target (x, y) takes source
                // (x / 2, y / 2).
                assertEquals(x + "," + y, whole[y / 2 * (W + 1) + x / 2], twice[y * (2 * W + 1) + x]);
            }
        }
        int[] half = decode(decoder, jpeg, 500);
        int stride = W / 2 + 1;
        for (int y = 0; y < H / 2; y++) {
            for (int x = 0; x < W / 2; x++) {
                // At 500 target (x, y) takes source (2x, 2y); only the 18 by 10 area that maps
                // inside the picture is compared.
                assertEquals(x + "," + y, whole[2 * y * (W + 1) + 2 * x], half[y * stride + x]);
            }
        }
    }

    @Test
    public void clippingOverwritesKeepsOrBlendsThroughTheMask() throws Exception {
        byte[] picture = jpeg();
        ImageDecoder decoder = new ImageDecoder(listener(new ArrayList<Object[]>()));
        int[] whole = decode(decoder, picture, 1000);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The clip mask follows the JPEG bytes in the same array, and decodeRegion gets its offset
        // as picture.length.
        data.write(picture);
        for (int row = 0; row < H; row++) {
            if (row < 3) {
                // skipped rows keep their mask entries: one run over the whole row
                data.write(new byte[] {64, W});
            } else {
                // Rows from 3 on hold twelve single entries, then a run of 12 and a run of W - 24.
                // The expected values below require these to draw the source, keep the background
                // and blend, in that order.
                for (int col = 0; col < 12; col++) {
                    data.write(63);
                }
                data.write(new byte[] {64, 12, 64 + 32, W - 24});
            }
        }
        byte[] jpeg = data.toByteArray();
        Graphics g = graphics(W, H);
        // Skips 3 rows, with the mask switched on.
        assertTrue(decoder.decodeRegion(jpeg, 0, 0, 3, 0, 0, 0, true, picture.length, g, 1000));
        for (int y = 0; y < H - 3; y++) {
            for (int x = 0; x < W; x++) {
                int source = whole[(y + 3) * (W + 1) + x];
                int expected = source;
                if (x >= 24) {
                    expected = 0xFF000000;
                    for (int shift = 0; shift < 24; shift += 8) {
                        // The blend weights source and background 129 to 127 over 256. A source
                        // byte of 200 over the background's 0x78 gives (25800 + 15240) >> 8 = 160,
                        // with alpha 0xFF.
                        expected |= (129 * (source >> shift & 0xFF) + 127 * (BACKGROUND >> shift & 0xFF) >> 8) << shift;
                    }
                } else if (x >= 12) {
                    expected = BACKGROUND;
                }
                assertEquals(x + "," + y, expected, g.pixels[y * W + x]);
            }
        }
        // Only H - 3 rows are drawn after the skip, so the window's bottom rows stay BACKGROUND.
        assertEquals(BACKGROUND, g.pixels[(H - 3) * W]);
    }

    @Test
    public void faultsReachTheListenerAndDecodeRegionReturnsTrue() throws Exception {
        byte[] good = jpeg();
        // Marker offsets in the good file, used to patch copies into faulty ones.
        int sof = find(good, 0xC0), sos = find(good, 0xDA), app0 = find(good, 0xE0);
        byte[] arithmetic = good.clone();
        // Changing the SOF0 code to C9 marks the frame as arithmetic coded.
        arithmetic[sof + 1] = (byte) 0xC9;
        // The SOF length counts its own two bytes, so marker plus segment span 2 + sofLength
        // bytes; the copy goes just before the scan.
        int sofLength = (good[sof + 2] & 0xFF) << 8 | good[sof + 3] & 0xFF;
        byte[] twoFrames = splice(good, sos, Arrays.copyOfRange(good, sof, sof + 2 + sofLength));
        // Splicing at 2 puts the extra bytes right after the opening SOI.
        byte[] twoSoi = splice(good, 2, new byte[] {(byte) 0xFF, (byte) 0xD8});
        byte[] unknown = splice(good, 2, new byte[] {(byte) 0xFF, 0x02});
        byte[] badTable = good.clone();
        // DHT offset 3 is the low byte of the segment length, so the length no longer matches the
        // table data.
        badTable[find(good, 0xC4) + 3]++;
        // without JFIF the component ids decide the colour space
        byte[] rgb = good.clone();
        // Changing APP0 to APP1 hides the JFIF segment.
        rgb[app0 + 1] = (byte) 0xE1;
        for (int i = 0; i < 3; i++) {
            // Component ids start 10 bytes into SOF, three bytes apart; in SOS they start at
            // offset 5, two bytes apart.
            rgb[sof + 10 + 3 * i] = (byte) "RGB".charAt(i);
        }
        int scanIds = sos + 5;
        for (int i = 0; i < 3; i++) {
            rgb[scanIds + 2 * i] = (byte) "RGB".charAt(i);
        }
        byte[] adobe = good.clone();
        adobe[app0 + 1] = (byte) 0xE1;
        // An APP14 segment of length 14 whose last byte, offset 15 from the marker, holds
        // transform 1.
        adobe = splice(adobe, 2, new byte[] {(byte) 0xFF, (byte) 0xEE, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 1});
        Object[][] cases = {
            {new byte[] {1, 2, 3, 4}, "NO SOI"},
            {jpeg(picture(BufferedImage.TYPE_INT_RGB), false, 0, true), "Progressive mode not supported"},
            {arithmetic, "Arith code not supported"},
            {jpeg(picture(BufferedImage.TYPE_BYTE_GRAY), false, 0, false), "Unsupported number of color components in input"},
            {twoFrames, "Duplicate SOF"},
            {twoSoi, "Duplicate SOI"},
            {unknown, "unknown marker"},
            {badTable, "Bad length"},
            {rgb, "RGB inside the JPEG is not supported"},
            {adobe, "unsupported color space in JPEG"},
        };
        for (Object[] fault : cases) {
            List<Object[]> calls = new ArrayList<Object[]>();
            ImageDecoder decoder = new ImageDecoder(listener(calls));
            // Each bad file still returns true but makes exactly one sendError call. Its first
            // argument is the short 90, and its third is the exception carrying the expected
            // message.
            assertTrue(decoder.decodeRegion((byte[]) fault[0], 0, 0, 0, 0, 0, 0, false, 0, graphics(W, H), 1000));
            assertEquals(1, calls.size());
            Object[] args = (Object[]) calls.get(0)[1];
            assertEquals("sendError", calls.get(0)[0]);
            assertEquals((short) 90, args[0]);
            assertEquals(fault[1], ((Throwable) args[2]).getMessage());
            // the decoder starts over for the next image
            assertEquals(0xFF, decode(decoder, good, 1000)[0] >>> 24);
        }
        // an Adobe transform other than 0 or 1 is only a warning
        adobe[find(adobe, 0xEE) + 15] = 2;
        List<Object[]> calls = new ArrayList<Object[]>();
        assertEquals(0xFF, decode(new ImageDecoder(listener(calls)), adobe, 1000)[0] >>> 24);
        // With transform 2 the image decodes and the only call is one sendLevelTextTimed.
        assertEquals("sendLevelTextTimed", calls.get(0)[0]);
        assertEquals(1, calls.size());
    }

    /** The picture with its chroma AC table stored and selected as table 2 instead of 1. */
    static byte[] chromaAcTableTwo(byte[] jpeg) {
        byte[] out = jpeg.clone();
        // Each segment's length counts its own two bytes, so the next marker sits at at + 2 +
        // length; the walk ends at SOS.
        for (int at = 2, end; (out[at + 1] & 0xFF) != 0xDA; at = end) {
            end = at + 2 + ((out[at + 2] & 0xFF) << 8 | out[at + 3] & 0xFF);
            // each table of a DHT: class and id, 16 counts, then that many symbols
            for (int p = at + 4; (out[at + 1] & 0xFF) == 0xC4 && p < end; ) {
                // Class and id 0x11, AC table 1, becomes 0x12, AC table 2.
                out[p] = out[p] == 0x11 ? 0x12 : out[p];
                int symbols = 0;
                for (int i = 1; i <= 16; i++) {
                    symbols += out[p + i] & 0xFF;
                }
                p += 17 + symbols;
            }
        }
        int sos = find(out, 0xDA);
        // Scan components 2 and 3 get selector 0x12: DC table 1 with AC table 2.
        for (int i = 1; i < 3; i++) {
            out[sos + 6 + 2 * i] = 0x12;
        }
        return out;
    }

    /**
     * Returns a new array with insert placed at index at and the rest of data shifted after it.
     */
    static byte[] splice(byte[] data, int at, byte[] insert) {
        byte[] out = new byte[data.length + insert.length];
        System.arraycopy(data, 0, out, 0, at);
        System.arraycopy(insert, 0, out, at, insert.length);
        System.arraycopy(data, at, out, at + insert.length, data.length - at);
        return out;
    }
}
