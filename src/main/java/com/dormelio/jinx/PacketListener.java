package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Receives what a Transceiver brings up the stack: inbound packets and transmit status events
 * whose transmission has completed.
 */
public interface PacketListener extends EventListener
{
    /** An inbound packet. The event is disposed once this returns, so it must not be kept. */
    public void onPacket(PacketEvent event);

    /** A transmit status event coming back from the transceiver. */
    public void onTransmitStatus(TransmitStatusEvent event);
}
