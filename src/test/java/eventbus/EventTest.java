/*
 * Robolectric test of Event: the payload comes back typed, toString names the type and the
 * payload, and a null payload or a null type each throws NullPointerException.
 */
package eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /** An event carries its typed payload, and a missing type or payload is refused. */
    @Test
    public void eventHoldsTypedPayloadAndRejectsNulls() {
        Event<Integer> event = new Event<>(Integer.class, 42);
        // Auto-unboxes the Integer payload without a cast.
        int payload = event.getPayload();
        assertEquals(42, payload);
        assertEquals("Event{type: class java.lang.Integer, payload: 42}", event.toString());
        assertThrows(NullPointerException.class, () -> new Event<>(Integer.class, null));
        assertThrows(NullPointerException.class, () -> new Event<>(null, 42));
    }
}
