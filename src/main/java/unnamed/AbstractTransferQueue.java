package unnamed;

/**
 * Outgoing messages are stamped with a sequence number and stay in sentQueue until the peer's
 * acknowledgement expires them. Incoming numbered messages are reordered through a 20-slot window
 * before dispatch. Numbers run 1 to 62000, and 0 marks an unnumbered message.
 */
public abstract class AbstractTransferQueue implements Channel {

    final StatusListener           inputChannel;
    final StatusListener           controlChannel;
    final StatusListener           statusChannel;
    final StatusListener           outputChannel;
    final Scheduler                pingChannel;
    final Scheduler                owner;
    final Object                   waitLock;
    final Object                   queueLock;
    final Object                   stateLock;
    /**
     * These are powers of two; HttpTransfer uses entry n as the bit for state n.
     */
    static final int[]             ZIGZAG_BLOCK_SIZES = { 1, 2, 4, 8, 16, 32, 64 };
    int                            state              = 0;
    private boolean                closing            = false;
    private final Object           closingLock        = new Object();
    private boolean                flushed            = false;
    /**
     * Slot k holds the incoming message k positions past the next expected number, and
     * pendingSequence[k] holds its type.
     */
    private final MemoryStream[]   pendingMessages    = new MemoryStream[20];
    private final int[]            pendingSequence    = new int[20];
    private int                    sequenceBase       = 0;
    private boolean                reconnecting       = false;
    private final Object           sequenceLock       = new Object();
    private int                    nextSequence       = 1;
    private final CommandQueue     sentQueue          = new CommandQueue();
    private final PendingQueue     sentTimes          = new PendingQueue();
    /**
     * Index in sentQueue of the next message to send, or -1 when nothing is waiting.
     */
    private int                    readyIndex         = -1;
    private boolean                wakePending        = false;
    private boolean                connectedFlag      = false;
    private int                    pendingBytes       = 0;
    private StatusListener         listener;

    protected AbstractTransferQueue(final StatusListener inputChannel, final StatusListener controlChannel, final StatusListener statusChannel,
            final StatusListener outputChannel, final Scheduler owner, final Scheduler pingChannel, final StatusListener listener) {
        waitLock = new Object();
        queueLock = new Object();
        stateLock = new Object();
        this.inputChannel = inputChannel;
        this.controlChannel = controlChannel;
        this.statusChannel = statusChannel;
        this.owner = owner;
        this.outputChannel = outputChannel;
        this.pingChannel = pingChannel;
        this.listener = listener;
    }

    public final boolean isReadable() {
        if (this.isActive() && this.connectedFlag) {
            return true;
        }
        return false;
    }

    public final void waitForAck() {
        this.waitForQueue();
        this.setState(3);
    }

    /**
     * Waits for the queue only when in state 5, then moves to 6.
     */
    public final void closeAndWait() {
        if (this.isStateFive()) {
            this.waitForQueue();
        }
        this.setState(6);
    }

    public final void sendKeepAlive(final MemoryStream message) {
        boolean close = false;
        final int state;
        state = this.getState();
        // Keepalives go out in states 1 to 4; in any other state they go out only while
        // statusChannel reports connected.
        if (state != 2 && state != 1) {
            close = this.statusChannel.isConnected();
        }
        if (state != 2 && state != 3 && state != 4 && state != 1 && !close) {
            return;
        }
        message.seal();
        this.enqueueSent(message);
    }

    public final boolean isFlushed() {
        boolean boolean1;
        synchronized (this.queueLock) {
            boolean1 = this.flushed;
        }
        return boolean1;
    }

    public final StatusListener getListener() {
        return this.listener;
    }

    public final boolean isActive() {
        if (this.getState() == 2) {
            return true;
        }
        return false;
    }

    public final void sendDisconnect() {
        this.setState(5);
        this.setState(6);
    }

    protected abstract boolean setState(final int p0);

    protected abstract long getWaitTimeout();

    public final void wakeReader() {
        synchronized (this.queueLock) {
            this.connectedFlag = true;
            this.queueLock.notify();
        }
    }

    protected final void markClosing() {
        synchronized (this.closingLock) {
            this.closing = true;
        }
    }

    protected final boolean isClosing() {
        boolean boolean1;
        synchronized (this.closingLock) {
            boolean1 = this.closing;
        }
        return boolean1;
    }

    protected abstract boolean isOwnerThread(final Thread p0);

    public final void reset() {
        synchronized (this.queueLock) {
            this.flushed = false;
            this.wakePending = false;
            this.connectedFlag = false;
            this.sentQueue.clear();
            this.sentTimes.clear();
            this.readyIndex = -1;
            for (int i = 0; i < 20; ++i) {
                this.pendingMessages[i] = null;
            }
            this.pendingBytes = 0;
            synchronized (this.sequenceLock) {
                this.nextSequence = 1;
                this.sequenceBase = 0;
            }
        }
    }

    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    /**
     * isActive is sampled before the move to state 5 changes its answer. If the link was up, a
     * type-10 message is queued; otherwise the state goes straight to 6.
     */
    public final void sendPingIfIdle() {
        final boolean b = this.isActive();
        this.setState(5);
        if (b && this.connectedFlag) {
            final MemoryStream memoryStream = new MemoryStream(40);
            this.statusChannel.writeHeader((byte) 10, memoryStream);
            memoryStream.seal();
            this.enqueueSent(memoryStream);
        } else {
            this.setState(6);
        }
    }

    protected final int getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    /**
     * The owner check and the wakePending read happen under both locks, so a reader replaced by a
     * concurrent state change cannot consume the wake-up.
     */
    protected final MemoryStream takeNextMessage(final int n, final Thread thread) {
        final boolean b;
        synchronized (this.stateLock) {
            synchronized (this.queueLock) {
                if (!this.isOwnerThread(thread)) {
                    return null;
                }
                b = this.wakePending;
                if (b) {
                    this.wakePending = false;
                }
            }
        }
        synchronized (this.queueLock) {
            if (!b) {
                if (this.readyIndex < 0) {
                    return null;
                }
                final MemoryStream channel;
                // A message longer than n is held back, not split; it stays at readyIndex for a
                // later call.
                if ((channel = (MemoryStream) this.sentQueue.get(this.readyIndex)).length() > n) {
                    return null;
                }
                // Unnumbered messages (stamp 0) are never acknowledged, so they leave the queue
                // once taken. Numbered ones stay for resending until they expire.
                if (this.sentTimes.valueAt(this.readyIndex) == 0) {
                    this.sentQueue.removeAt(this.readyIndex);
                    this.sentTimes.removeAt(this.readyIndex);
                } else {
                    ++this.readyIndex;
                }
                if (this.sentQueue.size <= this.readyIndex) {
                    this.readyIndex = -1;
                }
                return channel;
            }
            // A pending wake-up takes priority and is answered with a fresh type-39 message, which
            // is unnumbered and carries the current acknowledgement.
            return this.newControlMessage((byte) 39);
        }
    }

    protected final boolean isQueueEmpty() {
        boolean boolean1;
        synchronized (this.queueLock) {
            boolean1 = (this.readyIndex < 0 && !this.wakePending);
        }
        return boolean1;
    }

    protected final boolean hasPendingMessages() {
        boolean boolean1;
        synchronized (this.queueLock) {
            boolean1 = this.readyIndex >= 0;
        }
        return boolean1;
    }

    protected final boolean isConnectedFlag() {
        return this.connectedFlag;
    }

    /**
     * Dispatches in sequence order. After a message lands in the window, every consecutive filled
     * slot from 0 is delivered, the rest are shifted down, and sequenceBase advances by the number
     * delivered.
     */
    protected final void dispatchIncoming(final MemoryStream channel) {
        final byte type;
        if (this.queueIncoming(type = channel.type(), channel.readInt(), channel)) {
            this.outputChannel.dispatch(type, channel);
            return;
        }
        int n = 0;
        MemoryStream channel2;
        while (n < this.pendingMessages.length && (channel2 = this.pendingMessages[n]) != null) {
            this.pendingBytes -= channel2.size();
            this.outputChannel.dispatch(this.pendingSequence[n++], channel2);
        }
        synchronized (this.sequenceLock) {
            if (n != 0) {
                System.arraycopy(this.pendingMessages, n, this.pendingMessages, 0, this.pendingMessages.length - n);
                System.arraycopy(this.pendingSequence, n, this.pendingSequence, 0, this.pendingSequence.length - n);
                for (int i = this.pendingMessages.length - n; i < this.pendingMessages.length; ++i) {
                    this.pendingMessages[i] = null;
                }
                this.sequenceBase += n;
            }
            // sequenceBase wraps at 62000.
            if (this.sequenceBase >= 62000) {
                this.sequenceBase -= 62000;
            }
        }
    }

    protected final MemoryStream newControlMessage(final byte b) {
        final MemoryStream memoryStream = new MemoryStream(40);
        this.statusChannel.writeHeader(b, memoryStream);
        memoryStream.seal();
        this.stampOutgoing(memoryStream);
        return memoryStream;
    }

    /**
     * Rewinds to the head so every unacknowledged message is sent again.
     */
    protected final void signalReady() {
        synchronized (this.queueLock) {
            if (this.connectedFlag) {
                this.wakePending = true;
            }
            if (!this.sentQueue.isEmpty()) {
                this.readyIndex = 0;
            }
            this.queueLock.notifyAll();
        }
    }

    protected final void setFlushed(final boolean flushed) {
        synchronized (this.queueLock) {
            this.flushed = flushed;
        }
    }

    protected final void clearFlags() {
        synchronized (this.queueLock) {
            this.wakePending = false;
            this.flushed = false;
        }
        this.connectedFlag = false;
    }

    /**
     * n is the peer's acknowledgement. Head entries stamped from n-2000 to n are dropped, and so
     * are entries stamped n+2000 or more; n=100 drops stamps 0 to 100 and 2100 upward. Removal
     * stops at the first head that matches neither range. readyIndex shifts with each removal so
     * it keeps pointing at the same message.
     */
    private void expireOldMessages(final int n) {
        synchronized (this.queueLock) {
            final boolean b = this.readyIndex >= 0;
            while (!this.sentQueue.isEmpty()
                    && (this.sentTimes.valueAt(0) <= n && this.sentTimes.valueAt(0) + 2000 >= n || this.sentTimes
                            .valueAt(0) >= n + 2000)) {
                this.sentQueue.removeAt(0);
                this.sentTimes.removeAt(0);
                --this.readyIndex;
            }
            // If the next-to-send message was itself removed, sending resumes at the new head.
            if (b && !this.sentQueue.isEmpty() && this.readyIndex < 0) {
                this.readyIndex = Math.max(this.readyIndex, 0);
            }
        }
    }

    private boolean isStateFive() {
        boolean boolean1;
        synchronized (this.stateLock) {
            boolean1 = (this.state == 5);
        }
        return boolean1;
    }

    /**
     * With sequenceBase 5 and number 7 the result is 0x00050007. The counter cycles 1 to 62000.
     */
    private int nextSequenceNumber(final boolean b) {
        synchronized (this.sequenceLock) {
            int n2;
            if (b) {
                if (this.nextSequence > 62000) {
                    this.nextSequence = 1;
                }
                n2 = this.nextSequence++;
            } else {
                n2 = 0;
            }
            // upper half acknowledges received messages, lower half numbers this one
            return this.sequenceBase << 16 & ~0xFFFF | n2;
        }
    }

    /**
     * Steps past the header to the sequence field: 19 bytes for type 1 (4+1+1+4+8+1) and one byte
     * for other types. It then writes the stamp and restores the position. Types 39 and 32 get
     * number 0. Returns the low 16 bits.
     */
    private int stampOutgoing(final MemoryStream channel) {
        final short n = (short) (channel.length() - 2);
        final int position = channel.position();
        channel.setLength(n);
        final byte type;
        final boolean b = (type = channel.type()) != 39 && type != 32;
        if (type == 1) {
            channel.readInt();
            channel.readByte();
            channel.readByte();
            channel.readInt();
            channel.readLong();
            channel.readByte();
        } else {
            channel.readByte();
        }
        final int nextSequenceNumber;
        channel.writeSequence(nextSequenceNumber = this.nextSequenceNumber(b));
        channel.setPosition(position);
        return nextSequenceNumber & 0xFFFF;
    }

    // returns true for unnumbered messages; numbered ones are buffered until they arrive in order
    private boolean queueIncoming(final int n, final int n2, final MemoryStream channel) {
        // The low half is the sender's number; the high half acknowledges messages this side sent.
        final int n3 = n2 & 0xFFFF;
        this.expireOldMessages(n2 >> 16 & 0xFFFF);
        synchronized (this.sequenceLock) {
            int n5 = (this.sequenceBase == 62000) ? 1 : (this.sequenceBase + 1);
            if (n3 == 0) {
                return true;
            }
            if (n5 == n3) {
                this.pendingMessages[0] = channel;
                this.pendingSequence[0] = n;
                this.pendingBytes += channel.size();
                return false;
            }
            // The slot is the distance ahead of the expected number. Up to 2000 behind gives -1
            // and nothing is stored. Further behind is counted through the wrap; expected 61990
            // and received 5 give slot 15.
            if (n3 >= n5) {
                n5 = n3 - n5;
            } else if (n5 - n3 > 2000) {
                n5 = 62000 - n5 + n3;
            } else {
                n5 = -1;
            }
            // A distance of 20 or more, or more than 70000 buffered bytes, drops the message and
            // calls signalReady. A slot already filled keeps its first copy.
            if (n5 < 20 && this.pendingBytes + channel.size() <= 70000) {
                if (n5 >= 0 && this.pendingMessages[n5] == null) {
                    this.pendingMessages[n5] = channel;
                    this.pendingSequence[n5] = n;
                    this.pendingBytes += channel.size();
                }
            } else {
                this.signalReady();
            }
            return false;
        }
    }

    /**
     * Once a type-10 message has been queued, every later call returns without queuing, and reset
     * does not clear this.
     */
    private void enqueueSent(final MemoryStream channel) {
        final int stampOutgoing;
        final int n = stampOutgoing = this.stampOutgoing(channel);
        final int position = channel.position();
        channel.skip(2);
        final byte type;
        final boolean b = (type = channel.type()) == 10;
        channel.setPosition(position);
        final Object queueLock = this.queueLock;
        synchronized (queueLock) {
            if (this.reconnecting) {
                return;
            }
            this.reconnecting = b;
            // At 100 entries, expiry is forced with the oldest stamp as the acknowledgement, which
            // drops at least that entry.
            if (this.sentQueue.size >= 100) {
                this.expireOldMessages(this.sentTimes.valueAt(0));
            }
            this.sentQueue.add(channel);
            this.sentTimes.add(n);
            // If nothing was waiting, the new message becomes next and one waiting reader is
            // woken.
            if (this.readyIndex < 0) {
                this.readyIndex = this.sentQueue.size - 1;
                this.queueLock.notify();
            }
        }
    }

    /**
     * Waits once, for at most getWaitTimeout ms, and only if sent messages remain; it does not
     * loop until the queue is empty.
     */
    private void waitForQueue() {
        synchronized (this.waitLock) {
            final boolean b;
            synchronized (this.queueLock) {
                b = this.sentQueue.isEmpty();
            }
            if (!b) {
                try {
                    this.waitLock.wait(this.getWaitTimeout());
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
