/*
 * Static helpers for DocumentFile targets: open input or output streams on a document's content
 * URI through the content resolver, find or create a child directory, and copy a plain File into a
 * document. Failures these methods catch are printed and turned into a null or false result, so
 * callers must check what they get back.
 */
package com.syverio.android.mobi.utils;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidFileUtils {
	/**
	 * Get a InputStream from a DocumentFile object.
	 */
	public static InputStream getInputStream(Context context, DocumentFile df) {
		// Stays null when the resolver cannot open the URI; a returned stream belongs to the
		// caller, who must close it.
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(df.getUri());
		}catch(java.io.FileNotFoundException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Get an OutputStream from a DocumentFile object.
	 */
	public static OutputStream getOutputStream(Context context, DocumentFile df) {
		OutputStream os = null;
		try {
			os = context.getContentResolver().openOutputStream(df.getUri());
		}catch(java.io.FileNotFoundException e) {
			e.printStackTrace();
		}
		return os;
	}

	/**
	 * Find a directory with the given name or create it under DocumentFile df.
	 */
	public static DocumentFile makeDir(DocumentFile df, String dir) {

		try {
			// An existing child with this display name is returned first, so repeated calls with
			// the same name reuse one directory instead of creating another.
			DocumentFile receiver = df.findFile(dir);

			if (receiver == null) {
				receiver = df.createDirectory(dir);
			}
			return receiver;
		}catch(java.lang.Exception e) {
			e.printStackTrace();
		}

		// Reached only when findFile or createDirectory threw; a null returned by createDirectory
		// itself is passed back from the try block.
		return null;
	}

	/**
	 * Copy from the file to DocumentFile df.
	 */
	public static boolean copyFile(Context context, final File from, final DocumentFile to) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		// 16 KiB serves as the size of both stream buffers and of each read chunk.
		int bufSize = 16*1024;

		try {
			try {
				bis = new BufferedInputStream(new FileInputStream(from), bufSize);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			try {
				bos = new BufferedOutputStream(context.getContentResolver().openOutputStream(to.getUri()), bufSize);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			try {
				byte[] buf = new byte[bufSize];
				int len;
				// read returns -1 at end of stream, which ends the loop, and each chunk is written
				// with only its len bytes.
				while((len = bis.read(buf)) > 0) {
					bos.write(buf, 0, len);
				}
				// Closing here flushes the buffered tail to the document, so an error during that
				// flush reaches the catch and gives false instead of being ignored in finally.
				bos.close();
				// already closed, skip it below
				bos = null;
				return true;
			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}finally {
			// Runs on every return path, including the early ones, so the input stream is closed
			// even when the output cannot be opened; close errors are ignored.
			if (bis != null) {
				try {
					bis.close();
				}catch (IOException e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				}catch (IOException e) {
				}
			}
		}
	}
}
