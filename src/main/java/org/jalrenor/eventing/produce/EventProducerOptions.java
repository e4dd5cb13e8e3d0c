/*
 * Producer settings: batch-level and per-event interceptor lists, plus a compression size
 * threshold.
 */
package org.jalrenor.eventing.produce;

import java.util.List;

public interface EventProducerOptions {

    List<OutgoingEventBatchInterceptor> getBatchInterceptors();

    List<OutgoingEventInterceptor> getInterceptors();

    long getMinCompressSize();
}
