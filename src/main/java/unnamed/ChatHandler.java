/*
 * Receives the text of a chat message on the pump thread.
 */
package unnamed;

public interface ChatHandler {
    void handle(String text);
}
