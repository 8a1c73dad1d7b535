/*
 * A growable list of objects: the pump's queues, a view's pending items and the transfer's sent
 * messages. items holds the first size entries in order.
 */
package unnamed;

public final class CommandQueue {
    public int size = 0;
    public Object[] items = new Object[8];

    public final void add(Object item) {
        if (this.size >= this.items.length) {
            this.grow();
        }
        this.items[this.size++] = item;
    }

    public final Object get(int index) {
        return this.items[index];
    }

    /**
     * Shifts the later entries down one slot and returns the removed one.
     */
    public final Object removeAt(int index) {
        Object item = this.items[index];
        System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
        this.items[--this.size] = null;
        return item;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final void clear() {
        for (int i = 0; i < this.size; ++i) {
            this.items[i] = null;
        }
        this.size = 0;
    }

    /**
     * Doubles the capacity, keeping the entries.
     */
    public final void grow() {
        Object[] larger = new Object[this.items.length * 2];
        System.arraycopy(this.items, 0, larger, 0, this.size);
        this.items = larger;
    }
}
