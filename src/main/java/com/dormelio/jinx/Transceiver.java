package com.dormelio.jinx;

import java.util.TooManyListenersException;

/**
 * The lowest layer of the stack: it puts packets on a medium and brings inbound packets up to its
 * one PacketListener. States: 1 connecting, 2 enabled (connected and working), 3 disconnected.
 */
public interface Transceiver
{
    /** Queues a packet for transmission. */
    public void onPacket(PacketEvent event);

    /** Queues a transmit status event; it comes back complete once the packets before it left. */
    public void onTransmitStatus(TransmitStatusEvent event);

    /** Disconnects, giving the reason (an index into TransceiverEvent.REASONS). */
    public void disconnect(byte reason);

    public short getAddress();

    public void setGroup(short group);

    public short getGroup();

    public String getName();

    public byte getState();

    public boolean isEnabled();

    /** False for virtual transceivers without direct network access. */
    public boolean isNetwork();

    public boolean isSecure();

    /** The cipher suite of the channel, or null if it is not secure. */
    public String getCipher();

    /** The current transmit speed in bits per second. */
    public int getMaxXmitSpeed();

    public ClientStats getStatistics();

    /** Sets the one listener of inbound packets; a second one is refused. */
    public void addPacketListener(PacketListener listener) throws TooManyListenersException;

    public void removePacketListener(PacketListener listener);

    public void addTransceiverListener(TransceiverListener listener);

    public void removeTransceiverListener(TransceiverListener listener);
}
