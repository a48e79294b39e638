package com.dormelio.jinx;

/**
 * Collects the segments of one message from one sender at one priority. The first segment carries
 * a positive message id and the number of segments to follow; each continuation carries the
 * negated id and a count one lower, down to 0 on the last. Segment headers have already been read
 * off; each segment's content is taken from its packet and appended.
 */
public class ReassemblyData
{
    private Object                      source;
    private short                       src;
    private short                       dst;
    private short                       grp;
    private byte                        pri;
    private byte                        msgID;
    private short                       left;
    private byte                        chnl;
    private byte                        cmd;
    private ProtocolBuffer              content;

    /**
     * Starts a message from its first segment, taking the packet's content.
     */
    public ReassemblyData(PacketEvent packet, byte msgID, short left, byte chnl, byte cmd)
    {
        this.source = packet.getSource();
        this.src = packet.getSourceAddress();
        this.dst = packet.getDestinationAddress();
        this.grp = packet.getGroupID();
        this.pri = packet.getPriority();
        this.msgID = msgID;
        this.left = left;
        this.chnl = chnl;
        this.cmd = cmd;
        this.content = packet.removeContent();
    }

    /**
     * Appends the next segment, taking the packet's content.
     *
     * @throws JinxProtocolException if the segment is not the next one of this message; the
     *         packet is then left untouched.
     */
    public void merge(PacketEvent packet, byte id, short left) throws JinxProtocolException
    {
        if (id != -msgID)
            throw new JinxProtocolException("Segment of message " + id + " from " + src +
                " while assembling message " + msgID + ".");

        if (left != this.left - 1)
            throw new JinxProtocolException("Segment count " + left + " of message " + msgID +
                " from " + src + ", expected " + (this.left - 1) + ".");

        ProtocolBuffer  seg = packet.removeContent();

        content.addPayload(seg);
        seg.dispose();
        this.left = left;
    }

    /**
     * @return true once the last segment has been merged.
     */
    public boolean isDone()
    {
        return left == 0;
    }

    /**
     * Hands the assembled content over to a new message.
     */
    public MessageEvent getMessage()
    {
        ProtocolBuffer  buf = content;

        content = null;
        return MessageEvent.getInstance(source, src, dst, grp, pri, chnl, cmd, buf);
    }
}
