/*
 * Exercises the Multiplexor's event loop: timers scheduled and cleared on the loop's thread,
 * one-shot callbacks, stopping an idle loop from another thread, and removing a registered
 * channel. Each test builds its own Multiplexor. The timer test does its scheduling through OnMux,
 * so it runs on the loop's thread.
 */
package com.mibevo.tripe.mux;

import com.mibevo.tripe.Loopback;
import com.mibevo.tripe.OnMux;

import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MultiplexorTest {

    @Test
    public void timeoutFiresAfterItsPeriodUnlessClearedAndCallbacksRunOnTheNextPass() throws Exception {
        // A copy-on-write list because the mux thread appends to it while the test thread reads
        // it.
        final List<String> fired = new CopyOnWriteArrayList<String>();
        // A one-element array so the anonymous timer can store the elapsed time that the test
        // thread checks later.
        final long[] firedAfter = new long[1];
        Multiplexor mux = new Multiplexor("timers");
        OnMux onMux = new OnMux(mux);
        final long start = System.currentTimeMillis();
        final MultiplexorTimeout timeout = new MultiplexorTimeout(mux, 150) {
            public void onTimeout(long timeNow) {
                firedAfter[0] = System.currentTimeMillis() - start;
                fired.add("timeout");
            }
        };
        final MultiplexorTimeout cleared = new MultiplexorTimeout(mux, 50) {
            public void onTimeout(long timeNow) {
                fired.add("cleared");
            }
        };
        mux.start();
        try {
            assertFalse(timeout.isScheduled());
            onMux.run(() -> {
                timeout.schedule();
                cleared.schedule();
                // The timer is scheduled and cleared within one run, so "cleared" must never
                // appear; the final equality on fired checks this.
                cleared.clear();
                // The callback is registered in the same run as the timers and runs on a following
                // loop pass, well before the 150 ms timeout, so it comes first in fired.
                mux.registerCallback((CallbackListener) timeNow -> fired.add("callback"));
            });
            assertTrue(onMux.call(timeout::isScheduled));
            assertFalse(onMux.call(cleared::isScheduled));

            Loopback.await("the timeout", () -> fired.contains("timeout"));
            assertTrue(firedAfter[0] >= 150);
            assertFalse(onMux.call(timeout::isScheduled));
            // Leaves time for a repeated or late timer to fire; after the wait the list must still
            // hold only the callback and then the timeout.
            Thread.sleep(100);
            assertEquals(Arrays.asList("callback", "timeout"), fired);
        } finally {
            Loopback.stop(mux);
        }
    }

    @Test
    public void stopFromAnotherThreadEndsAnIdleLoop() throws Exception {
        Multiplexor mux = new Multiplexor("idle");
        mux.start();
        Thread.sleep(100);
        mux.stop();
        // The loop's thread is named "Multiplexor-" plus the mux name, so its disappearance shows
        // that stop() ended the loop.
        Loopback.await("the loop to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("Multiplexor-idle")));
    }

    @Test
    public void aDeregisteredChannelLeavesNoContext() throws Exception {
        Multiplexor mux = new Multiplexor("contexts");
        Pipe pipe = Pipe.open();
        pipe.source().configureBlocking(false);
        mux.register(new MultiplexorChannel() {
        }, pipe.source(), SelectionKey.OP_READ);
        mux.deregister(pipe.source());
        StringBuilder status = new StringBuilder();
        // The mux is never started here; after deregister, the status text must not mention
        // "Contexts".
        mux.status(status);
        assertFalse(status.toString(), status.toString().contains("Contexts"));
    }
}
