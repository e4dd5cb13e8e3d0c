/*
 * Implements the broker hooks of EventingClientBase with per-topic queues in memory. Producers
 * append each sent batch to their topic's queue. Consumers poll the queues of their subscribed
 * topics until the batch is full. Every producer and consumer made by one client shares its queue
 * map, so anything sent can be received by any consumer of the same topic name, whatever the
 * namespace or subscription name.
 */
package org.jalrenor.eventing.example;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import org.jalrenor.eventing.EventingClientBase;
import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.produce.EventProducerBase;
import org.jalrenor.eventing.produce.EventProducerOptions;
import org.jalrenor.eventing.produce.OutgoingEvent;

/**
 * A stand-in for a real broker, for the example and the tests: each topic is a queue in memory
 * that this client holds. Timeouts and wildcards are ignored.
 */
@SuppressWarnings("unchecked")
public class InMemoryEventingClient extends EventingClientBase {

  /**
   * Keyed by topic name only; the concurrent map and queues let producers and consumers on
   * different threads share them.
   */
  private final Map<String, Queue<OutgoingEvent<?, ?>>> queues = new ConcurrentHashMap<>();

  @Override
  public String getBrokerTechnology() {
    return "memory";
  }

  private Queue<OutgoingEvent<?, ?>> queue(String topicName) {
    // Creates the queue on first use from either side, so polling a topic nothing was sent to
    // yields no events rather than null.
    return queues.computeIfAbsent(topicName, name -> new ConcurrentLinkedQueue<>());
  }

  @Override
  protected <T, K> EventProducerBase<T, K> constructProducer(
      String namespace,
      String topicName,
      Class<T> valueClass,
      Class<K> keyClass,
      Function<T, K> keyExtractor,
      EventProducerOptions options) {
    return new EventProducerBase<>(this, namespace, topicName, valueClass, keyClass, keyExtractor, options) {
      @Override
      protected void doSendBatch(List<OutgoingEvent<T, K>> events) {
        // Appends in batch order, keeping each event object with its key and value as received.
        queue(topicName).addAll(events);
      }
    };
  }

  @Override
  protected <T, K> EventConsumerBase<T, K> constructConsumer(
      String namespace,
      Set<String> topics,
      boolean wildcard,
      String subscriptionName,
      Class<T> valueClass,
      Class<K> keyClass,
      EventConsumerOptions options) {
    return new EventConsumerBase<>(this, namespace, topics, wildcard, subscriptionName, valueClass, keyClass, options) {
      @Override
      protected List<IncomingEvent<T, K>> fetchEvents(Duration timeout, int maxBatchSize) {
        List<IncomingEvent<T, K>> events = new ArrayList<>();
        // Topics are drained one after another, so an earlier topic can fill the whole batch; the
        // Set's iteration order decides which comes first.
        for (String topic : this.topics) {
          Queue<OutgoingEvent<?, ?>> queue = queue(topic);
          OutgoingEvent<?, ?> event;
          // The size check runs before poll, so no event is removed once the batch is full; for
          // example, maxBatchSize 2 with three queued leaves the third for the next call.
          while (events.size() < maxBatchSize && (event = queue.poll()) != null) {
            // Key and value casts are unchecked. Only clientPollTime is set here;
            // consumerReceiveTime is left to the consumer base.
            events.add(new IncomingEvent<T, K>()
                .setTopicName(topic)
                .setKey((K) event.getKey())
                .setValue((T) event.getValue())
                .setClientPollTime(timeNow()));
          }
        }
        return events;
      }
    };
  }
}
