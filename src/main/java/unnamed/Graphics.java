/*
 * The caller's ARGB pixel buffer that ImageDecoder.decodeRegion draws into; stride is the number
 * of ints from one row to the next.
 */
package unnamed;

public final class Graphics {
    public int[] pixels;
    public int stride;
}
