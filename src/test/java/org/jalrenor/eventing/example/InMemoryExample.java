/*
 * Spring builds the meter registry, passes it to the metrics interceptor, and gives that
 * interceptor to the client as a default. Both producer and consumer are created with inheritance
 * on, so their batches are measured. Each command-line argument becomes an event keyed by its
 * length. A single receive call reads the events back, and then every registered meter is printed.
 */
package org.jalrenor.eventing.example;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.jalrenor.eventing.EventingClient;
import org.jalrenor.eventing.consume.EventConsumer;
import org.jalrenor.eventing.consume.IncomingEvent;
import org.jalrenor.eventing.observability.EventMetricsInterceptor;
import org.jalrenor.eventing.produce.EventProducer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Sends the command-line arguments through the in-memory client in a Spring context, receives them
 * and prints the meters the default interceptor recorded.
 */
public class InMemoryExample {

  public static void main(String[] args) throws IOException {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      context.registerBean(SimpleMeterRegistry.class);
      context.registerBean(EventMetricsInterceptor.class);
      context.registerBean(InMemoryEventingClient.class);
      // refresh must run before getBean; it instantiates the beans and wires them together.
      context.refresh();
      EventingClient client = context.getBean(EventingClient.class);

      EventProducer<String, Integer> producer =
          client.newProducer("example", "words", String.class, Integer.class, String::length, null, true);
      // With no arguments the batch is empty, and receive later returns nothing.
      producer.sendBatch(List.of(args));

      EventConsumer<String, Integer> consumer =
          client.newConsumer("example", Set.of("words"), false, "example", String.class, Integer.class, null, true);
      // A single call returns at most 100 events, so any further arguments stay queued.
      for (IncomingEvent<String, Integer> event : consumer.receive(Duration.ofSeconds(1), 100)) {
        System.out.println("received " + event.getValue() + " with key " + event.getKey() + " from " + event.getTopicName());
      }

      // Lists what the interceptor registered, such as batch-size summaries tagged tech=memory.
      for (Meter meter : context.getBean(MeterRegistry.class).getMeters()) {
        System.out.println(meter.getId().getName() + " " + meter.getId().getTags() + " " + meter.measure());
      }
    }
  }
}
