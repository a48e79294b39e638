package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;

/**
 * Decides whether a change to a property may be applied. A store asks the property's own
 * controller, or else its default controller; with neither, every change is allowed.
 */
public interface PropertyAccessController
{
   /**
    * @param by the address of the client asking for the change (0 for the server)
    * @param chg the change, holding the store as source and the old and new raw values
    * @return true to apply the change, false to refuse it and keep the old value
    */
   public boolean propertyChangeAllowed(short by, PropertyChangeEvent chg);
}
