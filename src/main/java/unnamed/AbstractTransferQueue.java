/*
 * Keeps a numbered send queue and an in-order receive window for a channel whose state rules come
 * from a subclass through setState, getWaitTimeout and isOwnerThread. Outgoing messages go through
 * enqueueSent, which stamps them and appends them to sentQueue with their numbers in sentTimes.
 * takeNextMessage then hands them to the owner thread from readyIndex, and numbered ones stay
 * queued until an acknowledgement expires them. Incoming messages enter dispatchIncoming:
 * queueIncoming expires sent entries using the peer's half of the stamp and slots numbered
 * messages into pendingMessages, and the run filled from slot 0 is then dispatched. Every outgoing
 * stamp carries sequenceBase in its upper half.
 */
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
     * One bit per state 0 to 6. A subclass tests STATE_BITS[newState] against a mask of the states
     * allowed after the current one.
     */
    static final int[]             STATE_BITS         = { 1, 2, 4, 8, 16, 32, 64 };
    int                            state              = 0;
    private boolean                closing            = false;
    private final Object           closingLock        = new Object();
    private boolean                flushed            = false;
    /**
     * Receive window: slot k holds the message numbered sequenceBase+1+k, wrapping past 62000, and
     * stays null until that message arrives.
     */
    private final MemoryStream[]   pendingMessages    = new MemoryStream[20];
    /**
     * Type byte of the message in the same slot, passed to outputChannel.dispatch when the slot is
     * drained.
     */
    private final int[]            pendingSequence    = new int[20];
    /**
     * Number of the last message delivered in order. The next expected number is one above it.
     */
    private int                    sequenceBase       = 0;
    /**
     * Set once a type-10 message is queued. From then on enqueueSent drops every further message.
     */
    private boolean                closeQueued        = false;
    private final Object           sequenceLock       = new Object();
    private int                    nextSequence       = 1;
    /**
     * sentQueue and sentTimes are parallel: sentTimes at i holds the 16-bit number stamped on the
     * message at i, and 0 for an unnumbered one.
     */
    private final CommandQueue     sentQueue          = new CommandQueue();
    private final PendingQueue     sentTimes          = new PendingQueue();
    /**
     * Index in sentQueue of the next message to hand out. It is negative when none is waiting, and
     * can drop below -1 after expiry.
     */
    private int                    readyIndex         = -1;
    /**
     * When set, takeNextMessage returns a fresh type-39 message before anything from sentQueue.
     */
    private boolean                wakePending        = false;
    private boolean                connectedFlag      = false;
    /**
     * Sum of size() over the messages held in pendingMessages. queueIncoming refuses any message
     * that would take it past 70000.
     */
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

    /**
     * Blocks up to getWaitTimeout() ms while sent messages remain, then requests state 3, which
     * the subclass may refuse.
     */
    public final void waitForAck() {
        this.waitForQueue();
        this.setState(3);
    }

    public final void closeAndWait() {
        if (this.isStateFive()) {
            this.waitForQueue();
        }
        this.setState(6);
    }

    /**
     * The message is queued in states 1 to 4, or in any other state while
     * statusChannel.isConnected() is true. States 1 and 2 skip that query.
     */
    public final void sendKeepAlive(final MemoryStream message) {
        boolean connected = false;
        final int state;
        state = this.getState();
        if (state != 2 && state != 1) {
            connected = this.statusChannel.isConnected();
        }
        if (state != 2 && state != 3 && state != 4 && state != 1 && !connected) {
            return;
        }
        message.seal();
        this.enqueueSent(message);
    }

    public final boolean isFlushed() {
        synchronized (this.queueLock) {
            return this.flushed;
        }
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

    /**
     * Each of the two steps goes through setState, which may refuse it.
     */
    public final void sendDisconnect() {
        this.setState(5);
        this.setState(6);
    }

    protected abstract boolean setState(final int newState);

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
        synchronized (this.closingLock) {
            return this.closing;
        }
    }

    protected abstract boolean isOwnerThread(final Thread thread);

    /**
     * Returns the send queue, the receive window and both counters to their starting values.
     * state, closing and closeQueued are left as they are.
     */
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
     * isActive is read before setState(5), which can change it. An active, connected channel then
     * queues a type-10 message, and closeQueued blocks sends after it. Otherwise state 6 is
     * requested directly.
     */
    public final void sendPingIfIdle() {
        final boolean wasActive = this.isActive();
        this.setState(5);
        if (wasActive && this.connectedFlag) {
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
     * Only the subclass's owner thread gets anything back; any other thread gets null. A pending
     * wake is consumed and answered with a new type-39 message. Otherwise the message at
     * readyIndex is returned if it fits in maxLength.
     */
    protected final MemoryStream takeNextMessage(final int maxLength, final Thread thread) {
        final boolean wake;
        synchronized (this.stateLock) {
            synchronized (this.queueLock) {
                if (!this.isOwnerThread(thread)) {
                    return null;
                }
                wake = this.wakePending;
                if (wake) {
                    this.wakePending = false;
                }
            }
        }
        synchronized (this.queueLock) {
            if (!wake) {
                if (this.readyIndex < 0) {
                    return null;
                }
                final MemoryStream message;
                // A message longer than maxLength is held back, not split; it stays at readyIndex
                // for a later call.
                if ((message = (MemoryStream) this.sentQueue.get(this.readyIndex)).length() > maxLength) {
                    return null;
                }
                // Entries stamped 0 are removed once handed out, while numbered ones stay and
                // readyIndex moves past them. With stamps [5, 0] and readyIndex 0, the first call
                // returns the 5 and sets readyIndex to 1. The second call returns and removes the
                // 0, and since size 1 <= 1, readyIndex becomes -1.
                if (this.sentTimes.valueAt(this.readyIndex) == 0) {
                    this.sentQueue.removeAt(this.readyIndex);
                    this.sentTimes.removeAt(this.readyIndex);
                } else {
                    ++this.readyIndex;
                }
                if (this.sentQueue.size <= this.readyIndex) {
                    this.readyIndex = -1;
                }
                return message;
            }
            return this.newControlMessage((byte) 39);
        }
    }

    protected final boolean isQueueEmpty() {
        synchronized (this.queueLock) {
            return (this.readyIndex < 0 && !this.wakePending);
        }
    }

    protected final boolean hasPendingMessages() {
        synchronized (this.queueLock) {
            return this.readyIndex >= 0;
        }
    }

    protected final boolean isConnectedFlag() {
        return this.connectedFlag;
    }

    /**
     * Unnumbered messages are dispatched at once. Otherwise the filled run from slot 0 is
     * dispatched in order, the window shifts left by that count, and sequenceBase rises by it.
     * Example: with sequenceBase 61999 and slots 0 and 1 holding 62000 and 1, two messages go out
     * and sequenceBase becomes 62001, which is reduced to 1.
     */
    protected final void dispatchIncoming(final MemoryStream message) {
        final byte type;
        if (this.queueIncoming(type = message.type(), message.readInt(), message)) {
            this.outputChannel.dispatch(type, message);
            return;
        }
        int delivered = 0;
        MemoryStream pending;
        while (delivered < this.pendingMessages.length && (pending = this.pendingMessages[delivered]) != null) {
            this.pendingBytes -= pending.size();
            this.outputChannel.dispatch(this.pendingSequence[delivered++], pending);
        }
        synchronized (this.sequenceLock) {
            if (delivered != 0) {
                System.arraycopy(this.pendingMessages, delivered, this.pendingMessages, 0, this.pendingMessages.length - delivered);
                System.arraycopy(this.pendingSequence, delivered, this.pendingSequence, 0, this.pendingSequence.length - delivered);
                for (int i = this.pendingMessages.length - delivered; i < this.pendingMessages.length; ++i) {
                    this.pendingMessages[i] = null;
                }
                this.sequenceBase += delivered;
            }
            if (this.sequenceBase >= 62000) {
                this.sequenceBase -= 62000;
            }
        }
    }

    /**
     * For type 39 the number is 0, so the message takes no place in the outgoing sequence but
     * still carries sequenceBase.
     */
    protected final MemoryStream newControlMessage(final byte type) {
        final MemoryStream memoryStream = new MemoryStream(40);
        this.statusChannel.writeHeader(type, memoryStream);
        memoryStream.seal();
        this.stampOutgoing(memoryStream);
        return memoryStream;
    }

    /**
     * Rewinds readyIndex to 0 so every entry still in sentQueue is handed out again. When
     * connectedFlag is set, a type-39 message is handed out first.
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
     * ack is the peer's acknowledgement. Head entries stamped from ack-2000 to ack are dropped, and
     * so are entries stamped ack+2000 or more; ack=100 drops stamps 0 to 100 and 2100 upward.
     * Removal stops at the first head that matches neither range. readyIndex shifts with each
     * removal so it keeps pointing at the same message.
     */
    private void expireOldMessages(final int ack) {
        synchronized (this.queueLock) {
            // Remembered because the loop below may drive readyIndex below 0.
            final boolean hadNext = this.readyIndex >= 0;
            while (!this.sentQueue.isEmpty()
                    && (this.sentTimes.valueAt(0) <= ack && this.sentTimes.valueAt(0) + 2000 >= ack || this.sentTimes
                            .valueAt(0) >= ack + 2000)) {
                this.sentQueue.removeAt(0);
                this.sentTimes.removeAt(0);
                --this.readyIndex;
            }
            // If the waiting message was itself expired, sending resumes at the new head. For
            // example, readyIndex 1 with three heads removed gives -2, which becomes 0.
            if (hadNext && !this.sentQueue.isEmpty() && this.readyIndex < 0) {
                this.readyIndex = Math.max(this.readyIndex, 0);
            }
        }
    }

    private boolean isStateFive() {
        synchronized (this.stateLock) {
            return (this.state == 5);
        }
    }

    /**
     * With sequenceBase 5 and number 7 the result is 0x00050007. The counter cycles 1 to 62000.
     */
    private int nextSequenceNumber(final boolean numbered) {
        synchronized (this.sequenceLock) {
            int number;
            if (numbered) {
                // After 62000 the counter restarts at 1, so 0 stays reserved for unnumbered
                // messages.
                if (this.nextSequence > 62000) {
                    this.nextSequence = 1;
                }
                number = this.nextSequence++;
            } else {
                number = 0;
            }
            // upper half acknowledges received messages, lower half numbers this one
            return this.sequenceBase << 16 & ~0xFFFF | number;
        }
    }

    private int stampOutgoing(final MemoryStream message) {
        final int length = message.length() - 2;
        final int position = message.position();
        message.setLength(length);
        final byte type;
        // Types 39 and 32 get number 0, and every other type takes the next number.
        final boolean numbered = (type = message.type()) != 39 && type != 32;
        // Type 1 has int, byte, byte, int, long and byte fields before the sequence is written,
        // while other types have one byte.
        if (type == 1) {
            message.readInt();
            message.readByte();
            message.readByte();
            message.readInt();
            message.readLong();
            message.readByte();
        } else {
            message.readByte();
        }
        final int stamp;
        message.writeSequence(stamp = this.nextSequenceNumber(numbered));
        message.setPosition(position);
        return stamp & 0xFFFF;
    }

    // returns true for unnumbered messages; numbered ones are buffered until they arrive in order
    private boolean queueIncoming(final int type, final int stamp, final MemoryStream message) {
        // The low half is the sender's number for this message. The high half is the peer's
        // sequenceBase, used to expire sent entries.
        final int number = stamp & 0xFFFF;
        this.expireOldMessages(stamp >> 16 & 0xFFFF);
        synchronized (this.sequenceLock) {
            // slot starts as the expected number, which is sequenceBase+1, wrapping to 1.
            int slot = (this.sequenceBase == 62000) ? 1 : (this.sequenceBase + 1);
            if (number == 0) {
                return true;
            }
            // The expected message goes to slot 0 and false is returned, so dispatchIncoming
            // drains it together with any buffered successors.
            if (slot == number) {
                this.pendingMessages[0] = message;
                this.pendingSequence[0] = type;
                this.pendingBytes += message.size();
                return false;
            }
            // slot becomes the distance ahead of the expected number. A number more than 2000
            // below it counts as wrapped: expected 61990 and number 5 give 62000-61990+5 = 15. A
            // number within 2000 below it gets -1.
            if (number >= slot) {
                slot = number - slot;
            } else if (slot - number > 2000) {
                slot = 62000 - slot + number;
            } else {
                slot = -1;
            }
            // A distance of -1 or an already filled slot is dropped without effect. A distance of
            // 20 or more, or a message that would push pendingBytes past 70000, is not stored, and
            // signalReady is called instead.
            if (slot < 20 && this.pendingBytes + message.size() <= 70000) {
                if (slot >= 0 && this.pendingMessages[slot] == null) {
                    this.pendingMessages[slot] = message;
                    this.pendingSequence[slot] = type;
                    this.pendingBytes += message.size();
                }
            } else {
                this.signalReady();
            }
            return false;
        }
    }

    private void enqueueSent(final MemoryStream message) {
        final int stamp = this.stampOutgoing(message);
        // The type is read two bytes past the current position, and the position is then restored.
        final int position = message.position();
        message.skip(2);
        final byte type;
        final boolean isClose = (type = message.type()) == 10;
        message.setPosition(position);
        synchronized (this.queueLock) {
            if (this.closeQueued) {
                return;
            }
            this.closeQueued = isClose;
            // At 100 entries the head's own stamp is passed as the acknowledgement. This always
            // removes the head: with stamps [50, 51, ...] only 50 goes.
            if (this.sentQueue.size >= 100) {
                this.expireOldMessages(this.sentTimes.valueAt(0));
            }
            this.sentQueue.add(message);
            this.sentTimes.add(stamp);
            // If nothing was waiting, the new message becomes next and one thread waiting on
            // queueLock is woken.
            if (this.readyIndex < 0) {
                this.readyIndex = this.sentQueue.size - 1;
                this.queueLock.notify();
            }
        }
    }

    /**
     * Waits only if sentQueue is non-empty at the check. A notify on waitLock, the timeout or an
     * interrupt ends the wait, and an interrupt's status is set again.
     */
    private void waitForQueue() {
        synchronized (this.waitLock) {
            final boolean empty;
            synchronized (this.queueLock) {
                empty = this.sentQueue.isEmpty();
            }
            if (!empty) {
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
