// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;

/**
 * PropertyChangeSupport whose firing carries on past a listener that throws: the exception is
 * logged and the remaining listeners still hear the event. As in the JDK class, an event whose old
 * and new values are equal and not null is not fired.
 */
public class CPropertyChangeSupport extends PropertyChangeSupport
{
    public CPropertyChangeSupport(Object source)
    {
        super(source);
    }

    public void firePropertyChange(PropertyChangeEvent e)
    {
        Object old = e.getOldValue();
        if (old != null && old.equals(e.getNewValue()))
            return;
        for (PropertyChangeListener lst : getPropertyChangeListeners()) {
            if (lst instanceof PropertyChangeListenerProxy
                && !((PropertyChangeListenerProxy) lst).getPropertyName().equals(e.getPropertyName()))
                continue;
            try {
                lst.propertyChange(e);
            } catch (RuntimeException ex) {
                LogSupport.exception(this, "firePropertyChange", ex, true, "listener " + lst);
            }
        }
    }
}
