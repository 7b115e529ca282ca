/*
 * Carries a file id and its sig string through Android parcels, writing and reading them in the
 * same order (long, then string) so that CREATOR can rebuild an instance. equals accepts a bare
 * Long matched against fileId, a String matched against sig, or another FileSet matched on both
 * fields.
 */
package com.syverio.android.mobi.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class FileSet implements Parcelable {
	public long fileId;
	public String sig;
	public FileSet() { }
	public FileSet(long id, String sig) { fileId = id; this.sig = sig; }
	public FileSet(Parcel in) { readFromParcel(in); }
	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel dest, int flags) { 
		dest.writeLong(fileId);
		dest.writeString(sig);
	}
	private void readFromParcel(Parcel in) {
		fileId = in.readLong();
		sig = in.readString();
	}
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof Long) {
			ret = fileId == (Long)o;
		}
		else if (o instanceof String) {
			ret = o.equals(sig);
		}
		else if (o instanceof FileSet) {
			FileSet other = (FileSet)o;
			ret = fileId == other.fileId && (sig == null ? other.sig == null : sig.equals(other.sig));
		}
		return ret;
	}
	@Override
	public int hashCode() {
		// Hashes fileId alone, so two FileSets that are equal on both fields always share a hash.
		return Long.valueOf(fileId).hashCode();
	}
	public static final Parcelable.Creator<FileSet> CREATOR = new Parcelable.Creator<FileSet>() {
		public FileSet createFromParcel(Parcel source) {
			return new FileSet(source);
		}
		public FileSet[] newArray(int size) {
			return new FileSet[size];
		}
	};
}
