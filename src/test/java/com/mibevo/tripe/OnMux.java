/*
 * Lets test threads run code on the mux thread: call queues a FutureTask, writes one byte into a
 * pipe whose source is registered for reads, and waits at most WAIT_MS for the result. When the
 * mux reports the source readable, onRead drains the wakeup bytes and runs every queued task, so a
 * failure in the callable reaches the caller through FutureTask.get.
 */
package com.mibevo.tripe;

import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.mux.MultiplexorChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs a test's calls on the Multiplexor thread, where the objects it drives live.
 * Create it before the Multiplexor starts.
 */
public final class OnMux extends MultiplexorChannel {
    private final Pipe pipe = Pipe.open();
    private final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<FutureTask<?>>();

    public OnMux(Multiplexor mux) throws IOException {
        pipe.source().configureBlocking(false);
        mux.register(this, pipe.source(), SelectionKey.OP_READ);
    }

    public <T> T call(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        // The task is queued before the byte is written, so the onRead that the byte triggers
        // always finds it.
        tasks.add(task);
        pipe.sink().write(ByteBuffer.wrap(new byte[1]));
        return task.get(Loopback.WAIT_MS, TimeUnit.MILLISECONDS);
    }

    public void run(final Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    @Override
    public void onRead(ReadableByteChannel channel) {
        try {
            channel.read(ByteBuffer.allocate(64));
        } catch (IOException ignored) {
        }
        FutureTask<?> task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
