/*
 * Lets a caller receive a SpocEndpointException through a single handler method.
 */
package com.lanretro.spocclient;

import com.lanretro.spocclient.connection.SpocEndpointException;

public interface ICallbackExceptionHandler
{
    public void handleException(SpocEndpointException exception);
}
