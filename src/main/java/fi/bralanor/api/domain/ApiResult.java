/*
 * Plain holder for a response code, a sub-code that defaults to 0 and a result string; unlike the
 * JSON types beside it, it does not extend SyveRioApiResponse.
 */
package fi.bralanor.api.domain;

public class ApiResult {
	int responseCode;
	int subResponseCode;
	String resultStr;
	
	public ApiResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getSubResponseCode() {
		return subResponseCode;
	}

	public void setSubResponseCode(int subResponseCode) {
		this.subResponseCode = subResponseCode;
	}

	public String getResultStr() {
		return resultStr;
	}

	public void setResultStr(String resultStr) {
		this.resultStr = resultStr;
	}

	/**
	 * Returns null in this class, whatever fields are set.
	 */
	public String getJsonMessage() {
		return null;
	}
	
}
