/*
 * Plain holder whose fields are set once in the constructor and only read back through the
 * getters; compeleteSize is the part of fileSize already done.
 */
package com.bribevan.download;

/**
 * Size and progress of one whole download.
 */
public class LoadInfo
{
	private int fileSize;
	private int compeleteSize;
	private String url;

	public LoadInfo(int fileSize, int compeleteSize, String url)
	{
		this.fileSize = fileSize;
		this.compeleteSize = compeleteSize;
		this.url = url;
	}

	public int getFileSize()
	{
		return fileSize;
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
