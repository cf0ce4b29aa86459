/*
 * Declares the calls on a SPOC endpoint for a collection of entities: registering them, listening
 * with a polling interval, and polling, each able to throw SpocEndpointException.
 */
package com.lanretro.spocclient;

import com.lanretro.spocclient.connection.SpocEndpointException;
import com.lanretro.spocclient.connection.SpocEntity;

import java.util.Collection;

public interface IEndpoint
{

    public void Register(Collection<SpocEntity> entities)
        throws SpocEndpointException;

    public Collection<SpocEntity> Listen(Collection<SpocEntity> entities,
                                         int pollingInterval)
        throws SpocEndpointException;

    public Collection<SpocEntity> Poll(Collection<SpocEntity> entities)
        throws SpocEndpointException;

}
