package com.alvero.jms.engine.core;

import com.alvero.jms.engine.impl.ActiveMQ;
import com.alvero.jms.engine.impl.AzureServiceBus;
import com.alvero.jms.engine.impl.RabbitMQ;
import com.alvero.jms.engine.impl.WebsphereMQ;
import com.alvero.jms.engine.models.IJMSServer;
import com.alvero.jms.engine.models.JMSServerType;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.InvalidDestinationException;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the engine: holds the chosen server implementation, its connection pool and the
 * message hubs created through it
 */
public class JMSMessenger {
    private static final Logger _logger = LoggerFactory.getLogger(JMSMessenger.class);
    private static final JMSMessenger _instance = new JMSMessenger();

    private volatile IJMSServer _implementation;
    private volatile JmsPoolConnectionFactory _connectionPool;
    private final Map<String, MessageHub> _hubs = new ConcurrentHashMap<>();

    private JMSMessenger() {
    }

    /**
     * Gets the single messenger instance
     *
     * @return The messenger
     */
    public static JMSMessenger getInstance() {
        return _instance;
    }

    /**
     * Initializes the messenger for a JMS server, replacing any earlier server, pool and hubs
     *
     * @param serverType The type of JMS server
     * @param properties Connection properties; the server implementation fills in its defaults
     * @param testConnection Whether to open one connection now, so an unreachable server fails here
     * @throws IllegalArgumentException if the connection properties are invalid
     * @throws Exception if the connection factory cannot be built or the test connection fails
     */
    public synchronized void initialize(JMSServerType serverType, Map<String, Object> properties,
                                        boolean testConnection) throws Exception {
        IJMSServer implementation = switch (serverType) {
            // Artemis accepts OpenWire on its default acceptor, so the Classic client serves both.
            case ACTIVEMQ_CLASSIC, ACTIVEMQ_ARTEMIS -> new ActiveMQ();
            case RABBIT_MQ -> new RabbitMQ();
            case WEBSPHERE_MQ -> new WebsphereMQ();
            case AZURE_SERVICE_BUS -> new AzureServiceBus();
        };
        implementation.validateConnectionSettings(properties);

        JmsPoolConnectionFactory connectionPool = new JmsPoolConnectionFactory();
        connectionPool.setConnectionFactory(implementation.getConnectionFactory(properties));
        implementation.setConnectionPoolProperties(connectionPool, properties);

        if (testConnection) {
            try {
                Connection connection = connectionPool.createConnection();
                connection.start();
                connection.close();
            } catch (JMSException e) {
                connectionPool.stop();
                throw e;
            }
        }

        closeHubs();
        if (_connectionPool != null) {
            _connectionPool.stop();
        }
        _implementation = implementation;
        _connectionPool = connectionPool;
        _logger.info("Initialized {} messenger", implementation.description());
    }

    /**
     * Gets the pooled connection factory of the current server
     *
     * @return The connection pool
     */
    public JmsPoolConnectionFactory getConnectionPool() {
        return _connectionPool;
    }

    /**
     * Gets the current server implementation
     *
     * @return The server implementation
     */
    public IJMSServer getImplementation() {
        return _implementation;
    }

    /**
     * Validates a destination on the server and creates it on the session
     *
     * @param session The session to create the destination on
     * @param name Name of the queue or topic
     * @param isTopic Whether the destination is a topic
     * @return The destination
     * @throws InvalidDestinationException if the server refuses the name
     * @throws JMSException if the destination cannot be created
     */
    public Destination initializeDestination(Session session, String name, boolean isTopic) throws JMSException {
        Connection connection = _connectionPool.createConnection();
        try {
            if (!_implementation.validateDestination(connection, name, isTopic)) {
                throw new InvalidDestinationException("Invalid destination: " + name);
            }
        } finally {
            JMSFunctions.INSTANCE.close(null, connection);
        }

        Destination destination = isTopic ? session.createTopic(name) : session.createQueue(name);
        _implementation.initializeDestination(destination, isTopic);
        return destination;
    }

    /**
     * Sends a text message through the hub of the queue or topic
     *
     * @param hubName Name of the queue or topic
     * @param isTopic Whether the destination is a topic
     * @param message The text to send
     * @param headers Optional message headers
     * @param maxRetries The maximum number of attempts
     * @return The ID of the message that was sent, or null if it could not be sent
     */
    public String sendMessage(String hubName, boolean isTopic, String message, Map<String, Object> headers,
                              int maxRetries) {
        MessageHub hub = getHub(hubName, isTopic, maxRetries);
        hub.reconfigureRetry(maxRetries);
        return hub.sendMessage(message, headers);
    }

    /**
     * Starts reading the waiting messages of a queue on a background thread
     *
     * @param queueName Name of the queue
     * @param consumer The consumer to process each message
     * @return The thread reading messages
     */
    public Thread readMessages(String queueName, Consumer<Message> consumer) {
        return getHub(queueName, false, 3).startReadingMessages(consumer);
    }

    private MessageHub getHub(String hubName, boolean isTopic, int maxRetries) {
        // Hubs are kept so that their cached destination and circuit breaker carry over between
        // calls.
        return _hubs.computeIfAbsent((isTopic ? "topic:" : "queue:") + hubName,
                key -> new MessageHub(this, hubName, isTopic, maxRetries));
    }

    private void closeHubs() {
        for (MessageHub hub : _hubs.values()) {
            try {
                hub.close();
            } catch (Exception e) {
                _logger.warn("Failed to close hub: {}", e.getMessage());
            }
        }
        _hubs.clear();
    }
}
