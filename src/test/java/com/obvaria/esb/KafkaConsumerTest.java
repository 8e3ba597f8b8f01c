/*
 * Runs the project's Kafka consumer against a one-node Kafka cluster started in-process for the
 * whole class. The class shares one producer and one admin client, both built from the cluster's
 * bootstrap address. Each test writes its records first, waiting on every send, then builds a
 * consumer through the factory and polls it through read until the expected values arrive or 100
 * polls pass. The admin client reads back committed offsets per group, so tests can check what
 * commitSync and commitAsync stored. Each test uses its own topics and group ids, so records and
 * offsets of one test don't show up in another.
 */
package com.obvaria.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.StringValue;
import com.obvaria.esb.config.KafkaConsumerConfig;
import com.obvaria.esb.consumer.EsbConsumer;
import com.obvaria.esb.factory.KafkaFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Reads through the project's consumer from Kafka's own broker, started in-process on loopback. */
@Timeout(120)
class KafkaConsumerTest {
    private static KafkaClusterTestKit cluster;
    private static KafkaProducer<byte[], byte[]> producer;
    private static Admin admin;

    @BeforeAll
    static void startBroker() throws Exception {
        // One combined node acts as both broker and controller. With only one broker to hold
        // replicas, the offsets topic needs replication factor 1, and a zero rebalance delay lets
        // a new consumer get its partitions at once.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
                .setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0")
                .build();
        // Storage is formatted before startup, and the wait keeps clients from being built before
        // the broker accepts them.
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        Map<String, Object> clientConfig = Map.of("bootstrap.servers", cluster.bootstrapServers());
        producer = new KafkaProducer<>(clientConfig, new ByteArraySerializer(), new ByteArraySerializer());
        admin = Admin.create(clientConfig);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        // The clients are closed before the cluster they talk to is shut down.
        admin.close();
        producer.close();
        cluster.close();
    }

    private static void produce(String topic, byte[]... values) throws Exception {
        for (byte[] value : values) {
            // Waiting on each send keeps the records in order and puts them on the broker before
            // any consumer is built.
            producer.send(new ProducerRecord<>(topic, value)).get();
        }
    }

    private static byte[] value(String text) {
        // Serializes a protobuf StringValue, the form that StringValue.parser() reads back in the
        // consumer.
        return StringValue.of(text).toByteArray();
    }

    private static EsbConsumer<StringValue, StringValue> consumer(String group, String topicPattern,
            Map<String, Object> extraParameters, Predicate<StringValue> predicate) {
        KafkaConsumerConfig config = new KafkaConsumerConfig(cluster.bootstrapServers(), group,
                Pattern.compile(topicPattern), 200);
        // The caller's map is copied because callers pass immutable Map.of maps. earliest is put
        // after the copy, so it wins over any caller value, and it makes the consumer read records
        // produced before it joined.
        HashMap<String, Object> extra = new HashMap<>(extraParameters);
        extra.put("auto.offset.reset", "earliest");
        config.setExtraParameters(Optional.of(extra));
        return new KafkaFactory<StringValue, StringValue>().createConsumer(config, StringValue.parser(), predicate);
    }

    private static List<String> read(EsbConsumer<StringValue, StringValue> consumer, int count) {
        List<String> read = new ArrayList<>();
        // Stops at count values or after 100 polls, whichever comes first. One poll can add more
        // values than needed, so the exact-list asserts also catch extra records.
        for (int polls = 0; polls < 100 && read.size() < count; polls++) {
            consumer.readMessages().forEach(message -> read.add(message.getValue()));
        }
        return read;
    }

    private static Map<TopicPartition, OffsetAndMetadata> committed(String group) throws Exception {
        // Offsets the group has committed, keyed by partition; the map is empty when the group has
        // never committed.
        return admin.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get();
    }

    @Test
    void readsTheAcceptedMessagesOfTheMatchingTopics() throws Exception {
        // The lone 0xFF byte is not a StringValue, and the test asserts through nullSeen that the
        // predicate was handed a null. The predicate refuses drop-1, and payments does not match
        // orders-.*, so keep-3 is never read.
        produce("orders-eu", value("keep-1"), new byte[] {(byte) 0xFF}, value("drop-1"), value("keep-2"));
        produce("payments", value("keep-3"));
        AtomicBoolean nullSeen = new AtomicBoolean();
        EsbConsumer<StringValue, StringValue> consumer = consumer("readers", "orders-.*", Map.of(), message -> {
            if (message == null) {
                nullSeen.set(true);
            }
            return message != null && message.getValue().startsWith("keep");
        });

        assertEquals(List.of("keep-1", "keep-2"), read(consumer, 2));
        assertTrue(nullSeen.get());
        // A further poll returns nothing, since every matching record has been consumed or
        // filtered.
        assertEquals(List.of(), consumer.readMessages());
    }

    @Test
    void extraParametersOverrideTheBuiltInKeys() throws Exception {
        produce("settings", value("a"), value("b"));
        // group.id from the extra parameters replaces the group given to the config.
        // max.poll.records 1 makes each poll return one record, so read stops after a alone.
        EsbConsumer<StringValue, StringValue> consumer = consumer("constructor-group", "settings",
                Map.of("group.id", "extra-group", "max.poll.records", 1), message -> true);

        assertEquals(List.of("a"), read(consumer, 1));
        consumer.commitSync();
        // A committed offset is the next one to read, so after reading a at offset 0 the stored
        // offset is 1.
        assertEquals(1, committed("extra-group").get(new TopicPartition("settings", 0)).offset());
        assertTrue(committed("constructor-group").isEmpty());
    }

    @Test
    void commitsStoreTheOffsetsRead() throws Exception {
        TopicPartition partition = new TopicPartition("commits", 0);
        produce("commits", value("1"), value("2"), value("3"));
        EsbConsumer<StringValue, StringValue> consumer = consumer("committers", "commits", Map.of(), message -> true);

        assertEquals(List.of("1", "2", "3"), read(consumer, 3));
        consumer.commitSync();
        // Three records at offsets 0 to 2 give a committed offset of 3.
        assertEquals(3, committed("committers").get(partition).offset());

        produce("commits", value("4"), value("5"));
        assertEquals(List.of("4", "5"), read(consumer, 2));
        consumer.commitAsync();
        // commitAsync only starts the commit, so the loop keeps polling and re-reading the group's
        // offset until it shows 5 or 100 rounds pass. It starts at the 3 already committed.
        long offset = 3;
        for (int polls = 0; polls < 100 && offset != 5; polls++) {
            consumer.readMessages();
            offset = committed("committers").get(partition).offset();
        }
        assertEquals(5, offset);
    }
}
