/*
 * Keeps the properties of one scope and owner, looked up by name and, for shared ones, also by id.
 * Writers build copies of the two maps under propertyLock and publish them by replacing the
 * references, while readers use whichever maps are current without locking. Shared properties are
 * declared only on the server, which broadcasts each definition; defineSharedProperty installs a
 * definition by id, onSetProperty applies a change addressed by id, and outgoing shared changes
 * are encoded into a PropertyChangeSet. Listener events fire after the lock is released, and the
 * resetting flag makes these paths do nothing while resetProperties empties the store.
 */
package com.dormelio.jinx;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PropertyStore implements PropertyAccessAPI
{
   /**
    * Consulted by Property.set for any property without its own controller; null lets every change
    * through.
    */
   protected PropertyAccessController defaultAccess = null;
   private Connection connection;
   /**
    * Owner address encoded with each shared change; -32767 for a global store unless it is the
    * template owner.
    */
   private short address;
   private byte scope;
   private CPropertyChangeSupport changeSupport;
   /**
    * Suffix added to logged method names, such as "client[5]", "group[Template]", or "" for global
    * scope.
    */
   protected String dbWhich;
   /**
    * Next id handed out by declareSharedProperty, starting at 1; as a short it wraps to -32768
    * after 32767.
    */
   private short propertyID = 1;
   /**
    * Set while resetProperties drains the store; declare, define, set and onSetProperty then
    * return without effect.
    */
   private volatile boolean resetting = false;

   /**
    * Serializes the writers that replace byName and byID; reads use the current references without
    * it.
    */
   private Object propertyLock = new Object();
   /**
    * byName holds every property, byID only those with an id, so local properties are reachable by
    * name only.
    */
   private HashMap<String,Property> byName = new HashMap();
   private HashMap<Short,Property> byID = new HashMap();


   /**
    * Global-scope store: owner -32767 and an empty log suffix.
    */
   public PropertyStore(Connection connection)
   {
      this.connection = connection;
      address = -32767;
      scope = GLOBAL_SCOPE;
      dbWhich = "";
      changeSupport = new CPropertyChangeSupport(this);
   }


   /**
    * E.g. GROUP_SCOPE with address 5 gives dbWhich "group[5]"; GLOBAL_SCOPE with 7 stores -32767
    * and ""; CLIENT_SCOPE with -3 throws.
    */
   public PropertyStore(Connection connection, byte scope, short address)
   {
      String addrDesc = "";

      this.connection = connection;
      this.address = address;
      this.scope = scope;
      changeSupport = new CPropertyChangeSupport(this);

      // DEFAULT_OWNER is tested first, so it marks a template even for global scope. Otherwise
      // global scope forces -32767, and any other negative address is rejected.
      if (address == DefaultPropertyStore.DEFAULT_OWNER)
         addrDesc = "[Template]";
      else if (scope == GLOBAL_SCOPE)
         this.address = -32767;
      else if (address >= 0)
         addrDesc = "[" + address + "]";
      else
         throw new IllegalArgumentException("Invalid address argument " + address + " for scope " + scope);

      // An unknown scope throws here even when the address check passed, such as the template
      // address with scope 9.
      switch (scope)
      {
         case CLIENT_SCOPE:
            dbWhich = "client" + addrDesc;
            break;
         case GROUP_SCOPE:
            dbWhich = "group" + addrDesc;
            break;
         case GLOBAL_SCOPE:
            dbWhich = "";
            break;
         default:
            throw new IllegalArgumentException("Invalid property store scope - " + scope);
      }
   }


   public byte getScope()
      { return scope; }


   /**
    * Address 0 marks the server; only there may shared properties be declared, and only there are
    * received changes passed on.
    */
   protected boolean isOnServer()
   { return connection.getAddress() == 0x0000; }


   protected boolean contains(String name)
   { return byName.containsKey(name); }


   protected boolean isShared(String name)
   {
      Property prop = byName.get(name);

      if (prop != null)
         return prop.isShared();
      else
         return false;
   }


   protected short getPropertyStoreOwner()
   { return address; }


   /**
    * A duplicate name throws even during a reset; otherwise a reset makes this return -1 without
    * consuming an id.
    */
   protected short declareSharedProperty(String prop, PropertyValue value)
   {
      if (!isOnServer())
         throw new IllegalStateException(
               "declareSharedProperty may only be called from " +
               "the server.");

      if (contains(prop))
         throw new IllegalArgumentException(
               "Property " + prop + " is already defined.");
      else if (resetting)
         return -1;

      // Post-increment: the first declaration gets id 1 and leaves 2 for the next.
      short id = propertyID++;

      if (DebugFlags.PROPERTIES.show())
         LogSupport.message(this,"declareSharedProperty" + dbWhich,
                            "Declared " + prop + "(" + id + ")=" + value);

      // Local listeners get the null-to-value event before the definition is sent; if resetting
      // was set meanwhile, nothing is defined locally but the definition is still sent.
      defineSharedProperty(prop,id,value);

      // Announce declaration to everyone

      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      // The definition travels in its own buffer, separately from any change set.
      DataOutputStream str = buf.addPayload();
      connection.encodePropertyDef(str,prop,id,scope,value);
      connection.sendPropertyDef(str,buf,(short)-2);

      return id;
   }


   /**
    * Installs the property under both name and id, replacing any entry with either key, and fires
    * a null-to-value event even when an existing value was replaced.
    */
   protected void defineSharedProperty(String prop, short id, PropertyValue value)
   {
      if (resetting)
         return;

      Property p = new Property(prop,value,id);

      Debug.lockEnter(this,"defineSharedProperty","propertyLock",propertyLock);
      synchronized (propertyLock)
      {
         // Copy-on-write: the old maps are never modified, so readers still holding them are
         // unaffected.
         HashMap<String,Property> byNameCopy = new HashMap(byName);
         HashMap<Short,Property> byIDCopy = new HashMap(byID);

         byNameCopy.put(prop,p);
         byIDCopy.put(ShortList.get(id),p);

         this.byName = byNameCopy;
         this.byID = byIDCopy;
      }
      Debug.lockLeave(this,"defineSharedProperty","propertyLock",propertyLock);

      if (DebugFlags.PROPERTIES.show())
         LogSupport.message(this,"defineSharedProperty" + dbWhich,
                            "Defining property " + prop + "(" + id + ")=" + value);

      firePropertyChange(prop,null,value.rawValue());
   }


   /**
    * Deletes only local properties: absent names return quietly and shared ones throw. Only byName
    * is copied because local properties have no byID entry.
    */
   public void deleteProperty(String prop)
   {
      Object value = null;

      if (!contains(prop))
         return;
      else if (isShared(prop))
         throw new IllegalStateException(
               "Shared properties cannot currently be deleted.");

      Debug.lockEnter(this,"deleteProperty","propertyLock",propertyLock);
      synchronized (propertyLock)
      {
         HashMap<String,Property> byNameCopy = new HashMap(byName);
         // Rechecked under the lock; if another thread deleted it first, p is null and no event
         // fires.
         Property p = byNameCopy.remove(prop);

         if (p != null)
         {
            this.byName = byNameCopy;
            value = p.getValue().rawValue();
         }
      }
      Debug.lockLeave(this,"deleteProperty","propertyLock",propertyLock);

      // Listener exceptions are logged, not rethrown, so the deletion stands even when a listener
      // fails.
      if (value != null)
      {
         try
         {
            firePropertyChange(prop,value,null);
         }
         catch (Exception ex)
         {
            LogSupport.exception(this,"deleteProperty",ex,true);
         }
      }
   }


   protected void setAccessController(String prop, PropertyAccessController ctl)
   {
      Property p = byName.get(prop);

      if (p != null)
         p.setAccessController(ctl);
   }


   /**
    * Package access for Property.set, which falls back to this when a property has no controller.
    */
   PropertyAccessController getDefaultAccess()
   { return defaultAccess; }


   public Object getProperty(String prop)
   {
      // Lock-free lookup in the current byName map.
      Property p = byName.get(prop);

      if (p == null)
         return null;
      else
         return p.getValue().rawValue();
   }


   public boolean getProperty(String prop, boolean dft)
   {
      // Each typed getter casts the raw value, so a value of another type throws
      // ClassCastException instead of returning dft.
      Boolean value = (Boolean)getProperty(prop);

      if (value == null)
         return dft;
      else
         return value.booleanValue();
   }


   public byte getProperty(String prop, byte dft)
   {
      Byte value = (Byte)getProperty(prop);

      if (value == null)
         return dft;
      else
         return value.byteValue();
   }


   public char getProperty(String prop, char dft)
   {
      Character value = (Character)getProperty(prop);

      if (value == null)
         return dft;
      else
         return value.charValue();
   }


   public short getProperty(String prop, short dft)
   {
      Short value = (Short)getProperty(prop);

      if (value == null)
         return dft;
      else
         return value.shortValue();
   }


   public int getProperty(String prop, int dft)
   {
      Integer value = (Integer)getProperty(prop);

      if (value == null)
         return dft;
      else
         return value.intValue();
   }


   public long getProperty(String prop, long dft)
   {
      Long value = (Long)getProperty(prop);

      if (value == null)
         return dft;
      else
         return value.longValue();
   }


   public String getProperty(String prop, String dft)
   {
      String value = (String)getProperty(prop);

      if (value == null)
         return dft;
      else
         return value;
   }


   /**
    * Applies a change received for a shared id, checked with from as the sender. Unknown ids are
    * only logged; changeSet is used only on the server.
    */
   protected void onSetProperty(PropertyChangeSet changeSet, short id,
                                short from, PropertyValue value)
   {
      if (resetting)
         return;

      Short key = ShortList.get(id);
      Property p = byID.get(key);

      if (p != null)
      {
         if (DebugFlags.PROPERTIES.show())
            LogSupport.message(this,"onSetProperty" + dbWhich,
                               "Received " + p.getName() + "(" + id + ")=" + value);
         // Only an accepted change is passed on, so a refused one stops here; clients never
         // re-encode, so received changes are not echoed.
         boolean modified = p.set(this,from,value);
         if (modified && isOnServer())
         {
            changeSet.encodeProperty(scope,address,id,value);
         }
      }
      else if (DebugFlags.PROPERTIES.show())
         LogSupport.message(this,"onSetProperty" + dbWhich,
                            "Shared property " + id + " not found.");
   }


   public void setProperty(String prop, PropertyValue value)
   {
      // The set is committed straight away; commit sends only if something was encoded, so a local
      // change sends nothing.
      PropertyChangeSet changeSet = connection.getPropertyChangeSet();
      setProperty(changeSet,prop,value);
      changeSet.commit();
   }


   public void setProperty(PropertyChangeSet changeSet, String prop,
                           PropertyValue value)
   {
      // Changes made during a reset are dropped without notice.
      if (resetting)
         return;

      Property p = byName.get(prop);

      // The lookup is repeated under the lock so that concurrent first sets create only one
      // property. New properties are local (NullID), and each fires a null-to-value event; a set
      // that lost the race to create it is applied as a change.
      if (p == null)
      {
         Property made = null;

         synchronized (propertyLock)
         {
            p = byName.get(prop);

            if (p == null)
            {
               HashMap<String,Property> copy = new HashMap(byName);
               p = made = new Property(prop,value);
               copy.put(prop,p);
               byName = copy;
            }
         }

         // The event fires after the lock is released, so listeners never run while propertyLock
         // is held here.
         if (p == made)
            firePropertyChange(prop,null,value.rawValue());
         else
            p.set(this,connection.getAddress(),value);
      }
      else if (p.isShared())
      {
         // An equal value causes no traffic, and an unshareable one throws. The server applies the
         // value with 0 as the sender and encodes it if the controller allowed it. A client only
         // encodes the request and leaves its local value unchanged. A local property is checked
         // with this connection's address as the sender.
         if (value.rawValue().equals(p.getValue().rawValue()))
            return;
         else if (!value.isShareable())
            throw new IllegalArgumentException(
                  "Unshareable property value " +
                  value.rawValue().getClass().getName());

         if (isOnServer())
         {
            if (p.set(this,(short)0,value))
               changeSet.encodeProperty(scope,address,p.getID(),value);
         }
         else
            changeSet.encodeProperty(scope,address,p.getID(),value);
      }
      else
         p.set(this,connection.getAddress(),value);
   }


   /**
    * Each primitive overload boxes the value into a PropertyValue and delegates; the forms without
    * a change set commit at once.
    */
   public void setProperty(String prop, boolean value)
   { setProperty(prop,new PropertyValue(Boolean.valueOf(value))); }

   public void setProperty(PropertyChangeSet changeSet, String prop,
                           boolean value)
   { setProperty(changeSet,prop,new PropertyValue(Boolean.valueOf(value))); }

   public void setProperty(String prop, byte value)
   { setProperty(prop,new PropertyValue(Byte.valueOf(value))); }

   public void setProperty(PropertyChangeSet changeSet, String prop,
                           byte value)
   { setProperty(changeSet,prop,new PropertyValue(Byte.valueOf(value))); }

   public void setProperty(String prop, int value)
   { setProperty(prop,new PropertyValue(Integer.valueOf(value))); }

   public void setProperty(PropertyChangeSet changeSet, String prop,
                           int value)
   { setProperty(changeSet,prop,new PropertyValue(Integer.valueOf(value))); }

   public void setProperty(String prop, long value)
   { setProperty(prop,new PropertyValue(Long.valueOf(value))); }

   public void setProperty(PropertyChangeSet changeSet, String prop,
                           long value)
   { setProperty(changeSet,prop,new PropertyValue(Long.valueOf(value))); }

   public void setProperty(String prop, short value)
   { setProperty(prop,new PropertyValue(Short.valueOf(value))); }

   public void setProperty(PropertyChangeSet changeSet, String prop,
                           short value)
   { setProperty(changeSet,prop,new PropertyValue(Short.valueOf(value))); }

   public void setProperty(String prop, char value)
   { setProperty(prop,new PropertyValue(Character.valueOf(value))); }

   public void setProperty(PropertyChangeSet changeSet, String prop,
                           char value)
   { setProperty(changeSet,prop,new PropertyValue(Character.valueOf(value))); }

   /**
    * The String forms are not declared in PropertyAccessAPI, so they are reachable only through a
    * PropertyStore reference.
    */
   public void setProperty(String prop, String value)
   { setProperty(prop,new PropertyValue(value)); }

   public void setProperty(PropertyChangeSet changeSet, String prop,
                           String value)
   { setProperty(changeSet,prop,new PropertyValue(value)); }


   protected Connection getConnection()
   { return connection; }


   /**
    * Writes a definition for each shared property and returns the count. It iterates whichever
    * byName map is current; writers replace that map rather than change it.
    */
   protected int encodePropertyDefs(DataOutputStream str)
   {
      int count = 0;

      for (Property p : byName.values())
      {
         if (p.isShared())
         {
            connection.encodePropertyDef(str,p.getName(),p.getID(),scope,
                                         p.getValue());
            ++count;
         }
      }

      return count;
   }


   /**
    * Encodes each shared property's current value as a change from this owner and returns how many
    * were written.
    */
   protected int encodeProperties(DataOutputStream str)
   {
      int count = 0;

      for (Property p : byName.values())
      {
         if (p.isShared())
         {
            connection.encodeProperty(str,scope,address,p.getID(),p.getValue());
            ++count;
         }
      }

      return count;
   }


   /**
    * Writes only shared values that differ from dft's value for the same name; e.g. "x"=5 in both
    * is skipped, while "x"=6 here is written.
    */
   protected int encodeProperties(DataOutputStream str, DefaultPropertyStore dft)
   {
      int count = 0;

      for (Property p : byName.values())
         if (p.isShared() && !p.getValue().rawValue().equals(dft.getProperty(p.getName())))
         {
            connection.encodeProperty(str,scope,address,p.getID(),p.getValue());
            ++count;
         }

      return count;
   }


   public void copy(PropertyStore to)
   { copy(to,null); }


   /**
    * Copies only shared properties and replaces to's maps wholesale, so to's local properties
    * vanish without events. With access given, each clone's controller is looked up by name, and a
    * missing name gives null.
    */
   protected void copy(PropertyStore to, Map<String,PropertyAccessController> access)
   {
      HashMap<Short,Property> idCopy = new HashMap();
      HashMap<String,Property> nameCopy = new HashMap();

      // The two locks are taken one after the other, never nested.
      synchronized (this.propertyLock)
      {
         for (Property p : this.byName.values())
         {
            if (p.isShared())
            {
               // Property.clone is shallow, so both stores hold separate Property objects whose
               // values are the same objects.
               Property clone = (Property)p.clone();
               Short id = ShortList.get(p.getID());

               if (access != null)
                  clone.setAccessController(access.get(clone.getName()));

               nameCopy.put(p.getName(),clone);
               idCopy.put(id,clone);
            }
         }
      }

      synchronized (to.propertyLock)
      {
         to.byName = nameCopy;
         to.byID = idCopy;
      }

      // Walks this store's current names; names not in nameCopy, such as local ones or later
      // additions, fire nothing.
      for (String k : this.byName.keySet())
      {
         Property p = nameCopy.get(k);
         if (p != null)
            to.firePropertyChange(k,null,p.getValue().rawValue());
      }
   }


   /**
    * Removes one property per pass under the lock, from copies that are then published, and fires
    * its value-to-null event outside the lock, ignoring listener exceptions. Ends when byName is
    * empty. Changes that arrive meanwhile are ignored.
    */
   protected void resetProperties()
   {
      Property p = null;
      Iterator<Property> i;

      // Set before the first pass and cleared only when byName is found empty under the lock.
      resetting = true;
      while (true)
      {
         Debug.lockEnter(this,"resetProperties","propertyLock",propertyLock);
         try
         {
            synchronized (propertyLock)
            {
               if (byName.isEmpty())
               {
                  resetting = false;
                  return;
               }

               HashMap<String,Property> byNameCopy = new HashMap(byName);
               HashMap<Short,Property> byIDCopy = new HashMap(byID);

               i = byNameCopy.values().iterator();
               // HashMap order is unspecified, so properties are removed in no particular order.
               p = i.next();
               i.remove();
               // Local properties have id NullID and no byID entry.
               if (p.getID() != Property.NullID)
                  byIDCopy.remove(ShortList.get(p.getID()));

               this.byName = byNameCopy;
               this.byID = byIDCopy;
            }
         }
         finally
         {
            Debug.lockLeave(this,"resetProperties","propertyLock",propertyLock);
         }

         try
         {
            // p is the entry removed in this pass; firing outside the lock keeps propertyLock free
            // while listeners run.
            firePropertyChange(p.getName(),p.getValue().rawValue(),null);
         }
         catch (Exception ex) {}
      }
   }


   public void addPropertyChangeListener(PropertyChangeListener lst)
   { changeSupport.addPropertyChangeListener(lst); }

   public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
   { changeSupport.addPropertyChangeListener(prop,lst); }

   public void removePropertyChangeListener(PropertyChangeListener lst)
   { changeSupport.removePropertyChangeListener(lst); }

   public void removePropertyChangeListener(String prop, PropertyChangeListener lst)
   { changeSupport.removePropertyChangeListener(prop,lst); }


   /**
    * Every event in this store, including those from Property.set, passes here, so the PROPERTIES
    * flag logs each one.
    */
   protected void firePropertyChange(PropertyChangeEvent e)
   {
      if (DebugFlags.PROPERTIES.show())
         LogSupport.message(this,"firePropertyChange" + dbWhich,
                            "firing " + e.getPropertyName() +
                            ": " + e.getOldValue() +
                            " -> " + e.getNewValue());
      changeSupport.firePropertyChange(e);
   }


   /**
    * Events built here carry this store as their source.
    */
   protected void firePropertyChange(String name, Object oldValue, Object newValue)
      { firePropertyChange(new PropertyChangeEvent(this,name,oldValue,newValue)); }
}
