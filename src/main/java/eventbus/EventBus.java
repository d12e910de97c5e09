/*
 * Contract for subscribing a listener to an event class, optionally with an Executor to run it,
 * and for unsubscribing it.
 */
package eventbus;

import java.util.concurrent.Executor;

public interface EventBus {
    <T> void subscribe(Class<T> eventType, EventListener<? super T> eventListener);

    <T> void subscribe(Class<T> eventType, Executor executor, EventListener<? super T> eventListener);

    <T> void unsubscribe(Class<T> eventType, EventListener<? super T> eventListener);
}
