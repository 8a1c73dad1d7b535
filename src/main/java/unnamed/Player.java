/*
 * A component of the view: the player that takes keys, the pointer target under a press and each
 * pending item that an idle turn applies. EventPump calls it on its own thread.
 */
package unnamed;

public interface Player {
    void handleKey(int key);

    void repeatKey(int key);

    boolean isKeyHeld(int key);

    void onReady(short value);

    void onPress(int x, int y);

    /**
     * step is the move since the last drag, dx and dy the offsets from the press point.
     */
    void onDrag(int step, int dx, int dy, int count);

    void onScroll(int distance, int speed);

    void onRelease(int x, int y, boolean dragged);

    void apply(long time);
}
