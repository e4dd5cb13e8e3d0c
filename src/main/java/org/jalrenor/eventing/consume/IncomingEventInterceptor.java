package org.jalrenor.eventing.consume;

import java.util.List;

public interface IncomingEventInterceptor {

  default boolean supportsConsumer(EventConsumerContext context) {
    return true;
  }

  /**
   * May filter or replace the list; the next interceptor gets what this one returns.
   */
  <T, K> List<IncomingEvent<T, K>> beforeReturnReceivedEvents(EventConsumerContext context, List<IncomingEvent<T, K>> events);
}
