/*
 * Holds a title, cloud id, thumbnail URL and video URL, plus a local flag, a duration and a sort
 * key, and orders items by that key read as a number, with larger keys first. The constructor sets
 * only the four strings; the flag, duration and key are filled in later through setters.
 */
package com.brametra.videocpature.user;

public class SortableItem implements Comparable {
	private String title;

	private String cloudId;

	private String thumbnailUrl;

	private String videoUrl;
	
	/**
	 * Read by compareTo as a decimal long; the constructor leaves it unset.
	 */
	private String sortKey;
	
	private boolean local;
	
	private String duration;

	public SortableItem(String title, String cloudId, String thumbnailUrl, String videoUrl) {
		this.title = title;
		this.cloudId = cloudId;
		this.thumbnailUrl = thumbnailUrl;
		this.videoUrl = videoUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * A key of "8" against "5" compares 5 with 8, so the "8" item sorts first. A null or
	 * non-numeric key on either side gives 0, so that pair counts as equal.
	 */
	@Override
	public int compareTo(Object arg0) {
		int diff = 0;
		try {
			long la = Long.valueOf(sortKey);
			// An argument that is not a SortableItem throws a ClassCastException here, which the
			// catch also turns into 0.
			long lb = Long.valueOf(((SortableItem)arg0).getSortKey());
			diff = Long.compare(lb, la);
		}catch(Throwable t) {
		}
		return diff;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean isLocal() {
		return local;
	}

	public String getDuration() {
		return duration;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public String getSortKey() {
		return sortKey;
	}

}
