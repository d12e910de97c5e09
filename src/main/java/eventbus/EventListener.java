/*
 * Listener receiving events whose payload type is T.
 */
package eventbus;

public interface EventListener<T> {
    void onEvent(Event<T> event);
}
