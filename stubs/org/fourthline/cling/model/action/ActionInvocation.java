// Stand-in for Cling's ActionInvocation (one call of a UPnP action).
package org.fourthline.cling.model.action;

public class ActionInvocation {
}
