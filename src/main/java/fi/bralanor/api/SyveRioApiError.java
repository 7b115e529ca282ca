/*
 * Carries the details of a failed API call: a main code and message plus an optional sub-code and
 * sub-message. The constructors fill in more of these fields as they take more arguments. Both
 * codes start at -1, which marks a code that was never given.
 */
package fi.bralanor.api;

/**
 * General object to indicate an error response from an API call.
 * 
 */
public class SyveRioApiError {
    /**
     * SyveRioServiceBase.isUnrecoverableError looks this value up in its set, so an error built
     * with the no-argument constructor matches only if -1 is in that set.
     */
    private int errorCode = -1;
    private String errorMessage;
    private int subErrorCode = -1;
    private String subErrorMsg;

    /**
     * Leaves both codes at -1 and both messages null, for callers that fill the error through the
     * setters.
     */
    public SyveRioApiError() {
    }

    public SyveRioApiError(final int reasonCode) {
        errorCode = reasonCode;
    }

    public SyveRioApiError(final int reasonCode, final String reasonMsg) {
        errorCode = reasonCode;
        errorMessage = reasonMsg;
    }

    public SyveRioApiError(final int reasonCode, final String reasonMsg, final int subReasonCode) {
        errorCode = reasonCode;
        errorMessage = reasonMsg;
        subErrorCode = subReasonCode;
    }

    public SyveRioApiError(final int reasonCode, final String reasonMsg, final int subReasonCode,
                         final String subReasonMsg) {
        errorCode = reasonCode;
        errorMessage = reasonMsg;
        subErrorCode = subReasonCode;
        subErrorMsg = subReasonMsg;
    }

    @Override
    public String toString() {
        // With only a code given, the message is null, so new SyveRioApiError(401) prints "null
        // 401".
        return errorMessage + " " + errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public void setSubErrorCode(final int subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
