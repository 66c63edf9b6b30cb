package com.bribevan.download;

/**
 * One download segment: bytes startPos to endPos (inclusive) of url, of which compeleteSize are
 * already written.
 */
public class DownloadInfo
{
	private int threadId;
	private int startPos;
	private int endPos;
	private int compeleteSize;
	private String url;

	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url)
	{
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.url = url;
	}

	public int getThreadId()
	{
		return threadId;
	}

	public int getStartPos()
	{
		return startPos;
	}

	public int getEndPos()
	{
		return endPos;
	}

	public int getCompeleteSize()
	{
		return compeleteSize;
	}

	public String getUrl()
	{
		return url;
	}
}
