/*
 * Drives a HandlerTimer that, on each firing, asks a delegate to find visible actionable
 * components and then visible feed items. The delegate is held only through a weak reference.
 * Nothing runs until startTimer is called, and stopTimer halts it.
 */
package com.caldavia.android.logging;

import com.caldavia.android.util.HandlerTimer;
import com.caldavia.android.util.QRunnable;
import com.caldavia.android.util.QUtil;

import java.lang.ref.WeakReference;

/**
 * A logger which periodically asks its delegate to find the visible
 * actionable components and feed items.
 */
public class QActionLogger
{
    private final static String TAG = QUtil.makeTagName(QActionLogger.class);

    private static int loggingInterval = 1000;
    private HandlerTimer timer;
    private WeakReference<QActionLoggerDelegate> delegateRef;
	private Runnable timerFired = new QRunnable(TAG)
	{

		@Override
	    public void tryRun()
	    {
	        // The delegate may have been collected, since it is held weakly; a missing or
	        // not-ready delegate turns the tick into a no-op.
	        QActionLoggerDelegate delegate = delegateRef.get();
	        if (delegate == null || !delegate.isActionLoggingReady())
	            return;

	        delegate.findVisibleActionableComponents();
	        delegate.findVisibleFeedItems();
	    }
	};

    public QActionLogger(QActionLoggerDelegate delegate)
    {
        delegateRef = new WeakReference<QActionLoggerDelegate>(delegate);
        timer = new HandlerTimer(timerFired, loggingInterval, true);
    }

    public void startTimer()
    {
        timer.start();
    }

    public void stopTimer()
    {
        timer.stop();
    }
}
