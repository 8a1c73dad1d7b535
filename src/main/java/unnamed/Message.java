/*
 * Holds one queued command: an int type code plus whichever payload fields that type uses, with
 * the rest left at their defaults. The generic constructors take the type from the caller, while
 * each payload-specific constructor fixes its own type (40 task, 30 chat, 4 callback, 60, 8, 31
 * timer, 20 error, 51 block data, 55, and 62 through create). Apart from the type-31 timer and the
 * boolean type-60 form, every constructor sets sequence to -1. isReady compares deadline with the
 * wall clock so that timed messages can wait in a pending queue.
 */
package unnamed;

public final class Message {
  public boolean enabled;
  public boolean active;
  public byte[] data;
  public byte tag;
  public Throwable error;
  /**
   * A scheduling id. It stays -1 for ordinary messages, and removePendingId never matches that
   * value.
   */
  public int sequence;
  public Message next;
  public Message previous;
  public Message parent;
  public int type;
  /**
   * An absolute time in System.currentTimeMillis units. A value of 0 makes isReady always true.
   */
  public long deadline;
  public int[] values;
  public int intArgA;
  public int intArgB;
  public int intArgC;
  public int intArgD;
  public ByteStream target;
  public long timeValue;
  public ByteStream callback;
  public Runnable task;
  public Player listener;
  public short shortArgA;
  public short shortArgB;
  public short shortArgC;
  public String text;
  public ChatHandler handler;

  public Message(int type) {
    this.type = type;
    this.sequence = -1;
  }

  public Message(Runnable task) {
    this.type = 40;
    this.sequence = -1;
    this.task = task;
  }

  /**
   * Used for messages with a single int payload, such as key codes (types 9, 10, 11) or a track id
   * (type 59).
   */
  public Message(int type, int intArgA) {
    this.type = type;
    this.intArgA = intArgA;
    this.sequence = -1;
  }

  public Message(ChatHandler handler, String text) {
    this.type = 30;
    this.handler = handler;
    this.text = text;
    this.sequence = -1;
  }

  public Message(int intArgB, ByteStream callback) {
    this.type = 4;
    this.intArgB = intArgB;
    this.callback = callback;
    this.sequence = -1;
  }

  public Message(boolean enabled) {
    this.type = 60;
    this.enabled = enabled;
  }

  public Message(boolean enabled, boolean active) {
    this.type = 8;
    this.sequence = -1;
    this.enabled = enabled;
    this.active = active;
  }

  public Message(int type, int intArgA, int intArgB) {
    this.type = type;
    this.intArgA = intArgA;
    this.intArgB = intArgB;
    this.sequence = -1;
  }

  public Message(int type, int intArgA, byte tag) {
    this.type = type;
    this.intArgA = intArgA;
    this.tag = tag;
    this.sequence = -1;
  }

  /**
   * A timer message: sequence carries the id returned by schedule, and run passes it back to
   * target.onFlag when the deadline passes.
   */
  public Message(ByteStream target, long deadline, int sequence) {
    this.type = 31;
    this.target = target;
    this.deadline = deadline;
    this.sequence = sequence;
  }

  public Message(short shortArgA, String text, Throwable error) {
    this.type = 20;
    this.shortArgA = shortArgA;
    this.text = text;
    this.error = error;
    this.sequence = -1;
  }

  public Message(int type, long timeValue, int intArgA, byte tag) {
    this.type = type;
    this.timeValue = timeValue;
    this.intArgA = intArgA;
    this.tag = tag;
    this.sequence = -1;
  }

  /**
   * The first short parameter goes into shortArgB. For example, new Message(21, 2, 5, null, 0L)
   * stores level 2 in shortArgB and code 5 in shortArgA. The dispatcher passes shortArgB first to
   * restore the caller's order.
   */
  public Message(int type, short shortArgB, short shortArgA, String text, long timeValue) {
    this.type = type;
    this.shortArgA = shortArgA;
    this.shortArgB = shortArgB;
    this.text = text;
    this.timeValue = timeValue;
    this.sequence = -1;
  }

  public Message(long timeValue, byte[] data, int intArgA, byte tag) {
    this.type = 51;
    this.data = data;
    this.sequence = -1;
    this.intArgA = intArgA;
    this.tag = tag;
    this.timeValue = timeValue;
  }

  /**
   * The type is fixed at 55, so all six arguments are payload and intArgA holds the first one.
   */
  public Message(int intArgA, int intArgB, int intArgC, short shortArgA, short shortArgB, int intArgD) {
    this.type = 55;
    this.intArgA = intArgA;
    this.intArgB = intArgB;
    this.intArgC = intArgC;
    this.shortArgA = shortArgA;
    this.shortArgB = shortArgB;
    this.intArgD = intArgD;
    this.sequence = -1;
  }

  /**
   * Builds a type-62 message. The dispatcher calls listener.onReady(shortArgA), or logs instead
   * when listener is null.
   */
  public static Message create(Player listener, short shortArgA) {
    Message message = new Message(62);
    message.listener = listener;
    message.shortArgA = shortArgA;
    return message;
  }

  /**
   * Example: with deadline 1000 and a clock of 999 the result is false; from a clock of 1000 on it
   * is true.
   */
  public final boolean isReady() {
    if (this.deadline == 0L || System.currentTimeMillis() >= this.deadline) {
      return true;
    }

    return false;
  }
}
