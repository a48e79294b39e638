/*
 * Stand-in for the conference server, which is not part of this library: a plain server built
 * from the library's own classes, so that clients, the example and the tests have something to
 * join over loopback.
 */
package com.dormelio.jinx.server;

import com.dormelio.jinx.AuthResponse;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientManager;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.NetworkConnector;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.net.Endpoint;
import com.dormelio.util.log.LogSupport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A one-conference server on 127.0.0.1. Each connection sends one join line, {@code JOIN <name>}
 * (the name is the rest of the line; one starting with a space is an invisible member), and gets
 * one AuthResponse line back: {@code 200 <address>} with the address assigned, or an error code
 * (401 syntax or missing name, 402 name already present). After that the socket carries the
 * transceiver frames: the server runs a NetworkTransceiver (address 0) and a NetworkConnector
 * for each member.
 * <p>
 * The server is itself a Connection of address 0 whose ClientList holds every member, the server
 * included as the invisible member {@link #NAME}. Members start in group 0 (the session itself);
 * groups made with {@link #createGroup} are announced to every member. A newcomer is sent the
 * groups and members present, and every member hears ADD_MEMBER and REMOVE_MEMBER as members come
 * and go; a member whose transceiver disconnects is dropped.
 * <p>
 * A member's REQUEST_CHANNEL is answered with DEFINE_CHANNEL (the same name gets the same id for
 * everyone); data on a channel is relayed only to the members holding it, until they send
 * RELEASE_CHANNEL.
 * <p>
 * Shared properties are declared on the server's ClientList ({@link #getClientList}) by the host.
 * A newcomer is sent their definitions and the values that differ from the defaults; a member's
 * SET_PROPERTIES change set is applied subject to each property's access controller, and what is
 * accepted is relayed to everyone.
 * <p>
 * The port comes from the system property {@code jinx.server.port}; 0 (the default) takes any
 * free port.
 */
public class ConferenceServer extends Connection
{
   /** The server's own member name: invisible, since it starts with a space. */
   public static final String NAME = " server";

   /** Transmit and receive speed of each member's transceiver, in bits per second. */
   public static final int SPEED = 1000000;

   /** Milliseconds a new connection has to send its join line. */
   private static final int JOIN_TIMEOUT = 10000;

   /** One member's transport. */
   private static class Member
   {
      final short address;
      final NetworkTransceiver tx;
      final NetworkConnector connector;

      Member(short address, NetworkTransceiver tx, NetworkConnector connector)
      {
         this.address = address;
         this.tx = tx;
         this.connector = connector;
      }
   }

   /** The client list, made here so the server can reach its manager. */
   private static class ServerList extends ClientList
   {
      ServerList(Connection c)
      { super(c); }

      ClientManager manager()
      { return getManager(); }
   }

   private final ServerList list = new ServerList(this);
   private final ClientManager mgr = list.manager();
   /** Members by address, in joining order. */
   private final LinkedHashMap<Short,Member> members = new LinkedHashMap<Short,Member>();
   private short nextAddress = 1;
   private short nextGroup = 1;
   /** Channel ids by name: a name keeps the id it was first given. */
   private final HashMap<String,Byte> channelIds = new HashMap<String,Byte>();
   /** The addresses of the members holding each channel, by id. */
   private final HashMap<Byte,HashSet<Short>> holders = new HashMap<Byte,HashSet<Short>>();
   private ServerSocket listener;


   /** A server of address 0, holding itself as its only (invisible) member until started. */
   public ConferenceServer()
   {
      setAddress((short) 0);
      mgr.clientAdd(NAME, null, (short) 0, (short) 0);
   }


   @Override
   public ClientList getClientList()
   { return list; }


   /**
    * Listens on 127.0.0.1, on the port of the setting {@code jinx.server.port} (0: any free port),
    * and accepts connections on a daemon thread until {@link #stop}.
    */
   public synchronized void start() throws IOException
   {
      listener = new ServerSocket(Integer.getInteger("jinx.server.port", 0), 50,
                                  InetAddress.getLoopbackAddress());
      Thread t = new Thread(this::acceptLoop, "ConferenceServer-accept");
      t.setDaemon(true);
      t.start();
   }


   /** The port listened on. */
   public int getPort()
   { return listener.getLocalPort(); }


   /** Stops listening and disconnects every member. */
   public void stop()
   {
      ArrayList<Member> all;

      synchronized (this)
      {
         try
         {
            listener.close();
         } catch (IOException ex)
         {
            LogSupport.exception(this, "stop", ex, false);
         }
         all = new ArrayList<Member>(members.values());
      }

      // Outside the lock: each disconnect reports back through connectionStatusChanged.
      for (Member m : all)
         m.tx.disconnect((byte) 1);
   }


   private void acceptLoop()
   {
      try
      {
         while (true)
         {
            Socket s = listener.accept();
            Thread t = new Thread(() -> join(s), "ConferenceServer-join");
            t.setDaemon(true);
            t.start();
         }
      } catch (IOException ex)
      {
         // The listener was closed by stop().
      }
   }


   /**
    * Reads one line of UTF-8 text ended by a newline (a carriage return before it is dropped)
    * a byte at a time, so nothing after the line is taken from the stream.
    *
    * @return the line, or null at the end of the stream
    */
   public static String readLine(InputStream in) throws IOException
   {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int c;

      while ((c = in.read()) != '\n')
      {
         if (c < 0)
            return null;
         buf.write(c);
      }

      String line = buf.toString(StandardCharsets.UTF_8);
      return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
   }


   /** Answers the join line of a new connection and, if it is accepted, makes it a member. */
   private void join(Socket s)
   {
      try
      {
         s.setSoTimeout(JOIN_TIMEOUT);
         String line = readLine(s.getInputStream());
         OutputStream out = s.getOutputStream();

         synchronized (this)
         {
            String name = (line != null && line.startsWith("JOIN ")) ? line.substring(5) : null;
            AuthResponse reply;

            if (name == null)
               reply = new AuthResponse(AuthResponse.SYNTAX_ERROR, "Expected JOIN <name>");
            else if (name.isBlank())
               reply = new AuthResponse(AuthResponse.SYNTAX_ERROR, "Missing name");
            else if (list.get(name) != null)
               reply = new AuthResponse(AuthResponse.ALREADY_JOINED, name + " is already present");
            else
               reply = new AuthResponse(AuthResponse.OK, Short.toString(nextAddress++));

            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            if (reply.isSuccess())
               addMember(s, name, Short.parseShort(reply.getRawResponseMessage()));
            else
               s.close();
         }
      } catch (Exception ex)
      {
         LogSupport.exception(this, "join", ex, true);
         try
         {
            s.close();
         } catch (IOException ex2)
         {
            // closing anyway
         }
      }
   }


   /**
    * Starts the member's transport, enters it in the list (which derives a unique display name),
    * sends it the shared property definitions, the groups and the members present, announces it
    * to everyone, then sends it the shared values that differ from the defaults.
    */
   private void addMember(Socket s, String name, short addr) throws Exception
   {
      NetworkTransceiver tx = new NetworkTransceiver(null);
      NetworkConnector nc = new NetworkConnector();

      nc.setTransceiver(tx);
      nc.addConnectionListener(this);
      nc.addMessageListener((byte) 0, this);
      tx.connect(new Endpoint(s), (short) 0, name, SPEED, SPEED);
      tx.enable();
      members.put(addr, new Member(addr, tx, nc));

      mgr.clientAdd(name, null, addr, (short) 0);
      // Definitions first, so the members and groups that follow get the defaults on arrival.
      mgr.clientSendPropertyDefs(addr);

      ArrayList<ClientGroup> groups = new ArrayList<ClientGroup>();
      for (Iterator<ClientGroup> i = list.groupIterator(); i.hasNext(); )
         groups.add(i.next());

      if (!groups.isEmpty())
      {
         ProtocolBuffer buf = ProtocolBuffer.getInstance();
         DataOutputStream str = buf.addPayload();
         str.writeShort(groups.size());
         for (ClientGroup g : groups)
            writeGroup(str, g);
         str.close();
         sendControl(ControlProtocol.CREATE_GROUP, addr, buf);
      }

      ArrayList<ClientInfo> others = new ArrayList<ClientInfo>();
      for (ClientInfo ci : list)
         if (ci.getAddress() != addr)
            others.add(ci);
      sendControl(ControlProtocol.ADD_MEMBER, addr, memberList(others));

      ArrayList<ClientInfo> self = new ArrayList<ClientInfo>();
      self.add(list.get(addr));
      sendControl(ControlProtocol.ADD_MEMBER, (short) -2, memberList(self));
      mgr.clientSendProperties(addr);
   }


   /** An ADD_MEMBER payload: an int count, then name, display name, address and group of each. */
   private static ProtocolBuffer memberList(ArrayList<ClientInfo> who) throws IOException
   {
      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream str = buf.addPayload();

      str.writeInt(who.size());
      for (ClientInfo ci : who)
      {
         str.writeUTF(ci.getName());
         str.writeUTF(ci.getDisplayName());
         str.writeShort(ci.getAddress());
         str.writeShort(ci.getGroupID());
      }
      str.close();
      return buf;
   }


   private static void writeGroup(DataOutputStream str, ClientGroup g) throws IOException
   {
      str.writeShort(g.getGroupID());
      str.writeUTF(g.getName());
      str.writeBoolean(g.isTransient());
   }


   /** Drops a member: out of the list, and REMOVE_MEMBER to everyone left. */
   private synchronized void dropMember(Member m)
   {
      if (members.remove(m.address) == null)
         return;

      mgr.clientRemove(m.address);
      for (HashSet<Short> h : holders.values())
         h.remove(m.address);

      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      try
      {
         DataOutputStream str = buf.addPayload();
         str.writeShort(m.address);
         str.close();
      } catch (IOException ex)
      {
         LogSupport.exception(this, "dropMember", ex, true);
         buf.dispose();
         return;
      }
      sendControl(ControlProtocol.REMOVE_MEMBER, (short) -2, buf);
   }


   // ---------------- Groups ----------------

   /**
    * Creates a group and announces it (CREATE_GROUP) to every member.
    *
    * @return the group's id
    * @throws IllegalArgumentException if a group of that name exists
    */
   public synchronized short createGroup(String name, boolean isTransient) throws IOException
   {
      short id = nextGroup;

      mgr.groupCreate(id, name, isTransient);
      nextGroup++;

      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream str = buf.addPayload();
      str.writeShort(1);
      writeGroup(str, list.getClientGroup(id));
      str.close();
      sendControl(ControlProtocol.CREATE_GROUP, (short) -2, buf);
      return id;
   }


   /** Moves members into a group and tells everyone (JOIN_GROUP). */
   public synchronized void joinGroup(short id, short... addrs) throws IOException
   {
      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream str = buf.addPayload();

      str.writeShort(id);
      str.writeShort(addrs.length);
      for (short a : addrs)
      {
         mgr.groupJoin(id, a);
         str.writeShort(a);
      }
      str.close();
      sendControl(ControlProtocol.JOIN_GROUP, (short) -2, buf);
   }


   /**
    * Renames a group and tells everyone (RENAME_GROUP).
    *
    * @throws IllegalArgumentException if another group has that name, or no group that id
    */
   public synchronized void renameGroup(short id, String name) throws IOException
   {
      mgr.groupRename(id, name);

      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream str = buf.addPayload();
      str.writeShort(id);
      str.writeUTF(name);
      str.close();
      sendControl(ControlProtocol.RENAME_GROUP, (short) -2, buf);
   }


   /** Deletes a group, its members going back to group 0, and tells everyone (DELETE_GROUP). */
   public synchronized void deleteGroup(short id) throws IOException
   {
      mgr.groupDelete(id);

      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream str = buf.addPayload();
      str.writeShort(1);
      str.writeShort(id);
      str.close();
      sendControl(ControlProtocol.DELETE_GROUP, (short) -2, buf);
   }


   // ---------------- Transport ----------------

   /**
    * Sends a message to its member, or a copy to every member for address -2. A message for an
    * address no member has is dropped.
    */
   @Override
   protected synchronized void sendMessage(MessageEvent msg)
   {
      short to = msg.getDestinationAddress();

      if (to == -2)
      {
         for (Member m : members.values())
            m.connector.onMessage((MessageEvent) msg.clone());
         msg.dispose();
      } else
      {
         Member m = members.get(to);

         if (m != null)
            m.connector.onMessage(msg);
         else
            msg.dispose();
      }
   }


   /**
    * A message from a member; the connector disposes it on return. Data on a channel is relayed;
    * control commands go to onClientControl, under the server's lock.
    */
   @Override
   public void onMessage(MessageEvent msg)
   {
      if (msg.getChannel() != 0)
      {
         relay(msg);
         return;
      }

      DataInputStream in = msg.read();
      try
      {
         synchronized (this)
         {
            onClientControl(msg.getCommand(), msg.getSourceAddress(), in);
         }
      } catch (Exception ex)
      {
         LogSupport.exception(this, "onMessage", ex, true);
      } finally
      {
         try
         {
            in.close();
         } catch (IOException ex)
         {
            LogSupport.exception(this, "onMessage", ex, true);
         }
      }
   }


   /**
    * Handles one control command sent by the member at from. Membership is the server's own
    * doing, so no member command is taken here.
    */
   protected void onClientControl(byte cmd, short from, DataInputStream in) throws Exception
   {
      switch (cmd)
      {
         case ControlProtocol.REQUEST_CHANNEL:
            grantChannel(from, in.readUTF());
            break;

         case ControlProtocol.RELEASE_CHANNEL:
            leaveChannel(from, in.readByte());
            break;

         case ControlProtocol.SET_PROPERTIES:
            // Applied subject to each property's access controller; accepted changes are relayed.
            onSetProperties(from, in);
            break;

         default:
            LogSupport.error(this, "onClientControl", "Unhandled control command " + cmd + " from " + from);
      }
   }


   // ---------------- Channels ----------------

   /**
    * Gives the member at addr the named channel, a new name taking the next id, listens for its
    * data on that id and answers DEFINE_CHANNEL.
    */
   private void grantChannel(short addr, String name) throws Exception
   {
      Member m = members.get(addr);
      if (m == null)
         return;

      Byte id = channelIds.get(name);
      if (id == null)
      {
         id = (byte) (channelIds.size() + 1);
         channelIds.put(name, id);
         holders.put(id, new HashSet<Short>());
      }
      holders.get(id).add(addr);
      m.connector.addMessageListener(id, this);

      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream str = buf.addPayload();
      str.writeUTF(name);
      str.writeByte(id);
      str.close();
      sendControl(ControlProtocol.DEFINE_CHANNEL, addr, buf);
   }


   /** The member at addr gives the channel back: its data on it is no longer relayed. */
   private void leaveChannel(short addr, byte id)
   {
      HashSet<Short> h = holders.get(id);
      Member m = members.get(addr);

      if (h != null && h.remove(addr) && m != null)
         m.connector.removeMessageListener(id, this);
   }


   /**
    * Sends a copy of a member's channel data, sender and destination kept, to the members holding
    * the channel: the one addressed, or every holder but the sender for -2.
    */
   private synchronized void relay(MessageEvent msg)
   {
      HashSet<Short> h = holders.get(msg.getChannel());
      short to = msg.getDestinationAddress();

      if (h == null)
         return;
      for (short addr : h)
         if (addr != msg.getSourceAddress() && (to == -2 || to == addr))
            members.get(addr).connector.onMessage((MessageEvent) msg.clone());
   }


   /** The server asks for no transmit reports, so any that come back are only logged. */
   @Override
   public void onTransmitStatus(TransmitStatusEvent e)
   {
      LogSupport.message(this, "onTransmitStatus", "Transmit status " + e);
   }


   /** A member whose transceiver disconnects is dropped. */
   @Override
   public void connectionStatusChanged(ConnectionEvent e)
   {
      if (e.getAction() != 3)
         return;

      Member gone = null;
      synchronized (this)
      {
         for (Member m : members.values())
            if (m.tx == e.getTransceiver())
               gone = m;
      }
      if (gone != null)
         dropMember(gone);
   }


   /** The server defines channels for its members; it acquires none itself. */
   @Override
   public void activateChannel(Channel ch)
   {
      LogSupport.error(this, "activateChannel", "The server does not acquire channels: " + ch);
   }


   @Override
   public void deactivateChannel(Channel ch)
   {
      LogSupport.error(this, "deactivateChannel", "The server does not acquire channels: " + ch);
   }
}
