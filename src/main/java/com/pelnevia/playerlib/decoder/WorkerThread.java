/*
 * Runs a subclass's runLoop on a new thread created by start and named after the subclass's simple
 * class name. stop sets a volatile flag and interrupts that thread, so the loop can check
 * isStopped and exit.
 */
package com.pelnevia.playerlib.decoder;

import com.pelnevia.playerlib.Logger;

public class WorkerThread {
    private volatile boolean stopped = false;
    private Thread thread;

    public void stop() {
        stopped = true;
        Thread current = this.thread;
        if (current != null) {
            current.interrupt();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * for subclass; the base implementation throws
     */
    public void runLoop() {
        throw new NullPointerException();
    }

    /**
     * 运行线程
     */
    public final void start() {
        thread = new Runner();
        // Cleared before the thread starts, so a restarted loop does not see an earlier stop.
        stopped = false;
        thread.start();
    }

    public class Runner extends Thread {
        private Runner() {
        }

        @Override
        public void run() {
            String name = WorkerThread.this.getClass().getName();
            // split takes a regex, so the dot is escaped; a.b.Decoder gives Decoder.
            String[] parts = name.split("\\.");
            this.setName(parts[parts.length - 1]);

            Logger.logDebug(name + " has started.");

            // run the loop
            runLoop();
        }
    }
}
