// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message held as a bundle base name and a key, localized when shown. It is written as the
 * bundle and the key, each as UTF.
 */
public class I18nMessage
{
    private final String bundle;
    private final String key;

    /** An empty message: no bundle and key ""; it shows as "". */
    public I18nMessage()
    {
        this("", "");
    }

    public I18nMessage(String bundle, String key)
    {
        this.bundle = bundle;
        this.key = key;
    }

    /** Returns the message unlocalized: its key. */
    public String getUnformattedString()
    {
        return key;
    }

    /** Returns the localized message; when the bundle or key is missing, the unformatted one. */
    public String toString()
    {
        try {
            return ResourceBundle.getBundle(bundle).getString(key);
        } catch (MissingResourceException ex) {
            return getUnformattedString();
        }
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeUTF(bundle);
        out.writeUTF(key);
    }

    public static I18nMessage read(DataInput in) throws IOException
    {
        return new I18nMessage(in.readUTF(), in.readUTF());
    }
}
