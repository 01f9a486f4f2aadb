/*
 * Runs the send, read and group checks of the ActiveMQ test against a RabbitMQ server on localhost
 * that must already be running. Before each test the shared messenger is initialized with only a
 * host, so the implementation supplies the remaining defaults and the connection is tested.
 */
package com.alvero.jms.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alvero.jms.engine.models.GroupMessageResult;
import com.alvero.jms.engine.models.JMSServerType;

import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RabbitMQ against the server on localhost that .ci/run starts
 */
class RabbitMQMessagingTest {
    private final JMSMessenger _messenger = JMSMessenger.getInstance();
    // RabbitMQ keeps its queues between runs, so each run uses queues of its own.
    private final String _queue = "engine.rabbit." + UUID.randomUUID();

    @BeforeEach
    void initialize() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("host", "localhost");
        // Because testConnection is true, every test fails here when no server listens, including
        // refusesSettingsWithoutHost.
        _messenger.initialize(JMSServerType.RABBIT_MQ, properties, true);
    }

    @Test
    void sendsTextWithHeadersAndReadsItBack() throws Exception {
        assertNotNull(_messenger.sendMessage(_queue, false, "Hello World", Map.of("MessageID", "12345"), 3));

        List<Message> received = new ArrayList<>();
        _messenger.readMessages(_queue, received::add).join();

        assertEquals(1, received.size());
        assertEquals("Hello World", ((TextMessage) received.get(0)).getText());
        assertEquals("12345", received.get(0).getStringProperty("MessageID"));
    }

    @Test
    void sendsLargeBinaryAsOrderedGroup() throws Exception {
        // 2500 bytes at 1000 per chunk give three messages, checked and joined with the ActiveMQ
        // test's helpers.
        MessageHub hub = new MessageHub(_messenger, _queue, false, 3);
        byte[] bytes = ActiveMQMessagingTest.payload(2500);

        GroupMessageResult result = hub.sendGroupMessage(bytes, null, 1000);
        assertTrue(result.isSuccess());
        List<Message> chunks = ActiveMQMessagingTest.drain(hub);
        assertEquals(3, chunks.size());
        assertArrayEquals(bytes, ActiveMQMessagingTest.reassemble(chunks, result));
    }

    @Test
    void refusesSettingsWithoutHost() {
        // Without a host, validation refuses the settings before any connection is tried.
        assertThrows(IllegalArgumentException.class,
                () -> _messenger.initialize(JMSServerType.RABBIT_MQ, new HashMap<>(), false));
    }
}
