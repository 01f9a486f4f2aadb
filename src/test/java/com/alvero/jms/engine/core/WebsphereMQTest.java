/*
 * Checks how the WebSphere MQ implementation configures the IBM client's connection factory from
 * the engine's settings, with no queue manager running. Most tests initialize with testConnection
 * false and read the factory back from the messenger's pool. The last test asks for a test
 * connection and expects the client's JMSException.
 */
package com.alvero.jms.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alvero.jms.engine.impl.WebsphereMQ;
import com.alvero.jms.engine.models.JMSServerType;
import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.ibm.msg.client.jakarta.wmq.WMQConstants;

import jakarta.jms.JMSException;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebSphere MQ through the real IBM client; no queue manager runs here, so connecting ends in the
 * client's own error
 */
class WebsphereMQTest {
    private final JMSMessenger _messenger = JMSMessenger.getInstance();

    private static Map<String, Object> settings(int port) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("host", "localhost");
        properties.put("port", port);
        properties.put("wmq_channel", "DEV.APP.SVRCONN");
        properties.put("wmq_qm", "QM1");
        return properties;
    }

    /**
     * Valid only after a WEBSPHERE_MQ initialize, since the pool wraps the factory that the
     * implementation built.
     */
    private MQConnectionFactory factory() {
        return (MQConnectionFactory) _messenger.getConnectionPool().getConnectionFactory();
    }

    @Test
    void hostPortAndChannelGiveAClientModeFactory() throws Exception {
        // testConnection is false, so only the factory's settings are checked and nothing
        // connects.
        _messenger.initialize(JMSServerType.WEBSPHERE_MQ, settings(1414), false);

        assertEquals("localhost", factory().getHostName());
        assertEquals(1414, factory().getPort());
        assertEquals("DEV.APP.SVRCONN", factory().getChannel());
        assertEquals("QM1", factory().getQueueManager());
        assertEquals(WMQConstants.WMQ_CM_CLIENT, factory().getTransportType());
    }

    @Test
    void ccdtFileTakesThePlaceOfHostPortAndChannel(@TempDir Path directory) throws Exception {
        // A minimal CCDT file with no channels, given without host, port or channel.
        Path ccdt = Files.writeString(directory.resolve("ccdt.json"), "{\"channel\":[]}");
        Map<String, Object> properties = new HashMap<>();
        properties.put("wmq_qm", "QM1");
        properties.put("wmq_ccdt", ccdt.toString());
        _messenger.initialize(JMSServerType.WEBSPHERE_MQ, properties, false);

        assertEquals(ccdt.toUri().toURL(), factory().getCCDTURL());

        // For a missing file, initialize reports an invalid setting, while getConnectionFactory
        // called directly throws FileNotFoundException.
        properties.put("wmq_ccdt", new File(directory.toFile(), "missing.json").getPath());
        assertThrows(IllegalArgumentException.class,
                () -> _messenger.initialize(JMSServerType.WEBSPHERE_MQ, properties, false));
        assertThrows(FileNotFoundException.class, () -> new WebsphereMQ().getConnectionFactory(properties));
    }

    @Test
    void refusesSettingsWithoutQueueManagerHostPortOrChannel() {
        // Each pass drops one of the four keys, and key is the assertion message that names the
        // key that was not refused.
        for (String key : new String[] {"wmq_qm", "host", "port", "wmq_channel"}) {
            Map<String, Object> properties = settings(1414);
            properties.remove(key);
            assertThrows(IllegalArgumentException.class,
                    () -> _messenger.initialize(JMSServerType.WEBSPHERE_MQ, properties, false), key);
        }
    }

    @Test
    void testConnectionFailsWithTheClientsErrorWhereNoQueueManagerListens() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // initialize stops the new pool and rethrows the client's error before it touches the
        // earlier pool and hubs.
        assertThrows(JMSException.class,
                () -> _messenger.initialize(JMSServerType.WEBSPHERE_MQ, settings(closedPort), true));
    }
}
