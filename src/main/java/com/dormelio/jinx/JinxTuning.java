package com.dormelio.jinx;

import com.dormelio.util.TuningParam;

/**
 * Tuning parameters for the Jinx packages. This class is never instantiated (it
 * has a private constructor); it holds instances of all the TuningParam
 * objects that apply to the jinx packages.
 */
public class JinxTuning
{
   /**
    * Boolean parameter, off by default.
    */
   public static TuningParam UseAsyncIO = new TuningParam.BoolTuningParam(
      "jinx.UseAsyncIO", false);

   /**
    * Default 0x1f400 is 128000, within the range 0 to 1<<20 (1048576).
    */
   public static TuningParam TransceiverStack = new TuningParam.IntTuningParam(
      "jinx.TransceiverStack", 0x1f400, 0, 1<<20);

   /**
    * Default 10, accepted range 1 to 100.
    */
   public static TuningParam BundlingSizeFraction = new TuningParam.IntTuningParam(
      "jinx.BundlingSizeFraction", 10, 1, 100);

   /**
    * Default 250, accepted range 0 to 60000.
    */
   public static TuningParam BundlingTimeLimit = new TuningParam.IntTuningParam(
      "jinx.BundlingTimeLimit", 250, 0, 60000);

   public static TuningParam IOSchedulerDispatchPoolSize = new TuningParam.IntTuningParam(
      "jinx.IOSchedulerDispatchPoolSize", 32, 2, 1024);

   public static TuningParam AsyncIdleQueueLength = new TuningParam.IntTuningParam(
      "jinx.AsyncIdleQueueLength", 256, 64, 1<<20);
   static
   {
      // Per-key defaults replace 256 for keys 1 and 3. Both values lie inside the 64 to 1<<20
      // range.
      AsyncIdleQueueLength.setDefault(1, 64);
      AsyncIdleQueueLength.setDefault(3, 4096);
   }

   public static TuningParam AsyncIdlePoolSize = new TuningParam.IntTuningParam(
      "jinx.AsyncIdlePoolSize", 16, 1, 1024);
   static
   {
      // Per-key defaults replace 16 for keys 1 and 3, within the 1 to 1024 range.
      AsyncIdlePoolSize.setDefault(1, 1);
      AsyncIdlePoolSize.setDefault(3, 64);
   }

   public static TuningParam AuthVersion;
   static
   {
      // The only accepted values. The default "2.0" must be one of them.
      String[] versions = new String[] { "1.0", "2.0" };

      AuthVersion = new TuningParam.EnumTuningParam("jinx.AuthVersion", "2.0", versions);
   }

   /**
    * Default (1<<30)-1 is 1073741823. The minimum is 60000 and the maximum is Long.MAX_VALUE.
    */
   public static TuningParam MaxRecordingSize = new TuningParam.LongTuningParam(
      "jinx.MaxRecordingSize", (1l << 30) - 1, 60000, Long.MAX_VALUE);

   /**
    * Private constructor to prevent class instantiation.
    */
   private JinxTuning()
   {
   }
}
