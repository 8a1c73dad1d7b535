/*
 * A message of the transfer: a 2-byte big-endian length counting the bytes after it, the type
 * byte, the 4-byte sequence, then the payload. It grows as it is written; reads and writes share
 * one position, and all values are big-endian.
 */
package unnamed;

public final class MemoryStream {
    byte[] buffer;
    private int count = 0;
    private int position = 0;

    public MemoryStream(final int capacity) {
        this.buffer = new byte[capacity];
    }

    /**
     * The type byte, whatever the position.
     */
    public final byte type() {
        return this.buffer[2];
    }

    /**
     * Bytes written.
     */
    public final int length() {
        return this.count;
    }

    /**
     * Bytes held.
     */
    public final int size() {
        return this.buffer.length;
    }

    public final int position() {
        return this.position;
    }

    public final void setPosition(final int position) {
        this.position = position;
    }

    public final void skip(final int n) {
        this.position += n;
    }

    /**
     * Ends writing and goes back to the start.
     */
    public final void seal() {
        this.position = 0;
    }

    /**
     * Writes the length field and leaves the position after it.
     */
    public final void setLength(final int length) {
        this.position = 0;
        this.writeByte(length >> 8);
        this.writeByte(length);
    }

    public final byte readByte() {
        return this.buffer[this.position++];
    }

    public final int readInt() {
        return (this.readByte() & 0xFF) << 24 | (this.readByte() & 0xFF) << 16 | (this.readByte() & 0xFF) << 8
                | this.readByte() & 0xFF;
    }

    public final long readLong() {
        return (long) this.readInt() << 32 | this.readInt() & 0xFFFFFFFFL;
    }

    public final void writeByte(final int value) {
        if (this.position >= this.buffer.length) {
            final byte[] larger = new byte[this.buffer.length * 2 + 1];
            System.arraycopy(this.buffer, 0, larger, 0, this.count);
            this.buffer = larger;
        }
        this.buffer[this.position++] = (byte) value;
        if (this.position > this.count) {
            this.count = this.position;
        }
    }

    public final void writeSequence(final int value) {
        this.writeByte(value >> 24);
        this.writeByte(value >> 16);
        this.writeByte(value >> 8);
        this.writeByte(value);
    }

    public final void write(final byte[] data, final int offset, final int length) {
        for (int i = 0; i < length; ++i) {
            this.writeByte(data[offset + i]);
        }
    }
}
