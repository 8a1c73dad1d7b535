/*
 * The library as a caller uses it: decodes the JPEG named first and prints its size and a few
 * pixels, runs an event pump with a key press and a tap, and sends two messages to the peer at
 * the host and port named after it, printing the echoes, before it closes.
 *
 *   java -cp target/classes example/Example.java picture.jpg 127.0.0.1 8765
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import unnamed.ByteStream;
import unnamed.Channel;
import unnamed.Connection;
import unnamed.EventPump;
import unnamed.Graphics;
import unnamed.HttpTransfer;
import unnamed.ImageDecoder;
import unnamed.MemoryStream;
import unnamed.Player;
import unnamed.Scheduler;
import unnamed.StatusListener;

/**
 * Holds only static members and is run through main.
 */
public final class Example {

    /**
     * A ByteStream that prints each call, with levels 0 and 3; a timer's onFlag goes to target.
     */
    static ByteStream printer(final String name, final Channel target) {
        return (ByteStream) Proxy.newProxyInstance(Example.class.getClassLoader(), new Class[] {ByteStream.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().startsWith("getLevel")) {
                            // Level queries are answered before the print below, so they never
                            // show in the output; any name ending in B gives 3 and the rest give
                            // 0.
                            return method.getName().endsWith("B") ? 3 : 0;
                        }
                        if (target != null && method.getName().equals("onFlag")) {
                            // The pump fires a timer by calling onFlag with the handle that
                            // schedule returned, and Channel.onTimeout expects that handle, so the
                            // int is passed through unchanged.
                            target.onTimeout(((Integer) args[0]).intValue());
                            return null;
                        }
                        // A method without parameters gets a null args array, which prints as
                        // "()"; all these calls are void, so returning null is enough.
                        System.out.println(name + "." + method.getName() + (args == null ? "()" : Arrays.deepToString(args)));
                        return null;
                    }
                });
    }

    public static void main(String[] args) throws Exception {
        // The decoder draws into the caller's ARGB buffer.
        byte[] jpeg = Files.readAllBytes(Paths.get(args[0]));
        // Warnings and failures from the decoder show up as "decoder." lines.
        ImageDecoder decoder = new ImageDecoder(printer("decoder", null));
        // The result holds the width at index 0 and the height at index 1.
        int[] size = decoder.readDimensions(jpeg);
        System.out.println("jpeg " + size[0] + "x" + size[1]);
        Graphics graphics = new Graphics();
        // With the stride equal to the width, the rows are packed, so pixel (x, y) sits at y *
        // width + x; a 640x480 image needs 307200 ints.
        graphics.stride = size[0];
        graphics.pixels = new int[size[0] * size[1]];
        decoder.decodeRegion(jpeg, 0, 0, 0, 0, 0, 0, false, 0, graphics, 1000);
        for (int i = 0; i < 3; i++) {
            // For i = 0, 1 and 2 this picks the top-left corner, the centre and the bottom-right
            // corner; for 640x480 these are (0,0), (319,239) and (639,479).
            int x = i * (size[0] - 1) / 2, y = i * (size[1] - 1) / 2;
            // The value is ARGB, so the top byte of the hex string is alpha.
            System.out.println("pixel " + x + "," + y + " = " + Integer.toHexString(graphics.pixels[y * size[0] + x]));
        }

        // The pump calls the view and its player on its own thread.
        final EventPump pump = new EventPump(printer("logger", null), printer("player", null), printer("canvas", null),
                printer("screen", null));
        // Only key presses and pointer press and release print, so the output shows which events
        // reached this component.
        final Player button = new Player() {
            public void handleKey(int key) { System.out.println("button.handleKey " + key); }
            public void repeatKey(int key) { }
            public boolean isKeyHeld(int key) { return false; }
            public void onReady(short value) { }
            public void onPress(int x, int y) { System.out.println("button.onPress " + x + "," + y); }
            public void onDrag(int step, int dx, int dy, int count) { }
            public void onScroll(int distance, int speed) { }
            public void onRelease(int x, int y, boolean dragged) { System.out.println("button.onRelease " + x + "," + y); }
            public void apply(long time) { }
        };
        pump.setView(new Connection() {
            public Player getPlayer() { return button; }
            public void onKey(int key) { System.out.println("view.onKey " + key); }
            // Every y maps to the same button, so a press anywhere reaches it.
            public Player targetAt(int y) { return button; }
            public int firstPending() { return 0; }
            public Player itemAt(int index) { return null; }
            // The pump hands this time to Player.apply when it applies pending items.
            public long getTime() { return System.currentTimeMillis(); }
            public void tick() { }
            public void setRunning(boolean running) { }
        });
        // The pump runs on a thread named "pump", and the calls below, made from main, are handled
        // there.
        new Thread(pump, "pump").start();
        // keyPressed reaches view.onKey and sendCommand9 reaches the player's handleKey; isKeyHeld
        // returns false, so the press is dropped without repeats.
        pump.keyPressed(53);
        pump.sendCommand9(53);
        pump.pointerPressed(20, 30);
        pump.pointerReleased(20, 30);
        // There is no join on the pump, so this sleep gives it time to print its events before the
        // transfer output starts.
        Thread.sleep(300);

        // The transfer numbers each message, POSTs it and hands the peer's answers to dispatch.
        final int[] echoes = {0};
        StatusListener peer = new StatusListener() {
            public boolean isConnected() { return false; }
            // Writes the 7-byte head that MemoryStream describes: two bytes for the length, the
            // type at index 2 where type() reads it, and a 4-byte sequence, so the payload starts
            // at offset 7.
            public void writeHeader(byte type, MemoryStream message) {
                message.writeByte(0);
                message.writeByte(0);
                message.writeByte(type);
                message.writeSequence(0);
            }
            public void dispatch(int type, MemoryStream message) {
                StringBuilder text = new StringBuilder();
                // The message starts just after its sequence number, so this reads only the
                // payload; bytes of 0x80 and above sign-extend to chars from 0xFF80 up.
                while (message.position() < message.length()) {
                    text.append((char) message.readByte());
                }
                System.out.println("echo " + type + " " + text);
                // The count changes under the monitor that main waits on, and notifyAll wakes that
                // wait early.
                synchronized (echoes) {
                    echoes[0]++;
                    echoes.notifyAll();
                }
            }
            public void notifyState(boolean allSent, boolean closing) { System.out.println("notifyState " + allSent); }
            public void onPrepare() { }
            public void onReady() { System.out.println("transfer ready"); }
            public void onStop() { System.out.println("transfer stopped"); }
        };
        // Each target is wrapped in a printer, so when the pump fires the timer its onFlag calls
        // target.onTimeout with the handle; cancel removes a timer that has not fired yet.
        Scheduler scheduler = new Scheduler() {
            public int schedule(Channel target, long delay) {
                return pump.schedule(printer("timer", target), delay);
            }
            public void cancel(int handle) {
                pump.removePendingId(handle);
            }
        };
        // The port must be a decimal number, or parseInt throws NumberFormatException before
        // anything is sent.
        HttpTransfer transfer = new HttpTransfer(peer, peer, scheduler, peer, peer, args[1], Integer.parseInt(args[2]),
                scheduler, peer);
        transfer.openConnection();
        String[] texts = {"hello", "world"};
        for (int i = 0; i < texts.length; i++) {
            // A capacity of 16 holds the 7-byte head plus the 5 ASCII bytes; a longer text makes
            // writeByte grow the buffer.
            MemoryStream message = new MemoryStream(16);
            peer.writeHeader((byte) 7, message);
            // US-ASCII gives one byte per char, so the String length equals the byte count.
            message.write(texts[i].getBytes("US-ASCII"), 0, texts[i].length());
            transfer.sendKeepAlive(message);
        }
        synchronized (echoes) {
            long end = System.currentTimeMillis() + 10000;
            // The loop skips the wait entirely if both echoes came in already, and it wakes every
            // 500 ms to check the 10 s deadline; a spurious wakeup only loops again.
            while (echoes[0] < 2 && System.currentTimeMillis() < end) {
                echoes.wait(500);
            }
        }
        // Once the link is up, the goodbye (type 10) goes out before the transfer closes.
        transfer.wakeReader();
        transfer.sendPingIfIdle();
        transfer.closeAndWait();
        System.out.println("transfer closed: active " + transfer.isActive());
        // The pump thread was started from main and so is not a daemon, so the JVM cannot exit
        // until its loop ends; the transfer's readers are daemons and do not hold the JVM open.
        pump.running = false;
    }
}
