/*
 * Base for event producers that turns values into events, passes them through interceptors, times
 * the broker send and reports the outcome. sendBatch builds events with writeToEvent and hands
 * them to sendEventBatch. That method applies batch interceptors, then per-event interceptors,
 * calls the subclass's doSendBatch, and finally notifies every interceptor with the elapsed time
 * and any error. Interceptors are taken from the options only when initialize runs, so sends made
 * before that call pass through no interceptors.
 */
package org.jalrenor.eventing.produce;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongSupplier;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.eventing.EventingClientContext;
import org.jalrenor.eventing.TimeAware;

public abstract class EventProducerBase<T, K> implements EventProducer<T, K>, TimeAware {

    private final List<OutgoingEventBatchInterceptor> batchInterceptors = new ArrayList<>();
    private final List<OutgoingEventInterceptor> individualInterceptors = new ArrayList<>();

    private final EventingClientContext clientContext;
    /**
     * The supplier returns milliseconds, and send durations are computed as the difference of two
     * readings. It can be replaced through the setter.
     */
    @Setter protected LongSupplier timeProvider = System::currentTimeMillis;

    @Getter private final Class<T> valueClass;
    @Getter private final Class<K> keyClass;
    @Getter private final Function<T, K> keyExtractor;
    @Getter private final String namespace;
    @Getter private final String topicName;
    protected final EventProducerOptions options;

    protected EventProducerBase(
            EventingClientContext clientContext,
            String namespace,
            String topicName,
            Class<T> valueClass,
            Class<K> keyClass,
            Function<T, K> keyExtractor,
            EventProducerOptions options) {
        this.clientContext = clientContext;
        this.namespace = namespace;
        this.topicName = topicName;
        this.valueClass = valueClass;
        this.keyClass = keyClass;
        this.keyExtractor = keyExtractor;
        this.options = options;
    }

    /**
     * Each set is seeded with the interceptors already registered, so a repeated call adds nothing
     * twice, judged by equals and hashCode. Only interceptors that accept this producer are added,
     * in the order the options list them.
     */
    public void initialize() {
        // Add interceptors that support the producer
        Set<OutgoingEventBatchInterceptor> uniqueBatchInterceptors = new HashSet<>(batchInterceptors);
        options.getBatchInterceptors().stream()
                .filter(in -> in.supportsProducer(this) && uniqueBatchInterceptors.add(in))
                .forEachOrdered(batchInterceptors::add);

        Set<OutgoingEventInterceptor> uniqueIndividualInterceptors = new HashSet<>(individualInterceptors);
        options.getInterceptors().stream()
                .filter(in -> in.supportsProducer(this) && uniqueIndividualInterceptors.add(in))
                .forEachOrdered(individualInterceptors::add);
    }

    public void sendBatch(List<T> values) throws IOException {
        // An empty input sends nothing and triggers no interceptor callbacks.
        if (values.isEmpty()) {
            return;
        }

        List<OutgoingEvent<T, K>> events = new ArrayList<>(values.size());
        for (T value : values) {
            DefaultOutgoingEvent<T, K> event = new DefaultOutgoingEvent<>();
            writeToEvent(value, event);
            events.add(event);
        }
        sendEventBatch(events);
    }

    /**
     * The key is derived from the value by the configured extractor.
     */
    protected void writeToEvent(T source, OutgoingEventBuilder<?, T, K> eventBuilder) {
        eventBuilder
                .setValue(source)
                .setKey(keyExtractor.apply(source));
    }

    public void sendEventBatch(List<OutgoingEvent<T, K>> events) throws IOException {
        // Interceptors may return a different list, and that resolved list is used both for the
        // send and for the after-send callbacks.
        List<OutgoingEvent<T, K>> resolvedEvents = beforeSendBatch(events);

        Exception error = null;
        long timeStart = timeProvider.getAsLong();
        try {
            doSendBatch(resolvedEvents);
        } catch (Exception ex) {
            error = ex;
            throw ex;
        } finally {
            long timeEnd = timeProvider.getAsLong();
            // This runs on both success and failure. For example, readings of 1000 and 1250 report
            // a duration of 250 ms.
            afterSendBatch(resolvedEvents, Duration.ofMillis(timeEnd - timeStart), error);
        }
    }

    /**
     * Batch interceptors run as a chain in registration order, each receiving the previous one's
     * output. Per-event interceptors then work on a copy and receive the index and batch size.
     * Replacements are written into the copy immediately, so later interceptors see them. A change
     * is detected by identity, and the copy is returned only if some event was replaced; otherwise
     * the list from the batch stage is returned.
     */
    protected List<OutgoingEvent<T, K>> beforeSendBatch(List<OutgoingEvent<T, K>> events) {
        List<OutgoingEvent<T, K>> current = events;
        for (OutgoingEventBatchInterceptor interceptor : batchInterceptors) {
            current = interceptor.beforeSendEventBatch(this, current);
        }

        if (!individualInterceptors.isEmpty()) {
            List<OutgoingEvent<T, K>> result = new ArrayList<>(current);
            boolean modified = false;
            for (OutgoingEventInterceptor interceptor : individualInterceptors) {
                for (int i = 0; i < result.size(); i++) {
                    OutgoingEvent<T, K> source = result.get(i);
                    OutgoingEvent<T, K> updated = interceptor.beforeSendEvent(this, source, i, result.size());
                    if (updated != source) {
                        result.set(i, updated);
                        modified = true;
                    }
                }
            }
            if (modified) {
                current = result;
            }
        }
        return current;
    }

    protected abstract void doSendBatch(List<OutgoingEvent<T, K>> events) throws IOException;

    /**
     * All batch interceptors are notified first, then each per-event interceptor is called once
     * for every event, with the same duration and error.
     */
    protected void afterSendBatch(List<OutgoingEvent<T, K>> events, Duration duration, Exception error) {
        for (OutgoingEventBatchInterceptor interceptor : batchInterceptors) {
            interceptor.afterSendEventBatch(this, events, duration, error);
        }
        for (OutgoingEventInterceptor interceptor : individualInterceptors) {
            for (int i = 0; i < events.size(); i++) {
                interceptor.afterSendEvent(this, events.get(i), i, events.size(), duration, error);
            }
        }
    }

    public String getClientId() {
        return clientContext.getClientId();
    }

    @Override
    public String getBrokerTechnology() {
        return clientContext.getBrokerTechnology();
    }
}
