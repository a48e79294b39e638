package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Receives messages and transmit status events. A Connector is one too: calling it sends down the
 * stack, while its registered listeners hear what comes up.
 */
public interface MessageListener extends EventListener
{
    public void onMessage(MessageEvent event);

    public void onTransmitStatus(TransmitStatusEvent event);
}
