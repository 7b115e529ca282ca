package fi.bralanor.api.domain;

import fi.bralanor.api.responses.SyveRioApiResponse;

import java.io.Serializable;

/**
 * Reply of IAlbumService.getAlbums(), which JsonAlbumService does not implement yet.
 */
public class AlbumList extends SyveRioApiResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public AlbumList() {
	}
}
