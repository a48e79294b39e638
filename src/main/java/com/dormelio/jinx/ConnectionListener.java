package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Told when a Connector's connection changes state.
 */
public interface ConnectionListener extends EventListener
{
    public void connectionStatusChanged(ConnectionEvent event);
}
