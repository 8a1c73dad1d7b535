/*
 * STAND-IN: the server at the other end of HttpTransfer, which can't be had here. It runs on the
 * JDK's HTTP server, listens on 127.0.0.1 at the port named on its command line, and reads the
 * messages of each POST (2-byte length, type, 4-byte sequence, payload; a type-1 message keeps
 * its sequence 19 bytes after the type). It follows the client's numbers in order, holding up to
 * 20 that come early, and answers each new numbered message with an echo of its type and payload
 * under its own next number, with the last in-order client number in the high half. Echoes wait
 * for the next response; unnumbered messages and repeats get none. The closing message (type
 * 10) ends the session.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

public final class StubPeer implements HttpHandler {

    /**
     * Numbers run 1 to 62000 on both sides.
     */
    private static final int NUMBERS = 62000;

    private final HttpServer server;
    /**
     * The last client number taken in order, and this peer's last own number.
     */
    private int received = 0;
    private int sent = 0;
    /**
     * Slot k holds the client message k + 1 numbers past received.
     */
    private final byte[][] early = new byte[20][];
    private final ByteArrayOutputStream outbox = new ByteArrayOutputStream();

    public StubPeer(final int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    public static void main(final String[] args) throws IOException {
        new StubPeer(Integer.parseInt(args[0]));
        System.out.println("stub peer on 127.0.0.1:" + args[0]);
    }

    public final void stop() {
        this.server.stop(0);
    }

    public final void handle(final HttpExchange exchange) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final byte[] answer;
        synchronized (this) {
            int pos = 0;
            while (pos + 2 < body.length) {
                final int length = 2 + ((body[pos] & 0xFF) << 8 | body[pos + 1] & 0xFF);
                final byte[] message = new byte[length];
                System.arraycopy(body, pos, message, 0, length);
                this.take(message);
                pos += length;
            }
            answer = this.outbox.toByteArray();
            this.outbox.reset();
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private void take(final byte[] message) {
        final int number = readInt(message, sequenceAt(message)) & 0xFFFF;
        final int ahead = (number - this.received + NUMBERS) % NUMBERS;
        if (number == 0 || ahead == 0 || ahead > this.early.length || this.early[ahead - 1] != null) {
            return;
        }
        this.early[ahead - 1] = message;
        while (this.early[0] != null) {
            this.received = this.received % NUMBERS + 1;
            this.echo(this.early[0]);
            // The closing message (type 10) ends the session; the next client starts at 1.
            if (this.early[0][2] == 10) {
                this.received = 0;
                this.sent = 0;
                Arrays.fill(this.early, null);
            }
            System.arraycopy(this.early, 1, this.early, 0, this.early.length - 1);
            this.early[this.early.length - 1] = null;
        }
    }

    /**
     * Writes the type and the bytes after the type without the client's sequence.
     */
    private void echo(final byte[] message) {
        final int at = sequenceAt(message);
        final int length = message.length - 2;
        this.sent = this.sent % NUMBERS + 1;
        final int sequence = this.received << 16 | this.sent;
        this.outbox.write(length >> 8);
        this.outbox.write(length);
        this.outbox.write(message[2]);
        this.outbox.write(sequence >> 24);
        this.outbox.write(sequence >> 16);
        this.outbox.write(sequence >> 8);
        this.outbox.write(sequence);
        this.outbox.write(message, 3, at - 3);
        this.outbox.write(message, at + 4, message.length - at - 4);
    }

    private static int sequenceAt(final byte[] message) {
        return message[2] == 1 ? 21 : 3;
    }

    private static int readInt(final byte[] data, final int at) {
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
    }
}
