package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This template store uses owner DEFAULT_OWNER. copy() adds its recorded listeners and access
 * controllers to other stores.
 */
public class DefaultPropertyStore extends PropertyStore
{

/* DefaultPropertyStore DEFAULT_OWNER Owner value used for the owner ID field
of default property stores. */

  public static final short DEFAULT_OWNER = -1;

/* ListenerInfo HELPER CLASS Helper class that keeps track of which listener and
which property so that they can be copied and managed. */

  class ListenerInfo
  {

    /**
     * A null prop marks a listener registered for all properties. It is matched and re-added
     * separately from listeners for a named property.
     */
    public String prop;         // if null a wildcard
    public PropertyChangeListener listener;

/** Constructs a listener information descriptor.
 *
 *  @param prop if not null, the name of the property the listener is
 *                registered for
 *  @param lst the listener
 */

    public ListenerInfo(String prop,PropertyChangeListener lst)
    {
      this.prop = prop;
      this.listener = lst;
    }


/* ListenerInfo Constructs a wildcard listener information descriptor.
 *
 * @param lst the listener */

    public ListenerInfo(PropertyChangeListener lst)
    {
      prop = null;
      listener = lst;
    }


    // Tests if two ListenerInfo instances wrap the same property and
    // listener.

    public boolean equals(Object o)
    {
      // Casting null does not throw, so the null check below still runs. A non-ListenerInfo
      // argument throws ClassCastException instead of returning false.
      ListenerInfo other = (ListenerInfo)o;
      boolean result = true;

      if (o == null)
        result = false;
      else {
        if (prop == null) {
          if (other.prop != null)
            result = false;
        }
        else if (other.prop == null)
          result = false;
        else if (!prop.equals(other.prop))
          result = false;

        if (result) {
          // Listeners are matched by identity, not equals(), which matches the identityHashCode
          // used in hashCode.
          if (listener != other.listener)
            result = false;
        }
      }

      return(result);
    }


    // Returns a hash code based on the change listener's identity hash code
    // and the property name's hash code (if property is not null).

    public int hashCode()
    {
      // Entries that are equal here share the same prop and the same listener instance, so they
      // always get the same code.
      int code = System.identityHashCode(listener) + 1;
      if (prop != null)
        code ^= prop.hashCode();

      return(code);
    }

  }

  ArrayList<ListenerInfo> listeners = new ArrayList<ListenerInfo>();
  HashMap<String,PropertyAccessController> accessTmpl = new HashMap<String,PropertyAccessController>();

  /** Constructs a default property store. */

  public DefaultPropertyStore(Connection connection,byte scope)
  {
    super(connection,scope,DEFAULT_OWNER);
  }


  /** Copies the template listeners and access controllers to another
      property store. */

  public void copy(PropertyStore to)
  {
    // Listeners are added to the target while the lock is held, so template changes made during a
    // copy wait until it ends.
    synchronized(listeners) {
      Iterator<ListenerInfo> iter = listeners.iterator();
      while (iter.hasNext()) {
        ListenerInfo info  = iter.next();
        if (info.prop == null)
          to.addPropertyChangeListener(info.listener);
        else
          to.addPropertyChangeListener(info.prop,info.listener);
      }
    }

    // The access templates are passed on to the superclass copy together with the target store.
    super.copy(to,accessTmpl);
  }

  /** Adds a template property change listener, which is added to each
      property store this store is copied to. */

  public void addTemplatePropertyChangeListener(PropertyChangeListener lst)
  {
    if (DebugFlags.PROPERTIES.show()) {
      LogSupport.message(this,
                      "addPropertyChangeListener",
                      "added listener " + lst);
    }

    synchronized(listeners) {
      // The list allows duplicates, so adding a listener twice means it must be removed twice.
      listeners.add(new ListenerInfo(lst));
    }
  }


  /** Adds a template property change listener for the given property, which
      is added to each property store this store is copied to. */

  public void addTemplatePropertyChangeListener(String prop,
                                               PropertyChangeListener lst)
  {
    if (DebugFlags.PROPERTIES.show()) {
      LogSupport.message(this,
                      "addPropertyChangeListener",
                      "added listener for " + prop + ": " + lst);
    }

    synchronized(listeners) {
      listeners.add(new ListenerInfo(prop,lst));
    }
  }



  /** Removes a template property change listener. */

  public void removeTemplatePropertyChangeListener(PropertyChangeListener lst)
  {
    if (DebugFlags.PROPERTIES.show()) {
      LogSupport.message(this,
                      "removePropertyChangeListener",
                      "removed listener " + lst);
    }

    synchronized(listeners) {
      // This removes only the first wildcard entry for this listener. Entries for named properties
      // stay.
      listeners.remove(new ListenerInfo(lst));
    }
  }


  /** Removes a template property change listener for the given property. */

  public void removeTemplatePropertyChangeListener(String prop,
                                               PropertyChangeListener lst)
  {
    if (DebugFlags.PROPERTIES.show()) {
      LogSupport.message(this,
                      "removePropertyChangeListener",
                      "removed listener for " + prop + ": " + lst);
    }

    synchronized(listeners) {
      listeners.remove(new ListenerInfo(prop,lst));
    }
  }


  /** Records the access controller associated with a particular property in the
    access template map so that copies can have the same property access
    control added for that property. A null controller removes the entry. */

  public void setTemplateAccessController(String prop,
                                          PropertyAccessController access)
  {
    // Unlike the listener list, this map is updated without a lock.
    if (access == null)
      accessTmpl.remove(prop);
    else
      accessTmpl.put(prop,access);
  }

}
