/*
 * One of HttpTransfer's readers. While it is active and the transfer is open or closing, it takes
 * the next queued message that fits, or waits on queueLock up to the timeout and then, once the
 * transfer is woken, polls with an empty body, and POSTs it to the base URL plus the request
 * counter. The response is zero or more messages back to back; each goes to dispatchIncoming, one
 * reader at a time. A failed request goes to retryOrFail, and the reader waits out a scheduled
 * retry before every unacknowledged message is sent again. The last reader to leave clears the
 * link's flags.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ReaderThread extends Thread {

    /**
     * The longest message a 2-byte length field describes; takeNextMessage holds back longer ones.
     */
    private static final int MAX_MESSAGE = 0xFFFF + 2;

    /**
     * Cleared by HttpTransfer when it drops this reader; the loop then ends.
     */
    volatile boolean              active              = true;
    private volatile boolean      busy                = false;
    private final HttpTransfer    transfer;

    ReaderThread(final HttpTransfer transfer) {
        this.transfer = transfer;
        this.setDaemon(true);
    }

    /**
     * True while a request is on its way.
     */
    final boolean isBusy() {
        return this.busy;
    }

    public final void run() {
        final HttpTransfer transfer = this.transfer;
        synchronized (HttpTransfer.getConnectionLock(transfer)) {
            HttpTransfer.incrementActiveReaders(transfer);
        }
        while (this.active && HttpTransfer.isConnectingOf(transfer)) {
            if (this.waitOutRetry()) {
                continue;
            }
            MemoryStream message = transfer.takeNextMessage(MAX_MESSAGE, this);
            if (message == null) {
                synchronized (transfer.queueLock) {
                    if (transfer.isQueueEmpty()) {
                        try {
                            transfer.queueLock.wait(HttpTransfer.getTimeoutMillis(transfer));
                        }
                        catch (InterruptedException ex) {}
                    }
                }
                message = transfer.takeNextMessage(MAX_MESSAGE, this);
                // An empty poll goes out only once the transfer has been woken.
                if (message == null && (!this.active || !transfer.isConnectedFlag())) {
                    continue;
                }
            }
            if (!transfer.isActive()) {
                transfer.markClosing();
            }
            this.post(message);
        }
        synchronized (HttpTransfer.getConnectionLock(transfer)) {
            if (HttpTransfer.decrementActiveReaders(transfer) == 0) {
                transfer.clearFlags();
            }
        }
    }

    /**
     * Returns true while a scheduled retry is still ahead, after waiting on queueLock for at most
     * the time left. Once it is due, the first reader to see it rewinds the sent queue.
     */
    private boolean waitOutRetry() {
        final HttpTransfer transfer = this.transfer;
        final long wait;
        synchronized (HttpTransfer.getConnectionLock(transfer)) {
            if (!HttpTransfer.isRetryScheduled(transfer)) {
                return false;
            }
            wait = HttpTransfer.getRetryAt(transfer) - System.currentTimeMillis();
            if (wait <= 0) {
                HttpTransfer.clearRetryScheduled(transfer);
            }
        }
        if (wait <= 0) {
            transfer.signalReady();
            return false;
        }
        synchronized (transfer.queueLock) {
            try {
                transfer.queueLock.wait(wait);
            }
            catch (InterruptedException ex) {}
        }
        return true;
    }

    /**
     * Sends message, or an empty body for null, and dispatches the messages of the response.
     */
    private void post(final MemoryStream message) {
        final HttpTransfer transfer = this.transfer;
        final byte[] response;
        this.busy = true;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(HttpTransfer.getBaseUrl(transfer)
                    + HttpTransfer.nextCounterOf(transfer)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            final OutputStream out = connection.getOutputStream();
            if (message != null) {
                out.write(message.buffer, 0, message.length());
            }
            out.close();
            final InputStream in = connection.getInputStream();
            response = in.readAllBytes();
            in.close();
        }
        catch (IOException ex) {
            synchronized (HttpTransfer.getConnectionLock(transfer)) {
                HttpTransfer.retryOrFail(transfer);
            }
            return;
        }
        finally {
            this.busy = false;
        }
        HttpTransfer.markResponded(transfer);
        synchronized (HttpTransfer.getConnectionLock(transfer)) {
            HttpTransfer.resetRetryCount(transfer);
        }
        // A peer that had something to say is polled again sooner.
        HttpTransfer.setTimeoutFast(transfer, response.length > 0);
        synchronized (HttpTransfer.getReadLock(transfer)) {
            int pos = 0;
            while (pos + 2 < response.length) {
                final int length = 2 + ((response[pos] & 0xFF) << 8 | response[pos + 1] & 0xFF);
                final MemoryStream incoming = new MemoryStream(length);
                incoming.write(response, pos, length);
                incoming.seal();
                incoming.skip(3);
                transfer.dispatchIncoming(incoming);
                pos += length;
            }
        }
        final boolean flushed = transfer.isQueueEmpty();
        transfer.setFlushed(flushed);
        // Acknowledgements come only with messages; closeAndWait and waitForAck wait for those of
        // the last messages sent.
        if (flushed && response.length > 0) {
            synchronized (transfer.waitLock) {
                transfer.waitLock.notifyAll();
            }
        }
    }
}
