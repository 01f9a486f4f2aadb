/*
 * Stand-in for the settings class of Azure Service Bus's JMS client. That client is only served for
 * javax.jms, which the jakarta.jms pool cannot take, so this folder replaces it. The engine uses the
 * default settings only, so the class holds none.
 */
package com.microsoft.azure.servicebus.jms;

/**
 * Settings of a {@link ServiceBusJmsConnectionFactory}; the defaults are the only ones used
 */
public class ServiceBusJmsConnectionFactorySettings {
}
