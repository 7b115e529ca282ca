/*
 * Holds a content provider authority and the content URI of its file path, built from that
 * authority.
 */
package com.syverio.android.mobi.utils;

import android.net.Uri;

public class ContentUriUtil {

  public static final String AUTHORITY = "fi.bralanor.commons.providers.SyveRioFilesProvider";
  public static final Uri FILES_URI = Uri.parse("content://" + AUTHORITY + "/file");
}
