/*
 * Mutable per-component layout record that BlockDecoder reads for block counts, strides, sampling
 * and target plane id.
 */
package unnamed;

final class FrameComponent {
  int x;
  int y;
  int componentId;
  boolean interleaved;
  int blockCount;
  int blockStride;
  int[] quantTable = new int[64];
  int hSampling;
  int vSampling;
  int pixelWidth;
  int lastRowBlocks;
  int lastRowIndex;
  int skipBlocks;
  int rowBlocks;
  int rowStride;
  int blocksPerRow;
  int[] coefficients;
  int dcPredictor;
  int scanStart;
  int scanEnd;
}
