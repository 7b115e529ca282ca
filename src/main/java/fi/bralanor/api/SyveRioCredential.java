/*
 * Abstract login credential. Subclasses decide where the id and key live, while this base keeps
 * the auth and refresh tokens that SyveRioServiceBase rewrites after a refresh or re-login, and a
 * listener that is told about such changes.
 */
package fi.bralanor.api;

public abstract class SyveRioCredential {
	private final long callId;
	private String authToken;
	private String refreshToken;
	/**
	 * checkForReauth in SyveRioServiceBase calls this directly, passing the new auth token after a
	 * successful refresh.
	 */
	CredentialListener credListener;
	
	public SyveRioCredential() {
		callId = 0;
	}

	/**
	 * The abstract setters run before the subclass constructor body, so a subclass field with an
	 * initializer would overwrite the values stored here.
	 */
	public SyveRioCredential(String id, String key) {
		callId = 0;
		setAuthId(id);
		setAuthKey(key);
	}
	
	public abstract String getAuthId();
	public abstract String getAuthKey();
	public abstract void setAuthId(String id);
	public abstract void setAuthKey(String key);
	public boolean isDeviceBasedCredential() {
	    return false;
	}
	
	public void setCredListener(CredentialListener cl)
	{
		this.credListener = cl;
	}

	public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
    
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getCallId() {
		return System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(200);
		buf.append(getAuthId()).append(" ");
		buf.append(getCallId());
		
		return buf.toString();
	}
	
	public interface CredentialListener
 {
		public void onCredChange(String method);
	}
}
