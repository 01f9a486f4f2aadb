/*
 * Stand-in servers for runs on a machine without a message server: an embedded ActiveMQ Classic
 * broker on localhost. Its OpenWire port serves ACTIVEMQ_CLASSIC and ACTIVEMQ_ARTEMIS, and its
 * AMQP 1.0 port stands in for Azure Service Bus (5672 is left to RabbitMQ).
 */
package com.alvero.jms.engine.stubs;

import org.apache.activemq.broker.BrokerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher of a local, non-persistent ActiveMQ Classic broker
 */
public class LocalBroker {
    private static final Logger _logger = LoggerFactory.getLogger(LocalBroker.class);

    /**
     * Starts the broker on OpenWire port 61616 and AMQP port 5673 and runs until stopped
     *
     * @param args not used
     * @throws Exception if the broker cannot start
     */
    public static void main(String[] args) throws Exception {
        BrokerService broker = start(61616, 5673);
        _logger.info("Broker running: OpenWire on 61616, AMQP on 5673... press Ctrl+C to stop");
        broker.waitUntilStopped();
    }

    /**
     * Starts a broker on localhost
     *
     * @param openWirePort OpenWire port, or 0 for any free port
     * @param amqpPort AMQP 1.0 port, or 0 for any free port
     * @return The started broker; its transport connectors give the bound ports
     * @throws Exception if the broker cannot start
     */
    public static BrokerService start(int openWirePort, int amqpPort) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("local");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(true);
        broker.addConnector("tcp://localhost:" + openWirePort);
        broker.addConnector("amqp://localhost:" + amqpPort);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }
}
