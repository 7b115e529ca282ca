/*
 * Declares the data-access contract for a queue of sync actions, each stored with an action type
 * code, an action id, a table code and a text parameter string; the constants below supply the
 * type and table codes, and callers add actions with insert and take them back with getNextAction
 * or the filtered getActions queries.
 */
package fi.bralanor.commons.dao;

import android.content.ContentValues;

import fi.bralanor.commons.domain.ActionInfo;

import java.util.List;

/**
 * A dao interface for sync actions.
 */
public interface ISyncActionDao extends IDao {
	int ACTION_TBL_SETS = 1;
    int ACTION_TBL_FILES = 2;
    int ACTION_TBL_FM = 3;
    int ACTION_TBL_SETS_LABELS = 4;
    int ACTION_TBL_SETS_ALBUMS = 5;
    int ACTION_TBL_SETS_ALBUMS_FILES = 6;
    int ACTION_TBL_CARDS = 7;

    int ACTION_TBL_EMPTY_TRASH = 101;
    int ACTION_TBL_RESTORE_TRASH = 102;
    int ACTION_TBL_RESTORE_ITEM = 103;

    int ACTION_TYPE_INSERT = 1;
    int ACTION_TYPE_UPDATE = 2;
    int ACTION_TYPE_DELETE = 3;
    int ACTION_TYPE_MISC = 4;
    int ACTION_TYPE_SHARE = 5;
    int ACTION_TYPE_EDIT_CROP = 6;
    int ACTION_TYPE_EDIT_ROTATE = 7;
    int ACTION_TYPE_INSERT_BULK = 8;

    List<ActionInfo> getActions();

    List<ActionInfo> getActions(Long setId);

    List<ActionInfo> getActionsByTable(int table);

    long insert(int actionType, long actionId, int tbl, String params);

    boolean update(long rowId, ContentValues params);

    boolean delete(long id);

    ActionInfo getNextAction();
}
