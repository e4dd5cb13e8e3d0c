/*
 * Declares the factories for typed producers and consumers within a namespace. Each factory takes
 * the value and key classes, per-call options, and a flag deciding whether the client's default
 * options are merged in. The client's id and broker technology come from its context.
 */
package org.jalrenor.eventing;

import java.util.Set;
import java.util.function.Function;

import org.jalrenor.eventing.consume.EventConsumer;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.produce.EventProducer;
import org.jalrenor.eventing.produce.EventProducerOptions;

public interface EventingClient extends EventingClientContext {

  <T, K> EventProducer<T, K> newProducer(
      String namespace,
      String topicName,
      Class<T> valueClass,
      Class<K> keyClass,
      Function<T, K> keyExtractor,
      EventProducerOptions options,
      boolean inheritDefaultOptions);

  <T, K> EventConsumer<T, K> newConsumer(
      String namespace,
      Set<String> topics,
      boolean wildcard,
      String subscriptionName,
      Class<T> valueClass,
      Class<K> keyClass,
      EventConsumerOptions options,
      boolean inheritDefaultOptions);
}
