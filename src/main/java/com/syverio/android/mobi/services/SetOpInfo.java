/*
 * Plain data holder with public mutable fields plus an enum of four operation kinds; it contains
 * no logic.
 */
package com.syverio.android.mobi.services;

public class SetOpInfo {
	public long mId;
	public long mType;
	public long mGenerationId;
	public String mName;
	public SetOpType mOpType;
	
	public enum SetOpType {
		SetOpCreate,
		SetOpAddToFile,
		SetOpRemoveFromFile,
		SetOpRemove,
	}
}
