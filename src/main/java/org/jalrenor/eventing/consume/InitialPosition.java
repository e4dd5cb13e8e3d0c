package org.jalrenor.eventing.consume;

/**
 * DEFAULT counts as unset and leaves the position to the broker.
 */
public enum InitialPosition {
  DEFAULT,
  EARLIEST,
  LATEST
}
