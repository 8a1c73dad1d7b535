/*
 * Any thread can call the public send, key and pointer methods; each one wraps its arguments in a
 * Message and appends it to queueLock, a CommandQueue that also serves as the monitor. A single
 * thread inside run waits on that monitor and takes the next message, giving a ready timed message
 * precedence over the FIFO. It then dispatches the message by type to player, logger, delegate,
 * canvasTarget or the Connection in view. schedule keeps timed messages in pendingQueue sorted by
 * deadline, and removePendingId cancels them by id. Key-repeat state is guarded by queueLock and
 * timestamps by stateLock. setView must be called before run, because each iteration of the loop
 * calls view.tick().
 */
package unnamed;

public final class EventPump implements ByteStream, Runnable {

  /**
   * Guards the hide, show and event timestamps so that the getters read consistent long values.
   */
  private final Object stateLock = new Object();
  /**
   * Receives types 51 to 59. While it is null, those messages throw inside the dispatch block and
   * are logged with code 91.
   */
  public ByteStream delegate = null;
  private final ByteStream canvasTarget;
  /**
   * Set only by a type-61 message. The next idle wait then uses the long timeout, and starting
   * that wait turns keyHeld into repeatStarted.
   */
  private boolean keyHeld;
  /**
   * Besides holding the FIFO of incoming messages, this is the lock and wait/notify monitor for
   * the pending queue, heldKey and the key times.
   */
  private final CommandQueue queueLock = new CommandQueue();
  private final Object idLock = new Object();
  private int lastId = 0;
  private long lastHideTime = 0L;
  private long lastKeyTime = 0L;
  private long lastEventTime = 0L;
  private long lastShowTime = 0L;
  private final ByteStream logger;
  private final ByteStream player;
  /**
   * The key code currently being auto-repeated; 0 means no key is held.
   */
  private int heldKey = 0;
  /**
   * The start of the 500 ms delay before repeats begin. keyRepeated can back-date it so that
   * repeats start at once.
   */
  private long firstKeyTime = 0L;
  public boolean running = false;
  private boolean repeatStarted;
  private final ByteStream screenTarget;
  /**
   * Timed type-31 messages, kept in ascending deadline order by schedule so that only the head
   * needs checking.
   */
  private final CommandQueue pendingQueue = new CommandQueue();
  public Connection view;

  public EventPump(ByteStream logger, ByteStream player, ByteStream canvasTarget, ByteStream screenTarget) {
    this.logger = logger;
    this.player = player;
    this.canvasTarget = canvasTarget;
    this.screenTarget = screenTarget;
    // Starts all three timestamps at construction time, so the getters never return 0.
    long currentTimeMillis = System.currentTimeMillis();
    this.lastEventTime = currentTimeMillis;
    this.lastHideTime = currentTimeMillis;
    this.lastShowTime = currentTimeMillis;
  }

  /**
   * notifyAll wakes run if it is blocked in wait, so the new message is handled without waiting
   * out the timeout.
   */
  public final void enqueue(Message message) {
    synchronized (this.queueLock) {
      this.queueLock.add(message);
      this.queueLock.notifyAll();
    }
  }

  public final void sendCommand54() {
    this.enqueue(new Message(54));
  }

  public final void sendCommand56() {
    this.enqueue(new Message(56));
  }

  public final void sendBlockData(long timeValue, byte[] data, int startIndex, byte flag) {
    this.enqueue(new Message(timeValue, data, startIndex, flag));
  }

  public final void sendCommand57(long timeValue, int startIndex, byte flag) {
    this.enqueue(new Message(57, timeValue, startIndex, flag));
  }

  public final void sendCommand53(long timeValue, int startIndex, byte flag) {
    this.enqueue(new Message(53, timeValue, startIndex, flag));
  }

  public final void sendCommand52(long timeValue, int startIndex, byte flag) {
    this.enqueue(new Message(52, timeValue, startIndex, flag));
  }

  public final void sendCommand58(int trackId, byte flag) {
    this.enqueue(new Message(58, trackId, flag));
  }

  public final void sendCommand55(int a, int b, int c, short trackA, short trackB, int track) {
    this.enqueue(new Message(a, b, c, trackA, trackB, track));
  }

  /**
   * Cancels a scheduled timer by linear search while holding queueLock. It returns true only if
   * the timer had not yet been taken by run. Only the first match is removed.
   */
  public final boolean removePendingId(int id) {
    if (id == -1) {
      return false;
    } else {
      synchronized (this.queueLock) {
        int size = this.pendingQueue.size;

        for (int idx = 0; idx < size; ++idx) {
          if (((Message) this.pendingQueue.get(idx)).sequence == id) {
            this.pendingQueue.removeAt(idx);
            return true;
          }
        }

        return false;
      }
    }
  }

  public final void sendCommand1() {
    this.enqueue(new Message(1));
  }

  public final void sendCommand2() {
    this.enqueue(new Message(2));
  }

  public final void sendCommand3() {
    this.enqueue(new Message(3));
  }

  public final void sendCommand7() {
    this.enqueue(new Message(7));
  }

  public final void sendFlags(boolean flags, boolean resetBits) {
    this.enqueue(new Message(flags, resetBits));
  }

  public final void sendCommand41() {
    this.enqueue(new Message(41));
  }

  public final int getLevelA() {
    return this.logger.getLevelA();
  }

  public final long getLastHideTime() {
    synchronized (this.stateLock) {
      return this.lastHideTime;
    }
  }

  public final long getLastEventTime() {
    synchronized (this.stateLock) {
      return this.lastEventTime;
    }
  }

  public final long getLastShowTime() {
    synchronized (this.stateLock) {
      return this.lastShowTime;
    }
  }

  public final int getLevelB() {
    return this.logger.getLevelB();
  }

  public final void sendCommand59(int trackId) {
    this.enqueue(new Message(59, trackId));
  }

  /**
   * Records the time at once but defers the actual canvasTarget.hideNotify to the pump thread as
   * type 33.
   */
  public final void hideNotify() {
    long currentTimeMillis = System.currentTimeMillis();
    synchronized (this.stateLock) {
      this.lastHideTime = currentTimeMillis;
    }

    this.enqueue(new Message(33));
  }

  public final void sendTask(Runnable task) {
    this.enqueue(new Message(task));
  }

  /**
   * keypress
   */
  public final void keyPressed(int key) {
    // Setting firstKeyTime equal to lastKeyTime means the loop emits repeats only once more than
    // 500 ms have passed. The enqueue call re-enters queueLock, which Java locks allow.
    long currentTimeMillis = System.currentTimeMillis();
    this.setLastEventTime(currentTimeMillis);
    synchronized (this.queueLock) {
      this.heldKey = key;
      this.lastKeyTime = this.firstKeyTime = currentTimeMillis;
      this.enqueue(new Message(10, key));
    }
  }

  public final void clearHeldKey() {
    synchronized (this.queueLock) {
      this.heldKey = 0;
    }
  }

  /**
   * With no key held, this adopts the key and back-dates firstKeyTime by 501 ms. For example, at
   * t=1000 firstKeyTime becomes 499, so the next loop check already sees more than 500 ms. The
   * same key only refreshes lastKeyTime, which keeps the 1500 ms window alive, and a different key
   * cancels the repeat.
   */
  public final void keyRepeated(int key) {
    synchronized (this.queueLock) {
      if (this.heldKey == 0) {
        this.heldKey = key;
        this.lastKeyTime = System.currentTimeMillis();
        this.firstKeyTime = this.lastKeyTime - 500L - 1L;
      } else if (key == this.heldKey) {
        this.lastKeyTime = System.currentTimeMillis();
      } else {
        this.heldKey = 0;
      }

    }
  }

  public final void sendCallback(int intArgB, ByteStream callback) {
    this.enqueue(new Message(intArgB, callback));
  }

  public final void sendCommand9(int key) {
    this.setLastEventTime(System.currentTimeMillis());
    this.enqueue(new Message(9, key));
  }

  /**
   * Drag events are coalesced: if the oldest queued message is also a drag it is dropped before
   * this one is appended. Only the head is checked, so a drag queued behind other messages stays.
   */
  public final void pointerDragged(int x, int y) {
    Message message = new Message(14, x, y);
    synchronized (this.queueLock) {
      if (!this.queueLock.isEmpty() && ((Message) this.queueLock.get(0)).type == message.type) {
        this.queueLock.removeAt(0);
      }

      this.queueLock.add(message);
      this.queueLock.notifyAll();
    }
  }

  public final void pointerPressed(int x, int y) {
    this.setLastEventTime(System.currentTimeMillis());
    this.enqueue(new Message(12, x, y));
  }

  public final void pointerReleased(int x, int y) {
    this.enqueue(new Message(13, x, y));
  }

  /**
   * Suppressed while a type-61 hold is pending or a repeat phase is running.
   */
  public final void sendCommand32() {
    if (!this.keyHeld && !this.repeatStarted) {
      this.enqueue(new Message(32));
    }
  }

  /**
   * A positive levelA prints the stack trace here on the caller's thread, so error must then be
   * non-null. The message is queued when either level is at least 1.
   */
  public final void sendError(short level, String message, Throwable error) {
    if (this.logger.getLevelA() > 0) {
      error.printStackTrace();
    }

    if (1 <= Math.max(this.logger.getLevelA(), this.logger.getLevelB())) {
      this.enqueue(new Message(level, message, error));
    }

  }

  public final void sendLevelCode(short level, short code) {
    // A message passes when its level is at most the higher of the two logger levels. For example,
    // with levels 0 and 3, level 2 is queued and level 4 is dropped.
    if (level <= Math.max(this.logger.getLevelA(), this.logger.getLevelB())) {
      this.enqueue(new Message(21, level, code, null, 0L));
    }

  }

  public final void sendLevelText(short level, short textLen, String text) {
    if (level <= Math.max(this.logger.getLevelA(), this.logger.getLevelB())) {
      this.enqueue(new Message(22, level, textLen, text, 0L));
    }

  }

  public final void sendLevelTextTimed(short level, short textLen, String text, long time) {
    if (level <= Math.max(this.logger.getLevelA(), this.logger.getLevelB())) {
      this.enqueue(new Message(23, level, textLen, text, time));
    }

  }

  public final void sendBoolean(boolean trackActive) {
    this.enqueue(new Message(trackActive));
  }

  /**
   * event pump
   */
  public final void run() {
    // Each iteration waits if there is nothing to do, takes at most one message, dispatches it,
    // ticks the view, and then decides whether to generate a key repeat.
    this.running = true;
    this.keyHeld = false;
    this.repeatStarted = false;

    while (this.running) {
      try {
        Message message;
        synchronized (this.queueLock) {
          long wait = 0;
          // The 150 ms cap keeps the loop waking regularly so that it can tick the view and
          // produce repeats even with an empty queue.
          long timeout = this.keyHeld ? 2592000000L : 150L;
          // It waits only when the FIFO is empty. If the head timer is not ready, the wait is
          // capped at its remaining time; for example, a deadline 40 ms away with a 150 ms timeout
          // waits 40 ms. A ready timer leaves wait at 0.
          if (this.queueLock.isEmpty()) {
            if (this.pendingQueue.isEmpty()) {
              wait = timeout;
            } else {
              message = (Message) this.pendingQueue.get(0);
              if (!message.isReady()) {
                long currentTime = System.currentTimeMillis();
                wait = Math.min(message.deadline - currentTime, timeout);
              }
            }
          }

          // Entering a wait while keyHeld is set converts it into repeatStarted, which the next
          // non-log message ends.
          if (wait > 0) {
            if (this.keyHeld) {
              this.repeatStarted = true;
              this.keyHeld = false;
            }

            this.queueLock.wait(wait);
          }
        }

        message = this.takeNextMessage();
        // While repeatStarted is set, a timeout with no message and log types 20 to 23 keep it
        // set. Any other message clears it and refreshes screenTarget.
        if (this.repeatStarted) {
          boolean endsRepeat;
          if (message == null) {
            endsRepeat = false;
          } else {
            switch (message.type) {
              case 20:
              case 21:
              case 22:
              case 23:
                endsRepeat = false;
                break;
              default:
                endsRepeat = true;
            }
          }

          if (endsRepeat) {
            this.repeatStarted = false;
            this.screenTarget.refresh();
          }
        }

        // An idle wake-up with no message applies every pending item from firstPending() onward
        // with the view's current time, but only while the view is flushing.
        if (message == null) {
          Connection view = this.view;
          if (view.flushing) {
            if (!view.pendingQueue.isEmpty()) {
              for (int idx = view.firstPending(); idx < view.pendingQueue.size; ++idx) {
                view.itemAt(idx).apply(view.getTime());
              }
            }
          }
        } else {
          try {
            // An exception from any handler is logged with code 91 and the type number as text,
            // and the loop carries on with the next message.
            switch (message.type) {
              case 1:
                this.player.sendCommand1();
                break;
              case 2:
                this.player.sendCommand2();
                break;
              case 3:
                this.player.sendCommand3();
                break;
              case 4:
                this.player.sendCallback(message.intArgB, message.callback);
                break;
              case 7:
                this.player.sendCommand7();
                break;
              case 8:
                this.player.sendFlags(message.enabled, message.active);
                break;
              case 9:
                if (this.view != null) {
                  Player current = this.view.getPlayer();
                  if (current != null) {
                    current.handleKey(message.intArgA);
                  }
                }
                break;
              case 10:
                if (this.view != null) {
                  this.view.onKey(message.intArgA);
                }
                break;
              // Repeats come from the loop's own key check below. A failure is logged through the
              // view's logger at level 1 with code 111 and does not reach the general catch.
              case 11:
                if (this.view != null) {
                  Connection view = this.view;
                  Player current = view.getPlayer();
                  if (current != null) {
                    try {
                      current.repeatKey(message.intArgA);
                    } catch (Exception repeatError) {
                      view.logger.sendLevelText((short) 1, (short) 111, repeatError.getMessage());
                    }
                  }
                }
                break;
              // A press records its origin and time, clears the drag state, and fixes the target
              // under y. Later drags and the release go only to that same target.
              case 12:
                if (this.view != null) {
                  Connection view = this.view;
                  int x = message.intArgA;
                  int y = message.intArgB;
                  view.pressTime = System.currentTimeMillis();
                  view.lastPointerY = y;
                  view.pressY = y;
                  view.pressX = x;
                  view.dragging = false;
                  view.moveCount = 0;
                  view.pointerTarget = view.targetAt(y);
                  if (view.pointerTarget != null) {
                    view.pointerTarget.onPress(x, y);
                  }
                }
                break;
              case 13:
                if (this.view != null) {
                  Connection view = this.view;
                  int x = message.intArgA;
                  int y = message.intArgB;
                  if (view.pointerTarget != null && view.pointerTarget == view.targetAt(y)) {
                    boolean wasDragging = view.dragging;
                    // a slow drag scrolls by its last step, a quick flick adds momentum
                    if (view.dragging) {
                      view.pointerTarget.onScroll(view.lastPointerY - y, 1);
                      if (System.currentTimeMillis() - view.pressTime < 500L) {
                        view.moveCount++;
                        int step = (view.pressY - y) / view.moveCount;
                        view.pointerTarget.onScroll(step, view.moveCount >> 1);
                        view.pointerTarget.onScroll(step >> 1, view.moveCount);
                      }
                      view.lastPointerY = y;
                    }
                    view.pointerTarget.onRelease(x, y, wasDragging);
                  }
                  // Reset even when the release missed the target, so the next press starts clean.
                  view.dragging = false;
                  view.pointerTarget = null;
                }
                break;
              case 14:
                if (this.view != null) {
                  Connection view = this.view;
                  int x = message.intArgA;
                  int y = message.intArgB;
                  boolean dragging;
                  if (view.dragging) {
                    dragging = true;
                  } else {
                    // Example: with no configured threshold and screenHeight 600 the threshold is
                    // 10 px, so a move of 11 px on either axis starts a drag. The flag then stays
                    // set until release.
                    int threshold = view.dragThreshold > 0 ? view.dragThreshold : view.screenHeight / 60;
                    view.dragging = Math.abs(y - view.pressY) > threshold || Math.abs(x - view.pressX) > threshold;
                    dragging = view.dragging;
                  }
                  if (dragging && view.pointerTarget != null && view.pointerTarget == view.targetAt(y)) {
                    // The arguments are the step since the last drag, then the total x and y
                    // offsets from the press point.
                    view.pointerTarget.onDrag(view.lastPointerY - y, view.pressX - x, view.pressY - y, 1);
                    view.lastPointerY = y;
                    view.moveCount++;
                  }
                }
                break;
              case 20:
                this.logger.sendError(message.shortArgA, message.text, message.error);
                break;
              case 21:
                this.logger.sendLevelCode(message.shortArgB, message.shortArgA);
                break;
              case 22:
                this.logger.sendLevelText(message.shortArgB, message.shortArgA, message.text);
                break;
              case 23:
                this.logger.sendLevelTextTimed(message.shortArgB, message.shortArgA, message.text, message.timeValue);
                break;
              case 30:
                message.handler.handle(message.text);
                break;
              // A timer whose deadline has passed reports its own scheduling id to its target.
              case 31:
                message.target.onFlag(message.sequence);
                break;
              case 32:
                this.player.sendCommand32();
                break;
              case 33:
                this.canvasTarget.hideNotify();
                break;
              case 40:
                message.task.run();
                break;
              case 41:
                this.player.sendCommand41();
                break;
              case 51:
                this.delegate.sendBlockData(message.timeValue, message.data, message.intArgA, message.tag);
                break;
              case 52:
                this.delegate.sendCommand52(message.timeValue, message.intArgA, message.tag);
                break;
              case 53:
                this.delegate.sendCommand53(message.timeValue, message.intArgA, message.tag);
                break;
              case 54:
                this.delegate.sendCommand54();
                break;
              case 55:
                this.delegate.sendCommand55(message.intArgA, message.intArgB, message.intArgC, message.shortArgA, message.shortArgB, message.intArgD);
                break;
              case 56:
                this.delegate.sendCommand56();
                break;
              case 57:
                this.delegate.sendCommand57(message.timeValue, message.intArgA, message.tag);
                break;
              case 58:
                this.delegate.sendCommand58(message.intArgA, message.tag);
                break;
              case 59:
                this.delegate.sendCommand59(message.intArgA);
                break;
              case 60:
                if (this.view != null) {
                  this.view.setRunning(message.enabled);
                }
                break;
              // The only place keyHeld becomes true; the next idle wait picks it up.
              case 61:
                this.keyHeld = true;
                break;
              case 62:
                if (message.listener != null) {
                  message.listener.onReady(message.shortArgA);
                } else {
                  // A type-62 message without a listener is logged at level 2 with code 71.
                  this.logger.sendLevelText((short) 2, (short) 71, "N");
                }
                break;
              default:
                // Unknown types are logged at level 2 with code 70, with the type passed in the
                // time argument.
                this.logger.sendLevelTextTimed((short) 2, (short) 70, null, message.type);
            }
          } catch (Exception dispatchError) {
            this.logger.sendError((short) 91, Integer.toString(message.type), dispatchError);
          }
        }

        // Ticked after every message and every timeout.
        this.view.tick();
        synchronized (this.queueLock) {
          // Each iteration with the player still reporting the key down emits a type-11 repeat
          // once more than 500 ms have passed since firstKeyTime. This continues only while
          // keyRepeated keeps lastKeyTime within 1500 ms; otherwise the hold is dropped. For
          // example, press at t=0: repeats start after t=500 and stop after t=1500 without
          // refreshes.
          if (this.heldKey != 0) {
            long currentTime = System.currentTimeMillis();
            Player current = this.view.getPlayer();
            if (current != null && current.isKeyHeld(this.heldKey) && currentTime - this.lastKeyTime <= 1500L) {
              if (currentTime - this.firstKeyTime > 500L) {
                this.enqueue(new Message(11, this.heldKey));
              }
            } else {
              this.heldKey = 0;
            }
          }
        }
      } catch (Throwable error) {
        try {
          this.logger.sendError((short) 71, error.toString(), error);
        } catch (Throwable ignored) {
        }
      }
    }

  }

  /**
   * The delay is relative to now. The search stops at the first deadline that is not earlier, so a
   * new timer goes ahead of existing ones with the same deadline. For example, deadlines
   * [100,200,300] with a new 200 insert at index 1. The returned id is the handle for
   * removePendingId.
   */
  public final int schedule(ByteStream target, long delay) {
    long deadline = System.currentTimeMillis() + delay;
    Message message = new Message(target, deadline, this.nextId());
    synchronized (this.queueLock) {
      if (this.pendingQueue.isEmpty()) {
        this.pendingQueue.add(message);
      } else {
        int idx = 0;
        int size = this.pendingQueue.size;

        while (idx < size) {
          if (message.deadline > ((Message) this.pendingQueue.get(idx)).deadline) {
            ++idx;
          } else {
            break;
          }
        }

        // insert at idx, keeping the queue sorted by deadline
        CommandQueue pending = this.pendingQueue;
        if (idx < 0 || idx > pending.size) {
          throw new IndexOutOfBoundsException();
        }
        // Grows the queue when it is full, then shifts the tail up one slot to open position idx.
        if (pending.size >= pending.items.length) {
          pending.grow();
        }
        for (int pos = pending.size; pos > idx; --pos) {
          pending.items[pos] = pending.items[pos - 1];
        }
        pending.items[idx] = message;
        pending.size++;
      }

      // Wakes run so it recomputes its wait in case this deadline is now the earliest.
      this.queueLock.notifyAll();
      return message.sequence;
    }
  }

  private void setLastEventTime(long time) {
    synchronized (this.stateLock) {
      this.lastEventTime = time;
    }
  }

  public final void setView(Connection conn) {
    this.view = conn;
  }

  /**
   * Unlike hideNotify, this only records the time and queues nothing.
   */
  public final void showNotify() {
    long currentTime = System.currentTimeMillis();
    synchronized (this.stateLock) {
      this.lastShowTime = currentTime;
    }
  }

  public final void sendChat(ChatHandler handler, String text) {
    this.setLastEventTime(System.currentTimeMillis());
    this.enqueue(new Message(handler, text));
  }

  /**
   * As a ByteStream target this pump ignores timer flags.
   */
  public final void onFlag(int flag) {
  }

  /**
   * As a ByteStream target this pump ignores refreshes.
   */
  public final void refresh() {
  }

  /**
   * A ready timer always wins over the FIFO head; null means neither queue has a ready message.
   */
  private Message takeNextMessage() {
    synchronized (this.queueLock) {
      if (!this.pendingQueue.isEmpty() && ((Message) this.pendingQueue.get(0)).isReady()) {
        return (Message) this.pendingQueue.removeAt(0);
      } else {
        return !this.queueLock.isEmpty() ? (Message) this.queueLock.removeAt(0) : null;
      }
    }
  }

  /**
   * After Integer.MAX_VALUE the increment wraps negative and is reset to 0, so ids restart at 0
   * and never reach -1, the "no id" marker.
   */
  private int nextId() {
    synchronized (this.idLock) {
      ++this.lastId;
      if (this.lastId < 0) {
        this.lastId = 0;
      }

      return this.lastId;
    }
  }
}
