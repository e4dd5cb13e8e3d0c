/*
 * Checks that interceptor beans in a Spring context become the client's defaults. The metrics
 * interceptor and an ad hoc per-event interceptor act only on producers and consumers created with
 * inheritDefaultOptions true.
 */
package org.jalrenor.eventing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jalrenor.eventing.example.InMemoryEventingClient;
import org.jalrenor.eventing.observability.EventMetricsInterceptor;
import org.jalrenor.eventing.produce.EventProducerContext;
import org.jalrenor.eventing.produce.OutgoingEvent;
import org.jalrenor.eventing.produce.OutgoingEventInterceptor;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class EventingClientSpringTest {

  @Test
  void contextInterceptorsAreTheDefaults() throws IOException {
    List<Object> sent = new ArrayList<>();
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      context.registerBean(SimpleMeterRegistry.class);
      context.registerBean(EventMetricsInterceptor.class);
      // Records each value after it is sent; only producers that inherit the defaults should reach
      // it.
      context.registerBean(OutgoingEventInterceptor.class, () -> new OutgoingEventInterceptor() {
        @Override
        public <T, K> void afterSendEvent(EventProducerContext producer, OutgoingEvent<T, K> event, int index, int count, Duration duration, Exception error) {
          sent.add(event.getValue());
        }
      });
      context.registerBean(InMemoryEventingClient.class);
      context.refresh();
      EventingClient client = context.getBean(EventingClient.class);
      MeterRegistry registry = context.getBean(MeterRegistry.class);

      client.newProducer("ns", "topic", String.class, Integer.class, String::length, null, true).sendBatch(List.of("a", "b"));
      // Created without inheritance, so neither the recorder nor the metrics interceptor sees "c",
      // although "c" still lands in the topic queue.
      client.newProducer("ns", "topic", String.class, Integer.class, String::length, null, false).sendBatch(List.of("c"));
      assertEquals(List.of("a", "b"), sent);
      // One batch is counted: the first producer's, with two events.
      assertEquals(1, registry.get("jf.event.out.batch.size").tag("tech", "memory").summary().count());

      client.newConsumer("ns", Set.of("topic"), false, "sub", String.class, Integer.class, null, true).receive(Duration.ZERO, 10);
      // The consumer inherits the metrics interceptor and drains all three values from the shared
      // queue, including the one sent without defaults.
      assertEquals(3, registry.get("jf.event.in.batch.size").tag("tech", "memory").summary().totalAmount());
    }
  }
}
