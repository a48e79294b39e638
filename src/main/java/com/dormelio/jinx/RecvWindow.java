package com.dormelio.jinx;

import com.dormelio.util.LightweightTimer;

/**
 * Thin wrapper class that implements the basic functions an A/R protocol
 * needs to support windowed acks and sends.
 *
 */
public class RecvWindow
{
   // The following instance fields define the parameters of the window. Some
   // are subject to change depending on network speed and latency as well.

   // This defines the time between the last ack and the recv of bytes. If n
   // number of bytes are read in msec, then the speed of the connection is
   // computed as n / msec.

   private long msec;

   // These two fields define the min and max size allowed for the receive
   // window. If the size falls outside of these values, it is dropped or
   // bumped to the min or max value.

   private int min;          // Minimum send/recv window size
   private int max;          // Maximum send/recv window size

   // The size is the current maximum number of bytes recv'd for which an ack
   // should not be sent. NOTE: this value is subject to change and is a value
   // we wish the other window to imitate.

   private int size;

   // The received is the number of bytes recv since the last ack;

   private int recv;

   // The last ack time is the last time an ack was sent. This is used to
   // determine the new size for the recv window.

   private long last = -1;

   private RecvWindowListener listener = null;
   private Object context = null;
   private LightweightTimer ackTimer;

   /**
    * Construct a new RecvWindow targeting the specified listener, using the
    * specified parameters to define the recv window.
    *
    * @param msec the maximum acceptable delay between an ack being sent and
    * bytes being recv over the wire.
    * @param min the minimum size allowable for the window
    * @param max the maximum size allowable for the window
    * @param listener the listener for notification of acks
    * @param context the listener mechanism uses an object internally to
    * support ack notification, this is the context for that object. For a
    * protocol, it will usually be the protocol (this).
    */
   public RecvWindow( long msec, int min, int max, RecvWindowListener listener, Object context )
   {
      this.msec      = msec;
      this.min       = min;
      this.max       = max;
      this.listener  = listener;
      this.context   = context;

      // The start size leans toward min. For example, min 1000 and max 4000 give
      // (1000+1000+4000)/3 = 2000.
      size     = (min + min + max) / 3;
      recv     = 0;
      ackTimer = new LightweightTimer( (byte) 1,
                                       new Runnable()
                                       {
                                          public void run()
                                          {
                                             boolean send = false;

                                             synchronized( RecvWindow.this )
                                             {
                                                // The timer acks only when bytes are outstanding. An
                                                // ack in between resets recv to 0 and cancels the
                                                // timer.
                                                send = recv > 0;
                                             }

                                             if( send )
                                                RecvWindow.this.listener.sendAck( RecvWindow.this, RecvWindow.this.context );
                                          }
                                       } );
   }

   /**
    * Compute the new size of the send/recv window based on the current settings
    * of the protocol.
    *
    * @return the number of bytes that the caller should ack
    */
   public int ack()
   {
      int      nAck;
      long     now;

      synchronized( this )
      {
         now = System.currentTimeMillis();

         // compute the new size of the pipe.

         long interval = Math.max( 1, Math.min( msec, now - last ) );

         nAck = recv;
         recv = 0;
         ackTimer.cancel();

         if( nAck > 0 )
         {
            // The interval is clamped to 1..msec, so the rate is scaled to a msec window. For
            // example, 3000 bytes over 100 ms with msec 200 gives 6000. On the first ack last is
            // -1, so the interval is msec and computed equals nAck.
            int computed = (int) ((nAck * msec) / interval);

            computed = Math.min( max, Math.max( computed, min ) );
            // The result is clamped to min..max and then averaged with the old size, so each ack
            // moves the window only halfway. For example, old size 2000 and computed 4000 give
            // 3000.
            size     = (computed + size) / 2;
            // last moves only when bytes were acked, so an empty ack does not shorten the next
            // interval.
            last     = now;
         }
      }

      return nAck;
   }

   /**
    * Handle a recv'd set of bytes. The number of bytes is added to the current
    * count. If the count is greater than half the size, then an ack is sent.
    *
    * @param nBytes the recv bytes to process
    */
   public void recv( int nBytes )
   {
      boolean send = false;

      synchronized( this )
      {
         recv += nBytes;

         // An ack is due once more than half the window is outstanding. For example, size 2000
         // triggers at 1001 bytes.
         if( recv > (size / 2) )
         {
            send = true;
         }
         else if( nBytes == recv )
         {
            // nBytes == recv only for the first bytes since the last ack. The timer is therefore
            // set once per ack cycle and is not pushed back by later arrivals.
            ackTimer.scheduleIn( msec / 2 );
         }
      }

      // The listener is called outside the lock.
      if( send ) listener.sendAck( this, context );
   }

   /**
    * Get the acceptable size for the window
    *
    * @return the size
    */
   public int getWindowSize()
   {
      return size;
   }

   /**
    * Reset the window, clearing the received count and the last ack time.
    */
   public void reset()
   {
      // The window size is kept, so a reset does not lose the learned size.
      recv  = 0;
      last  = -1;
   }
}
