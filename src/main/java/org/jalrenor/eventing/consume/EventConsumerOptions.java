/*
 * Consumer settings; when layers merge, a null field or DEFAULT position keeps the earlier layer's
 * value.
 */
package org.jalrenor.eventing.consume;

import java.time.Duration;
import java.util.List;

public interface EventConsumerOptions {

  InitialPosition getInitialPosition();

  List<IncomingEventInterceptor> getInterceptors();

  Integer getMaxBatchSize();

  Integer getMinBatchSize();

  Duration getAckTimeout();
}
