package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Hears clients come and go on a ClientList, and groups being created, deleted, renamed and
 * joined. The group methods do nothing unless overridden.
 */
public interface ClientListener extends EventListener
{
   /** A client entry was committed; the event carries its name. */
   public void onAddClient(ClientEvent e);

   /** A valid client entry was removed. */
   public void onRemoveClient(ClientEvent e);

   /** A group was created; the event carries its name and id. */
   public default void onCreateGroup(ClientEvent e) { }

   /** A group was deleted; the event carries its name and id. */
   public default void onDeleteGroup(ClientEvent e) { }

   /** A group was renamed; getName() gives its new name, getOldName() its previous one. */
   public default void onRenameGroup(ClientEvent e) { }

   /** A client moved between groups; getGroupID() gives the group it joined. */
   public default void onJoinGroup(ClientEvent e) { }
}
