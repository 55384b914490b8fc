/* Stand-in for the maker's library com.valtarex.lib (not served), written from the plug-in's calls. */
package com.valtarex.lib.util;

/** A thread that performs its task again and again, pausing between runs, until stopped. */
public abstract class ThreadContinuous extends Thread
{
    private final long m_interval;
    private volatile boolean m_running = true;

    protected ThreadContinuous(long interval)
    {
        m_interval = interval;
        setDaemon(true);
    }

    protected abstract void performTask();

    public void run()
    {
        while (m_running)
        {
            performTask();
            try
            {
                Thread.sleep(m_interval);
            }
            catch (InterruptedException ex)
            {
                // stopThread interrupts the pause
            }
        }
    }

    public void stopThread()
    {
        m_running = false;
        interrupt();
    }
}
