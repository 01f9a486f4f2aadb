package com.alvero.jms.engine.models;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.Map;

import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;

/**
 * Interface for JMS server implementations.
 * This interface abstracts the differences between different JMS providers like ActiveMQ, RabbitMQ, etc.
 */
public interface IJMSServer {
    /**
     * Creates a connection factory for the JMS server
     * @param properties Connection properties
     * @return Connection factory
     */
    Object getConnectionFactory(Map<String, Object> properties) throws Exception;

    /**
     * Validates connection settings for the JMS server
     * @param properties Connection properties
     * @throws IllegalArgumentException if properties are invalid
     */
    void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException;

    /**
     * Validates a destination on the JMS server
     * @param connection Destination connection
     * @param destinationName Name of the destination
     * @param isTopic Whether the destination is a topic
     * @return Validation result
     */
    boolean validateDestination(Connection connection, String destinationName, boolean isTopic) throws JMSException;

    /**
     * Initializes a destination
     * @param destination The destination to initialize
     * @param isTopic Whether the destination is a topic
     */
    void initializeDestination(Destination destination, boolean isTopic) throws JMSException;

    /**
     * Gets a user-readable description of the server type
     * @return Description
     */
    String description();

    /**
     * Sets connection pool properties specific to this server implementation
     * @param factory Connection factory to configure
     * @param properties Configuration properties
     */
    void setConnectionPoolProperties(JmsPoolConnectionFactory factory, Map<String, Object> properties);

    /**
     * Sets message properties for sending a message
     * @param message Message to configure
     * @param groupId Group ID for the message (if applicable)
     * @throws JMSException If error setting properties
     */
    void setMessageProperties(Message message, String groupId) throws JMSException;

    /**
     * Indicates whether this JMS implementation supports message grouping
     * @return true if message grouping is supported, false otherwise
     */
    boolean isMessageGroupingSupported();
}
