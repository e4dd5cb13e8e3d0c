/*
 * Producer view handed to interceptors, reporting the broker technology.
 */
package org.jalrenor.eventing.produce;

public interface EventProducerContext {

    String getBrokerTechnology();
}
