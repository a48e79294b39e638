/*
 * Checks the text ControlProtocol.messageToString gives for each control command and its payload.
 * render writes a payload with a DataOutputStream and feeds the bytes back through a
 * DataInputStream, so each lambda lays out fields in the exact order the decoder reads them.
 * Property payloads come from Client.encodePropertyDef and encodeProperty, ended by a short 0. The
 * second test covers unknown commands and how a decoding exception is appended to the text decoded
 * so far.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.ControlProtocol.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ControlProtocolTest {
	/**
	 * A payload writer that may throw IOException, which a java.util.function.Consumer could not.
	 */
	interface Payload {
		void write(DataOutputStream out) throws IOException;
	}

	final JinxProtocol protocol = new ControlProtocol();
	/**
	 * An offline Client, used only to encode properties.
	 */
	final Client client = new Client();

	String render(byte cmd, Payload p) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p.write(new DataOutputStream(bytes));
		return protocol.messageToString(cmd, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	void check(byte cmd, String expected, Payload p) throws IOException {
		assertEquals(expected, render(cmd, p));
	}

	@Test
	void everyCommandIsRenderedWithItsPayload() throws IOException {
		check(REQUEST_CHANNEL, "RequestChannel - chat", o -> o.writeUTF("chat"));
		check(DEFINE_CHANNEL, "DefineChannel - chat=5", o -> { o.writeUTF("chat"); o.writeByte(5); });
		check(RELEASE_CHANNEL, "ReleaseChannel - 5", o -> o.writeByte(5));
		check(ABORT_CHANNEL, "AbortChannel - chat", o -> o.writeUTF("chat"));
		check(WATCH_CHANNELS, "WatchChannels - true", o -> o.writeBoolean(true));
		// A count byte and that many names, each printed on its own indented line.
		check(NEW_CHANNEL, "NewChannel - 2 channels:\n  a\n  b", o -> { o.writeByte(2); o.writeUTF("a"); o.writeUTF("b"); });
		check(CHANNEL_UP, "ChannelUp - 5", o -> o.writeByte(5));
		check(WATCH_CHANNEL, "WatchChannel - 5=false", o -> { o.writeByte(5); o.writeBoolean(false); });
		// Channel byte, member count, then that many shorts; the expected text ends with a space.
		check(JOIN_CHANNEL, "JoinChannel - 3 members on channel 5: 1, 2, 3 ", o -> {
			o.writeByte(5); o.writeShort(3); o.writeShort(1); o.writeShort(2); o.writeShort(3); });
		check(LEAVE_CHANNEL, "LeaveChannel - 1 members on channel 5: 4 ", o -> { o.writeByte(5); o.writeShort(1); o.writeShort(4); });
		check(GET_PROTOCOL, "GetProtocol - chat", o -> o.writeUTF("chat"));
		check(CHANNEL_PROTOCOL, "ChannelProtocol - protocol[chat] = x.Chat", o -> { o.writeUTF("chat"); o.writeUTF("x.Chat"); });
		// An int count, then per member two strings and two shorts, printed as
		// second[first]=third(fourth).
		check(ADD_MEMBER, "AddMember\n   Bob[bob@x]=3(2)\n   Al[al]=4(-32767)", o -> {
			o.writeInt(2);
			o.writeUTF("bob@x"); o.writeUTF("Bob"); o.writeShort(3); o.writeShort(2);
			o.writeUTF("al"); o.writeUTF("Al"); o.writeShort(4); o.writeShort(-32767); });
		check(REMOVE_MEMBER, "RemoveMember - 3", o -> o.writeShort(3));
		// Property lists as the connection writes them; an entry of unknown scope keeps the rest aligned.
		check(DEFINE_PROPERTIES, "DefineProperties\n   global(1): topic=String news\n   client(2): hand=Boolean false"
				+ "\n   INVALID SCOPE(4): odd\n   group(3): color=Integer 7", o -> {
			client.encodePropertyDef(o, "topic", (short) 1, GLOBAL_SCOPE, new PropertyValue("news"));
			client.encodePropertyDef(o, "hand", (short) 2, CLIENT_SCOPE, new PropertyValue(false));
			client.encodePropertyDef(o, "odd", (short) 4, (byte) 9, new PropertyValue(new byte[3]));
			client.encodePropertyDef(o, "color", (short) 3, GROUP_SCOPE, new PropertyValue(7));
			// The short 0 ends the property list.
			o.writeShort(0); });
		check(SET_PROPERTIES, "SetProperties\n   global(1)=String news\n   client(2,3)=Boolean true"
				+ "\n   INVALID SCOPE - 9: 4\n   group(3,-1)=Integer Array [2]", o -> {
			// For global scope the client short is not printed; client and group scopes print it
			// after the property id.
			client.encodeProperty(o, GLOBAL_SCOPE, (short) -32767, (short) 1, new PropertyValue("news"));
			client.encodeProperty(o, CLIENT_SCOPE, (short) 3, (short) 2, new PropertyValue(true));
			client.encodeProperty(o, (byte) 9, (short) 3, (short) 4, new PropertyValue("?"));
			client.encodeProperty(o, GROUP_SCOPE, (short) -1, (short) 3, new PropertyValue(new int[2]));
			o.writeShort(0); });
		// A count, then per group an id, a name and a flag where true prints temp and false
		// permanent.
		check(CREATE_GROUP, "CreateGroup\n   red(2,temp)\n   blue(3,permanent)", o -> {
			o.writeShort(2); o.writeShort(2); o.writeUTF("red"); o.writeBoolean(true);
			o.writeShort(3); o.writeUTF("blue"); o.writeBoolean(false); });
		check(DELETE_GROUP, "DeleteGroup\n    2\n    3", o -> { o.writeShort(2); o.writeShort(2); o.writeShort(3); });
		check(JOIN_GROUP, "JoinGroup  adding 4,5 to group 2", o -> { o.writeShort(2); o.writeShort(2); o.writeShort(4); o.writeShort(5); });
		check(RENAME_GROUP, "RenameGroup - 2 renamed to 'green'", o -> { o.writeShort(2); o.writeUTF("green"); });
		long base = 1_600_000_000_000L;
		// The offset is printed signed after the date, as +250ms and -40ms.
		check(SESSION_TIME, "SessionTime - " + new Date(base) + "+250ms", o -> { o.writeLong(base); o.writeLong(250); });
		check(SESSION_TIME, "SessionTime - " + new Date(base) + "-40ms", o -> { o.writeLong(base); o.writeLong(-40); });
	}

	@Test
	void unknownCommandsAndTruncatedPayloads() throws IOException {
		assertEquals("[ unknown control command - -1 ]", protocol.commandToString((byte) -1));
		// An unknown command still renders and its payload is ignored.
		check((byte) 0x7f, "[ unknown control command - 127 ]", o -> o.writeInt(1));
		// The count promises 3 members but the payload holds 1, so the second read hits end of
		// stream and the exception follows the text already printed.
		check(JOIN_CHANNEL, "JoinChannel - 3 members on channel 5: 1,   [ exception java.io.EOFException while decoding packet ]",
				o -> { o.writeByte(5); o.writeShort(3); o.writeShort(1); });
		// The first entry decodes; the hand-written second one carries a value coding the decoder
		// rejects.
		check(SET_PROPERTIES, "SetProperties\n   global(1)=Integer 2  [ exception java.io.IOException: "
				+ "Invalid property value coding. while decoding packet ]", o -> {
			client.encodeProperty(o, GLOBAL_SCOPE, (short) 0, (short) 1, new PropertyValue(2));
			o.writeShort(2); o.writeByte(GLOBAL_SCOPE); o.writeByte(0); });
	}
}
