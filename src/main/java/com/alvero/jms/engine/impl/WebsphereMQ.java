/*
 * Adapts IBM MQ to the IJMSServer contract by building an MQConnectionFactory for a named queue
 * manager in one of two ways. When wmq_ccdt is given it uses a CCDT file; otherwise it makes a
 * client connection from host, port and channel. validateConnectionSettings checks the same branch
 * and keys ahead of time, and getConnectionFactory repeats the file check. Destination checks go
 * to JMSFunctions, and the remaining hooks keep the provider defaults.
 */
package com.alvero.jms.engine.impl;

import com.ibm.mq.jakarta.jms.MQConnectionFactory;
import com.ibm.msg.client.jakarta.wmq.WMQConstants;
import com.alvero.jms.engine.core.JMSFunctions;
import com.alvero.jms.engine.models.IJMSServer;

import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Objects;

import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;

/**
 * Implementation of IJMSServer interface for IBM WebSphereMQ
 */
public class WebsphereMQ implements IJMSServer {
    @Override
    public Object getConnectionFactory(Map<String, Object> properties) throws Exception {
        MQConnectionFactory connectionFactory = new MQConnectionFactory();
        connectionFactory.setQueueManager(Objects.requireNonNull(properties.get("wmq_qm")).toString());
        // The application name is optional; when the key is present but maps to null,
        // requireNonNull throws NullPointerException.
        if (properties.containsKey("wmq_appName"))
            connectionFactory.setAppName(Objects.requireNonNull(properties.get("wmq_appName")).toString());

        // The CCDT branch takes precedence: if wmq_ccdt is set, host, port and wmq_channel are
        // ignored even when present.
        if (properties.containsKey("wmq_ccdt")) {
            File ccdtFile = new File(Objects.requireNonNull(properties.get("wmq_ccdt")).toString());
            // The file is checked again here because it may have gone since validation; in that
            // case this raises FileNotFoundException rather than the IllegalArgumentException used
            // during validation.
            if (!ccdtFile.exists())
                throw new FileNotFoundException("CCDT file not found - " + ccdtFile.getAbsolutePath());
            connectionFactory.setCCDTURL(ccdtFile.toURI().toURL());
        } else {
            connectionFactory.setHostName(Objects.requireNonNull(properties.get("host")).toString());
            // The port must be numeric text such as 1414; anything else makes Integer.parseInt
            // throw NumberFormatException.
            connectionFactory.setPort(Integer.parseInt(Objects.requireNonNull(properties.get("port")).toString()));
            connectionFactory.setChannel(Objects.requireNonNull(properties.get("wmq_channel")).toString());
            // Client transport is set only in this branch; the CCDT branch leaves the transport
            // type as the factory had it.
            connectionFactory.setTransportType(WMQConstants.WMQ_CM_CLIENT);
        }
        return connectionFactory;
    }

    @Override
    public void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException {
        if (!properties.containsKey("wmq_qm")) {
            throw new IllegalArgumentException("wmq_qm");
        }
        // Only the presence of host, port and wmq_channel is checked, not their values, so a bad
        // port first shows up when getConnectionFactory parses it.
        if (properties.containsKey("wmq_ccdt")) {
            File ccdtFile = new File(Objects.requireNonNull(properties.get("wmq_ccdt")).toString());
            if (!ccdtFile.exists()) {
                throw new IllegalArgumentException("CCDT file not found - " + ccdtFile.getAbsolutePath());
            }
        } else {
            if (!properties.containsKey("host")) {
                throw new IllegalArgumentException("host");
            }
            if (!properties.containsKey("port")) {
                throw new IllegalArgumentException("port");
            }
            if (!properties.containsKey("wmq_channel")) {
                throw new IllegalArgumentException("wmq_channel");
            }
        }
    }

    @Override
    public boolean validateDestination(Connection connection, String destinationName, boolean isTopic) throws JMSException {
        return JMSFunctions.INSTANCE.validateDestination(connection, destinationName, isTopic, false);
    }

    @Override
    public void initializeDestination(Destination destination, boolean isTopic) throws JMSException {
        // IBM WebSphere MQ doesn't require special destination initialization
    }

    @Override
    public void setMessageProperties(Message message, String groupId) throws JMSException {
        // No provider-specific message properties are set for WebSphere MQ
    }

    @Override
    public String description() {
        return "IBM Websphere MQ";
    }

    @Override
    public void setConnectionPoolProperties(JmsPoolConnectionFactory factory, Map<String, Object> properties) {
        // Use default settings for IBM Websphere MQ
    }

    @Override
    public boolean isMessageGroupingSupported() {
        return true;
    }
}
