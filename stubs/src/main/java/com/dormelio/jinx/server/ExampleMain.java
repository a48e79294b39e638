/*
 * Example for the stand-in conference server (not part of this library): starts the stand-in and
 * joins two clients to it the way a host program does.
 */
package com.dormelio.jinx.server;

import com.dormelio.jinx.AttachableClient;
import com.dormelio.jinx.AuthResponse;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.net.Endpoint;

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
 * list shows, hangs Ann up and shows Bob see her leave.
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


   public static void main(String[] args) throws Exception
   {
      ConferenceServer server = new ConferenceServer();
      server.start();
      System.out.println("Stand-in conference server on 127.0.0.1:" + server.getPort());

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
