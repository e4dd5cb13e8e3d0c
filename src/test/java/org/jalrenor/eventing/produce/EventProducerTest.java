/*
 * Tests producer option layering and the order of interceptor hooks around the broker call.
 * Recorder logs every hook into a shared list, so one list shows how batch and per-event hooks
 * interleave. With a suffix, Recorder also replaces each event, which shows that replacements
 * reach both the broker and the after-hooks. A settable clock fixes the durations passed to
 * after-hooks.
 */
package org.jalrenor.eventing.produce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

import org.jalrenor.eventing.example.InMemoryEventingClient;
import org.junit.jupiter.api.Test;

class EventProducerTest {

    /**
     * Logs every hook it runs; with a suffix, its per-event before-hook replaces each event.
     */
    @SuppressWarnings("unchecked")
    record Recorder(String name, List<String> log, String suffix, boolean supported)
            implements OutgoingEventBatchInterceptor, OutgoingEventInterceptor {

        /**
         * Returning false makes the producer skip this interceptor for both kinds of hook.
         */
        @Override
        public boolean supportsProducer(EventProducerContext context) {
            return supported;
        }

        @Override
        public <T, K> List<OutgoingEvent<T, K>> beforeSendEventBatch(
                EventProducerContext context, List<OutgoingEvent<T, K>> events) {
            log.add(name + " before " + events.stream().map(OutgoingEvent::getValue).toList());
            return events;
        }

        @Override
        public <T, K> OutgoingEvent<T, K> beforeSendEvent(
                EventProducerContext context, OutgoingEvent<T, K> event, int index, int count) {
            log.add(name + " before " + event.getValue() + " " + index + "/" + count);
            // Without a suffix the same event comes back; with one, a new DefaultOutgoingEvent
            // holds value plus suffix and the original key.
            return suffix == null ? event
                    : new DefaultOutgoingEvent<T, K>().setValue((T) (event.getValue() + suffix)).setKey(event.getKey());
        }

        @Override
        public <T, K> void afterSendEventBatch(
                EventProducerContext context, List<OutgoingEvent<T, K>> events, Duration duration, Exception error) {
            log.add(name + " after " + events.stream().map(OutgoingEvent::getValue).toList() + " "
                    + duration.toMillis() + " " + error);
        }

        @Override
        public <T, K> void afterSendEvent(
                EventProducerContext context, OutgoingEvent<T, K> event, int index, int count, Duration duration,
                Exception error) {
            log.add(name + " after " + event.getValue() + " " + index + "/" + count + " " + error);
        }
    }

    /**
     * Casts to the base class so the tests can read options and timeProvider.
     */
    private static EventProducerBase<String, Integer> newProducer(
            InMemoryEventingClient client, EventProducerOptions options, boolean inherit) {
        return (EventProducerBase<String, Integer>) client.newProducer(
                "ns", "topic", String.class, Integer.class, String::length, options, inherit);
    }

    @Test
    void newProducerMergesDefaultsTopicAndCallerOptions() {
        List<String> log = new ArrayList<>();
        Recorder first = new Recorder("default", log, null, true);
        Recorder second = new Recorder("topic", log, null, true);
        Recorder third = new Recorder("caller", log, null, true);
        LongSupplier clock = () -> 7;
        InMemoryEventingClient client = new InMemoryEventingClient() {
            {
                // Default layer: interceptor "default" and min compress size 10, with the client's
                // clock set as well.
                defaultProducerOptions.addInterceptors(List.of(first)).setMinCompressSize(10);
                setTimeProvider(clock);
            }

            @Override
            protected ProducerOptions resolveTopicSpecificProducerOptions(String namespace, String topic) {
                // Topic layer: adds "topic" and size 20.
                return ProducerOptions.of().addInterceptors(List.of(second)).setMinCompressSize(20);
            }
        };
        // The merge keeps 20, so a caller value of 0 does not override the topic layer.
        ProducerOptions caller = ProducerOptions.of().addInterceptors(List.of(third)).setMinCompressSize(0);

        EventProducerBase<String, Integer> producer = newProducer(client, caller, true);
        assertEquals(List.of(first, second, third), producer.options.getInterceptors());
        assertEquals(20, producer.options.getMinCompressSize());
        // The producer gets the client's clock as the same instance.
        assertSame(clock, producer.timeProvider);
        // The defaults are copied, never merged into.
        assertEquals(List.of(first, second, third), newProducer(client, caller, true).options.getInterceptors());

        // Without inheritance, the caller's object is used as it is.
        assertSame(caller, newProducer(client, caller, false).options);
        EventProducerOptions empty = newProducer(client, null, false).options;
        assertEquals(List.of(), empty.getInterceptors());
        // With null options and no inheritance, fresh options hold an empty list and the default
        // compress size.
        assertEquals(ProducerOptions.DEFAULT_MIN_COMPRESS_SIZE, empty.getMinCompressSize());
    }

    @Test
    void sendBatchRunsInterceptorsAroundTheBroker() throws IOException {
        List<String> log = new ArrayList<>();
        Recorder batch = new Recorder("batch", log, null, true);
        Recorder event = new Recorder("event", log, "!", true);
        Recorder skipped = new Recorder("skipped", log, "?", false);
        InMemoryEventingClient client = new InMemoryEventingClient();
        // A constant time of 5 at start and end gives the duration 0 seen in the after entries.
        client.setTimeProvider(() -> 5);
        // "skipped" is in both lists but reports unsupported, so none of its hooks run and its "?"
        // suffix is never applied.
        EventProducerBase<String, Integer> producer = newProducer(client,
                ProducerOptions.of().addBatchInterceptors(List.of(batch, skipped)).addInterceptors(List.of(event, skipped)),
                false);
        producer.initialize();

        // An empty batch runs no hook at all.
        producer.sendBatch(List.of());
        assertEquals(List.of(), log);

        producer.sendBatch(List.of("a", "bb"));
        // Order: batch before-hooks, per-event before-hooks with index/count, the broker send,
        // batch after-hooks, then per-event after-hooks. The batch before-hook sees the originals,
        // while every after-hook sees the events that "event" replaced.
        assertEquals(List.of(
                "batch before [a, bb]",
                "event before a 0/2",
                "event before bb 1/2",
                "batch after [a!, bb!] 0 null",
                "event after a! 0/2 null",
                "event after bb! 1/2 null"), log);
        // Keys 1 and 2 are the lengths of "a" and "bb": the key extractor ran on the original
        // values, and the replacement copied the key before the suffix changed the value.
        assertEquals(List.of("a!=1", "bb!=2"), client.<String, Integer>newConsumer(
                "ns", Set.of("topic"), false, "sub", String.class, Integer.class, null, false)
                .receive(Duration.ZERO, 10).stream().map(e -> e.getValue() + "=" + e.getKey()).toList());
    }

    @Test
    void sendEventBatchRethrowsTheBrokerFailureAfterTheHooks() {
        List<String> log = new ArrayList<>();
        Recorder recorder = new Recorder("hook", log, null, true);
        IOException failure = new IOException("broker down");
        // The anonymous subclass replaces the broker call with one that always throws.
        EventProducerBase<String, Integer> producer = new EventProducerBase<>(new InMemoryEventingClient(), "ns",
                "topic", String.class, Integer.class, String::length,
                ProducerOptions.of().addBatchInterceptors(List.of(recorder)).addInterceptors(List.of(recorder))) {
            @Override
            protected void doSendBatch(List<OutgoingEvent<String, Integer>> events) throws IOException {
                throw failure;
            }
        };
        // Two clock readings, 1000 then 1042, give the 42 ms passed to the after-hooks; a third
        // next() would throw NoSuchElementException, so this send path reads the clock at most
        // twice.
        Iterator<Long> times = List.of(1000L, 1042L).iterator();
        producer.setTimeProvider(times::next);
        producer.initialize();

        List<OutgoingEvent<String, Integer>> events = List.of(new DefaultOutgoingEvent<String, Integer>().setValue("a"));
        // The same exception instance is rethrown after the hooks have run.
        assertSame(failure, assertThrows(IOException.class, () -> producer.sendEventBatch(events)));
        // A broker failure still runs both after-hooks, batch first, each receiving the failure as
        // error.
        assertEquals(List.of(
                "hook before [a]",
                "hook before a 0/1",
                "hook after [a] 42 " + failure,
                "hook after a 0/1 " + failure), log);
    }
}
