/*
 * Adapts ActiveMQ Classic to the IJMSServer contract. validateConnectionSettings checks the host
 * and fills in a default port and reconnect option in the caller's map, and getConnectionFactory
 * then turns that map into a failover broker URL for an ActiveMQConnectionFactory. Validation has
 * to run first, since a missing port would otherwise end up as the text null inside the URL.
 * Destination checks go to JMSFunctions, and the destination, message and pool hooks keep the
 * defaults.
 */
package com.alvero.jms.engine.impl;

import com.alvero.jms.engine.core.JMSFunctions;
import com.alvero.jms.engine.models.IJMSServer;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;

/**
 * Implementation of IJMSServer interface for Apache ActiveMQ Classic
 */
public class ActiveMQ implements IJMSServer {
    @Override
    public Object getConnectionFactory(Map<String, Object> properties) throws Exception {
        return new ActiveMQConnectionFactory(getFinalURL(properties));
    }

    @Override
    public void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException {
        if (!properties.containsKey("host")) {
            throw new IllegalArgumentException("host");
        }
        // A missing, empty or non-positive port becomes 61616; a port text that is not a number
        // makes Integer.parseInt throw NumberFormatException instead.
        if (!properties.containsKey("port") || properties.get("port").toString().isEmpty() ||
            Integer.parseInt(properties.get("port").toString()) <= 0) {
            properties.put("port", "61616");
        }
        if (!properties.containsKey("additional_options")) {
            // This is stored only when the key is absent, so a caller's own options, even an empty
            // string, are kept and appended as given.
            properties.put("additional_options", "initialReconnectDelay=100");
        }
    }

    @Override
    public boolean validateDestination(Connection connection, String destinationName, boolean isTopic) throws JMSException {
        return JMSFunctions.INSTANCE.validateDestination(connection, destinationName, isTopic, true);
    }

    @Override
    public void initializeDestination(Destination destination, boolean isTopic) throws JMSException {
        // ActiveMQ doesn't require special destination initialization
    }

    @Override
    public void setMessageProperties(Message message, String groupId) throws JMSException {
        // No provider-specific message properties are set for ActiveMQ
    }

    @Override
    public String description() {
        return "Active MQ";
    }

    @Override
    public void setConnectionPoolProperties(JmsPoolConnectionFactory factory, Map<String, Object> properties) {
        // Use default settings for ActiveMQ
    }

    @Override
    public boolean isMessageGroupingSupported() {
        return true;
    }

    private String getFinalURL(Map<String, Object> properties) {
        String returnUrl = "failover:(tcp://" + properties.get("host") + ":" + properties.get("port") + ")";
        if (properties.containsKey("additional_options")) {
            returnUrl += "?" + properties.get("additional_options");
        }
        return returnUrl;
    }
}
