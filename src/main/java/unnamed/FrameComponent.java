/*
 * Mutable per-component layout record that BlockDecoder reads for block counts, strides, sampling
 * and target plane id.
 */
package unnamed;

final class FrameComponent {
  int acTableSlot;
  int componentId;
  int componentIndex;
  boolean interleaved;
  int dcTableSlot;
  int blockStride;
  int[] quantTable = new int[64];
  int sampledWidth;
  int heightInBlocks;
  int hSampling;
  int lastColumnWidth;
  int lastRowHeight;
  int mcuBlocks;
  int mcuHeight;
  int mcuSampleWidth;
  int mcuWidth;
  int[] rawQuantTable;
  int quantTableSlot;
  int vSampling;
  int widthInBlocks;
}
