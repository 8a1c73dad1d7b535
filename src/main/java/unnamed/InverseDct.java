package unnamed;

final class InverseDct {

	/**
	 * AAN scale factors, scaled by 2^14, applied to the quantization table.
	 */
	private static final int[] aanScaleFactors =
			{16384, 22725, 21407, 19266, 16384, 12873, 8867, 4520, 22725, 31521,
			 29692, 26722, 22725, 17855, 12299, 6270, 21407, 29692, 27969,
			 25172, 21407, 16819, 11585, 5906, 19266, 26722, 25172, 22654,
			 19266, 15137, 10426, 5315, 16384, 22725, 21407, 19266, 16384,
			 12873, 8867, 4520, 12873, 17855, 16819, 15137, 12873, 10114,
			 6967, 3552, 8867, 12299, 11585, 10426, 8867, 6967, 4799, 2446,
			 4520, 6270, 5906, 5315, 4520, 3552, 2446, 1247};

	private int[] workspace = new int[64];

	/**
	 * Fast integer inverse DCT (AAN method) of one 8x8 block, with
	 * dequantization, into eight output rows starting at out_row and out_col.
	 */
	final void idctBlock(final ImageDecoder image, final FrameComponent component, final short[] data, final byte[][] out, final int out_row, final int out_col) {

		final int[] tmp = workspace;

		int i, rowctr, x, tmp0, tmp1, tmp2, tmp3, tmp5, tmp6, tmp7, tmp10,
				tmp11, tmp12, tmp13, z5, z10, z11, z12, z13;

		int ptr = 0;
		int out_ptr = 0;

		// range limiting table, indexed with an offset of 384
		final byte[] range_limit = image.clampTable.table;
		int qval = 0;

		final int[] qtbl = component.quantTable;

		/* Pass 1: Process columns from input, store into work array */

		for(i = 8; i > 0; i--) {
			if(data[ptr + 8] == 0 && data[ptr + 16] == 0
				&& data[ptr + 24] == 0 && data[ptr + 32] == 0
				&& data[ptr + 40] == 0 && data[ptr + 48] == 0
				&& data[ptr + 56] == 0) {
				// AC terms all zero -- only the DC term is spread over the column

				x = data[ptr] * qtbl[qval];

				tmp[out_ptr] = x;
				tmp[out_ptr + 8] = x;
				tmp[out_ptr + 16] = x;
				tmp[out_ptr + 24] = x;
				tmp[out_ptr + 32] = x;
				tmp[out_ptr + 40] = x;
				tmp[out_ptr + 48] = x;
				tmp[out_ptr + 56] = x;

				ptr++;
				out_ptr++;
				qval++;

				continue;
			}

			/* Even part */

			tmp0 = data[ptr] * qtbl[qval];
			tmp1 = data[ptr + 16] * qtbl[qval + 16];
			tmp2 = data[ptr + 32] * qtbl[qval + 32];
			tmp3 = data[ptr + 48] * qtbl[qval + 48];

			tmp10 = tmp0 + tmp2; /* phase 3 */
			tmp11 = tmp0 - tmp2;

			tmp13 = tmp1 + tmp3; /* phases 5-3 */
			tmp12 = ((tmp1 - tmp3) * 362 >> 8) - tmp13; /* 2*c4 */

			tmp0 = tmp10 + tmp13; /* phase 2 */
			tmp3 = tmp10 - tmp13;
			tmp1 = tmp11 + tmp12;
			tmp2 = tmp11 - tmp12;

			/* Odd part */

			tmp10 = data[ptr + 8] * qtbl[qval + 8];
			tmp11 = data[ptr + 24] * qtbl[qval + 24];
			tmp12 = data[ptr + 40] * qtbl[qval + 40];
			tmp13 = data[ptr + 56] * qtbl[qval + 56];

			z5 = tmp12 + tmp11; /* phase 6 */
			z10 = tmp12 - tmp11;
			z11 = tmp10 + tmp13;
			z12 = tmp10 - tmp13;

			tmp7 = z11 + z5; /* phase 5 */
			tmp11 = (z11 - z5) * 362 >> 8; /* 2*c4 */

			z5 = (z10 + z12) * 473 >> 8; /* 2*c2 */
			tmp12 = (z12 * 277 >> 8) - z5; /* 2*(c2-c6) */
			tmp10 = (z10 * -669 >> 8) + z5 - tmp7; /* -2*(c2+c6) */
			tmp6 = tmp11 - tmp10; /* phase 2 */
			tmp5 = tmp12 + tmp6;

			tmp[out_ptr] = tmp0 + tmp7;
			tmp[out_ptr + 56] = tmp0 - tmp7;
			tmp[out_ptr + 8] = tmp1 + tmp10;
			tmp[out_ptr + 48] = tmp1 - tmp10;
			tmp[out_ptr + 16] = tmp2 + tmp6;
			tmp[out_ptr + 40] = tmp2 - tmp6;
			tmp[out_ptr + 32] = tmp3 + tmp5;
			tmp[out_ptr + 24] = tmp3 - tmp5;

			ptr++;
			out_ptr++;
			qval++;
		}

		/* Pass 2: process rows from work array, store into output array */
		ptr = 0;
		i = 0;
		for(rowctr = 0; rowctr < 8; rowctr++) {

			final byte[] elem = out[out_row + i];

			// check for all-zero AC coefficients

			if(tmp[ptr + 1] == 0 && tmp[ptr + 2] == 0 && tmp[ptr + 3] == 0
				&& tmp[ptr + 4] == 0 && tmp[ptr + 5] == 0 && tmp[ptr + 6] == 0
				&& tmp[ptr + 7] == 0) {

				x = range_limit[(tmp[ptr] >> 5 & 0x3ff) + 384];
				elem[out_col] = (byte)x;
				elem[out_col + 1] = (byte)x;
				elem[out_col + 2] = (byte)x;
				elem[out_col + 3] = (byte)x;
				elem[out_col + 4] = (byte)x;
				elem[out_col + 5] = (byte)x;
				elem[out_col + 6] = (byte)x;
				elem[out_col + 7] = (byte)x;

				ptr += 8; // advance pointer to next row
			} else {

				/* Even part */

				tmp10 = tmp[ptr] + tmp[ptr + 4];
				tmp11 = tmp[ptr] - tmp[ptr + 4];

				tmp13 = tmp[ptr + 2] + tmp[ptr + 6];
				tmp12 = ((tmp[ptr + 2] - tmp[ptr + 6]) * 362 >> 8) - tmp13; /* 2*c4 */

				tmp0 = tmp10 + tmp13;
				tmp3 = tmp10 - tmp13;
				tmp1 = tmp11 + tmp12;
				tmp2 = tmp11 - tmp12;

				/* Odd part */

				z13 = tmp[ptr + 5] + tmp[ptr + 3]; /* phase 6 */
				z10 = tmp[ptr + 5] - tmp[ptr + 3];
				z11 = tmp[ptr + 1] + tmp[ptr + 7];
				z12 = tmp[ptr + 1] - tmp[ptr + 7];

				tmp7 = z11 + z13; /* phase 5 */
				tmp11 = (z11 - z13) * 362 >> 8; /* 2*c4 */
				z5 = (z10 + z12) * 473 >> 8; /* 2*c2 */
				tmp12 = (z12 * 277 >> 8) - z5; /* 2*(c2-c6) */
				tmp10 = (z10 * -669 >> 8) + z5 - tmp7; /* -2*(c2+c6) */
				tmp6 = tmp11 - tmp10; /* phase 2 */
				tmp5 = tmp12 + tmp6; /* phase 2 */

				/* Final output stage */

				x = tmp0 + tmp7;
				elem[out_col] = range_limit[(x >> 5 & 0x3ff) + 384];
				x = tmp0 - tmp7;
				elem[out_col + 7] = range_limit[(x >> 5 & 0x3ff) + 384];

				x = tmp1 + tmp10;
				elem[out_col + 1] = range_limit[(x >> 5 & 0x3ff) + 384];
				x = tmp1 - tmp10;
				elem[out_col + 6] = range_limit[(x >> 5 & 0x3ff) + 384];

				x = tmp2 + tmp6;
				elem[out_col + 2] = range_limit[(x >> 5 & 0x3ff) + 384];
				x = tmp2 - tmp6;
				elem[out_col + 5] = range_limit[(x >> 5 & 0x3ff) + 384];

				x = tmp3 + tmp5;
				elem[out_col + 4] = range_limit[(x >> 5 & 0x3ff) + 384];
				x = tmp3 - tmp5;
				elem[out_col + 3] = range_limit[(x >> 5 & 0x3ff) + 384];

				ptr += 8; // advance pointer to next row

			}

			i++;
		}

	}

	static void scaleQuantTables(final ImageDecoder info) {

		for(int ci = 0; ci < 3; ci++) {
			final FrameComponent component;
			if((component = info.components[ci]).blockStride != 8) {
				throw new IllegalArgumentException(
					"not supported - we use only IDCT fast and a scaled "
						+ "size of DCTSIZE");
			}
			if(component.interleaved && component.rawQuantTable != null) {
				final int[] elem = component.quantTable;
				for(int j = 0; j < 64; j++) {
					elem[j] = (component.rawQuantTable[j]
						* InverseDct.aanScaleFactors[j] + 2048) >> 12;
				}
			}
		}

	}

}
