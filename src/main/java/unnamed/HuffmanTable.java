/*
 * Seventeen bit-count slots and 256 symbol slots.
 */
package unnamed;

final class HuffmanTable {
  final short[] bitCounts = new short[17];
  final short[] symbols = new short[256];

  public HuffmanTable() {}
}
