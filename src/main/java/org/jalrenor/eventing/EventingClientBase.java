/*
 * Builds producers and consumers for an eventing client. Each creation merges option sets, has a
 * subclass construct the concrete object, gives it the shared time source and, when a Spring
 * context is set, runs Spring autowiring and bean initialization. It then calls the object's own
 * initialize. Interceptor beans found in the context are collected into default producer and
 * consumer options, which inheriting option sets start from.
 */
package org.jalrenor.eventing;

import jakarta.annotation.PostConstruct;

import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.eventing.consume.ConsumerOptions;
import org.jalrenor.eventing.consume.EventConsumer;
import org.jalrenor.eventing.consume.EventConsumerBase;
import org.jalrenor.eventing.consume.EventConsumerOptions;
import org.jalrenor.eventing.consume.IncomingEventInterceptor;
import org.jalrenor.eventing.produce.EventProducer;
import org.jalrenor.eventing.produce.EventProducerBase;
import org.jalrenor.eventing.produce.EventProducerOptions;
import org.jalrenor.eventing.produce.OutgoingEventBatchInterceptor;
import org.jalrenor.eventing.produce.OutgoingEventInterceptor;
import org.jalrenor.eventing.produce.ProducerOptions;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@SuppressWarnings("unchecked")
public abstract class EventingClientBase implements EventingClient, ApplicationContextAware {
  
  /**
   * Set by Spring through ApplicationContextAware; while it stays null, new producers and
   * consumers skip autowiring and bean initialization.
   */
  @Setter
  protected ApplicationContext applicationContext;
  
  /**
   * Shared defaults that gather interceptor beans and serve as the base layer for every producer
   * or consumer created with inheritance.
   */
  protected final ProducerOptions defaultProducerOptions = new ProducerOptions();
  protected final ConsumerOptions defaultConsumerOptions = new ConsumerOptions();
  
  /**
   * Handed to each new TimeAware producer or consumer when it is created, so replacing it later
   * does not affect objects already built.
   */
  @Setter
  @Getter
  private LongSupplier timeProvider = System::currentTimeMillis;
  
  /**
   * A random UUID per client instance unless set explicitly.
   */
  @Setter
  @Getter
  private String clientId = UUID.randomUUID().toString();
  
  @PostConstruct
  public void initialize() {
  }
  
  @Autowired(required = false)
  public void addOutgoingEventBatchInterceptors(ObjectProvider<OutgoingEventBatchInterceptor> interceptors) {
    // orderedStream yields the beans sorted by Spring ordering (Ordered or @Order), and they are
    // appended after any interceptors already present, so the default chain keeps that order.
    defaultProducerOptions.addBatchInterceptors(interceptors.orderedStream().toList());
  }
  
  @Autowired(required = false)
  public void addOutgoingEventInterceptors(ObjectProvider<OutgoingEventInterceptor> interceptors) {
    defaultProducerOptions.addInterceptors(interceptors.orderedStream().toList());
  }
  
  @Autowired(required = false)
  public void addIncomingEventInterceptors(ObjectProvider<IncomingEventInterceptor> interceptors) {
    defaultConsumerOptions.addInterceptors(interceptors.orderedStream().toList());
  }
  
  public <T, K> EventProducer<T, K> newProducer(
      String namespace,
      String topicName,
      Class<T> valueClass,
      Class<K> keyClass,
      Function<T, K> keyExtractor,
      EventProducerOptions options,
      boolean inheritDefaultOptions
  ) {
    // Options are settled before construction so the subclass receives the final merged set.
    EventProducerOptions prepared = prepareProducerOptions(namespace, topicName, valueClass, options, inheritDefaultOptions);
    
    EventProducerBase<T, K> producer = constructProducer(namespace, topicName, valueClass, keyClass, keyExtractor, prepared);
    
    // Spring initialization may hand back a different object than it was given, so the result
    // replaces the local reference and initialize runs on the object that is returned; the bean
    // name joins the role with the object's hash code.
    producer = initializeNewObject(producer, "producer." + producer.hashCode());
    producer.initialize();
    
    return producer;
  }
  
  protected EventProducerOptions prepareProducerOptions(
      String namespace,
      String topicName,
      Class<?> valueClass,
      EventProducerOptions options,
      boolean inheritDefaultOptions) {
    // Without inheritance the caller's options are used as given, not copied, and a missing set
    // becomes an empty one; defaults and topic-specific options are ignored.
    if (!inheritDefaultOptions) {
      return options == null ? ProducerOptions.of() : options;
    }
    
    // Later layers win: defaults first, then topic-specific overrides, then the caller's options,
    // so a value the caller sets overrides both.
    ProducerOptions prepared = ProducerOptions.of(defaultProducerOptions);
    
    ProducerOptions topicSpecificOptions = resolveTopicSpecificProducerOptions(namespace, topicName);
    prepared.applyDelta(topicSpecificOptions);
    prepared.applyDelta(options);
    
    return prepared;
  }
  
  /**
   * Returns null, meaning no per-topic layer; subclasses can override this to supply one.
   */
  protected ProducerOptions resolveTopicSpecificProducerOptions(String namespace, String topic) {
    return null;
  }
  
  protected abstract <T, K> EventProducerBase<T, K> constructProducer(
      String namespace,
      String topicName,
      Class<T> valueClass,
      Class<K> keyClass,
      Function<T, K> keyExtractor,
      EventProducerOptions options);
  
  public <T, K> EventConsumer<T, K> newConsumer(
      String namespace,
      Set<String> topics,
      boolean wildcard,
      String subscriptionName,
      Class<T> valueClass,
      Class<K> keyClass,
      EventConsumerOptions options,
      boolean inheritDefaultOptions) {
    EventConsumerOptions prepared = prepareConsumerOptions(namespace, topics, wildcard, subscriptionName, options, inheritDefaultOptions);
    
    EventConsumerBase<T, K> consumer = constructConsumer(namespace, topics, wildcard, subscriptionName, valueClass, keyClass, prepared);
    
    consumer = initializeNewObject(consumer, "consumer." + consumer.hashCode());
    consumer.initialize();
    
    return consumer;
  }
  
  protected EventConsumerOptions prepareConsumerOptions(
      String namespace,
      Set<String> topics,
      boolean wildcard,
      String subscriptionName,
      EventConsumerOptions options,
      boolean inheritDefaultOptions) {
    if (!inheritDefaultOptions) {
      return options == null ? ConsumerOptions.of() : options;
    }
    
    // For example, with a default maxBatchSize of 100 and a caller value of 10 the result is 10;
    // if the caller leaves it null it stays 100, while interceptor lists are concatenated in layer
    // order rather than replaced.
    ConsumerOptions prepared = ConsumerOptions.of(defaultConsumerOptions);
    
    ConsumerOptions topicSpecificOptions = resolveTopicSpecificConsumerOptions(namespace, topics, wildcard, subscriptionName);
    prepared.applyDelta(topicSpecificOptions);
    prepared.applyDelta(options);
    
    return prepared;
  }
  
  protected ConsumerOptions resolveTopicSpecificConsumerOptions(String namespace, Set<String> topics, boolean wildcard, String subscriptionName) {
    return null;
  }
  
  protected abstract <T, K> EventConsumerBase<T, K> constructConsumer(
      String namespace,
      Set<String> topics,
      boolean wildcard,
      String subscriptionName,
      Class<T> valueClass,
      Class<K> keyClass,
      EventConsumerOptions options);
  
  @SuppressWarnings("ConstantConditions")
  protected <T> T initializeNewObject(T object, String beanName) {
    // The time source is set before any Spring processing, so it applies even when no application
    // context is present.
    if (object instanceof TimeAware ta) {
      ta.setTimeProvider(timeProvider);
    }
    
    if (applicationContext == null) {
      return object;
    }
    
    var factory = applicationContext.getAutowireCapableBeanFactory();
    // autowireBean fills injection points, then initializeBean runs Aware callbacks,
    // post-processors and init methods under the given name.
    factory.autowireBean(object);
    return (T) factory.initializeBean(object, beanName);
  }
}
