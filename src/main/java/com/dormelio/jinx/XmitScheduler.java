package com.dormelio.jinx;

import com.dormelio.util.TimerResolution;
import com.dormelio.util.log.LogSupport;

/**
 * This class schedules transmits so that they stay within a set of bandwidth
 * limits, introducing delays between transmits when necessary. Delayed
 * transmits are signalled through a callback made by the
 * AppointmentScheduler. This class is thread safe.
 */
public class XmitScheduler
{
    /**
     * Maximum bandwidth limit indicating no limit.
     */
    public static final int     NO_MAXIMUM = -1;

    /**
     * Timer resolution; delays up to twice this value are treated as immediate.
     */
    private long                resolution = TimerResolution.get();

    /**
     * Instance-specific synchronization object.
     */
    private Object              lock = new Object();

    /**
     * Object that receives scheduler callbacks.
     */
    private Runnable            callback;

    /**
     * Set of bandwidth limits used to limit/regulate I/O to a maximum speed.
     */
    private LimitSet            limits;

    /**
     * Scheduling facilities providing callbacks at intervals specified by us.
     */
    private AppointmentScheduler scheduler = AppointmentScheduler.getInstance();

    /**
     * Timestamp of last granted schedule time (used to block duplicates).
     */
    private long                callbackAt = -1;

    /**
     * Id of caller last granted scheduling to.
     */
    private String              callbackBy = null;

    /**
     * Timestamp of latest reschedule request.
     */
    private long                rescheduleAt = -1;

    /**
     * Id of caller submitting reschedule request.
     */
    private String              rescheduleBy = null;

    /**
     * Indicator that a scheduled callback was preempted byt an immdiate send.
     */
    private boolean             preempted = false;

    /**
     * Runnable handed to the scheduler; forwards appointments to
     * onAppointment().
     */
    private Runnable            appointment;

    //==========================================================================

    //--------------------------------------------------------------------------

    /**
     * Creates an instance of this class with the given bandwidth limits.
     *
     * @param       callback target to receive scheduled callbacks.
     * @param       limits bandwidth limits to apply.
     */
    public XmitScheduler(Runnable callback, BandwidthLimit[] limits)
    {
        this.callback = callback;

        this.limits = new LimitSet(limits);

        appointment = new Runnable()
        {
            //------------------------------------------------------------------

            @Override
            public void run()
            {
                onAppointment();
            }
        };
    }

    //--------------------------------------------------------------------------

    /**
     * Schedule an I/O. If the given limit is positive, the maximum time
     * is calculated by adding the given value to the passed-in time. The actual
     * scheduling time cannot exceed this time. Delays less than the resolution
     * mulitplied by two will be considered immediate and return no scheduling.
     *
     * @param       nBytes number of bytes to account for this I/O.
     * @param       limit how far into the future the caller is willing to
     *                  wait or (optionally) zero to indicate no limit.
     * @param       by id of caller or reason for scheduling.
     * @param       now time to account for this scheduling.
     *
     * @return      actual clock time the I/O may begin or zero if it
     *                  can happen immediately.
     *
     * @throws      IllegalStateException providing reason caller has
     *                  already been granted permission to perform I/O.
     */
    public long schedule(int nBytes, int limit, String by, long now)
    {
        long    schedAt = 0;

        // With bandwidth control off, every I/O is immediate and nothing is accounted.
        if (DebugFlags.BANDWIDTH_OFF.isEnabled() == true)
            return 0;

        synchronized (lock)
        {
            // Only one pending callback is allowed at a time; a preempted one no longer counts.
            if (callbackAt > 0 && preempted == false)
                throw new IllegalStateException("Schedule I/O when one is " +
                    "already scheduled by " + callbackBy);

            long    time = limits.schedule(now, nBytes);

            // A limit of zero or less means no cap.
            if (limit > 0 && time > now + limit)    // apply caller limit
                time = now + limit;

            long    delay = time - now;

            // For example, a resolution of 10 makes any delay up to 20 immediate.
            if (delay <= 2 * resolution)            // won't make a difference
                schedAt = 0;
            else if (preempted == true)             // something else going on
            {
                // The preempted appointment is still queued. Instead of booking another, the new
                // time is stored for onAppointment to pick up when the old one fires.
                rescheduleAt = time;
                rescheduleBy = by;

                preempted = false;
                schedAt = rescheduleAt;
            }
            else                                    // nothing else scheduled
            {
                schedAt = scheduler.schedule(appointment, time);

                // A result of 0 from the scheduler means no wait, so the I/O proceeds now.
                if (schedAt > 0)
                {
                    callbackAt = schedAt;
                    callbackBy = by;
                }
            }

            // Only immediate I/O is accounted here.
            if (schedAt == 0)
                complete(now, nBytes);              // account for immediate I/O
        }

        return schedAt;
    }

    //--------------------------------------------------------------------------

    /**
     * Notify the scheduler of a completed transfer.
     *
     * @param       now current time.
     * @param       actual number of bytes actually transferred.
     */
    public void complete(long now, int actual)
    {
        synchronized (lock)
        {
            limits.actual(now, actual);
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Notify the scheduler that a transmit completed immediately.
     *
     * @param       now current time.
     * @param       actual number of bytes actually transferred.
     */
    public void immediate(long now, int actual)
    {
        synchronized (lock)
        {
            limits.actual(now, actual);

            // A pending callback is marked preempted. When it fires, it notifies the client only
            // if schedule() has stored a new time in the meantime.
            if (callbackAt > 0)
            {
                preempted = true;
                rescheduleAt = -1;
                rescheduleBy = null;
            }
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Callback from scheduler.
     */
    private void onAppointment()
    {
        boolean     doNotify = false;

        synchronized (lock)
        {
            callbackAt = -1;
            callbackBy = null;

            if (rescheduleAt > 0)                           // schedule() was called
            {
                long    at = rescheduleAt;
                String  by = rescheduleBy;

                rescheduleAt = -1;
                rescheduleBy = null;
                // The stored time is booked only now, after the preempted appointment has fired.
                at = scheduler.schedule(appointment, at);   // reschedule

                if (at == 0)                                // can do it immediately
                    doNotify = true;                        // notify outside of lock
                else
                {
                    callbackAt = at;
                    callbackBy = by;
                }
            }
            else if (preempted == false)                    // normal callback
                doNotify = true;

            preempted = false;
        }

        // The client callback runs outside the lock, so its duration never blocks schedule(),
        // complete() or immediate() on other threads.
        if (doNotify)
            doCallback();                                   // okay to start
    }

    //--------------------------------------------------------------------------

    /**
     * Perform callback.
     */
    private void doCallback()
    {
        try
        {
            // Throwable is caught so a failing client never propagates into the
            // AppointmentScheduler.
            callback.run();                                 // notify client
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "doCallback", t, true);
        }
    }

    //==========================================================================

}
