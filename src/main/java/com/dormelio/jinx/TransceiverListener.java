package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Told of the state changes of a Transceiver.
 */
public interface TransceiverListener extends EventListener
{
    /**
     * The transceiver changed state (1 connecting, 2 enabled, 3 disconnected).
     *
     * @throws JinxConnectionException to stop delivery to later listeners and reach the caller.
     */
    public void transceiverStatusChanged(TransceiverEvent event) throws JinxConnectionException;
}
