/*
 * Parses JPEG header segments for the sequential Huffman case into an ImageDecoder: Huffman and
 * quantization tables, APP0 and APP14 headers, the frame header, scan headers, marker search and
 * segment skipping. The table, APP and skip readers are static. readSof, readSos and readMarker
 * use instance fields. readSof sets frameSeen, which readSos requires and which makes a second SOF
 * fail. readMarker leaves the marker code in decoder.currentMarker, and readApp relies on it to
 * choose between APP0 and APP14.
 */
package unnamed;

/**
 * Parses JPEG marker segments from decoder.input starting at decoder.inputPos. Each read method first
 * consumes a two-byte big-endian length, and that length counts its own two bytes. Reading past
 * the array end raises ArrayIndexOutOfBoundsException.
 */
final class MarkerParser {

    /**
     * Bytes passed over while searching for a marker.
     */
    int skipCount = 0;
    /**
     * Set by readSof. readSos refuses to run before it is set.
     */
    boolean frameSeen = false;
    boolean soiSeen = false;
    /**
     * Reset to 0 by each readSos.
     */
    int restartIndex;

    /**
     * Reads one DHT segment, which may hold several tables. Each table needs a class/index byte
     * plus 16 code-length counts, so fewer than 17 bytes left ends the loop. decoder.inputPos is
     * written back only on success.
     */
    static boolean readDht(final ImageDecoder decoder) {

        final byte[] input = decoder.input;
        int pos = decoder.inputPos;

        int length;
        int total;

        length = (input[pos++] & 0xFF) << 8;
        length = length + (input[pos++] & 0xFF);
        // The length counts its own two bytes, so only table bytes remain.
        length = length - 2;

        HuffmanTable table;

        short index;

        final HuffmanTable[] acTables = decoder.acTables;
        final HuffmanTable[] dcTables = decoder.dcTables;

        // Fewer than 17 bytes cannot hold a table header, so the loop ends and any remainder is
        // rejected below.
        while (length > 16) {

            // Bit 0x10 marks an AC table, whose low bits give the slot: 0x11 selects AC slot 1.
            // 0x21 lacks the bit and is rejected as DC index 33.
            if (((index = (short) (input[pos++] & 0xFF)) & 0x10) == 0) {

                if (index < 0 || index >= 0x04 || index >= dcTables.length) {
                    throw new IllegalArgumentException("dht index");
                }

                if (dcTables[index] == null) {
                    dcTables[index] = new HuffmanTable();
                }

                table = dcTables[index];

            } else {

                index -= 16;

                if (index < 0 || index >= 0x04 || index >= acTables.length) {
                    throw new IllegalArgumentException("dht index");
                }

                if (acTables[index] == null) {
                    acTables[index] = new HuffmanTable();
                }

                table = acTables[index];

            }

            final short[] bitCounts = table.bitCounts;
            final short[] symbols = table.symbols;

            // bitCounts[i] is the number of codes i bits long, for i from 1 to 16. Slot 0 is
            // zeroed.
            bitCounts[0] = 0;
            total = 0;

            int i;
            for (i = 1; i <= 16; i++) {
                bitCounts[i] = (short) (input[pos++] & 0xFF);
                total += bitCounts[i];
            }

            length = length - 17;

            // The counts may not promise more symbols than the 256-entry array or the bytes left
            // in the segment.
            if (total > 256 || total > length) {
                throw new IllegalArgumentException("Bad Huffman table");
            }

            for (i = 0; i < total; i++) {
                symbols[i] = (short) (input[pos++] & 0xFF);
            }

            // Zeroes the unused symbol entries so no values remain from an earlier table in the
            // same slot.
            while (i < 256) {
                symbols[i++] = 0;
            }

            length = length - total;

        }

        // Only an exact fit passes, so 1 to 16 trailing bytes fail here.
        if (length != 0) {
            throw new IllegalArgumentException("Bad length");
        }

        decoder.inputPos = pos;

        return true;

    }

    /**
     * Advances decoder.inputPos directly, so a failure leaves pos part-way through the segment.
     */
    static boolean readDqt(final ImageDecoder decoder) {

        int length;

        length = (decoder.input[decoder.inputPos++] & 0xFF) << 8;
        length = length + (decoder.input[decoder.inputPos++] & 0xFF);
        length = length - 2;

        while (length > 0) {

            short index;

            index = (short) (decoder.input[decoder.inputPos++] & 0xFF);

            final int prec;
            // The high nibble is the precision: 0 means one byte per entry, and any other value
            // means two bytes, big-endian.
            prec = index >> 4;

            index = (short) (index & 0x0F);

            // The low nibble picks one of four tables, and values 4 to 15 are rejected.
            if (index >= 0x04) {
                throw new IllegalArgumentException("DQT index=" + index);
            }

            final int[] qt = decoder.quantTables[index];

            for (int i = 0; i < 64; i++) {

                int value;

                if (prec == 0) {
                    value = decoder.input[decoder.inputPos++] & 0xFF;
                } else {
                    value = ((decoder.input[decoder.inputPos++] & 0xFF) << 8);
                    value = value + (decoder.input[decoder.inputPos++] & 0xFF);
                }

                // The i-th value read is stored at ZigZag.ORDER[i].
                qt[ZigZag.ORDER[i]] = value;

            }

            // An 8-bit table uses 65 bytes (index byte plus 64 entries) and a 16-bit table uses
            // 129. A length field of 67 holds exactly one 8-bit table.
            length = length - 65;

            if (prec != 0) {
                length = length - 64;
            }

        }

        if (length != 0) {
            throw new IllegalArgumentException("Bad length");
        }

        return true;

    }

    static boolean readApp(final ImageDecoder decoder) {

        final short[] header = new short[14];

        int length;

        length = (decoder.input[decoder.inputPos++] & 0xFF) << 8;
        length = length + (decoder.input[decoder.inputPos++] & 0xFF);
        length = length - 2;

        int readCount;

        // readCount is the payload length capped at 14, or 0 when the length field is 2 or less.
        if (length >= 14) {
            readCount = 14;
        } else if (length > 0) {
            readCount = length;
        } else {
            readCount = 0;
        }

        for (int i = 0; i < readCount; i++) {
            header[i] = (short) (decoder.input[decoder.inputPos++] & 0xFF);
        }

        length = length - readCount;

        switch (decoder.currentMarker) {

        // APP14 needs 12 bytes beginning with Adobe. After the five matches readCount is 5, so the
        // transform comes from header[11].
        case 0xee:

            if (readCount >= 12) {

                readCount = 0;

                if (header[readCount++] == 'A' && header[readCount++] == 'd' && header[readCount++] == 'o'
                        && header[readCount++] == 'b' && header[readCount++] == 'e') {

                    final short transform;

                    transform = header[readCount + 6];

                    decoder.hasAdobeMarker = true;
                    decoder.adobeTransform = transform;

                }

            }

            break;

        // APP0 counts only with a full 14-byte header beginning with JFIF and a zero byte.
        case 0xe0:

            if (readCount >= 14) {

                readCount = 0;

                if (header[readCount++] == 'J' && header[readCount++] == 'F' && header[readCount++] == 'I'
                        && header[readCount++] == 'F' && header[readCount] == '\0') {
                    decoder.jfifFound = true;
                }

            }

            break;

        // Any currentMarker other than these two codes is rejected.
        default:
            throw new IllegalArgumentException("Unknown marker: " + decoder.currentMarker);
        }

        // A skip that reaches input.length or beyond throws, so a segment ending exactly at the
        // array end also fails.
        if (length > 0) {

            decoder.inputPos = decoder.inputPos + length;

            if (decoder.inputPos >= decoder.input.length) {
                throw new IllegalArgumentException("skipped beyong the end of the input buffer");
            }

        }

        return true;

    }

    final boolean readSof(final ImageDecoder decoder, final boolean isProgressive, final boolean arithCode) {

        if (isProgressive) {
            throw new IllegalArgumentException("Progressive mode not supported");
        }

        if (arithCode) {
            throw new IllegalArgumentException("Arith code not supported");
        }

        final byte[] input = decoder.input;

        int length;

        // Here the length keeps its own two bytes. Subtracting 8 below removes them together with
        // the precision, height, width and count bytes.
        length = (input[decoder.inputPos++] & 0xFF) << 8;
        length = length + (input[decoder.inputPos++] & 0xFF);

        short precision;

        precision = (short) (input[decoder.inputPos++] & 0xFF);

        if (precision != 8) {
            throw new IllegalArgumentException("Bad precision");
        }

        decoder.frameHeight = (input[decoder.inputPos++] & 0xFF) << 8;
        decoder.frameHeight += (input[decoder.inputPos++] & 0xFF);
        decoder.frameWidth = (input[decoder.inputPos++] & 0xFF) << 8;
        decoder.frameWidth += (input[decoder.inputPos++] & 0xFF);

        short componentCount;

        componentCount = (short) (input[decoder.inputPos++] & 0xFF);

        if (componentCount != 3) {
            throw new IllegalArgumentException("Unsupported number of color components in input");
        }

        // For three components the remainder must be 9 bytes, so the length field must be 17.
        length = length - 8;

        // This is checked after the header is read, so a duplicate has already advanced inputPos
        // by eight bytes.
        if (frameSeen) {
            throw new IllegalArgumentException("Duplicate SOF");
        }

        if (decoder.frameHeight <= 0 || decoder.frameWidth <= 0) {
            throw new IllegalArgumentException("Invalid dimensions");
        }

        short componentId;
        short sampling;
        short factor;

        if (length != componentCount * 3) {
            throw new IllegalArgumentException("Bad length");
        }

        final FrameComponent[] compList = decoder.components;

        for (int i = 0; i < componentCount; i++) {

            if (compList[i] == null) {
                compList[i] = new FrameComponent();
            }

            // Components are indexed by position, 0 to 2. The identifier byte from the stream goes
            // to componentId, which readSos matches against.
            compList[i].componentIndex = i;

            componentId = (short) (input[decoder.inputPos++] & 0xFF);
            compList[i].componentId = componentId;

            // The high nibble is horizontal sampling and the low nibble vertical: 0x21 gives 2 and
            // 1.
            sampling = (short) (input[decoder.inputPos++] & 0xFF);
            factor = (short) (sampling >> 4 & 0x0F);
            compList[i].hSampling = factor;

            factor = (short) (sampling & 0x0F);
            compList[i].vSampling = factor;

            compList[i].quantTableSlot = input[decoder.inputPos++] & 0xFF;

        }

        frameSeen = true;

        return true;

    }

    final boolean readSos(final ImageDecoder decoder) {

        if (!frameSeen) {
            throw new IllegalArgumentException("SOS before SOF");
        }

        short componentId;

        final byte[] input = decoder.input;

        int length;

        length = (input[decoder.inputPos++] & 0xFF) << 8;
        length = length + (input[decoder.inputPos++] & 0xFF);

        short componentCount;

        componentCount = (short) (input[decoder.inputPos++] & 0xFF);

        // The length covers 2 length bytes, the count byte, two bytes per component and three
        // trailing bytes, so three components need 12.
        if (length != 6 + 2 * componentCount) {
            throw new IllegalArgumentException("Bad length");
        }

        if (componentCount <= 0 || componentCount > 0x04) {
            throw new IllegalArgumentException("Bad length");
        }

        decoder.componentsInScan = componentCount;
        short ci;
        short tableSelector;

        for (int i = 0; i < componentCount; i++) {

            componentId = (short) (input[decoder.inputPos++] & 0xFF);
            tableSelector = (short) (input[decoder.inputPos++] & 0xFF);

            final FrameComponent[] compList = decoder.components;

            // Searches the three components set by readSof for a matching identifier, and rejects
            // an identifier that none of them has.
            ci = 0;

            while (true) {

                if (ci >= 3) {
                    throw new IllegalArgumentException("Bad component ID");
                }

                if (componentId == compList[ci].componentId) {
                    break;
                }

                ci++;

            }

            decoder.scanComponents[i] = compList[ci];

            // The high nibble picks the DC table slot and the low nibble the AC slot.
            compList[ci].dcTableSlot = tableSelector >> 4 & 0x0F;
            compList[ci].acTableSlot = tableSelector & 0x0F;

        }

        final short firstCoeff;
        firstCoeff = (short) (input[decoder.inputPos++] & 0xFF);

        final short lastCoeff;
        lastCoeff = (short) (input[decoder.inputPos++] & 0xFF);

        short approx;

        approx = (short) (input[decoder.inputPos++] & 0xFF);

        final int approxHigh = approx >> 4 & 0x0F;

        final int approxLow = approx & 0x0F;

        // A scan other than coefficients 0 to 63 with zero approximation only sends a warning
        // through decoder.listener, and parsing continues.
        if (firstCoeff != 0 || lastCoeff != 63 || approxHigh != 0 || approxLow != 0) {
            decoder.listener.sendLevelText((short) 3, (short) 90, "not sequential");
        }

        restartIndex = 0;

        decoder.inputScanNumber++;

        return true;

    }

    /**
     * Scans forward to the next marker and stores the byte after 0xFF in decoder.currentMarker, e.g. 0xD9
     * for FF D9. Bytes skipped on the way are counted in skipCount, which is cleared before
     * returning.
     */
    final boolean readMarker(final ImageDecoder decoder) {

        short marker;

        // For bytes 12 FF 00 FF FF D8, the 12 adds 1 to skipCount, FF 00 adds 2, the second FF is
        // skipped as fill, and D8 becomes the marker.
        while (true) {

            final short value = (short) (decoder.input[decoder.inputPos++] & 0xFF);

            if (value != 0xFF) {
                skipCount++;
                continue;
            }

            // skip fill bytes
            while ((marker = (short) (decoder.input[decoder.inputPos++] & 0xFF)) == 0xFF) {
            }

            if (marker != 0) {
                break;
            }

            // stuffed zero byte, not a marker
            skipCount = skipCount + 2;

        }

        if (skipCount != 0) {
            skipCount = 0;
        }

        decoder.currentMarker = marker;

        return true;

    }

    static boolean skipSegment(final ImageDecoder decoder) {

        int length;

        length = (decoder.input[decoder.inputPos++] & 0xFF) << 8;
        length = length + (decoder.input[decoder.inputPos++] & 0xFF);

        // A length field of 2 is an empty segment and skips nothing.
        length = length - 2;

        if (length > 0) {

            decoder.inputPos = decoder.inputPos + length;

            // As in readApp, landing exactly at input.length also throws.
            if (decoder.inputPos >= decoder.input.length) {
                throw new IllegalArgumentException("skipped beyong the end of the input buffer");
            }

        }

        return true;

    }

}
