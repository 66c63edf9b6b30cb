package com.bribevan.download;

import java.util.LinkedList;

/**
 * The queue of card-image download tasks; DownloadTaskManagerThread takes them in order and runs them.
 */
public class DownloadTaskManager
{
	private static DownloadTaskManager instance;
	private final LinkedList<DownloadTask> tasks = new LinkedList<DownloadTask>();

	public static synchronized DownloadTaskManager getInstance()
	{
		if (instance == null)
		{
			instance = new DownloadTaskManager();
		}
		return instance;
	}

	public void addDownloadTask(DownloadTask task)
	{
		synchronized (tasks)
		{
			tasks.addLast(task);
		}
	}

	/** The oldest task, or null when none waits. */
	public DownloadTask getDownloadTask()
	{
		synchronized (tasks)
		{
			return tasks.isEmpty() ? null : tasks.removeFirst();
		}
	}
}
