/*
 * An in-memory MediaSet that takes its id, type, name, signature, flags and creation time from a
 * SetInfo, and its items and date from the list and value passed to setArray. Every item query
 * returns that same list, whatever limit or filter is given, and every count is its size. Of the
 * mutators, only addItem(MediaItem) changes anything; it appends to the stored list. setArray must
 * run before the item, count and date methods, because they read the fields directly.
 */
package com.syverio.android.mobi.domain;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.commons.domain.EmailInfo;
import fi.bralanor.commons.domain.SetInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.List;

public class ArrayMediaSet implements MediaSet {
	public static final String TAG = "ArrayMediaSet";
	/**
	 * Stored by reference, not copied, so appends made by addItem(MediaItem) show up in the
	 * caller's list too. It is null until setArray runs.
	 */
	List<MediaItem> items;
	SetInfo setInfo;
	/**
	 * Boxed value that the three date getters unbox to long. A null here, whether setArray has not
	 * run yet or was given null, makes them throw NullPointerException.
	 */
	Long date;

	public ArrayMediaSet(SetInfo setInfo) {
		this.setInfo = setInfo;
	}
	
	/**
	 * Replaces both the item list and the date in one call. It is the only way these fields get
	 * set, since setDate has an empty body.
	 */
	public void setArray(List<MediaItem> list, Long date) {
		this.items = list;
		this.date = date;
	}

	@Override
	public long getId() {
		return setInfo.getId();
	}

	@Override
	public long getType() {
		return setInfo.getType();
	}

	@Override
	public String getName() {
		return setInfo.getName();
	}

	@Override
	public String getSyncName() {
		return null;
	}

	@Override
	public String getSignature() {
		return setInfo.getSignature();
	}

	@Override
	public long getFlags() {
		return setInfo.getFlags();
	}

	@Override
	public long getDate() {
		// getDate, getStartDate and getEndDate all return this one stored value, so the set spans
		// a single instant.
		return date;
	}

	@Override
	public long getCreated() {
		return setInfo.getCreated();
	}

	@Override
	public long getStartDate() {
		return date;
	}

	@Override
	public long getEndDate() {
		return date;
	}

	@Override
	public Long getLocalId() {
		// The local id is the same value as getId, both taken from the SetInfo.
		return setInfo.getId();
	}

	@Override
	public String getAttribute(String attr) {
		return null;
	}

	@Override
	public String getAttributes() {
		return null;
	}

	@Override
	public void remove() throws ModelException {
	}

	@Override
	public void removeThisSet(boolean removeItems) throws ModelException {
	}

	@Override
	public void setName(String name) throws ModelException {
	}

	@Override
	public void changeLocalName(String name) throws ModelException {
	}

	@Override
	public void setDescription(String descr) throws ModelException {
	}

	@Override
	public void setDate(long date) throws ModelException {
	}

	@Override
	public void setPassword(String password) throws ModelException {
	}

	@Override
	public String publish(ISyveRioService eyeService) throws ModelException {
		return null;
	}

	@Override
	public void unpublish(ISyveRioService pub) throws ModelException {
	}

	@Override
	public List<MediaItem> getItems(int maxAmount) throws ModelException {
		// maxAmount is ignored. A list of 50 items comes back whole even for maxAmount 10.
		return items;
	}

	@Override
	public List<MediaItem> getItemsForSet(long setId, int maxAmount)
			throws ModelException {
		// Both setId and maxAmount are ignored, so any set id gets this set's own list.
		return items;
	}

	@Override
	public List<MediaItem> getItemsLike(int maxAmount, String[] fields,
			String[] patterns) throws ModelException {
		// No field or pattern matching happens; the full list is returned.
		return items;
	}

	@Override
	public List<MediaItem> getItemsWithOriginal(int maxAmount)
			throws ModelException {
		return items;
	}

	@Override
	public MediaItem getCoverImage() throws ModelException {
		// The first stored item serves as the cover. For a null or empty list the result is null
		// rather than an IndexOutOfBoundsException.
		return items == null || items.isEmpty() ? null : items.get(0);
	}

	@Override
	public void addItem(long id) throws ModelException {
	}

	@Override
	public void addItem(long id, long flags) throws ModelException {
	}

	@Override
	public void addItem(MediaItem item) throws ModelException {
		// Appends to the list given to setArray, so that list must be non-null and modifiable.
		items.add(item);
	}

	@Override
	public void addItems(List<MediaItem> items) throws ModelException {
	}

	@Override
	public void addItems(List<MediaItem> items, MediaItem preceing)
			throws ModelException {
	}

	@Override
	public void addItem(MediaItem item, MediaItem preceing)
			throws ModelException {
	}

	@Override
	public void addSyncItems(List<MediaItem> idFornameList)
			throws ModelException {
	}

	@Override
	public int getCount() {
		// All three count methods return the list size and ignore their thumbnail flag and set id.
		return items.size();
	}

	@Override
	public int getCount(boolean withThumbnail) {
		return items.size();
	}

	@Override
	public int getCountForSet(boolean withThumbnails, long id) {
		return items.size();
	}

	@Override
	public void removeItem(MediaItem item) throws ModelException {
	}

	@Override
	public void removeItems(List<MediaItem> itemsIn) throws ModelException {
	}

	@Override
	public void removeItem(MediaLibrary synch, MediaItem item) {
	}

	@Override
	public void _removeItems(List<MediaItem> items) throws ModelException {
	}

	@Override
	public void reorderItems(List<MediaItem> list) throws ModelException {
	}

	@Override
	public void reorderItems(List<MediaItem> list, MediaItem preceding)
			throws ModelException {
	}

	@Override
	public boolean shareEmail(List<EmailInfo> emailAddresses) {
		return false;
	}

	@Override
	public String getPublishUrl() {
		return null;
	}

	@Override
	public boolean isPublished() {
		return false;
	}

	@Override
	public SetInfo getSetInfo() {
		return null;
	}

	@Override
	public void update(SetInfo setInfo2) {
	}

}
