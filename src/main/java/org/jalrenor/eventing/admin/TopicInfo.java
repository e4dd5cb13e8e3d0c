/*
 * Read-only description of a topic: its namespace, name and partition count.
 */
package org.jalrenor.eventing.admin;

public interface TopicInfo {

  String getNamespace();

  String getTopicName();

  int getNumPartitions();
}
