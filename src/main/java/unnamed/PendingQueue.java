/*
 * A growable list of ints, kept beside the transfer's sent messages for their stamps.
 */
package unnamed;

final class PendingQueue {
    private int size = 0;
    private int[] values = new int[8];

    final void add(final int value) {
        if (this.size >= this.values.length) {
            // Capacity doubles from 8 to 16, then to 32 and so on, and it never shrinks.
            final int[] larger = new int[this.values.length * 2];
            System.arraycopy(this.values, 0, larger, 0, this.size);
            this.values = larger;
        }
        this.values[this.size++] = value;
    }

    final int valueAt(final int index) {
        return this.values[index];
    }

    /**
     * index must be below size; the shift leaves the old last slot holding a stale value, which is
     * never read.
     */
    final void removeAt(final int index) {
        System.arraycopy(this.values, index + 1, this.values, index, this.size - index - 1);
        --this.size;
    }

    final void clear() {
        // The values stay in the array until later adds overwrite them.
        this.size = 0;
    }
}
