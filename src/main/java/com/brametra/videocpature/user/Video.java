package com.brametra.videocpature.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.brametra.videocpature.device.DeviceInfo;

import java.util.Date;
import java.util.HashMap;

/**
 * Write order in writeToParcel must match read order in Video(Parcel), or fields get swapped.
 */
public class Video implements Parcelable {

	private String title;

	private String authorName;

	private String fileName;

	private int duration;

	private int likeCount;

	private Date createdAt;

	private Date updatedAt;

	private String category;

	private String objectId;

	private AVUser owner;

	private String coverUrl;

	private String description;

	public AVUser getOwner() {
		return owner;
	}

	/**
	 * Builds a file handle from fileName only to derive a server-side thumbnail URL of the given
	 * size.
	 */
	public String getThumbnailUrl2(int width, int height) {
		AVFile file;
		file = new AVFile("test", fileName, new HashMap());
		return file.getThumbnailUrl(true, width, height);
	}

	public String getObjectId() {
		return objectId;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthorName() {
		return authorName;
	}

	public int getDuration() {
		return duration;
	}

	public int getLikeCount() {
		return likeCount;
	}

	/**
	 * Square thumbnail, 64 dp on each side.
	 */
	public String getDefaultThumbnailUrl() {
		AVFile file = new AVFile("etst", fileName, new HashMap());
		int size = DeviceInfo.getInstance(null).dpToPx(64.0F);
		return file.getThumbnailUrl(true, size, size);
	}

	public String getCategory() {
		return category;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Video(String title, String authorName, String fileName, int duration, int likeCount, Date createdAt, Date updatedAt, String category, String id, AVUser
			owner, String coverUrl, String description) {
		this.title = title;
		this.authorName = authorName;
		this.fileName = fileName;
		this.duration = duration;
		this.likeCount = likeCount;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.category = category;
		this.objectId = id;
		this.owner = owner;
		this.coverUrl = coverUrl;
		this.description = description;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The local count rises at once. The server applies its own atomic increment to "likes", so
	 * concurrent likes are not lost.
	 */
	public void incrementLikes() {
		++likeCount;
		AVObject obj = AVObject.createWithoutData("videos", objectId);
		obj.increment("likes");
		obj.setFetchWhenSave(true);
		obj.saveInBackground();
	}

	/**
	 * Views are counted only on the server. No local field changes.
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
		parcel.writeString(title);
		parcel.writeString(authorName);
		parcel.writeString(fileName);
		parcel.writeInt(duration);
		parcel.writeInt(likeCount);
		// Dates go through Serializable, so null dates round-trip as null.
		parcel.writeSerializable(createdAt);
		parcel.writeSerializable(updatedAt);
		parcel.writeString(category);
		parcel.writeString(objectId);
		// Read back with AVUser's class loader in Video(Parcel).
		parcel.writeParcelable(owner, flags);
		parcel.writeString(coverUrl);
		parcel.writeString(description);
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
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	protected Video(Parcel parcel) {
		this.title = parcel.readString();
		this.authorName = parcel.readString();
		this.fileName = parcel.readString();
		this.duration = parcel.readInt();
		this.likeCount = parcel.readInt();
		this.createdAt = (Date) parcel.readSerializable();
		this.updatedAt = (Date) parcel.readSerializable();
		this.category = parcel.readString();
		this.objectId = parcel.readString();
		this.owner = parcel.readParcelable(AVUser.class.getClassLoader());
		this.coverUrl = parcel.readString();
		this.description = parcel.readString();
	}

}
