/*
 * Declares read and write access to a property store of one scope: typed getters that fall back to
 * a default, setters that apply a change at once or add it to a PropertyChangeSet, and listener
 * registration for all properties or one name.
 */
package com.dormelio.jinx;

import java.beans.PropertyChangeListener;

public interface PropertyAccessAPI
{
   /**
    * Scope codes reported by getScope; PropertyStore's constructor throws for any other value.
    */
   public static final byte CLIENT_SCOPE = 0;
   public static final byte GLOBAL_SCOPE = 1;
   public static final byte GROUP_SCOPE = 2;

   /**
    * Return the scope of an attribute store.
    */
   public byte getScope();

   /**
    * In PropertyStore this is the raw stored value, or null if no property has that name.
    */
   public Object getProperty(String prop);

   /**
    * Typed overloads return dft when the name is absent; in PropertyStore a stored value of
    * another type throws ClassCastException.
    */
   public boolean getProperty(String prop, boolean dft);

   public byte getProperty(String prop, byte dft);

   public char getProperty(String prop, char dft);

   public short getProperty(String prop, short dft);

   public int getProperty(String prop, int dft);

   public long getProperty(String prop, long dft);

   public String getProperty(String prop, String dft);

   public void setProperty(String prop, PropertyValue value);

   public void setProperty(String prop, boolean value);

   public void setProperty(String prop, byte value);

   public void setProperty(String prop, int value);

   public void setProperty(String prop, long value);

   public void setProperty(String prop, short value);

   public void setProperty(String prop, char value);

   /**
    * These forms only add to the given change set, which the caller must commit; in PropertyStore
    * the plain forms commit themselves.
    */
   public void setProperty(PropertyChangeSet changeSet, String prop, PropertyValue value);

   public void setProperty(PropertyChangeSet changeSet, String prop, boolean value);

   public void setProperty(PropertyChangeSet changeSet, String prop, byte value);

   public void setProperty(PropertyChangeSet changeSet, String prop, int value);

   public void setProperty(PropertyChangeSet changeSet, String prop, long value);

   public void setProperty(PropertyChangeSet changeSet, String prop, short value);

   public void setProperty(PropertyChangeSet changeSet, String prop, char value);

   public void addPropertyChangeListener(PropertyChangeListener lst);

   public void addPropertyChangeListener(String prop, PropertyChangeListener lst);

   public void removePropertyChangeListener(PropertyChangeListener lst);

   public void removePropertyChangeListener(String prop, PropertyChangeListener lst);
}
