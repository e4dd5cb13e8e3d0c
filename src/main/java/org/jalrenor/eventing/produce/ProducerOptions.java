/*
 * Mutable, chainable producer settings holding batch and per-event interceptor lists and a minimum
 * compression size. applyDelta merges another options object into this one by appending its
 * interceptors and overriding the size only when the other value is positive. Both factory methods
 * start from defaults.
 */
package org.jalrenor.eventing.produce;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ProducerOptions implements EventProducerOptions {

    private final List<OutgoingEventBatchInterceptor> batchInterceptors = new ArrayList<>();
    private final List<OutgoingEventInterceptor> interceptors = new ArrayList<>();
    /**
     * 512 * 1024 evaluates to 524288.
     */
    public static final long DEFAULT_MIN_COMPRESS_SIZE = 512 * 1024;

    private long minCompressSize = DEFAULT_MIN_COMPRESS_SIZE;

    public static ProducerOptions of() {
        return new ProducerOptions();
    }

    public static ProducerOptions of(EventProducerOptions source) {
        return new ProducerOptions().applyDelta(source);
    }

    public ProducerOptions addBatchInterceptors(List<OutgoingEventBatchInterceptor> interceptors) {
        // Interceptors are appended rather than replaced, so repeated calls accumulate, and
        // duplicates are filtered only later by the producer's initialize.
        this.batchInterceptors.addAll(interceptors);
        return this;
    }

    public ProducerOptions addInterceptors(List<OutgoingEventInterceptor> interceptors) {
        this.interceptors.addAll(interceptors);
        return this;
    }

    public ProducerOptions applyDelta(EventProducerOptions options) {
        // A null source leaves these options unchanged.
        if (options == null) {
            return this;
        }

        addBatchInterceptors(options.getBatchInterceptors());
        addInterceptors(options.getInterceptors());
        // A zero or negative size in the source leaves the current value in place, so a source
        // without a size cannot clear an earlier setting.
        if (options.getMinCompressSize() > 0) {
            minCompressSize = options.getMinCompressSize();
        }
        return this;
    }
}
