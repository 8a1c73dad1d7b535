/*
 * Decodes a JPEG held in a byte array whose frame has exactly three components, all in one
 * interleaved scan, and writes it into an int ARGB pixel buffer after converting YCbCr samples to
 * RGB. The output can be scaled, and can optionally be blended through a run-length coded mask.
 * readDimensions and decodeRegion both enter through beginDecode, which runs the advanceState
 * state machine. That machine calls decodeMarkers, which hands segment bodies to MarkerParser
 * until SOS is reached. decodeRegion then lays out the scan with setupScan, resolveQuantTables and
 * setupBlockBuffers, and repeatedly asks BlockDecoder for a batch of sample rows, handing each
 * batch to renderRows or renderRowsWithMask. Nearly all progress lives in instance fields shared
 * with MarkerParser, ScanDecoder, BlockDecoder and InverseDct, and resetState returns the object
 * to STATE_INIT so the same instance can decode again.
 */
package unnamed;

public final class ImageDecoder {

    /**
     * Number of components every frame must have; it sizes blockData and the per-component arrays,
     * and setupFrame validates exactly this many entries of components.
     */
    private static final int NCOMPS = 3;

    /**
     * Upper bound on components in one scan; it sizes scanComponents and is enforced by setupScan.
     */
    private static final int MAX_COMPS_IN_SCAN = 4;

    /**
     * Largest horizontal or vertical sampling factor that setupFrame accepts for a component.
     */
    private static final int MAX_SAMPLING = 4;

    /**
     * Shift for the 8-sample DCT block width; a sampling factor shifted by it gives the MCU size
     * in pixels, e.g. a maximum factor of 2 gives 16.
     */
    private static final int DCTSIZE_SHIFT = 3;

    /**
     * Coefficients in one 8x8 block, which is the length of each quantization table row.
     */
    private static final int DCTSIZE2 = 64;

    /**
     * Receives the warnings raised during header checks and the Throwable caught by decodeRegion.
     */
    protected final ByteStream listener;

    public ImageDecoder(ByteStream listener) {
        this.listener = listener;
    }

    /*
     * Whether marker segments may still be read for the current image.
     */
    private boolean active = true;

    /**
     * Fills blockData with decoded sample rows, and carries the restart pass count that
     * decodeRegion zeroes before each scan.
     */
    private BlockDecoder blockDecoder = new BlockDecoder();

    /*
     * Describes each color component of the frame
     */
    final FrameComponent[] components = new FrameComponent[NCOMPS];

    /**
     * Components named by the current SOS; setupScan reads it, and setupFrame rejects the frame
     * when it is below NCOMPS.
     */
    int componentsInScan;

    /*
     * Keeps the description of each ordered color component
     * defined in the current scan
     */
    final FrameComponent[] scanComponents =
        new FrameComponent[MAX_COMPS_IN_SCAN];

    /**
     * DC Huffman tables, four slots like the AC set below.
     */
    HuffmanTable[] dcTables = new HuffmanTable[4];

    /*
     * AC Huffman tables
     */
    HuffmanTable[] acTables = new HuffmanTable[4];

    /**
     * Its startScan runs once per decodeRegion, after the scan layout and quantization tables are
     * in place.
     */
    final ScanDecoder scanDecoder = new ScanDecoder();

    /**
     * Set once decodeMarkers sees EOI; from then on decodeMarkers returns 2 immediately until
     * STATE_INIT clears it.
     */
    private boolean endOfImage = false;

    /**
     * Step of the decode state machine; beginDecode accepts only STATE_INIT or STATE_READ_HEADERS,
     * and resetState puts it back to STATE_INIT.
     */
    private int state = STATE_INIT;

    /**
     * Blocks in one interleaved MCU as counted by setupScan; it is capped at 10 to match
     * mcuBlockComp.
     */
    int blocksInMcu;

    /**
     * Per component, first the sample rows that one MCU row needs; after setupBlockBuffers
     * finishes, the divisor that maps an output row to that component's row.
     */
    private int[] rowsPerComp = new int[NCOMPS];

    final InverseDct inverseDct = new InverseDct();

    /**
     * True until the first SOS of an image triggers setupFrame; a second SOS then throws "EOI
     * expected", so only single-scan images are accepted.
     */
    private boolean frameUnfinished = true;

    int mcuRow;

    /**
     * Scans read so far, counted by readSos and compared against outputScanNumber; STATE_INIT
     * zeroes it for every new image.
     */
    int inputScanNumber = 0;

    /*
     * Component index of each block in an MCU
     */
    int[] mcuBlockComp = new int[10];

    /**
     * Parses headers up to SOS, then decodes the whole image row batch by row batch into
     * graphics.pixels starting at (x, y). The first skipRows decoded rows are skipped, and
     * padding plus bottomPadding trim the width and height. With clipping, each pixel is
     * blended through mask data read from jpeg at maskStart. scale is in thousandths. Any
     * failure is reported to listener instead of thrown, and the method always returns true.
     */
    public final boolean decodeRegion(byte[] jpeg, int x,
        int y, int skipRows, int bottomPadding, int startCol, int padding,
        boolean clipping, int maskStart, Graphics graphics, int scale) {

        try {
            // Stored first because renderRows reads it on every batch.
            this.scale = scale;

            // On success this leaves state at STATE_START_SOS, with frame and scan headers parsed.
            beginDecode(jpeg);

            if (state == STATE_START_SOS) {
                if (state != STATE_START_SOS) {
                    throw new IllegalArgumentException("bad state: " + state);
                }

                // Decoding always produces native-size rows; any scaling happens only when rows
                // are copied out.
                outputWidth  = frameWidth;
                outputHeight = frameHeight;

                rowsRemaining = outputHeight;
                pixelsPerRow = outputWidth;

                long scanlen = outputWidth * (1 * 3);
                long scanlen2 = (int)scanlen;
                if (scanlen2 != scanlen) {
                    throw new IllegalArgumentException("width overflow");
                }

                // setupScan must run before resolveQuantTables, which walks scanComponents, and
                // both must finish before ScanDecoder starts the scan.
                blockDecoder.passCount = 0;
                setupScan();
                resolveQuantTables();
                scanDecoder.startScan(this);
                mcuRow = 0;
                blockDecoder.updatePassCount(this);

                // Disables marker reading, so decodeMarkers returns 0 until reset() re-enables it.
                active = false;
                state = STATE_START_SOS_PLUS;
            }

            if (state == STATE_START_SOS_PLUS) {
                outputScanNumber = inputScanNumber;
            }
            else if (state != STATE_START_DECODE) {
                throw new IllegalArgumentException("bad state:" + state);
            }

            if (state != STATE_START_DECODE) {
                // The quantization tables are scaled once per decode, just before the first rows
                // are produced.
                InverseDct.scaleQuantTables(this);
                mcuRowsDecoded = 0;
                rowsDecoded = 0;
                state = STATE_START_DECODE;
            }
            state = STATE_DECODING;

            // Sizes or reuses the per-component row buffers and turns their sizes into the
            // divisors used while rendering.
            setupBlockBuffers();

            paddingPixels = padding;
            maskPos = maskStart;

            outPixels = graphics.pixels;
            outX = x;
            outY = y;
            outStride = graphics.stride;
            // Index of the first destination pixel; e.g. stride 640, x 10, y 5 gives 5*640+10 =
            // 3210.
            outOffset = y * outStride + x;

            int width = outputWidth - padding;
            int height = outputHeight - bottomPadding;

            this.startCol = startCol;
            // Rows counted in pendingSkip are decoded but not drawn; progressRow starts at the
            // same count so the scaling phase lines up with the real source row.
            pendingSkip = skipRows;
            pixelsPerRow = width;
            rowsRemaining = height;
            progressRow = skipRows;

            // Each pass decodes one MCU row of samples, rowsPerMcu pixel rows, until all
            // outputHeight rows have been produced.
            while (rowsDecoded < outputHeight) {
                if (state != STATE_DECODING) {
                    throw new IllegalArgumentException("bad state: " + state);
                }

                int count;
                if (rowsDecoded >= outputHeight) {
                    listener.sendLevelText((short) 3, (short) 90, "too much data");
                    count = 0;
                }
                else {
                    // Pixel rows per MCU row; e.g. a maximum vertical factor of 2 with 8-sample
                    // blocks gives 16 rows, which the largest row buffer must be able to hold.
                    rowsPerMcu = maxVertSampling * blockSize;
                    if (maxRows < rowsPerMcu) {
                        throw new IllegalArgumentException("buffer size");
                    }

                    // A zero result yields a count of 0, which leaves both render methods'
                    // counters unchanged.
                    if (blockDecoder.decodeBlocks(this, blockData) == 0) {
                        count = 0;
                    }
                    else {
                        rowsDecoded += rowsPerMcu;
                        count = rowsPerMcu;
                    }
                }

                if (clipping) {
                    renderRowsWithMask(count);
                    continue;
                }
                renderRows(count);
            }

        } catch (Throwable t) {
            // Every failure, parsing included, lands here, and the state is still reset below.
            listener.sendError((short) 90, "JPEG decoder failed", t);
        }

        // Clears input, output and mask cursors so the next call starts from STATE_INIT.
        resetState();
        return true;
    }

    /**
     * Parses headers up to SOS and returns {width, height}; it returns null when marker reading is
     * disabled, and throws when the data reaches EOI without a scan.
     */
    public final int[] readDimensions(byte[] jpeg) {
        int result;
        try {
            result = beginDecode(jpeg);
        } catch (RuntimeException e) {
            // Back to STATE_INIT, so the next image is not read with this one's markers and flags.
            resetState();
            throw e;
        }
        if (result != 1) {
            return null;
        }
        int[] dims = {frameWidth, frameHeight};
        // Zeroed so a later call cannot report this image's size.
        this.frameWidth = 0;
        this.frameHeight = 0;

        resetState();
        return dims;
    }


    /*
     * Reads marker segments until a scan or the end of the image is
     * reached. Returns 1 on SOS, 2 on EOI and 0 while reading is disabled.
     */
    private int decodeMarkers() {

        // Once decodeRegion has disabled reading, no bytes are consumed and 0 is returned.
        if (active) {
            if (endOfImage) {
                return 2;
            }

            MarkerParser parser = markerParser;

            while (true) {

                // Zero means no marker is pending; before SOI has been handled, the first two
                // input bytes are read directly and must be FF D8.
                if (currentMarker == 0) {
                    if (parser.soiSeen) {
                        parser.readMarker(this);
                    }
                    else {
                        short first = (short) (0xFF & input[inputPos++]);
                        short second = (short) (0xFF & input[inputPos++]);

                        if (first != 0xFF || second != 0xD8) {
                            throw new IllegalArgumentException("NO SOI");
                        }

                        // Setting D8 here routes the switch below into the SOI case, which marks
                        // SOI as seen.
                        currentMarker = second;
                    }
                }

                // Cases that leave this block through "break segment" fall to currentMarker = 0,
                // and the loop reads the next marker. Only EOI and SOS leave the switch with a
                // result and return from the method.
                segment: {
                    int result;

                    switch (currentMarker) {

                    case 0x01: // TEM
                    case 0xD0: // RST0 - RST7, no parameters
                    case 0xD1:
                    case 0xD2:
                    case 0xD3:
                    case 0xD4:
                    case 0xD5:
                    case 0xD6:
                    case 0xD7:
                        break segment;

                    case 0xC0: // SOF0
                    case 0xC1: // SOF1
                        // The second flag is set for the progressive SOF2 and SOF10; the third is
                        // set for the arithmetic-coded SOF9 and SOF10.
                        parser.readSof(this, false, false);
                        break segment;

                    case 0xC2: // SOF2
                        parser.readSof(this, true, false);
                        break segment;

                    case 0xC3: // SOF3
                    case 0xC5: // SOF5
                    case 0xC6: // SOF6
                    case 0xC7: // SOF7
                    case 0xC8: // JPG
                    case 0xCB: // SOF11
                    case 0xCD: // SOF13
                    case 0xCE: // SOF14
                    case 0xCF: // SOF15
                        // Lossless, differential and reserved frame types cannot be decoded here.
                        throw new IllegalArgumentException("unsupported");

                    case 0xC4: // DHT
                        MarkerParser.readDht(this);
                        break segment;

                    case 0xC9: // SOF9
                        parser.readSof(this, false, true);
                        break segment;

                    case 0xCA: // SOF10
                        parser.readSof(this, true, true);
                        break segment;

                    case 0xCC: // DAC
                        MarkerParser.skipSegment(this);
                        break segment;

                    case 0xD8: // SOI
                        // SOI is valid only as the first marker of an image.
                        if (parser.soiSeen) {
                            throw new IllegalArgumentException("Duplicate SOI");
                        }

                        // Header flags from any previous image are cleared so the APP checks after
                        // SOS see only this image.
                        restartInterval = 0;
                        jfifFound = false;
                        hasAdobeMarker = false;
                        adobeTransform = 0;
                        parser.soiSeen = true;
                        break segment;

                    case 0xD9: // EOI
                        // Cleared so a later call reads a fresh marker instead of re-handling EOI.
                        currentMarker = 0;
                        result = 2;
                        break;

                    case 0xDA: // SOS
                        parser.readSos(this);
                        currentMarker = 0;
                        result = 1;
                        break;

                    case 0xDB: // DQT
                        MarkerParser.readDqt(this);
                        break segment;

                    case 0xDC: // DNL
                        MarkerParser.skipSegment(this);
                        break segment;

                    case 0xDD: // DRI
                        // The segment length is read big-endian and must be exactly 4: the two
                        // length bytes plus a two-byte interval.
                        if (((input[inputPos++] & 0xFF) << 8) + (input[inputPos++] & 0xFF) != 4) {
                            throw new IllegalArgumentException("Bad length");
                        }

                        // Big-endian interval, e.g. bytes 00 10 give 16.
                        restartInterval = (input[inputPos++] & 0xFF) << 8;
                        restartInterval += input[inputPos++] & 0xFF;
                        break segment;

                    case 0xE0: // APP0 - APP15, only JFIF (APP0) and Adobe (APP14) are read
                    case 0xE1:
                    case 0xE2:
                    case 0xE3:
                    case 0xE4:
                    case 0xE5:
                    case 0xE6:
                    case 0xE7:
                    case 0xE8:
                    case 0xE9:
                    case 0xEA:
                    case 0xEB:
                    case 0xEC:
                    case 0xED:
                    case 0xEE:
                    case 0xEF:
                        int idx = currentMarker - 0xE0;
                        // Only APP0 (JFIF) and APP14 (Adobe) are parsed, because advanceState
                        // checks them for color space; every other APPn body is skipped.
                        if (idx != 0 && idx != 14) {
                            MarkerParser.skipSegment(this);
                            break segment;
                        }
                        MarkerParser.readApp(this);
                        break segment;

                    case 0xFE: // COM
                        MarkerParser.skipSegment(this);
                        break segment;

                    default:
                        throw new IllegalArgumentException("unknown marker");
                    }

                    switch (result) {
                    case 1:
                        // The first SOS sets up the frame geometry; any further SOS is rejected.
                        if (frameUnfinished) {
                            setupFrame();
                            frameUnfinished = false;
                            break;
                        }
                        throw new IllegalStateException("EOI expected");
                    default:
                        // At EOI, if a frame header was parsed but no scan followed, decoding
                        // fails. EOI with neither returns 2, which beginDecode turns into "Error
                        // no image".
                        endOfImage = true;
                        if (frameUnfinished) {
                            if (markerParser.frameSeen) {
                                throw new IllegalArgumentException("SOF without SOS");
                            }
                            break;
                        }
                        // Keeps the scan-start mark no larger than the current inputScanNumber.
                        if (outputScanNumber > inputScanNumber) {
                            outputScanNumber = inputScanNumber;
                        }
                        break;
                    }
                    return result;
                }

                // Handled segments clear the marker so the next loop iteration reads another one.
                currentMarker = 0;
            }
        }
        return 0;
    }

    /*
     * Permits reuse of a single coder, e.g., in strip handling for one image
     */
    final void reset() {
        // Re-enables marker reading after decodeRegion has switched it off, so more segments of
        // the same input can be parsed.
        active = true;
    }

    private int outputWidth, outputHeight;

    /**
     * advanceState handles INIT, READ_HEADERS, START_SOS, START_SOS_PLUS, DECODING and
     * UNDEF_IMG_PLUS, and throws on any other value.
     */
    static final int STATE_INIT = 200;
    static final int STATE_READ_HEADERS = 201;

    final static int STATE_START_SOS    = 202;
    final static int STATE_START_SOS_PLUS    = 203;
    final static int STATE_START_DECODE = 204;

    final static int STATE_DECODING = 206;

    final static int STATE_UNDEF_IMG_PLUS = 210;

    /**
     * Drops references to the caller's input and pixel arrays and clears the mask cursor. Frame
     * size, tables and allocated row buffers are kept, so buffers can be reused.
     */
    private boolean resetState() {
        this.state = ImageDecoder.STATE_INIT;
        input = null;
        inputPos = 0;
        outPixels = null;
        outOffset = 0;
        outY = 0;
        outX = 0;
        outStride = 0;

        for (int i = 0; i < scanComponents.length; i++ ) {
            scanComponents[i] = null;
        }

        // Zeroed because setupBlockBuffers builds these maxima with Math.max and would otherwise
        // keep a larger earlier image's size.
        maxRows = 0;
        maxRowLen = 0;

        rowsRemaining = 0;
        pixelsPerRow = 0;
        maskPos = 0;
        maskValue = 0;
        maskRun = 0;

        return true;
    }

    /**
     * Validates sampling factors and derives each component's size in blocks and samples, plus the
     * frame's MCU row count.
     */
    private void setupFrame() {
        if (frameWidth > 65500 || frameHeight > 65500) {
            throw new IllegalArgumentException("Image too big");
        }

        maxHorizSampling = 1;
        maxVertSampling = 1;

        for (int i = 0; i < NCOMPS; i++) {
            // The horizontal and vertical sampling factors must each lie in 1..4.
            if (components[i].hSampling <= 0 ||
                    components[i].hSampling > MAX_SAMPLING ||
                    components[i].vSampling <= 0 ||
                    components[i].vSampling > MAX_SAMPLING) {
                throw new IllegalArgumentException("Bad sampling");
            }
            maxHorizSampling = Math.max(maxHorizSampling,
                    components[i].hSampling);
            maxVertSampling = Math.max(maxVertSampling,
                    components[i].vSampling);
        }

        blockSize = 8;

        for (int i = 0; i < NCOMPS; i++) {
            components[i].blockStride = blockSize;
            // The width in blocks is ceil(frameWidth*h / (hmax*8)); e.g. width 100, h 1, hmax 2
            // gives (100+15)/16 = 7. heightInBlocks is the same calculation for height.
            components[i].widthInBlocks =
                    (frameWidth *
                        components[i].hSampling +
                        ((maxHorizSampling << DCTSIZE_SHIFT) - 1)) /
                    (maxHorizSampling << DCTSIZE_SHIFT);
            components[i].heightInBlocks =
                    (frameHeight *
                        components[i].vSampling +
                        ((maxVertSampling << DCTSIZE_SHIFT) - 1)) /
                    (maxVertSampling << DCTSIZE_SHIFT);
            // Width in samples, ceil(frameWidth*h / hmax); e.g. (100*1 + 1)/2 = 50.
            components[i].sampledWidth =
                    (frameWidth *
                    components[i].hSampling +
                    maxHorizSampling - 1) /
                    maxHorizSampling;
            components[i].interleaved = true;

            // Cleared so resolveQuantTables assigns a fresh quantization table for this image.
            components[i].rawQuantTable = null;
        }

        // MCU rows in the frame; e.g. height 100 with a maximum vertical factor of 2 gives
        // (100+15)/16 = 7.
        mcuRows = (frameHeight +
                (maxVertSampling << DCTSIZE_SHIFT) - 1) /
                (maxVertSampling << DCTSIZE_SHIFT);

        // All three components must arrive in the first scan.
        if (componentsInScan < NCOMPS) {
            throw new IllegalArgumentException("Multi scan files not supported");
        }
    }

    /**
     * Advances the header state machine and returns decodeMarkers' result: 1 for SOS, 2 for EOI, 0
     * when reading is disabled.
     */
    private int advanceState() {
        int result;

        switch (state) {

        // Resets per-image flags and parser counters, then falls through to read headers.
        case STATE_INIT: {
            endOfImage = false;
            active = true;

            frameUnfinished = true;

            MarkerParser parser = markerParser;

            inputScanNumber = 0;
            currentMarker = 0;
            parser.soiSeen = false;
            parser.frameSeen = false;
            parser.skipCount = 0;

            state = STATE_READ_HEADERS;
        }
        // fall through

        case STATE_READ_HEADERS:
            if ((result = decodeMarkers()) == 1) {
                if (!jfifFound) {
                    if (hasAdobeMarker) {
                        // Adobe transform values 0 and 1 are rejected; any other value is only
                        // reported, and decoding continues.
                        switch (adobeTransform) {
                        case 0:
                        case 1:
                            throw new IllegalArgumentException("unsupported color space in JPEG");
                        default:
                            listener.sendLevelTextTimed((short) 3, (short) 90, "Adobe xfrom warning: ", adobeTransform);
                            break;
                        }
                    }
                    else {
                        // guess the color space from the component ids
                        int id0 = components[0].componentId;
                        int id1 = components[1].componentId;
                        int id2 = components[2].componentId;

                        // Component ids 1, 2, 3 pass silently, ids spelling RGB in ASCII are
                        // rejected, and anything else only produces a warning.
                        if (id0 != 1 || id1 != 2 || id2 != 3) {
                            if (id0 == 82 && id1 == 71 && id2 == 66) {
                                throw new IllegalArgumentException("RGB inside the JPEG is not supported");
                            }

                            listener.sendLevelText((short) 3, (short) 90, "Unknown IDs in color guessing");
                        }
                    }
                }

                // Only an SOS result moves on; EOI or 0 leaves the state at STATE_READ_HEADERS.
                state = STATE_START_SOS;
            }
            break;

        case STATE_START_SOS:
            result = 1;
            break;

        case STATE_START_SOS_PLUS:
        case STATE_DECODING:
        case STATE_UNDEF_IMG_PLUS:
            result = decodeMarkers();
            break;

        default:
            throw new IllegalArgumentException("Bad state: " + state);
        }
        return result;
    }

    /**
     * Gives each scan component without coefficients the quantization table whose slot number is
     * held in quantTableSlot; the slot must be 0..3 and non-null.
     */
    private void resolveQuantTables() {
        for (int i = 0; i < componentsInScan; i++) {
            FrameComponent frameComponent;
            if ((frameComponent =
                    scanComponents[i]).rawQuantTable == null) {
                int slot;
                if ((slot = frameComponent.quantTableSlot) >= 0 &&
                        slot < 4 && quantTables[slot] != null) {
                    frameComponent.rawQuantTable =
                            quantTables[slot];
                }
                else {
                    throw new IllegalArgumentException("No quant talbe: " + slot);
                }
            }
        }
    }


    /*
     * Sets up the per-component block layout of the current scan.
     */
    private void setupScan() {
        // A single-component scan uses one block per MCU, so an MCU line is as wide as the
        // component in blocks.
        if (componentsInScan == 1) {
            FrameComponent c = scanComponents[0];
            mcusPerLine = c.widthInBlocks;
            c.mcuWidth = 1;
            c.mcuHeight = 1;
            c.mcuBlocks = 1;
            c.mcuSampleWidth =  c.blockStride;
            c.lastColumnWidth = 1;

            int n;
            if ((n = c.heightInBlocks % c.vSampling) == 0) {
                n = c.vSampling;
            }
            c.lastColumnWidth = n;
        }
        else {

            if (componentsInScan <= 0 ||
                    componentsInScan > MAX_COMPS_IN_SCAN) {
                throw new IllegalArgumentException("Component count: compsInScan=" +
                        componentsInScan + " (max:" + MAX_COMPS_IN_SCAN + ")");
            }

            // MCUs across the frame, ceil(width / (hmax*8)); e.g. width 100 with hmax 2 gives 7.
            mcusPerLine = (frameWidth + (maxHorizSampling << DCTSIZE_SHIFT) - 1) /
                          (maxHorizSampling << DCTSIZE_SHIFT);

            this.blocksInMcu = 0;
            for (int i = 0; i < componentsInScan; i++) {
                FrameComponent c = scanComponents[i];
                // A component contributes h*v blocks per MCU; e.g. factors 2x2, 1x1, 1x1 give 6
                // blocks, and mcuBlockComp becomes [0,0,0,0,1,2].
                c.mcuWidth = c.hSampling;
                c.mcuHeight = c.vSampling;
                c.mcuBlocks =
                        c.mcuWidth * c.mcuHeight;
                c.mcuSampleWidth =
                        c.mcuWidth * c.blockStride;

                int n;
                // Blocks used in the last MCU column; e.g. widthInBlocks 13 with h 2 gives 1, and
                // an exact multiple gives the full h.
                if ((n = c.widthInBlocks % c.mcuWidth) == 0) {
                    n = c.mcuWidth;
                }
                c.lastColumnWidth = n;

                int m;
                if ((m = c.heightInBlocks % c.mcuHeight) == 0) {
                    m = c.mcuHeight;
                }
                c.lastRowHeight = m;

                int k = c.mcuBlocks;
                // Ten blocks is the most an MCU may hold, matching the length of mcuBlockComp.
                if (blocksInMcu + k > 10) {
                    throw new IllegalArgumentException("Bad MCU size");
                }
                while (k-- > 0) {
                    mcuBlockComp[blocksInMcu++] = i;
                }
            }
        }
    }

    /**
     * Sizes one row buffer per component for an MCU row, reallocating only when it grows, then
     * turns the sizes into divisors relative to the largest component.
     */
    private void setupBlockBuffers() {
        boolean isChromaSubsampled = false;
        if (blockSize > 1) {
            for (int i = 0; i < componentsInScan; i++) {
                FrameComponent c = components[i];
                // sampledWidth holds the component width in samples, so any scan component wider
                // than two samples adds two rows per block row below.
                if (c.sampledWidth > 2) {
                    isChromaSubsampled = true;
                }
            }
        }

        int n;
        if (isChromaSubsampled) {
            if (blockSize < 2) {
                throw new IllegalArgumentException("not supported - even in C code");
            }

            n = blockSize + 2;
        }
        else {
            n = blockSize;
        }

        int rowCount;
        for (int k = 0; k < NCOMPS; k++) {
            FrameComponent c;
            // Rows per MCU row: vSampling*blockStride/blockSize, times n. E.g. vSampling 2 with n
            // 10 gives 20 rows, each widthInBlocks*8 bytes long, such as 7*8 = 56.
            rowCount = (c = components[k]).vSampling *
                    c.blockStride / blockSize;
            rowsPerComp[k] = (rowCount * n);

            rowLenPerComp[k] = (c.widthInBlocks *
                    c.blockStride);

            maxRows =
                    Math.max(maxRows, rowsPerComp[k]);

            maxRowLen =
                    Math.max(maxRowLen, rowLenPerComp[k]);

            // Buffers only grow; a smaller image keeps reusing the larger arrays.
            if (rowsPerComp[k] > allocRows[k] ||
                rowLenPerComp[k] > allocRowLen[k]) {

                blockData[k] = new byte[rowsPerComp[k]][rowLenPerComp[k]];
                allocRows[k] = rowsPerComp[k];
                allocRowLen[k] = rowLenPerComp[k];
            }
        }

        // turn the sizes into scale divisors relative to the largest component
        for (int k = 0; k < NCOMPS; k++) {
            // Ceil divisors; e.g. 20 rows against a largest of 20 gives 1, and a 56-byte row
            // against a largest of 112 gives 2, so output column c reads sample c/2.
            rowsPerComp[k] = (maxRows + rowsPerComp[k] - 1) /
                    rowsPerComp[k];

            rowLenPerComp[k] = (maxRowLen + rowLenPerComp[k] - 1) /
                    rowLenPerComp[k];
        }
    }

    /**
     * Points parsing at jpeg from its start and runs the state machine; it returns 1 on SOS,
     * passes 0 through and throws when EOI comes first.
     */
    private int beginDecode(byte[] jpeg) {
        input = jpeg;
        inputPos = 0;

        if (state != STATE_INIT && state != STATE_READ_HEADERS) {
            throw new IllegalArgumentException("Bad state");
        }

        int result;
        switch (result = advanceState()) {
        case 1:
            return 1;
        case 2:
            throw new IllegalArgumentException("Error no image");
        default:
            return result;
        }
    }

    /*
     * Advances the run-length coded mask data in the input past the
     * given number of pixels.
     */
    private void skipMaskPixels(int count) {
        // Mask bytes below 64 are single-pixel values. A byte of 64 or more starts a run whose
        // value is its low six bits and whose length is the following byte. E.g. skipping 5 over
        // 50 03 10 20 gives a run of 3, then one pixel each for 10 and 20. maskValue keeps the
        // value shifted left by 2.
        int run = maskRun;
        int pos = maskPos;
        int alpha = maskValue >> 2;
        byte[] data = input;

        while (count > 0) {
            if (run == 0) {
                if ((alpha = data[pos++] & 0xFF) < 64) {
                    count--;
                    continue;
                }
                run = data[pos++] & 0xFF;
                alpha &= 0x3F;
                continue;
            }
            if (run > count) {
                run -= count;
                count = 0;
                continue;
            }
            count -= run;
            run = 0;
        }

        maskRun = run;
        maskPos = pos;
        maskValue = alpha << 2;
    }

    /**
     * Copies one batch of sample rows into the destination, converting YCbCr to ARGB. Rows still
     * owed to pendingSkip are dropped first; e.g. pendingSkip 3, rows 16 and rowsRemaining 100
     * draws rows 3..15 and leaves rowsRemaining 84.
     */
    private void renderRows(int rows) {
        if (rows > pendingSkip) {
            int row = pendingSkip;
            pendingSkip = 0;
            int end = Math.min(rowsRemaining, rows);
            rowsRemaining -= end;

            int lumRowDiv = rowsPerComp[0];
            int lumColDiv = rowLenPerComp[0];
            int cbRowDiv = rowsPerComp[1];
            int cbColDiv = rowLenPerComp[1];
            int crRowDiv = rowsPerComp[2];
            int crColDiv = rowLenPerComp[2];
            byte[] clamp = clampTable.table;
            int[] pixels = this.outPixels;
            int offset = this.outOffset;
            int y = outY;
            int x = outX;
            int stride = outStride;
            int width = pixelsPerRow;

            if (scale == 1000) {
                for (; row < end; row++) {
                    // Each component's row is chosen with its divisor, so subsampled chroma rows
                    // are repeated for several luma rows.
                    byte[] lum = blockData[0][row / lumRowDiv];
                    byte[] cb = blockData[1][row / cbRowDiv];
                    byte[] cr = blockData[2][row / crRowDiv];

                    for (int col = this.startCol; col < width; col++) {
                        int cbVal = 0xFF & cb[col / cbColDiv];
                        int crVal = 0xFF & cr[col / crColDiv];
                        // The +256 bias lets sums down to -256 still index the clamp table.
                        int lumVal = (0xFF & lum[col / lumColDiv]) + 256;
                        // Blue is the low byte, green is the two 16.16 chroma terms summed then
                        // shifted down, and red is shifted into bits 16-23, all fully opaque.
                        pixels[offset++] = 0xFF000000 | 0xFF & clamp[lumVal + cbBlue[cbVal]]
                                | (0xFF & clamp[lumVal + (cbGreen[cbVal] + crGreen[crVal] >> 16)]) << 8
                                | (0xFF & clamp[lumVal + crRed[crVal]]) << 16;
                    }
                    y++;
                    // Moves to the start of the next destination row, one stride down from the
                    // window origin.
                    offset = y * stride + x;
                }
            }
            else {
                // nearest-neighbour scaling, scale is in thousandths
                int phase = progressRow * 1000 / scale % rowsPerMcu;
                for (int srcRow = row * 1000 / scale + phase; srcRow < end; srcRow = row * 1000 / scale + phase) {
                    byte[] lum = blockData[0][srcRow / lumRowDiv];
                    byte[] cb = blockData[1][srcRow / cbRowDiv];
                    byte[] cr = blockData[2][srcRow / crRowDiv];

                    int col;
                    // Columns use the same mapping; e.g. scale 2000 gives srcCol = col/2, so each
                    // source column is drawn twice.
                    for (int srcCol = (col = this.startCol) * 1000 / scale; srcCol < width; srcCol = col * 1000 / scale) {
                        int cbVal = 0xFF & cb[srcCol / cbColDiv];
                        int crVal = 0xFF & cr[srcCol / crColDiv];
                        int lumVal = (0xFF & lum[srcCol / lumColDiv]) + 256;
                        pixels[offset++] = 0xFF000000 | 0xFF & clamp[lumVal + cbBlue[cbVal]]
                                | (0xFF & clamp[lumVal + (cbGreen[cbVal] + crGreen[crVal] >> 16)]) << 8
                                | (0xFF & clamp[lumVal + crRed[crVal]]) << 16;
                        col++;
                    }
                    y++;
                    offset = y * stride + x;
                    progressRow++;
                    row++;
                }
            }

            this.outOffset = offset;
            outY = y;
            return;
        }
        // The whole batch falls inside the skipped rows, so only the counters move.
        pendingSkip -= rows;
        rowsRemaining -= rows;
    }

    /*
     * Like renderRows, but blends each pixel with the destination using
     * the run-length coded mask read from the input.
     */
    private void renderRowsWithMask(int rows) {
        // Like renderRows, but a mask value decides per pixel whether to overwrite, blend or keep
        // the destination.
        if (rows > pendingSkip) {
            int row = pendingSkip;
            pendingSkip = 0;
            int end = Math.min(rowsRemaining, rows);
            rowsRemaining -= end;
            // Skipped rows still own mask entries, so the cursor moves past row*outputWidth of
            // them; e.g. 3 rows of width 100 is 300.
            skipMaskPixels(row * outputWidth);

            int lumRowDiv = rowsPerComp[0];
            int lumColDiv = rowLenPerComp[0];
            int cbRowDiv = rowsPerComp[1];
            int cbColDiv = rowLenPerComp[1];
            int crRowDiv = rowsPerComp[2];
            int crColDiv = rowLenPerComp[2];
            byte[] clamp = clampTable.table;
            int[] pixels = this.outPixels;
            int offset = this.outOffset;
            int y = outY;
            int x = outX;
            int stride = outStride;
            int width = pixelsPerRow;
            int pos = maskPos;
            int run = this.maskRun;
            int alpha = maskValue;
            byte[] data = this.input;

            for (; row < end; row++) {
                byte[] lum = blockData[0][row / lumRowDiv];
                byte[] cb = blockData[1][row / cbRowDiv];
                byte[] cr = blockData[2][row / crRowDiv];

                // One mask entry is consumed for every column up to width+paddingPixels, keeping
                // the mask aligned, while only columns startCol..width-1 are drawn.
                for (int col = 0; col < width + paddingPixels; col++) {
                    if (run == 0) {
                        // The byte shifted left by 2 exceeds 8 bits only for values of 64 or more,
                        // which open a run; its length minus one counts this pixel.
                        if (((alpha = (data[pos++] & 0xFF) << 2) & ~0xFF) != 0) {
                            run = (data[pos++] & 0xFF) - 1;
                            alpha &= 0xFC;
                        }
                    }
                    else {
                        run--;
                    }

                    if (col >= startCol && col < width) {
                        int lumVal = 0xFF & lum[col / lumColDiv];
                        int cbVal = 0xFF & cb[col / cbColDiv];
                        int crVal = 0xFF & cr[col / crColDiv];
                        byte red = clamp[lumVal + crRed[crVal] + 256];
                        byte green = clamp[lumVal + (cbGreen[cbVal] + crGreen[crVal] >> 16) + 256];
                        byte blue = clamp[lumVal + cbBlue[cbVal] + 256];

                        // A value of 252, the top six-bit value shifted by 2, draws the pixel
                        // opaque, zero leaves the destination as it is, and anything else blends.
                        if ((alpha & 0xFC) == 252) {
                            pixels[offset] = 0xFF000000 | 0xFF & blue | (0xFF & green) << 8 | (0xFF & red) << 16;
                        }
                        else if ((alpha & 0xFF) != 0) {
                            int dst = pixels[offset];
                            int redBlue = (0xFF & red) << 16 | 0xFF & blue;
                            int greenShifted = (green & 0xFF) << 8;
                            int weight = alpha + 1;
                            int inverse = 256 - weight;
                            // Red and blue are blended together in one multiply, 16 bits apart.
                            // Each lane's sum stays at or below 255*256, so it cannot carry into
                            // the other; e.g. alpha 128 weighs source 129 against destination 127.
                            pixels[offset] = weight * greenShifted + inverse * (dst & 0xFF00) >> 8 & 0xFF00
                                    | weight * redBlue + inverse * (dst & 0xFF00FF) >> 8 & 0xFF00FF | 0xFF000000;
                        }
                        offset++;
                    }
                }
                y++;
                offset = y * stride + x;
            }

            this.outOffset = offset;
            outY = y;
            maskPos = pos;
            maskValue = alpha;
            this.maskRun = run;
            return;
        }
        pendingSkip -= rows;
        rowsRemaining -= rows;
        // A fully skipped batch still advances the mask by rows*outputWidth entries.
        skipMaskPixels(rows * outputWidth);
    }

    /*
     * input is the image data supplied by a client application
     */
    byte[] input = null;

    /**
     * Read position in input used by marker parsing.
     */
    int inputPos = 0;

    /**
     * Number of MCU rows in the frame, set by setupFrame.
     */
    int mcuRows;

    /**
     * Marker code being handled; 0 means the next marker still has to be read.
     */
    int currentMarker = 0;

    private int maxRows = 0;

    private int maxRowLen = 0;

    /**
     * Bytes per sample row for each component, later replaced by the column divisors used in
     * rendering.
     */
    private int[] rowLenPerComp = new int[NCOMPS];

    private int maxHorizSampling;

    private int maxVertSampling;

    /*
     * Decoded sample rows of each component
     */
    private final byte[][][] blockData = new byte[NCOMPS][][];

    /**
     * inputScanNumber recorded when the scan begins; decodeMarkers never lets it exceed
     * inputScanNumber.
     */
    private int outputScanNumber;

    /*
     * Holds pixel-based dimensions of currently decoded
     * image.
     */
    int frameWidth, frameHeight;

    /*
     * Quantization tables, indexed by table number
     */
    final int[][] quantTables = new int[NCOMPS + 1][DCTSIZE2];

    /*
     * Restart interval read from the DRI segment
     */
    int restartInterval;

    /**
     * Zeroed at the start of each decode.
     */
    int mcuRowsDecoded;

    /**
     * Capacity of blockData per component, so setupBlockBuffers reallocates only when a larger
     * size is needed.
     */
    private int allocRows[] = new int[NCOMPS];

    private int allocRowLen[] = new int[NCOMPS];

    /**
     * Pixel rows decoded so far; the decode loop stops when it reaches outputHeight.
     */
    private int rowsDecoded;

    MarkerParser markerParser = new MarkerParser();

    /*
     * Set when a JFIF (APP0) segment was read.
     */
    boolean jfifFound;

    /*
     * Set when an Adobe (APP14) segment was read.
     */
    boolean hasAdobeMarker;

    short adobeTransform;

    /**
     * MCUs across one MCU row, set by setupScan.
     */
    int mcusPerLine;

    private int[] outPixels = null;
    private int outOffset = 0;

    private int outStride = 0;

    private int outX = 0;

    private int outY = 0;

    /**
     * Columns per output row after padding is removed; it bounds the column loops in both render
     * methods.
     */
    private int pixelsPerRow;

    private int rowsPerMcu;

    private int paddingPixels = 0;

    /**
     * Decoded rows still to be discarded before drawing begins.
     */
    private int pendingSkip = 0;

    private int rowsRemaining;

    private static int crRed[]    = new int[256];

    private static int cbBlue[]   = new int[256];

    private static int crGreen[]  = new int[256];

    private static int cbGreen[]  = new int[256];

    private int startCol = 0;

    // YCbCr to RGB conversion tables in 16.16 fixed point
    static {
        // i runs from -128 to 127, so entry 128 is zero chroma; e.g. crRed[128] = 32768 >> 16 = 0.
        int i = -128;

        for(int x=0; x <= 255; x++, i++) {
            crRed[x]   =  ((91881 * i + 32768) >> 16);
            cbBlue[x]  =  ((116130 * i + 32768) >> 16);
            // Kept unshifted because it is added to cbGreen, which carries the rounding term, and
            // the sum is shifted by 16 at use; at entry 128 this gives (0 + 32768) >> 16 = 0.
            crGreen[x] = ( -46802 * i );
            cbGreen[x] = ( -22554 * i + 32768);
        }
    }

    /*
     * Range-limit table used to clamp converted color values
     */
    final ClampTable clampTable = new ClampTable();

    private int blockSize;

    /**
     * Output scale in thousandths; 1000 takes the unscaled render path.
     */
    private int scale = 1000;

    /**
     * Absolute source row of the next output row, used to keep the scaling phase continuous across
     * batches.
     */
    private int progressRow;

    /**
     * Pixels left in the current mask run, kept between batches.
     */
    private int maskRun = 0;

    /**
     * Current mask value shifted left by 2, kept between batches.
     */
    private int maskValue = 0;

    /**
     * Offset in input of the next mask byte.
     */
    private int maskPos = 0;

}
