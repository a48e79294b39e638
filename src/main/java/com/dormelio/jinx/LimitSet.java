package com.dormelio.jinx;

/**
 * Maintains a set of bandwidth limits and tracks the timing and credit for each.
 *
 * Each time the schedule operation is invoked, the limits that are at the
 * horizon (the latest availability of all the limits) are given credit for the
 * byte count.
 *
 * When an actual count of bytes is sent, it is taken from each limit's credit;
 * any amount exceeding that credit is scheduled on the limit's clock.
 */
public class LimitSet
{
   /**
    * Manages the credit and timing for one limit.
    */
   class Limit
   {
      /**
       * credit counts bytes already scheduled ahead that actual sends have not yet used up. next
       * stays -1 until computeNext runs.
       */
      XmitClock clock;
      private int credit;
      private long next;

      public Limit(BandwidthLimit limit)
      {
         clock = limit.getXmitClock();
         credit = 0;
         next = -1;
      }

      public long computeNext()
      {
         next = clock.getAvailability();
         return next;
      }

      public long getNext()
      {
         return next;
      }

      public long credit(long now, int n)
      {
         credit += n;
         // The bytes are both credited and scheduled on the clock at once. The clock's result is
         // returned.
         return clock.schedule(now, n);
      }

      public void actual(long now, int n)
      {
         // Actual bytes use up credit first, and only the excess is scheduled. With credit 100,
         // sending 150 schedules 50 and leaves 0, while sending 60 leaves 40.
         if (credit > 0)
         {
            if (n > credit)
            {
               int delta = n - credit;
               clock.schedule(now, delta);
               credit = 0;
            } else
               credit -= n;
         } else
            clock.schedule(now, n);
      }
   }


   private Limit[] set;


   public LimitSet(BandwidthLimit[] limits)
   {
      set = new Limit[limits.length];
      for (int i = 0; i < limits.length; ++i)
         set[i] = new Limit(limits[i]);
   }

   /**
    * Also refreshes each limit's next time, which schedule depends on. An empty set returns 0.
    */
   public long getHorizon()
   {
      long time = 0;

      for (int i = 0; i < set.length; ++i)
      {
         long t = set[i].computeNext();
         if (t > time)
            time = t;
      }

      return time;
   }

   public long schedule(int nBytes)
   {
      return schedule(System.currentTimeMillis(), nBytes);
   }

   public long schedule(long now, int nBytes)
   {
      // Must come before the loop, because it refreshes the next values compared below.
      long time = getHorizon();
      long actual = 0;

      for (int i = 0; i < set.length; ++i)
      {
         // Only limits at the horizon get credit. The others are charged later, through actual.
         if (set[i].getNext() >= time)          // Is this one at the horizon?
         {
            long a = set[i].credit(now, nBytes);      // yes - give it credit
            if (a > actual)
               actual = a;
         }
      }

      // This is the latest time reported by a credited limit, or 0 when the set is empty.
      return actual;
   }

   public void actual(int nBytes)
   {
      actual(System.currentTimeMillis(), nBytes);
   }

   public void actual(long now, int nBytes)
   {
      for (int i = 0; i < set.length; ++i)
         set[i].actual(now, nBytes);
   }
}
