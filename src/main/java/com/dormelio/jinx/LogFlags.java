/*
 * Gathers the debug flags used for logging in this package, each looked up once by name through
 * DebugFlag.get and shared as a constant.
 */
package com.dormelio.jinx;

import com.dormelio.util.DebugFlag;

/**
 * This class provides canonical flag definitions for all the logging values used
 * in the jinx package (or its subpackages).
 */
public class LogFlags
{
   public static final DebugFlag ACCESS = DebugFlag.get("log.access");
   public static final DebugFlag ACCESS_GRANT = DebugFlag.get("log.access.grant");
   public static final DebugFlag ACCESS_DENY = DebugFlag.get("log.access.deny");
   public static final DebugFlag ACCESS_VERBOSE = DebugFlag.get("log.access.verbose");

   /**
    * The lookup name does not always match the constant: COMMANDS is "log.command", START_STOP is
    * "log.launch" and STATS is "log.statistics", and the string is what counts.
    */
   public static final DebugFlag COMMANDS = DebugFlag.get("log.command");
   public static final DebugFlag LOAD_UNLOAD = DebugFlag.get("log.load");
   public static final DebugFlag MEMORY = DebugFlag.get("log.memory");
   public static final DebugFlag RECORDINGS = DebugFlag.get("log.recordings");
   public static final DebugFlag START_STOP = DebugFlag.get("log.launch");
   public static final DebugFlag STATS = DebugFlag.get("log.statistics");
   public static final DebugFlag TRACE_DISCON = DebugFlag.get("log.traceDisconnect");
}
