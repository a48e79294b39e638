package com.dormelio.jinx;

import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.log.LogSupport;

/**
 * PacketScheduler provides priority packet scheduling and bandwidth limiting
 * for a single destination.
 */
public class PacketScheduler implements PriorityScheduler
{
   /**
    * Estimate of TCP/IP packet header overhead.  This is used to balance
    * out our estimates of documentation and control packet output to actual
    * bandwidth utilization at the TCP/IP level.
    *
    * This is merely a fudge factor
    */
   private static final int TCPIP_OVERHEAD = 40;

   /** Timer resolution (ms) */
   private long resolution = TimerResolution.get();
   /** Time at which the next packet is to be transmitted */
   private long nextPacketTime = 0;
   /** Bundling buffer size. */
   private int bufferSize = 1024;
   /** Bundling buffer bytes left. */
   private int bufferLeft = bufferSize;
   /** Bundling buffer bytes used. */
   private int bufferUsed = 0;
   /** Bundling buffer is empty */
   private boolean bufferEmpty = true;
   /** The rate-limiting algorithm */
   private LimitSet limits = null;
   /** Bandwidth limit */
   private BandwidthLimit limit =
            new BandwidthLimit(1000000L, true);


   /***************************************************************************
    * Construct a PacketScheduler.
    *
    * @param limits any additional limits imposed
    *****************************************************************************/
   public PacketScheduler(BandwidthLimit[] limits)
   {
      // Build the limit set with this scheduler's own bandwidth limit always in slot 0, followed
      // by any extra limits in the order given.
      BandwidthLimit[] lim;

      if (limits == null)
         lim = new BandwidthLimit[] { limit };
      else
      {
         // For example, two extra limits give a 3-slot array: [limit, limits[0], limits[1]].
         lim = new BandwidthLimit[limits.length+1];
         lim[0] = limit;
         System.arraycopy(limits,0,lim,1,limits.length);
      }

      this.limits = new LimitSet(lim);
   }


   /***************************************************************************
    * Get the bandwidth limit
    *
    * @return the bandwidth limit (bits/s)
    *****************************************************************************/
   public int getBandwidth()
      { return (int)limit.getLimit(); }

   /***************************************************************************
    * Set the bandwidth limit
    *
    * @param    bps      the bandwidth limit (bits/s)
    *****************************************************************************/
   public void setBandwidth(int bps)
      { limit.setLimit(bps); }


   /***************************************************************************
    * Get the bundling buffer size.
    *
    * @return the bundling buffer size (bytes)
    *****************************************************************************/
   public int getBufferSize()
      { return bufferSize; }


   /***************************************************************************
    * Set the bundling buffer size.
    *
    * @param    size  the size of the bundling buffer
    *****************************************************************************/
   public void setBufferSize(int size)
      { bufferSize = size; }


   /***************************************************************************
    * Determine the size of an object to be transmitted.
    *
    * @param obj some object
    *
    * @return the size of the object (minus headers) as it would be transmitted
    *****************************************************************************/
   private int getTransmitSize(Object obj)
   {
      // Sizes here exclude TCP/IP headers. flush() adds TCPIP_OVERHEAD once per bundled buffer.
      if (obj instanceof PacketEvent)
      {
         PacketEvent p = (PacketEvent)obj;

         // Counts the payload plus 10 bytes, so 500 bytes of content counts as 510. If reading the
         // content throws, the packet counts as 0 bytes.
         try
            { return p.getContent().getSize()+NetworkTransceiver.HEADER_LENGTH; }
         catch (Exception e) /* buffer payload will have been released */
            { return 0; }
      }
      else if (obj instanceof ControlPacket)
      {
         return ((ControlPacket)obj).size();
      }
      else if (obj instanceof TransmitStatusEvent)
         return(0);
      else
      {
         // Unknown types are logged and counted as zero bytes, so scheduling carries on.
         LogSupport.error(this,"processingNotify","Unknown object type in priority queue: " +
                          obj.getClass().getName());
         return(0);
      }
   }


   /***************************************************************************
    * Handle a flush event
    *****************************************************************************/
   public void flush()
   {
      // With limiting off, nothing is charged, but the buffer state below is still reset.
      if (!DebugFlags.BANDWIDTH_OFF.isEnabled())
      {
         // if there's anything in the buffer, we need to charge for the
         // TCP/IP overhead from the flush
         if (bufferUsed > 0)
            limits.actual(bufferUsed+TCPIP_OVERHEAD);
      }
      // Start the next round with no pending send time and an empty buffer. A size set by
      // setBufferSize() only takes effect here.
      nextPacketTime = 0;
      bufferLeft = bufferSize;
      bufferEmpty = true;
      bufferUsed = 0;
   }


   /***************************************************************************
    * Handle a prospective processing event.  This method will calculate how
    * long we must delay before the processing of a packet of the specified
    * priority can begin.
    *
    * @return the delay (ms) until packet processing can begin
    *****************************************************************************/
   public long getProcessDelay(int priority, Object obj, long now)
   {
      // With limiting disabled, every packet goes out at once and nothing is scheduled.
      if (DebugFlags.BANDWIDTH_OFF.isEnabled())
         return 0;
      else
      {
         long delay;
         int size = getTransmitSize(obj);

         // default priority means that the packet was submitted by the client
         // application. It always books its own send time.
         if (priority == 0)
            nextPacketTime = limits.schedule(size);

         // not default priority means that the packet is protocol related and
         // may be bundled with application packets.
         else
         {
            // if we can fit the packet in the bundling buffer, and we haven't
            // gone over the time limit for bundling, then just return 0;
            if (!bufferEmpty && bufferLeft >= size &&
                limits.getHorizon()-now < JinxTuning.BundlingTimeLimit.getIntValue())
            {
               // A bundled packet does not call limits.schedule(). Its bytes are counted by
               // processingNotify() and charged at flush().
               return 0;
            }
            else if (nextPacketTime > 0)
            {
               // Reuse a send time that is already scheduled instead of scheduling again. Once
               // that time has passed, clear it so the packet goes now.
               if (nextPacketTime <= now)
                  nextPacketTime = 0;
            }
            else
               nextPacketTime = limits.schedule(size);
         }

         // A delay under two timer ticks becomes zero, and so does a negative one (a cleared or
         // past send time). For example, with a 10 ms resolution, a 15 ms delay is sent at once.
         delay = nextPacketTime-now;
         if (delay < 2*resolution)
         {
            nextPacketTime = 0;
            delay = 0;
         }

         if (DebugFlags.BANDWIDTH.show() && delay > 0)
            LogSupport.message(this,"getProcessDelay","Delay " + delay + "ms");

         return delay;
      }
   }


   /***************************************************************************
    * Handle a processing event.  This method accounts for the bytes of the
    * processed object in the bundling buffer.
    *
    * @param   obj   the processed object
    *****************************************************************************/
   public void processingNotify(Object obj)
   {
      // Every processed object is charged to the bundling buffer, whatever its priority.
      // bufferLeft may go negative; that only fails the bundling check until flush().
      long nBytes = getTransmitSize(obj);
      bufferUsed += nBytes;
      bufferLeft -= nBytes;
      bufferEmpty = false;
   }
}
