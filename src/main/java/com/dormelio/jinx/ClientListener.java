package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Hears clients come and go on a ClientList, and groups being created, deleted, renamed and
 * joined. The group methods do nothing unless overridden.
 */
public interface ClientListener extends EventListener
{
   /** A client entry was committed; the event carries its address, name and whether it is us. */
   public void onAddClient(ClientEvent e);

   /** A valid client entry was removed. */
   public void onRemoveClient(ClientEvent e);

   /** A group was created; getGroup() gives it. */
   public default void onCreateGroup(ClientEvent e) { }

   /** A group was deleted; getGroup() gives it. */
   public default void onDeleteGroup(ClientEvent e) { }

   /** A group was renamed; getGroup() gives it, getOldName() its previous name. */
   public default void onRenameGroup(ClientEvent e) { }

   /** A client moved between groups; getPreviousGroup() and getGroup() may be null. */
   public default void onJoinGroup(ClientEvent e) { }
}
