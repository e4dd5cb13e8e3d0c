package org.jalrenor.eventing.produce;

import java.time.Duration;
import java.util.List;

public interface OutgoingEventBatchInterceptor {

    default boolean supportsProducer(EventProducerContext context) {
        return true;
    }

    /**
     * May filter or replace the list; the next interceptor gets what this one returns.
     */
    default <T, K> List<OutgoingEvent<T, K>> beforeSendEventBatch(
            EventProducerContext context, List<OutgoingEvent<T, K>> events) {
        return events;
    }

    /**
     * error is null on success.
     */
    <T, K> void afterSendEventBatch(
            EventProducerContext context, List<OutgoingEvent<T, K>> events, Duration duration, Exception error);
}
