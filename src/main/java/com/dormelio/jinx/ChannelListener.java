package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Told when a channel becomes active (the server has defined its id) and when it stops being
 * active.
 */
public interface ChannelListener extends EventListener
{
   public void activateChannel(Channel ch);
   public void deactivateChannel(Channel ch);
}
