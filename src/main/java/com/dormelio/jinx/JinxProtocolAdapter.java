/*
 * Base protocol whose subclasses declare channels and properties through defineChannel and
 * defineProperty, which append to lists kept in declaration order. Construction first searches
 * from the runtime class up its superclasses for a version resource; the first one that gives
 * protocolVersion sets the version and adds a read-only global property. Loaded resources are
 * cached in a static map shared by all instances. Lookups scan the lists in order, and
 * getResponder binds a new responder to this protocol so that joining acquires every declared
 * channel.
 */
package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JinxProtocolAdapter implements JinxProtocol
{
   /**
    * Keyed by the slash-separated class name; only resources that loaded are stored, so a class
    * with none is looked up again on each construction.
    */
   private static Map<String, Properties> propMap = new HashMap<String, Properties>();
   
   private List<JinxProtocolChnl> channels = new LinkedList<JinxProtocolChnl>();
   private List<JinxProtocolProp> properties = new LinkedList<JinxProtocolProp>();
   private String versionProperty = null;
   private String versionString = null;
   
   protected JinxProtocolAdapter()
   {
      // Runs before the subclass constructor body, so the version property comes ahead of any
      // property the subclass defines, while getClass() already reports the subclass.
      lookupProtocolProperty();
   }
   
   protected void defineChannel(String chnl, byte pri)
   {
      channels.add(new JinxProtocolChnl(chnl, pri));
   }
   
   protected void defineProperty(String prop, byte scope, PropertyValue dft)
   {
      // These overloads wrap the primitive or string default in a PropertyValue and attach no
      // access controller.
      defineProperty(prop, scope, dft, null);
   }
   
   protected void defineProperty(String prop, byte scope, boolean dft)
   {
      defineProperty(prop, scope, new PropertyValue(dft), null);
   }
   
   protected void defineProperty(String prop, byte scope, byte dft)
   {
      defineProperty(prop, scope, new PropertyValue(dft), null);
   }
   
   protected void defineProperty(String prop, byte scope, char dft)
   {
      defineProperty(prop, scope, new PropertyValue(dft), null);
   }
   
   protected void defineProperty(String prop, byte scope, short dft)
   {
      defineProperty(prop, scope, new PropertyValue(dft), null);
   }
   
   protected void defineProperty(String prop, byte scope, int dft)
   {
      defineProperty(prop, scope, new PropertyValue(dft), null);
   }
   
   protected void defineProperty(String prop, byte scope, float dft)
   {
      defineProperty(prop, scope, new PropertyValue(dft), null);
   }
   
   protected void defineProperty(String prop, byte scope, double dft)
   {
      defineProperty(prop, scope, new PropertyValue(dft), null);
   }
   
   protected void defineProperty(String prop, byte scope, String dft)
   {
      defineProperty(prop, scope, new PropertyValue(dft), null);
   }
   
   protected void defineProperty(String prop, byte scope, PropertyValue dft, PropertyAccessController ctl)
   {
      // Names are not checked for duplicates; getProperty returns the first one declared.
      properties.add(new JinxProtocolProp(prop, scope, dft, ctl));
   }
   
   protected void defineProperty(String prop, byte scope, boolean dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   protected void defineProperty(String prop, byte scope, byte dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   protected void defineProperty(String prop, byte scope, char dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   protected void defineProperty(String prop, byte scope, short dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   protected void defineProperty(String prop, byte scope, int dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   protected void defineProperty(String prop, byte scope, long dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   protected void defineProperty(String prop, byte scope, float dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   protected void defineProperty(String prop, byte scope, double dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   protected void defineProperty(String prop, byte scope, String dft, PropertyAccessController ctl)
   {
      properties.add(new JinxProtocolProp(prop, scope, new PropertyValue(dft), ctl));
   }
   
   @Override
   public List<JinxProtocolChnl> getChannels()
   {
      // A new list is returned, so a caller adding or removing entries does not change the
      // protocol's definitions.
      return new LinkedList<JinxProtocolChnl>(channels);
   }
   
   @Override
   public JinxProtocolChnl getChannel(String name)
   {
      for (JinxProtocolChnl c : channels)
      {
         // A null name matches nothing and yields null.
         if (c.getName().equals(name))
            return c;
      }
      return null;
   }
   
   @Override
   public List<JinxProtocolProp> getProperties()
   {
      return new LinkedList<JinxProtocolProp>(properties);
   }
   
   @Override
   public JinxProtocolProp getProperty(String name)
   {
      for (JinxProtocolProp p : properties)
      {
         if (p.getName().equals(name))
            return p;
      }
      return null;
   }
   
   @Override
   public String commandToString(byte cmd)
   {
      // Renders the command as a decimal number; messageToString uses this, so overriding it
      // changes both outputs.
      return Byte.toString(cmd);
   }
   
   @Override
   public String messageToString(byte cmd, DataInputStream str)
   {
      try
      {
         // Reports only the available byte count and does not read the stream.
         return "cmd=" + commandToString(cmd) + ", " + str.available() + " bytes of data.";
      } catch (IOException ex)
      {
         return "cmd=" + commandToString(cmd) + ", unable to read contents...";
      }
   }
   
   @Override
   public ProtocolResponder getResponder()
   {
      // Each call makes a new responder bound to this protocol.
      return new DefaultProtocolResponder(this);
   }
   
   public String getVersionProperty()
   {
      return versionProperty;
   }
   
   public String getProtocolVersion()
   {
      return versionString;
   }
   
   protected void lookupProtocolProperty()
   {
      // The walk stops at the first class whose name starts with "java", such as java.lang.Object;
      // the nearest subclass with a version wins.
      for (Class<?> cls = getClass(); !cls.getName().startsWith("java"); cls = cls.getSuperclass())
      {
         Properties props = getPropertiesFor(cls);
         if (props != null)
         {
            // For com.dormelio.jinx.JinxProtocolAdapter this is
            // "_protocol.com.dormelio.jinx.JinxProtocolAdapterVer".
            String prop = "_protocol." + cls.getName() + "Ver";
            String ver = props.getProperty("protocolVersion");
            // A resource without protocolVersion does not stop the search; the superclass is tried
            // next.
            if (ver != null)
            {
               versionProperty = prop;
               versionString = ver;
               // The controller refuses every change, so the version is read-only.
               defineProperty(prop, PropertyAccessAPI.GLOBAL_SCOPE,
                     new PropertyValue(ver), new PropertyAccessController()
                     {
                        @Override
                        public boolean propertyChangeAllowed(short by, PropertyChangeEvent chg)
                        {
                           // Returning false for every change keeps the version read-only.
                           return false;
                        }
                     });
               return;
            }
         }
      }
   }
   
   private static Properties getPropertiesFor(Class<?> cls)
   {
      ClassLoader loader = null;
      // For com.dormelio.jinx.JinxProtocolAdapter the resource looked for is
      // com/dormelio/jinx/JinxProtocolAdapterVer.properties.
      String nm = cls.getName().replace('.', '/');
      
      // The lock covers only map access; loading happens outside it, so concurrent first lookups
      // may each read the resource, and the later put replaces the earlier one.
      synchronized (propMap)
      {
         if (propMap.containsKey(nm))
            return propMap.get(nm);
      }
      
      if (cls != null)
         loader = cls.getClassLoader();
      // Classes from the bootstrap loader report a null loader, so the system loader is used
      // instead.
      if (loader == null)
         loader = ClassLoader.getSystemClassLoader();
      
      Properties props = null;
      InputStream istr = null;
      try
      {
         istr = loader.getResourceAsStream(nm + "Ver.properties");
         if (istr != null)
         {
            props = new Properties();
            props.load(istr);
            
            synchronized (propMap)
            {
               propMap.put(nm, props);
            }
         }
      } catch (IOException iox)
      {
         // A read failure is treated like a missing resource and is not cached.
         props = null;
      } finally
      {
         try
         {
            // Close errors are ignored, since the properties are already loaded or already
            // discarded.
            if (istr != null)
               istr.close();
         } catch (IOException iox)
         {
         }
      }
      
      return props;
   }
}
