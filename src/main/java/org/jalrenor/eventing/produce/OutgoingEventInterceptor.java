package org.jalrenor.eventing.produce;

import java.time.Duration;

public interface OutgoingEventInterceptor {

    default boolean supportsProducer(EventProducerContext context) {
        return true;
    }

    /**
     * Returning another instance replaces the event at index in the batch.
     */
    default <T, K> OutgoingEvent<T, K> beforeSendEvent(
            EventProducerContext context, OutgoingEvent<T, K> event, int index, int count) {
        return event;
    }

    /**
     * error is null on success.
     */
    <T, K> void afterSendEvent(
            EventProducerContext context, OutgoingEvent<T, K> event, int index, int count, Duration duration,
            Exception error);
}
