/*
 * Mutable, chainable consumer settings that can be layered. applyDelta copies each value the other
 * set actually specifies and appends its interceptors, so repeated calls build a stack of
 * overrides.
 */
package org.jalrenor.eventing.consume;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class ConsumerOptions implements EventConsumerOptions {
  
  private InitialPosition initialPosition;
  /**
   * Final, and it only grows: merging appends and never removes or dedups.
   */
  private final List<IncomingEventInterceptor> interceptors = new ArrayList<>();
  private Integer maxBatchSize;
  private Integer minBatchSize;
  private Duration ackTimeout;
  
  public static ConsumerOptions of() {
    return new ConsumerOptions();
  }
  
  public static ConsumerOptions of(EventConsumerOptions other) {
    return new ConsumerOptions().applyDelta(other);
  }
  
  public ConsumerOptions addInterceptors(List<IncomingEventInterceptor> interceptors) {
    this.interceptors.addAll(interceptors);
    return this;
  }
  
  public ConsumerOptions applyDelta(EventConsumerOptions other) {
    // A null delta changes nothing, so callers can pass an absent layer directly.
    if (other == null) {
      return this;
    }
    
    // DEFAULT counts as unset, so it never overrides a position chosen by an earlier layer.
    if(other.getInitialPosition() != null && other.getInitialPosition() != InitialPosition.DEFAULT) {
      setInitialPosition(other.getInitialPosition());
    }
    if(other.getMaxBatchSize() != null) {
      setMaxBatchSize(other.getMaxBatchSize());
    }
    if(other.getMinBatchSize() != null) {
      setMinBatchSize(other.getMinBatchSize());
    }
    if(other.getAckTimeout() != null) {
      setAckTimeout(other.getAckTimeout());
    }
    addInterceptors(other.getInterceptors());
    return this;
  }
}
