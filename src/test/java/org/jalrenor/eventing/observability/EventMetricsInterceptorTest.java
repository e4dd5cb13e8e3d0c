/*
 * Drives the metrics interceptor's hooks directly, using lambdas as contexts, and checks the
 * meters it records in a simple registry. For sent batches it checks a duration timer tagged by
 * error class and a batch-size summary. For received batches it checks a size summary, a wait
 * timer, and counters of timestamp problems.
 */
package org.jalrenor.eventing.observability;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.produce.DefaultOutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.junit.jupiter.api.Test;

class EventMetricsInterceptorTest {

    private final SimpleMeterRegistry registry = new SimpleMeterRegistry();
    private final EventMetricsInterceptor metrics = new EventMetricsInterceptor(registry);

    @Test
    void sentBatchesAreTimedPerErrorAndCounted() {
        List<OutgoingEvent<String, Integer>> events = List.of(new DefaultOutgoingEvent<>(), new DefaultOutgoingEvent<>());
        // The lambda is the producer context, reporting tech "memory"; a null error means success.
        metrics.afterSendEventBatch(() -> "memory", events, Duration.ofMillis(42), null);
        metrics.afterSendEventBatch(() -> "memory", events, Duration.ofMillis(7), new IOException());
        // An empty batch is neither timed nor sized: the success timer keeps count 1, and the size
        // summary keeps two batches totalling 4.
        metrics.afterSendEventBatch(() -> "memory", List.of(), Duration.ofMillis(1), null);

        // Success carries an empty error tag; a failure carries the exception's simple class name.
        Timer succeeded = registry.get("jf.event.out.duration").tags("tech", "memory", "error", "").timer();
        assertEquals(1, succeeded.count());
        assertEquals(42, succeeded.totalTime(MILLISECONDS));
        Timer failed = registry.get("jf.event.out.duration").tags("tech", "memory", "error", "IOException").timer();
        assertEquals(7, failed.totalTime(MILLISECONDS));
        DistributionSummary sizes = registry.get("jf.event.out.batch.size").tags("tech", "memory").summary();
        assertEquals(2, sizes.count());
        assertEquals(4, sizes.totalAmount());
    }

    @Test
    void receivedBatchesRecordSizeWaitAndProblems() {
        Instant poll = Instant.ofEpochMilli(1000);
        List<IncomingEvent<String, Integer>> events = List.of(
                new IncomingEvent<String, Integer>().setClientPollTime(poll).setConsumerReceiveTime(Instant.ofEpochMilli(1250)),
                new IncomingEvent<String, Integer>().setClientPollTime(poll),
                new IncomingEvent<String, Integer>().setClientPollTime(Instant.ofEpochMilli(2000)).setConsumerReceiveTime(poll));
        // The batch comes back as the same instance, so metrics never filter or copy it.
        assertSame(events, metrics.beforeReturnReceivedEvents(() -> "memory", events));
        // An empty batch records nothing, so the size summary keeps count 1.
        metrics.beforeReturnReceivedEvents(() -> "memory", List.of());

        DistributionSummary sizes = registry.get("jf.event.in.batch.size").tags("tech", "memory").summary();
        assertEquals(1, sizes.count());
        assertEquals(3, sizes.totalAmount());
        Timer waited = registry.get("jf.event.in.waited").tags("tech", "memory").timer();
        assertEquals(1, waited.count());
        // Only the first event has both times in order: 1250 - 1000 = 250 ms. The second lacks a
        // receive time, and the third runs backwards from 2000 to 1000, so each is counted as a
        // problem instead.
        assertEquals(250, waited.totalTime(MILLISECONDS));
        assertEquals(1, registry.get("jf.event.in.problems").tags("tech", "memory", "kind", "timestamps-missing").counter().count());
        assertEquals(1, registry.get("jf.event.in.problems").tags("tech", "memory", "kind", "negative-duration").counter().count());
    }
}
