package unnamed;

// a lookup/decode combination for a single DCT huffman coding table
// the lookup tables are indexed by the next 8 bits of the stream
final class HuffmanDecodeTable {

	// the code length for codes of 1-8 bits and 0 if more bits must be read
	final int[] lookupLength = new int[256];

	final short[] lookupValue = new short[256];

	final int[] maxCode = new int[18];

	HuffmanTable spec;

	final int[] valOffset = new int[17];

}
