package fi.bralanor.api.domain;

/** Creation date range of a search query. */
public class SearchQueryCreated {

	/**
	 * Both bounds are plain strings; no date format is checked here.
	 */
	public String to;
	public String from;
	
}
