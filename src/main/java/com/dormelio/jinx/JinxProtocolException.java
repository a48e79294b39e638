package com.dormelio.jinx;

/**
 * A message broke the protocol, such as segments that do not belong together.
 */
public class JinxProtocolException extends JinxException
{
   public JinxProtocolException(String msg)
   {
      super(msg);
   }
}
