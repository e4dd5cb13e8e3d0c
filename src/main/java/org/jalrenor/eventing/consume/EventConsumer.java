/*
 * Pulls one batch of events, bounded by a timeout and a maximum size.
 */
package org.jalrenor.eventing.consume;

import java.time.Duration;
import java.util.List;

public interface EventConsumer<T, K> {

  List<IncomingEvent<T, K>> receive(Duration timeout, int maxBatchSize);
}
