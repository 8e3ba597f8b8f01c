/*
 * Kafka consumer property names that KafkaFactory uses as keys when it builds the map passed to
 * the KafkaConsumer constructor.
 */
package com.obvaria.esb.config;

public class KafkaConfigKeys {
    public static final String BOOTSTRAP_SERVERS = "bootstrap.servers";
    public static final String GROUP_ID = "group.id";

    public static final String ENABLE_AUT_COMMIT = "enable.auto.commit";
    public static final String KEY_DESERIALIZER = "key.deserializer";
    public static final String VALUE_DESERIALIZER = "value.deserializer";
    public static final String METADATA_MAX_AGE_MS = "metadata.max.age.ms";
    public static final String MAX_POLL_RECORDS = "max.poll.records";
    public static final String SESSION_TIMEOUT_MS = "session.timeout.ms";
}
