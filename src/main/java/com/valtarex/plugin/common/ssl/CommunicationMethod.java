package com.valtarex.plugin.common.ssl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation in the methods of the ApplianceCommunicationInterface in order to
 * specify that the method needs to connect to the appliance.
 * If a ConnectionTimeoutException is thrown when trying to establish the connection,
 * a TimeoutException is thrown.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommunicationMethod
{
}
