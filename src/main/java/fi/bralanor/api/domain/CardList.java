/*
 * Parses a JSON array of card objects into a list; getFiles and setFiles read and replace that
 * card list.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardList extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private List<Card> cards;
	
	public CardList() {
	}

	public void setFiles(List<Card> cards) {
		this.cards = cards;
	}

	public List<Card> getFiles() {
		return cards;
	}
	
	/**
	 * A fresh list is built on every call and each element goes through Card.setFromJson, so a
	 * non-object element aborts with a JSONException after the earlier cards were added.
	 */
	public void setFromJson(JSONArray jarr) throws JSONException {
		try {
			cards = new ArrayList<Card>();
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject json = jarr.getJSONObject(i);
				Card card = new Card();
				card.setFromJson(json);
				cards.add(card);
			}
		} catch(JSONException e) {
			throw e;
		}		
	}		
}
