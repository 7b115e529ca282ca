/*
 * Builds a share menu of the apps that can handle a share intent, ordered by stored priority and
 * usage counts. getInstance creates one shared manager and loads the counts once into appHistory.
 * It reads the external history file, falls back to a bundled asset, and otherwise uses an empty
 * map. getQuickActions asks the PackageManager for matching activities, sorts them into appUsage
 * with AppCompare, and adds one action item per app. Clicking an item raises that app's count and
 * starts the intent. SaveStatsTask then writes the counts back as JSON in the background and
 * resets lastConstruction so the next menu is rebuilt.
 */
package com.syverio.android.mobi.domain;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.syverio.android.mobi.components.ActionItem;
import com.syverio.android.mobi.components.QuickAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickActionManager {
	public static final String TAG = "QuickActionManager";
	private static final String historyFile = "history.txt";

	/**
	 * Lower values sort earlier under AppCompare; unknown apps get APP_PRIORITY_NORMAL.
	 */
	private static final int APP_PRIORITY_HIGH = 10;
	private static final int APP_PRIORITY_NORMAL = 50;
	private static final int APP_PRIORITY_MEDIUM = 20;
	private static final int APP_PRIORITY_MIN = 100;
	private static final int APP_PRIORITY_MAX = 1;

	private static QuickActionManager qam = null;

	/**
	 * Keyed by package name; it stays null until loadAppStats runs, which fills it only once.
	 */
	Map<String, AppStat> appHistory;

	/**
	 * The list the menu is built from; each rebuild in getQuickActions replaces it with a freshly
	 * sorted list.
	 */
	List<AppStat> appUsage = new ArrayList<AppStat>();

	private Context context;

	/**
	 * Checked in getQuickActions; zero forces the package list to be queried again.
	 */
	private long lastConstruction = 0;
	private QuickActionManager(Context context) {
		this.context = context;
	}

	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static QuickActionManager getInstance(Context ctxt) {
		if(qam==null) {
		    qam = new QuickActionManager(ctxt);
		    qam.loadAppStats();
		}
		return qam;
	}

	/**
	 * Reads a bundled asset and joins its lines without separators, which suits JSON; any
	 * IOException yields null.
	 */
	protected final String loadBaseHistory(String fileName) {

		StringBuilder contents = new StringBuilder(4096);
		InputStream in = null;
		BufferedReader reader = null;
		try {
			AssetManager mgr = context.getAssets();
			in = mgr.open(fileName);
			reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				contents.append(line);
			}
		} catch (IOException e) {

			contents = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ie) {
				}

			}
		}

		return contents != null ? contents.toString() : null;
	}

	/**
	 * Reads a filesystem path; any exception, such as a missing file, yields null so that
	 * loadAppStats falls back to the asset.
	 */
	protected final String loadHistoryContents(String fileName) {
		StringBuilder contents = new StringBuilder(4096);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = reader.readLine()) != null) {
				contents.append(line);
			}
		} catch (Exception e) {
			Log.e(TAG,"No history file found: "+e.getMessage());
			contents = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ie) {

				}

			}
		}
		return contents != null ? contents.toString() : null;
	}

	private String getHistoryFile() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + QuickActionManager.historyFile;
	}

	/**
	 * Runs only while appHistory is null. It expects
	 * {"apps":[{packageName,name,title,priority,usage},…]}. If a JSONException occurs partway, the
	 * entries parsed before it are kept in the map.
	 */
	protected final synchronized void loadAppStats() {
		if(appHistory==null) {
		    Map<String, AppStat> ah = new HashMap<String, AppStat>();
		    String contents = loadHistoryContents(getHistoryFile());
		    if (contents == null || contents.length() == 0) {
			contents = loadBaseHistory("basehistory.txt");
			if (contents == null) {
			    Log.e(TAG,"No history files anywhere");
			    appHistory = ah;
			    return;
			}
		    }
	          
		    try {

			JSONObject top = new JSONObject(contents.toString());
			JSONArray jarr = top.getJSONArray("apps");
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject json = jarr.getJSONObject(i);
				String pkg = json.getString("packageName");
				String name = json.getString("name");
				String title = json.getString("title");
				Integer priority = json.getInt("priority");
				Integer usage = json.getInt("usage");
				String s = (pkg+" "+name+" "+title+" usage: "+usage+" prio: "+priority);
				if (pkg != null && name != null && title != null
						&& priority != null && usage != null) {
					// A later entry for the same package replaces an earlier one; the icon is null
					// because it is not persisted.
					ah.put(pkg, new AppStat(pkg, name, title, priority, usage,
							null));
				} else {
					Log.i(TAG, "Error in history file");
				}
		}

		    } catch (JSONException je) {
			je.printStackTrace();
		    }
		    appHistory = ah;
		}
	}

	protected final int getAppPriority(String packageName) {
		AppStat stat = appHistory.get(packageName);
		if (stat == null) {
			return QuickActionManager.APP_PRIORITY_NORMAL;
		}
		return stat.priority;
	}

	/**
	 * Unknown packages count as 1, the same starting usage that addName assigns.
	 */
	protected final int getAppUsage(String packageName) {

		AppStat stat = appHistory.get(packageName);
		if (stat == null) {
			return 1;
		}
		return stat.usage;
	}

	/**
	 * Only packages already in appHistory are counted and saved; others return 1 with nothing
	 * written. For example, if history has package A at usage 3, a click raises it to 4 and saves
	 * the history entries plus any listed apps missing from history.
	 */
	protected final int incrementUsage(String packageName) {
		String s = "incrementUsage: "+packageName;
		AppStat app = appHistory.get(packageName);
		if (app != null) {
			app.usage++;
			// History entries carry the counts; listed apps not yet in it are kept in the file too.
			List<AppStat> stats = new ArrayList<AppStat>(appHistory.values());
			for (AppStat listed : appUsage) {
				if (!appHistory.containsKey(listed.packageName)) {
					stats.add(listed);
				}
			}
			// A new task is needed for each save because an AsyncTask instance can execute only
			// once; the write happens off the calling thread.
			SaveStatsTask sst = new SaveStatsTask();
			sst.execute(stats);
			return app.usage;
		}
		return 1;
	}

	/**
	 * FileWriter is opened without append, so each save replaces the whole file; on an IOException
	 * the stack trace is printed and nothing else happens.
	 */
	private void writeHistoryFile(String stats) {
		String fileName = getHistoryFile();
		
		
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(fileName));
			char[] data = stats.toCharArray();
			writer.write(data, 0, data.length);
			String s = "Write history file: "+fileName;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(writer!=null) {
				try {
				    writer.close();
				} catch (IOException e) {

				}
			}
		}

		
		
	}
	
	/**
	 * The parameter shadows the appUsage field. The method writes the same five keys that
	 * loadAppStats reads and omits icons. Because it is synchronized on the instance, it cannot
	 * run at the same time as loadAppStats.
	 */
	private synchronized void saveAppStats(List<AppStat> appUsage) {

		JSONArray jarr = new JSONArray();
		String stats = null;
		JSONObject jobj = new JSONObject();
		try {
			for (AppStat stat : appUsage) {
				JSONObject json = new JSONObject();
				json.put("packageName", stat.packageName);
				json.put("name", stat.name);
				json.put("title", stat.title);
				json.put("priority", stat.priority);
				json.put("usage", stat.usage);
				jarr.put(json);
			}

			jobj.put("apps", jarr);

			stats = jobj.toString();
		} catch (JSONException je) {
			je.printStackTrace();
		}
		// On a JSON failure nothing is written, so the previous history file stays as it was.
		if (stats == null) {
			Log.e(TAG, "Unable to get app stats");
		} else {
			
			writeHistoryFile(stats);
		}
	}

	public class SaveStatsTask extends AsyncTask<Object, Void, Void> {
		List<AppStat> stats;

		@Override
		protected Void doInBackground(Object... params) {
			// params[0] must be the List<AppStat> passed from incrementUsage; the cast is
			// unchecked.
			stats = (List<AppStat>) params[0];
			saveAppStats(stats);
			loadAppStats();
			lastConstruction = 0;
			return null;

		}

	}

	/**
	 * The duplicate check is a substring match. If appUsage holds "com.example.mail", then
	 * addName("com.example") returns without adding. The app's own packages are never added, and
	 * new entries start at usage 1.
	 */
	protected void addName(String packageName, String name, String title,
			int priority) {

		for (AppStat stat :appUsage) {
			if ((stat.packageName.contains(packageName))) {
				return;
			}

		}
		if(packageName.indexOf("fi.bralanor.android")==-1
		   && 		
			packageName.indexOf("com.syverio.android.mobi")==-1
				) {
		    String s = "Adding package: "+packageName+" "+name;
		    appUsage.add(new AppStat(packageName, name, title, priority, 1, null));
		}
	}

	public QuickAction getQuickActions(PackageManager pm, QuickAction qa,
			Intent shareIntent) {
		
		// A rebuild happens when lastConstruction is zero or more than 10 minutes (600,000 ms)
		// older than the current time.
		if (lastConstruction == 0
				|| lastConstruction < (System.currentTimeMillis() - (10 * 60 * 1000))) {
			
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(
					shareIntent, 0);

			List<AppStat> newAppList = new ArrayList<AppStat>(pkgAppsList.size());
			for (ResolveInfo ri : pkgAppsList) {
				AppStat stat = appHistory.get(ri.activityInfo.packageName);
				String packageName = ri.activityInfo.packageName;
				String name = ri.activityInfo.name;
				String title = ri.loadLabel(pm).toString();
				
				if (stat == null) {
					addName(packageName, name, title,
							QuickActionManager.APP_PRIORITY_NORMAL);					
				}

			    		Drawable icon = ri.loadIcon(pm);
					// Priority and usage come from history, or default to 50 and 1; only this list
					// carries loaded icons.
					newAppList.add(new AppStat(packageName,name,title,getAppPriority(packageName),getAppUsage(packageName),icon));   
			}
			// The list is sorted by ascending priority, then by higher usage first, then by title.
			Collections.sort(newAppList, new AppCompare());
			appUsage = newAppList;
		}
		
		for (AppStat app : appUsage) {
			ActionItem ai = new ActionItem();
			ai.icon = app.icon;
			ai.title = app.title;
			ComponentName cn = new ComponentName(app.packageName, app.name);
			ai.componentName = cn;

			// The listener captures shareIntent and qa, so every item in one menu shares the same
			// intent object.
			ai.listener = new QuickAction.OnClickListener() {
				@Override
				public void onClick(View v, ActionItem ai) {
					if (ai != null && shareIntent != null) {
						QuickActionManager
								.this
								.incrementUsage(ai
										.componentName
										.getPackageName());
						// This changes the shared intent so that it targets only the clicked app's
						// component.
						shareIntent.setComponent(ai.componentName);
						try {

							Log.i(TAG,"sending shareAcionIntent to : "+ai.title);
							Log.i(TAG,"action="+shareIntent.getAction()+" mime="+shareIntent.getType());
							context.startActivity(shareIntent);
						} catch (Exception ex) {
							Log.e(TAG, "Cannot startActivity with shareIntent ! - "
										+ex.getMessage());
						}
					} else {
						Log.w(TAG, "No ai or shareActionIntent");
					}
					// The menu is dismissed whether or not the launch succeeded.
					qa.dismiss();
				}
			};
			// The app's own packages are left out of the menu with a substring test.
			if(!app.packageName.contains("fi.bralanor.android")
					&& !app.packageName.contains("com.syverio.android.mobi")) {
			      qa.addActionItem(ai);
			}
		}
		return qa;
	}

	/**
	 * Example: A (priority 10, usage 2) sorts before B (priority 50, usage 9). With equal priority
	 * 50, usage 5 comes before usage 3. With priority and usage both equal, the titles decide the
	 * order.
	 */
	public static class AppCompare implements Comparator<AppStat> {

		@Override
		public int compare(AppStat app1, AppStat app2) {
			if (app1.priority == app2.priority) {
				if (app1.usage < app2.usage) {
					return 1;
				}
				if (app1.usage > app2.usage) {
					return -1;
				}
				return app1.title.compareTo(app2.title);
			}
			return app1.priority > app2.priority ? 1 : -1;
		}
	}

	/**
	 * A mutable per-app record that is shared between the history map, the menu list and the save
	 * snapshot; incrementUsage changes usage in place.
	 */
	static class AppStat {
		public String packageName;
		public String name;
		public int priority;
		public int usage;
		public Drawable icon;
		public String title;
		public AppStat(String pn, String name, String title, int priority, int usage,
				Drawable icon) {
			this.packageName = pn;
			this.name = name;
			this.priority = priority;
			this.usage = usage;
			this.title = title;
			this.icon = icon;
		}
	}
}
