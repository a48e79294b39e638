package com.dormelio.jinx;

import com.dormelio.util.I18n;

/**
 * This class handles interpretation of standard default values for certain
 * server properties. It is not itself a property store; it extracts property
 * values from a global-scope property store and supplies default values.
 */
public class JinxServerProps
{
   /** The prefix for all properties of this class */
   public static final String PREFIX = "Label";

   /** The &quot;session&quot; label */
   public static final String SESSION = PREFIX + ".session";

   /** The &quot;Session&quot; label */
   public static final String SESSION_TITLE = PREFIX + ".Session";

   /** The &quot;sessions&quot; label */
   public static final String SESSION_PLURAL = PREFIX + ".sessions";

   /** The &quot;Sessions&quot; label */
   public static final String SESSION_PLURAL_TITLE = PREFIX + ".Sessions";

   /** The &quot;participant&quot; label */
   public static final String PARTICIPANT = PREFIX + ".participant";

   /** The &quot;Participant&quot; label */
   public static final String PARTICIPANT_TITLE = PREFIX + ".Participant";

   /** The &quot;participants&quot; label */
   public static final String PARTICIPANT_PLURAL = PREFIX + ".participants";

   /** The &quot;Participants&quot; label */
   public static final String PARTICIPANT_PLURAL_TITLE = PREFIX + ".Participants";

   /** The &quot;group&quot; label */
   public static final String GROUP = PREFIX + ".group";

   /** The &quot;Group&quot; label */
   public static final String GROUP_TITLE = PREFIX + ".Group";

   /** The &quot;groups&quot; label */
   public static final String GROUP_PLURAL = PREFIX + ".groups";

   /** The &quot;Groups&quot; label */
   public static final String GROUP_PLURAL_TITLE = PREFIX + ".Groups";

   /** The server version property */
   public static final String SERVER_VERSION = "Server.version";

   private static I18n i18n = I18n.create(new Object(){});

   /**
    * There should never be any instances of this class.
    */
   protected JinxServerProps()
   {
   }

   /**
    * The default is the localized string for the key. If that lookup throws, the fallback is the
    * key without "Label.", for example "Label.sessions" becomes "sessions". Other keys, such as
    * "Server.version", are used whole.
    */
   public static String get(PropertyAccessAPI store, String prop)
   {
      String dft;

      try
      {
         dft = i18n.getStringLegacy(prop);
      } catch (Exception ex)
      {
         // The prefix check includes the dot, so the bare key "Label" is used unchanged.
         if (prop.startsWith(PREFIX + "."))
            dft = prop.substring(PREFIX.length() + 1);
         else
            dft = prop;
      }

      return get(store, prop, dft);
   }

   /**
    * A null store yields the default directly. A store of any scope other than GLOBAL_SCOPE is
    * rejected with IllegalArgumentException instead of being read.
    */
   public static String get(PropertyAccessAPI store, String prop, String dft)
   {
      if (store == null)
         return dft;

      if (store.getScope() != PropertyAccessAPI.GLOBAL_SCOPE)
         throw new IllegalArgumentException("PropertyStore is not GLOBAL_SCOPE: " + store);

      // dft is handed to the store as its fallback value.
      return store.getProperty(prop, dft);
   }
}
