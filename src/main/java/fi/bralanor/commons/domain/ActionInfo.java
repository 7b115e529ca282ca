/*
 * Holds one action record as plain values: a row id, an action id, numeric type and table codes, a
 * creation time and a JSON parameter string. The parameter string stays as text until it is asked
 * for, and the action id is the only value that can change after construction.
 */
package fi.bralanor.commons.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionInfo {
	protected long rowId;
	protected int type;
	protected long actionId;
	protected int table;
	protected String params;
	protected long created;

	public ActionInfo(long rowId, int type, long actionId, int table,
			String params, long created) {
		super();
		this.rowId = rowId;
		this.type = type;
		this.actionId = actionId;
		this.table = table;
		this.params = params;
		this.created = created;
	}

	public long getRowId() {
		return rowId;
	}

	/**
	 * Parses the stored text anew on every call, so each caller gets its own object; a null string
	 * or text that is not valid JSON gives null instead of an exception.
	 */
	public JSONObject getParams() {
		JSONObject root = null;

		if (params != null) {
			try {
				root = new JSONObject(params);
			} catch (JSONException e) {
			}
		}

		return root;
	}

	public int getType() {
		return type;
	}

	public long getActionId() {
		return actionId;
	}

	public void setActionId(long id) {
		this.actionId = id;
	}

	public int getTable() {
		return table;
	}

	public long getCreated() {
		return created;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("rowId=").append(rowId);
		sb.append(", type=").append(type);
		sb.append(", actionId=").append(actionId);
		sb.append(", table=").append(table);
		sb.append(", created=").append(created);
		sb.append(", params=").append(params);

		return sb.toString();
	}

}
