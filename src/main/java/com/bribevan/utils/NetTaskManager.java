package com.bribevan.utils;

import java.util.LinkedList;

/**
 * The app-wide queue of network tasks; NetTaskManagerThread takes them in order and runs them.
 */
public class NetTaskManager
{
	private static NetTaskManager instance;
	private final LinkedList<NetTask> tasks = new LinkedList<NetTask>();

	public static synchronized NetTaskManager getInstance()
	{
		if (instance == null)
		{
			instance = new NetTaskManager();
		}
		return instance;
	}

	public void addDownloadTask(NetTask task)
	{
		synchronized (tasks)
		{
			tasks.addLast(task);
		}
	}

	/** The oldest task, or null when none waits. */
	public NetTask getDownloadTask()
	{
		synchronized (tasks)
		{
			return tasks.isEmpty() ? null : tasks.removeFirst();
		}
	}

	public void removeall()
	{
		synchronized (tasks)
		{
			tasks.clear();
		}
	}
}
