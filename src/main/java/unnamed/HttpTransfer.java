/*
 * Runs the transfer queue's state machine for an HTTP connection to baseUrl, which is built from
 * host and port. setState checks each request against STATE_MASKS. Entering state 2 starts one or
 * two ReaderThread readers, and entering state 0, 3 or 6 drops them. A 30-second check on
 * pingChannel moves to state 0 if the server has not responded or a reader reports isBusy.
 * retryOrFail also moves to state 0 after too many failures, and otherwise records a retry time.
 * Package-level static accessors expose the fields and locks to other classes.
 */
package unnamed;

public final class HttpTransfer extends AbstractTransferQueue implements Channel {

    /**
     * Entry s holds the states setState accepts from state s: 0 allows 2 and 5, 2 allows 0, 3 and
     * 5, 3 allows 2, and 5 allows 6. States 1, 4 and 6 allow none, and no mask holds the bits for
     * 1 or 4, so those two states are never entered.
     */
    private static final int[] STATE_MASKS = {
            STATE_BITS[2] | STATE_BITS[5], 0,
            STATE_BITS[0] | STATE_BITS[5] | STATE_BITS[3],
            STATE_BITS[2], 0, STATE_BITS[6], 0 };
    /**
     * isOwnerThread accepts only these reader threads, and only while they are active.
     * closeConnections sets both to null.
     */
    private ReaderThread          primaryConnection   = null;
    private ReaderThread          secondaryConnection = null;
    /**
     * Failures counted by retryOrFail. Entering state 2 sets it to 2.
     */
    private int                   retryCount          = 0;
    /**
     * Handle of the latest 30-second check. onTimeout ignores any other handle.
     */
    private int                   timeoutHandle       = -1;
    private boolean               hasResponded        = false;
    private String                baseUrl;
    private final Object          counterLock         = new Object();
    private int                   counter             = 0;
    private boolean               singleReader        = false;
    /**
     * setTimeoutFast switches this between 500 and 3000 ms.
     */
    private long                  timeoutMillis       = 3000L;
    private final Object          connectionLock      = new Object();
    private boolean               retryScheduled      = false;
    /**
     * Absolute time in ms, set five seconds after a failure recorded by retryOrFail.
     */
    private long                  retryAt             = 0L;
    private final Object          readLock            = new Object();
    private boolean               readerActive        = false;
    private int                   activeReaders       = 0;
    private final Object          connectionsLock     = new Object();

    /**
     * singleReader starts false, so opening starts two reader threads until closeSecondary sets it.
     */
    public HttpTransfer(final StatusListener outputChannel, final StatusListener inputChannel, final Scheduler pingChannel,
            final StatusListener statusChannel, final StatusListener controlChannel, final String host, final int port,
            final Scheduler scheduler, final StatusListener statusListener) {
        super(inputChannel, controlChannel, statusChannel, outputChannel, scheduler, pingChannel, statusListener);
        this.singleReader = false;
        this.setHost(host, port);
    }

    /**
     * The first check is scheduled whether or not state 2 was accepted.
     */
    public final void openConnection() {
        this.setState(2);
        this.timeoutHandle = this.pingChannel.schedule(this, 30000L);
    }

    public final void scheduleTimeout() {
        this.timeoutHandle = this.pingChannel.schedule(this, 30000L);
    }

    public final void setHost(final String host, final int port) {
        if (port == 80) {
            this.baseUrl = new StringBuffer().append("http://").append(host).append("/").toString();
        } else {
            this.baseUrl = new StringBuffer().append("http://").append(host).append(":").append(port).append("/").toString();
        }
    }

    /**
     * Ignores stale handles and every state other than 2. If any reader reports isBusy, or no
     * response has come since opening, the state moves to 0 and outputChannel learns whether the
     * send queue is idle and whether closing was marked. Otherwise the next check is scheduled.
     */
    public final void onTimeout(final int handle) {
        if (this.timeoutHandle != handle || !this.isActive()) {
            return;
        }
        boolean failed = false;
        synchronized (this.connectionsLock) {
            if ((this.primaryConnection != null && this.primaryConnection.isBusy())
                    || (this.secondaryConnection != null && this.secondaryConnection.isBusy()) || !this.hasResponded) {
                failed = true;
            }
        }
        if (!failed) {
            this.timeoutHandle = this.pingChannel.schedule(this, 30000L);
            return;
        }
        this.setState(0);
        this.outputChannel.notifyState(!this.hasPendingMessages(), this.isClosing());
    }

    public final void onIgnored(final short n) {
    }

    public final void cancelTimeout() {
        this.pingChannel.cancel(this.timeoutHandle);
    }

    /**
     * Refuses the current state, an out-of-range value, or a move missing from STATE_MASKS[state].
     * Otherwise it stores the new state and then runs that state's entry action.
     */
    protected final boolean setState(final int newState) {
        synchronized (this.stateLock) {
            if (newState == this.state) {
                return false;
            }
            if (newState < 0 || newState >= STATE_BITS.length) {
                return false;
            }
            if ((STATE_BITS[newState] & HttpTransfer.STATE_MASKS[this.state]) == 0) {
                return false;
            }
            this.state = newState;
            switch (newState) {
            case 2:
                // Starting at 2 means retryOrFail fails on the second failure: the first raises it
                // to 3 and schedules a retry, and the second raises it to 4, past the limit.
                this.retryCount = 2;
                this.hasResponded = false;
                this.outputChannel.onPrepare();
                synchronized (this.connectionsLock) {
                    (this.primaryConnection = new ReaderThread(this)).start();
                    // A second reader starts unless closeSecondary has set singleReader.
                    if (!this.singleReader) {
                        (this.secondaryConnection = new ReaderThread(this)).start();
                    }
                }
                this.outputChannel.onReady();
                break;
            case 5:
                break;
            case 3:
                this.closeConnections();
                break;
            // States 0, 3 and 6 all drop the readers, and only state 0 also calls onStop.
            case 0:
                this.closeConnections();
                this.outputChannel.onStop();
                break;
            case 6:
                this.closeConnections();
                break;
            default:
                return false;
            }
            return true;
        }
    }

    protected final long getWaitTimeout() {
        return 5000L;
    }

    /**
     * After closeConnections both fields are null, so every thread fails this check and
     * takeNextMessage returns null to former readers.
     */
    protected final boolean isOwnerThread(final Thread thread) {
        synchronized (this.connectionsLock) {
            return (thread == this.primaryConnection && this.primaryConnection.active)
                    || (thread == this.secondaryConnection && this.secondaryConnection.active);
        }
    }

    private boolean isOpenOrClosing() {
        synchronized (this.stateLock) {
            return (this.state == 2 || this.state == 5);
        }
    }

    private int nextCounter() {
        synchronized (this.counterLock) {
            return ++this.counter;
        }
    }

    /**
     * Cancels the pending check, marks both readers inactive and clears them, then wakes every
     * thread waiting on queueLock.
     */
    private void closeConnections() {
        this.pingChannel.cancel(this.timeoutHandle);
        synchronized (this.connectionsLock) {
            if (this.primaryConnection != null) {
                this.primaryConnection.active = false;
            }
            if (this.secondaryConnection != null) {
                this.secondaryConnection.active = false;
            }
            this.primaryConnection = null;
            this.secondaryConnection = null;
        }
        synchronized (this.queueLock) {
            this.queueLock.notifyAll();
        }
    }

    static boolean isConnectingOf(final HttpTransfer httpTransfer) {
        return httpTransfer.isOpenOrClosing();
    }

    static boolean isSingleReader(final HttpTransfer httpTransfer) {
        return httpTransfer.singleReader;
    }

    static long getTimeoutMillis(final HttpTransfer httpTransfer) {
        return httpTransfer.timeoutMillis;
    }

    static int getActiveReaders(final HttpTransfer httpTransfer) {
        return httpTransfer.activeReaders;
    }

    static int incrementActiveReaders(final HttpTransfer httpTransfer) {
        return ++httpTransfer.activeReaders;
    }

    static Object getConnectionLock(final HttpTransfer httpTransfer) {
        return httpTransfer.connectionLock;
    }

    static boolean isRetryScheduled(final HttpTransfer httpTransfer) {
        return httpTransfer.retryScheduled;
    }

    static boolean clearRetryScheduled(final HttpTransfer httpTransfer) {
        return httpTransfer.retryScheduled = false;
    }

    static long getRetryAt(final HttpTransfer httpTransfer) {
        return httpTransfer.retryAt;
    }

    static boolean isReaderActive(final HttpTransfer httpTransfer) {
        return httpTransfer.readerActive;
    }

    static Object getReadLock(final HttpTransfer httpTransfer) {
        return httpTransfer.readLock;
    }

    static int nextCounterOf(final HttpTransfer httpTransfer) {
        return httpTransfer.nextCounter();
    }

    static String getBaseUrl(final HttpTransfer httpTransfer) {
        return httpTransfer.baseUrl;
    }

    static Object getConnectionsLock(final HttpTransfer httpTransfer) {
        return httpTransfer.connectionsLock;
    }

    static ReaderThread getPrimaryConnection(final HttpTransfer httpTransfer) {
        return httpTransfer.primaryConnection;
    }

    static ReaderThread getSecondaryConnection(final HttpTransfer httpTransfer) {
        return httpTransfer.secondaryConnection;
    }

    /**
     * secondaryConnection must be set. Setting singleReader makes later openings start a single
     * reader.
     */
    static void closeSecondary(final HttpTransfer httpTransfer) {
        synchronized (httpTransfer.connectionsLock) {
            httpTransfer.secondaryConnection.active = false;
            httpTransfer.secondaryConnection = null;
            httpTransfer.singleReader = true;
        }
    }

    static boolean markResponded(final HttpTransfer httpTransfer) {
        return httpTransfer.hasResponded = true;
    }

    static int resetRetryCount(final HttpTransfer httpTransfer) {
        return httpTransfer.retryCount = 0;
    }

    static int getRetryCount(final HttpTransfer httpTransfer) {
        return httpTransfer.retryCount;
    }

    /**
     * Each call adds one failure. Past 3 it requests state 0 and notifies outputChannel only if
     * that change was accepted, which STATE_MASKS allows only from state 2. Otherwise it sets a
     * retry five seconds ahead.
     */
    static void retryOrFail(final HttpTransfer httpTransfer) {
        if (++httpTransfer.retryCount > 3) {
            if (httpTransfer.setState(0)) {
                httpTransfer.outputChannel.notifyState(!httpTransfer.hasPendingMessages(), httpTransfer.isClosing());
            }
        } else {
            httpTransfer.retryAt = System.currentTimeMillis() + 5000L;
            httpTransfer.retryScheduled = true;
        }
    }

    static int decrementActiveReaders(final HttpTransfer httpTransfer) {
        return --httpTransfer.activeReaders;
    }

    static boolean markReaderActive(final HttpTransfer httpTransfer) {
        return httpTransfer.readerActive = true;
    }

    static void setTimeoutFast(final HttpTransfer httpTransfer, final boolean fast) {
        if (fast) {
            httpTransfer.timeoutMillis = 500L;
        } else {
            httpTransfer.timeoutMillis = 3000L;
        }
    }
}
