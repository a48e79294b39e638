package com.dormelio.jinx;

import java.io.DataOutputStream;

/**
 * A PropertyChangeSet carries one or more property change operations and their
 * desired final property values.
 *
 * When using a change set, property modifications are delivered all at once to
 * a single destination.
 */
public class PropertyChangeSet
{
   // This implementation sends a single packet on commit.

   private Connection connection = null;
   private short destination = -32767;
   private ProtocolBuffer buffer = null;
   private DataOutputStream stream = null;

   protected PropertyChangeSet(Connection con, short dest)
   {
      connection = con;
      destination = dest;
   }

   /**
    * The payload is allocated on first use, so a set with no changes sends nothing on commit.
    * Throws once the set has been committed.
    */
   protected void encodeProperty(byte scope, short owner, short id, PropertyValue value)
   {
      if (connection == null)
         throw new IllegalStateException(
               "A PropertyChangeSet cannot be re-used once it has been committed.");

      if (stream == null)
      {
         buffer = ProtocolBuffer.getInstance();
         stream = buffer.addPayload();
      }

      connection.encodeProperty(stream,scope,owner,id,value);
   }

   public void commit()
   {
      if (stream != null)
         connection.sendProperty(stream,buffer,destination);
      // Clearing the connection makes the set single-use. A second commit does nothing, because
      // stream is null.
      connection = null;
      buffer = null;
      stream = null;
   }
}
