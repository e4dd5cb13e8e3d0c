package org.jalrenor.eventing;

/**
 * What producers and consumers read of the client that created them.
 */
public interface EventingClientContext {

  String getClientId();

  String getBrokerTechnology();
}
