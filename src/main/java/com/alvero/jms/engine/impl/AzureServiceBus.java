/*
 * Adapts Azure Service Bus to the IJMSServer contract. The factory is built from a single
 * connection_uri string with default settings. Grouping is carried by setting the Service Bus
 * session id property on each outgoing message. Unlike the other providers shown, it also tunes
 * the connection pool, capping its size and bounding how long a sender waits for a session.
 */
package com.alvero.jms.engine.impl;

import com.microsoft.azure.servicebus.jms.ServiceBusJmsConnectionFactory;
import com.microsoft.azure.servicebus.jms.ServiceBusJmsConnectionFactorySettings;
import com.alvero.jms.engine.core.JMSFunctions;
import com.alvero.jms.engine.models.IJMSServer;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.Map;
import java.util.Objects;

import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;

/**
 * Implementation of IJMSServer interface for Azure Service Bus
 */
public class AzureServiceBus implements IJMSServer {
    @Override
    public Object getConnectionFactory(Map<String, Object> properties) throws Exception {
        // validateConnectionSettings only checks that the key exists, so a key mapped to null
        // fails here with NullPointerException.
        String connectionString = Objects.requireNonNull(properties.get("connection_uri")).toString();
        ServiceBusJmsConnectionFactorySettings settings = new ServiceBusJmsConnectionFactorySettings();
        return new ServiceBusJmsConnectionFactory(connectionString, settings);
    }

    @Override
    public void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException {
        if (!properties.containsKey("connection_uri")) {
            throw new IllegalArgumentException("connection_uri");
        }
    }

    @Override
    public boolean validateDestination(Connection connection, String destinationName, boolean isTopic) throws JMSException {
        return JMSFunctions.INSTANCE.validateDestination(connection, destinationName, isTopic, false);
    }

    @Override
    public void initializeDestination(Destination destination, boolean isTopic) throws JMSException {
        // Azure Service Bus doesn't require special destination initialization
    }

    @Override
    public String description() {
        return "Azure Service Bus";
    }

    @Override
    public void setConnectionPoolProperties(JmsPoolConnectionFactory factory, Map<String, Object> properties) {
        // Five connections with twenty sessions each allow at most 100 pooled sessions; idle
        // connections close after 180000 ms (three minutes), checked every 60000 ms (one minute).
        factory.setMaxConnections(5);
        factory.setMaxSessionsPerConnection(20);
        factory.setConnectionIdleTimeout(180 * 1000);
        factory.setConnectionCheckInterval(1000 * 60);
        factory.setUseAnonymousProducers(true);
        // When all sessions are in use, a caller waits up to 15000 ms (15 seconds) for one to come
        // back before the request fails.
        factory.setBlockIfSessionPoolIsFullTimeout(15000);
    }

    @Override
    public void setMessageProperties(Message message, String groupId) throws JMSException {
        // A null groupId leaves the message without a session id, so it is sent ungrouped.
        if (groupId != null) {
            message.setStringProperty("com.microsoft.azure.servicebus.SessionId", groupId);
        }
    }

    @Override
    public boolean isMessageGroupingSupported() {
        // Azure Service Bus uses session IDs for message grouping
        return true;
    }
}
