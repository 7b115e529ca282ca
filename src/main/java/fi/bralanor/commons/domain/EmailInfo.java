/*
 * Carries the recipient, subject, body and copy-to-sender flag of one email in public mutable
 * fields, all set by the constructor.
 */
package fi.bralanor.commons.domain;

/**
 * Class for email info
 * 
 */
public class EmailInfo {
	public String toEmail;
	public String subject;
	public String body;
	public boolean ccSender;

	public EmailInfo(String toEmail, String subject, String body,
			boolean ccSender) {
		this.toEmail = toEmail;
		this.subject = subject;
		this.body = body;
		this.ccSender = ccSender;
	}

	/**
	 * Leaves the body out of the text.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		str.append("to:" + toEmail).append(" ");
		str.append("subject:" + subject).append(" ");
		str.append("ccSender:").append(ccSender);
		return str.toString();
	}
}
