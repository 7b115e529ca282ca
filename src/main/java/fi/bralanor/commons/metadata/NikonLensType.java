/*
 * Maps a float lens type code to a lens name through a linear search of a static table, matching
 * only exact float equality and returning null otherwise.
 */
package fi.bralanor.commons.metadata;

public class NikonLensType {
	static NikonLensType[] nikonLenses = { 
	};

	public static String getLens(float type) {
		for (int i = 0; i < nikonLenses.length; i++) {
			if (type == nikonLenses[i].type)
				return nikonLenses[i].lens;
		}
		return null;
	}

	float type;
	String lens;

	public NikonLensType(float type, String lens) {
		this.type = type;
		this.lens = lens;
	}

}
