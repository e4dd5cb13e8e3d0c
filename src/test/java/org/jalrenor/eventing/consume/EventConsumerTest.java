/*
 * Tests how a consumer's options are layered: client defaults first, then topic-specific options,
 * then caller options. It also tests how receive stamps each event's receive time before passing
 * the batch through the interceptors in order, each getting the previous one's result.
 */
package org.jalrenor.eventing.consume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jalrenor.eventing.example.InMemoryEventingClient;
import org.junit.jupiter.api.Test;

class EventConsumerTest {

  /**
   * Logs each value it gets with its receive time, and drops the first event.
   */
  static class DropFirst implements IncomingEventInterceptor {

    /**
     * Entries take the form "value@epochMillis", in the order this interceptor saw them.
     */
    final List<String> seen = new ArrayList<>();

    @Override
    public <T, K> List<IncomingEvent<T, K>> beforeReturnReceivedEvents(EventConsumerContext context, List<IncomingEvent<T, K>> events) {
      events.forEach(e -> seen.add(e.getValue() + "@" + e.getConsumerReceiveTime().toEpochMilli()));
      // Returns a view without index 0, so two chained instances shrink a batch of three to one.
      return events.subList(1, events.size());
    }
  }

  /**
   * Casts to the base class so the tests can read the merged options and interceptors, which
   * EventConsumer does not expose.
   */
  private static EventConsumerBase<String, Integer> newConsumer(
      InMemoryEventingClient client, EventConsumerOptions options, boolean inherit) {
    return (EventConsumerBase<String, Integer>) client.newConsumer(
        "ns", Set.of("topic"), false, "sub", String.class, Integer.class, options, inherit);
  }

  @Test
  void newConsumerMergesDefaultsTopicAndCallerOptions() {
    DropFirst first = new DropFirst();
    DropFirst second = new DropFirst();
    DropFirst third = new DropFirst();
    InMemoryEventingClient client = new InMemoryEventingClient() {
      {
        // An instance initializer of the anonymous subclass fills the client's default layer:
        // EARLIEST and a maximum batch of 10.
        defaultConsumerOptions.addInterceptors(List.of(first)).setInitialPosition(InitialPosition.EARLIEST).setMaxBatchSize(10);
      }

      @Override
      protected ConsumerOptions resolveTopicSpecificConsumerOptions(String namespace, Set<String> topics, boolean wildcard, String subscriptionName) {
        // Topic layer. Its DEFAULT position counts as unset, so EARLIEST from the defaults
        // survives, and its 3 s ack timeout fills a field the caller leaves empty.
        return ConsumerOptions.of().addInterceptors(List.of(second))
            .setInitialPosition(InitialPosition.DEFAULT).setMaxBatchSize(20).setAckTimeout(Duration.ofSeconds(3));
      }
    };
    // The caller layer sets only a maximum batch of 30, which wins over 10 and 20.
    ConsumerOptions caller = ConsumerOptions.of().addInterceptors(List.of(third)).setMaxBatchSize(30);

    EventConsumerBase<String, Integer> consumer = newConsumer(client, caller, true);
    EventConsumerOptions options = consumer.getOptions();
    assertEquals(InitialPosition.EARLIEST, options.getInitialPosition());
    assertEquals(30, options.getMaxBatchSize());
    assertEquals(Duration.ofSeconds(3), options.getAckTimeout());
    // Interceptors are concatenated in layer order rather than replaced.
    assertEquals(List.of(first, second, third), consumer.getInterceptors());
    // A second consumer gets the same three, so merging must not accumulate into the client's
    // defaults.
    assertEquals(List.of(first, second, third), newConsumer(client, caller, true).getOptions().getInterceptors());

    // Without inheritance, the caller's options object is used as it is.
    assertSame(caller, newConsumer(client, caller, false).getOptions());
    // With null options and no inheritance, the consumer still gets an empty interceptor list.
    assertEquals(List.of(), newConsumer(client, null, false).getOptions().getInterceptors());
  }

  @Test
  void receiveStampsTheBatchThenChainsTheInterceptors() throws IOException {
    DropFirst first = new DropFirst();
    DropFirst second = new DropFirst();
    InMemoryEventingClient client = new InMemoryEventingClient();
    // Fixed clock of 5000 ms, which appears as consumerReceiveTime in each log entry.
    client.setTimeProvider(() -> 5000);
    client.newProducer("ns", "topic", String.class, Integer.class, String::length, null, false).sendBatch(List.of("a", "b", "c"));
    EventConsumerBase<String, Integer> consumer = newConsumer(client, ConsumerOptions.of().addInterceptors(List.of(first, second)), false);
    consumer.initialize();

    List<IncomingEvent<String, Integer>> received = consumer.receive(Duration.ZERO, 10);
    // first sees all three events, each already stamped with 5000 before any interceptor runs.
    assertEquals(List.of("a@5000", "b@5000", "c@5000"), first.seen);
    // second gets only what first returned.
    assertEquals(List.of("b@5000", "c@5000"), second.seen);
    // Three events, minus one dropped by each interceptor, leaves "c".
    assertEquals(List.of("c"), received.stream().map(IncomingEvent::getValue).toList());
  }
}
