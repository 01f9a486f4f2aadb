package com.alvero.jms.engine.core;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.InvalidDestinationException;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain JMS operations shared by the message hubs and the server implementations
 */
public enum JMSFunctions {
    INSTANCE;

    private static final Logger _logger = LoggerFactory.getLogger(JMSFunctions.class);

    /**
     * Opens a non-transacted, auto-acknowledged session
     *
     * @param connection The connection to open the session on
     * @return The new session
     * @throws JMSException if the session cannot be created
     */
    public Session openSession(Connection connection) throws JMSException {
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Creates a producer for the destination
     *
     * @param session The session to create the producer on
     * @param destination The destination to send to
     * @return The new producer
     * @throws JMSException if the producer cannot be created
     */
    public MessageProducer createProducer(Session session, Destination destination) throws JMSException {
        return session.createProducer(destination);
    }

    /**
     * Creates a consumer for the destination
     *
     * @param session The session to create the consumer on
     * @param destination The destination to read from
     * @return The new consumer
     * @throws JMSException if the consumer cannot be created
     */
    public MessageConsumer createConsumer(Session session, Destination destination) throws JMSException {
        return session.createConsumer(destination);
    }

    /**
     * Closes a producer; null is ignored and a failure is only logged
     *
     * @param producer The producer to close
     */
    public void closeProducer(MessageProducer producer) {
        // These close methods run in finally blocks, so a failure must not hide the original error.
        if (producer != null) {
            try {
                producer.close();
            } catch (JMSException e) {
                _logger.warn("Failed to close producer: {}", e.getMessage());
            }
        }
    }

    /**
     * Closes a consumer; null is ignored and a failure is only logged
     *
     * @param consumer The consumer to close
     */
    public void closeConsumer(MessageConsumer consumer) {
        if (consumer != null) {
            try {
                consumer.close();
            } catch (JMSException e) {
                _logger.warn("Failed to close consumer: {}", e.getMessage());
            }
        }
    }

    /**
     * Closes a session and then its connection; either may be null, and a failure is only logged
     *
     * @param session The session to close
     * @param connection The connection to close, which a pooled factory takes back
     */
    public void close(Session session, Connection connection) {
        if (session != null) {
            try {
                session.close();
            } catch (JMSException e) {
                _logger.warn("Failed to close session: {}", e.getMessage());
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                _logger.warn("Failed to close connection: {}", e.getMessage());
            }
        }
    }

    /**
     * Checks that a destination can be used on the server
     *
     * @param connection The connection to check on
     * @param destinationName Name of the queue or topic
     * @param isTopic Whether the destination is a topic
     * @param createdOnDemand Whether the server creates the destination the first time it is used
     * @return false if the server refuses the destination
     * @throws JMSException if the check itself fails
     */
    public boolean validateDestination(Connection connection, String destinationName, boolean isTopic,
                                       boolean createdOnDemand) throws JMSException {
        Session session = null;
        try {
            session = openSession(connection);
            Destination destination = isTopic ? session.createTopic(destinationName) : session.createQueue(destinationName);
            // Where the server does not create destinations on demand, opening a producer is what
            // makes it look the name up and refuse an unknown one.
            if (!createdOnDemand) {
                closeProducer(createProducer(session, destination));
            }
            return true;
        } catch (InvalidDestinationException e) {
            _logger.warn("Invalid destination {}: {}", destinationName, e.getMessage());
            return false;
        } finally {
            close(session, null);
        }
    }
}
