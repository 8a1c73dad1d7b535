/*
 * Decodes one row of block groups into byte planes. For each pass and column it resets the working
 * blocks, lets the ScanDecoder fill them, and then runs the inverse DCT on each interleaved
 * component's blocks at their pixel offsets. passCount must first be set by updatePassCount.
 * Afterwards it advances image.mcuRow, returning 3 while rows remain or calling reset and
 * returning 4.
 */
package unnamed;

final class BlockDecoder {
   /**
    * Rows 0 to 9 are working blocks for one column. Row 10 is copied over them to reset them
    * before each decode.
    */
   private final short[][] workTable = new short[11][64];
   int passCount;

   final int decodeBlocks(ImageDecoder image, byte[][][] targetPlanes) {
      int lastColumn = image.mcusPerLine - 1;
      int lastRow = image.mcuRows - 1;
      short[][] blockBuffer = this.workTable;
      short[] scratchBlock = blockBuffer[10];
      int blockRows = image.blocksInMcu;
      int componentCount = image.componentsInScan;
      int passes = this.passCount;
      int currentRow = image.mcuRow;
      InverseDct idct = image.inverseDct;
      ScanDecoder scanDecoder = image.scanDecoder;

      for(int pass = 0; pass < passes; ++pass) {
         for(int col = 0; col <= lastColumn; ++col) {
            int blockIndex;
            for(blockIndex = 0; blockIndex < blockRows; ++blockIndex) {
               // Only the first blockRows working blocks are reset; later rows keep old contents.
               System.arraycopy(scratchBlock, 0, blockBuffer[blockIndex], 0, 64);
            }

            scanDecoder.decodeBlocks(image, blockBuffer);
            blockIndex = 0;

            for(int compIdx = 0; compIdx < componentCount; ++compIdx) {
               FrameComponent component = image.components[compIdx];
               int lastRowHeight = component.lastRowHeight;
               int hStep = component.blockStride;
               int blockInc = component.mcuWidth;
               int blockLimit = component.mcuHeight;
               int columnBlocks;
               int rowCursor;
               if (!component.interleaved) {
                  // Non-interleaved components are not transformed here; blockIndex skips over
                  // their blocks so later components still find theirs.
                  blockIndex += component.mcuBlocks;
               } else {
                  // The last column transforms lastColumnWidth blocks per row instead of
                  // mcuWidth.
                  columnBlocks = col < lastColumn ? blockInc : component.lastColumnWidth;
                  byte[][] planeData = targetPlanes[component.componentIndex];
                  // Example: blockStride 8, pass 1, block row 2 gives y = 8 + 2×8 = 24. x starts
                  // at col × mcuSampleWidth and moves 8 per block.
                  int y = pass * hStep;
                  rowCursor = col * component.mcuSampleWidth;

                  for(int blkRow = 0; blkRow < blockLimit; ++blkRow) {
                     // Before the last row every block row is transformed. On the last row only
                     // those with pass + blkRow below lastRowHeight are, so with lastRowHeight 1
                     // and pass 0 only block row 0 is drawn.
                     if (currentRow < lastRow || pass + blkRow < lastRowHeight) {
                        int sx = rowCursor;

                        for(int blk = 0; blk < columnBlocks; ++blk) {
                           idct.idctBlock(image, component, blockBuffer[blockIndex + blk], planeData, y, sx);
                           sx += hStep;
                        }
                     }

                     // The advance happens even for skipped rows and short last columns, so buffer
                     // positions stay aligned with the scan decoder's layout.
                     blockIndex += blockInc;
                     y += hStep;
                  }
               }
            }
         }
      }

      image.mcuRowsDecoded++;
      if (++image.mcuRow < image.mcuRows) {
         this.updatePassCount(image);
         return 3;
      } else {
         image.reset();
         return 4;
      }
   }

   /**
    * Multi-component images use one pass. A single component uses vSampling passes for every row
    * but the last and lastRowHeight passes for the last. With passCount still 0, decodeBlocks
    * transforms nothing.
    */
   final void updatePassCount(ImageDecoder image) {
      if (image.componentsInScan > 1) {
         this.passCount = 1;
      } else if (image.mcuRow < image.mcuRows - 1) {
         this.passCount = image.components[0].vSampling;
      } else {
         this.passCount = image.components[0].lastRowHeight;
      }

   }
}
