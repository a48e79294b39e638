package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Listener for the buffering status of a VCR file being read.
 */
public interface VCRBufferListener extends EventListener {
    /** Called when the buffering status changes.
     *  @param e the buffering status
     */
    void bufferStatus(VCRBufferEvent e);
}
