package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A marker sent down the stack behind a channel's messages. The transceiver queues it at its
 * priority and marks it complete when it comes out of the queue, after the packets queued ahead of
 * it; the Connector then gives it to the listener of its channel.
 */
public class TransmitStatusEvent extends EventObject
{
    private byte                        channel;
    private byte                        priority;
    private volatile boolean            complete = false;

    public TransmitStatusEvent(Object source, byte channel, byte priority)
    {
        super(source);
        this.channel = channel;
        this.priority = priority;
    }

    public byte getChannel()
    {
        return channel;
    }

    public byte getPriority()
    {
        return priority;
    }

    public boolean isTransmitComplete()
    {
        return complete;
    }

    public void setTransmitComplete()
    {
        complete = true;
    }

    @Override
    public String toString()
    {
        return "TransmitStatusEvent[chnl=" + channel + ", pri=" + priority +
            ", complete=" + complete + "]";
    }
}
