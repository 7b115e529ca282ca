/*
 * Parcelable holder that pairs a numeric set id with a signature string so it can be passed
 * between Android components. The parcel constructor and writeToParcel must keep the same
 * long-then-string order.
 */
package com.syverio.android.mobi.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareSet implements Parcelable {

	public long setId;
	public String sig;

	public ShareSet() {
	}

	public ShareSet(long setId, String sig) {
		this.setId = setId;
		this.sig = sig;
	}

	public static final Parcelable.Creator<ShareSet> CREATOR = new Parcelable.Creator<ShareSet>() {
		public ShareSet createFromParcel(Parcel in) {
			return new ShareSet(in);
		}

		public ShareSet[] newArray(int size) {
			return new ShareSet[size];
		}
	};

	public ShareSet(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(setId);
		dest.writeString(sig);
	}

	private void readFromParcel(Parcel in) {
		setId = in.readLong();
		sig = in.readString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		// Matches a Long against setId or a String against sig. Any other argument, including
		// another ShareSet, yields false.
		if (obj instanceof Long) {
			if (this.setId == ((Long) obj).longValue()) {
				isEquals = true;
			}
		} else if (obj instanceof String) {
			isEquals = ((String) obj).equals(sig);
		}
		return isEquals;
	}
}
