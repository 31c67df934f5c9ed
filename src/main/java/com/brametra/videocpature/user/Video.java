/*
 * Carries the metadata of one video record (URLs, counters, timestamps, duration, object id, owner
 * and dimensions) and passes between Android components as a Parcelable. Thumbnail URLs are made
 * by wrapping the stored thumbnail URL in an AVFile and asking it for a scaled thumbnail.
 * incrementLikes and incrementViews send counter increments in the background to the "videos"
 * object with this objectId. writeToParcel and the Parcel constructor must handle the fields in
 * the same order.
 */
package com.brametra.videocpature.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.brametra.videocpature.device.DeviceInfo;

import java.util.Date;
import java.util.HashMap;

public class Video implements Parcelable {

	private String videoUrl;

	private String description;

	private String thumbnailUrl;

	private int viewCount;

	private int likeCount;

	private Date createdAt;

	private Date updatedAt;

	private String duration;

	private String objectId;

	private AVUser owner;

	private String width;

	private String height;

	public AVUser getOwner() {
		return owner;
	}

	/**
	 * Builds a file handle from thumbnailUrl only to derive a server-side thumbnail URL of the given
	 * size.
	 */
	public String getThumbnailUrl(int width, int height) {
		AVFile file;
		file = new AVFile("test", thumbnailUrl, new HashMap());
		return file.getThumbnailUrl(true, width, height);
	}

	public String getObjectId() {
		return objectId;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getDescription() {
		return description;
	}

	public int getViewCount() {
		return viewCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public String getDefaultThumbnailUrl() {
		AVFile file = new AVFile("etst", thumbnailUrl, new HashMap());
		// Uses 64 dp, converted to pixels by DeviceInfo, for both width and height.
		int size = DeviceInfo.getInstance(null).dpToPx(64.0F);
		return file.getThumbnailUrl(true, size, size);
	}

	public String getDuration() {
		return duration;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * The id argument becomes objectId, which incrementLikes and incrementViews use to address the
	 * server record.
	 */
	public Video(String videoUrl, String description, String thumbnailUrl, int viewCount, int likeCount, Date createdAt, Date updatedAt, String duration, String id, AVUser
			owner, String width, String height) {
		this.videoUrl = videoUrl;
		this.description = description;
		this.thumbnailUrl = thumbnailUrl;
		this.viewCount = viewCount;
		this.likeCount = likeCount;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.duration = duration;
		this.objectId = id;
		this.owner = owner;
		this.width = width;
		this.height = height;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}

	public void incrementLikes() {
		// The local count goes up at once. The server field is raised by an increment instead of
		// being overwritten with this count, so likes saved at the same time by other clients add
		// up.
		++likeCount;
		AVObject obj = AVObject.createWithoutData("videos", objectId);
		obj.increment("likes");
		obj.setFetchWhenSave(true);
		obj.saveInBackground();
	}

	/**
	 * Unlike incrementLikes, this leaves the local viewCount unchanged and only raises the
	 * server's views counter.
	 */
	public void incrementViews() {
		AVObject obj = AVObject.createWithoutData("videos", objectId);
		obj.increment("views");
		obj.setFetchWhenSave(true);
		obj.saveInBackground();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(videoUrl);
		parcel.writeString(description);
		parcel.writeString(thumbnailUrl);
		parcel.writeInt(viewCount);
		parcel.writeInt(likeCount);
		// Dates go through Java serialization, so a null date is written and read back as null.
		parcel.writeSerializable(createdAt);
		parcel.writeSerializable(updatedAt);
		parcel.writeString(duration);
		parcel.writeString(objectId);
		// The owner is written as a Parcelable and read back with AVUser's class loader.
		parcel.writeParcelable(owner, flags);
		parcel.writeString(width);
		parcel.writeString(height);
	}

	public static final Parcelable.Creator<Video> CREATOR = new Creator<Video>() {
		public Video createFromParcel(Parcel parcel) {
			return new Video(parcel);
		}

		public Video[] newArray(int i) {
			return new Video[i];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them: three strings, two ints, two
	 * dates, two strings, the owner, then two strings. Changing one side without the other shifts
	 * every later field.
	 */
	protected Video(Parcel parcel) {
		this.videoUrl = parcel.readString();
		this.description = parcel.readString();
		this.thumbnailUrl = parcel.readString();
		this.viewCount = parcel.readInt();
		this.likeCount = parcel.readInt();
		this.createdAt = (Date) parcel.readSerializable();
		this.updatedAt = (Date) parcel.readSerializable();
		this.duration = parcel.readString();
		this.objectId = parcel.readString();
		this.owner = parcel.readParcelable(AVUser.class.getClassLoader());
		this.width = parcel.readString();
		this.height = parcel.readString();
	}

}
