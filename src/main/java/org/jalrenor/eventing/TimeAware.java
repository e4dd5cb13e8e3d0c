/*
 * Marks objects that accept an injected LongSupplier as their clock.
 */
package org.jalrenor.eventing;

import java.util.function.LongSupplier;

public interface TimeAware {

  void setTimeProvider(LongSupplier timeProvider);
}
