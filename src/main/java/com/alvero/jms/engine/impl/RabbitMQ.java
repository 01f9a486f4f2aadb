package com.alvero.jms.engine.impl;

import com.alvero.jms.engine.core.JMSFunctions;
import com.alvero.jms.engine.models.IJMSServer;
import com.rabbitmq.jms.admin.RMQConnectionFactory;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Objects;

import org.messaginghub.pooled.jms.JmsPoolConnectionFactory;

/**
 * Implementation of IJMSServer interface for RabbitMQ
 */
public class RabbitMQ implements IJMSServer {
    @Override
    public Object getConnectionFactory(Map<String, Object> properties) {
        RMQConnectionFactory factory = new RMQConnectionFactory();
        // Any key absent or mapped to null fails here, so validateConnectionSettings must have
        // filled the defaults first.
        factory.setHost(Objects.requireNonNull(properties.get("host")).toString());
        // toString then parseInt accepts both a String port and the Integer default set in
        // validateConnectionSettings.
        factory.setPort(Integer.parseInt(Objects.requireNonNull(properties.get("port")).toString()));
        factory.setUsername(Objects.requireNonNull(properties.get("user")).toString());
        factory.setPassword(Objects.requireNonNull(properties.get("password")).toString());
        return withListenerResetIgnored(factory, ConnectionFactory.class);
    }

    @Override
    public void validateConnectionSettings(Map<String, Object> properties) throws IllegalArgumentException {
        // The guest defaults apply only when the key is absent; a present empty value is kept.
        if (!properties.containsKey("user")) {
            properties.put("user", "guest");
        }
        if (!properties.containsKey("password")) {
            properties.put("password", "guest");
        }
        if (!properties.containsKey("port") || properties.get("port").toString().isEmpty() ||
                Integer.parseInt(properties.get("port").toString()) <= 0) {
            // This default is an Integer, unlike the String default in ActiveMQ.
            properties.put("port", 5672);
        }
        // Host is checked last, so the user, password and port defaults are already written into
        // the map even when this throws.
        if (!properties.containsKey("host")) {
            throw new IllegalArgumentException("Host is required for RabbitMQ connection");
        }
    }

    @Override
    public boolean validateDestination(Connection connection, String destinationName, boolean isTopic) throws JMSException {
        return JMSFunctions.INSTANCE.validateDestination(connection, destinationName, isTopic, true);
    }

    @Override
    public void initializeDestination(Destination destination, boolean isTopic) throws JMSException {
        // Rabbit MQ doesn't require special destination initialization
    }

    @Override
    public void setMessageProperties(Message message, String groupId) throws JMSException {
        // No provider-specific message properties are set for Rabbit MQ
    }

    @Override
    public String description() {
        return "Rabbit MQ";
    }

    @Override
    public void setConnectionPoolProperties(JmsPoolConnectionFactory factory, Map<String, Object> properties) {
        // Use default settings for Rabbit MQ
    }

    @Override
    public boolean isMessageGroupingSupported() {
        return true;
    }

    /**
     * The pool clears a session's message listener whenever it takes the session back, which
     * RabbitMQ's JMS sessions refuse; such a session never returns to the pool, and the pool blocks
     * once it is full. So the factory, its connections and their sessions are handed on through
     * proxies that take clearing the listener as done, since these sessions never have one.
     */
    private static Object withListenerResetIgnored(Object target, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("setMessageListener") && args[0] == null) {
                return null;
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof Session) {
                return withListenerResetIgnored(result, Session.class);
            }
            return result instanceof Connection ? withListenerResetIgnored(result, Connection.class) : result;
        });
    }
}
