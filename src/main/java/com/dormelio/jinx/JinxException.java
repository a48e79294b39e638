package com.dormelio.jinx;

/**
 * Base of the library's checked exceptions.
 */
public class JinxException extends Exception
{
   public JinxException(String msg)
   {
      super(msg);
   }

   public JinxException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
