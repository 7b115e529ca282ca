package fi.bralanor.commons.domain;

/**
 * One set (event, album, tag) as stored in local_sets or syncdb.sets. The fields are public
 * because the app's own SetInfo (com.syverio.android.mobi.domain) extends this one and uses them.
 */
public class SetInfo {
    public long created;
    public long id;
    public int type;
    public String name;
    public int flags;
    public long date;
    public Long startDate;
    public Long endDate;
    public long generationId; // Set to 1 by local media
    public String description; // Set to null by local media
    public String attr; // Set to null by local media
    private String signature;
    private String syncName;
    private Long localId = 0L; // EFSet reads 0 as no local set

    public SetInfo() {
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public long getGenerationId() {
        return generationId;
    }

    public void setGenerationId(long generationId) {
        this.generationId = generationId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSyncName() {
        return syncName;
    }

    public void setSyncName(String syncName) {
        this.syncName = syncName;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }
}
