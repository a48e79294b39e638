package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Receives the data that arrives on a channel. Channel.onChannelData sends; a listener's
 * onChannelData receives.
 */
public interface ChannelDataListener extends EventListener
{
   public void onChannelData(ChannelDataEvent e);
}
