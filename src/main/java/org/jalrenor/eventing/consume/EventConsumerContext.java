/*
 * Consumer view handed to interceptors, reporting only the broker technology.
 */
package org.jalrenor.eventing.consume;

public interface EventConsumerContext {

  String getBrokerTechnology();
}
