package com.pelvarel.videoconverter.adapter;

// wrapper for providing more track info
public class ClipInfo {

	/**
	 * Plain holder for a clip's name, duration, path and thumbnail. clipId is also public, so it
	 * can be changed without the setter.
	 */
	private String name;
	private long duration;
	public long clipId;
	private String path;
	private String thumbnail;

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getClipId() {
		return clipId;
	}

	public void setClipId(long clipId) {
		this.clipId = clipId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
