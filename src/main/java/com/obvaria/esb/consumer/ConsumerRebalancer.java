/*
 * Rebalance listener attached to each pattern subscription by KafkaFactory. It only logs when
 * partitions are revoked or assigned, and it neither commits offsets nor seeks, so reassigned
 * partitions resume from the last committed offset.
 */
package com.obvaria.esb.consumer;

import java.util.Collection;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerRebalancer implements ConsumerRebalanceListener {
    final Logger logger = LoggerFactory.getLogger(ConsumerRebalancer.class.getName());

    @Override
    public void onPartitionsRevoked(Collection<TopicPartition> collection) {
        logger.info("Partitions Revoked.");

    }

    @Override
    public void onPartitionsAssigned(Collection<TopicPartition> collection) {
        logger.info("Partitions Assigned.");

    }
}
