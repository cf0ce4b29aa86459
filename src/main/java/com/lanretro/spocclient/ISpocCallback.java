package com.lanretro.spocclient;

import com.lanretro.spocclient.connection.SpocEntity;

/**
 * Implemented by callers to receive SPOC change notifications.
 */
public interface ISpocCallback
{
    /**
     * onNotification
     * 
     * Called when a bump change has been detected in the system.
     *
     * @param spocEntity The bumped SpocEntity instance.
     */
    public void onNotification(SpocEntity spocEntity);
}
