// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up localized strings in the resource bundle named "Strings" in the package of a class
 * (for com.dormelio.jinx classes, com/dormelio/jinx/Strings.properties), for the default locale.
 * With arguments the text is a java.text.MessageFormat pattern; without, it is returned as it is.
 * A missing bundle or key throws MissingResourceException.
 */
public class I18n
{
    private final String baseName;
    private final ClassLoader loader;

    private I18n(Class<?> cls)
    {
        baseName = cls.getPackageName() + ".Strings";
        loader = cls.getClassLoader();
    }

    /** Creates the lookup for the package of x, which is a Class or an object of the class. */
    public static I18n create(Object x)
    {
        return new I18n((x instanceof Class) ? (Class<?>) x : x.getClass());
    }

    /** Returns the text for key, formatted with args when there are any. */
    public String getString(String key, Object... args)
    {
        String text = ResourceBundle.getBundle(baseName, java.util.Locale.getDefault(), loader).getString(key);
        return (args.length == 0) ? text : MessageFormat.format(text, args);
    }

    /** The older name of {@link #getString(String, Object...)}; the same lookup. */
    public String getStringLegacy(String key, Object... args)
    {
        return getString(key, args);
    }

    /** Returns a message for key in this bundle, localized when it is shown. */
    public I18nMessage getMessage(String key)
    {
        return new I18nMessage(baseName, key);
    }
}
