/*
 * These tests drive EventPump from the test thread and record every callback that reaches its
 * targets in one shared log. Recorder players, the View connection and ByteStream proxies write to
 * the log, and each entry is tagged with the thread name when it was made anywhere but the thread
 * named "pump". start sets the view and then runs the pump on that thread, and stop clears running
 * after each test. awaitLog polls until the log reaches a size, then checks that it stays at that
 * size, so the assertions compare exact sequences of calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;

public class EventPumpTest {

    /**
     * The pump thread and the test thread append at the same time, so the list must be
     * synchronized.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    final Recorder player = new Recorder("player");
    final Recorder target = new Recorder("target");
    final View view = new View();
    final ByteStream logger = stream("logger", 0, 3);
    final EventPump pump = new EventPump(logger, stream("player", 0, 0), stream("canvas", 0, 0), stream("screen", 0, 0));

    /** Entries made off the pump thread say so. */
    String where() {
        // Because exact strings are compared, a callback that runs on the wrong thread fails the
        // assertion through this suffix.
        return Thread.currentThread().getName().equals("pump") ? "" : " on " + Thread.currentThread().getName();
    }

    ByteStream stream(final String name, final int levelA, final int levelB) {
        return (ByteStream) Proxy.newProxyInstance(ByteStream.class.getClassLoader(), new Class<?>[] {ByteStream.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLevelA": return levelA;
                        case "getLevelB": return levelB;
                        // The name is returned from toString so that a proxy passed as an argument
                        // prints by name, as in sendCallback[7, callback].
                        case "toString": return name;
                        default:
                            // Methods without parameters get null args, which prints as the "null"
                            // suffix in entries such as player.sendCommand1null.
                            log.add(name + "." + method.getName() + Arrays.deepToString(args) + where());
                            return null;
                    }
                });
    }

    final class Recorder implements Player {
        final String name;
        /**
         * The test thread sets held and the pump thread reads it through isKeyHeld, so it is
         * volatile.
         */
        volatile boolean held;
        final AtomicInteger repeats = new AtomicInteger();
        volatile long lastRepeat;

        Recorder(String name) {
            this.name = name;
        }

        void add(String what, Object... args) {
            log.add(name + "." + what + Arrays.toString(args) + where());
        }

        public void handleKey(int key) { add("handleKey", key); }
        /**
         * Repeats are counted rather than logged, so they never change the log sizes that awaitLog
         * waits for.
         */
        public void repeatKey(int key) { repeats.incrementAndGet(); lastRepeat = System.currentTimeMillis(); }
        public boolean isKeyHeld(int key) { return held; }
        public void onReady(short value) { add("onReady", value); }
        public void onPress(int x, int y) { add("onPress", x, y); }
        public void onDrag(int step, int dx, int dy, int count) { add("onDrag", step, dx, dy, count); }
        public void onScroll(int distance, int speed) { add("onScroll", distance, speed); }
        public void onRelease(int x, int y, boolean dragged) { add("onRelease", x, y, dragged); }
        public void apply(long time) { add("apply", time); }
        public String toString() { return name; }
    }

    final class View extends Connection {
        volatile int ticks;
        int first;

        public Player getPlayer() { return player; }
        public void onKey(int key) { log.add("view.onKey[" + key + "]" + where()); }
        /**
         * Presses above y 100 hit target, and lower ones hit nothing.
         */
        public Player targetAt(int y) { return y < 100 ? target : null; }
        public int firstPending() { return first; }
        public Player itemAt(int index) { return (Player) pendingQueue.get(index); }
        /**
         * A fixed time makes the apply entries predictable, for example apply[42].
         */
        public long getTime() { return 42L; }
        public void tick() { ticks++; }
        public void setRunning(boolean running) { log.add("view.setRunning[" + running + "]" + where()); }
    }

    void start() {
        pump.setView(view);
        // The view is set before the thread starts.
        new Thread(pump, "pump").start();
    }

    @After
    public void stop() {
        pump.running = false;
    }

    void awaitLog(int size) throws InterruptedException {
        for (int i = 0; i < 500 && log.size() < size; i++) {
            Thread.sleep(10);
        }
        // The extra 50 ms catches entries beyond the expected size, so the size check also fails
        // on extra entries.
        Thread.sleep(50);
        assertEquals(log.toString(), size, log.size());
    }

    @Test
    public void commandsFromAnotherThreadReachTheirTargetsOnThePumpThreadInOrder() throws Exception {
        pump.delegate = stream("delegate", 0, 0);
        long hidden = pump.getLastHideTime();
        // The pause lets the clock move on, so the later timestamp comparison can detect the
        // change.
        Thread.sleep(5);
        pump.sendCommand1();
        pump.sendCommand2();
        pump.sendCommand3();
        pump.sendCallback(7, stream("callback", 0, 0));
        pump.sendCommand7();
        pump.sendFlags(true, false);
        pump.sendCommand32();
        pump.sendCommand41();
        pump.hideNotify();
        pump.sendTask(() -> log.add("task" + where()));
        pump.sendChat(text -> log.add("chat " + text + where()), "hello");
        pump.sendBlockData(5L, new byte[] {9, 8}, 1, (byte) 2);
        pump.sendCommand52(1L, 2, (byte) 3);
        pump.sendCommand53(4L, 5, (byte) 6);
        pump.sendCommand54();
        pump.sendCommand55(1, 2, 3, (short) 4, (short) 5, 6);
        pump.sendCommand56();
        pump.sendCommand57(7L, 8, (byte) 9);
        pump.sendCommand58(10, (byte) 11);
        pump.sendCommand59(12);
        pump.sendBoolean(true);
        pump.enqueue(Message.create(player, (short) 13));
        pump.enqueue(Message.create(null, (short) 14));
        // Everything is queued before the pump runs, and nothing is delivered until start.
        assertTrue(log.isEmpty());
        start();
        // The 23 entries keep the order of the calls: sendBoolean shows up as view.setRunning, the
        // message for player becomes onReady[13], and the message with no target becomes a level-2
        // logger entry.
        awaitLog(23);
        assertEquals(Arrays.asList("player.sendCommand1null", "player.sendCommand2null", "player.sendCommand3null",
                "player.sendCallback[7, callback]", "player.sendCommand7null", "player.sendFlags[true, false]",
                "player.sendCommand32null", "player.sendCommand41null", "canvas.hideNotifynull", "task", "chat hello",
                "delegate.sendBlockData[5, [9, 8], 1, 2]", "delegate.sendCommand52[1, 2, 3]", "delegate.sendCommand53[4, 5, 6]",
                "delegate.sendCommand54null", "delegate.sendCommand55[1, 2, 3, 4, 5, 6]", "delegate.sendCommand56null",
                "delegate.sendCommand57[7, 8, 9]", "delegate.sendCommand58[10, 11]", "delegate.sendCommand59[12]",
                "view.setRunning[true]", "player.onReady[13]", "logger.sendLevelText[2, 71, N]"), log);
        assertTrue(pump.getLastHideTime() > hidden);
    }

    @Test
    public void keysReachTheViewAndThePlayerAndHeldKeysRepeat() throws Exception {
        start();
        long before = pump.getLastEventTime();
        Thread.sleep(5);
        pump.keyPressed(5);
        pump.sendCommand9(6);
        awaitLog(2);
        assertEquals(Arrays.asList("view.onKey[5]", "player.handleKey[6]"), log);
        assertTrue(pump.getLastEventTime() > before);
        // the player did not report 5 held, so the press is dropped without repeats
        assertEquals(0, player.repeats.get());

        player.held = true;
        long pressed = System.currentTimeMillis();
        pump.keyPressed(5);
        Thread.sleep(350);
        // No repeat is expected in the first 350 ms after a press.
        assertEquals(0, player.repeats.get());
        // refreshed every 200 ms, repeats go on past 1500 ms
        while (System.currentTimeMillis() - pressed < 2000) {
            Thread.sleep(200);
            pump.keyRepeated(5);
        }
        assertTrue(player.repeats.get() > 0);
        assertTrue(player.lastRepeat - pressed > 1800);
        // The count is read after 100 ms to settle and must then stay unchanged for another 200
        // ms.
        pump.clearHeldKey();
        Thread.sleep(100);
        int repeats = player.repeats.get();
        Thread.sleep(200);
        assertEquals(repeats, player.repeats.get());

        // without refreshes they stop 1500 ms after the press
        pressed = System.currentTimeMillis();
        pump.keyPressed(5);
        Thread.sleep(2000);
        assertTrue(player.lastRepeat - pressed > 500);
        // The bounds give slack around the 1500 ms cutoff.
        assertTrue(player.lastRepeat - pressed <= 1700);
    }

    @Test
    public void aPointerPressDragAndReleaseReachTheTargetUnderThePress() throws Exception {
        // dragThreshold stays 0, so the threshold is 600 / 60 = 10 px.
        view.screenHeight = 600;
        start();
        pump.pointerPressed(10, 50);
        pump.pointerDragged(10, 60);
        // From this first gesture only onPress is expected; neither the 10 px move nor the release
        // at y 200 leaves an entry.
        pump.pointerReleased(10, 200);
        pump.pointerPressed(10, 50);
        // within screenHeight / 60 = 10 px no drag starts
        pump.pointerDragged(15, 40);
        awaitLog(2);
        // Traced from the press at (10,50): step 50 − 70 = −20, dx 10 − 18 = −8 and dy 50 − 70 =
        // −20; the earlier move to y 40 left no drag behind.
        pump.pointerDragged(18, 70);
        awaitLog(3);
        Thread.sleep(600);
        // After the 600 ms pause the release adds a single scroll of its own step, 70 − 80 = −10,
        // and reports dragged as true.
        pump.pointerReleased(12, 80);
        awaitLog(5);
        assertEquals(Arrays.asList("target.onPress[10, 50]", "target.onPress[10, 50]", "target.onDrag[-20, -8, -20, 1]",
                "target.onScroll[-10, 1]", "target.onRelease[12, 80, true]"), log);
        // a quick flick scrolls by its last step and adds momentum
        log.clear();
        pump.pointerPressed(10, 50);
        pump.pointerDragged(10, 70);
        pump.pointerReleased(10, 90);
        awaitLog(6);
        // The last step is 70 − 90 = −20; momentum then adds scrolls of −20 and −10.
        assertEquals(Arrays.asList("target.onPress[10, 50]", "target.onDrag[-20, 0, -20, 1]", "target.onScroll[-20, 1]",
                "target.onScroll[-20, 1]", "target.onScroll[-10, 2]", "target.onRelease[10, 90, true]"), log);
    }

    @Test
    public void aDragQueuedBehindADragAtTheHeadReplacesIt() throws Exception {
        // The drag state is set by hand so that both drags below are handled as one press already
        // in progress.
        view.pointerTarget = target;
        view.dragThreshold = 5;
        view.pressY = 50;
        view.lastPointerY = 50;
        pump.pointerDragged(0, 70);
        pump.pointerDragged(0, 90);
        start();
        awaitLog(1);
        // Only one drag arrives, and its step of 50 − 90 = −40 comes from the second drag.
        assertEquals("target.onDrag[-40, 0, -40, 1]", log.get(0));
    }

    @Test
    public void logsPassTheLoggersLevelsAndFailuresAreLoggedWhileThePumpGoesOn() throws Exception {
        start();
        RuntimeException error = new RuntimeException("boom");
        pump.sendLevelText((short) 3, (short) 1, "kept");
        // With the logger's levelB at 3, level-3 text is expected to be kept and level-4 text
        // dropped.
        pump.sendLevelText((short) 4, (short) 2, "dropped");
        pump.sendLevelCode((short) 2, (short) 3);
        pump.sendLevelTextTimed((short) 1, (short) 4, "timed", 77L);
        pump.sendError((short) 5, "failed", error);
        // An unknown message number is expected to be logged as sendLevelTextTimed at level 2,
        // code 70, with 99 passed as the time.
        pump.enqueue(new Message(99));
        // without a delegate the handler throws
        pump.sendCommand54();
        pump.sendCommand1();
        awaitLog(7);
        assertEquals(Arrays.asList("logger.sendLevelText[3, 1, kept]", "logger.sendLevelCode[2, 3]",
                "logger.sendLevelTextTimed[1, 4, timed, 77]", "logger.sendError[5, failed, java.lang.RuntimeException: boom]",
                "logger.sendLevelTextTimed[2, 70, null, 99]"), log.subList(0, 5));
        // The failure is expected as a sendError entry that begins with 91, 54 and the
        // NullPointerException.
        assertTrue(log.get(5), log.get(5).startsWith("logger.sendError[91, 54, java.lang.NullPointerException"));
        // The command after the failure is still delivered, so one failing handler does not stop
        // the pump.
        assertEquals("player.sendCommand1null", log.get(6));
    }

    @Test
    public void timersFireInDeadlineOrderUnlessRemoved() throws Exception {
        start();
        int late = pump.schedule(stream("late", 0, 0), 300);
        int early = pump.schedule(stream("early", 0, 0), 100);
        int removed = pump.schedule(stream("removed", 0, 0), 200);
        int middle = pump.schedule(stream("middle", 0, 0), 200);
        assertTrue(pump.removePendingId(removed));
        // A handle is removed only once, and an unknown handle such as −1 gives false.
        assertFalse(pump.removePendingId(removed));
        assertFalse(pump.removePendingId(-1));
        awaitLog(3);
        // Timers fire by deadline rather than by the order they were scheduled in.
        assertEquals(Arrays.asList("early.onFlag[" + early + "]", "middle.onFlag[" + middle + "]",
                "late.onFlag[" + late + "]"), log);
        // A timer that has already fired can no longer be removed.
        assertFalse(pump.removePendingId(late));
    }

    @Test
    public void idleTurnsTickTheViewAndApplyPendingItemsWhileItFlushes() throws Exception {
        view.pendingQueue.add(new Recorder("skipped"));
        view.pendingQueue.add(new Recorder("first"));
        view.pendingQueue.add(new Recorder("second"));
        // firstPending is 1, so index 0 is never applied.
        view.first = 1;
        start();
        Thread.sleep(400);
        assertTrue(view.ticks >= 2);
        // Ticks go on while nothing is flushing, and no items are applied.
        assertTrue(log.isEmpty());
        view.flushing = true;
        for (int i = 0; i < 100 && log.size() < 2; i++) {
            Thread.sleep(10);
        }
        view.flushing = false;
        // Only the first two entries are checked, because each idle turn applies the pending items
        // and may do so again before flushing is cleared.
        assertArrayEquals(new String[] {"first.apply[42]", "second.apply[42]"}, log.subList(0, 2).toArray());
        long shown = pump.getLastShowTime();
        Thread.sleep(5);
        pump.showNotify();
        // showNotify moves the show time forward, just as hideNotify moved the hide time.
        assertTrue(pump.getLastShowTime() > shown);
    }
}
