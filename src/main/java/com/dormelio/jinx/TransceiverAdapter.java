package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TooManyListenersException;

/**
 * Encapsulates behavior common to all Transceiver implementations.
 */
public abstract class TransceiverAdapter implements Transceiver
{
    /**
     * Address currently assigned by the server.
     */
    private short                       address = -32767;

    /**
     * Group ID this client currently belongs to.
     */
    private short                       group = 0;

    /**
     * Human-readible string identifing this client.
     */
    private String                      name = null;

    /**
     * Human-readible string describing the conference we're in.
     */
    private String                      conf = null;

    /**
     * Our listener which will receive packet events.
     */
    private PacketListener              pListener = null;

    /**
     * List of Transceiver listeners which will receive transceiver events.
     */
    private ArrayList<TransceiverListener>      tListener = new ArrayList<>();

    /**
     * Synchronization object to prevent listener list/data modifications.
     */
    private Object                      listenerLock = new Object();

    /**
     * Current state of this transceiver.
     */
    private volatile byte               state = 3;

    /**
     * User credentials or other data required to obtain an address.
     */
    private Object                      license = null;

    /**
     * Per-client statistics.
     */
    protected ClientStats               stats = new ClientStats();

    /**
     * Global guards access to statistics and the transceivers list.
     */
    private static Object               statsLock = new Object();

    /**
     * Listing of every connected Transceiver of all classes.
     */
    private static HashSet<Transceiver>         transceivers = new HashSet<>();

    /**
     * Snapshot of statistics for all connected Transceiver's.
     */
    private static ClientStats          cumulativeStats = new ClientStats();

    //==========================================================================

    //--------------------------------------------------------------------------

    public void setAddress(short newAddress)
    {
        address = newAddress;
    }

    @Override
    public short getAddress()
    {
        return address;
    }

    //--------------------------------------------------------------------------

    public void setLicense(Object newLicense)
    {
        license = newLicense;
    }

    public Object getLicense()
    {
        return license;
    }

    //--------------------------------------------------------------------------

    @Override
    public void setGroup(short newGroup)
    {
        group = newGroup;
    }

    @Override
    public short getGroup()
    {
        return group;
    }

    //--------------------------------------------------------------------------

    public void setName(String newName)
    {
        name = newName;
    }

    @Override
    public String getName()
    {
        return name;
    }

    //--------------------------------------------------------------------------

    public void setConferenceName(String newConf)
    {
        conf = newConf;
    }

    public String getConferenceName()
    {
        return conf;
    }

    //--------------------------------------------------------------------------

    @Override
    public byte getState()
    {
        return state;
    }

    /**
     * Sets a new state for this transceiver.
     *
     * @param       newState the new state.
     *
     * @return      the previous state.
     *
     * @see com.dormelio.jinx.Transceiver
     */
    protected byte setState(byte newState)
    {
        byte    prev = state;

        state = newState;

        // The switch runs on every call, even when newState equals the previous state, so
        // stats.connect() or stats.disconnect() may run repeatedly.
        switch (state)
        {
        case 2:

            // Only network transceivers join the static set. Virtual ones therefore never count
            // toward getCumulativeStats() or getTransceiverCount().
            if (isNetwork() == true)
                txListAdd();

            stats.connect();
            break;

        case 3:

            if (isNetwork() == true)
                txListDel();

            stats.disconnect();
            break;

        default:
            break;
        }

        return prev;
    }

    /**
     * Add the transceiver to the cumulative client statistics snapshot.
     */
    private void txListAdd()
    {
        synchronized (statsLock)
        {
            // The set is a HashSet, so adding an already listed transceiver has no effect.
            transceivers.add(this);
        }
    }

    /**
     * Remove the transceiver from the cumulative client statistics snapshot.
     */
    private void txListDel()
    {
        synchronized (statsLock)
        {
            transceivers.remove(this);
        }
    }

    //--------------------------------------------------------------------------

    @Override
    public boolean isEnabled()
    {
        // Only state 2 is enabled, while isConnected() treats every state except 3 as connected. A
        // transceiver can therefore be connected but not enabled. The initial state is 3.
        return getState() == 2;
    }

    //--------------------------------------------------------------------------

    public boolean isConnected()
    {
        return getState() != 3;
    }

    //--------------------------------------------------------------------------

    /**
     * Returns 'true' if this transceiver provides direct access to a network.
     * Virtual transceivers set this property to 'false'.
     *
     * @return      'true' if this >transceiver has direct network access
     *              'false' if this is a virtual transcevier.
     */
    @Override
    public boolean isNetwork()
    {
        return true;
    }

    //--------------------------------------------------------------------------

    @Override
    public boolean isSecure()
    {
        return false;
    }

    //--------------------------------------------------------------------------

    @Override
    public String getCipher()
    {
        return null;
    }

    //--------------------------------------------------------------------------

    @Override
    public ClientStats getStatistics()
    {
        return stats;
    }

    //--------------------------------------------------------------------------

    @Override
    public void addPacketListener(PacketListener listener) throws TooManyListenersException
    {
        Debug.lockEnter(this, "addPacketListener", "listenerLock", listenerLock);

        synchronized (listenerLock)
        {
            // Exactly one packet listener is allowed; adding the same listener twice also throws.
            // Registering null leaves the slot free.
            if (pListener != null)
                throw new TooManyListenersException(getClass().getName() +
                    ": only 1 PacketListener allowed.");

            pListener = listener;
        }

        Debug.lockLeave(this, "addPacketListener", "listenerLock", listenerLock);
    }

    //--------------------------------------------------------------------------

    @Override
    public void removePacketListener(PacketListener listener)
    {
        Debug.lockEnter(this, "removePacketListener", "listenerLock", listenerLock);

        synchronized (listenerLock)
        {
            // Removing a listener other than the registered one is ignored.
            if (pListener == listener)
                pListener = null;
        }

        Debug.lockLeave(this, "removePacketListener", "listenerLock", listenerLock);
    }

    //--------------------------------------------------------------------------

    /**
     * Forwards a PacketEvent to the registered PacketListener.
     *
     * @param       event the PacketEvent to forward.
     */
    protected void fireOnPacket(PacketEvent event)
    {
        try
        {
            //  Grab a local copy of the listener (prevents locking).

            PacketListener  l = pListener;

            // The event is returned to the pool after delivery even when no listener is set, so a
            // listener must not keep it once onPacket returns. If the listener throws, dispose is
            // not reached and the failure is only logged.
            if (l != null)
                l.onPacket(event);

            event.dispose();                        // return to pool
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "fireOnPacket", t, true,
                "processing " + event.toString(true));
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Forwards a TransmitStatusEvent to the registered PacketListener.
     *
     * @param       event the TransmitStatusEvent to forward.
     */
    protected void fireTransmitComplete(TransmitStatusEvent event)
    {
        try
        {
            //  Grab a local copy of the listener (prevents locking).

            PacketListener  l = pListener;

            // Unlike fireOnPacket, this does not dispose the event.
            if (l != null)
                l.onTransmitStatus(event);
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "fireTransmitComplete", ex, true);
        }
    }

    //--------------------------------------------------------------------------

    @Override
    public void addTransceiverListener(TransceiverListener listener)
    {
        Debug.lockEnter(this, "addTransceiverListener", "listenerLock", listenerLock);

        synchronized (listenerLock)
        {
            // The list is replaced rather than modified, so fireTransceiverStatusChanged can
            // iterate a snapshot without holding listenerLock. Duplicate listeners are ignored.
            if (tListener.contains(listener) == false)
            {
                ArrayList<TransceiverListener>   copy = new ArrayList<>(tListener);

                copy.add(listener);
                tListener = copy;
            }
        }

        Debug.lockLeave(this, "addTransceiverListener", "listenerLock", listenerLock);
    }

    //--------------------------------------------------------------------------

    @Override
    public void removeTransceiverListener(TransceiverListener listener)
    {
        Debug.lockEnter(this, "removeTransceiverListener", "listenerLock", listenerLock);

        synchronized (listenerLock)
        {
            if (tListener.contains(listener) == true)
            {
                ArrayList<TransceiverListener>   copy = new ArrayList<>(tListener);

                copy.remove(listener);
                tListener = copy;
            }
        }

        Debug.lockLeave(this, "removeTransceiverListener", "listenerLock", listenerLock);
    }

    //--------------------------------------------------------------------------

    /**
     * Forwards a TransceiverEvent to registered TransceiverListeners.
     *
     * @param       action one of the TransceiverEvent constants.
     * @param       previous state of this transceiver prior to any state change.
     * @param       reason one of the DisconnectReason constants.
     *
     * @throws      JinxConnectionException if thrown by a TransceiverEvent listener.
     */
    protected void fireTransceiverStatusChanged(byte action, byte previous, byte reason) throws JinxConnectionException
    {
        TransceiverEvent    e =
            new TransceiverEvent(this, this, action, previous, reason);

        // All listeners receive the same event object, in registration order.
        for (TransceiverListener lst : tListener)
            try
            {
                lst.transceiverStatusChanged(e);
            }
            catch (JinxConnectionException ex)
            {
                // A connection exception stops delivery to the remaining listeners and reaches the
                // caller. Any other exception is logged and delivery continues.
                throw ex;
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "fireTransceiverStatusChanged", ex, true);
            }
    }

    //==========================================================================

    /**
     * Returns the accumulated statistics for all connected clients.
     *
     * @return      a ClientStats object containing global statistics.
     */
    public static ClientStats getCumulativeStats()
    {
        synchronized (statsLock)
        {
            // Each call accumulates into the same static object and returns it to every caller.
            // The object is read after statsLock is released.
            for (Transceiver tx : transceivers)
                cumulativeStats.accumulate(tx.getStatistics());
        }

        return cumulativeStats;
    }

    //--------------------------------------------------------------------------

    /**
     * Returns the number of transceivers of all types currently connected.
     *
     * @return      number of all connected transceivers.
     */
    public static int getTransceiverCount()
    {
        // Counts network transceivers that have entered state 2 and not yet entered state 3.
        return transceivers.size();
    }
}
