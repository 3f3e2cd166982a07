/*
 * Lets one thread wait up to a timeout while another cuts the wait short: cancell sets the flag
 * and notifies under the shared lock, and waitFor returns the flag after waking.
 */
package com.fenmevio.flexnet.android;

public class CancellMonitor
{
	private Object lock = new Object();

	private volatile boolean _cancell = false;

	public void cancell()
	{
		synchronized(lock)
		{
			_cancell = true;
			lock.notify();
		}
	}

	public boolean isCancelled()
	{
		return _cancell;
	}

	public boolean waitFor(long time)
	{
		synchronized(lock)
		{
			try
			{
				if (!_cancell)
					lock.wait(time);
			}
			catch (InterruptedException e)
			{
			}
		}
		return _cancell;
	}
}
