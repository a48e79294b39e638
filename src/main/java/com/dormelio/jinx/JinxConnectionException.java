package com.dormelio.jinx;

/**
 * A failure of a connection or of a listener told of its state.
 */
public class JinxConnectionException extends JinxException
{
   public JinxConnectionException(String msg)
   {
      super(msg);
   }
}
