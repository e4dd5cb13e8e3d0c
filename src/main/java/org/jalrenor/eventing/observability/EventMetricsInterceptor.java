/*
 * Records Micrometer metrics for both sides of event traffic. After a producer sends a batch, it
 * records the send duration, tagged by broker technology and error class, and the batch size.
 * Before received events are handed back to a consumer, it records the batch size and, for each
 * event, the time between client poll and consumer receive. An event with missing or out-of-order
 * timestamps increments a problem counter tagged with the problem kind instead of feeding the
 * timer. The meter providers are built once, and each call resolves a concrete meter from the tags
 * that the overridable prepare methods return.
 */
package org.jalrenor.eventing.observability;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.consume.EventConsumerContext;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.consume.IncomingEventInterceptor;
import org.jalrenor.eventing.produce.EventProducerContext;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEventBatchInterceptor;

@Slf4j
public class EventMetricsInterceptor implements OutgoingEventBatchInterceptor, IncomingEventInterceptor {

    protected final MeterRegistry metrics;
    protected final Meter.MeterProvider<Timer> sendBatchTimer;
    protected final Meter.MeterProvider<DistributionSummary> sendBatchSizeSummary;
    protected final Meter.MeterProvider<Timer> receiveWaitedInQueueTimer;
    protected final Meter.MeterProvider<DistributionSummary> receiveBatchSizeSummary;
    protected final Meter.MeterProvider<Counter> receiveProblemsCounter;

    /**
     * Each builder is bound to the registry through withRegistry, giving a provider that registers
     * or looks up one meter per distinct tag set when withTags is called later.
     */
    public EventMetricsInterceptor(MeterRegistry metrics) {
        this.metrics = metrics;
        this.sendBatchTimer = Timer.builder("jf.event.out.duration")
                .description("Measures the time taken to publish events to the broker.")
                .withRegistry(this.metrics);
        this.sendBatchSizeSummary = DistributionSummary
                .builder("jf.event.out.batch.size")
                .description("Distribution of the outgoing event batch sizes")
                .baseUnit("events")
                .withRegistry(this.metrics);

        this.receiveWaitedInQueueTimer = Timer.builder("jf.event.in.waited")
                .description("Measures the time incoming events waited in memory to be consumed.")
                .withRegistry(this.metrics);
        this.receiveBatchSizeSummary = DistributionSummary
                .builder("jf.event.in.batch.size")
                .description("Distribution of incoming event batch sizes")
                .baseUnit("events")
                .withRegistry(this.metrics);
        this.receiveProblemsCounter = Counter.builder("jf.event.in.problems")
                .description("The number of incoming events having problems with data.")
                .withRegistry(this.metrics);
    }

    @Override
    public <T, K> void afterSendEventBatch(
            EventProducerContext context, List<OutgoingEvent<T, K>> events, Duration duration, Exception error) {
        // An empty batch records nothing, not even the duration or the error of the send.
        if (events.isEmpty()) {
            return;
        }

        Tags producerTags = prepareProducerTags(context);
        // On success the error tag is an empty string, and on failure it is the exception's simple
        // class name, such as "IOException". Every timer series therefore carries the same tag
        // keys.
        sendBatchTimer.withTags(producerTags.and("error", error == null ? "" : error.getClass().getSimpleName()))
                .record(duration);
        // The size summary has no error tag, so batches from failed sends are counted here
        // alongside successful ones.
        sendBatchSizeSummary.withTags(producerTags).record(events.size());
    }

    protected Tags prepareProducerTags(EventProducerContext context) {
        return Tags.of("tech", context.getBrokerTechnology());
    }

    @Override
    public <T, K> List<IncomingEvent<T, K>> beforeReturnReceivedEvents(
            EventConsumerContext context, List<IncomingEvent<T, K>> events) {
        // The same list comes back unchanged, so this interceptor only observes and never filters
        // or replaces events.
        reportMetricsForReceivedEvents(context, events);
        return events;
    }

    protected <T, K> void reportMetricsForReceivedEvents(
            EventConsumerContext context, List<IncomingEvent<T, K>> events) {
        Tags consumerTags = prepareConsumerTags(context);
        // An empty list skips the size summary, and the loop below then has nothing to iterate.
        if (!events.isEmpty()) {
            receiveBatchSizeSummary.withTags(consumerTags).record(events.size());
        }
        reportTimeIncomingEventsWaitedInQueue(consumerTags, events);
    }

    protected <T, K> void reportTimeIncomingEventsWaitedInQueue(
            Tags consumerTags, List<IncomingEvent<T, K>> events) {
        for (IncomingEvent<T, K> event : events) {
            // A missing timestamp is counted as a data problem and the event is skipped, so no
            // duration is computed from a null.
            if (event.getConsumerReceiveTime() == null || event.getClientPollTime() == null) {
                reportDataProblem(consumerTags, "timestamps-missing");
                continue;
            }

            // If the poll time is 100 ms and the receive time is 350 ms on the same clock, the
            // recorded wait is 250 ms.
            Duration duration = Duration.between(event.getClientPollTime(), event.getConsumerReceiveTime());
            // A negative duration means the poll time is later than the receive time. Such events
            // are counted and logged, and kept out of the wait timer.
            if (duration.isNegative()) {
                reportDataProblem(consumerTags, "negative-duration");
                log.warn("Wrong message timestamps: topic={}, clientPollTime={} > consumerReceiveTime={}",
                        event.getTopicName(), event.getClientPollTime(), event.getConsumerReceiveTime());
                continue;
            }

            receiveWaitedInQueueTimer.withTags(consumerTags).record(duration);
        }
    }

    protected void reportDataProblem(Tags consumerTags, String problemKind) {
        // The kind tag is appended to the consumer tags, so each problem kind gets its own counter
        // series per broker technology.
        receiveProblemsCounter.withTags(consumerTags.and("kind", problemKind)).increment();
    }

    protected Tags prepareConsumerTags(EventConsumerContext context) {
        return Tags.of("tech", context.getBrokerTechnology());
    }
}
