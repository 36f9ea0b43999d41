/*
 * A plain mutable holder for a sent flag and a web URL string; the flag's setter is named
 * setIsSent, while its getter is isSent.
 */
package com.melvinor.popscommon.schema;

public class CommonAssignPopOut {
	private boolean sent;
	private String webPopUrl;
	
	public boolean isSent() {
		return sent;
	}
	public void setIsSent(boolean isSent) {
		this.sent = isSent;
	}
	public String getWebPopUrl() {
		return webPopUrl;
	}
	public void setWebPopUrl(String webPopUrl) {
		this.webPopUrl = webPopUrl;
	}
}
