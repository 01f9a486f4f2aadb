/*
 * Tests the messenger and its message hubs end to end against one embedded, non-persistent broker
 * that starts once for the class on free ports. Connector 0 speaks OpenWire to the ActiveMQ client
 * and connector 1 speaks AMQP 1.0 to the Service Bus connection factory. Each test first
 * initializes the shared singleton messenger for the server it needs. It then sends through
 * sendMessage or sendGroupMessage and reads the messages back by joining a reader thread. The
 * static helpers are also used by the RabbitMQ test.
 */
package com.alvero.jms.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alvero.jms.engine.models.GroupMessageResult;
import com.alvero.jms.engine.models.JMSServerType;
import com.alvero.jms.engine.stubs.LocalBroker;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ActiveMQ and the Azure Service Bus stand-in, against an embedded broker on free ports
 */
class ActiveMQMessagingTest {
    private static BrokerService _broker;
    /**
     * The singleton messenger: each initialize call closes the hubs and stops the pool left by the
     * test before.
     */
    private static final JMSMessenger _messenger = JMSMessenger.getInstance();

    @BeforeAll
    static void startBroker() throws Exception {
        // Port 0 binds any free port for both connectors; port(0) gives OpenWire and port(1) AMQP,
        // in the order LocalBroker.start adds them.
        _broker = LocalBroker.start(0, 0);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        _broker.stop();
    }

    private static int port(int connector) throws Exception {
        return _broker.getTransportConnectors().get(connector).getConnectUri().getPort();
    }

    private static void initializeActiveMQ() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("host", "localhost");
        properties.put("port", port(0));
        // With testConnection true, a broker that is not reachable fails here rather than at the
        // first send.
        _messenger.initialize(JMSServerType.ACTIVEMQ_CLASSIC, properties, true);
    }

    /** Reads what waits on the queue, as the program's reader thread hands it on. */
    static List<Message> drain(MessageHub hub) throws InterruptedException {
        List<Message> messages = new ArrayList<>();
        // join blocks until the reader thread ends, so the list is complete when it is returned.
        hub.startReadingMessages(messages::add).join();
        return messages;
    }

    /** Checks the chunks of a group in order and returns their bytes joined again. */
    static byte[] reassemble(List<Message> chunks, GroupMessageResult result) throws Exception {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < chunks.size(); i++) {
            Message chunk = chunks.get(i);
            assertEquals(result.getGroupId(), chunk.getStringProperty("JMSXGroupID"));
            // Sequence numbers start at 1, so three chunks must arrive as 1, 2, 3, which also
            // checks that the read order matches the send order.
            assertEquals(i + 1, chunk.getIntProperty("JMSXGroupSeq"));
            // A group of one chunk would need both markers on the same message.
            assertEquals(i == 0, chunk.propertyExists("JMSXFirstInGroup"));
            assertEquals(i == chunks.size() - 1, chunk.propertyExists("JMSXLastInGroup"));
            byte[] body = new byte[(int) ((BytesMessage) chunk).getBodyLength()];
            ((BytesMessage) chunk).readBytes(body);
            joined.write(body);
        }
        assertEquals(chunks.size(), chunks.get(0).getIntProperty("JMSXGroupTotal"));
        return joined.toByteArray();
    }

    /**
     * Byte i holds i modulo 256, so 299 becomes 43; chunks start at different values, and a chunk
     * joined in the wrong place makes assertArrayEquals fail.
     */
    static byte[] payload(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    @Test
    void sendsTextWithHeadersAndReadsItBack() throws Exception {
        initializeActiveMQ();
        assertNotNull(_messenger.sendMessage("engine.text", false, "Hello World", Map.of("MessageID", "12345"), 3));

        List<Message> received = new ArrayList<>();
        // readMessages reaches the same cached queue hub that sendMessage created for this name.
        _messenger.readMessages("engine.text", received::add).join();

        assertEquals(1, received.size());
        assertEquals("Hello World", ((TextMessage) received.get(0)).getText());
        assertEquals("12345", received.get(0).getStringProperty("MessageID"));
    }

    @Test
    void sendsLargeBinaryAsOrderedGroupAndSmallOneAlone() throws Exception {
        initializeActiveMQ();
        // Built directly, so this hub is not in the messenger's hub map and a later initialize
        // does not close it.
        MessageHub hub = new MessageHub(_messenger, "engine.group", false, 3);
        byte[] bytes = payload(2500);

        // 2500 bytes at up to 1000 per chunk give three messages, as asserted below.
        GroupMessageResult result = hub.sendGroupMessage(bytes, Map.of("origin", "test"), 1000);
        assertTrue(result.isSuccess());
        assertEquals(3, result.getTotalMessages());
        List<Message> chunks = drain(hub);
        assertEquals(3, chunks.size());
        assertArrayEquals(bytes, reassemble(chunks, result));
        // Only the first chunk is expected to carry the caller's headers.
        assertEquals("test", chunks.get(0).getStringProperty("origin"));
        assertFalse(chunks.get(1).propertyExists("origin"));

        // 10 bytes fit in one chunk, so the message goes out alone without JMSX group properties;
        // null headers are accepted.
        GroupMessageResult single = hub.sendGroupMessage(payload(10), null, 1000);
        assertTrue(single.isSuccess());
        List<Message> alone = drain(hub);
        assertEquals(1, alone.size());
        assertFalse(alone.get(0).propertyExists("JMSXGroupID"));
    }

    @Test
    void azureStandInCarriesTheSessionIdOfAGroup() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("connection_uri",
                "Endpoint=amqp://localhost:" + port(1) + "/;SharedAccessKeyName=engine;SharedAccessKey=secret");
        _messenger.initialize(JMSServerType.AZURE_SERVICE_BUS, properties, true);
        MessageHub hub = new MessageHub(_messenger, "engine.azure", false, 3);
        byte[] bytes = payload(300);

        // 300 bytes at 100 per chunk give three chunks, and each chunk must also carry the group
        // ID as its Service Bus SessionId.
        GroupMessageResult result = hub.sendGroupMessage(bytes, null, 100);
        assertTrue(result.isSuccess());
        List<Message> chunks = drain(hub);
        assertArrayEquals(bytes, reassemble(chunks, result));
        for (Message chunk : chunks) {
            assertEquals(result.getGroupId(), chunk.getStringProperty("com.microsoft.azure.servicebus.SessionId"));
        }
    }

    @Test
    void refusesMissingSettingsAndRetriesBelowOne() throws Exception {
        // Empty settings fail validation before any factory is built, so no broker is involved;
        // ACTIVEMQ_ARTEMIS uses the same implementation as the Classic type.
        assertThrows(IllegalArgumentException.class,
                () -> _messenger.initialize(JMSServerType.ACTIVEMQ_ARTEMIS, new HashMap<>(), false));
        assertThrows(IllegalArgumentException.class,
                () -> _messenger.initialize(JMSServerType.AZURE_SERVICE_BUS, new HashMap<>(), false));

        initializeActiveMQ();
        MessageHub hub = new MessageHub(_messenger, "engine.retry", false, 3);
        assertThrows(IllegalArgumentException.class, () -> hub.reconfigureRetry(0));
    }

    /** Points the messenger at a port nothing listens on and returns that port. */
    private static int initializeUnreachable() throws Exception {
        int closedPort;
        // Port 0 picks a free port, and closing the socket at the end of the try leaves nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("host", "localhost");
        properties.put("port", closedPort);
        // Without a limit the failover transport reconnects for ever and the send never returns.
        properties.put("additional_options", "maxReconnectAttempts=0");
        // testConnection is false, so initialize succeeds although nothing answers, and the
        // failure shows only at send time.
        _messenger.initialize(JMSServerType.ACTIVEMQ_CLASSIC, properties, false);
        return closedPort;
    }

    @Test
    void sendToAnUnreachableServerReturnsNullAfterItsRetries() throws Exception {
        initializeUnreachable();

        // Both attempts are refused, so sendMessage returns null instead of throwing.
        assertNull(_messenger.sendMessage("engine.unreachable", false, "lost", null, 2));
    }

    @Test
    void retriesASendWhoseFirstAttemptFails() throws Exception {
        int port = initializeUnreachable();
        MessageHub hub = new MessageHub(_messenger, "engine.transient", false, 3);
        List<BrokerService> late = new ArrayList<>();
        // The server comes up only once the first attempt has failed, so only a retry delivers.
        hub._retryRegistry.retry(hub._retryId).getEventPublisher().onRetry(event -> {
            try {
                // The broker takes the freed port for OpenWire, and late keeps it so the finally
                // block can stop it.
                late.add(LocalBroker.start(port, 0));
            } catch (Exception e) {
                // The listener cannot throw checked exceptions, so a start failure is wrapped.
                throw new IllegalStateException(e);
            }
        });
        try {
            assertNotNull(hub.sendMessage("late", null));
            // Exactly one message shows that the failed attempt delivered nothing and the retry
            // delivered once.
            assertEquals(1, drain(hub).size());
        } finally {
            for (BrokerService broker : late) {
                broker.stop();
            }
        }
    }
}
