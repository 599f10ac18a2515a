package com.pelvarel.videoconverter.adapter;

// wrapper for providing more track info
public class ClipInfo {

	/**
	 * Plain holder for a clip's name, file size, duration, extension and path. duration is also
	 * public, so it can be changed without the setter.
	 */
	private String name;
	private long size;
	public long duration;
	private String extension;
	private String path;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
