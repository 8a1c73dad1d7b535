/*
 * Drives HttpTransfer against a StubPeer HTTP server bound to a free loopback port and checks the
 * callbacks it makes. One anonymous listener fills every listener role. It writes message headers
 * and appends each callback as a text entry to a shared log, which the tests compare with expected
 * sequences or poll through await. TestScheduler only records the link check's target and handle,
 * so tests fire timeouts by hand. Peers started through peer() are stopped after every test, which
 * releases their ports.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class HttpTransferTest {

    /**
     * Synchronized because await and the assertions read it on the test thread while echoes arrive
     * after sending, outside the test's own calls.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    final List<StubPeer> peers = new ArrayList<StubPeer>();

    /** The caller's side: a header of length, type and sequence, and a record of what arrives. */
    final StatusListener listener = new StatusListener() {
        public boolean isConnected() { return false; }
        // Both length bytes stay zero and the sequence is written as 0, so a message built here
        // carries no length or number of its own before it is sent.
        public void writeHeader(byte type, MemoryStream message) {
            message.writeByte(0);
            message.writeByte(0);
            message.writeByte(type);
            message.writeSequence(0);
        }
        public void dispatch(int type, MemoryStream message) {
            // Reads every byte left after the header as one character, so an empty payload is
            // logged with a trailing space, as in the dispatch 10 entry the closing test looks
            // for.
            StringBuilder payload = new StringBuilder();
            while (message.position() < message.length()) {
                payload.append((char) message.readByte());
            }
            log.add("dispatch " + type + " " + payload);
        }
        public void notifyState(boolean allSent, boolean closing) { log.add("notifyState " + allSent + " " + closing); }
        public void onPrepare() { log.add("onPrepare"); }
        public void onReady() { log.add("onReady"); }
        public void onStop() { log.add("onStop"); }
    };

    /** Keeps the link check's handle until the test fires it. */
    final class TestScheduler implements Scheduler {
        Channel target;
        int handle = 100;
        int scheduled;

        /**
         * Every link check must ask for 30000 ms. Only the latest target is kept and calls are
         * counted. Handles run 101, 102 and so on, so after a call the handle field equals the
         * handle just returned.
         */
        public int schedule(Channel target, long delay) {
            assertEquals(30000L, delay);
            this.target = target;
            scheduled++;
            return ++handle;
        }

        /**
         * Does nothing, so the last target stays in place and can still be fired.
         */
        public void cancel(int handle) {
        }
    }

    final TestScheduler scheduler = new TestScheduler();

    /**
     * Binding port 0 lets the system pick an unused port. Closing it leaves the port free for a
     * peer, or unbound when the test wants connections to fail.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    HttpTransfer transfer(int port) {
        // The one listener fills five parameters and the scheduler two; every transfer talks to
        // the loopback address.
        return new HttpTransfer(listener, listener, scheduler, listener, listener, "127.0.0.1", port, scheduler, listener);
    }

    StubPeer peer(int port) throws Exception {
        StubPeer peer = new StubPeer(port);
        peers.add(peer);
        return peer;
    }

    MemoryStream message(int type, String text) {
        MemoryStream message = new MemoryStream(8);
        listener.writeHeader((byte) type, message);
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        message.write(bytes, 0, bytes.length);
        return message;
    }

    /** An incoming message as a reader hands it on: positioned just after its type byte. */
    static MemoryStream incoming(int type, int sequence, String text) {
        MemoryStream message = new MemoryStream(8);
        message.writeByte(0);
        // The length byte counts what follows it: the type, four sequence bytes and the payload.
        // So incoming(7, 3, "c") writes 0, 6, 7, the sequence 3 and c.
        message.writeByte(5 + text.length());
        message.writeByte(type);
        message.writeSequence(sequence);
        message.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
        message.seal();
        // Passes the two length bytes and the type, so dispatchIncoming starts reading at the
        // sequence.
        message.skip(3);
        return message;
    }

    /**
     * Polls every 10 ms, up to 1000 times or about ten seconds, and fails with the whole log in
     * the message if the entry never shows up.
     */
    void await(String entry) throws InterruptedException {
        for (int i = 0; i < 1000 && !log.contains(entry); i++) {
            Thread.sleep(10);
        }
        assertTrue(log + " lacks " + entry, log.contains(entry));
    }

    @After
    public void stopPeers() {
        for (StubPeer peer : peers) {
            peer.stop();
        }
    }

    @Test
    public void sentMessagesReachThePeerInSequenceAndTheEchoesComeBack() throws Exception {
        int port = freePort();
        peer(port);
        HttpTransfer transfer = transfer(port);
        transfer.openConnection();
        // openConnection reports onPrepare then onReady before it returns, and asks once for a
        // link check.
        assertEquals(Arrays.asList("onPrepare", "onReady"), log);
        assertEquals(1, scheduler.scheduled);
        transfer.sendKeepAlive(message(7, "one"));
        transfer.sendKeepAlive(message(7, "two"));
        // a type-1 message carries its sequence 19 bytes after the type
        MemoryStream third = new MemoryStream(8);
        // Eighteen letters fill offsets 3 to 20, and the dashes at 21 to 24 hold the place the
        // peer reads as the sequence. Its echo leaves those four bytes out, which is why the
        // dispatch shows the letters followed directly by three.
        byte[] bytes = "\0\0\1ABCDEFGHIJKLMNOPQR----three".getBytes(StandardCharsets.US_ASCII);
        third.write(bytes, 0, bytes.length);
        transfer.sendKeepAlive(third);
        await("dispatch 1 ABCDEFGHIJKLMNOPQRthree");
        // The echoes come back in sending order because the peer numbers them in the order it
        // takes the client's messages.
        assertEquals(Arrays.asList("onPrepare", "onReady", "dispatch 7 one", "dispatch 7 two",
                "dispatch 1 ABCDEFGHIJKLMNOPQRthree"), log);
        assertTrue(transfer.isFlushed());
        // every message is acknowledged, so waitForAck does not wait
        long start = System.currentTimeMillis();
        transfer.waitForAck();
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertFalse(transfer.isActive());
    }

    @Test
    public void incomingMessagesAreDispatchedInSequenceThroughTheWindow() {
        // Port 1 is never connected; only dispatchIncoming is used here, so no peer is needed.
        HttpTransfer transfer = transfer(1);
        transfer.dispatchIncoming(incoming(7, 3, "c"));
        transfer.dispatchIncoming(incoming(7, 2, "b"));
        transfer.dispatchIncoming(incoming(7, 2, "b again"));
        // Numbers 3 and 2 come ahead of 1 and are held, and the second 2 is a repeat, so nothing
        // is dispatched yet and b again never appears.
        assertTrue(log.isEmpty());
        // Sequence 0 lies outside the numbering and is dispatched at once, before the held
        // messages.
        transfer.dispatchIncoming(incoming(8, 0, "unnumbered"));
        // Number 1 releases the held 2 and 3 behind it. The late 2 that follows is already past
        // and is dropped, and 4 is next in line.
        transfer.dispatchIncoming(incoming(7, 1, "a"));
        transfer.dispatchIncoming(incoming(7, 2, "late"));
        transfer.dispatchIncoming(incoming(7, 4, "d"));
        assertEquals(Arrays.asList("dispatch 8 unnumbered", "dispatch 7 a", "dispatch 7 b", "dispatch 7 c",
                "dispatch 7 d"), log);
        // reset starts the numbering over
        transfer.reset();
        transfer.dispatchIncoming(incoming(7, 1, "again"));
        // Index 5 is the first entry after the five dispatches above.
        assertEquals("dispatch 7 again", log.get(5));
        // after 62000 the sender's numbers start over at 1, where the window expects them
        HttpTransfer sender = transfer(1), receiver = transfer(1);
        log.clear();
        // 62001 messages cover numbers 1 to 62000 and then 1 again, and each one must be
        // dispatched; skip(3) puts each fresh control message at the position incoming() gives.
        for (int i = 0; i < 62001; i++) {
            MemoryStream message = sender.newControlMessage((byte) 7);
            message.skip(3);
            receiver.dispatchIncoming(message);
        }
        assertEquals(62001, log.size());
    }

    @Test
    public void closingRunsThroughTheStates() throws Exception {
        int port = freePort();
        peer(port);
        HttpTransfer transfer = transfer(port);
        assertFalse(transfer.isActive());
        transfer.openConnection();
        assertTrue(transfer.isActive());
        // An opened transfer is not readable until wakeReader is called.
        assertFalse(transfer.isReadable());
        transfer.wakeReader();
        assertTrue(transfer.isReadable());
        // a woken transfer polls, so a response soon marks it flushed
        for (int i = 0; i < 500 && !transfer.isFlushed(); i++) {
            Thread.sleep(10);
        }
        assertTrue(transfer.isFlushed());
        // Once flushed, the ping moves the transfer to state 5, where it is no longer active.
        // closeAndWait then reaches state 6 after the closing message of type 10, with no payload,
        // has been echoed.
        transfer.sendPingIfIdle();
        assertEquals(5, transfer.getState());
        assertFalse(transfer.isActive());
        transfer.closeAndWait();
        assertEquals(6, transfer.getState());
        assertTrue(log.contains("dispatch 10 "));
        // Waits up to five seconds for the flushed flag to drop again.
        for (int i = 0; i < 500 && transfer.isFlushed(); i++) {
            Thread.sleep(10);
        }
        assertFalse(transfer.isFlushed());

        // without a woken link the ping is skipped and the transfer closes at once
        HttpTransfer quiet = transfer(port);
        quiet.openConnection();
        quiet.sendPingIfIdle();
        assertEquals(6, quiet.getState());

        // Calling waitForAck right after opening, with nothing sent, leaves state 3. A second
        // openConnection makes the transfer active again, and reset after wakeReader clears the
        // readable flag.
        HttpTransfer paused = transfer(port);
        paused.openConnection();
        paused.waitForAck();
        assertEquals(3, paused.getState());
        paused.openConnection();
        assertTrue(paused.isActive());
        paused.sendDisconnect();
        assertEquals(6, paused.getState());
        paused.wakeReader();
        paused.reset();
        assertFalse(paused.isReadable());
    }

    @Test
    public void theLinkCheckStopsATransferWithoutResponsesAndRepeatsForOthers() throws Exception {
        int port = freePort();
        peer(port);
        HttpTransfer silent = transfer(port);
        silent.openConnection();
        // A handle other than the latest one is ignored.
        silent.onTimeout(scheduler.handle - 1);
        assertTrue(silent.isActive());
        // The latest handle, with no response since opening, stops the transfer, which logs onStop
        // then notifyState true false.
        scheduler.target.onTimeout(scheduler.handle);
        assertFalse(silent.isActive());
        assertEquals(Arrays.asList("onPrepare", "onReady", "onStop", "notifyState true false"), log);

        HttpTransfer answered = transfer(port);
        answered.openConnection();
        answered.sendKeepAlive(message(7, "hello"));
        await("dispatch 7 hello");
        int scheduled = scheduler.scheduled;
        // After a response the check leaves the transfer active and asks for exactly one more
        // check.
        scheduler.target.onTimeout(scheduler.handle);
        assertTrue(answered.isActive());
        assertEquals(scheduled + 1, scheduler.scheduled);
        answered.sendDisconnect();
    }

    @Test
    public void aFailedRequestIsRetriedAfterFiveSecondsAndRepeatedFailuresStop() throws Exception {
        // Both ports start unbound; late gets a peer after one second, dead never does.
        int late = freePort(), dead = freePort();
        HttpTransfer retried = transfer(late);
        HttpTransfer failing = transfer(dead);
        retried.openConnection();
        failing.openConnection();
        long start = System.currentTimeMillis();
        retried.sendKeepAlive(message(7, "retried"));
        failing.sendKeepAlive(message(7, "lost"));
        Thread.sleep(1000);
        peer(late);
        await("dispatch 7 retried");
        // The echo arrives no sooner than about 4.5 s after sending, so the first failure was not
        // retried at once.
        assertTrue(System.currentTimeMillis() - start >= 4500);
        // The transfer on the dead port gives up and logs onStop and notifyState true false, while
        // the retried one stays active.
        await("onStop");
        assertTrue(log.contains("notifyState true false"));
        assertFalse(failing.isActive());
        assertTrue(retried.isActive());
        retried.sendDisconnect();
    }
}
