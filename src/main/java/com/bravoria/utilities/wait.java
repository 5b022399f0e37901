package com.bravoria.utilities;

/**
 * Blocks the current thread for a while.
 */
public class wait
{
	/**
	 * Instantiates a new wait.
	 */
	public wait() {}

	/**
	 * Waits for the given time, or indefinitely if it is not positive.
	 * 
	 * @param milleseconds the time to wait in milliseconds
	 */
	public static void wait( int milleseconds )
	{
		if(milleseconds > 0)
		{
			try {
				// The lock is never shared, so only the timeout, an interrupt or a spurious wakeup
				// ends the wait.
				Object lock = new Object();
				synchronized(lock){
					lock.wait(milleseconds);
				}
			}
			catch(Exception e)
			{
				Thread.currentThread().interrupt();
			}
		}
		else
		{
			// Zero or negative blocks until interrupted; the interrupt status is kept.
			try {waitForRequests();}
			catch(Exception exception) { Thread.currentThread().interrupt(); }
		}
	}

	/**
	 * Waits on a private lock until the thread is interrupted.
	 * 
	 * @throws InterruptedException if the thread is interrupted
	 */
	private static void waitForRequests() throws InterruptedException {
		Object obj = new Object();
		synchronized(obj){
			obj.wait();
		}
	}

}
