/*
 * Callback that receives an event of any payload type.
 */
package eventbus;

public interface EventCallback {
    void invoke(Event<?> event);
}
