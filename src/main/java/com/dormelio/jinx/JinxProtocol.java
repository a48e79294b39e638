/*
 * Describes a protocol: its channels and properties, each also found by name, text forms of
 * commands and messages, and the responder that joins it to connections.
 */
package com.dormelio.jinx;

import java.io.DataInputStream;
import java.util.List;

public interface JinxProtocol
{
   public List<JinxProtocolChnl> getChannels();
   public JinxProtocolChnl getChannel(String name);
   
   public List<JinxProtocolProp> getProperties();
   public JinxProtocolProp getProperty(String name);
   
   public String commandToString(byte cmd);
   public String messageToString(byte cmd, DataInputStream str);
   
   public ProtocolResponder getResponder();
}
