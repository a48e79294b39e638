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

   public boolean equals(Object o)
   { return o instanceof ConferenceName && name.equals(((ConferenceName)o).name); }

   public int hashCode()
   { return name.hashCode(); }

   public String toString()
   { return name; }
}
