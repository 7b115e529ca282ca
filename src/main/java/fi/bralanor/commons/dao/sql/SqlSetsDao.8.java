package fi.bralanor.commons.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.domain.MediaFileAttributes;
import fi.bralanor.commons.domain.SetInfo;
import java.util.List;

/**
 * Reads and writes local sets and mappings in the main database, and reads sync sets and mappings
 * through the tables under the syncdb prefix. Failures are caught and turned into null, -1 or
 * false.
 */
public class SqlSetsDao extends SqlBaseDao implements ISetsDao
{
    @Override
    public List<SetInfo> getSyncSetsName(long itemId, int type, int sorting) {
    	String query = "";
    	
    	// The first half returns sync sets mapped to the file, minus those whose signature is in
    	// delete_tbl. The second half returns local sets mapped to the file that have no sync set
    	// of the same type and name, so one set is not listed twice.
    	query = "select sets.*, local_sets.*, delete_tbl.signature " +
				" from syncdb.sets, syncdb.files_mapping" +
				" left join main.local_files_mapping on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)" +
				" left join main.local_sets on (main.local_sets.type=syncdb.sets.type and main.local_sets._id=main.local_files_mapping.set_id)" +
				" LEFT JOIN main.delete_tbl" +
        		" on (main.delete_tbl.signature=syncdb.sets.signature)" +
				" where syncdb.files_mapping.file_id=? and syncdb.files_mapping.set_id=syncdb.sets._id and syncdb.sets.type=?" +
				" AND main.delete_tbl.signature IS null " +
				" UNION ALL SELECT sets.*, local_sets.*, delete_tbl.signature " +
				" from main.local_sets, local_files_mapping" +
				" LEFT JOIN syncdb.sets" +
				" ON (syncdb.sets.type=main.local_sets.type and syncdb.sets.name=main.local_sets.name)" +
					" LEFT JOIN main.delete_tbl on" +
					" (main.delete_tbl.signature=syncdb.sets.signature)" +
                    " where main.local_files_mapping.file_id=? and main.local_sets.type=? and main.local_sets._id=main.local_files_mapping.set_id and syncdb.sets._id IS null ";
        // Arguments follow the placeholders in order: file id and type for the first half, then
        // again for the second.
        return doQueryFullSyncSetList(query, new String[] { String.valueOf(itemId), String.valueOf(type), String.valueOf(itemId) , String.valueOf(type)});
    }
	   
    @Override
	public List<SetInfo> getSyncSets(long fileId, int sorting) {
		String query = "";
		
        // Same two-part shape as getSyncSetsName, but local and sync sets are matched by signature
        // and not by type and name, with no type filter.
        query = "select sets.*, local_sets.*, delete_tbl.signature " +
				" from syncdb.sets, syncdb.files_mapping" +
				" left join main.local_files_mapping on (main.local_files_mapping.file_id=syncdb.files_mapping.file_id)" +
				" left join main.local_sets on (main.local_sets._id=main.local_files_mapping.set_id)" +
				" LEFT JOIN main.delete_tbl" +
        		" on (main.delete_tbl.signature=syncdb.sets.signature)" +
				" where syncdb.files_mapping.file_id=? and syncdb.files_mapping.set_id=syncdb.sets._id" +
				" AND main.delete_tbl.signature IS null " +
				" UNION ALL SELECT sets.*, local_sets.*, delete_tbl.signature " +
				" from main.local_sets, local_files_mapping" +
				" LEFT JOIN syncdb.sets" +
				" ON (syncdb.sets.signature=main.local_sets.signature)" +
					" LEFT JOIN main.delete_tbl on" +
					" (main.delete_tbl.signature=main.local_sets.signature)" +
                    " where main.local_files_mapping.file_id=? and main.local_sets._id=main.local_files_mapping.set_id and syncdb.sets._id IS null  ";
        return doQueryFullSyncSetList(query, new String[] { String.valueOf(fileId), String.valueOf(fileId)});
	}
	
    @Override
    public List<SetInfo> getSets(int offset, int limit, int sorting) {
    	// offset and limit are ints, so the concatenated LIMIT clause holds only numbers.
    	return this.doQueryFullSetList("SELECT * from local_sets" + getSortingTypeStr(sorting) + " LIMIT " 
				+ offset + "," + limit, null);
    }
    
    @Override
    public List<SetInfo> getSetsUpdated(int offset, int limit, int sorting) {
    	return this.doQueryFullSetList("SELECT * from local_sets " +
    			       "WHERE  updated=? " + getSortingTypeStr(sorting) + " LIMIT " 
				+ offset + "," + limit, 
				new String[] {String.valueOf(1)});
    }

    @Override
    public Cursor getSetsCursor(long fromDate, long toDate, int sorting) {
		String query;
    	Cursor c;
    	
    	// A fromDate of 0 means no range: every set of type 1 is returned. Otherwise the range is
    	// half-open, fromDate included and toDate excluded.
    	if (fromDate != 0) {
            query = "SELECT * from " + getTableName() + 
            " where date >= ? AND date < ? " + 
            " AND type=1 " +
            " order by date DESC";
    		c = getMyReadDB().rawQuery(query, new String[] {String.valueOf(fromDate), String.valueOf(toDate)});
    	} else {
            query = "SELECT * from " + getTableName() + " where type=1 order by date DESC";
    		c = getMyReadDB().rawQuery(query, null);
    	}
    	
    	return c;
    }
    
    /**
     * 0 sorts ascending and any other value descending. The spaces allow direct concatenation into
     * SQL.
     */
    private final String getSortingTypeStr(int sorting) {
    	return 0 == sorting?" ASC ":" DESC ";
    }

    /**
     * Returns null for an empty list or on SQLiteException, so callers must check. The types are
     * Integers, so only numbers are concatenated; for example [1, 3] gives "type = 1 OR type = 3".
     */
    @Override
    public Cursor getSetsCursor(List<Integer> types, int sorting) {
		Cursor ret = null;
		
		if (types.size() != 0) {
			try {
				StringBuilder query = new StringBuilder (200);

				query.append("SELECT * from " + getTableName() + " where ");
				query.append("type = " + String.valueOf(types.get(0)) + " ");
				for (int index=1; index < types.size(); index++) {
					query.append(" OR type = " + String.valueOf(types.get(index)) + " ");
				}
				query.append(" order by date " + getSortingTypeStr(sorting));
				String querystr = query.toString();
				
				ret = getMyReadDB().rawQuery(querystr, null);
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

    /**
     * Returns null for an empty type list or on SQLiteException.
     */
    @Override
    public Cursor getFilteredSetsCursor(List<Integer> types, int sorting) {
		Cursor ret = null;
		
		if (types.size() != 0) {
			try {
				StringBuilder querystr = new StringBuilder (200);

				querystr.append("set.type = " + String.valueOf(types.get(0)) + " ");
				for (int index=1; index < types.size(); index++) {
					querystr.append(" OR set.");
					querystr.append("type");
					querystr.append(" = ");
					querystr.append(types.get(index).toString());
					querystr.append(" ");
				}
						
				String querystr_2 = "SELECT set._id, set.type, set.name, set.flags, set.date, set.start_date, set.end_date " +
				   " set.attr, set.generation_id, set.__created_on, set.updated" +
				   " fm.set_id, fm.file_id, f.flags " +
				   " FROM local_sets set, local_files_mapping fm, local_files f " +
				   " WHERE set._id = fm.set_id" +
				   " AND ?" +
				   " AND fm.file_id=f._id" +
				   " AND f.flags & 4 > 0 " +
				   " order by set.date ?"; 	
						
				ret = getMyReadDB().rawQuery(querystr_2,
								 new String[] {querystr.toString(), getSortingTypeStr(sorting)});
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

    @Override
    public Cursor getSetCursor(long setId) {
    	Cursor c = null;
		try {
			c = getMyReadDB().rawQuery("SELECT * from local_sets where _id =?" ,
									   new String[] {String.valueOf(setId)});
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		
    	return c;
    }

    /**
     * With numItems 0 or less no LIMIT is added and offset is ignored. Returns null on
     * SQLiteException.
     */
    public Cursor getSetCursor(long setId, int offset, int numItems) {
		try {
			String querystr;
			if (numItems > 0) {
				querystr = "SELECT * from local_sets where _id =?" +
					" LIMIT " + offset + "," + numItems;
			} else {
				querystr = "SELECT * from local_sets where _id =?" ;
			}
			
			return getMyReadDB().rawQuery(querystr,	new String[] {String.valueOf(setId)});
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
		
    	return null;
    }
    
    @Override
    public long insert(SetInfo set) {
    	long rowId = -1;
    	ContentValues values = new ContentValues();
    	
    	values.put("type", set.getType());
    	values.put("flags", set.getFlags());
    	if (set.getSignature() != null) {
    		values.put("signature", set.getSignature());
    	}
    	// An empty or null name is left out so the column takes its table default.
    	if ((set.getName() != null) && (set.getName().length() != 0)) {
    		values.put("name", set.getName());
    	}
    	values.put("date", set.getDate());
    	if (set.getStartDate() != null) {
    		values.put("start_date", set.getStartDate());
    	}
    	if (set.getEndDate() != null) {
    		values.put("end_date", set.getEndDate());
    	}
    	if (set.getAttr() != null) {
    		values.put("attr", set.getAttr());
    	}
    	values.put("generation_id", set.getGenerationId());
    	values.put("__created_on", set.getCreated());
    	// New rows are flagged as updated.
    	values.put("updated", 1);
    	
    	try {
	    	rowId = getMyDB().insert("local_sets", 
	                                      null, values);
    	} catch (SQLiteException e) {
            e.printStackTrace();
        }
    	
    	// -1 when the insert failed or threw.
    	return rowId;
    }
    
    /**
     * Deleting an id that matches no row still returns true; only an exception gives false.
     */
    @Override
    public boolean delete(long id) {
    	boolean ret = true;
    	try {
	    	int rows = getMyDB().delete("local_sets", 
	                "_id = ?", 
	                new String[] { String.valueOf(id) });
	        if (rows == -1) {
	        	ret = false;
	        }
    	} catch (SQLiteException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public boolean deleteSync(long id) {
		boolean ret = true;
		try {
			int rows = getMyDB().delete("sets", 
										"_id = ?", 
										new String[] { String.valueOf(id) });
			if (rows == -1) {
				ret = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
    
    @Override
    public boolean delete(String signature) {
    	boolean ret = true;
    	try {
	    	int rows = getMyDB().delete("local_sets", 
	                "signature = ?", 
	                new String[] {signature});
	        if (rows == -1) {
	        	ret = false;
	        }
        } catch (SQLiteException e) {
            e.printStackTrace();
            ret = false;
        }
    	
        return ret;
    }

    /**
     * Does not remove a row. It records the signature in delete_tbl, and the sync queries above
     * then leave out sync sets carrying that signature. Returns true only when the insert gave a
     * row id.
     */
    @Override
    public boolean deleteSync(String signature) {
    	boolean ret = false;
    	try {
    		ContentValues values = new ContentValues();
    		values.put("signature", signature);
    		if (getMyDB().insert("delete_tbl", null, values) != -1) {
    			ret = true;
    		}
    	} catch (SQLiteException e) {
    		e.printStackTrace();
    	}
    	
    	return ret;

    }

    @Override
    public boolean restoreSync(String signature) {
		boolean ret = true;
		try {
			int rows = getMyDB().delete("delete_tbl", "signature=?", new String[] {signature});
			if (rows == -1) {
				ret = false;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return false;
	}

    /**
     * COUNT always yields one row, so one moveToNext is enough; any count above 0 means deleted.
     */
    @Override
    public boolean isSetDeleted(String signature) {
		Cursor c = null;
		try {
			c = getMyReadDB().rawQuery(
			  "SELECT COUNT(1) FROM delete_tbl WHERE signature=?", 
			  new String[] { signature });
			if ((c != null) && c.moveToNext()) {
			    int count = c.getInt(0);
                            if (count > 0) {
                                return true;
                            }
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (c!= null) {
				c.close();
			}
		}
        
        return false;
    }
    
    /**
     * Reads by position, so the cursor must hold local_sets columns in this order: _id, type,
     * name, signature, flags, date, start_date, end_date, attr, generation_id, __created_on.
     */
    public static SetInfo generateFullSetInfo(Cursor c) {
    	SetInfo set = new SetInfo();
        set.setId(c.getLong(0));
        set.setType(c.getInt(1));
        set.setName(c.getString(2));
        set.setSyncName(set.getName());
        set.setSignature(c.getString(3));
        set.setFlags(c.getInt(4));
        set.setDate(c.getLong(5));
        set.setStartDate(c.getLong(6)); 
        set.setEndDate(c.getLong(7));
        set.setAttr(c.getString(8));
        set.setGenerationId(c.getLong(9));
        set.setCreated(c.getLong(10));
        return set;
    }
    
    /**
     * Positional like generateFullSetInfo. Local columns from index 11 are merged only for ids at
     * or above the threshold below.
     */
    public static SetInfo generateIntegratedSetInfo(Cursor c) {
    	SetInfo set = new SetInfo();
        Long id = c.getLong(0);
        set.setId(id);
        set.setType(c.getInt(1));
        set.setName(c.getString(2));
        set.setSyncName(set.getName());
        set.setSignature(c.getString(3));
        set.setFlags(c.getInt(4));
        set.setDate(c.getLong(5));
        set.setStartDate(c.getLong(6)); 
        set.setEndDate(c.getLong(7));
        set.setAttr(c.getString(8));
        set.setGenerationId(c.getLong(9));
        set.setCreated(c.getLong(10));

        if (id >= 2000000L) {
        	// Merge the local set columns (from index 11 on) into the set
        	Long localId = c.getLong(11);
        	if (localId != null) {
        		String name = c.getString(13);
        		// The local name and local id are taken together and only for a non-empty name; an
        		// empty local name leaves the sync name and no local id.
        		if (name != null && name.length() > 0) {
        			set.setName(name);
        			set.setLocalId(localId);
        		}
        		// A local date replaces a sync date only when the sync date is 0.
        		if (set.getDate() == 0) {
        			set.setDate(c.getLong(16));
        		}
        		if (set.getStartDate() == null || set.getStartDate() == 0) {
        			set.setStartDate(c.getLong(17));
        		}
        		if (set.getEndDate() == null || set.getEndDate() == 0) {
        			set.setEndDate(c.getLong(18));
        		}
        	}
        }
        return set;
    }

    /**
     * Builds a set from a row whose first eleven columns are sync set columns and, when more than
     * 13 columns exist, whose local set columns start at index 11. Keep that order in any query
     * whose rows are read here.
     */
    public static SetInfo generateFullSyncSetInfo(Cursor c) {
    	int columnCount = c.getColumnCount();

    	SetInfo set = new SetInfo();
        Long id = c.getLong(0);
		set.setId(id == null?0L:id.longValue());
        set.setType(c.getInt(1));
        set.setName(c.getString(2));
        // syncName keeps the sync-side name even when a local name replaces name below.
        set.setSyncName(set.getName());
        set.setSignature(c.getString(3));
        set.setFlags(c.getInt(4));
        set.setDate(c.getLong(5));
        set.setStartDate(c.getLong(6)); 
        set.setEndDate(c.getLong(7));
        set.setAttr(c.getString(8));
        set.setGenerationId(c.getLong(9));
        set.setCreated(c.getLong(10));
        
        // Only rows carrying the joined local columns get merged; a plain eleven-column row keeps
        // the sync values as read.
        if (columnCount > 13) {
        	// An id of 0 marks a row whose sync side is empty, as in a local-only row from the
        	// second half of the sync queries.
        	if (id != null && id != 0) {
        		Integer localFlags = c.getInt(12);

        		// A sync set exists: take what the local set columns add to it
    			String name = c.getString(13);
    			if (name != null) {
    				set.setName(name);
    			}
    			Long localId = c.getLong(11);
    			if (localId != null) {
    				set.setLocalId(localId);
    			}
    			// Local dates fill in only where the sync value is 0 or missing; a nonzero sync
    			// date always wins.
    			if (set.getDate() == 0) {
    				set.setDate(c.getLong(16));
    			}
    			if (set.getStartDate() == null || set.getStartDate() == 0) {
    				set.setStartDate(c.getLong(17));
    			}
    			if (set.getEndDate() == null || set.getEndDate() == 0) {
    				set.setEndDate(c.getLong(18));
    			}
        	} else {
        		// No sync set in the outer join result, use the local set columns
        		set.setId(c.getLong(11));
        		set.setType(c.getInt(12));
        		set.setName(c.getString(13));
        		set.setSignature(c.getString(14));
        		set.setFlags(c.getInt(15));
        		set.setDate(c.getLong(16));
        		set.setStartDate(c.getLong(17)); 
        		set.setEndDate(c.getLong(18));
        		set.setAttr(c.getString(19));
        		set.setGenerationId(c.getLong(20));
        		set.setCreated(c.getLong(21));
        	}
        }

        return set;
    }

    /**
     * Reads by column name, so any column order works, but every named column must be in the
     * cursor.
     */
    public static SetInfo generateSetInfo(Cursor c) {
    	SetInfo set = new SetInfo();
        set.setId(c.getLong(c.getColumnIndex("_id")));
        set.setName(c.getString(c.getColumnIndex("name")));
        set.setSyncName(set.getName());
        set.setSignature(c.getString(c.getColumnIndex("signature")));
        set.setType(c.getInt(c.getColumnIndex("type")));
        set.setFlags(c.getInt(c.getColumnIndex("flags")));
        set.setDate(c.getLong(c.getColumnIndex("date")));
        set.setStartDate(c.getLong(c.getColumnIndex("start_date")));
        set.setEndDate(c.getLong(c.getColumnIndex("end_date")));
        set.setGenerationId(c.getLong(c.getColumnIndex("generation_id")));
        set.setCreated(c.getLong(c.getColumnIndex("__created_on")));
    	return set;
    }

    /**
     * Null name, attr and dates leave the stored values unchanged instead of clearing them. type,
     * flags, date, generation_id and __created_on are always written.
     */
    @Override
    public boolean update(SetInfo si) {
    	boolean ret = true;
    	ContentValues args = new ContentValues();
    	
        args.put("type", si.getType());
        args.put("flags", si.getFlags());
        args.put("date", si.getDate());
        
        if (si.getName() != null) {
        	args.put("name", si.getName());
        }
        
        if (si.getAttr() != null) {
        	args.put("attr", si.getAttr());
        }
        
        if (si.getStartDate() != null) {
        	args.put("start_date", si.getStartDate());
        }
        
        if (si.getEndDate() != null) {
        	args.put("end_date", si.getEndDate());
        }
        
        args.put("generation_id", si.getGenerationId());
        args.put("__created_on", si.getCreated());
        args.put("updated", 1);
        long rows = -1;
        try {
        	rows = getMyDB().update("local_sets", args, "_id = ?", 
				 new String[] { String.valueOf(si.getId()) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
    	
    	// rows stays -1 only when update threw, so matching no row still returns true.
    	if (rows == -1) {
        	ret = false;
        }
        return ret;
    }

    @Override
    public boolean update(long setId, ContentValues args) {
    	boolean ret = true;
        long rows = -1;
        String setIdStr = String.valueOf(setId);
        try {
        	rows = getMyDB().update("local_sets", args, 
				 "_id = ?", new String[] {setIdStr});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
    	
    	if (rows == -1) {
        	ret = false;
        }
        return ret;
    }

    /**
     * Takes the first set of type 5 returned by getSetsByType; null when there is none.
     */
    @Override
	public Long getFavoriteSet() {
		Long setId = null;
    	List<SetInfo> profileList = getSetsByType(5L, 0);
    	if (profileList.size() > 0) {
	    	SetInfo favProfile = profileList.get(0);
	    	if (favProfile != null)
	    		setId = favProfile.getId();
    	}
    	return setId;
	}
	
    @Override
	public String getSetDescription(long setId) {
		String desc = null;
		String attr = getAttr(setId);
		// Attributes of two characters or fewer are taken to hold no description and are not
		// parsed.
		if (attr == null || attr.length() <=2) {
			return null;
		}
		MediaFileAttributes cattr = new MediaFileAttributes(attr);
		desc = cattr.getDescription();
		return desc;
	}

    /**
     * Writes nothing and always returns true.
     */
    @Override
    public boolean setSetDescription(long setId, String desc) {
		Log.w("SqlSetsDao", "setSetDescrption() - written by incSync");
        return true;
	}

    /**
     * Only sets the updated flag on the row in getTableName(); false only when the update threw.
     */
    @Override
    public boolean mark(long setId) {
        boolean ret = true;
        ContentValues values = new ContentValues();
        values.put("updated", 1);
        
        long rows = -1;
        try {
	        rows = getMyDB().update(getTableName(), values, "_id=?", 
	        					new String[] {String.valueOf(setId)});
        } catch (SQLiteException e) {
        	Log.e("SqlSetsDao", "SQLiteException! : " + e.getMessage());
        	e.printStackTrace();
        }
        if (rows == -1) {
           	ret = false;
        }
        return ret;
    }

    /**
     * New mappings start with updated 0. True when the insert gave a row id.
     */
    @Override
	public boolean addItem(long setId, long fileId, long sequence, long created) {
		long ret = -1;
		ContentValues cv = new ContentValues();
		cv.put("set_id", setId);
		cv.put("file_id", fileId);
		cv.put("sequence", sequence);
		cv.put("__created_on", created);
		cv.put("updated", 0);
    	try {
	    	ret = getMyDB().insert("local_files_mapping", 
	                                        null, cv);
    	} catch (SQLiteException e) {
    		e.printStackTrace();
    	}
        
		return (ret != -1);
	}
	
    /**
     * True when at least one local mapping links this set and file; sync mappings are not checked
     * here.
     */
    @Override
	public boolean isMapped(long eventId, long fileId) {
		Cursor c = null;
		boolean ret = false;
		int count = 0;
		try {
			c = getMyReadDB().rawQuery("SELECT COUNT(1) from local_files_mapping lf where lf.set_id=? " +
					   " AND lf.file_id=? ",

					   new String[] { String.valueOf(eventId),
							          String.valueOf(fileId)});

			if ((c != null) && c.moveToNext()) {
				count += c.getInt(0);
			}

			if (count > 0) {
				ret = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
	
    @Override
	public boolean isSyncMapped(long eventId, long fileId) {
		Cursor c = null;
		boolean ret = false;
		int count = 0;
		try {
			// Counts the mapping in both the sync and the local mapping table
			c = getMyReadDB().rawQuery("SELECT COUNT(1) from files_mapping" +
								   	   " where files_mapping.set_id=? " +
								   	   " and files_mapping.file_id=? " +
								   " UNION ALL SELECT COUNT(1) from local_files_mapping lf where lf.set_id=? " +
								   " AND lf.file_id=? ",

								   new String[] { String.valueOf(eventId),
										          String.valueOf(fileId),
							                      String.valueOf(eventId),
							                      String.valueOf(fileId)});
			
			// The UNION ALL yields one count row per table, so both are summed; for example 1 from
			// files_mapping plus 0 locally gives true.
			while ((c != null) && c.moveToNext()) {
				count += c.getInt(0);
			}
			
			if (count > 0) {
				ret = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
}
