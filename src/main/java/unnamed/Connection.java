/*
 * The view that the caller hands to EventPump.setView. The pump reads and writes the pointer
 * fields on its own thread and calls the methods below; the caller sets the rest.
 */
package unnamed;

public abstract class Connection {
    /**
     * While set, each idle turn of the pump applies the pending items from firstPending() on.
     */
    public boolean flushing;
    public CommandQueue pendingQueue = new CommandQueue();
    /**
     * Receives the failures of key repeats.
     */
    public ByteStream logger;
    public long pressTime;
    public int lastPointerY;
    public int pressX;
    public int pressY;
    public boolean dragging;
    public int moveCount;
    public Player pointerTarget;
    /**
     * Pixels a pointer must move before a drag starts; 0 means screenHeight / 60.
     */
    public int dragThreshold;
    public int screenHeight;

    public abstract Player getPlayer();

    public abstract void onKey(int key);

    public abstract Player targetAt(int y);

    public abstract int firstPending();

    public abstract Player itemAt(int index);

    public abstract long getTime();

    public abstract void tick();

    public abstract void setRunning(boolean running);
}
