package com.syverio.android.mobi.utils;

import android.os.FileObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Watches a directory and every subdirectory that the filter accepts. Each event reaches onEvent
 * with the full path of the file. A directory created while watching is watched as well.
 */
public class RecursiveDirectoryObserver {

	private final String mPath;
	private final int mMask;
	private final FileFilter mFilter;
	private final List<SingleObserver> mObservers = new ArrayList<SingleObserver>();

	public RecursiveDirectoryObserver(String path) {
		this(path, FileObserver.ALL_EVENTS, null);
	}

	public RecursiveDirectoryObserver(String path, int mask, FileFilter filter) {
		mPath = path;
		mMask = mask;
		mFilter = filter;
	}

	public synchronized void startWatching() {
		stopWatching();
		Stack<File> stack = new Stack<File>();
		stack.push(new File(mPath));
		while (!stack.isEmpty()) {
			File dir = stack.pop();
			watch(dir.getAbsolutePath());
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory() && (mFilter == null || mFilter.accept(child))) {
						stack.push(child);
					}
				}
			}
		}
	}

	public synchronized void stopWatching() {
		for (SingleObserver o : mObservers) {
			o.stopWatching();
		}
		mObservers.clear();
	}

	/**
	 * Receives each watched event with the full path. Subclasses override it.
	 */
	public void onEvent(int event, String path) {
	}

	private void onCreated(String path) {
		File f = new File(path);
		if (f.isDirectory() && (mFilter == null || mFilter.accept(f))) {
			synchronized (this) {
				// not after stopWatching
				if (!mObservers.isEmpty()) {
					watch(path);
				}
			}
		}
	}

	private void watch(String dir) {
		for (int i = 0; i < mObservers.size(); i++) {
			SingleObserver old = mObservers.get(i);
			if (old.mDir.equals(dir)) {
				// the directory may have been removed and created again; watch it anew
				old.stopWatching();
				mObservers.remove(i);
				break;
			}
		}
		// CREATE is always watched so new subdirectories are found.
		SingleObserver o = new SingleObserver(dir, mMask | FileObserver.CREATE);
		mObservers.add(o);
		o.startWatching();
	}

	private class SingleObserver extends FileObserver {
		final String mDir;

		SingleObserver(String dir, int mask) {
			super(dir, mask);
			mDir = dir;
		}

		@Override
		public void onEvent(int event, String name) {
			String full = (name == null) ? mDir : mDir + File.separator + name;
			if ((event & FileObserver.CREATE) != 0) {
				onCreated(full);
			}
			if ((event & mMask) != 0) {
				RecursiveDirectoryObserver.this.onEvent(event, full);
			}
		}
	}
}
