package com.alvero.jms.engine.core;

import com.alvero.jms.engine.models.GroupMessageResult;
import com.alvero.jms.engine.models.IJMSServer;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.net.ConnectException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHub implements AutoCloseable {
    protected String _hubName;
    protected boolean _isTopic;
    protected AtomicInteger _maxRetries;
    private static Logger _logger = LoggerFactory.getLogger(MessageHub.class);

    protected JMSMessenger _context;

    protected JmsPoolConnectionFactory _pooledConnectionFactory;

    protected IJMSServer _serverImpl;

    private volatile Destination _cachedDestination;
    protected Object _destinationLock = new Object();

    protected RetryRegistry _retryRegistry;
    protected CircuitBreakerRegistry _circuitBreakerRegistry;
    protected String _retryId;
    protected String _circuitBreakerId;

    private final Set<Class<? extends Exception>> reconnectableErrors = Collections.synchronizedSet(new HashSet<>());

    /**
     * Creates a MessageHub instance for the specified JMS queue or topic
     *
     * @param context The JMSMessenger context
     * @param hubName The name of the queue or topic
     * @param isTopic Whether this hub is for a topic (true) or queue (false)
     * @param maxRetries The maximum number of retry attempts
     */
    public MessageHub(JMSMessenger context, String hubName, boolean isTopic, int maxRetries) {
        _context = context;
        _pooledConnectionFactory = _context.getConnectionPool();
        _serverImpl = context.getImplementation();
        // The upper-cased name is used for the destination, the retry and breaker ids and the
        // thread name. Names differing only in case therefore reach the same destination.
        _hubName = hubName.toUpperCase();
        _isTopic = isTopic;
        _maxRetries = new AtomicInteger(maxRetries);

        // Must run after _hubName is set, because the retry and breaker ids are built from it.
        setupResilience4J(maxRetries);
    }

    /**
     * Sets the exception types that should trigger a reconnection attempt
     *
     * @param exceptionTypes The exception types to consider as reconnectable
     */
    public void setReconnectableExceptions(Class<? extends Exception>... exceptionTypes) {
        // This replaces the whole set, including the JMSException and ConnectException defaults
        // added at construction.
        reconnectableErrors.clear();
        for (Class<? extends Exception> exceptionType : exceptionTypes) {
            reconnectableErrors.add(exceptionType);
        }
    }

    /**
     * Adds an exception type that should trigger a reconnection attempt
     *
     * @param exceptionType The exception type to add
     */
    public void addReconnectableException(Class<? extends Exception> exceptionType) {
        reconnectableErrors.add(exceptionType);
    }

    /**
     * Reconfigures the maximum number of retry attempts
     *
     * @param newMaxAttempts The new maximum number of retry attempts
     * @throws IllegalArgumentException if newMaxAttempts is less than 1
     */
    public void reconfigureRetry(int newMaxAttempts) throws IllegalArgumentException {
        if (newMaxAttempts < 1) {
            throw new IllegalArgumentException("Max attempts must be at least 1");
        }

        // Equal values leave the existing Retry untouched. The old instance is removed first
        // because the registry returns an existing instance under the same id and ignores a new
        // config.
        int oldValue = _maxRetries.getAndSet(newMaxAttempts);
        if (oldValue != newMaxAttempts) {
            _retryRegistry.remove(_retryId);
            configureRetry(newMaxAttempts);
            _logger.info("Updated retry max attempts to {}", newMaxAttempts);
        }
    }

    /**
     * Reconfigures the circuit breaker settings
     *
     * @param failureRateThreshold The percentage of failures that trigger the circuit to open
     * @param waitDurationInOpenState Duration the circuit remains open before attempting recovery
     * @param permittedNumberOfCallsInHalfOpenState Number of calls permitted when the circuit is half-open
     */
    public void reconfigureCircuitBreaker(
            int failureRateThreshold,
            Duration waitDurationInOpenState,
            int permittedNumberOfCallsInHalfOpenState) {

        // The registry returns an existing instance under the same id, so the breaker is removed
        // first. This also discards its state: the new breaker starts closed with an empty window.
        _circuitBreakerRegistry.remove(_circuitBreakerId);
        configureCircuitBreaker(failureRateThreshold, waitDurationInOpenState, permittedNumberOfCallsInHalfOpenState);
    }

    /**
     * Sends a binary message that's larger than the maximum message size as a group of continuation messages.
     *
     * @param messageBytes The binary data to be sent
     * @param headers Optional message headers
     * @param maxBytes Maximum size threshold for messages
     * @return The GroupMessageResult containing the group ID and message IDs
     */
    public GroupMessageResult sendGroupMessage(byte[] messageBytes, Map<String, Object> headers, int maxBytes) {
        // Generate a unique ID for this group
        String groupId = UUID.randomUUID().toString();

        // If the message is smaller than the max bytes, just send it as a single bytes message
        if (messageBytes.length <= maxBytes) {
            _logger.debug("Message size {} bytes is below threshold of {} bytes, sending as single bytes message",
                    messageBytes.length, maxBytes);
            String messageId = sendBytesMessage(messageBytes, headers, null);
            if (messageId != null) {
                // The group id is returned for the single-message case but is never attached to
                // the message, because groupId is passed as null.
                return GroupMessageResult.success(groupId, Collections.singletonList(messageId));
            }
            return GroupMessageResult.failure(groupId, "Failed to send single message in group");
        }

        // Calculate the number of chunks needed
        List<byte[]> chunks = splitMessageIntoChunks(messageBytes, maxBytes);
        int totalChunks = chunks.size();

        // Send the chunks as a message group
        _logger.info("Sending message of size {} bytes as group of {} messages with group ID: {}",
                messageBytes.length, totalChunks, groupId);

        List<String> messageIds = new ArrayList<>();

        for (int i = 0; i < totalChunks; i++) {
            byte[] chunk = chunks.get(i);

            // Add headers for this chunk
            Map<String, Object> chunkHeaders = new ConcurrentHashMap<>();

            // Only the first chunk carries the caller's headers plus JMSXFirstInGroup and
            // JMSXGroupTotal; later chunks get only the group fields. The caller's map is copied,
            // not modified. ConcurrentHashMap rejects null values, so a null header value throws
            // NullPointerException on this path.
            if (i == 0) {
                // For the first message in the group
                chunkHeaders = headers != null ? new ConcurrentHashMap<>(headers) : new ConcurrentHashMap<>();
                chunkHeaders.put("JMSXFirstInGroup", true);
                chunkHeaders.put("JMSXGroupTotal", totalChunks);
            }

            int messageSeq = i + 1;
            // This path is reached only when length > maxBytes, which always yields at least two
            // chunks. First and last flags therefore never land on the same message. JMSXGroupSeq
            // is 1-based.
            if (messageSeq == totalChunks) {
                // Last message in the group
                chunkHeaders.put("JMSXLastInGroup", true);
            }

            // Add the group ID to all messages in the group
            chunkHeaders.put("JMSXGroupID", groupId);

            // Add the sequence number of this message in the group
            chunkHeaders.put("JMSXGroupSeq", messageSeq);

            // Send the chunk
            String messageId = sendBytesMessage(chunk, chunkHeaders, groupId);

            // Chunks already sent stay on the destination. messageIds holds only the successful
            // ones, while totalChunks reports the intended count.
            if (messageId == null) {
                _logger.error("Failed to send chunk {}/{} for group {}",
                        i + 1, totalChunks, groupId);

                return GroupMessageResult.partialSuccess(
                        groupId,
                        messageIds,
                        totalChunks,
                        "Failed to send chunk " + (i + 1) + " of " + totalChunks);
            }

            messageIds.add(messageId);
        }

        return GroupMessageResult.success(groupId, messageIds);
    }

    /**
     * Sends a text message with optional headers
     *
     * @param message The message to be sent
     * @param headers Optional message headers
     * @return The ID of the message that was sent, or null if an error occurred
     */
    public String sendMessage(String message, Map<String, Object> headers) {
        // The registries are queried on every send so that reconfigureRetry and
        // reconfigureCircuitBreaker take effect on the next call.
        Retry retry = _retryRegistry.retry(_retryId);
        CircuitBreaker circuitBreaker = _circuitBreakerRegistry.circuitBreaker(_circuitBreakerId);

        // The circuit breaker wraps the retry, so one send and all its retries count as a single
        // call in the breaker's window.
        Supplier<String> decoratedSupplier = CircuitBreaker.decorateSupplier(
                circuitBreaker,
                Retry.decorateSupplier(retry, () -> sendTextMessage(message, headers)));

        try {
            // Every failure, including a call rejected by an open breaker, is turned into a null
            // return.
            return decoratedSupplier.get();
        } catch (Exception e) {
            _logger.error("Failed to send message after {} attempts: {}", _maxRetries.get(), e.getMessage());
            return null;
        }
    }

    /**
     * Starts reading messages from the hub in a separate thread
     *
     * @param consumer The consumer method to process each message
     * @return The thread reading messages
     * @throws RuntimeException if an error occurs while reading messages
     */
    public Thread startReadingMessages(Consumer<Message> consumer) throws RuntimeException {
        Thread readingThread = new Thread(() -> {
            try {
                readMessages(consumer);
            } catch (JMSException e) {
                _logger.error("Failed to read messages: {}", e.getMessage());
                // An exception thrown here reaches the thread's uncaught-exception handler, not
                // the caller of startReadingMessages.
                throw new RuntimeException(e);
            }
        });

        readingThread.setName("JMS-Read-" + _hubName);
        // As a daemon, this thread does not keep the JVM alive. JVM exit can stop processing
        // mid-message.
        readingThread.setDaemon(true);
        readingThread.start();

        return readingThread;
    }

    /**
     * Closes this MessageHub and releases any resources
     *
     * @throws Exception if an error occurs during closing
     */
    @Override
    public void close() throws Exception {
        // Only the cached destination is cleared; reader threads and the pooled connection factory
        // are left running.
        _logger.info("Closing hub... {}", _hubName);
        invalidateDestination();
    }

    /**
     * Creates a JMS producer for sending messages
     *
     * @return A triple containing the connection, session, and producer
     * @throws JMSException if an error occurs creating the producer
     */
    protected ImmutableTriple<Connection, Session, MessageProducer> createProducer() throws JMSException {
        Destination destination = getOrCreateDestination();
        ImmutablePair<Connection, Session> pair = createConnection(true);
        Connection connection = pair.getLeft();
        Session session = pair.getRight();
        MessageProducer producer = JMSFunctions.INSTANCE.createProducer(session, destination);

        return new ImmutableTriple<>(connection, session, producer);
    }

    /**
     * Creates a JMS connection and session
     *
     * @param start Whether to start the connection
     * @return A pair containing the connection and session
     * @throws JMSException if an error occurs creating the connection
     */
    protected ImmutablePair<Connection, Session> createConnection(boolean start) throws JMSException {
        Connection connection = _pooledConnectionFactory.createConnection();

        if (start) {
            // Producers get a started connection, while destination lookup passes false and never
            // starts one.
            connection.start();
        }

        Session session = JMSFunctions.INSTANCE.openSession(connection);

        return new ImmutablePair<>(connection, session);
    }

    /**
     * Gets or creates a JMS destination (queue or topic)
     *
     * @return The JMS destination
     * @throws JMSException if an error occurs creating the destination
     */
    protected Destination getOrCreateDestination() throws JMSException {
        // This is double-checked locking. The field is volatile so that a destination published
        // inside the lock is fully visible to threads reading it outside the lock.
        if (_cachedDestination != null) {
            return _cachedDestination;
        }

        synchronized (_destinationLock) {
            if (_cachedDestination != null) {
                return _cachedDestination;
            }

            // The destination is resolved on a short-lived, unstarted connection that is closed
            // right away. The cached Destination is then reused by later sessions.
            Connection connection = null;
            Session session = null;

            try {
                ImmutablePair<Connection, Session> pair = createConnection(false);
                connection = pair.getLeft();
                session = pair.getRight();

                Destination destination = _context.initializeDestination(session, _hubName, _isTopic);
                _cachedDestination = destination;
                return destination;
            } finally {
                // Clean up resources
                JMSFunctions.INSTANCE.close(session, connection);
            }
        }
    }

    /**
     * Determines if the given throwable is a reconnectable exception
     *
     * @param t The throwable to be evaluated.
     * @return true if the throwable is a recoverable error; false otherwise.
     */
    protected boolean shouldReconnectFor(Throwable t) {
        for (Class<? extends Exception> errorType : reconnectableErrors) {
            if (errorType.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Invalidates the cached destination
     */
    protected void invalidateDestination() {
        synchronized (_destinationLock) {
            _cachedDestination = null;
        }
    }

    /**
     * Configures the retry mechanism
     *
     * @param maxRetries Maximum number of retry attempts
     */
    private void configureRetry(int maxRetries) {
        // maxAttempts includes the first call, so 1 means no retry. With 3 attempts a failing send
        // waits up to 2 x 1000ms before giving up. The send methods wrap a JMSException in a
        // RuntimeException, as a Supplier cannot throw it, so the cause is matched as well.
        RetryConfig config = RetryConfig.custom()
                .maxAttempts(maxRetries)
                .waitDuration(Duration.ofMillis(1000))
                .retryExceptions(JMSException.class, ConnectException.class)
                .retryOnException(e -> e.getCause() instanceof JMSException || e.getCause() instanceof ConnectException)
                .build();

        _retryRegistry.retry(_retryId, config);
    }

    /**
     * Configures the circuit breaker
     *
     * @param failureRateThreshold The percentage of failures that trigger the circuit to open
     * @param waitDurationInOpenState Duration the circuit remains open before attempting recovery
     * @param permittedNumberOfCallsInHalfOpenState Number of calls permitted when the circuit is half-open
     */
    private void configureCircuitBreaker(
            int failureRateThreshold, Duration waitDurationInOpenState, int permittedNumberOfCallsInHalfOpenState) {
        CircuitBreakerConfig config = CircuitBreakerConfig.custom()
                .failureRateThreshold(failureRateThreshold)
                .waitDurationInOpenState(waitDurationInOpenState)
                .permittedNumberOfCallsInHalfOpenState(permittedNumberOfCallsInHalfOpenState)
                .slidingWindowSize(10)
                .build();

        _circuitBreakerRegistry.circuitBreaker(_circuitBreakerId, config);

        _logger.info("Updated circuit breaker configuration");
    }

    /**
     * Sets up the resilience mechanisms (retry and circuit breaker)
     *
     * @param maxRetries Maximum number of retry attempts
     */
    private void setupResilience4J(int maxRetries) {
        // Each hub builds its own registries, so these ids only need to be unique within this
        // instance. Changing one hub's settings never affects another hub.
        _retryId = "jmsRetry-" + _hubName;
        _circuitBreakerId = "jmsCircuit-" + _hubName;

        _retryRegistry = RetryRegistry.ofDefaults();
        configureRetry(maxRetries);

        _circuitBreakerRegistry = CircuitBreakerRegistry.ofDefaults();

        // Default circuit breaker settings: open circuit at 50% failure ratio, wait 10s before half-open state
        configureCircuitBreaker(50, Duration.ofSeconds(10), 5);

        // These defaults are discarded if setReconnectableExceptions is called later, so callers
        // must list them again if they still want them.
        reconnectableErrors.add(JMSException.class);
        reconnectableErrors.add(ConnectException.class);
    }

    /**
     * Splits a message into chunks for group sending
     *
     * @param messageData The message data
     * @param maxBytes Maximum chunk size
     * @return List of message chunks
     */
    private List<byte[]> splitMessageIntoChunks(byte[] messageData, int maxBytes) {
        List<byte[]> chunks = new ArrayList<>();
        int offset = 0;

        while (offset < messageData.length) {
            // The offset advances by chunkSize each pass, so maxBytes must be positive for the
            // loop to finish.
            int chunkSize = Math.min(maxBytes, messageData.length - offset);
            byte[] chunk = new byte[chunkSize];
            System.arraycopy(messageData, offset, chunk, 0, chunkSize);
            chunks.add(chunk);
            offset += chunkSize;
        }

        return chunks;
    }

    /**
     * Sends a text message to the JMS hub
     *
     * @param message The text message to be sent
     * @param headers Optional message headers
     * @return The message ID
     * @throws RuntimeException if an error occurs sending the message
     */
    private String sendTextMessage(String message, Map<String, Object> headers) {
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;

        try {
            ImmutableTriple<Connection, Session, MessageProducer> resources = createProducer();
            connection = resources.getLeft();
            session = resources.getMiddle();
            producer = resources.getRight();

            TextMessage textMessage = session.createTextMessage(message);
            applyMessageHeaders(textMessage, headers, null);

            producer.send(textMessage);
            String messageId = textMessage.getJMSMessageID();

            _logger.debug("Successfully sent message with ID: {}", messageId);
            return messageId;
        } catch (JMSException e) {
            if (shouldReconnectFor(e)) {
                _logger.warn("Reconnectable error detected, invalidating caches: {}", e.getMessage());
                // Only the cache is cleared. The next attempt or call resolves the destination
                // again on a fresh connection.
                invalidateDestination();
            }
            throw new RuntimeException("Failed to send message: " + e.getMessage(), e);
        } finally {
            // A producer, session and connection are opened and closed for every send. Closing a
            // connection from the pooled factory returns it to the pool.
            JMSFunctions.INSTANCE.closeProducer(producer);
            JMSFunctions.INSTANCE.close(session, connection);
        }
    }

    /**
     * Sends a binary message to the JMS hub
     *
     * @param messageBytes The binary message content
     * @param headers Optional message headers
     * @param groupId Optional group id
     * @return The message ID, or null if an error occurred
     */
    private String sendBytesMessage(byte[] messageBytes, Map<String, Object> headers, String groupId) {
        Retry retry = _retryRegistry.retry(_retryId);
        CircuitBreaker circuitBreaker = _circuitBreakerRegistry.circuitBreaker(_circuitBreakerId);

        Supplier<String> decoratedSupplier = CircuitBreaker.decorateSupplier(
                circuitBreaker,
                Retry.decorateSupplier(retry, () -> sendGroupedBytesMessage(messageBytes, headers, groupId)));

        try {
            return decoratedSupplier.get();
        } catch (Exception e) {
            _logger.error("Failed to send binary group message: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Applies message headers to a JMS message
     *
     * @param message     The JMS message
     * @param headers     Optional message headers
     * @param groupId     Optional group id
     */
    private void applyMessageHeaders(Message message, Map<String, Object> headers, String groupId) throws JMSException {
        // A property that fails is logged and skipped, and the message is still sent without it.
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                try {
                    message.setObjectProperty(entry.getKey(), entry.getValue());
                } catch (JMSException e) {
                    _logger.error("Failed to set message property: {}", e.getMessage());
                }
            }
        }

        // Set server specific properties
        _context.getImplementation().setMessageProperties(message, groupId);
    }

    /**
     * Sends a grouped binary message to the JMS hub
     *
     * @param messageBytes The binary message content
     * @param headers Optional message headers
     * @return The message ID
     * @throws RuntimeException if an error occurs sending the message
     */
    private String sendGroupedBytesMessage(byte[] messageBytes, Map<String, Object> headers, String groupId) {
        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;

        try {
            ImmutableTriple<Connection, Session, MessageProducer> resources = createProducer();
            connection = resources.getLeft();
            session = resources.getMiddle();
            producer = resources.getRight();

            // Create a BytesMessage to handle binary content
            BytesMessage bytesMessage = session.createBytesMessage();

            // Write the binary content
            bytesMessage.writeBytes(messageBytes);

            // Apply headers
            applyMessageHeaders(bytesMessage, headers, groupId);

            // Send the message
            producer.send(bytesMessage);
            String messageId = bytesMessage.getJMSMessageID();

            if (groupId != null) {
                _logger.debug("Successfully sent binary group message with ID: {}, group: {}", messageId, groupId);
            } else {
                _logger.debug("Successfully sent binary message with ID: {}", messageId);
            }

            return messageId;
        } catch (JMSException e) {
            if (shouldReconnectFor(e)) {
                _logger.warn("Reconnectable error detected, invalidating caches: {}", e.getMessage());
                invalidateDestination();
            }
            throw new RuntimeException("Failed to send grouped bytes message: " + e.getMessage(), e);
        } finally {
            JMSFunctions.INSTANCE.closeProducer(producer);
            JMSFunctions.INSTANCE.close(session, connection);
        }
    }

    /**
     * Reads messages from the JMS hub
     *
     * @param messageProcessor The consumer to process each message
     * @throws JMSException if an error occurs reading messages
     */
    private void readMessages(Consumer<Message> messageProcessor) throws JMSException {
        Connection connection = null;
        Session session = null;
        MessageConsumer consumer = null;
        Destination destination = getOrCreateDestination();
        AtomicBoolean running = new AtomicBoolean(true);

        try {
            connection = _pooledConnectionFactory.createConnection();

            // The listener only clears the cached destination. The existing consumer is not
            // replaced, so the loop keeps using it until receive fails.
            connection.setExceptionListener(exception -> {
                _logger.error("Exception occurred in JMS connection: {}", exception.getMessage());
                invalidateDestination();
            });

            connection.start();
            // With AUTO_ACKNOWLEDGE and a synchronous receive, each message is acknowledged when
            // receive returns, before messageProcessor runs. If the processor throws, the loop
            // ends and that message is not redelivered.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = JMSFunctions.INSTANCE.createConsumer(session, destination);

            _logger.info("Starting reading messages from hub: {}", _hubName);

            while (running.get()) {
                Message message = null;

                try {
                    message = consumer.receive(1000); // wait up to one second for a message
                } catch (JMSException e) {
                    _logger.error("Failed to read messages from hub: {}", e.getMessage());
                    // This RuntimeException is not a JMSException, so it passes the catch in
                    // startReadingMessages and ends the thread unlogged there.
                    throw new RuntimeException(e);
                }

                // A gap of more than one second between messages ends the reader. This drains
                // whatever is waiting rather than listening indefinitely; callers must start a new
                // reader to pick up later traffic.
                if (message == null) {
                    _logger.debug("No more messages in hub: {}", _hubName);
                    break;
                }

                // Process the messages
                messageProcessor.accept(message);
            }
        } finally {
            // Clean up resources
            JMSFunctions.INSTANCE.closeConsumer(consumer);
            JMSFunctions.INSTANCE.close(session, connection);
        }
    }
}
