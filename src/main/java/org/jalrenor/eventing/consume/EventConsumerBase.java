/*
 * Provides the common core of a consumer. It holds the subscription settings, builds its
 * interceptor chain from the options in initialize, and wraps each subclass fetch. Every returned
 * batch is stamped with one receive time and then passed through the interceptors in order. Time
 * comes from a replaceable supplier, while client id and broker technology are read from the
 * client context.
 */
package org.jalrenor.eventing.consume;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.jalrenor.eventing.EventingClientContext;
import org.jalrenor.eventing.TimeAware;

@Getter
public abstract class EventConsumerBase<T, K> implements EventConsumer<T, K>, EventConsumerContext, TimeAware {

  /**
   * No getter is generated, so the context stays internal to the consumer.
   */
  @Getter(AccessLevel.NONE)
  protected final EventingClientContext clientContext;

  protected final String namespace;
  protected final Set<String> topics;
  protected final boolean wildcard;
  protected final String subscriptionName;
  protected final Class<T> valueClass;
  protected final Class<K> keyClass;
  protected EventConsumerOptions options;

  protected final List<IncomingEventInterceptor> interceptors = new ArrayList<>();

  @Setter
  protected LongSupplier timeProvider = System::currentTimeMillis;

  protected EventConsumerBase(
      EventingClientContext clientContext,
      String namespace,
      Set<String> topics,
      boolean wildcard,
      String subscriptionName,
      Class<T> valueClass,
      Class<K> keyClass,
      EventConsumerOptions options) {
    this.clientContext = clientContext;
    this.namespace = namespace;
    // Copied so later changes to the caller's set do not reach the consumer; the copy has no
    // defined iteration order.
    this.topics = new HashSet<>(topics);
    this.wildcard = wildcard;
    this.subscriptionName = subscriptionName;
    this.valueClass = valueClass;
    this.keyClass = keyClass;
    this.options = options;
  }
  
  public void initialize() {
    // Seeding the set with interceptors already present keeps repeated calls from adding
    // duplicates, judged by equals and hashCode.
    Set<IncomingEventInterceptor> uniqueInterceptors = new HashSet<>(interceptors);
    // Short-circuiting means an interceptor that does not support this consumer is never recorded,
    // and each supported one keeps the place of its first occurrence in option order.
    options.getInterceptors().stream()
    .filter(in -> in.supportsConsumer(this) &&
    uniqueInterceptors.add(in))
    .forEachOrdered(interceptors::add);
  }

  public List<IncomingEvent<T, K>> receive(Duration timeout, int maxBatchSize) {
    return beforeReturnEvents(fetchEvents(timeout, maxBatchSize));
  }
  
  protected abstract List<IncomingEvent<T, K>> fetchEvents(Duration timeout, int maxBatchSize);
  
  protected List<IncomingEvent<T, K>> beforeReturnEvents(List<IncomingEvent<T, K>> events) {
    // One instant is taken per batch, so all events fetched together share the same receive time.
    Instant receiveTime = timeNow();
    events.forEach(e -> e.setConsumerReceiveTime(receiveTime));
    
    List<IncomingEvent<T, K>> resultEvents = events;
    // Each interceptor receives the previous one's output, so any of them may filter or replace
    // the list seen by later interceptors and by the caller.
    for (IncomingEventInterceptor interceptor : interceptors) {
      resultEvents = interceptor.beforeReturnReceivedEvents(this, resultEvents);
    }
    
    return resultEvents;
  }
  
  protected Instant timeNow() {
    // Millisecond precision, since the supplier yields epoch milliseconds.
    return Instant.ofEpochMilli(timeProvider.getAsLong());
  }

  public String getClientId() {
    return clientContext.getClientId();
  }

  @Override
  public String getBrokerTechnology() {
    return clientContext.getBrokerTechnology();
  }

}
