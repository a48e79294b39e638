package com.dormelio.jinx;

/**
 * Joins a connection's channels for a protocol, sends on them and reports notable events.
 */
public interface ProtocolResponder
{
   public void join(Connection connection, String channel);
   public void leave(String channel);

   public Channel getChannel(String name);
   public Channel getChannel();
   public void sendDataOnChannel(String name, ChannelDataEvent data);

   public void addNotableEventListener(NotableEventListener l);
   public void removeNotableEventListener(NotableEventListener l);
}
