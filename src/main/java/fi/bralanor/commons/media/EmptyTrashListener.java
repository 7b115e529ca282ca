/*
 * Base listener for trash emptying whose methods all have empty bodies, so a subclass overrides
 * only the events it needs.
 */
package fi.bralanor.commons.media;

public class EmptyTrashListener {
	public void onStart(int noofToDelete) {}
	
	public void onRemove(long id, int noofRemaining) {}
	
	public void onComplete(boolean success) {}
}
