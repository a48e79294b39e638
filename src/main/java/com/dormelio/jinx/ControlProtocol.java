package com.dormelio.jinx;

import com.dormelio.util.ShortList;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Date;

/** This class defines the jinx protocol for the control channel. The control
channel is used for communication related to other channels, members and
groups, as well as properties and session time.
*/

public class ControlProtocol
    extends JinxProtocolAdapter
{

  /** Command: request a channel by name. */

  public static final byte REQUEST_CHANNEL = 0x01;

  /** Command: define a channel name and identifier. */

  public static final byte DEFINE_CHANNEL = 0x02;

  /** Command: release a channel by identifier. */

  public static final byte RELEASE_CHANNEL = 0x03;

  /** Command: request abortion of a channel by name. */

  public static final byte ABORT_CHANNEL = 0x04;

  /** Command: watch for channel creation/destruction. */

  public static final byte WATCH_CHANNELS = 0x05;

  /** Command: announce new channels. */

  public static final byte NEW_CHANNEL = 0x06;

  /** Command: announce a channel that is up. */

  public static final byte CHANNEL_UP = 0x07;

  /** Command: watch a channel or stop watching a channel. */

  public static final byte WATCH_CHANNEL = 0x08;

  /** Command: join a channel. */

  public static final byte JOIN_CHANNEL = 0x09;

  /** Command: leave a channel */

  public static final byte LEAVE_CHANNEL = 0x0a;

  /** Command: get protocol command for a channel by name. */

  public static final byte GET_PROTOCOL = 0x0b;

  /** Command: channel protocol command. */

  public static final byte CHANNEL_PROTOCOL = 0x0c;

  /** Command: add a new member. */

  public static final byte ADD_MEMBER = 0x11;

  /** Command: remove a member. */

  public static final byte REMOVE_MEMBER = 0x12;

  /** Command: define a set of properties. */

  public static final byte DEFINE_PROPERTIES = 0x21;

  /** Command: set properties in a property store. */

  public static final byte SET_PROPERTIES = 0x22;

  /** Command: create a set of new groups. */

  public static final byte CREATE_GROUP = 0x31;

  /** Command: remove a set of groups. */

  public static final byte DELETE_GROUP = 0x32;

  /** Command: join a set of groups. */

  public static final byte JOIN_GROUP = 0x33;

  /** Command: rename a group */

  public static final byte RENAME_GROUP = 0x34;

  /** Command: synchronize session time. */

  public static final byte SESSION_TIME = 0x41;

  /** Control channel name. */

  public static final String CHANNEL = "control";

  /** Control channel priority. */

  public static final byte PRIORITY = 1;

  /** Property value type code: boolean. */

  public static final byte BOOLEAN_PROP = 0x01;

  /** Property value type code: byte. */

  public static final byte BYTE_PROP = 0x02;

  /** Property value type code: short. */

  public static final byte SHORT_PROP = 0x03;

  /** Property value type code: integer. */

  public static final byte INTEGER_PROP = 0x04;

  /** Property value type code: long. */

  public static final byte LONG_PROP = 0x05;

  /** Property value type code: float. */

  public static final byte FLOAT_PROP = 0x06;

  /** Property value type code: double. */

  public static final byte DOUBLE_PROP = 0x07;

  /** Property value type code: character. */

  public static final byte CHAR_PROP = 0x08;

  /** Property value type code: String. */

  public static final byte STRING_PROP = 0x09;

  /** Property value type code: Array. */

  public static final byte ARRAY_PROP = 0x10;

  /** Property scope: client-level property. */

  public static final byte CLIENT_SCOPE = 0x00;

  /** Property scope: global property. */

  public static final byte GLOBAL_SCOPE = 0x01;

  /** Property scope: group-level property. */

  public static final byte GROUP_SCOPE = 0x02;

  /** Name of device type  property */

  public static final String DEVICE_PROP = "jinx.deviceType";

/* ControlProtocol CONSTRUCTOR Constructor. Defines the "control" channel. */

  public ControlProtocol() {
    // Registers the control channel under the name "control" with priority 1, so this protocol is
    // bound to that channel as soon as it is constructed.
    defineChannel(CHANNEL,PRIORITY);
  }

/* commandToString Converts a message type into a string identifying the
message type.

PARAMETERS: type (byte): the message type to convert

RETURNS: String: the name of the message */

  public String commandToString(byte type) {
    // Unknown codes produce a bracketed text with the signed numeric value instead of throwing, so
    // a log line can always be built.
    switch (type) {
    case REQUEST_CHANNEL:
      return("RequestChannel");
    case DEFINE_CHANNEL:
      return("DefineChannel");
    case RELEASE_CHANNEL:
      return("ReleaseChannel");
    case ABORT_CHANNEL:
      return("AbortChannel");
    case WATCH_CHANNELS:
      return("WatchChannels");
    case NEW_CHANNEL:
      return("NewChannel");
    case CHANNEL_UP:
      return("ChannelUp");
    case WATCH_CHANNEL:
      return("WatchChannel");
    case JOIN_CHANNEL:
      return("JoinChannel");
    case LEAVE_CHANNEL:
      return("LeaveChannel");
    case GET_PROTOCOL:
      return("GetProtocol");
    case CHANNEL_PROTOCOL:
      return("ChannelProtocol");
    case ADD_MEMBER:
      return("AddMember");
    case REMOVE_MEMBER:
      return("RemoveMember");
    case DEFINE_PROPERTIES:
      return("DefineProperties");
    case SET_PROPERTIES:
      return("SetProperties");
    case CREATE_GROUP:
      return("CreateGroup");
    case DELETE_GROUP:
      return("DeleteGroup");
    case JOIN_GROUP:
      return("JoinGroup");
    case RENAME_GROUP:
      return("RenameGroup");
    case SESSION_TIME:
      return("SessionTime");
    default:
      return("[ unknown control command - " + type + " ]");
    }
  }

/* messageToString Converts a message to a string that can be logged.
Decode failures are caught and appended to the result.

PARAMETERS: type (byte) - the type of message to convert.
data (DataInputStream) - stream of data to decode.

RETURNS: String: the message data in string form */

  public String messageToString(byte type, DataInputStream data) {
    // The command name always leads the result; the decoded fields are appended to it, so a
    // truncated message still shows its type.
    String result = commandToString(type);

    // Any read failure, including end of stream on a short packet, is caught below, so the text
    // decoded so far is kept and returned.
    try {
      switch (type) {
      case REQUEST_CHANNEL:         // 0x01
        String name = data.readUTF();
        result += " - " + name;
        break;
      case DEFINE_CHANNEL:          // 0x02
        name = data.readUTF();
        byte channelId = data.readByte();
        result += " - " + name + "=" + channelId;
        break;
      case RELEASE_CHANNEL:         // 0x03
        channelId = data.readByte();
        result += " - " + channelId;
        break;
      case ABORT_CHANNEL:           // 0x04
        name = data.readUTF();
        result += " - " + name;
        break;
      case WATCH_CHANNELS:          // 0x05
        boolean watch = data.readBoolean();
        result += " - " + watch;
        break;
      case NEW_CHANNEL:             // 0x06
        // The count is a signed byte, so a count byte of 0x80 or more reads as negative and the
        // loop lists no names.
        int count = data.readByte();
        result += " - " + count + " channels:";
        while ( count > 0 ) {
          name = data.readUTF();
          result += "\n  " + name;
          count--;
        }
        break;
      case CHANNEL_UP:              // 0x07
        channelId = data.readByte();
        result += " - " + channelId;
        break;
      case WATCH_CHANNEL:           // 0x08
        channelId = data.readByte();
        watch = data.readBoolean();
        result += " - " + channelId + "=" + watch;
        break;
      case JOIN_CHANNEL:            // 0x09
      case LEAVE_CHANNEL:           // 0x0a
        channelId = data.readByte();
        // Member counts here are shorts, while ADD_MEMBER uses an int count.
        count = data.readShort();
        result += " - " + count + " members on channel " + channelId + ": ";
        // The post-decrement makes count reach 0 on the last id, which gets a trailing space
        // instead of a comma: three ids 1, 2, 3 give "1, 2, 3 ".
        while ( count-- > 0 ) {
          short id = data.readShort();
          if ( count == 0 )
            result += id + " ";
          else
            result += id + ", ";
        }
        break;
      case GET_PROTOCOL:            // 0x0b
        name = data.readUTF();
        result += " - " + name;
        break;
      case CHANNEL_PROTOCOL:        // 0x0c
        name = data.readUTF();
        String protocol = data.readUTF();
        result += " - protocol[" + name + "] = " + protocol;
        break;
      case ADD_MEMBER:              // 0x11
      {
        // Each member entry is jid, display name, member id and group id, read in that order; the
        // member count is a full int.
        count = data.readInt();
        while (count-- > 0) {
          String jid = data.readUTF();
          String display = data.readUTF();
          short id = data.readShort();
          short gid = data.readShort();
          result += "\n   " + display + "[" + jid + "]=" + id + "(" + gid
              + ")";
        }
        break;
      }

      case REMOVE_MEMBER:                   // 0x12
      {
        short id = data.readShort();
        result += " - " + id;
        break;
      }

      case DEFINE_PROPERTIES:
      {
        // There is no count here: each entry starts with a short, and a value of zero or less ends
        // the list. That short is the property id.
        for (short id = data.readShort(); id > 0; id = data.readShort()) {
          name = data.readUTF();
          byte scope = data.readByte();
          PropertyValue value = PropertyValue.decode(data);
          // The value is decoded before the scope is checked, so the next entry starts at the
          // right byte even when the scope is invalid.
          switch (scope) {
            case CLIENT_SCOPE:
              result += "\n   client(" + id + "): " + name + "=" + value;
              break;
            case GLOBAL_SCOPE:
              result += "\n   global(" + id + "): " + name + "=" + value;
              break;
            case GROUP_SCOPE:
              result += "\n   group(" + id + "): " + name + "=" + value;
              break;
            default:
              // An unknown scope prints only the name, even though its value has already been
              // consumed.
              result += "\n   INVALID SCOPE(" + id + "): " + name;
              break;
          }
        }

        break;
      }

      case SET_PROPERTIES:
      {
        // As with DEFINE_PROPERTIES, a property id of zero or less ends the list.
        for (short id = data.readShort(); id > 0; id = data.readShort()) {
          byte scope = data.readByte();
          short owner;
          // Only client and group entries carry an owner short. Global and unknown scopes go
          // straight to the value, so reading an owner for them would misalign every later field.
          if (scope == CLIENT_SCOPE || scope == GROUP_SCOPE)
            owner = data.readShort();
          else
            owner = -32767;
          PropertyValue value = PropertyValue.decode(data);
          switch (scope) {
            case CLIENT_SCOPE:
              result += "\n   client(" + id + "," + owner + ")=" + value;
              break;
            case GLOBAL_SCOPE:
              result += "\n   global(" + id + ")=" + value;
              break;
            case GROUP_SCOPE:
              result += "\n   group(" + id + "," + owner + ")=" + value;
              break;
            default:
              result += "\n   INVALID SCOPE - " + scope + ": " + id;
              break;
          }
        }

        break;
      }

      case CREATE_GROUP:            // 0x31
      {
        // Each group entry is id, name and a temporary flag, in that order.
        count = data.readShort();
        for (int i=0; i < count; i++) {
          short id = data.readShort();
          String groupName = data.readUTF();
          boolean temp = data.readBoolean();
          result += "\n   " + groupName + "(" + id + "," +
                            (temp ? "temp)" : "permanent)");
        }
        break;
      }

      case DELETE_GROUP:            // 0x32
      {
        count = data.readShort();
        for (int i=0; i < count; i++) {
          short id = data.readShort();
          result += "\n    " + id;
        }
        break;
      }

      case JOIN_GROUP:              // 0x33
      {
        // The group id comes before the member count. The ids are joined with commas and no
        // trailing separator, for example "adding 4,5 to group 2".
        short gid = data.readShort();
        count = data.readShort();
        result += "  adding ";
        for (int i=0; i < count; i++) {
          short id = data.readShort();
          if (i == 0)
            result += id;
          else
            result += "," + id;
        }
        result += " to group " + gid;
        break;
      }

      case RENAME_GROUP:            // 0x34
      {
        short gid = data.readShort();
        String groupName = data.readUTF();
        result += " - " + gid + " renamed to '" + groupName + "'";
        break;
      }

      case SESSION_TIME:
        // The base is milliseconds since the epoch and is shown as a Date. The delta follows with
        // an explicit sign: 250 gives "+250ms", and -40 gives "-40ms" from the number's own minus.
        long base = data.readLong();
        long delta = data.readLong();
        result += " - " + (new Date(base));
        if ( delta < 0 )
          result += delta + "ms";
        else
          result += "+" + delta + "ms";
        break;
      }
    }
    catch (Exception e) {
      result += "  [ exception " + e + " while decoding packet ]";
    }

    return(result);
  }

  /** Validates whether the given value is of a type that can be used as a
      property value.
      @param value The value to test.
      @return <CODE>true</CODE> if the given value is a boxed primitive, a
      <CODE>String</CODE>, or an array of primitives or strings,
      <CODE>false</CODE> otherwise. */

  public static boolean validatePropertyValue(Serializable value)
  {
    // The accepted types are the scalar and primitive-array types that have a property type code,
    // plus String and String[]. Boxed arrays such as Integer[] are rejected here.
    if (value instanceof Boolean)
      return true;

    else if (value instanceof Byte)
      return true;

    else if (value instanceof Short)
      return true;

    else if (value instanceof Integer)
      return true;

    else if (value instanceof Long)
      return true;

    else if (value instanceof Float)
      return true;

    else if (value instanceof Double)
      return true;

    else if (value instanceof Character)
      return true;

    else if (value instanceof String)
      return true;

    else if (value instanceof boolean[])
      return true;

    else if (value instanceof byte[])
      return true;

    else if (value instanceof short[])
      return true;

    else if (value instanceof int[])
      return true;

    else if (value instanceof long[])
      return true;

    else if (value instanceof float[])
      return true;

    else if (value instanceof double[])
      return true;

    else if (value instanceof char[])
      return true;

    else if (value instanceof String[])
      return true;

    else
      return false;
  }

  /** Encodes a property value into the given stream.
      @param out The stream to which to write.
      @param value The value to write. */

  public static void encodePropertyValue(ObjectOutputStream out,
                                         Serializable value) throws IOException
  {
    // Arrays must be handled first, because getTypeCode resolves an array to its component type
    // and would otherwise yield a scalar code for it. A null value throws NullPointerException
    // here, before anything is written.
    if (isArray(value)) {
      encodeArrayValue(out,value);
      return;
    }

    // The type code is computed before the first write, so an unsupported type throws
    // IllegalArgumentException and nothing is written to the stream.
    byte typecode = getTypeCode(value);
    // Scalar layout: one type-code byte followed by the value in DataOutput format. For example,
    // Integer 7 is written as 0x04 followed by four bytes.
    out.writeByte(typecode);
    switch (typecode) {
    case BOOLEAN_PROP:
      out.writeBoolean(((Boolean)value).booleanValue());
      break;

    case BYTE_PROP:
      out.writeByte(((Byte)value).byteValue());
      break;

    case SHORT_PROP:
      out.writeShort(((Short)value).shortValue());
      break;

    case INTEGER_PROP:
      out.writeInt(((Integer)value).intValue());
      break;

    case LONG_PROP:
      out.writeLong(((Long)value).longValue());
      break;

    case FLOAT_PROP:
      out.writeFloat(((Float)value).floatValue());
      break;

    case DOUBLE_PROP:
      out.writeDouble(((Double)value).doubleValue());
      break;

    case CHAR_PROP:
      out.writeChar(((Character)value).charValue());
      break;

    case STRING_PROP:
      // writeUTF throws UTFDataFormatException when the modified UTF-8 form exceeds 65535 bytes,
      // so longer strings cannot be sent as property values.
      out.writeUTF((String)value);
      break;

    default:
      out.writeObject(value);
    }
  }

  /** Tests if the property value is an array value
      @param value the property value
      @return true if it is an array */

  private static boolean isArray(Serializable value)
  {
    // Only the runtime class is tested, so any array type passes, including ones getTypeCode later
    // rejects.
    return value.getClass().isArray();
  }

  /** Returns the typecode for the provided value (the component type for
      arrays)
      @param value the property value
      @throws IllegalArgumentException if the value isn't valid */

  private static byte getTypeCode(Serializable value)
  {
    // Primitive and boxed forms map to the same code, so int[] and Integer both give INTEGER_PROP.
    // The codes must stay in step with getClass and with the decoder switches.
    Class<?> cls = value.getClass();
    if (cls.isArray())
      cls = cls.getComponentType();

    if (cls.equals(Boolean.TYPE) || cls.equals(Boolean.class))
      return BOOLEAN_PROP;
    else if (cls.equals(Byte.TYPE) || cls.equals(Byte.class))
      return BYTE_PROP;
    else if (cls.equals(Short.TYPE) || cls.equals(Short.class))
      return SHORT_PROP;
    else if (cls.equals(Integer.TYPE) || cls.equals(Integer.class))
      return INTEGER_PROP;
    else if (cls.equals(Long.TYPE) || cls.equals(Long.class))
      return LONG_PROP;
    else if (cls.equals(Float.TYPE) || cls.equals(Float.class))
      return FLOAT_PROP;
    else if (cls.equals(Double.TYPE) || cls.equals(Double.class))
      return DOUBLE_PROP;
    else if (cls.equals(Character.TYPE) || cls.equals(Character.class))
      return CHAR_PROP;
    else if (cls.equals(String.class))
      return STRING_PROP;
    else
      throw new IllegalArgumentException("Unvalid property type "
                                         + cls.getName());
  }

  /** Returns the array component class for the provided typecode
      @param typecode the property value type code
      @return the component class, or Serializable for unknown codes */

  private static Class<?> getClass(byte typecode)
  {
    // This is the inverse of getTypeCode for array components. It returns primitive classes so
    // that decoded arrays are primitive arrays, for example int[] rather than Integer[].
    switch (typecode) {
    case BOOLEAN_PROP:
      return Boolean.TYPE;
    case BYTE_PROP:
      return Byte.TYPE;
    case SHORT_PROP:
      return Short.TYPE;
    case INTEGER_PROP:
      return Integer.TYPE;
    case LONG_PROP:
      return Long.TYPE;
    case FLOAT_PROP:
      return Float.TYPE;
    case DOUBLE_PROP:
      return Double.TYPE;
    case CHAR_PROP:
      return Character.TYPE;
    case STRING_PROP:
      return String.class;
    default:
      // With an unknown code and a length of 0, decodeArrayValue never reaches its throwing
      // default case and returns an empty Serializable[].
      return Serializable.class;
    }
  }

  /** Encodes an array value into the given stream.
      @param out The stream to which to write.
      @param value The value to write. */

  private static void encodeArrayValue(ObjectOutputStream out,
                                       Serializable value) throws IOException
  {
    byte type = getTypeCode(value);
    int len = Array.getLength(value);

    // Array layout: ARRAY_PROP, an int length, the component type code, then the elements. For
    // example, int[]{7,9} takes 1+4+1+8 = 14 bytes.
    out.writeByte(ARRAY_PROP);
    out.writeInt(len);
    out.writeByte(type);
    for (int i=0; i < len; i++) {
      switch (type) {
      case BOOLEAN_PROP:
        out.writeBoolean(Array.getBoolean(value,i));
        break;
      case BYTE_PROP:
        out.writeByte(Array.getByte(value,i));
        break;
      case SHORT_PROP:
        out.writeShort(Array.getShort(value,i));
        break;
      case INTEGER_PROP:
        out.writeInt(Array.getInt(value,i));
        break;
      case LONG_PROP:
        out.writeLong(Array.getLong(value,i));
        break;
      case FLOAT_PROP:
        out.writeFloat(Array.getFloat(value,i));
        break;
      case DOUBLE_PROP:
        out.writeDouble(Array.getDouble(value,i));
        break;
      case CHAR_PROP:
        out.writeChar(Array.getChar(value,i));
        break;
      case STRING_PROP:
        out.writeUTF((String)Array.get(value,i));
        break;
      }
    }
  }

  /** A utility method that decodes a property value from the given stream.
   *
   * @param in    The stream from which to read.
   *
   * @return the decoded value
   *
   * @exception Exception If the value cannot be decoded. */

  public static Serializable decodePropertyValue(DataInputStream in)
      throws Exception
  {
    // Each case must read exactly what the matching branch of encodePropertyValue wrote, in the
    // same order. Any unlisted code throws JinxException.
    byte typecode = in.readByte();
    switch ( typecode ) {
    case BOOLEAN_PROP:
      // The shared Boolean constants are returned instead of new instances.
      return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;

    case BYTE_PROP:
      return Bytes.get(in.readByte());

    case SHORT_PROP:
      return ShortList.get(in.readShort());

    case INTEGER_PROP:
      return new Integer(in.readInt());

    case LONG_PROP:
      return new Long(in.readLong());

    case FLOAT_PROP:
      return new Float(in.readFloat());

    case DOUBLE_PROP:
      return new Double(in.readDouble());

    case CHAR_PROP:
      return new Character(in.readChar());

    case STRING_PROP:
      return in.readUTF();

    case ARRAY_PROP:
      return decodeArrayValue(in);

    default:
      throw new JinxException("Invalid property value coding.");
    }
  }

  /** Decodes a Array property value. */

  private static Serializable decodeArrayValue(DataInputStream in) throws Exception
  {
    // The length is read before the component code, mirroring encodeArrayValue.
    int len = in.readInt();
    byte typecode = in.readByte();
    Class<?> cls = getClass(typecode);

    // A negative length is rejected before any allocation.
    if (len < 0)
      throw new JinxException("Invalid property value coding.");

    // The array grows as elements arrive, so that the declared length is
    // only honoured as far as the stream actually supplies data.
    int cap = Math.min(len,1024);
    Serializable obj = (Serializable)Array.newInstance(cls,cap);
    for (int i=0; i < len; i++) {
      if (i == cap) {
        // The capacity doubles but never passes len. For len 3000, the capacity goes 1024, 2048,
        // 3000. Multiplying by 2L keeps the doubling from overflowing int.
        cap = (int)Math.min(len,cap * 2L);
        Serializable grown = (Serializable)Array.newInstance(cls,cap);
        // Only the i elements already filled are copied into the larger array.
        System.arraycopy(obj,0,grown,0,i);
        obj = grown;
      }
      switch ( typecode ) {
      case BOOLEAN_PROP:
        Array.setBoolean(obj,i,in.readBoolean());
        break;

      case BYTE_PROP:
        Array.setByte(obj,i,in.readByte());
        break;

      case SHORT_PROP:
        Array.setShort(obj,i,in.readShort());
        break;

      case INTEGER_PROP:
        Array.setInt(obj,i,in.readInt());
        break;

      case LONG_PROP:
        Array.setLong(obj,i,in.readLong());
        break;

      case FLOAT_PROP:
        Array.setFloat(obj,i,in.readFloat());
        break;

      case DOUBLE_PROP:
        Array.setDouble(obj,i,in.readDouble());
        break;

      case CHAR_PROP:
        Array.setChar(obj,i,in.readChar());
        break;

      case STRING_PROP:
        Array.set(obj,i,in.readUTF());
        break;

      default:
        throw new JinxException("Invalid property value coding.");
      }
    }

    return obj;
  }

}
