/*
 * Sends whole batches to one topic, as raw values or prebuilt events; failures surface as
 * IOException.
 */
package org.jalrenor.eventing.produce;

import java.io.IOException;
import java.util.List;

public interface EventProducer<T, K> extends EventProducerContext {

    void sendBatch(List<T> values) throws IOException;

    void sendEventBatch(List<OutgoingEvent<T, K>> events) throws IOException;
}
