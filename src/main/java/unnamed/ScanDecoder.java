package unnamed;

final class ScanDecoder {

	/**
	 * Added to an n bit value that lies below its threshold in
	 * {@link #extendOffsets} to extend it into the negative range.
	 */
	private static int[] negativeExtendMasks =
			{0, -1, -3, -7, -15, -31, -63, -127, -255, -511, -1023, -2047,
			 -4095, -8191, -16383, -32767};

	/**
	 * Thresholds below which an n bit value stands for a negative number.
	 */
	private static int[] extendOffsets =
			{0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096,
			 8192, 16384};

	/**
	 * Bit reader state: number of valid bits and the bit buffer.
	 */
	private int bitCount;
	private int bitBuffer;

	/**
	 * Scratch tables holding the code and the code size of each symbol while
	 * a Huffman table is built. The sizes end with a zero terminator, so
	 * there is room for one entry more than the 256 symbols.
	 */
	private int[] huffCodes = new int[257];
	private byte[] huffSizes = new byte[257];

	// last DC value of each component, reset at the start of a scan and at each restart
	private int[] lastDcValues = new int[4];

	// decoding tables by table index and by scan component
	// the per component entries are set at the start of each scan
	private final HuffmanDecodeTable[] acTables = new HuffmanDecodeTable[4], blockAcTables = new HuffmanDecodeTable[10], dcTables = new HuffmanDecodeTable[4], blockDcTables = new HuffmanDecodeTable[10];

	private final boolean[] dcCodedFlags = new boolean[10], acCodedFlags = new boolean[10];

	/**
	 * Tables already built in this scan, row 0 for the DC and row 1 for the
	 * AC tables. Row 2 is never set and serves to clear the other rows.
	 */
	private final boolean[][] tableLoaded = new boolean[3][4];

	private int restartsLeft;

	final void decodeBlocks(final ImageDecoder image, final short[][] block) {

		if(image.restartInterval != 0) {
			if(restartsLeft == 0) {
				image.markerParser.skipCount += (bitCount / 8);
				bitCount = 0;
				final MarkerParser parser = image.markerParser;
				if(image.currentMarker == 0) {
					parser.readMarker(image);
				}
				// RST0 marker plus the expected restart index
				if(image.currentMarker == 208 + parser.restartIndex) {
					image.currentMarker = 0;
				}
				parser.restartIndex = parser.restartIndex + 1 & 7;
				for(int i = 0; i < image.componentsInScan; i++) {
					lastDcValues[i] = 0;
				}
				restartsLeft = image.restartInterval;
			}
		}

		int k, s, r, c, x;
		final int count = image.blocksInMcu;
		final int[] order = ZigZag.ORDER;

		for(int i = 0; i < count; i++) {

			final short[] data = block[i];
			final HuffmanDecodeTable selectedDcTable = blockDcTables[i], selectedAcTable = blockAcTables[i];

			/* read DC value */

			if(bitCount < 8) { // slow way
				fillBitBuffer(image);
				if(bitCount < 8) {
					c = decodeHuffmanShallow(image, selectedDcTable);
				} else {
					c = bitBuffer >> bitCount - 8 & 0xff;
					if((x = selectedDcTable.lookupLength[c]) != 0) {
						c = selectedDcTable.lookupValue[c];
						bitCount -= x;
					} else {
						c = decodeHuffman(image, selectedDcTable);
					}
				}
			} else { // quick
				c = bitBuffer >> bitCount - 8 & 0xff;
				if((x = selectedDcTable.lookupLength[c]) != 0) {
					c = selectedDcTable.lookupValue[c];
					bitCount -= x;
				} else {
					c = decodeHuffman(image, selectedDcTable);
				}
			}

			if(c != 0) {
				s = c;
				if((c = readBits(image, s)) < extendOffsets[s]) {
					c += negativeExtendMasks[s];
				}
			}

			if(dcCodedFlags[i]) {

				final int comp = image.mcuBlockComp[i];
				lastDcValues[comp] = c += lastDcValues[comp];
				data[0] = (short)c;

			}

			/* read AC values */

			if(acCodedFlags[i]) {

				for(k = 1; k < 64; k++) {

					if(bitCount < 8) { // slow way
						fillBitBuffer(image);
						if(bitCount < 8) {
							c = decodeHuffmanShallow(image, selectedAcTable);
						} else {
							c = bitBuffer >> bitCount - 8 & 0xff;
							if((x = selectedAcTable.lookupLength[c]) != 0) {
								c = selectedAcTable.lookupValue[c];
								bitCount -= x;
							} else {
								c = decodeHuffman(image, selectedAcTable);
							}
						}
					} else { // quick
						c = bitBuffer >> bitCount - 8 & 0xff;
						if((x = selectedAcTable.lookupLength[c]) != 0) {
							c = selectedAcTable.lookupValue[c];
							bitCount -= x;
						} else {
							c = decodeHuffman(image, selectedAcTable);
						}
					}

					r = c >> 4;
					if((s = c & 0xf) == 0) {
						if(r != 15) {
							break;
						}
						k += 15;
					} else {
						k += r;
						if((r = readBits(image, s)) < extendOffsets[s]) {
							r += negativeExtendMasks[s];
						}
						data[order[k < 64 ? k : 63]] = (short)r;
					}

				}

			} else {

				for(k = 1; k < 64; k++) {

					if(bitCount < 8) { // slow way
						fillBitBuffer(image);
						if(bitCount < 8) {
							c = decodeHuffmanShallow(image, selectedAcTable);
						} else {
							c = bitBuffer >> bitCount - 8 & 0xff;
							if((x = selectedAcTable.lookupLength[c]) == 0) {
								c = decodeHuffman(image, selectedAcTable);
							} else {
								c = selectedAcTable.lookupValue[c];
								bitCount -= x;
							}
						}
					} else { // quick
						c = bitBuffer >> bitCount - 8 & 0xff;
						if((x = selectedAcTable.lookupLength[c]) == 0) {
							c = decodeHuffman(image, selectedAcTable);
						} else {
							c = selectedAcTable.lookupValue[c];
							bitCount -= x;
						}
					}

					r = c >> 4;
					if((s = c & 0xf) == 0) {
						if(r != 15) {
							break;
						}
						k += 15;
					} else {
						k += r;
						// the coefficient is not stored, only its bits are skipped

						if(bitCount < (r = s)) {
							fillBitBuffer(image);
							if(r > bitCount) {
								throw new IllegalStateException("insufficient data");
							}
						}
						bitCount -= r;
					}

				}

			}

		}

		restartsLeft--;

	}

	/**
	 * Builds the Huffman decoding tables and the per component flags for a
	 * new scan and resets the bit reader.
	 */
	final void startScan(final ImageDecoder image) {

		System.arraycopy(tableLoaded[2], 0, tableLoaded[0], 0, 4);
		System.arraycopy(tableLoaded[2], 0, tableLoaded[1], 0, 4);

		int index;

		for(int i = 0; i < image.componentsInScan; i++) {

			index = image.scanComponents[i].dcTableSlot;

			buildHuffmanTables(image, true, index);
			buildHuffmanTables(image, false, image.scanComponents[i].acTableSlot);

			lastDcValues[i] = 0;
		}

		/* do the per component flags and pointers */

		for(int i = image.blocksInMcu - 1; i >= 0; i--) {
			final FrameComponent component = image.scanComponents[image.mcuBlockComp[i]];
			blockDcTables[i] = dcTables[component.dcTableSlot];
			blockAcTables[i] = acTables[component.acTableSlot];
			if(component.interleaved) {
				dcCodedFlags[i] = true; // has dc values
				acCodedFlags[i] = component.blockStride > 1; // has ac values
			} else {
				acCodedFlags[i] = dcCodedFlags[i] = false;
			}
		}

		/* reset the bit reader */

		bitCount = bitBuffer = 0;
		restartsLeft = image.restartInterval;

	}

	private void fillBitBuffer(final ImageDecoder image) {

		int nextbyte;

		if(image.currentMarker == 0) {
			while(bitCount < 25) {

				nextbyte = 0xff & image.input[image.inputPos++];

				if(nextbyte == 0xff) {
					while((nextbyte = 0xff & image.input[image.inputPos++])
						== 0xff) {
						/* skip fill bytes */
					}
					if(nextbyte != 0) {
						image.currentMarker = nextbyte;
						return;
					}
					nextbyte = 0xff;
				}

				bitBuffer = bitBuffer << 8 | nextbyte & 0xFF;
				bitCount += 8;

			}
		}

	}

	private int readBits(final ImageDecoder image, final int n) {

		if(bitCount < n) { // slow way
			fillBitBuffer(image);
			if(n > bitCount) {
				throw new IllegalStateException("insufficient data");
			}
		}

		bitCount -= n;
		return bitBuffer >> bitCount & (1 << n) - 1;
	}

	private int decodeHuffman(final ImageDecoder image, final HuffmanDecodeTable table) {
		int c;
		if((c = decodeHuffmanFrom(image, table, 9)) < 0) {
			throw new IllegalStateException("huffDecode value");
		}
		return c;
	}

	private int decodeHuffmanShallow(final ImageDecoder image, final HuffmanDecodeTable table) {
		int c;
		if((c = decodeHuffmanFrom(image, table, 1)) < 0) {
			throw new IllegalStateException("huffDecode value");
		}
		return c;
	}

	private int decodeHuffmanFrom(final ImageDecoder image, final HuffmanDecodeTable table, final int startBitCount) {

		int huffcode;

		final int[] maxcode = table.maxCode;
		int code = startBitCount;

		// read one more bit until the code fits the codes of its length
		for(huffcode = readBits(image, code);
			huffcode > maxcode[code]; code++) {

			if(bitCount == 0) {
				fillBitBuffer(image);
			}
			if(bitCount == 0) {
				throw new IllegalStateException("insufficient data");
			}
			bitCount--;
			huffcode = huffcode << 1 | bitBuffer >> bitCount & 1;
		}

		if(code > 16) {
			image.listener.sendLevelText((short)3, (short)90, "huff bad code");
			return 0;
		}

		return table.spec.symbols[huffcode + table.valOffset[code]];

	}

	/**
	 * Builds the decoding tables for one DC or AC Huffman table, once per
	 * scan.
	 */
	private void buildHuffmanTables(final ImageDecoder image, final boolean isDc, final int index) {

		/* has this been done already for this scan? */
		if(tableLoaded[isDc ? 0 : 1][index]) {
			return;
		}
		tableLoaded[isDc ? 0 : 1][index] = true;

		final byte[] huffsize = huffSizes;
		final int[] huffcode = huffCodes;

		/* load the hufftables for this scan */

		if(index < 0 || index >= 4) {
			throw new IllegalArgumentException("no huff table");
		}

		final HuffmanTable spec;
		if((spec = isDc ? image.dcTables[index] : image.acTables[index])
			== null) {
			throw new IllegalArgumentException("no huff table: " + index);
		}

		HuffmanDecodeTable tables;
		if((tables = isDc ? dcTables[index] : acTables[index]) == null) {
			tables = new HuffmanDecodeTable();
			if(isDc) {
				dcTables[index] = tables;
			} else {
				acTables[index] = tables;
			}
		}
		tables.spec = spec;

		/* Figure C.1: make table of Huffman code length for each symbol */

		int p = 0, l, n;
		short i = 1;
		final short[] bits = spec.bitCounts;
		while(i <= 16) {
			if((n = bits[i]) < 0 || p + n > 256) {
				throw new IllegalArgumentException("bad huff table");
			}
			while(n-- != 0) {
				huffsize[p++] = (byte)i;
			}
			i++;
		}
		huffsize[p] = 0;
		final int count = l = p;

		/*
		 * Figure C.2: Generate the codes themselves. We also validate that
		 * the counts represent a legal Huffman code tree.
		 */

		int code = 0, si = huffsize[0];
		p = 0;
		while(huffsize[p] != 0) {
			while(huffsize[p] == si) {
				huffcode[p++] = code;
				code++;
			}
			if(code >= 1 << si) { // code value exceeds number of bits
				throw new IllegalArgumentException("bad huff table");
			}
			code <<= 1;
			si++;
		}

		/* Figure F.15: Generate decoding tables */

		int j = 0;
		final int[] valptr = tables.valOffset;
		final int[] maxcode = tables.maxCode;
		for(l = 1; l <= 16; l++) {
			if(bits[l] == 0) { // no codes of length l
				maxcode[l] = -1; // -1 if no codes of this length
			} else {
				valptr[l] = j - huffcode[j]; // compute offset to value
				j += bits[l] - 1; // maximum code of length l
				maxcode[l] = huffcode[j];
				j++;
			}
		}
		maxcode[17] = 0xfffff; // ends the search for longer codes

		/* lookup tables for codes of up to 8 bits, indexed by the next 8 bits */

		final int[] lookupLength = tables.lookupLength;
		final short[] lookupValue = tables.lookupValue;
		for(p = 0; p < lookupLength.length; p++) {
			lookupLength[p] = 0;
		}

		p = 0;
		for(l = 1; l <= 8; l++) {
			for(n = 1; n <= bits[l]; n++) {
				j = huffcode[p] << 8 - l;
				for(int fill = 1 << 8 - l; fill > 0; fill--) {
					lookupLength[j] = l;
					lookupValue[j] = spec.symbols[p];
					j++;
				}
				p++;
			}
		}

		if(isDc) {
			for(p = 0; p < count; p++) {
				if((i = spec.symbols[p]) < 0 || i > 15) {
					throw new IllegalArgumentException("bad huff table");
				}
			}
		}

	}

}
