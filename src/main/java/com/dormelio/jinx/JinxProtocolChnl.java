package com.dormelio.jinx;

/**
 * Definition of one protocol channel: its name and the priority its messages are sent with.
 */
public class JinxProtocolChnl
{
   private String name;
   private byte priority;

   public JinxProtocolChnl(String nm, byte pri)
   {
      name = nm;
      priority = pri;
   }

   public String getName()
   {
      return name;
   }

   public byte getPriority()
   {
      return priority;
   }

   public String toString()
   {
      return name + "(" + priority + ")";
   }
}
