// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named tuning value with a default, optional per-key defaults and a set of valid values (a range
 * or a list). The system property of the parameter's name overrides the value for every key; an
 * override that does not parse or is not valid is ignored (logged once) and the default applies.
 * The property is read on every query.
 */
public abstract class TuningParam
{
    private final String name;
    private final Object dft;
    private final Map<Integer,Object> keyed = new ConcurrentHashMap<Integer,Object>();
    /** Last override seen: its raw text and parsed value (null when invalid). */
    private volatile Object[] override = { null, null };

    protected TuningParam(String name, Object dft)
    {
        this.name = name;
        this.dft = norm(dft);
    }

    /** Sets the default used for key instead of the general default. */
    public void setDefault(int key, Object value)
    {
        keyed.put(key, norm(value));
    }

    /** Returns the value: the valid override, else the general default. */
    public Object getValue()
    {
        Object v = getOverride();
        return (v != null) ? v : dft;
    }

    /** Returns the value for key: the valid override, else key's default, else the general default. */
    public Object getValue(int key)
    {
        Object v = getOverride();
        return (v != null) ? v : keyed.getOrDefault(key, dft);
    }

    public int getIntValue()
    {
        return ((Number) getValue()).intValue();
    }

    public int getIntValue(int key)
    {
        return ((Number) getValue(key)).intValue();
    }

    public long getLongValue()
    {
        return ((Number) getValue()).longValue();
    }

    /** Parses an override; returns null when it does not parse or is not a valid value. */
    protected abstract Object parse(String text);

    /** Brings a value given in code to the parameter's value type. */
    protected Object norm(Object value)
    {
        return value;
    }

    private Object getOverride()
    {
        String raw = System.getProperty(name);
        Object[] last = override;
        if (raw == null || raw.equals(last[0]))
            return (raw == null) ? null : last[1];
        Object v = parse(raw.trim());
        if (v == null)
            LogSupport.error(this, "getValue", "Invalid value \"" + raw + "\" for " + name + ", using the default");
        override = new Object[] { raw, v };
        return v;
    }

    /** A boolean parameter; an override must be "true" or "false" (any case). */
    public static class BoolTuningParam extends TuningParam
    {
        public BoolTuningParam(String name, boolean dft)
        {
            super(name, dft);
        }

        protected Object parse(String text)
        {
            return text.equalsIgnoreCase("true") ? Boolean.TRUE : text.equalsIgnoreCase("false") ? Boolean.FALSE : null;
        }
    }

    /** A long parameter valid from min to max inclusive; overrides are decimal, 0x hex or # hex. */
    public static class LongTuningParam extends TuningParam
    {
        private final long min;
        private final long max;

        public LongTuningParam(String name, long dft, long min, long max)
        {
            super(name, dft);
            this.min = min;
            this.max = max;
        }

        protected Object parse(String text)
        {
            try {
                long v = Long.decode(text);
                return (v < min || v > max) ? null : norm(v);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        protected Object norm(Object value)
        {
            return ((Number) value).longValue();
        }
    }

    /** An int parameter valid from min to max inclusive. */
    public static class IntTuningParam extends LongTuningParam
    {
        public IntTuningParam(String name, int dft, int min, int max)
        {
            super(name, dft, min, max);
        }

        protected Object norm(Object value)
        {
            return ((Number) value).intValue();
        }
    }

    /** A string parameter whose value must be one of the allowed values. */
    public static class EnumTuningParam extends TuningParam
    {
        private final String[] allowed;

        public EnumTuningParam(String name, String dft, String[] allowed)
        {
            super(name, dft);
            this.allowed = allowed.clone();
        }

        protected Object parse(String text)
        {
            return Arrays.asList(allowed).contains(text) ? text : null;
        }
    }
}
