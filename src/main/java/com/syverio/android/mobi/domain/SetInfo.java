package com.syverio.android.mobi.domain;

import fi.bralanor.commons.media.MediaSet;

/**
 * When built from a MediaSet, it copies the set's fields and applies the local-media defaults. The
 * no-arg constructor leaves everything zero or null.
 */
public class SetInfo extends fi.bralanor.commons.domain.SetInfo {
    public int insert;
    public String pw;

    
    public SetInfo(MediaSet set) {
        id = set.getId();
        // The casts keep only the low 32 bits of type and flags.
        type = (int)set.getType();
        name = set.getName();
        flags = (int)set.getFlags();
        date = set.getDate();
        startDate = set.getStartDate();
        endDate = set.getEndDate(); 
        generationId = 1; // Set to 1 by local media
        description = null; // Set to null by local media
        attr = null; // Set to null by local media
    }
    public SetInfo() {
    }

    public String toString() {
        return "id="+id+", type="+type+", name:"+name +
               ", flags="+flags+", date:"+ date+", start="+startDate+", end="+endDate+
               ", genId="+generationId+"\n ATTR="+attr;
    }
}
