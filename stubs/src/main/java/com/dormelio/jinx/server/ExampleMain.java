/*
 * Example for the stand-in conference server (not part of this library): starts the stand-in and
 * joins two clients to it the way a host program does.
 */
package com.dormelio.jinx.server;

import com.dormelio.jinx.AttachableClient;
import com.dormelio.jinx.AuthResponse;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.jinx.PropertyValue;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.net.Endpoint;

import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server, attaches Ann and Bob, puts both in a group, prints what each client
 * list shows, has Ann change a shared property that Bob prints, has both join a protocol's
 * channel and Ann send Bob a line that he prints, hangs Ann up and shows Bob see her leave.
 */
public class ExampleMain
{
   /**
    * Joins the server on 127.0.0.1 as a host program does: a socket, the join line, the reply
    * parsed with AuthResponse, then a NetworkTransceiver connected with the address assigned, the
    * client attached to it, and the transceiver enabled.
    *
    * @throws IOException if the server refuses the join (the message gives its reply)
    */
   public static AttachableClient join(int port, String name) throws Exception
   {
      Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
      s.getOutputStream().write(("JOIN " + name + "\n").getBytes(StandardCharsets.UTF_8));

      String line = ConferenceServer.readLine(s.getInputStream());
      AuthResponse reply = new AuthResponse(line == null ? "" : line);

      if (!reply.isSuccess())
      {
         s.close();
         throw new IOException("Join refused: " + reply);
      }

      NetworkTransceiver tx = new NetworkTransceiver(null);
      tx.connect(new Endpoint(s), Short.parseShort(reply.getRawResponseMessage()), name,
                 ConferenceServer.SPEED, ConferenceServer.SPEED);

      // Attached before the transceiver is enabled, so the client hears everything sent to it.
      AttachableClient client = new AttachableClient();
      client.attach(tx);
      tx.enable();
      return client;
   }


   /** Waits up to 5 s for a condition. */
   static void await(BooleanSupplier cond) throws InterruptedException
   {
      long end = System.currentTimeMillis() + 5000;

      while (!cond.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
            throw new IllegalStateException("Timed out");
         Thread.sleep(10);
      }
   }


   /** Prints the visible members of a client list with their display names, and its groups. */
   static void show(String who, AttachableClient client)
   {
      ClientList list = client.getClientList();

      System.out.println(who + "'s client list, visible members: " + list.getVisibleSize());
      for (Iterator<ClientInfo> i = list.visibleIterator(); i.hasNext(); )
      {
         ClientInfo ci = i.next();
         ClientGroup g = list.getClientGroup(ci.getGroupID());

         System.out.println("  " + ci.getDisplayName() + " at address " + ci.getAddress()
                            + (g == null ? "" : ", in " + g.getName()) + (ci.isMe() ? " (me)" : ""));
      }
      for (Iterator<ClientGroup> i = list.groupIterator(); i.hasNext(); )
      {
         ClientGroup g = i.next();
         System.out.println("  group " + g.getGroupID() + ": " + g.getName());
      }
   }


   /** A protocol of one channel, on which the example's clients send lines of text. */
   static class ChatProtocol extends JinxProtocolAdapter
   {
      ChatProtocol()
      { defineChannel("chat", (byte) 2); }
   }


   /** Joins the chat protocol's channel for a client and hands what arrives on it to a listener. */
   static class Chat extends DefaultProtocolResponder
   {
      Chat(ChannelDataListener dl)
      {
         super(new ChatProtocol());
         setChannelDataListener(dl);
      }
   }


   /** The line of text a chat message carries. */
   static String text(ChannelDataEvent e)
   {
      try (DataInputStream in = e.read())
      {
         return in.readUTF();
      } catch (IOException ex)
      {
         return ex.toString();
      }
   }


   public static void main(String[] args) throws Exception
   {
      ConferenceServer server = new ConferenceServer();
      server.start();
      System.out.println("Stand-in conference server on 127.0.0.1:" + server.getPort());
      // A shared session-wide property; each client is sent its definition and value on joining.
      server.getClientList().declareSharedProperty("topic", ClientList.GLOBAL_SCOPE, new PropertyValue("none"));

      AttachableClient ann = join(server.getPort(), "Ann");
      AttachableClient bob = join(server.getPort(), "Bob");

      short room = server.createGroup("Room 1", false);
      server.joinGroup(room, ann.getAddress(), bob.getAddress());
      await(() -> ann.getClientList().getMyGroupID() == room
                  && bob.getClientList().getMyGroupID() == room
                  && ann.getClientList().get(bob.getAddress()).getGroupID() == room
                  && bob.getClientList().get(ann.getAddress()).getGroupID() == room);
      show("Ann", ann);
      show("Bob", bob);

      // Ann's change goes to the server, which relays it to everyone.
      CountDownLatch told = new CountDownLatch(1);
      PropertyChangeListener topic = e -> {
         System.out.println("Bob sees the topic change from " + e.getOldValue() + " to " + e.getNewValue());
         told.countDown();
      };
      bob.getClientList().addPropertyChangeListener("topic", ClientList.GLOBAL_SCOPE, topic);
      ann.getClientList().setProperty("topic", "budget");
      told.await(5, TimeUnit.SECONDS);
      bob.getClientList().removePropertyChangeListener("topic", ClientList.GLOBAL_SCOPE, topic);

      // Both join the chat protocol's channel; Ann sends Bob a line, which he prints.
      CountDownLatch heard = new CountDownLatch(1);
      Chat annChat = new Chat(e -> { });
      Chat bobChat = new Chat(e -> {
         ClientInfo from = bob.getClientList().get(e.getSourceAddress());
         System.out.println("Bob hears " + from.getDisplayName() + " on chat: " + text(e));
         heard.countDown();
      });
      annChat.join(ann, null);
      bobChat.join(bob, null);
      await(() -> annChat.getChannel().isActive() && bobChat.getChannel().isActive());
      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream out = buf.addPayload();
      out.writeUTF("Hello, Bob");
      out.close();
      annChat.sendDataOnChannel("chat", new ChannelDataEvent(ann, (byte) 1, bob.getAddress(), buf));
      heard.await(5, TimeUnit.SECONDS);
      annChat.leave(null);
      bobChat.leave(null);

      CountDownLatch left = new CountDownLatch(1);
      ClientListener watch = new ClientListener()
      {
         public void onAddClient(ClientEvent e)
         {
         }

         public void onRemoveClient(ClientEvent e)
         {
            System.out.println("Bob sees " + e.getName() + " leave");
            left.countDown();
         }
      };
      bob.getClientList().addClientListener(watch);

      ann.hangup();
      left.await(5, TimeUnit.SECONDS);
      show("Bob", bob);

      bob.getClientList().removeClientListener(watch);
      bob.hangup();
      server.stop();
   }
}
