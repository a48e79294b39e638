package com.dormelio.jinx;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A transceiver for network devices, such as TCP connections. This
 * transceiver makes a single set of calls to the provided Endpoint at
 * connect time. After that, it is responsible for the endpoint
 * object.
 * <p>
 * I/O and shutdown are made as thread safe as possible.
 * <p>
 * Implementation notes:
 * 1) Threading. This object uses two helper threads for input and
 * output.
 * 2) Locking. Much of the code doesn't need locking, because it's
 * single threaded. In cases where more than one thread accesses data
 * items, each use is synchronized on the required item.
 * 3) Precautions. All operations that are potentially coherency
 * problems should be secured and hardened.
 * 4) Time. All time units in this class are in milliseconds, unless
 * otherwise noted.
 *
 */
public class NetworkTransceiver
   extends TransceiverAdapter
   implements Runnable
{
   // Opcode constants.
   public static final int HEADER_LENGTH = 10;

   /** This packet contains user data. */
   public static final byte OP_USER_DATA = 0x00;
   /** This packet contains a bandwidth update. */
   public static final byte OP_RECEIVE_BANDWIDTH = 0x01;
   /** This packet is a ping. */
   public static final byte OP_PING = 0x02;
   /** This packet is an echo response. */
   public static final byte OP_ECHO = 0x03;
   /** This packet is a disconnect. */
   public static final byte OP_HANGUP = 0x04;

   // Timeout triggers. These are the essential timings for the vroom
   // communications.

   /** This is the read wait time. */
   public static final int WAIT_TIME        =     1000;

   /** This is the period of time after which no received messages
    will trigger a ping. */
   public static final int PING_TIMEOUT     =  20 * 1000;

   /** This is the minimum period between pings. */
   public static final int PING_RETRY_INTERVAL          = 5 * 1000;

   /** This is the disconnect timeout period. It is the maximum amount
    of time we'll wait for an inbound packet before believing the
    other side has vanished. The goal of these timeouts is to
    gracefully close abandoned connections. */
   public static final int DISCONNECT_TIMEOUT  = 45 * 1000;

   // If we have two-channel media (noted by endpoint being full
   // duplex), then each channel may be used for send or receive. In a
   // single channel medium (noted by endpoint being non-full duplex),
   // the two channels may not be used at the same time, thus we must
   // use an effective bandwidth of half the available bandwidth
   // (i.e., divide the channel capacity by two).

   // Modifier for capacity to accomadate half-duplex endpoints.
   private static final float HALF_DUPLEX_MOD = (float)0.5;

   // At slow speeds (i.e., modems), we don't want to buffer too much
   // information, or we'll run the risk of remote timeouts and
   // timestamping errors. So, use a small outbound buffer during
   // transmit.
   private static final int MAX_BUFFER_SIZE = 1600;
   /**
    * Floor for the flush threshold. With MAX_BUFFER_SIZE this bounds bufferSize to 500..1600
    * bytes, below the 2048-byte transmitBuffer.
    */
   private static final int MIN_BUFFER_SIZE = 500;

   // When a client is bandwidth limited, we boost their priority to
   // minimize the chance of sending data older than this time.
   private static final long PRIORITY_INTERVAL = 2000;

   // The endpoint we're using.
   private Endpoint endpoint = null;

   // Our input and output IO endpoints.
   private DataInputStream in = null;
   private OutputStream out = null;

   // This is the thread which performs our reading duties.
   private Thread reader = null;

   // The packet scheduler controls the scheduling of outgoing
   // packets. It decides which packets pass first, and how fast.
   private PacketScheduler scheduler = null;

   // The output queue for this transceiver. It holds interesting
   // bundles of information for the transmit thread to go put on the
   // wire.
   private MTPriorityQueue queue = null;

   // Local recv and xmit speeds.
   private int myRecvSpeed = 1000000;
   private int myXmitSpeed = 1000000;

   // Remote recv speed.
   private int hisRecvSpeed = 1000000;

   // Lock and disconnect flag for terminal operations. Only allow
   // one hangup to occur in this object.
   private Object disconnectLock = new Object();
   /**
    * Volatile because logDisconnect and the debug paths read it without holding disconnectLock.
    */
   private volatile boolean disconnecting = false;

   // We attempt to buffer and coalesce outgoing packets to maximize
   // efficiency. We use this byte buffer as storage during output,
   // which is written as a group at the end of scheduler processing.
   private byte[] transmitBuffer = new byte[2048];
   /**
    * Flush threshold for transmitBuffer, recomputed by updateBufferSize() whenever the scheduler
    * bandwidth changes.
    */
   private int bufferSize = MAX_BUFFER_SIZE;
   /**
    * Bytes staged in transmitBuffer. It is touched only by the queue thread through send() and
    * transmit().
    */
   private int bufferOffset = 0;

   // Thread stack size.
   private int stackSize = 0;

   // This is the time of last message received. It is updated every
   // time a message is received.
   private volatile long lastMsg = System.currentTimeMillis();
   /**
    * Starts equal to lastMsg, so the first ping cannot go out until PING_RETRY_INTERVAL has also
    * passed.
    */
   private long lastPing = lastMsg;

   /**
    * Constructs a network transceiver with the given bandwidth
    * limits.
    *
    * @param limits An assigned set of bandwidth limits.
    */
   public NetworkTransceiver(final BandwidthLimit[] limits)
   {
      super();
      scheduler = new PacketScheduler(limits);
   }

   // Packet transmission.

   /**
    * Called to initiate an outbound connection. As a result of this
    * call, a transceiver adapter status event will be fired, if
    * successful.
    *
    * @param ep The endpoint for this transceiver.
    *
    * @param addr The child address of this transceiver.
    *
    * @param name The name of this transceiver.
    *
    * @param recvSpeed The total receive bandwidth available.
    *
    * @param xmitSpeed The total transmit bandwidth available.
    *
    * @throws JinxConnectionException if there is trouble with the connection.
    */
   public void connect(final Endpoint ep,final short addr,
                       final String name,
                       final int recvSpeed, final int xmitSpeed)
      throws JinxConnectionException
   {
      // The transceiver options must be set before any callbacks
      // occur.
      setAddress(addr);
      // Name and address must be set first, because fireTransceiverStatusChanged below and later
      // queue names read them.
      setName(name);

      // Setup our input/output and listen for data.
      endpoint = ep;

      // Set our local transmit speed. If we have a half duplex
      // connection, cut transmit and receive in half.
      if (endpoint.isFullDuplex()) {
         myXmitSpeed = xmitSpeed;
         myRecvSpeed = recvSpeed;
      } else {
         // Half duplex shares one channel between both directions. For example, 56000 bps becomes
         // 28000 bps each way.
         myXmitSpeed = (int)(xmitSpeed * HALF_DUPLEX_MOD);
         myRecvSpeed = (int)(recvSpeed * HALF_DUPLEX_MOD);
      }

      // The scheduler always operates at not more than our
      // transmit bandwidth.
      disconnecting = false;
      // The peer's receive speed is not known yet, so only our own transmit speed is applied here.
      scheduler.setBandwidth(myXmitSpeed);
      updateBufferSize();

      // Report the new connected state.
      if (DebugFlags.BANDWIDTH.show()) {
         LogSupport.message(this, "connect",
            "TX connect - myXmit=" + myXmitSpeed + ", " +
            "myRecv=" + myRecvSpeed);
      }
      // State 1 is reported as the new state, with the previous state returned by setState.
      final byte prev = setState((byte) 1);
      fireTransceiverStatusChanged((byte) 1, prev, (byte) 0);
   }

   /**
    * Enables this transceiver in the calling thread's thread group.
    */
   public void enable()
   {
      enable(null);
   }

   /**
    * Enables this transceiver with the given transmit thread group.
    *
    * @param grp The thread group for the transceiver's transmit thread.
    */
   public void enable(final ThreadGroup grp)
   {
      // Create our processor to callback into this object...
      final QueuedProcessor proc =
         new QueuedProcessor() {
            // These callbacks run on the queue's transmit thread, which makes it the only thread
            // that stages and writes output.
            public void process(final Object o, final Object ctx)
            {
               processOutgoing(o);
            }
            public void idle()
            { 
               transmit(); 
            }
            public void discard(final Object o) {
               // Discarded entries are disposed to return them to the pool. Any throwable from
               // this, including a failed cast for other entry types, is swallowed.
               try {
                  ((PacketEvent)o).dispose();
               } catch (Throwable t) { } // OK, this is a problem. This
                                         // should not happen....
            }
         };
      // Captured before anything changes, so both the failure and the success events report the
      // state this call started from.
      final byte prev = getState();

      // ...then create a queue to hold the outbound data.
      queue = new MTPriorityQueue("netXmit('" + getName() + "'," +
                                  getAddress() + ")", proc, scheduler);
      queue.setThreadStackSize(stackSize);
      // Priorities run over a range of 4 with a default of 2, matching PacketEvent's default
      // priority. Waiting entries are raised every PRIORITY_INTERVAL ms.
      queue.setPriorityRange((byte) 4);
      queue.setDefaultPriority((byte) 2);
      queue.setPriorityIncrementInterval(PRIORITY_INTERVAL);
      queue.setThreadGroup(grp);

      // First let us setup our endpoint correctly.
      try {
         // Nagle is turned off because coalescing is done in transmitBuffer. The read timeout
         // makes a silent peer end the blocking read in run() after DISCONNECT_TIMEOUT.
         endpoint.setSoLinger(true, 10);
         endpoint.setTcpNoDelay(true);
         endpoint.setSoTimeout(DISCONNECT_TIMEOUT);
         in = new DataInputStream(endpoint.getInputStream());
         out = endpoint.getOutputStream();
      } catch (final IOException ex) {
         // If the streams cannot be obtained, state 3 with reason 3 is reported and no reader
         // thread is created.
         try {
            fireTransceiverStatusChanged((byte) 3,
                                         prev,
                                         (byte) 3);
         } catch (final Exception ex2) {
            // The original IOException is logged, not ex2.
            LogSupport.exception(this, "enable", ex, true);
         }
         return;
      }

      // ...next, create our reader thread...
      reader = new Thread(grp, this,
                           "netRecv('" + getName() + "'," +
                           getAddress() + ")", stackSize);
      reader.setPriority(Thread.NORM_PRIORITY);

      // ...now start the queue working...
      queue.setIdleWhenDelayed(true);
      queue.setIdleTask(new Runnable() {
            public void run() { 
               pingCheck(); 
            }
         });

      if (DebugFlags.BANDWIDTH.show()) {
         LogSupport.message(this, "enable",
            "Scheduler xmit speed=" + myXmitSpeed);
      }
      scheduler.setBandwidth(myXmitSpeed);
      scheduler.setBufferSize(bufferSize);
      if (DebugFlags.BANDWIDTH.show()) {
         LogSupport.message(this, "enable",
            "Send recv speed=" + myRecvSpeed);
      }
      // Tells the peer our receive speed so it can cap its sending rate. It is queued as a control
      // packet.
      onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH,
                                            myRecvSpeed));

      // ...now start the reader thread running and change our state
      // to ENABLED.
      setState((byte) 2);
      reader.start();
      try {
         fireTransceiverStatusChanged((byte) 2,
                                         prev, (byte) 0);
      } catch (final JinxConnectionException ex) { // We must catch
         // here, because we're spun off to a thread and our error
         // reporting becomes problematic...
         LogSupport.exception(this, "enable", ex, true);
      }

      if (DebugFlags.CIPHER.show()) {
         final String cipher = EndpointSecurity.getCipher(endpoint);
         if (cipher == null) {
            LogSupport.message("Channel not enciphered.");
         } else {
            LogSupport.message("Channel enciphered using " + cipher);
         }
      }
   }

   /**
    * Called to disconnect this transceiver. When called, if this
    * transceiver is currently connected, it is hung up and
    * transitions into the disconnected state, producing a
    * transceiver status event.
    * 
    * @param reason The reason this endpoint is being disconnected.
    */
   public void disconnect(final byte reason)
   {
      if (DebugFlags.HANGUP.show()) {
         // The reason is used as an index into TransceiverEvent.REASONS, so it must be within that
         // array.
         logHangup("disconnect",
                   "locally(" + TransceiverEvent.REASONS[reason] + ")");
      }
      hangup(reason);
   }

   // Reflectors to the transmit queue.

   /**
    * Gets the thread stack size used for creating the thread in
    * enable. Default value is 0.
    *
    * @return The current stack size for this transceiver.
    */
   public int getThreadStackSize() 
   { 
      return stackSize; 
   }

   /**
    * Sets the thread stack size used for creating the thread in
    * enable. Default value is 0.
    *
    * @param size The new stack size for this transceiver.
    */
   public void setThreadStackSize(final int size) 
   { 
      stackSize = size; 
   }

   // Hangup this connection.
   private void hangup(final byte reason)
   {
      boolean inProgress = false;
      boolean notify = false;
      Endpoint closeEndpoint = null;
      // Stays 3 when no endpoint was attached, so the event below is never sent with an unset
      // previous state.
      byte prev = 3;

      Debug.lockEnter(this, "hangup", "disconnectLock", disconnectLock);
      synchronized (disconnectLock) {
         // Test-and-set under the lock, so only the first caller performs the hangup. isTimedOut()
         // also sets disconnecting, so after a timeout only reason 4 gets past the check below.
         inProgress = disconnecting;
         disconnecting = true;
      }
      Debug.lockLeave(this, "hangup", "disconnectLock", disconnectLock);

      if (inProgress && (reason != 4)) {
         return;
      }

      // First, disconnect the endpoint, so that further I/O operations
      // fail.
      Debug.lockEnter(this, "hangup", null, this);
      synchronized (this) {
         // A null endpoint means a hangup already ran or connect never did. In that case nothing
         // is stopped, notified or closed.
         if (endpoint != null) {
            notify = true;
            reader = null;

            // For a local disconnect, waiting output is dropped, a HANGUP is queued for the peer,
            // and the queue gets up to 1000 ms to send it. Other reasons stop the queue without
            // that wait.
            if (reason == 1 && queue != null) {
               // If the disconnect is requested from this end, and we're
               // connected, then attempt a graceful disconnect here.
               queue.clear(); // Clear all backed up packets.
               onControlPacket(new ControlPacket(OP_HANGUP));
               queue.stop((byte) 0, 1000L);
            } else if (queue != null) {
               queue.stop(false);
            }
            // Kept in a local so the socket can be closed last, outside this monitor.
            closeEndpoint = endpoint;
            endpoint = null;
            in = null;
            out = null;
            prev = setState((byte) 3);
         }
      }
      Debug.lockLeave(this, "hangup", null, this);

      if (notify) {
         // Clears the calling thread's interrupt flag before listeners run, so their own blocking
         // calls are not cut short.
         Thread.interrupted(); // Clears interruption from some folks
                               // on capped communication threads.
         try {
            fireTransceiverStatusChanged((byte) 3,
                                         prev,
                                         reason);
         } catch (final JinxException ex) { // ignore
         } catch (final Exception ex) {
            LogSupport.exception(this, "hangup", ex, true);
         }
         // After disconnect, zero out the name and address. We do
         // this last, so that outbound messages to the transceiver
         // prior to disconnect have valid data.
         Debug.lockEnter(this, "hangup", null, this);
         synchronized (this) {
            setName(null);
            // -32767 is the same invalid address PacketEvent uses as its default.
            setAddress((short) -32767); // Invalid address.
         }
         Debug.lockLeave(this, "hangup", null, this);
      }

      // Finally disconnect the endpoint.
      if (closeEndpoint != null) {
         // Closing last means listeners have already seen state 3 before I/O on the socket starts
         // failing.
         closeEndpoint.closeForce();
      }

   }

   // BandwidthLimiter methods.

   /**
    * Called to set the connection speed for this transceiver. The way
    * connection speed numbers are used in this transceiver may vary,
    * depending on whether the connection is full duplex or not. In the
    * case of full duplex connections, the numbers are used directly to
    * constrain the transmission of data appropriately. In the event of
    * a non-full duplex connection, the effective speed is cut in half,
    * to allow for communications to take place in both directions at
    * the same time (the speed must be cut in half, because only one
    * direction of communication can take place at once).
    *
    * @param xmitSpeed The maximum send connection speed for this
    * connection.
    *
    * @param recvSpeed The maximum recv connection speed for this
    * connection.
    */
   public void setConnectionSpeed(final int xmitSpeed,
                                  final int recvSpeed)
   {
      if (DebugFlags.BANDWIDTH.show()) {
         LogSupport.message(this, "setConnectionSpeed",
            "Setting speed to " + xmitSpeed + "bps xmit, " +
            recvSpeed + "bps recv");
      }
      // Read once, so a concurrent hangup cannot null the endpoint between the check and its use.
      // After a hangup, speed changes are ignored.
      final Endpoint ep = endpoint;
      if (ep == null) return;

      // Set our local xmit speed. If we have a half duplex connection,
      // cut transmit and receive in half.
      if (ep.isFullDuplex()) {
         myXmitSpeed = xmitSpeed;
         myRecvSpeed = recvSpeed;
      } else {
         myXmitSpeed = (int)(xmitSpeed * HALF_DUPLEX_MOD);
         myRecvSpeed = (int)(recvSpeed * HALF_DUPLEX_MOD);
      }

      // Sends no faster than the peer said it can receive. For example, our 1000000 bps and the
      // peer's 56000 bps give 56000 bps.
      final int xmitActual = Math.min(myXmitSpeed,hisRecvSpeed);
      if (DebugFlags.BANDWIDTH.show()) {
         LogSupport.message(this, "setConnectionSpeed",
            "Scheduler xmit speed=" + xmitActual);
      }
      scheduler.setBandwidth(xmitActual);
      updateBufferSize();
      if (DebugFlags.BANDWIDTH.show()) {
         LogSupport.message(this, "setConnectionSpeed",
            "Send recv speed=" + recvSpeed);
      }
      onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH,
                                            recvSpeed));
   }

   // Timeout methods.

   /**
    * Gets the time interval since the last message was received (in
    * ms).
    *
    * @return The time interval since the last message received.
    */
   public long getLastMessageInterval()
   {
      return System.currentTimeMillis() - lastMsg;
   }

   /**
    * Determines if this transceiver is using an encrypted/authenticated
    * network channel.
    *
    * @return true if this channel is secure, false otherwise.
    */
   public boolean isSecure()
   {
      final Endpoint ep = endpoint;
      if (ep == null) return false;
      return ep.isSecure();
   }

   /**
    * Gets the name of the cipher suite used for encrypting this channel.
    *
    * @return the name of the cipher suite used for the channel, will return
    * null of the channel is not secure.
    */
   public String getCipher()
   {
      final Endpoint ep = endpoint;
      if (ep == null) return null;
      return ep.getCipher();
   }

   // We perform a periodic pinging action...
   private void pingCheck()
   {
      // Pings only after more than PING_TIMEOUT of silence, and at most once per
      // PING_RETRY_INTERVAL. From 20 s to 45 s that allows several pings before isTimedOut()
      // trips.
      if (DebugFlags.TX_NO_PING.isEnabled()) return;
      final long now = System.currentTimeMillis();
      if ((now - lastMsg) > PING_TIMEOUT) {
         if ((now - lastPing) > PING_RETRY_INTERVAL) {
            onControlPacket(new ControlPacket(OP_PING));
            lastPing = now;
         }
      }
   }

   // Process an entry from the outgoing queue.
   private void processOutgoing(final Object o)
   {
      if (o instanceof PacketEvent) {
         processPacket((PacketEvent)o);
      } else if (o instanceof ControlPacket) {
         processControl((ControlPacket)o);
      } else if (o instanceof TransmitStatusEvent) {
         final TransmitStatusEvent c = (TransmitStatusEvent)o;
         c.setTransmitComplete();
         fireTransmitComplete(c);
      } else {
         // Unknown entries are logged and dropped, not disposed.
         LogSupport.error(this, "processOutgoing",
             "Unknown object type '" + o.getClass().getName() +
             "' found in transmit queue.");
      }
   }

   // Transmit a packet to the network, via the outbound queue. This
   // method receives the packet, and turns it into properly formatted
   // data in the queue, then starts transmit if appropriate.
   private void processPacket(final PacketEvent event)
   {
      // Use the packet to build a header.
      final ProtocolBuffer buffer = event.getContent();
      // The wire length field is a signed short, so payload sizes must stay at or below 32767.
      final short len = (short)buffer.getSize();

      DataOutputStream str = buffer.addHeader();
      try {
         // Build the header...
         str.writeShort(event.getSourceAddress());
         str.writeShort(event.getDestinationAddress());
         str.writeShort(event.getGroupID());
         str.writeByte(event.getPriority());
         str.writeByte(OP_USER_DATA);
         str.writeShort(len);
         str.close();
         str = buffer.addPayload(); // Make sure to jump into
                                    // payload...
         str.close();
      } catch (final Exception ex) {
        LogSupport.exception(this, "onPacket", ex, true);
        return;
      }
      str = null;
      // send() copies the bytes into transmitBuffer, so the event and its buffer can be returned
      // to the pool straight away.
      send(buffer);
      event.dispose();
   }

   // Transmit a control packet to the network, via the outbound
   // queue. This method receives the packet, and turns it into
   // properly formatted data in the queue, then transmits it
   // directly.
   private void processControl(final ControlPacket p)
   {
      // Control packets carry this transceiver's address as the source.
      final ProtocolBuffer buf = p.getBuffer(getAddress());
      send(buf);
      transmit(); // Controls are short & intended to be timely, so
                  // force transmit...
      buf.dispose();
   }

   // Method used to send the argument packet.
   private void send(final ProtocolBuffer buf)
   {
      final int len = buf.getSize();

      // First transmit our packet... If we have over bufferSize
      // bytes ready to go on the wire, then go for it...
      if (bufferOffset+len > bufferSize) {
         transmit();
      }

      buf.writeTo(transmitBuffer, bufferOffset, len);
      bufferOffset += len;

      // Increment the output.
      stats.write(len);
   }

   // Transmits whatever has been staged as output. This function is
   // called when either the buffer has reached some predetermined
   // max size, or the output queue runs out of entries. Note that
   // this call is made from the output thread. We are completely
   // single threaded, as far as I/O is concerned. It also means that
   // we can share data across these functions without locking or
   // concurrency concerns.
   private void transmit()
   {
      // Nothing staged means no write and no scheduler.flush().
      if (bufferOffset == 0) return;

      // If we have a valid writer, then use it...
      if (out != null) {
         try {
            out.write(transmitBuffer, 0, bufferOffset);
            stats.send();
         } catch (final IOException ex) {
            logDisconnect("transmit", ex, "output exception");
            // Reason 3 marks an I/O failure. Other exceptions are only logged, and the staged data
            // is still discarded below.
            hangup((byte) 3);
         } catch (final Exception ex) {
            LogSupport.exception(this, "transmit", ex, true);
         }
      } else
         if (DebugFlags.PACKETS.show()) {
            LogSupport.message(this, "transmit", "no output stream.");
         }

      // Cleanup.
      scheduler.flush();
      bufferOffset = 0;
   }

   // These methods send commands to the queue.

   /**
    * Called whenever a transceiver adapter has received a packet to
    * dispatch. This call merely enqueues the packet for later sending
    * over the network.
    *
    * @param event The packet to send.
    */
   public void onPacket(final PacketEvent event)
   {
      // Before enable() creates the queue, events are ignored.
      if (queue != null) {
         event.setSource(this);
         queue.process(event, event.getPriority());
      }
   }

   public void onTransmitStatus(final TransmitStatusEvent event)
   {
      if (queue != null) {
         queue.process(event, event.getPriority());
      }
   }

   void onControlPacket(final ControlPacket p)
   {
      if (queue != null) {
         // Control packets are always queued at priority 0, whatever priority user data uses.
         queue.process(p, (byte) 0);
      }
   }

   // User and control packet reception.
   public void run()
   {
      ProtocolBuffer buf = null;
      // A local copy is taken because hangup() sets in to null while this thread may still be
      // reading.
      DataInputStream str = in;

      // Loop while valid...
      while (!Thread.interrupted() && isEnabled()) {
         int nRead = 0;
         short src;
         short dst;
         short grp;
         byte pri;
         byte op;
         short len;
         try {
            src = str.readShort();
            dst = str.readShort();
            grp = str.readShort();
            pri = str.readByte();
            op = str.readByte();
            len = str.readShort();
            // nRead counts header plus payload bytes for the input statistics.
            nRead += HEADER_LENGTH;
            if (len > 0) {
               buf = ProtocolBuffer.getInstance();
               // Payloads longer than 5 bytes are read split at
               // offset 5.
               if (len > NetworkConnector.HEADER_LENGTH) {
                  buf.readFrom(str, NetworkConnector.HEADER_LENGTH, len-NetworkConnector.HEADER_LENGTH);
               } else {
                  buf.readFrom(str, 0, len);
               }
               nRead += len;
            }
         } catch (Throwable ex) {
            logDisconnect("run", ex, "input exception (header)");
            hangup((byte) 3);
            break;
         }
         // Every packet, including ECHO, refreshes lastMsg. This is what stops pingCheck() and
         // isTimedOut() from firing.
         lastMsg = System.currentTimeMillis(); // Record the message
         // time.
         switch (op) {
         case OP_USER_DATA:
            if (len > 0) {
               try {
                  final PacketEvent event =
                     PacketEvent.newInstance(this, src, dst, grp, pri, buf);
                  fireOnPacket(event);
                  buf = null; // The event buffer now belongs to the event.
               } catch (final Exception ex) {
                  LogSupport.exception(this, "run", ex, false);
               }
            }
            break;
         case OP_RECEIVE_BANDWIDTH:
           {
               int recv;
               try {
                  // A bandwidth packet with no payload leaves buf null. The resulting exception is
                  // caught and hangs up with reason 3.
                  final DataInputStream rstr = buf.readPayload();
                  recv = rstr.readInt();
                  rstr.close();
               } catch (final Throwable ex) {
                  logDisconnect("run", ex, "input exception (bandwidth)");
                  hangup((byte) 3);
                  // This break leaves only the switch, so buf is still disposed below.
                  break;
               }
               if (DebugFlags.BANDWIDTH.show()) {
                  LogSupport.message(this, "run",
                     "Remote recv speed=" + recv);
               }
               hisRecvSpeed = recv;
               // The result is the lesser of the peer's advertised receive speed and our transmit
               // speed. For example, 28000 bps and 1000000 bps give 28000 bps.
               scheduler.setBandwidth(Math.min(hisRecvSpeed,myXmitSpeed));
               updateBufferSize();
               break;
            }
         case OP_PING:
            // The reply goes out through the queue as a control packet.
            onControlPacket(new ControlPacket(OP_ECHO));
            break;
         case OP_ECHO:
            // An echo carries nothing further; its only effect is the lastMsg update above.
            break;
         case OP_HANGUP:
            logHangup("run", "remotely");
            // Reason 2 marks a hangup requested by the peer.
            hangup((byte) 2);
            break;
         default:
            LogSupport.error(this, "run",
                                  "Unknown opcode (" + op +
                                  ") in received packet. " +
                                  "src: " + src + ", " +
                                  "dst: " + dst + ", " +
                                  "grp: " + grp + ", " +
                                  "pri: " + pri + ", " +
                                  "len: " + len);
            break;
         }

         // If the buffer wasn't used to construct an event within
         // this scope, reclaim it into the pool.
         if (buf != null) {
            // Payloads not handed to an event, such as control payloads or user data whose event
            // creation failed, go back to the pool here.
            buf.dispose();
            buf = null;
         }

         // Track input length.
         stats.read(nRead);
      }

      // Runs on every loop exit. If a hangup already ran, the disconnecting check makes this call
      // return early unless it ran as reason 4.
      hangup((byte) 0);
      str = null;
   }

   // Queries on the transcceiver/scheduler state.

   /**
    * Gets our current transmit speed in bits per second.
    *
    * @return The current send speed of the scheduler in bits per
    * second.
    */
   public int getMaxXmitSpeed() { 
      return scheduler.getBandwidth(); 
   }

   /**
    * Gets the negotiated transmit speed to the other side in bits
    * per second.
    *
    * @return The minimum of our transmit speed and the receive speed
    * that the other endpoint has committed to.
    */
   public int getNegotiatedXmitSpeed() 
   { 
      return Math.min(myXmitSpeed, hisRecvSpeed); 
   }

   /**
    * Queried to determine if we are supposed to timeout. Returns
    * true if we are no longer getting packets from the other side,
    * false otherwise.
    *
    * @return true if this channel has timed out, false if the
    * channel is healthy.
    */
   public boolean isTimedOut()
   {
      boolean timedOut = false;
      // Sets disconnecting, so a timeout is reported once and every later call returns false.
      synchronized (disconnectLock) {
         if (disconnecting) {
            timedOut = false;
         } else
            if ((System.currentTimeMillis() - lastMsg) > DISCONNECT_TIMEOUT) {
               timedOut = true;
               disconnecting = true;
            }
      }
      return timedOut;
   }

   // Logs the reason for a disconnect, if the appropriate debug flag is set.
   private void logDisconnect(final String from, final Throwable t,
                              final String desc)
   {
      // After disconnecting is set, further disconnect logging is suppressed.
      if (disconnecting) return; // Suppress any further messages.
      if (DebugFlags.DISCONNECTION.show()) {
         String ip = "unknown";
         String statistics = "";
         String details = "";
         String trace = "";

         if (endpoint != null) {
            final InetAddress addr = endpoint.getInetAddress();
            if (addr != null) {
               ip = addr.toString();
            }
         }
         if (LogFlags.STATS.show()) {
            statistics = " [" + stats + "]";
         }
         if (t != null) {
            if (LogFlags.TRACE_DISCON.show()) {
               trace = "\n" + Debug.getStackTrace(t);
            }
            details = " - " + t;
         }
         LogSupport.message(this, from, "Disconnecting " + getName() +
                                              "(" + ip + ") on " + desc +
                                              details + statistics + trace);
      }
   }

   // Logs the reason for a hangup, if the appropriate debug flag is
   // set.
   private void logHangup(final String from, final String side)
   {
      if (DebugFlags.HANGUP.show()) {
         String ip = "unknown";
         String statistics = "";

         if (endpoint != null) {
            final InetAddress addr = endpoint.getInetAddress();
            if (addr != null) {
               ip = addr.toString();
            }
         }
         if (LogFlags.STATS.show()) {
            statistics = " [" + stats + "]";
         }
         LogSupport.message(this, from, "User " + getName() + "(" + ip +
                                              ") has been disconnected " + side +
                                              statistics);
      }

   }


   // Updates the buffer sizing based on current bandwidth.
   private void updateBufferSize()
   {
      // The factor of 8 turns bits per second into bytes. A fraction of 0 makes the divisor zero
      // and throws ArithmeticException.
      final int divisor =
         JinxTuning.BundlingSizeFraction.getIntValue() * 8;
      int bSize = scheduler.getBandwidth();
      // With a fraction of 4, 56000 bps gives 1750 bytes, capped to 1600. 28800 bps gives 900
      // bytes, and 9600 bps gives 300 bytes, raised to 500.
      bSize /= divisor;
      bSize = Math.min(bSize,MAX_BUFFER_SIZE);
      bSize = Math.max(bSize,MIN_BUFFER_SIZE);
      if (DebugFlags.BANDWIDTH.show()) {
         LogSupport.message(this, "updateBufferSize",
                               "Buffer size for " + getName() + " set to " +
                               bSize + " bytes.");
      }
      bufferSize = bSize;
      scheduler.setBufferSize(bSize);
   }
}
