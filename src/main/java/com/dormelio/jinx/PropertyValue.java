package com.dormelio.jinx;

import com.dormelio.util.ShortList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * The raw property value wrapper.
 */
public class PropertyValue
{
   /** Invalid type for shared properties (non-serializable) */
   public static final byte INVALID_PROP   = 0x00;
   /** Shared boolean property */
   public static final byte BOOLEAN_PROP   = 0x01;
   /** Shared byte property */
   public static final byte BYTE_PROP      = 0x02;
   /** Shared short property */
   public static final byte SHORT_PROP     = 0x03;
   /** Shared integer property */
   public static final byte INTEGER_PROP   = 0x04;
   /** Shared long property */
   public static final byte LONG_PROP      = 0x05;
   /** Shared float property */
   public static final byte FLOAT_PROP     = 0x06;
   /** Shared double property */
   public static final byte DOUBLE_PROP    = 0x07;
   /** Shared character property */
   public static final byte CHAR_PROP      = 0x08;
   /** Shared string property */
   public static final byte STRING_PROP    = 0x09;

   /** A marker value used to indicate an array */
   public static final byte ARRAY_PROP     = 0x10;

   /** String names of each property type for debugging purposes */
   public static final String [] TYPES =
   {
      "INVALID", "Boolean", "Byte", "Short", "Integer", "Long", "Float",
      "Double", "Char", "String"
   };

   /** The raw value object */
   private Object value;
   /** The raw type */
   private byte type;
   /** The component type if an array */
   private byte comp = INVALID_PROP;


   /** Construct a property value wrapper for non-primitive values.  If the
       given object is an array then it is assumed to be an array of shareable
       types only (boolean, byte, char, short, int, long, float, double).
       @param o The object containing the property value
   */
   public PropertyValue( Object o )
   {
      // getType runs before the array test because for an array it returns the element type, which
      // is then moved into comp. A null argument throws NullPointerException, and an unmatched
      // class (including String and String[]) throws IllegalArgumentException.
      type = getType( o );
      if( o.getClass().isArray() )
      {
         // Arrays carry the element tag in comp and ARRAY_PROP in type, so encode writes one tag
         // for the whole array and decode knows which element class to build.
         comp = type;
         type = ARRAY_PROP;
      }
      else comp = INVALID_PROP;
      value = o;
   }

   /**
    * Private constructor for non-sharable data. This instance will not
    * be able to be encoded.
    *
    * @param t    the type of this value
    * @param c    the component type of this property
    * @param o    the local-only data value
    */
   private PropertyValue( byte t, byte c, Object o )
   {
      // Used only by getLocalOnlyValue, with INVALID_PROP for both tags, and by decode, with tags
      // that decode has already checked. Nothing here checks that the tags match the object.
      type = t;
      comp = c;
      value = o;
   }

   /** Construct a boolean property value wrapper.
       @param b The boolean property value
   */
   public PropertyValue( Boolean b )
   {
      value = b;
      type = BOOLEAN_PROP;
   }

   /** Construct a boolean property array value wrapper.
       @param ba The boolean property array value
   */
   public PropertyValue( boolean [] ba )
   {
      value = ba;
      type = ARRAY_PROP;
      comp = BOOLEAN_PROP;
   }

   /** Construct a byte property value wrapper.
       @param b The byte property value
   */
   public PropertyValue( Byte b )
   {
      value = b;
      type = BYTE_PROP;
   }

   /** Construct a byte property array value wrapper.
       @param ba The byte property array value
   */
   public PropertyValue( byte [] ba )
   {
      value = ba;
      type = ARRAY_PROP;
      comp = BYTE_PROP;
   }

   /** Construct a char property value wrapper.
       @param c The char property value
   */
   public PropertyValue( Character c )
   {
      value = c;
      type = CHAR_PROP;
   }

   /** Construct a char property array value wrapper.
       @param ca The char property array value
   */
   public PropertyValue( char [] ca )
   {
      value = ca;
      type = ARRAY_PROP;
      comp = CHAR_PROP;
   }

   /** Construct a short property value wrapper.
       @param s The short property value
   */
   public PropertyValue( Short s )
   {
      value = s;
      type = SHORT_PROP;
   }

   /** Construct a short property array value wrapper.
       @param sa The short property array value
   */
   public PropertyValue( short [] sa )
   {
      value = sa;
      type = ARRAY_PROP;
      comp = SHORT_PROP;
   }

   /** Construct a integer property value wrapper.
       @param i The integer property value
   */
   public PropertyValue( Integer i )
   {
      value = i;
      type = INTEGER_PROP;
   }

   /** Construct a integer property array value wrapper.
       @param ia The integer property array value
   */
   public PropertyValue( int [] ia )
   {
      value = ia;
      type = ARRAY_PROP;
      comp = INTEGER_PROP;
   }

   /** Construct a long property value wrapper.
       @param l The long property value
   */
   public PropertyValue( Long l )
   {
      value = l;
      type = LONG_PROP;
   }

   /** Construct a long property array value wrapper.
       @param la The long property array value
   */
   public PropertyValue( long [] la )
   {
      value = la;
      type = ARRAY_PROP;
      comp = LONG_PROP;
   }

   /** Construct a float property value wrapper.
       @param f The float property value
   */
   public PropertyValue( Float f )
   {
      value = f;
      type = FLOAT_PROP;
   }

   /** Construct a float property array value wrapper.
       @param fa The float property array value
   */
   public PropertyValue( float [] fa )
   {
      value = fa;
      type = ARRAY_PROP;
      comp = FLOAT_PROP;
   }

   /** Construct a double property value wrapper.
       @param d The double property value
   */
   public PropertyValue( Double d )
   {
      value = d;
      type = DOUBLE_PROP;
   }

   /** Construct a double property array value wrapper.
       @param da The double property array value
   */
   public PropertyValue( double [] da )
   {
      value = da;
      type = ARRAY_PROP;
      comp = DOUBLE_PROP;
   }

   /** Construct a string property value wrapper.
       @param s The string property value
   */
   public PropertyValue( String s )
   {
      value = s;
      type = STRING_PROP;
   }

   /** Construct a string property array value wrapper.
       @param sa The string property array value
   */
   public PropertyValue( String [] sa )
   {
      value = sa;
      type = ARRAY_PROP;
      comp = STRING_PROP;
   }

   /** Is the property value shareable?
       @return true if the value is shareable
   */
   public boolean isShareable()
   {
      // Only getLocalOnlyValue produces INVALID_PROP. Every public constructor either sets a real
      // tag or throws.
      return type != INVALID_PROP;
   }

   /** Get the raw Object value.
       @return The value as an object (probably a wrapper class)
   */
   public Object rawValue()
   {
      return value;
   }

   /** Get the value as a boolean.
       @return The boolean value for the property
   */
   public boolean booleanValue()
   {
      // The scalar getters cast without looking at type, so asking for the wrong kind throws
      // ClassCastException.
      return ((Boolean) value).booleanValue();
   }

   /** Get the value as a byte.
       @return The byte value for the property
   */
   public byte byteValue()
   {
      return ((Byte) value).byteValue();
   }

   /** Get the value as a char.
       @return The char value for the property
   */
   public char charValue()
   {
      return ((Character) value).charValue();
   }

   /** Get the value as a short.
       @return The short value for the property
   */
   public short shortValue()
   {
      return ((Short) value).shortValue();
   }

   /** Get the value as an integer.
       @return The integer value for the property
   */
   public int intValue()
   {
      return ((Integer) value).intValue();
   }

   /** Get the value as a long.
       @return The long value for the property
   */
   public long longValue()
   {
      return ((Long) value).longValue();
   }

   /** Get the value as a float.
       @return The float value for the property
   */
   public float floatValue()
   {
      return ((Float) value).floatValue();
   }

   /** Get the value as a double.
       @return The double value for the property
   */
   public double doubleValue()
   {
      return ((Double) value).doubleValue();
   }

   /** Get the value as a string.
       @return The string value for the property
   */
   public String stringValue()
   {
      return (String) value;
   }

   /** Get the value as a boolean array.
       @return The boolean array value for the property
   */
   public boolean [] booleanArray()
   {
      // The array getters return the held array itself, so changes made by the caller are seen by
      // this value and by a later encode.
      return (boolean []) value;
   }

   /** Get the value as a byte array.
       @return The byte array value for the property
   */
   public byte [] byteArray()
   {
      return (byte []) value;
   }

   /** Get the value as a char array.
       @return The char array value for the property
   */
   public char [] charArray()
   {
      return (char []) value;
   }

   /** Get the value as a short array.
       @return The short array value for the property
   */
   public short [] shortArray()
   {
      return (short []) value;
   }

   /** Get the value as an integer array.
       @return The integer array value for the property
   */
   public int [] intArray()
   {
      return (int []) value;
   }

   /** Get the value as a long array.
       @return The long array value for the property
   */
   public long [] longArray()
   {
      return (long []) value;
   }

   /** Get the value as a float array.
       @return The float array value for the property
   */
   public float [] floatArray()
   {
      return (float []) value;
   }

   /** Get the value as a double array.
       @return The double array value for the property
   */
   public double [] doubleArray()
   {
      return (double []) value;
   }

   /** Get the value as a string array.
       @return The string array value for the property
   */
   public String [] stringArray()
   {
      return (String []) value;
   }

   /**
    * Get the value as a PropertyValue. The class behavior will not be encoded.
    *
    * @param v        the value to set, <em>must</em> be an Object subclass
    *                 and <em>not</em> be an array.
    *
    * @return the value as a PropertyValue object which may not be shared
    * diretly over the wire
    */
   public static PropertyValue getLocalOnlyValue( Object v )
   {
      // The result reports false from isShareable, and encode refuses it with an IOException.
      return new PropertyValue( INVALID_PROP, INVALID_PROP, v );
   }

   /**
    * Is the property value equivalent?
    *
    * @param other    the object to compare with
    *
    * @return true if equivalent
    */
   public boolean equals( Object other )
   {
      // Only the wrapped values are compared, not the tags. Arrays use identity equality, so two
      // arrays with the same contents are not equal.
      if( other instanceof PropertyValue )
      {
         PropertyValue otherValue = (PropertyValue) other;
         return value.equals( otherValue.value );
      }
      return false;
   }

   /**
    * Get a hash code based on the value
    *
    * @return  the hash code
    */
   public int hashCode()
   {
      // Based only on value, to stay consistent with equals. Arrays hash by identity.
      return value.hashCode();
   }

   /**
    * Create a string representation for debugging purposes.
    *
    * @return the string value of this property
    */
   public String toString()
   {
      if( type == ARRAY_PROP )
      {
         // comp is always one of the tags 1 to 9 for an array, so it indexes TYPES directly. For
         // example, an int[5] prints as "Integer Array [5]".
         StringBuffer buf = new StringBuffer( TYPES[ comp ] + " Array [" );

         buf.append( Array.getLength( value ) );
         buf.append( "]" );

         return buf.toString();
      }
      else return TYPES[ type ] + " " + value;
   }

   /** Decode a property value from the given buffer.
       @param in The data input stream for reading encoded data
       @return The newly-decoded property value
       @throws IOException If an error occurs decoding from the buffer
   */
   public static PropertyValue decode( DataInputStream in )
      throws IOException
   {
      // Wire format: one kind byte. A scalar follows it in DataOutput form. An array is 0x10, then
      // an int length, then the component tag, then the elements in order.
      byte kind = in.readByte();
      Object val;
      PropertyValue pv = null;

      if( kind == ARRAY_PROP )
      {
         int len = in.readInt();
         byte elem = in.readByte();
         // An unknown component tag throws IOException inside getClass.
         Class<?> cls = getClass( elem );

         if( cls == null ) throw new IOException( "Invalid property value coding." );
         // A negative length is rejected before anything is allocated.
         if( len < 0 ) throw new IOException( "Invalid property value coding." );

         // The array is grown as elements arrive, so that its size follows
         // the data actually read rather than the length in the encoding.

         val = Array.newInstance( cls, Math.min( len, 256 ) );

         // Example for len 1000: the array starts at 256, grows to 512 at i=256, then to min(1000,
         // 1024)=1000 at i=512. The cap at len means the last array is exactly len long, so no
         // trimming step is needed.
         for( int i = 0; i < len; i++ )
         {
            if( i == Array.getLength( val ) )
            {
               // The doubling is done in long so that 2*i cannot overflow. The cast back is within
               // range because the result is never above len.
               val = grow( val, cls, (int) Math.min( len, 2L * i ) );
            }

            // elem is one of the nine tags here, because getClass accepted it.
            switch( elem )
            {
               case BOOLEAN_PROP: Array.setBoolean( val, i, in.readBoolean() ); break;
               case BYTE_PROP:    Array.setByte( val, i, in.readByte() );       break;
               case CHAR_PROP:    Array.setChar( val, i, in.readChar() );       break;
               case SHORT_PROP:   Array.setShort( val, i, in.readShort() );     break;
               case INTEGER_PROP: Array.setInt( val, i, in.readInt() );         break;
               case LONG_PROP:    Array.setLong( val, i, in.readLong() );       break;
               case FLOAT_PROP:   Array.setFloat( val, i, in.readFloat() );     break;
               case DOUBLE_PROP:  Array.setDouble( val, i, in.readDouble() );   break;
               case STRING_PROP:  Array.set( val, i, in.readUTF() );            break;
            }
         }

         // The private constructor is used so the tags are taken from the stream as read.
         pv = new PropertyValue( ARRAY_PROP, elem, val );
      }
      else
      {
         switch( kind )
         {
            // The shared Boolean constants are reused instead of allocating a new object.
            case BOOLEAN_PROP: val = (in.readBoolean() ? Boolean.TRUE : Boolean.FALSE); break;
            case BYTE_PROP:    val = Bytes.get( in.readByte() );                  break;
            case CHAR_PROP:    val = new Character( in.readChar() );              break;
            case SHORT_PROP:   val = ShortList.get( in.readShort() );             break;
            case INTEGER_PROP: val = new Integer( in.readInt() );                 break;
            case LONG_PROP:    val = new Long( in.readLong() );                   break;
            case FLOAT_PROP:   val = new Float( in.readFloat() );                 break;
            case DOUBLE_PROP:  val = new Double( in.readDouble() );               break;
            case STRING_PROP:  val = in.readUTF();                                break;
            default:
               // Every other kind byte is refused, including INVALID_PROP (0x00).
               throw new IOException( "Invalid property value coding." );
         }

         // Scalars always carry comp INVALID_PROP.
         pv = new PropertyValue( kind, INVALID_PROP, val );
      }

      return pv;
   }

   /** Encode the property value into the given buffer.
       @param out The data output stream for writing encoded data
   */
   public void encode( DataOutputStream out	)
      throws IOException
   {
      // Local-only values cannot go on the wire. The message names the wrapped class.
      if( type == INVALID_PROP )
      {
         throw new IOException( "Property value of type "
                                + value.getClass().getName() + " is not shareable" );
      }

      // The kind byte comes first because decode branches on it before reading anything else.
      out.writeByte( type );

      if( type == ARRAY_PROP )
      {
         int len = Array.getLength( value );

         // The length is written before the component tag. decode reads them in this same order.
         out.writeInt( len );
         out.writeByte( comp );

         for( int i = 0; i < len; i++ )
         {
            switch( comp )
            {
               // Array.get boxes a primitive element, so wrapper arrays such as Integer[] encode too.
               case BOOLEAN_PROP: out.writeBoolean( (Boolean) Array.get( value, i ) );  break;
               case BYTE_PROP:    out.writeByte( (Byte) Array.get( value, i ) );        break;
               case CHAR_PROP:    out.writeChar( (Character) Array.get( value, i ) );   break;
               case SHORT_PROP:   out.writeShort( (Short) Array.get( value, i ) );      break;
               case INTEGER_PROP: out.writeInt( (Integer) Array.get( value, i ) );      break;
               case LONG_PROP:    out.writeLong( (Long) Array.get( value, i ) );        break;
               case FLOAT_PROP:   out.writeFloat( (Float) Array.get( value, i ) );      break;
               case DOUBLE_PROP:  out.writeDouble( (Double) Array.get( value, i ) );    break;
               case STRING_PROP:  out.writeUTF( (String) Array.get( value, i ) );      break;
            }
         }
      }
      else
      {
         switch( type )
         {
            case BOOLEAN_PROP: out.writeBoolean( ( (Boolean) value ).booleanValue() ); break;
            case BYTE_PROP:    out.writeByte( ( (Byte) value ).byteValue() );           break;
            case CHAR_PROP:    out.writeChar( ( (Character) value ).charValue() );      break;
            case SHORT_PROP:   out.writeShort( ( (Short) value ).shortValue() );        break;
            case INTEGER_PROP: out.writeInt( ( (Integer) value ).intValue() );          break;
            case LONG_PROP:    out.writeLong( ( (Long) value ).longValue() );           break;
            case FLOAT_PROP:   out.writeFloat( ( (Float) value ).floatValue() );        break;
            case DOUBLE_PROP:  out.writeDouble( ( (Double) value ).doubleValue() );     break;
            // writeUTF throws UTFDataFormatException if the encoded string is longer than 65535
            // bytes. The same limit applies to each element of a String array.
            case STRING_PROP:  out.writeUTF( (String) value );                          break;
         }
      }
   }

   /** Copy an array into a new array of the given length.
       @param arr The array to copy
       @param cls The component class of the array
       @param newLen The length of the new array
       @return The new array holding the elements of the given one
   */
   private static Object grow( Object arr, Class<?> cls, int newLen )
   {
      // newLen must be at least the old length, or arraycopy throws IndexOutOfBoundsException.
      Object copy = Array.newInstance( cls, newLen );
      System.arraycopy( arr, 0, copy, 0, Array.getLength( arr ) );
      return copy;
   }

   /** Get the class for a given property type.
       @param type The property type to resolve
       @return The class that corresponds to the given type
       @throws IOException If the type is not recognized
   */
   private static Class<?> getClass( byte type )
      throws IOException
   {
      // Nine tags map to primitive classes, except STRING_PROP. Decoded arrays are therefore
      // primitive arrays or String[].
      switch( type )
      {
         case BOOLEAN_PROP: return boolean.class;
         case BYTE_PROP:    return byte.class;
         case CHAR_PROP:    return char.class;
         case SHORT_PROP:   return short.class;
         case INTEGER_PROP: return int.class;
         case LONG_PROP:    return long.class;
         case FLOAT_PROP:   return float.class;
         case DOUBLE_PROP:  return double.class;
         case STRING_PROP:  return String.class;

         default:
            throw new IOException( "Unknown propertry value type '" + type + "'" );
      }
   }

   /** Get the property type for the given object to be shared.
       @param o The value to share
       @return The property type for the given object
       @throws IllegalArgumentException If the object is non-shareable or an
                                        unknown type.
   */
   private static byte getType( Object o )
   {
      // For arrays the component class is matched. Primitive and wrapper classes map to the same
      // tag, so int[] and Integer[] both give INTEGER_PROP.
      Class<?> cls = o.getClass();

      if( cls.isArray() ) cls = cls.getComponentType();

      if( cls.equals( boolean.class ) || cls.equals( Boolean.class ) )
      {
         return BOOLEAN_PROP;
      }
      else if( cls.equals( byte.class ) || cls.equals( Byte.class ) )
      {
         return BYTE_PROP;
      }
      else if( cls.equals( char.class ) || cls.equals( Character.class ) )
      {
         return CHAR_PROP;
      }
      else if( cls.equals( short.class ) || cls.equals( Short.class ) )
      {
         return SHORT_PROP;
      }
      else if( cls.equals( int.class ) || cls.equals( Integer.class ) )
      {
         return INTEGER_PROP;
      }
      else if( cls.equals( long.class ) || cls.equals( Long.class ) )
      {
         return LONG_PROP;
      }
      else if( cls.equals( float.class ) || cls.equals( Float.class ) )
      {
         return FLOAT_PROP;
      }
      else if( cls.equals( double.class ) || cls.equals( Double.class ) )
      {
         return DOUBLE_PROP;
      }
      else
      {
         throw new IllegalArgumentException( "Invalid type for PropertyValue - "
                                             + cls.getName() );
      }
   }
}
