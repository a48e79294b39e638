package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A state change of a Connector's connection, as its transceiver reported it: the address and
 * name at the time, the action (new state: 1 connecting, 2 connected, 3 disconnected), the state
 * before it and the reason (an index into TransceiverEvent.REASONS).
 */
public class ConnectionEvent extends EventObject
{
    private short                       address;
    private String                      name;
    private byte                        action;
    private byte                        previous;
    private byte                        reason;
    private Transceiver                 transceiver;

    public ConnectionEvent(Object source, short address, String name, byte action,
                           byte previous, byte reason, Transceiver tx)
    {
        super(source);
        this.address = address;
        this.name = name;
        this.action = action;
        this.previous = previous;
        this.reason = reason;
        this.transceiver = tx;
    }

    public short getAddress()
    {
        return address;
    }

    public byte getAction()
    {
        return action;
    }

    public byte getPreviousState()
    {
        return previous;
    }

    public byte getReason()
    {
        return reason;
    }

    public Transceiver getTransceiver()
    {
        return transceiver;
    }

    @Override
    public String toString()
    {
        return "ConnectionEvent[address=" + address + ", name=" + name + ", action=" + action +
            ", previous=" + previous + ", reason=" + reason + "]";
    }
}
