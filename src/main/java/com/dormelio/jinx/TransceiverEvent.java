package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A state change of a Transceiver: the action (the new state: 1 connecting, 2 enabled,
 * 3 disconnected), the state before it and the reason, an index into REASONS.
 */
public class TransceiverEvent extends EventObject
{
    /** Reason texts: 0 none, 1 local, 2 remote, 3 I/O error, 4 timeout. */
    public static final String[]        REASONS =
        { "none", "local", "remote", "I/O error", "timeout" };

    private Transceiver                 transceiver;
    private byte                        action;
    private byte                        previous;
    private byte                        reason;

    public TransceiverEvent(Object source, Transceiver tx, byte action, byte previous, byte reason)
    {
        super(source);
        this.transceiver = tx;
        this.action = action;
        this.previous = previous;
        this.reason = reason;
    }

    public Transceiver getTransceiver()
    {
        return transceiver;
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

    @Override
    public String toString()
    {
        return "TransceiverEvent[action=" + action + ", previous=" + previous + ", reason=" +
            ((reason >= 0 && reason < REASONS.length) ? REASONS[reason] : "" + reason) + "]";
    }
}
