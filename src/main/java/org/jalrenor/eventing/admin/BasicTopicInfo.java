/*
 * Plain mutable TopicInfo value holding namespace, topic name and partition count, with a builder,
 * chained setters and value equality.
 */
package org.jalrenor.eventing.admin;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class BasicTopicInfo implements TopicInfo {
  
  String namespace;
  String topicName;
  int numPartitions;
}
