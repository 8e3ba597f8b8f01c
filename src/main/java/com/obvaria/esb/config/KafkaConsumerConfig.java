/*
 * Holds the settings KafkaFactory needs to build a consumer. Servers, group id, topic pattern and
 * poll timeout come through the constructor without checks. The tuning values start from defaults
 * that setters may change before the factory reads them.
 */
package com.obvaria.esb.config;

import java.util.HashMap;
import java.util.Optional;
import java.util.regex.Pattern;

public class KafkaConsumerConfig {
    private final String bootstrapServers;
    private final String groupId;
    private final Pattern subscriptionTopicPattern;
    /**
     * Passed on to EsbConsumer as the poll timeout in milliseconds.
     */
    private long pollTimeout;

    /**
     * Auto commit is off by default, so offsets advance only when the caller uses EsbConsumer's
     * commitSync or commitAsync.
     */
    private boolean enableAutoCommit = false;
    private int sessionTimeoutInMilliSeconds = 10000;
    private int maxPollRecord = 500;
    /**
     * Kafka refreshes its metadata at this interval, so with a pattern subscription a newly
     * created matching topic is found within about 500 ms.
     */
    private int metadataMaxAgeInMilliSeconds = 500;
    /**
     * When present, each entry is copied over the standard keys in KafkaFactory.merge, so an entry
     * with the same Kafka key replaces the value derived from these fields.
     */
    private Optional<HashMap<String, Object>> extraParameters = Optional.empty();

    public KafkaConsumerConfig(String bootstrapServers, String groupId, Pattern subscriptionTopicPattern, long pollTimeout) {

        this.bootstrapServers = bootstrapServers;
        this.groupId = groupId;
        this.subscriptionTopicPattern = subscriptionTopicPattern;
        this.pollTimeout = pollTimeout;
    }

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public String getGroupId() {
        return groupId;
    }

    public Pattern getSubscriptionTopicPattern() {
        return subscriptionTopicPattern;
    }

    public long getPollTimeout() {
        return pollTimeout;
    }

    public boolean isEnableAutoCommit() {
        return enableAutoCommit;
    }

    public int getSessionTimeoutInMilliSeconds() {
        return sessionTimeoutInMilliSeconds;
    }

    public int getMaxPollRecord() {
        return maxPollRecord;
    }

    public int getMetadataMaxAgeInMilliSeconds() {
        return metadataMaxAgeInMilliSeconds;
    }

    public Optional<HashMap<String, Object>> getExtraParameters() {
        return extraParameters;
    }

    public void setEnableAutoCommit(boolean enableAutoCommit) {
        this.enableAutoCommit = enableAutoCommit;
    }

    public void setSessionTimeoutInMilliSeconds(int sessionTimeoutInMilliSeconds) {
        this.sessionTimeoutInMilliSeconds = sessionTimeoutInMilliSeconds;
    }

    public void setMaxPollRecord(int maxPollRecord) {
        this.maxPollRecord = maxPollRecord;
    }

    public void setMetadataMaxAgeInMilliSeconds(int metadataMaxAgeInMilliSeconds) {
        this.metadataMaxAgeInMilliSeconds = metadataMaxAgeInMilliSeconds;
    }

    public void setExtraParameters(Optional<HashMap<String, Object>> extraParameters) {
        this.extraParameters = extraParameters;
    }


}
