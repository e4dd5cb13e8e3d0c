package org.jalrenor.eventing.produce;

/**
 * B is the builder's own type, so the setters chain.
 */
public interface OutgoingEventBuilder<B extends OutgoingEventBuilder<B, T, K>, T, K> {

    B setValue(T value);

    B setKey(K key);
}
