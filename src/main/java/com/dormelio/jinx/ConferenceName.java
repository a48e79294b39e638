package com.dormelio.jinx;

/**
 * The name of the conference a client asks to join.
 */
public class ConferenceName
{
   private final String name;

   public ConferenceName(String name)
   {
      this.name = name;
   }

   public String getName()
   { return name; }
}
