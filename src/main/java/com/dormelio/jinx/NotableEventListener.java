package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Told of notable events a protocol responder reports.
 */
public interface NotableEventListener extends EventListener
{
   public void takeNote(NotableEventEvent e);
}
