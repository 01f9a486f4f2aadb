package com.alvero.jms.engine.models;

/**
 * Enum defining supported JMS server types
 */
public enum JMSServerType {
    /**
     * Renaming a constant changes its name() and what valueOf() accepts.
     */
    ACTIVEMQ_CLASSIC,
    ACTIVEMQ_ARTEMIS,
    RABBIT_MQ,
    WEBSPHERE_MQ,
    AZURE_SERVICE_BUS
}
