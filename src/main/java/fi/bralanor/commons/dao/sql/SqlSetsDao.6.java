package fi.bralanor.commons.dao.sql;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.domain.SetInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @see ISetsDao
 */
public class SqlSetsDao extends SqlBaseDao implements ISetsDao {

    /**
     * Execute SQL query and fill <code>SetInfo</code> objects with the rows
     * of the query results.
     *
     * @param query - valid SQL query<br>
	 * @param args - optional, can be null, arguments for the SQL query
	 *
     * @return - List&lt;SetInfo&gt; of retrieved SetInfo objects, empty on failure
     */
	public List<SetInfo> doQueryFullSetList ( String query , String[] args ) {

        Cursor c = null;
        ArrayList<SetInfo> retl = new ArrayList<SetInfo>();

        try {
            // args may be null when the query has no placeholders. Otherwise its length and order
            // must match the ? markers in query.
            c = getMyReadDB().rawQuery( query, args );

             // A null cursor and a cursor with no rows both give the empty list, never null.
             if ( null == c ) return retl;
             if ( 0 == c.getCount() ) return retl;
            while ( c.moveToNext() ) {

                // generateFullSetInfo reads the current cursor row, so the query's columns must
                // match the layout it expects.
                SetInfo si = generateFullSetInfo( c );

                retl.add(si);

            }

            // The finally block closes the cursor on this return and on the early returns above.
            return retl;

        } catch ( SQLiteException e ) {
		     // If an exception is thrown during iteration, rows added before it stay in retl, so
		     // the caller may receive a partial list.
		     e.printStackTrace();
		} finally {
		    if ( null != c ) c.close();
        }

        return retl;

    }

    /**
     * Execute SQL query and fill <code>SetInfo</code> objects with the rows
     * of the query results, using the synchronization set layout.
     *
     * @param query - valid SQL query<br>
     * @param args - optional, can be null, arguments for the SQL query
     *
     * @return - List&lt;SetInfo&gt; of retrieved SetInfo objects, empty on failure
     */
    public List<SetInfo> doQueryFullSyncSetList ( String query , String[] args ) {

        Cursor c = null;
        ArrayList<SetInfo> retl = new ArrayList<SetInfo>();

        try {
            // This follows the same contract as doQueryFullSetList, but rows are read with
            // generateFullSyncSetInfo. The query must therefore produce the sync set column
            // layout.
            c = getMyReadDB().rawQuery( query, args );

             if ( null == c ) return retl;
             if ( 0 == c.getCount() ) return retl;
            while ( c.moveToNext() ) {

                // Each row is converted with the sync layout. Mixing in a query written for
                // doQueryFullSetList would misread columns.
                SetInfo si = generateFullSyncSetInfo( c );

                retl.add(si);

            }

            return retl;

        } catch ( SQLiteException e ) {
            // As with doQueryFullSetList, rows collected before the failure remain in the returned
            // list.
            e.printStackTrace();
        } finally {
            if ( null != c ) c.close();
        }

        return retl;

    }

    /**
     * Retrieves the SetInfo objects from the local database
     * with the given type, ordered by date.<br>
     *
     * @param type     - An object type to be retrieved
     * @param sorting  - sort order
     *
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
     */
    @Override
    public List<SetInfo> getSetsByType ( long type, int sorting  ) {

		String dbgString = "getSetsByType: type="+type;

        // The getSortingTypeStr result is appended directly after "date". No separating space is
        // added here, so the sort text must supply its own leading space or be empty.
        return doQueryFullSetList ( "SELECT * from local_sets" +
                        " WHERE type=?" +
                                " order by " + "date" + getSortingTypeStr( sorting ),
                                new String[] { String.valueOf( type )});
	}

    /**
     * Retrieves the local sets of the given type, optionally filtered by name.
     *
     * @param type    - set type
     * @param limit   - max number of sets
     * @param offset  - offset of the first set
     * @param sorting - sort order
     * @param filter  - LIKE pattern for the set name, null for no filtering
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
     */
    @Override
    public List<SetInfo> getFilteredSets ( int  type, int limit, int offset, int sorting, String filter ) {

        // A null filter drops the name condition entirely. Otherwise filter is bound as a LIKE
        // pattern, so % and _ inside it act as wildcards.
        if ( null == filter )
            return doQueryFullSetList ( "SELECT * from local_sets" +
                        " WHERE type=?" +
                                " order by " + "date" + getSortingTypeStr( sorting ),
                                new String[] { String.valueOf( type )});
        else
            return doQueryFullSetList ( "SELECT * from local_sets" +
                                " WHERE type=? AND " +
                                          "name LIKE ?" +
                                " order by " + "date" + getSortingTypeStr( sorting ),
                new String[] {  String.valueOf( type ), filter });

    }


    /**
	 * Retrieves the SetInfo objects of the given type from the local sets
     * joined with the sync sets. The passed list is not used.<br>
	 *
     * @param type     - An object type to be retrieved
     * @param sorting  - sort order
     * @param setList  - not used
     *
	 * @return List&lt;SetInfo&gt; new list of retrieved set objects
	 */
	public List<SetInfo> getSetsByType ( long type, int sorting, List<SetInfo> setList ) {

        return doQueryFullSetList ( "SELECT * from " +
                                    "local_sets ls, sets s"+
                        " WHERE ls.type=s.type AND ls.type=?"+
                            "date" + getSortingTypeStr( sorting ),
                new String[] {  String.valueOf( type )} );

	}


    /**
     * Retrieves the SetInfo objects from the local database
     * which the given file is mapped to.<br>
     *
     * @param fileId   - id of the file
     * @param sorting  - sort order
     *
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
     */
    @Override
    public List<SetInfo> getSets ( long fileId, int sorting ) {

        String query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, "+
                                    "s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, "+
                                    "s.updated, fm.file_id, fm.set_id "+
                       " FROM local_files_mapping fm, local_sets s "+
                       " WHERE file_id=? AND fm.set_id=s._id "+
                                    " order by s.date " +getSortingTypeStr( sorting );
        // The query also selects fm.file_id and fm.set_id after the set columns, so each row
        // carries its mapping ids.
        return doQueryFullSetList ( query, new String[] { String.valueOf( fileId )} );

    }

    /**
     * Retrieves sets with empty signature from the local database <br>
     *
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
     */
    @Override
    public List<SetInfo> getNullSigSets ( ) {

        // length(signature)=0 matches only empty strings. For a NULL signature, length() is NULL
        // and the comparison is not true, so such rows are not returned.
        String query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, "+
                        "s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, "+
                        "s.updated "+
                        " FROM local_sets s "+
                        " WHERE length(s.signature)=0 ";
        return doQueryFullSetList ( query, null );

    }

    /**
	 * Retrieves the SetInfo objects of the given type from the local database
     * which the given file is mapped to.<br>
	 *
     * @param fileId   - id of the file
     * @param type     - An object type to be retrieved
     * @param sorting  - sort order
     *
     * @return List&lt;SetInfo&gt; new list of retrieved set objects
	 */
    @Override
    public List<SetInfo> getSets ( long fileId, int type, int sorting ) {

        String query = "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, "+
                                    "s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, "+
                                    "s.updated, fm.file_id, fm.set_id "+
                       " FROM local_files_mapping fm, local_sets s "+
                       " WHERE file_id=? AND fm.set_id=s._id AND s.type=? "+
                                    " order by s.date "+getSortingTypeStr( sorting );

        // Bound values follow placeholder order: fileId first, then type.
        return doQueryFullSetList ( query, new String[] { String.valueOf( fileId ), String.valueOf( type )} );

    }

    /**
     * Retrieve the <code>SetInfo</code> object for synchonization purposes
     *
     * @param setId - id of the set
     *
     * @return - the synchronization set object
     */
    @Override
    public SetInfo getSyncSet (long setId) {

        // The same id fills all three placeholders. If a local set shares the sync set's
        // signature, that local row is joined. Otherwise ifnull falls back to the id, so a local
        // row with the same _id is joined. When neither exists, the left join leaves the local
        // columns null.
        String setIdStr = String.valueOf( setId );

        // 3 fields must be defined below, same order
        return doQueryFullSyncSet (
            "select sets.*,local_sets.* from syncdb.sets" +
            " left join main.local_sets" +
            " on (main.local_sets._id=ifnull("+
                    "(select local_sets._id from syncdb.sets, local_sets "+
                    " WHERE syncdb.sets._id=? " +
                    " AND syncdb.sets.signature=main.local_sets.signature),?)"+
            ") WHERE sets._id=? ",
            new String[] { setIdStr, setIdStr, setIdStr  }
        );

    }

    /**
     * Retrieve the <code>SetInfo</code> object for synchonization purposes
     *
     * @param type - Type of the object (Set)
     * @param date - date of the set
     *
     * @return the synchronization set object
     */
    @Override
    public SetInfo getSyncSet (int type, long date) {

        // 4 fields must be defined below, same order
        return doQueryFullSyncSet (
                " SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, "+
                " s.end_date, s.attr, s.generation_id, s.__created_on from sets s "+
                " WHERE s.type=? AND s.date=? "+
                " UNION ALL "+
                " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "+
                "ls.end_date, ls.attr, ls.generation_id, ls.__created_on from local_sets ls"+
                " left join sets on (sets.signature=ls.signature AND sets.type=ls.type)"+
                " where ls.type=? AND ls.date=? AND sets._id IS null ",
                new String[] { String.valueOf(type), String.valueOf(date), String.valueOf(type), String.valueOf(date) }
        );
    }

    /**
     * Retrieve the <code>SetInfo</code> object for synchonization purposes
     *
     * @param signature - signature of the set
     *
     * @return the synchronization set object
     */
    @Override
    public SetInfo getSyncSet ( String signature ) {

        // 2 fields must be defined below, same order
        return doQueryFullSyncSet (
            "select sets.*,local_sets.* from syncdb.sets" +
            " left join main.local_sets" +
            " on (main.local_sets.signature=syncdb.sets.signature"+
            ") WHERE syncdb.sets.signature=? "+
            "UNION ALL "+
            "SELECT sets.*, local_sets.* from local_sets"+
            " left join sets" +
            " on (sets.signature=main.local_sets.signature"+
            ") WHERE main.local_sets.signature=? AND sets._id IS null ",
            new String[] { signature, signature }
        );
    }

    /**
     * Retrieve the <code>SetInfo</code> object for synchonization purposes
     *
     * @param type - Type of the object (Set)
     * @param name - Name Of the set
     *
     * @return the synchronization set object
     */
    @Override
    public SetInfo getSyncSet ( int type, String name ) {
        // 4 fields must be defined below, same order
        return doQueryFullSyncSet (
            " SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, "+
                " s.end_date, s.attr, s.generation_id, s.__created_on from sets s "+
                " WHERE s.type=? AND s.name=? "+
                " UNION ALL "+
                " SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, "+
                "ls.end_date, ls.attr, ls.generation_id, ls.__created_on from local_sets ls"+
                " left join sets on (sets.name=ls.name AND sets.type=ls.type)"+
                " where ls.type=? AND ls.name=? AND sets._id IS null ",
            new String[] { String.valueOf(type), name, String.valueOf(type), name }
        );
    }


    /**
     * @see ISetsDao#getSets
     */
    @Override
    public List<SetInfo> getSets ( int type, int offset, int limit, int sorting ) {

        // SQLite reads the two-argument form as LIMIT offset, count. With offset 20 and limit 10
        // this returns rows 21 to 30.
        return doQueryFullSetList ( "SELECT * from " +
                "local_sets" + " WHERE "+"type"+"=? "+
                getSortingTypeStr( sorting )+
                " LIMIT "+offset+","+limit,
            new String[] { String.valueOf( type )}
        );
    }


    /**
     * @see ISetsDao#getSyncCameraSets
     */
    @Override
    public List<SetInfo> getSyncCameraSets ( int type, int offset, int limit, int sorting, String make, String model ) {

        ArrayList<SetInfo> ret = new ArrayList<SetInfo>();
        Cursor c = null;

        try {

            String dbgString = "getSyncCameraSets: type="+type + " make "+make + " " +model;

            // Both branches return 24 columns in the same order: 11 primary set columns, 11
            // counterpart columns, then ls.updated and d.signature. The sync branch puts sync
            // columns first, and the local branch puts local columns first. The first branch keeps
            // sync sets that are not in delete_tbl and have at least one file mapping. The second
            // keeps local sets with no sync twin or whose signature is in delete_tbl.
            String queryString;
            // sorting 0 means ascending by date, anything else descending
            queryString = 0 == sorting ?
                "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "+
                    " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "+
                    " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "+
                    " FROM syncdb.sets s "+

                    "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "+
                    "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "+

                    "       WHERE s.type=? AND d.signature IS null AND s.name LIKE ? "+
                    " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 "+

                    " UNION ALL "+
                    "SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "+
                    " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "+
                    " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "+
                    " FROM main.local_sets ls "+
                        "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "+

                        "       WHERE ls.type=? AND ls.name LIKE ? AND (s._id is null OR d.signature is not null) "+

                    "  ORDER BY s.date ASC " :

                "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "+
                    " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "+
                    " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "+
                    " FROM syncdb.sets s "+

                    "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "+
                    "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "+

                    "       WHERE s.type=? AND d.signature IS null AND s.name LIKE ? "+
                    " AND ifnull((select count(1) from files_mapping where set_id=s._id),0) > 0 "+

                    " UNION ALL "+
                    "SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "+
                    " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "+
                    " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "+
                    " FROM main.local_sets ls "+
                        "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "+

                        "       WHERE ls.type=? AND ls.name LIKE ? AND (s._id is null OR d.signature is not null) "+

                    "  ORDER BY s.date DESC ";

            c = getMyReadDB().rawQuery( queryString,
                        new String[] {  String.valueOf( type ),    make, model,
                                        String.valueOf( type ),    make, model });

            // A null cursor is logged and gives an empty list, not null.
            if ( null == c ) {
                Log.e( "SqlSetsDao", "getSyncFilteredSets: getting cursor failed" );
                return ret;
            }
            // An empty result returns here. The finally block still closes the cursor.
            if ( 0 == c.getCount() ) return ret;

            String dbgString2 = "getSyncFilteredSets: found "+c.getCount()+" sets ";

            while ( c.moveToNext() ) {
                SetInfo si;

                // generateIntegratedSetInfo reads the 24-column layout of the query above, so both
                // UNION branches must keep that column order.
                si = generateIntegratedSetInfo( c );

                ret.add(si);
            }

        } catch ( SQLiteException e ) {
             e.printStackTrace();
        } finally {
            if ( null != c )
                c.close();
        }

        return ret;

    }


    /**
     * Retrieve the sync and local sets which have files matching the criteria
     * defined in the method parameters
     *
     * @param type - Type of the object (Set)
     * @param offset - not used
     * @param limit - not used
     * @param sorting - 0 for ascending order by date, otherwise descending
     * @param cols - columns of the files to filter
     * @param filter - LIKE patterns, in the same order as cols items
     *
     * @return List&lt;SetInfo&gt; list of the items found
     */
    @Override
    public List<SetInfo> getSyncSetsLike (final int type, final int offset,
                                      final int limit, final int sorting,
                                      final String[] cols, final String[] filter
    ) {

        Cursor c = null;
        ArrayList<SetInfo> ret = new ArrayList<SetInfo>();
        // need to create WHERE statement for the files
        StringBuilder wsb = new StringBuilder(100);
        StringBuilder wlsb = new StringBuilder(100);

        try {

            String dbgString = "getSyncSetsLike: type="+type+" param: "+ Arrays.toString(cols) + " filter "+ Arrays.toString(filter);

            // Each cols entry is spliced into the SQL text as a column name, once for files and
            // once for local_files. The patterns themselves are bound through ? placeholders. With
            // cols {"name", "mime"} the first clause reads files.name LIKE ? AND files.mime LIKE
            // ?.
            for ( int i = 0; i < cols.length; i++ ) {
                if ( i > 0 ) {
                    wsb.append( " AND " );
                    wlsb.append( " AND " );
                }
                wsb.append( "files." ).append( cols[i] ).
                        append( " LIKE " ).append( " ? " );
                wlsb.append( "local_files." ).append( cols[i] ).
                        append( " LIKE " ).append( " ? " );
            }

            String queryString;

            // Both branches of the UNION ALL carry one %s slot for the LIKE clause. The sync
            // branch tests files joined through files_mapping, and the local branch tests
            // local_files joined through local_files_mapping. A set is kept only when at least one
            // of its files matches every pattern.
            queryString = 0 == sorting ?

                    "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "+
                        " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "+
                        " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "+
                        " FROM syncdb.sets s "+

                        "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "+

                        "       WHERE s.type=? AND d.signature IS null "+
                        " AND ifnull((select count(files_mapping.file_id) from files_mapping "+
                            " LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s  ),0) > 0 "+

                        " UNION ALL "+
                        "SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "+
                        " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "+
                        " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "+
                        " FROM main.local_sets ls "+
                        "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "+

                        "       WHERE ls.type=? AND (s._id is null OR d.signature is not null) "+
                        " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "+
                        " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "+
                        " WHERE ls.signature=s.signature AND %s),0) > 0 "+
                        " ORDER BY s.date ASC " :

                    "SELECT s._id, s.type, s.name, s.signature, s.flags, s.date, s.start_date, s.end_date, "+
                        " s.attr, s.generation_id, s.__created_on, ls._id, ls.type, ls.name, ls.signature, ls.flags, "+
                        " ls.date, ls.start_date, ls.end_date, ls.attr, ls.generation_id, ls.__created_on, ls.updated, d.signature "+
                        " FROM syncdb.sets s "+
                        "       LEFT JOIN main.local_sets ls on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=s.signature) "+

                        "       WHERE s.type=? AND d.signature IS null "+
                        " AND ifnull((select count(files_mapping.file_id) from files_mapping "+
                        " LEFT JOIN files on (files_mapping.file_id=files._id) WHERE set_id=s._id AND %s  ),0) > 0 "+

                        " UNION ALL "+
                        "SELECT ls._id, ls.type, ls.name, ls.signature, ls.flags, ls.date, ls.start_date, ls.end_date, "+
                        " ls.attr, ls.generation_id, ls.__created_on, s._id, s.type, s.name, s.signature, s.flags, "+
                        " s.date, s.start_date, s.end_date, s.attr, s.generation_id, s.__created_on, ls.updated, d.signature "+
                        " FROM main.local_sets ls "+

                        "       LEFT JOIN syncdb.sets s on (ls.type=s.type AND ls.signature=s.signature) "+
                        "       LEFT JOIN main.delete_tbl d on (d.signature=ls.signature) "+

                        "       WHERE ls.type=? AND (s._id is null OR d.signature is not null) "+
                        " AND ifnull((select count(local_files_mapping.file_id) from local_files_mapping "+
                        " LEFT JOIN local_files on (local_files_mapping.file_id=local_files._id) "+
                        " WHERE ls.signature=s.signature AND %s),0) > 0 "+
                        " ORDER BY s.date DESC ";

            try {
                // The template's only format specifiers are the two %s slots, so a literal % added
                // to the SQL text would break this call. Any format failure is rethrown as
                // IllegalArgumentException. That exception is not a SQLiteException, so it reaches
                // the caller instead of yielding an empty list.
                queryString = String.format(queryString, wsb.toString(), wlsb.toString());
            } catch ( Exception e ) {
                e.printStackTrace();
                throw new IllegalArgumentException ("Bad query string format");
            }

            // as we have 2 parts with filtration, see the query above
            String[] args = new String[ 2 + 2*filter.length ];
            args[0] = String.valueOf( type );
            for ( int i = 0; i < filter.length; i++ ) {
                args[i+1] = filter[i];
            }
            // Bound values follow placeholder order: type, the patterns of the first %s, type
            // again, then the patterns of the second %s. With filter {"a%", "%b"} the args are
            // {type, "a%", "%b", type, "a%", "%b"}, which is 2 + 2*2 = 6 values.
            args[filter.length+1] = String.valueOf( type );
            for ( int i = 0; i < filter.length; i++ ) {
                args[i+2+filter.length] = filter[i];
            }

            String dbgString2 = "queryStr; "+queryString;

            // cols and filter must have the same length. The placeholders are generated from cols,
            // but the bound values come from filter. A null cols or filter throws
            // NullPointerException, which is not caught here.
            c = getMyReadDB().rawQuery( queryString, args );

            // A null cursor is logged and gives an empty list.
            if ( null == c ) {
                Log.e( "SqlSetsDao", "getSyncSetsLike: getting cursor failed" );
                return ret;
            }
            if ( 0 == c.getCount() ) return ret;

            String dbgString3 = "getSyncSetsLike: found "+c.getCount()+" sets ";

            while ( c.moveToNext() ) {
                SetInfo si = generateIntegratedSetInfo( c );

                ret.add(si);
            }

        } catch ( SQLiteException e ) {
             e.printStackTrace();
        } finally {
            if ( null != c )
                c.close();
        }

        return ret;

    }

    /**
     * Retrieve the local sets which have files matching the criteria
     * defined in the method parameters
     *
     * @param type - Type of the object (Set)
     * @param offset - not used
     * @param limit - not used
     * @param sorting - sort order
     * @param cols - columns of the files to filter
     * @param filter - LIKE patterns, in the same order as cols items
     *
     * @return List&lt;SetInfo&gt; list of the items found
     */
    @Override
    public List<SetInfo> getSetsLike (final int type, final int offset,
                                      final int limit, final int sorting,
                                      final String[] cols, final String[] filter
                                     ) {

        Cursor c = null;
        List<SetInfo> ret = new ArrayList<SetInfo>();
        // need to create WHERE statement for the files
        StringBuilder wsb = new StringBuilder(100);

        try {

            String dbgString = "getSetsLike: type="+type+" columns: "+Arrays.toString(cols) + " filter "+ Arrays.toString(filter);

            for ( int i = 0; i < cols.length; i++ ) {
                if ( i > 0 ) {
                    wsb.append( " AND " );
                }
                wsb.append( "local_files." ).append( cols[i] ).
                        append( " LIKE " ).append( " ? " );
            }

            // The LEFT JOIN yields one row per file mapping, and group by _id folds them back into
            // one row per set. The subquery keeps only sets where at least one mapped local file
            // matches every pattern.
            String queryStr = "SELECT * from local_sets"+
                    " LEFT JOIN local_files_mapping on (local_files_mapping.set_id=local_sets._id) " +
                    " WHERE type=? " +
                    " AND ifnull((SELECT COUNT(local_files_mapping.file_id) FROM local_files_mapping "+
                        " LEFT JOIN local_files on (local_files._id=local_files_mapping.file_id) "+
                        " WHERE local_files_mapping.set_id=local_sets._id AND %s), 0) > 0 "+
                    " group by _id "+
                    " order by "+ "date" + getSortingTypeStr( sorting );
            try {
                // The template has a single %s. A literal % added to the SQL text would make this
                // format call fail, and that failure surfaces as IllegalArgumentException.
                queryStr = String.format( queryStr, wsb.toString() );
            } catch ( Exception e ) {
                e.printStackTrace();
                throw new IllegalArgumentException ("Bad query string format");
            }

            // first argument is the type, then the filter values
            String[] args = new String[ 1 + filter.length ];
            args[0] = String.valueOf( type );
            // With filter {"a%", "%b"} the args are {type, "a%", "%b"}, matching the single type
            // placeholder followed by one placeholder per column.
            for ( int i = 0; i < filter.length; i++ ) {
                args[i+1] = filter[i];
            }

            String dbgString2 = "queryStr; "+queryStr;

            // doQueryFullSetList catches SQLiteException itself. A failed query therefore comes
            // back here as an empty or partly filled list, not as an exception.
            ret = doQueryFullSetList( queryStr, args );

            String dbgString3 = "getSetsLike: found "+ret.size()+" sets ";

        } catch ( SQLiteException e ) {
             e.printStackTrace();
        } finally {
            if ( null != c )
                c.close();
        }

        return ret;

    }


}
