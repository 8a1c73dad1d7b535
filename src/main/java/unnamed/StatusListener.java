/*
 * The transfer's peer callbacks, handed in by the caller. writeHeader starts each message the
 * transfer makes itself, dispatch receives the incoming messages in order, and the rest report
 * the link's state.
 */
package unnamed;

public interface StatusListener {
    boolean isConnected();

    void writeHeader(byte type, MemoryStream message);

    /**
     * message is positioned just after its sequence number.
     */
    void dispatch(int type, MemoryStream message);

    void notifyState(boolean allSent, boolean closing);

    void onPrepare();

    void onReady();

    void onStop();
}
