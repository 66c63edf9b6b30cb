package com.bribevan.entity;

/**
 * One video on the device: its title, its absolute file path and whether the user picked it.
 */
public class VideoItem {
	private String title;
	private String path;
	private boolean isselect = false;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isIsselect() {
		return isselect;
	}

	public void setIsselect(boolean isselect) {
		this.isselect = isselect;
	}
}
