// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message held as a bundle base name, a key and arguments, localized when shown. It is written
 * as: bundle (UTF), key (UTF), argument count (short), then each argument as a tag byte and its
 * value: 'S' UTF text, 'L' long (Byte, Short, Integer, Long), 'D' double (Float, Double), 'T' a
 * Date as a long, 'N' null. Other objects are written as their text.
 */
public class I18nMessage
{
    private final String bundle;
    private final String key;
    private final Object[] args;

    /** An empty message: no bundle, key "" and no arguments; it shows as "". */
    public I18nMessage()
    {
        this("", "");
    }

    public I18nMessage(String bundle, String key, Object... args)
    {
        this.bundle = bundle;
        this.key = key;
        this.args = (args == null) ? new Object[0] : args.clone();
    }

    /** Returns the message unlocalized: its key, followed by its arguments if it has any. */
    public String getUnformattedString()
    {
        return (args.length == 0) ? key : key + " " + Arrays.toString(args);
    }

    /** Returns the localized message; when the bundle or key is missing, the unformatted one. */
    public String toString()
    {
        try {
            return I18n.format(ResourceBundle.getBundle(bundle).getString(key), args);
        } catch (MissingResourceException ex) {
            return getUnformattedString();
        }
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeUTF(bundle);
        out.writeUTF(key);
        out.writeShort(args.length);
        for (Object a : args) {
            if (a == null) {
                out.writeByte('N');
            } else if (a instanceof Byte || a instanceof Short || a instanceof Integer || a instanceof Long) {
                out.writeByte('L');
                out.writeLong(((Number) a).longValue());
            } else if (a instanceof Float || a instanceof Double) {
                out.writeByte('D');
                out.writeDouble(((Number) a).doubleValue());
            } else if (a instanceof Date) {
                out.writeByte('T');
                out.writeLong(((Date) a).getTime());
            } else {
                out.writeByte('S');
                out.writeUTF(a.toString());
            }
        }
    }

    public static I18nMessage read(DataInput in) throws IOException
    {
        String bundle = in.readUTF();
        String key = in.readUTF();
        Object[] args = new Object[in.readShort()];
        for (int i = 0; i < args.length; i++) {
            int tag = in.readByte();
            switch (tag) {
                case 'N': break;
                case 'L': args[i] = in.readLong(); break;
                case 'D': args[i] = in.readDouble(); break;
                case 'T': args[i] = new Date(in.readLong()); break;
                case 'S': args[i] = in.readUTF(); break;
                default: throw new IOException("Invalid I18nMessage argument tag " + tag);
            }
        }
        return new I18nMessage(bundle, key, args);
    }
}
