/*
 * Holds one installed app's package, name, version, cache and app sizes, and its system and
 * blacklist flags, and carries them across Parcel boundaries. The Parcel constructor reads fields
 * in the same order that writeToParcel writes them: two longs, three strings, then one byte for
 * each boolean. The icon is never parceled, so an item rebuilt from a Parcel has a null icon until
 * setApplicationIcon is called.
 */
package com.taldera.antivirus.security.android2016.adapter;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AppsListItem implements Parcelable {
	private long mCacheSize;
	private long mAppSize;
	private String mPackageName;
	/**
	 * Only setApplicationIcon assigns a real value; both constructors leave it null.
	 */
	private Drawable mIcon;
	private String mApplicationName;
	private String mApplicationVersion;
	private boolean mSystemApp;
	private boolean mBlackListed;

	public static final Parcelable.Creator<AppsListItem> CREATOR = new Parcelable.Creator<AppsListItem>() {

		@Override
		public AppsListItem createFromParcel(Parcel in) {
			return new AppsListItem(in);
		}

		@Override
		public AppsListItem[] newArray(int size) {
			return new AppsListItem[size];
		}

	};

	public AppsListItem(String packageName, String applicationName,
			long cacheSize, long appSize, String appVersion, boolean isSystem, boolean isBlackListed) {
		mCacheSize = cacheSize;
		mAppSize = appSize;
		mPackageName = packageName;
		mApplicationName = applicationName;
		mApplicationVersion = appVersion;
		mIcon = null;
		mSystemApp = isSystem;
		mBlackListed = isBlackListed;
	}

	/**
	 * Must read in exactly the order writeToParcel writes, because reordering either side shifts
	 * every later field.
	 */
	public AppsListItem(Parcel in) {
		mCacheSize = in.readLong();
		mAppSize = in.readLong();
		mPackageName = in.readString();
		mApplicationName = in.readString();
		mApplicationVersion = in.readString();
		mSystemApp = (in.readByte() != 0);
		mBlackListed = (in.readByte() != 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mCacheSize);
		dest.writeLong(mAppSize);
		dest.writeString(mPackageName);
		dest.writeString(mApplicationName);
		dest.writeString(mApplicationVersion);
		// Each boolean is stored as one byte, 1 for true and 0 for false, and the reader treats
		// any nonzero byte as true.
		dest.writeByte((byte) (mSystemApp ? 1 : 0));
		dest.writeByte((byte) (mBlackListed ? 1 : 0));
	}

	public void setApplicationIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getApplicationIcon() {
		return mIcon;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	public long getCacheSize() {
		return mCacheSize;
	}

	public long getAppSize() {
		return mAppSize;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getApplicationVersion() {
		return mApplicationVersion;
	}

	public boolean getIsSystemApp() {
		return mSystemApp;
	}
	public boolean getIsBlackListedApp(){
		return mBlackListed;
	}
}
