/*
 * Read side of an event to be sent: its value and key.
 */
package org.jalrenor.eventing.produce;

public interface OutgoingEvent<T, K> {

    T getValue();

    K getKey();
}
