package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.TooManyListenersException;

/**
 * Base of the layer between a Connection and its Transceiver. Calling onMessage/onTransmitStatus
 * sends down the stack; inbound messages and completed transmit status events go up to the one
 * MessageListener registered for their channel, and connection state changes to every
 * ConnectionListener.
 */
public abstract class Connector implements MessageListener
{
    /**
     * Message listeners indexed by channel (0..255, the channel byte taken unsigned).
     */
    private MessageListener[]           msgListeners = new MessageListener[256];

    /**
     * Connection listeners; replaced rather than modified so firing needs no lock.
     */
    private ArrayList<ConnectionListener>       connListeners = new ArrayList<>();

    /**
     * Synchronization object to prevent listener list modifications.
     */
    private Object                      listenerLock = new Object();

    //==========================================================================

    public abstract void disconnect();

    public abstract short getAddress();

    public abstract short getGroupID();

    public abstract void setGroupID(short id);

    public abstract String getName();

    /** Milliseconds since the connection came up, 0 while disconnected. */
    public abstract long getConnectedMillis();

    public abstract boolean isEnabled();

    /** Current transmit speed in bits per second. */
    public abstract int getMaxXmitSpeed();

    //--------------------------------------------------------------------------

    /**
     * Sets the listener of a channel. Each channel has at most one; registering the listener
     * already set again does nothing.
     *
     * @throws TooManyListenersException if another listener holds the channel.
     */
    public void addMessageListener(byte chnl, MessageListener listener) throws TooManyListenersException
    {
        Debug.lockEnter(this, "addMessageListener", "listenerLock", listenerLock);

        synchronized (listenerLock)
        {
            MessageListener old = msgListeners[chnl & 0xff];

            if (old != null && old != listener)
                throw new TooManyListenersException(getClass().getName() +
                    ": channel " + chnl + " already has a MessageListener.");

            msgListeners[chnl & 0xff] = listener;
        }

        Debug.lockLeave(this, "addMessageListener", "listenerLock", listenerLock);
    }

    /**
     * Clears the listener of a channel if it is the given one.
     */
    public void removeMessageListener(byte chnl, MessageListener listener)
    {
        synchronized (listenerLock)
        {
            if (msgListeners[chnl & 0xff] == listener)
                msgListeners[chnl & 0xff] = null;
        }
    }

    public void addConnectionListener(ConnectionListener listener)
    {
        synchronized (listenerLock)
        {
            if (connListeners.contains(listener) == false)
            {
                ArrayList<ConnectionListener>   copy = new ArrayList<>(connListeners);

                copy.add(listener);
                connListeners = copy;
            }
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Hands an inbound message to the listener of its channel. As with packets, the message is
     * disposed once the listener returns (or at once without a listener), so a listener that
     * keeps the message or its content must clone it or remove the content.
     */
    protected void fireOnMessage(MessageEvent msg)
    {
        MessageListener l = msgListeners[msg.getChannel() & 0xff];

        if (DebugFlags.MESSAGES.show())
            LogSupport.message("Recv chnl=" + msg.getChannel() + ", from=" +
                msg.getSourceAddress() + ", cmd=" + msg.getCommand() +
                ((l == null) ? " (no listener)" : ""));

        try
        {
            if (l != null)
                l.onMessage(msg);
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "fireOnMessage", t, true, "processing " + msg);
        }

        msg.dispose();
    }

    /**
     * Hands a completed transmit status event to the listener of its channel.
     */
    protected void fireOnTransmitStatus(TransmitStatusEvent event)
    {
        MessageListener l = msgListeners[event.getChannel() & 0xff];

        try
        {
            if (l != null)
                l.onTransmitStatus(event);
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "fireOnTransmitStatus", ex, true);
        }
    }

    /**
     * Tells every connection listener of a state change, in registration order. A failing
     * listener is logged and the rest still hear it.
     */
    protected void fireConnectionStatusChanged(short address, String name, byte action,
                                               byte previous, byte reason, Transceiver tx)
    {
        ConnectionEvent e = new ConnectionEvent(this, address, name, action, previous, reason, tx);

        for (ConnectionListener lst : connListeners)
            try
            {
                lst.connectionStatusChanged(e);
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "fireConnectionStatusChanged", ex, true);
            }
    }
}
