/*
 * Runs a short JMS round trip: the first command-line argument picks the server type, built-in
 * defaults plus jms.* system properties become the connection properties, and the shared
 * JMSMessenger is initialized with them. It then sends one text message to the log queue and
 * starts a reader on that same queue that passes each message to processMessage. detectServerType
 * must run before initialize because it fills the static _serverType and _serverProperties that
 * initialize reads. The main thread sleeps 30 seconds and then stops the connection pool.
 */
package com.alvero.jms.engine.tests;

import com.alvero.jms.engine.core.JMSMessenger;
import com.alvero.jms.engine.models.JMSServerType;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialBasic {

    private static final Logger _logger = LoggerFactory.getLogger(InitialBasic.class);
    /**
     * Used when no argument is given; it also decides which defaults detectServerType adds.
     */
    private static JMSServerType _serverType = JMSServerType.WEBSPHERE_MQ;
    private static HashMap<String, Object> _serverProperties = new HashMap<>();
    /**
     * Set from the thread that JMSMessenger.readMessages returns, and read by the shutdown hook.
     */
    private static Thread _readingThread = null;

    private final static String LOG_QUEUE = "GTM.BOOMI.LOG";
    private final static String BINARY_QUEUE = "MQA.MON2";

    /**
     * Main method to start JMS Messaging
     *
     * @param args first argument to pass the JMS Server Type
     */
    public static void main(String[] args) {
        try {
            detectServerType(args);
            _logger.info("Initializing {} Server...", _serverType.name());
            JMSMessenger.getInstance().initialize(_serverType, _serverProperties, true);

            Map<String, Object> messageProperties = new HashMap<>();
            messageProperties.put("MessageID", "12345");
            JMSMessenger.getInstance().sendMessage(LOG_QUEUE, false, "Hello World", messageProperties, 3);

            // The main thread carries on while the returned thread reads, so the sleep that
            // follows is what keeps the program reading.
            readMessages();
            simulateLongRunningProcess();
            // The pooled connections keep the clients' transport threads, and so the JVM, alive.
            JMSMessenger.getInstance().getConnectionPool().stop();

        } catch (IllegalArgumentException e) {
            // An unknown server type reaches here after detectServerType has already listed the
            // valid names, so only the message is logged, without a stack trace.
            _logger.error("Argument Error initializing JMS Messenger: " + e.getMessage());
        } catch (Exception e) {
            _logger.error("Error initializing JMS Messenger: " + e.getMessage(), e);
        }
    }

    private static void readMessages() {
        // The hook checks for null because it is registered before the reader exists. On shutdown,
        // for example Ctrl+C, it interrupts the reader.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("Shutting down...");
            if (_readingThread != null) {
                _readingThread.interrupt();
            }
        }));
        _readingThread = JMSMessenger.getInstance().readMessages(LOG_QUEUE, InitialBasic::processMessage);
    }

    private static void processMessage(Message message) {
        try {
            if (message instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) message;
                String text = textMessage.getText();
                // Returns null when the message lacks this property.
                String contentType = message.getStringProperty("JMS_RABBITMQ_CONTENT_TYPE");

                System.out.println("Received message: " + text);
                System.out.println("Content type: " + contentType);
                System.out.println("Message ID: " + message.getJMSMessageID());
            } else {
                System.out.println("Received non-text message: " + message.getClass().getName());
            }
        } catch (JMSException e) {
            System.err.println("Error processing message: " + e.getMessage());
        }
        // Runs for every message, including after a JMSException above.
        _logger.info("Received Message: {}", message);
    }

    private static void simulateLongRunningProcess() {
        _logger.info("Application running... press Ctrl+C to terminate");
        try {
            // 30000 ms is 30 seconds, after which main stops the pool.
            Thread.sleep(30000); // Run for 30 seconds
            _logger.info("Application finishing normally");
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; main still goes on to stop the pool.
            Thread.currentThread().interrupt();
            _logger.info("Application interrupted");
        }
    }

    private static void detectServerType(String[] args) throws IllegalArgumentException {
        _logger.info("Detected JMS Messenger Type...");

        if (args.length > 0) {
            try {
                // valueOf needs the exact constant name, so "rabbit_mq" throws.
                _serverType = JMSServerType.valueOf(args[0]);
            } catch (IllegalArgumentException e) {
                _logger.error("Invalid JMS Server Type: " + args[0]);
                _logger.error("Valid Types are: ACTIVEMQ_CLASSIC, ACTIVEMQ_ARTEMIS, RABBIT_MQ, WEBSPHERE_MQ, AZURE_SERVICE_BUS");
                throw e;
            }
        }
        // Only RABBIT_MQ and WEBSPHERE_MQ get defaults; other types start empty and rely on jms.*
        // properties.
        switch (_serverType) {
            case RABBIT_MQ:
                _serverProperties.put("host", "broker.example");
                _serverProperties.put("port", 5672); // RabbitMQ AMQP port
                _serverProperties.put("user", "guest"); // Adjust if using different credentials
                _serverProperties.put("password", "guest"); // Adjust if using different credentials
                break;
            case WEBSPHERE_MQ:
                _serverProperties.put("host", "192.168.2.65");
                _serverProperties.put("port", 1414);
                _serverProperties.put("wmq_channel", "CA.GTM.SVRCONN");
                _serverProperties.put("wmq_qm", "MQAPPL_PRD_CA");
                break;
            default:
                break;
        }
        // Any -Djms.<key>=value setting overrides or adds the server property <key>, so the
        // program can be pointed at another host without editing the defaults above.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("jms.")) {
                // For example, -Djms.port=5673 stores key "port" with the String "5673", replacing
                // the Integer default.
                _serverProperties.put(name.substring("jms.".length()), System.getProperty(name));
            }
        }
    }
}
