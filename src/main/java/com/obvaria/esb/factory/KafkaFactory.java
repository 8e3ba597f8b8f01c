/*
 * Turns a KafkaConsumerConfig into a running EsbConsumer. getConfig builds the Kafka property map
 * and merges any extra parameters over it. createConsumer constructs the KafkaConsumer from that
 * map, subscribes it to the topic pattern with a logging rebalance listener, and wraps it with the
 * parser, predicate and poll timeout. Keys and values are read as raw bytes, leaving protobuf
 * parsing to EsbConsumer.
 */
package com.obvaria.esb.factory;

import com.obvaria.esb.config.KafkaConfigKeys;
import com.obvaria.esb.config.KafkaConsumerConfig;
import com.obvaria.esb.consumer.ConsumerRebalancer;
import com.obvaria.esb.consumer.EsbConsumer;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Parser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaFactory<K extends GeneratedMessageV3, V extends GeneratedMessageV3> {

    private final Logger logger = LoggerFactory.getLogger(KafkaFactory.class.getName());

    public EsbConsumer<K, V> createConsumer(KafkaConsumerConfig config, Parser<V> parser, Predicate<V> predicate) {

        KafkaConsumer<K, V> kafkaConsumer = new KafkaConsumer(getConfig(config));
        configureSubscription(config, kafkaConsumer);
        return new EsbConsumer<>(kafkaConsumer, parser, predicate, config.getPollTimeout());
    }

    private void configureSubscription(KafkaConsumerConfig config, KafkaConsumer<K, V> kafkaConsumer) {
        Pattern subscriptionTopicPattern = config.getSubscriptionTopicPattern();

        logger.info("consumer subscribed using pattern: {}", subscriptionTopicPattern);
        // A pattern subscription also picks up matching topics created later, once the next
        // metadata refresh finds them.
        kafkaConsumer.subscribe(subscriptionTopicPattern, new ConsumerRebalancer());
    }

    private Map<String, Object> getConfig(KafkaConsumerConfig config) {

        // Double-brace initialisation makes an anonymous HashMap subclass whose initializer reads
        // config.
        HashMap<String, Object> consumerConfigurationMap = new HashMap<String, Object>() {{

            put(KafkaConfigKeys.BOOTSTRAP_SERVERS, config.getBootstrapServers());
            put(KafkaConfigKeys.GROUP_ID, config.getGroupId());
            put(KafkaConfigKeys.ENABLE_AUT_COMMIT, config.isEnableAutoCommit());
            // Both deserializers yield byte arrays; the value bytes are what EsbConsumer hands to
            // the Parser.
            put(KafkaConfigKeys.KEY_DESERIALIZER, ByteArrayDeserializer.class.getName());
            put(KafkaConfigKeys.VALUE_DESERIALIZER, ByteArrayDeserializer.class.getName());
            put(KafkaConfigKeys.METADATA_MAX_AGE_MS, config.getMetadataMaxAgeInMilliSeconds());
            put(KafkaConfigKeys.MAX_POLL_RECORDS, config.getMaxPollRecord());
            put(KafkaConfigKeys.SESSION_TIMEOUT_MS, config.getSessionTimeoutInMilliSeconds());
        }};
        return merge(consumerConfigurationMap, config.getExtraParameters());
    }

    // Extra parameters override the defaults when present.
    private Map<String, Object> merge(HashMap<String, Object> consumerConfigurationMap, Optional<HashMap<String, Object>> extraParameters) {
        // putAll changes and returns the same map. For example, extra parameters holding
        // max.poll.records 100 replace the default 500, and an empty Optional returns the map
        // unchanged.
        return extraParameters.map(params -> {
            consumerConfigurationMap.putAll(params);
            return consumerConfigurationMap;
        }).orElse(consumerConfigurationMap);
    }
}
