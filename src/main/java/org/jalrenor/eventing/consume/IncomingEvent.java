package org.jalrenor.eventing.consume;

import java.time.Instant;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * clientPollTime is set by the broker client, consumerReceiveTime by the consumer when it returns
 * the batch.
 */
@Data
@Accessors(chain = true)
public class IncomingEvent<T, K> {

  private String topicName;
  private K key;
  private T value;
  private Instant clientPollTime;
  private Instant consumerReceiveTime;
}
