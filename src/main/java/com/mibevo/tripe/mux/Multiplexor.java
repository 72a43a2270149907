/*
 * Runs a single-threaded event loop that waits on an NIO selector and dispatches channel readiness
 * to listeners. After those events it drains queued callbacks, and expired timeouts fire at the
 * top of the next pass. Each listener gets one context, keyed by identity; that context is
 * attached to every selection key the listener registers and owns its single timer entry. The
 * timer heap both fires expirations and supplies the select timeout, so the loop sleeps only until
 * the earliest deadline. Time is sampled once per pass into a cached clock, which handlers and new
 * timeouts read instead of the system clock.
 */
package com.mibevo.tripe.mux;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.os.OS;
import com.mibevo.tripe.util.Heap;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Multiplexor implements Runnable
{
    private String name;

    /**
     * Written by start and stop, possibly from other threads, and read by the loop on each pass,
     * so it is volatile to keep those writes visible.
     */
    private volatile boolean isRunning = false;

    /**
     * Cached clock shared by every instance because it is static; it is refreshed at construction,
     * at loop start and after each select returns, so timeouts set during one pass all measure
     * from the same instant.
     */
    private static long timeNow = System.currentTimeMillis();

    private final Selector selector;

    private Thread thread;

    private static final int DEFAULT_INITIAL_CONTEXTS = 101;

    /**
     * Keyed by object identity, so a listener that overrides equals or hashCode still maps to
     * exactly its own context.
     */
    private final Map<MultiplexorListener, MultiplexorContext> contexts = new IdentityHashMap<MultiplexorListener, MultiplexorContext>(DEFAULT_INITIAL_CONTEXTS);

    /**
     * FIFO queue that issueCallbacks drains once per loop pass.
     */
    private final LinkedList<CallbackListener> callbacks = new LinkedList<CallbackListener>();


    private static final int DEFAULT_INITIAL_TIMERS = 32;

    /**
     * Pending timeouts ordered by TimerTask.compareTo; the loop reads the head as the earliest
     * deadline.
     */
    private final Heap<TimerTask> timers = new Heap<TimerTask>(DEFAULT_INITIAL_TIMERS);

    //----------------------------------------------------------------------

    private static class TimerTask implements Comparable<TimerTask>
    {
        /**
         * Milliseconds from arming to expiry; it is only read back for status output.
         */
        public long period;

        public long nextExpirationTime;

        public MultiplexorContext context;

        /**
         * True exactly while the task sits in the timers heap; updateTimeout and
         * issueTimerExpirations keep this flag in step with the heap.
         */
        public boolean isEnabled;

        public TimerTask(MultiplexorContext theContext)
        {
            context = theContext;
        }

        /**
         * Orders tasks by deadline so the heap head expires first; Long.compare avoids the
         * overflow that subtracting two longs could hit.
         */
        public int compareTo(TimerTask task)
        {
            return Long.compare(nextExpirationTime, task.nextExpirationTime);
        }

        public String toString()
        {
            return context.toString() + " Period: " + period;
        }

    }

    //----------------------------------------------------------------------

    private static class MultiplexorContext
    {
        public final MultiplexorListener listener;

        /**
         * One timer per listener, so a new timeout replaces a pending one rather than adding a
         * second.
         */
        public final TimerTask timeout;

        public MultiplexorContext(MultiplexorListener theListener)
        {
            listener = theListener;
            timeout = new TimerTask(this);
        }

        public String toString()
        {
            return listener.getClass().getName();
        }
    }


    //----------------------------------------------------------------------

    public Multiplexor(String theName) throws IOException
    {
        // Resets the shared clock so timeouts set before start are measured from roughly now.
        timeNow = System.currentTimeMillis();

        selector = Selector.open();

        // For example, a name of net yields the thread name Multiplexor-net, while null or empty
        // gives plain Multiplexor.
        if (theName != null && theName.length() != 0)
        {
            name = "Multiplexor-" + theName;
        }
        else
        {
            name = "Multiplexor";
        }
    }

    public Multiplexor() throws IOException
    {
        this("");
    }

    public long currentTimeMillis()
    {
        // Returns the time cached at the last loop pass, not a fresh system clock reading.
        return timeNow;
    }

    public void start()
    {
        if (isRunning)
            throw new IllegalStateException("Multiplexor already running");

        // Set before the thread starts so the loop condition is already true when run begins.
        isRunning = true;

        // A fresh thread is created on every start.
        thread = new Thread(this ,name);

        thread.start();

        Logger.event(name, "has been started");
    }

    public void stop()
    {
        if (!isRunning)
            throw new IllegalStateException("Multiplexor is not running");

        isRunning = false;
        // Wakes a blocked select so the loop rechecks the flag and exits; this method returns
        // without waiting for the thread to finish.
        selector.wakeup();

        Logger.event(name, "has been stopped");
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    /**
     * This method wakes up the currently executing
     * {@link Selector#select() selector}.  This should be
     * called if any changes are made in the selector because
     * of operations executing off of the thread containing
     * the {@link #run() run} method.
     */
    public final void wakeup()
    {
        selector.wakeup();
    }

    public void status(StringBuilder sb)
    {
        sb.append(name).append(OS.EOL);

        sb.append("   isRunning: ").append(isRunning).append(OS.EOL);

        sb.append("     timeNow: ").append(timeNow).append(OS.EOL);

        int i = 1;

        // Display all the selector keys
        sb.append(OS.EOL).append("Selector Keys (").append(selector.keys().size());
        sb.append("):").append(OS.EOL).append(OS.EOL);

        for (SelectionKey sk : selector.keys())
        {
            if (!sk.isValid())
                continue;

            // The interest set is rendered as four fixed columns; for example, OP_READ with
            // OP_WRITE prints as [  rw].
            int ops = sk.interestOps();

            sb.append(i++).append(". ");

            sb.append("[");
                sb.append((ops & SelectionKey.OP_ACCEPT) != 0 ? 'a' : ' ');
                sb.append((ops & SelectionKey.OP_CONNECT) != 0 ? 'c' : ' ');
                sb.append((ops & SelectionKey.OP_READ) != 0 ? 'r' : ' ');
                sb.append((ops & SelectionKey.OP_WRITE) != 0 ? 'w' : ' ');
            sb.append("] - ");

            // The attachment is the MultiplexorContext, whose toString gives the listener's class
            // name.
            sb.append(sk.attachment());

            sb.append(OS.EOL);
        }

        if (!timers.isEmpty())
        {
            i = 1;
            sb.append(OS.EOL).append("Timers (");
            sb.append(timers.size()).append("):").append(OS.EOL);

            for (TimerTask tt : timers)
            {
                sb.append(i++).append(". ").append(tt).append(OS.EOL);
            }
        }

        if (!callbacks.isEmpty())
        {
            i = 1;
            sb.append(OS.EOL).append("Callbacks (");
            sb.append(callbacks.size()).append("):").append(OS.EOL);

            for (CallbackListener cbl : callbacks)
            {
                sb.append(i++).append(". ").append(cbl).append(OS.EOL);
            }
        }

        if (!contexts.isEmpty())
        {
            i = 1;
            sb.append(OS.EOL).append("Contexts (");
            sb.append(contexts.size()).append("):").append(OS.EOL);

            for (MultiplexorContext context : contexts.values())
            {
                sb.append(i++).append(". ").append(context).append('\n');
            }

        }
    }

    public SelectionKey register(MultiplexorListener listener, SelectableChannel channel, int opsToAdd) throws ClosedChannelException
    {
        // Reuses the listener's existing context so all of its keys and its timeout share one
        // object.
        MultiplexorContext context = contexts.get(listener);

        if (context == null)
        {
            context =  new MultiplexorContext(listener);
            contexts.put(listener, context);
        }

        // Registering a channel that is already on this selector updates the existing key's
        // interest set and attachment instead of adding a key; the channel must be in non-blocking
        // mode.
        return channel.register(selector, opsToAdd, context);
    }

    public SelectionKey addOperations(SelectableChannel channel, int opsToAdd) throws ClosedChannelException
    {
        if (channel != null)
        {
            // Null when the channel was never registered here, in which case the method returns
            // null without changing anything.
            SelectionKey sk = channel.keyFor(selector);

            if (sk != null)
            {
                int ops = sk.interestOps();
                MultiplexorContext context = (MultiplexorContext)sk.attachment();

                // For example, interest OP_READ (1) with OP_WRITE (4) added becomes 5, and
                // re-registering with the same attachment updates the existing key.
                ops |= opsToAdd;
                return channel.register(selector, ops, context);
            }
        }

        return null;
    }

    public SelectionKey removeOperations(SelectableChannel channel, int opsToRemove) throws ClosedChannelException
    {
        if (channel != null)
        {
            SelectionKey sk = channel.keyFor(selector);

            if (sk != null)
            {
                int ops = sk.interestOps();
                MultiplexorContext context = (MultiplexorContext)sk.attachment();

                // For example, interest 5 with OP_WRITE (4) removed leaves OP_READ (1); the key
                // stays registered even when the result is 0.
                ops &= ~opsToRemove;
                return channel.register(selector, ops, context);
            }
        }

        return null;
    }

    public void deregister(SelectableChannel channel)
    {
        // A null channel throws NullPointerException here, unlike in addOperations and
        // removeOperations.
        SelectionKey sk = channel.keyFor(selector);

        if (sk != null)
        {
            // The canceled key leaves the selector at its next select, but its attachment can
            // still be read below.
            sk.cancel();
            MultiplexorContext context = (MultiplexorContext)sk.attachment();
            // The context is kept while its timeout is armed, so the pending onTimeout still fires
            // and isScheduled still finds it.
            if (!context.timeout.isEnabled) contexts.remove(context.listener);
        }
    }

    /**
     * This method sets a timeout value on the given listener
     * causing it to time out after the coresponding number of
     * milliseconds.  If the timeout value is zero the timeout
     * is canceled.  If the timeout expires the listener
     * onTimeout method is called.
     *
     * @param listener    The listener where the onTimeout
     *                     method will be called.
     * @param period  The timeout period in milliseconds.
     *                     A period of zero clears the timeout.
     */
    public void setTimeout(MultiplexorListener listener, long period)
    {
        MultiplexorContext context = contexts.get(listener);

        // Creates a context on demand, so a listener can time out without any registered channel.
        if (context == null)
        {
            context = new MultiplexorContext(listener);
            contexts.put(listener, context);
        }

        // A negative period also clears the timeout, since only positive periods are armed.
        updateTimeout(context.timeout, period);
    }

    public boolean isScheduled(MultiplexorListener listener)
    {
    	MultiplexorContext context = contexts.get(listener);

        // A listener with no context counts as unscheduled.
        if (context == null)
        {
        	return false;
        }

        return context.timeout.isEnabled;
    }

    /**
     * This method registers the onCallback method of
     * the given listener as a callback.  The callback
     * will occur the next dispatch through the Multiplex
     * spooler.  OnCallback events are passed as a
     * single group immediately after dispatching of
     * events receieved from the selector and before
     * timer expirations are issued.
     *
     * @param listener    The listener on which to issue
     *                     the callback.
     */
    public void registerCallback(MultiplexorListener listener)
    {
        // A listener registered twice is queued twice and receives two callbacks.
        callbacks.offer(listener);
    }

    public void registerCallback(CallbackListener callback)
    {
        callbacks.offer(callback);
    }

    private void updateTimeout(TimerTask timerTask, long period)
    {
        // Removal comes first because changing nextExpirationTime on a task still in the heap
        // would break the heap's ordering.
        if (timerTask.isEnabled)
        {
            timers.remove(timerTask);
            timerTask.isEnabled = false;
        }

        timerTask.period = period;

        if (period > 0)
        {
            // Measured from the cached clock; for example, timeNow 10000 and period 250 give an
            // expiry of 10250.
            timerTask.nextExpirationTime = timeNow + period;
            timers.offer(timerTask);
            timerTask.isEnabled = true;
        }
    }

    private void issueCallbacks()
    {
        // Only callbacks queued before this pass run; any that a callback registers wait for the
        // next pass, so a callback that re-registers itself cannot spin this loop forever.
        int max = callbacks.size();

        for (int i = 0; i < max; i++)
        {
            CallbackListener callback = callbacks.poll();
            callback.onCallback(timeNow);
        }
    }

    /**
     * This method issues any timer expirations.
     *
     * @return Number of milliseconds to wait for
     *         the next expiration.  If no timers
     *         are scheduled the largest timer interval
     *         is returned (2 Gig).
     */
    private long issueTimerExpirations()
    {
        while (timers.size() > 0)
        {
            TimerTask timerTask = timers.peek();

            // For example, a head due at 1500 with timeNow 1200 yields 300, which becomes the
            // select timeout.
            long timeout = timerTask.nextExpirationTime - timeNow;

            // Only positive values are returned, so select never receives 0, which would mean
            // blocking indefinitely.
            if (timeout > 0)
                return timeout;

            // Timeout has occured, issue listener
            // timeout notification.
            timers.poll();

            MultiplexorContext context = timerTask.context;
            // Cleared before the handler runs so onTimeout can re-arm itself; a re-armed task
            // expires after timeNow, which is unchanged here, so it cannot fire again in this same
            // pass.
            timerTask.isEnabled = false;

            context.listener.onTimeout(timeNow);
        }

        // No timers are scheduled, so wait for the
        // largest interval.
        return Integer.MAX_VALUE;
    }

    public void run()
    {
        try
        {
            timeNow = System.currentTimeMillis();

            long timeout;

            while (isRunning)
            {
                timeout = issueTimerExpirations();

                // Returns early on channel readiness or a wakeup call, before the timeout elapses.
                selector.select(timeout);

                // Sampled once so every handler and every timeout set in this pass sees the same
                // time.
                timeNow = System.currentTimeMillis();

                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

                while (keys.hasNext())
                {
                    SelectionKey sk = keys.next();
                    // The selector never clears its selected set itself; without this removal the
                    // key would be handled again on the next pass even when it is not ready.
                    keys.remove();
                    // Skips keys that an earlier handler in this batch canceled or whose channel
                    // was closed.
                    if (!sk.isValid())
                        continue;

                    MultiplexorContext context = (MultiplexorContext)sk.attachment();
                    MultiplexorListener listener = context.listener;

                    // Only one event is handled per key per pass, in the order read, write,
                    // accept, connect; a key ready for both read and write gets onWrite from a
                    // later select if it is still writable.
                    if (sk.isReadable())
                    {
                        listener.onRead((ReadableByteChannel)sk.channel());
                    }
                    else if (sk.isWritable())
                    {
                        listener.onWrite((WritableByteChannel)sk.channel());
                    }
                    else if (sk.isAcceptable())
                    {
                        listener.onAccept((ServerSocketChannel)sk.channel());
                    }
                    else if (sk.isConnectable())
                    {
                        listener.onConnect((SocketChannel)sk.channel());
                    }
                }

                // Callbacks run after all channel events and before the next pass's timer
                // expirations.
                issueCallbacks();
            }
        }
        catch (Throwable t)
        {
            // Any exception from a handler, including CoreIOException, ends the loop; it is logged
            // and rethrown unchecked, which ends the thread.
            Logger.error(name, "Fatal Throwable:", t);
            throw new RuntimeException(t);
        }
        finally
        {
            Logger.event(name, "finished.");
            // Cleared on every exit path so isRunning reports false and start can be called again.
            isRunning = false;
        }
    }
}
