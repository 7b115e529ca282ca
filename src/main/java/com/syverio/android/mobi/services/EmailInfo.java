/*
 * Holds the recipient, subject, body and cc-sender flag of an email in public mutable fields;
 * toString lists them all except the body.
 */
package com.syverio.android.mobi.services;

public class EmailInfo {
	public EmailInfo(String toEmail, String subject, String body,
			boolean ccSender) {
		super();
		this.toEmail = toEmail;
		this.subject = subject;
		this.body = body;
		this.ccSender = ccSender;
	}
	
	public String toEmail;
	public String subject;
	public String body;
	public boolean ccSender;
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("to:"+toEmail).append(" ");
		str.append("subject:"+subject).append(" ");
		str.append("ccSender:").append(ccSender);
		return str.toString();
	}
}
