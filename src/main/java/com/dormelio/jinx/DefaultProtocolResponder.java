/*
 * Joins a connection by acquiring channels and releases them all on leave, and keeps a list of
 * notable-event listeners. join stores the connection and acquires either the one named channel or
 * each channel the protocol declares, so it must run before leave, which releases through that
 * stored connection. Channels that fail to acquire are logged and skipped. Listener add and remove
 * build a new list and swap it in under a lock, while firing walks whichever list it read, without
 * locking.
 */
package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DefaultProtocolResponder implements ProtocolResponder
{
   /**
    * Each constructor sets only one of protocol or cName; join checks cName first, and the other
    * field stays null.
    */
   private JinxProtocol protocol = null;
   private String cName = null;

   protected Connection connection;
   protected LinkedList<Channel> channels = new LinkedList<Channel>();
   private ChannelListener chnListener = null;
   private ChannelDataListener dataListener = null;

   private List<NotableEventListener> notableListeners = null;
   private Object listenerLock = new Object();

   public DefaultProtocolResponder(JinxProtocol proto)
   {
      protocol = proto;
   }

   public DefaultProtocolResponder(String channelName)
   {
      cName = channelName;
   }

   protected ClientList getClientList()
   {
      if (connection == null) return null;

      return connection.getClientList();
   }

   protected void setChannelListener(ChannelListener lst)
   {
      chnListener = lst;
   }

   protected void setChannelDataListener(ChannelDataListener lst)
   {
      dataListener = lst;
   }

   public void join(Connection connection, String channel)
   {
      this.connection = connection;
      Channel chnl;
      if (cName != null)
      {
         try
         {
            // The named channel gets the fixed priority 2. The listeners are those set before
            // join; calling a setter later does not pass the new listener to channels already
            // acquired.
            chnl = connection.acquireChannel(cName, (byte) 2, chnListener, dataListener);
            channels.add(chnl);
         } catch (JinxChannelException ex)
         {
            // On failure nothing is added, so channels stays empty and getChannel() returns null.
            LogSupport.exception(this, "join", ex, true);
         }
      } else if (protocol != null)
      {
         for (JinxProtocolChnl info : protocol.getChannels())
         {
            try
            {
               // Priority comes from the protocol's channel entry; a failed channel is skipped and
               // the loop still tries the rest.
               chnl = connection.acquireChannel(info.getName(), info.getPriority(), chnListener, dataListener);
               channels.add(chnl);
               chnl.setProtocol(protocol);
            } catch (JinxChannelException ex)
            {
               LogSupport.exception(this, "join", ex, true);
            }
         }
      }
   }

   public void leave(String channel)
   {
      for (Channel chnl : channels)
      {
         connection.releaseChannel(chnl);
      }
      // Clearing makes a second leave release nothing and makes the getChannel lookups return null
      // afterwards.
      channels.clear();
   }

   public Channel getChannel(String cName)
   {
      if (cName == null) return null;

      for (Channel chnl : channels)
      {
         // Linear search; the first channel with a matching name wins.
         if (cName.equals(chnl.getName())) return chnl;
      }

      return null;
   }

   public Channel getChannel()
   {
      if (channels.isEmpty()) return null;

      // The first channel that joined successfully, in the protocol's declared order.
      return channels.getFirst();
   }

   public void sendDataOnChannel(String cName, ChannelDataEvent data)
   {
      Channel chnl = getChannel(cName);
      // An unknown name fails loudly instead of dropping the data.
      if (chnl == null) throw new IllegalArgumentException("Channel not found: " + cName);

      chnl.onChannelData(data);
   }

   public void addNotableEventListener(NotableEventListener l)
   {
      if (l == null) return;
      synchronized (listenerLock)
      {
         List<NotableEventListener> neoList;
         if (notableListeners == null)
         {
            neoList = new ArrayList<NotableEventListener>();
         } else
         {
            // A listener that is already registered (by equals) is ignored, so it is never
            // notified twice.
            if (notableListeners.contains(l)) return;
            neoList = new ArrayList<NotableEventListener>(notableListeners.size() + 1);
            neoList.addAll(notableListeners);
         }
         neoList.add(l);
         // A fresh list replaces the old one, so a fire already iterating the old list is not
         // disturbed.
         notableListeners = neoList;
      }
   }

   public void removeNotableEventListener(NotableEventListener l)
   {
      if (l == null) return;

      synchronized (listenerLock)
      {
         if (notableListeners != null)
         {
            // If the listener is absent, no copy is made.
            if (!notableListeners.contains(l)) return;
            List<NotableEventListener> neoList = new ArrayList<NotableEventListener>(notableListeners);
            neoList.remove(l);
            notableListeners = neoList;
         }
      }
   }

   protected void fireNotableEventListeners(String category, Object data)
   {
      fireNotableEventListeners(this, category, data);
   }

   protected void fireNotableEventListeners(Object src, String category, Object data)
   {
      NotableEventEvent ev = null;
      // Reads the list reference once, so add or remove during firing affects only later fires.
      List<NotableEventListener> listeners = notableListeners;

      if (listeners == null) return;

      for (NotableEventListener nel : listeners)
      {
         try
         {
            // The event is built lazily on the first listener and shared by all; with no listeners
            // none is created.
            if (ev == null) ev = new NotableEventEvent(src, category, data);
            nel.takeNote(ev);
         } catch (Throwable t)
         {
            // A throwing listener is logged and the remaining listeners are still notified.
            LogSupport.exception(this, "fireNotableEventListeners", t, true);
         }
      }
   }
}
