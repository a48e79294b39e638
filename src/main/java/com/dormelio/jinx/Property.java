/*
 * Holds one property's name, value, short id and optional access controller, where NullID marks a
 * local property. set approves a change through the property's own controller or the store's
 * default, then replaces the value and fires the event through the store.
 */
package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;

class Property implements Cloneable
{
   public static final short NullID = -1;

   private short id = NullID;
   private String name = null;
   private PropertyAccessController access = null;
   private PropertyValue value = null;

   Property(String name, PropertyValue value, short id)
   {
      this.name = name;
      this.value = value;
      this.id = id;
   }


   public Property(String name, PropertyValue value)
   {
      this(name,value,NullID);
   }


   public boolean set(PropertyStore store, short who, PropertyValue newValue)
   {
      PropertyValue old = value;
      PropertyAccessController effectiveAccess = access;
      // The event is built first because the controller judges the change from it; a null current
      // or new value would throw here.
      PropertyChangeEvent event =
            new PropertyChangeEvent(store,name,old.rawValue(),newValue.rawValue());

      if (effectiveAccess == null)
         effectiveAccess = store.getDefaultAccess();

      // With no controller on either the property or the store, every change is accepted.
      if (effectiveAccess != null && !effectiveAccess.propertyChangeAllowed(who,event))
         return false;
      else if (id > 0)
      {
         value = newValue;
         store.firePropertyChange(event);
      }
      else
      {
         value = newValue;
         store.firePropertyChange(event);
      }

      return true;
   }


   public boolean isShared()
      { return id != NullID; }


   public String getName()
   { return name; }


   public short getID()
   { return id; }


   public PropertyValue getValue()
   { return value; }


   public void setAccessController(PropertyAccessController ctl)
   { access = ctl; }


   public Object clone()
   {
      try
      {
         // Object.clone copies fields shallowly, so the clone shares the value and controller
         // objects with the original.
         return super.clone();
      }
      catch (Exception ex)
      {
         LogSupport.exception(this,"clone",ex,true);
         return null;
      }
   }
}
