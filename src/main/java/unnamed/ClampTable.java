/*
 * Index 256 to 511 map to themselves, 512 to 895 hold -1, and 1280 to 1407 repeat 0 to 127.
 */
package unnamed;

final class ClampTable {
  final byte[] table = new byte[1408];

  public ClampTable() {
    for(int i = 0; i <= 255; ++i) {
      this.table[i + 256] = (byte)i;
    }

    for(int i = 128; i < 512; ++i) {
      this.table[i + 384] = -1;
    }

    for(int i = 0; i < 128; ++i) {
      this.table[i + 1280] = this.table[i + 256];
    }

  }
}
