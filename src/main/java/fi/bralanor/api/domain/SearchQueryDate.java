package fi.bralanor.api.domain;

/** Date range of a search query. */
public class SearchQueryDate {

	/**
	 * Both bounds are plain strings; no date format is checked here.
	 */
	public String to;
	
	public String from;
}
