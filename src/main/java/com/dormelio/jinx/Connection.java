package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.function.BiConsumer;

/**
 * One end of a conference session: its client list, its channels and the control messages that
 * carry property definitions and values. Subclasses receive messages and connection states from
 * the transport below (MessageListener, ConnectionListener) and are told when the server activates
 * or releases a channel (ChannelListener).
 */
public abstract class Connection implements MessageListener, ConnectionListener, ChannelListener
{
   /** The kinds of connection. */
   public enum Type { OFFLINE, ONLINE_CLIENT, SERVER }

   /** Address 0 is the server; -32767 means no address. */
   private volatile short address = -32767;
   private ClientList clientList = null;
   /** Acquired channels by name; replaced whole under the lock, never changed in place. */
   private volatile HashMap<String,Channel> channels = new HashMap<String,Channel>();
   private Object channelLock = new Object();


   public short getAddress()
   { return address; }


   protected void setAddress(short addr)
   { address = addr; }


   /**
    * The server has address 0. Anything else without a transport is offline.
    */
   public Type getConnectionType()
   { return getAddress() == 0 ? Type.SERVER : Type.OFFLINE; }


   /**
    * The members, groups and global properties of this connection's session, made on first use.
    */
   public synchronized ClientList getClientList()
   {
      if (clientList == null)
         clientList = new ClientList(this);
      return clientList;
   }


   // ---------------- Properties ----------------

   /**
    * A client's changes go to the server (0) for approval; the server's go to every client (-2).
    */
   public PropertyChangeSet getPropertyChangeSet()
   { return new PropertyChangeSet(this, getAddress() == 0 ? (short) -2 : (short) 0); }


   /**
    * Writes one SET_PROPERTIES entry: id, scope, owner (client and group scope only), value.
    */
   protected void encodeProperty(DataOutputStream str, byte scope, short owner, short id,
                                 PropertyValue value)
   {
      try
      {
         str.writeShort(id);
         str.writeByte(scope);
         if (scope == ControlProtocol.CLIENT_SCOPE || scope == ControlProtocol.GROUP_SCOPE)
            str.writeShort(owner);
         value.encode(str);
      } catch (IOException ex)
      {
         throw new UncheckedIOException(ex);
      }
   }


   /**
    * Writes one DEFINE_PROPERTIES entry: id, name, scope, value.
    */
   protected void encodePropertyDef(DataOutputStream str, String name, short id, byte scope,
                                    PropertyValue value)
   {
      try
      {
         str.writeShort(id);
         str.writeUTF(name);
         str.writeByte(scope);
         value.encode(str);
      } catch (IOException ex)
      {
         throw new UncheckedIOException(ex);
      }
   }


   /** Ends the entries in str and sends buf as SET_PROPERTIES to the address to. */
   protected void sendProperty(DataOutputStream str, ProtocolBuffer buf, short to)
   { sendList(str, buf, ControlProtocol.SET_PROPERTIES, to); }


   /** Ends the entries in str and sends buf as DEFINE_PROPERTIES to the address to. */
   protected void sendPropertyDef(DataOutputStream str, ProtocolBuffer buf, short to)
   { sendList(str, buf, ControlProtocol.DEFINE_PROPERTIES, to); }


   private void sendList(DataOutputStream str, ProtocolBuffer buf, byte cmd, short to)
   {
      try
      {
         // The list ends with a short 0.
         str.writeShort(0);
         str.close();
      } catch (IOException ex)
      {
         LogSupport.exception(this, "sendList", ex, true);
         buf.dispose();
         return;
      }
      sendControl(cmd, to, buf);
   }


   // ---------------- Messages ----------------

   /** Sends a control-channel command to the address to. */
   protected void sendControl(byte cmd, short to, ProtocolBuffer buf)
   { send((byte) 0, cmd, ControlProtocol.PRIORITY, to, buf); }


   /** Sends a command and payload on a channel from this connection's address. */
   protected void send(byte chnl, byte cmd, byte pri, short to, ProtocolBuffer buf)
   {
      sendMessage(MessageEvent.getInstance(this, getAddress(), to, getClientList().getMyGroupID(),
                                           pri, chnl, cmd, buf));
   }


   /**
    * Hands a message to the transport. Without one there is nowhere to send, so the message is
    * logged and dropped; subclasses with a transport override this.
    */
   protected void sendMessage(MessageEvent msg)
   {
      LogSupport.error(this, "sendMessage", "No transport, message dropped: " + msg);
      msg.dispose();
   }


   // ---------------- Channels ----------------

   /**
    * Asks the server for the named channel. The channel becomes active, and its listener hears
    * of it, when the server defines its id.
    *
    * @throws JinxChannelException if this connection already holds a channel of that name
    */
   public Channel acquireChannel(String name, byte pri, ChannelListener cl, ChannelDataListener dl)
      throws JinxChannelException
   {
      Channel ch = new Channel(this, name, pri, cl, dl);

      synchronized (channelLock)
      {
         if (channels.containsKey(name))
            throw new JinxChannelException("Channel " + name + " is already acquired.");

         HashMap<String,Channel> copy = new HashMap<String,Channel>(channels);
         copy.put(name, ch);
         channels = copy;
      }

      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream str = buf.addPayload();
      try
      {
         str.writeUTF(name);
         str.close();
      } catch (IOException ex)
      {
         buf.dispose();
         throw new JinxChannelException("Cannot request channel " + name, ex);
      }
      sendControl(ControlProtocol.REQUEST_CHANNEL, (short) 0, buf);

      return ch;
   }


   /**
    * Gives a channel back: the server is told if it had defined the channel, and the channel is
    * deactivated. A channel this connection does not hold is ignored.
    */
   public void releaseChannel(Channel ch)
   {
      synchronized (channelLock)
      {
         if (channels.get(ch.getName()) != ch)
            return;

         HashMap<String,Channel> copy = new HashMap<String,Channel>(channels);
         copy.remove(ch.getName());
         channels = copy;
      }

      if (ch.getID() > 0)
      {
         ProtocolBuffer buf = ProtocolBuffer.getInstance();
         DataOutputStream str = buf.addPayload();
         try
         {
            str.writeByte(ch.getID());
            str.close();
            sendControl(ControlProtocol.RELEASE_CHANNEL, (short) 0, buf);
         } catch (IOException ex)
         {
            LogSupport.exception(this, "releaseChannel", ex, true);
            buf.dispose();
         }
      }

      if (ch.isActive())
         deactivateChannel(ch);
   }


   /** Returns the acquired channel with the given name, or null. */
   public Channel getChannel(String name)
   { return channels.get(name); }


   /** Returns the acquired channel with the given id, or null. */
   public Channel getChannel(byte id)
   {
      for (Channel ch : channels.values())
         if (ch.getID() == id)
            return ch;
      return null;
   }


   /**
    * Forgets every channel without telling the server (the session has ended) and deactivates
    * the active ones.
    */
   protected void dropChannels()
   {
      HashMap<String,Channel> old;

      synchronized (channelLock)
      {
         old = channels;
         channels = new HashMap<String,Channel>();
      }

      for (Channel ch : old.values())
         if (ch.isActive())
            deactivateChannel(ch);
   }


   // ---------------- Control messages ----------------

   /**
    * Applies one control message of the session, read in the layout ControlProtocol.messageToString
    * reads. Members and groups reach the client list through its ClientManager.
    */
   protected void onControl(byte cmd, short from, DataInputStream in) throws Exception
   {
      ClientManager mgr = getClientList().getManager();
      int count;

      switch (cmd)
      {
         case ControlProtocol.DEFINE_CHANNEL:
         {
            String name = in.readUTF();
            byte id = in.readByte();
            Channel ch = getChannel(name);

            if (ch != null && !ch.isActive())
            {
               ch.setID(id);
               activateChannel(ch);
            }
            break;
         }

         case ControlProtocol.ADD_MEMBER:
            for (count = in.readInt(); count > 0; count--)
            {
               String name = in.readUTF();
               String disp = in.readUTF();
               short addr = in.readShort();
               mgr.clientAdd(name, disp, addr, in.readShort());
            }
            break;

         case ControlProtocol.REMOVE_MEMBER:
            mgr.clientRemove(in.readShort());
            break;

         case ControlProtocol.DEFINE_PROPERTIES:
            for (short id = in.readShort(); id > 0; id = in.readShort())
            {
               String name = in.readUTF();
               byte scope = in.readByte();
               getClientList().onDefineProperty(name, id, scope, PropertyValue.decode(in));
            }
            break;

         case ControlProtocol.SET_PROPERTIES:
            onSetProperties(from, in);
            break;

         case ControlProtocol.CREATE_GROUP:
            for (count = in.readShort(); count > 0; count--)
            {
               short id = in.readShort();
               String name = in.readUTF();
               mgr.groupCreate(id, name, in.readBoolean());
            }
            break;

         case ControlProtocol.DELETE_GROUP:
            for (count = in.readShort(); count > 0; count--)
               mgr.groupDelete(in.readShort());
            break;

         case ControlProtocol.JOIN_GROUP:
         {
            short gid = in.readShort();
            for (count = in.readShort(); count > 0; count--)
               mgr.groupJoin(gid, in.readShort());
            break;
         }

         case ControlProtocol.RENAME_GROUP:
         {
            short gid = in.readShort();
            mgr.groupRename(gid, in.readUTF());
            break;
         }

         default:
            LogSupport.error(this, "onControl", "Unhandled control command " + cmd + " from " + from);
      }
   }


   /**
    * Applies a SET_PROPERTIES list sent by the address from to the stores it names; owner -1
    * names the client or group defaults. On the server, accepted changes are relayed in one
    * change set.
    */
   protected void onSetProperties(short from, DataInputStream in) throws IOException, JinxProtocolException
   {
      ClientList list = getClientList();
      ClientManager mgr = list.getManager();
      PropertyChangeSet cset = getPropertyChangeSet();

      for (short id = in.readShort(); id > 0; id = in.readShort())
      {
         byte scope = in.readByte();
         boolean owned = scope == ControlProtocol.CLIENT_SCOPE || scope == ControlProtocol.GROUP_SCOPE;
         short owner = owned ? in.readShort() : (short) -32767;
         PropertyValue value = PropertyValue.decode(in);
         PropertyStore store = null;

         switch (scope)
         {
            case ControlProtocol.GLOBAL_SCOPE:
               store = list;
               break;
            case ControlProtocol.CLIENT_SCOPE:
               if (owner == ClientList.DEFAULT_OWNER)
                  mgr.setDftClientProp(cset, id, from, value);
               else
                  store = list.get(owner);
               break;
            case ControlProtocol.GROUP_SCOPE:
               if (owner == ClientList.DEFAULT_OWNER)
                  mgr.setDftGroupProp(cset, id, from, value);
               else
                  store = list.getClientGroup(owner);
               break;
            default:
               throw new JinxProtocolException("Invalid property scope " + scope);
         }

         if (store != null)
            store.onSetProperty(cset, id, from, value);
      }

      cset.commit();
   }


   // ---------------- Group events ----------------

   protected void fireCreateGroup(ClientGroup grp)
   { fireGroup("fireCreateGroup", grp, null, ClientListener::onCreateGroup); }


   protected void fireDeleteGroup(ClientGroup grp)
   { fireGroup("fireDeleteGroup", grp, null, ClientListener::onDeleteGroup); }


   protected void fireRenameGroup(ClientGroup grp, String old)
   { fireGroup("fireRenameGroup", grp, old, ClientListener::onRenameGroup); }


   protected void fireJoinGroup(ClientInfo who, ClientGroup from, ClientGroup to)
   {
      ClientList list = getClientList();
      fire(list, "fireJoinGroup", new ClientEvent(list, who), ClientListener::onJoinGroup);
   }


   private void fireGroup(String method, ClientGroup grp, String old,
                          BiConsumer<ClientListener,ClientEvent> call)
   {
      ClientList list = getClientList();
      fire(list, method, new ClientEvent(list, grp, old), call);
   }


   /**
    * Calls each listener of the client list; one that throws is logged and the rest still run.
    */
   private void fire(ClientList list, String method, ClientEvent e,
                     BiConsumer<ClientListener,ClientEvent> call)
   {
      if (DebugFlags.CLIENTS.show())
         LogSupport.message(this, method, e.toString());

      for (ClientListener lst : list.getClientListeners())
      {
         try
         {
            call.accept(lst, e);
         } catch (Exception ex)
         {
            LogSupport.exception(this, method, ex, true);
         }
      }
   }
}
