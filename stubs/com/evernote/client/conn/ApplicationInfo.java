/* Stand-in for the Evernote client's ApplicationInfo, which evernote-api 1.25.1 lacks. */
package com.evernote.client.conn;

public class ApplicationInfo {
	private final String consumerKey;
	private final String consumerSecret;
	private final String evernoteHost;

	/**
	 * appName and appVersion are dropped, with no getters.
	 */
	public ApplicationInfo(String consumerKey, String consumerSecret, String evernoteHost, String appName,
			String appVersion) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.evernoteHost = evernoteHost;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public String getEvernoteHost() {
		return evernoteHost;
	}
}
