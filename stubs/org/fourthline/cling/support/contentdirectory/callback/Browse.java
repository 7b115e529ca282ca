// Stand-in for Cling's ContentDirectory Browse action: the request, and the callbacks its caller fills in.
package org.fourthline.cling.support.contentdirectory.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

public abstract class Browse {
    /**
     * In this stub the enum is empty, so updateStatus can only get null; Cling's has NO_CONTENT,
     * LOADING and OK.
     */
    public enum Status {
    }

    protected final Service service;
    protected final String objectId;
    protected final BrowseFlag flag;
    protected final String filter;
    protected final long firstResult;
    protected final Long maxResults;
    protected final SortCriterion[] orderBy;

    public Browse(Service service, String objectId, BrowseFlag flag, String filter, long firstResult, Long maxResults, SortCriterion... orderBy) {
        this.service = service;
        this.objectId = objectId;
        this.flag = flag;
        this.filter = filter;
        this.firstResult = firstResult;
        this.maxResults = maxResults;
        this.orderBy = orderBy;
    }

    public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

    public abstract void updateStatus(Status status);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
