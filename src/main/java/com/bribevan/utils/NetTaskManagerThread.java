/*
 * Polls the NetTaskManager singleton for NetTask objects and runs each one on a two-thread pool,
 * sleeping one second whenever none is waiting. Calling setStop(true) ends the loop and shuts down
 * the pool, which lets tasks already submitted finish.
 */
package com.bribevan.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetTaskManagerThread implements Runnable
{
	private final int POOL_SIZE = 2;
	private final int SLEEP_TIME = 1000;
	/**
	 * The field is volatile so that a setStop call from another thread is seen by the polling
	 * loop.
	 */
	private volatile boolean isStop = false;
	private NetTaskManager downloadTaskManager;
	private ExecutorService pool;
	
	
	public NetTaskManagerThread()
	{
		downloadTaskManager = NetTaskManager.getInstance();
		pool = Executors.newFixedThreadPool(POOL_SIZE);
	}
	

	 @Override
	 public void run()
	 {
		 
		 while(!isStop)
		 {
			 NetTask downloadTask = downloadTaskManager.getDownloadTask();
			 if(downloadTask != null)
			 {
				 pool.execute(downloadTask);
			 }else
			 {
				 try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			 }
		 }
		 
		 if(isStop)
		 {
			 pool.shutdown();
		 }
	 }
	 
	 public void setStop(boolean isStop)
	 {
		 this.isStop = isStop;
	 }
}
