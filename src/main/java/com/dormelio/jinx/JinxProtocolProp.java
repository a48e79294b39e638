/*
 * Holds one protocol property's name, scope byte, non-null default value and optional access
 * controller, with no setters.
 */
package com.dormelio.jinx;

public class JinxProtocolProp
{
   private String name;
   private byte scope;
   private PropertyValue dftValue;
   private PropertyAccessController access;
   
   public JinxProtocolProp(String nm, byte scp, PropertyValue value)
   {
      this(nm, scp, value, null);
   }
   
   public JinxProtocolProp(String nm, byte scp, PropertyValue value,
         PropertyAccessController acc)
   {
      // Rejecting null here means getValueClass always has an object to ask.
      if (value == null)
         throw new IllegalArgumentException("JinxProtocol properties "
               + "may not have null default values.");
      
      name = nm;
      scope = scp;
      dftValue = value;
      access = acc;
   }
   
   public String getName()
   {
      return name;
   }
   
   public byte getScope()
   {
      return scope;
   }
   
   public PropertyValue getDefaultValue()
   {
      return dftValue;
   }
   
   public Class<?> getValueClass()
   {
      // Gives the class of the PropertyValue object itself, not of the value it wraps.
      return dftValue.getClass();
   }
   
   public PropertyAccessController getAccess()
   {
      return access;
   }
}
