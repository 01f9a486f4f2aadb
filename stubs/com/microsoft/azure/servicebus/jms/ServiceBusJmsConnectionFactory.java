/*
 * Stand-in for the connection factory of Azure Service Bus's JMS client. That client is only served
 * for javax.jms, which the jakarta.jms pool cannot take, so this folder replaces it: it reads the
 * Service Bus connection string and hands the work on to Qpid JMS over AMQP 1.0. An sb:// endpoint
 * goes to amqps:// on the same host; an amqp:// endpoint is used as given, which lets a local AMQP
 * broker stand in for Service Bus.
 */
package com.microsoft.azure.servicebus.jms;

import java.util.HashMap;
import java.util.Map;

import org.apache.qpid.jms.JmsConnectionFactory;

/**
 * A jakarta.jms connection factory for an Azure Service Bus connection string
 */
public class ServiceBusJmsConnectionFactory extends JmsConnectionFactory {

    /**
     * Creates the factory from a connection string such as
     * {@code Endpoint=sb://host/;SharedAccessKeyName=name;SharedAccessKey=key}
     *
     * @param connectionString The Service Bus connection string
     * @param settings The factory settings
     */
    public ServiceBusJmsConnectionFactory(String connectionString, ServiceBusJmsConnectionFactorySettings settings) {
        this(parse(connectionString));
    }

    private ServiceBusJmsConnectionFactory(Map<String, String> parts) {
        super(parts.get("SharedAccessKeyName"), parts.get("SharedAccessKey"), remoteUri(parts.get("Endpoint")));
        // Service Bus property names such as com.microsoft.azure.servicebus.SessionId are not
        // Java identifiers, which Qpid JMS refuses unless told otherwise.
        setValidatePropertyNames(false);
    }

    private static Map<String, String> parse(String connectionString) {
        Map<String, String> parts = new HashMap<>();
        for (String part : connectionString.split(";")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                parts.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            }
        }
        if (!parts.containsKey("Endpoint")) {
            throw new IllegalArgumentException("Endpoint is missing from the connection string");
        }
        return parts;
    }

    private static String remoteUri(String endpoint) {
        String uri = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        return uri.startsWith("sb://") ? "amqps://" + uri.substring("sb://".length()) : uri;
    }
}
