/*
 * Plain value-and-key event; Lombok's chained setters return this, so the event is its own
 * builder.
 */
package org.jalrenor.eventing.produce;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DefaultOutgoingEvent<T, K>
        implements OutgoingEvent<T, K>, OutgoingEventBuilder<DefaultOutgoingEvent<T, K>, T, K> {

    private T value;
    private K key;
}
