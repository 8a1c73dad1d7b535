/*
 * The callbacks of the event pump. EventPump implements it and forwards each call through its
 * queue to the same-named method of its player, logger, delegate or canvas target, and
 * ImageDecoder reports its warnings and failures to one.
 */
package unnamed;

public interface ByteStream {
    int getLevelA();

    int getLevelB();

    void sendCommand1();

    void sendCommand2();

    void sendCommand3();

    void sendCommand7();

    void sendCommand32();

    void sendCommand41();

    void sendCallback(int intArgB, ByteStream callback);

    void sendFlags(boolean flags, boolean resetBits);

    void sendError(short level, String message, Throwable error);

    void sendLevelCode(short level, short code);

    void sendLevelText(short level, short textLen, String text);

    void sendLevelTextTimed(short level, short textLen, String text, long time);

    void hideNotify();

    void refresh();

    void sendBlockData(long timeValue, byte[] data, int startIndex, byte flag);

    void sendCommand52(long timeValue, int startIndex, byte flag);

    void sendCommand53(long timeValue, int startIndex, byte flag);

    void sendCommand54();

    void sendCommand55(int a, int b, int c, short trackA, short trackB, int track);

    void sendCommand56();

    void sendCommand57(long timeValue, int startIndex, byte flag);

    void sendCommand58(int trackId, byte flag);

    void sendCommand59(int trackId);

    void onFlag(int flag);
}
