/*
 * Polls Kafka once per readMessages call, parses each record value with a protobuf Parser and
 * keeps the messages the predicate accepts. The commit and close methods pass straight to the
 * wrapped consumer.
 */
package com.obvaria.esb.consumer;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * Lombok builds the constructor from the final fields in declaration order, which the call in
 * KafkaFactory follows: consumer, parser, predicate, poll timeout.
 */
@RequiredArgsConstructor
public class EsbConsumer<K extends GeneratedMessageV3, V extends GeneratedMessageV3> {

    private final KafkaConsumer kafkaConsumer;
    private final Parser parser;
    private final Predicate<V> predicate;
    private final long pollTimeout;

    public List<V> readMessages() {

        ConsumerRecords<K, byte[]> records = kafkaConsumer.poll(pollTimeout);

        List<V> filteredMessages = new ArrayList<>();
        for (ConsumerRecord<K, byte[]> record : records) {
            V parsedMessage = getParsedMessage(record.value());
            // An unparseable value reaches the predicate as null, so the predicate must accept
            // null input.
            if (predicate.test(parsedMessage)) {
                filteredMessages.add(parsedMessage);
            }
        }

        return filteredMessages;
    }

    // Returns null when the payload cannot be parsed.
    private V getParsedMessage(byte[] value) {
        V parsedMessage = null;
        try {

            parsedMessage = (V) parser.parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return parsedMessage;
    }

    /**
     * Commits the positions from the last poll, including records that were filtered out or failed
     * to parse.
     */
    public void commitAsync(){
        kafkaConsumer.commitAsync();
    }

    public void commitSync(){
        kafkaConsumer.commitSync();
    }

    public void close(){
        kafkaConsumer.close();
    }

}
