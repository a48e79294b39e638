package com.dormelio.jinx;

/**
 * A channel could not be acquired or used.
 */
public class JinxChannelException extends JinxException
{
   public JinxChannelException(String msg)
   {
      super(msg);
   }

   public JinxChannelException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
