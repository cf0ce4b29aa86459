/*
 * Holds the settings a SPOC client needs: host, user agent, user, channel, revision and polling
 * interval. Each setter returns the same instance so calls can be chained, and the values can be
 * rendered as a JSON-shaped string.
 */
package com.lanretro.spocclient.configuration;

public class SpocSettings {
	
	/** Host for SPOC session */
	private String     mSpocHost;

	/** User agent for server authentication */
	private String 	   mSpocUserAgent;

	/** User identifier for user-based notifications */
	private String     mSpocUser;


	/** Channel for polling/notification */
	private int        mSpocChannel;


	/** Revision for notifications */
	private int        mSpocRevision;


	/** Polling interval */
	private int        mSpocPollingInterval;


	public SpocSettings(){
		
	}
	
	public String getSpocHost() {
		return mSpocHost;
	}

	/**
	 * Returns this rather than void, so settings can be built in one expression such as new
	 * SpocSettings().setSpocHost(h).setSpocChannel(2); every setter below follows the same
	 * pattern.
	 */
	public SpocSettings setSpocHost(String spocHost) {
		this.mSpocHost = spocHost;
		return this;
	}
	
	public String getSpocUserAgent() {
		return mSpocUserAgent;
	}

	public SpocSettings setSpocUserAgent(String spocUserAgent) {
		this.mSpocUserAgent = spocUserAgent;
		return this;
	}

	public String getSpocUser() {
		return mSpocUser;
	}

	public SpocSettings setSpocUser(String spocUser) {
		this.mSpocUser = spocUser;
		return this;
	}

	public int getSpocChannel() {
		return mSpocChannel;
	}

	public SpocSettings setSpocChannel(int spocChannel) {
		this.mSpocChannel = spocChannel;
		return this;
	}

	public int getSpocRevision() {
		return mSpocRevision;
	}

	public SpocSettings setSpocRevision(int spocRevision) {
		this.mSpocRevision = spocRevision;
		return this;
	}


	public int getSpocPollingInterval() {
		return mSpocPollingInterval;
	}

	public SpocSettings setSpocPollingInterval(int spocPollingInterval) {
		this.mSpocPollingInterval = spocPollingInterval;
		return this;
	}

	/**
	 * Built by plain concatenation: the three string fields are wrapped in quotes, so an unset
	 * host appears as the quoted text null, while the three int fields are written bare and read 0
	 * until set.
	 */
	public String toJson(){
		return "{ \"host\": \"" + mSpocHost + "\", " +
                 "\"useragent\": \"" + mSpocUserAgent  + "\", " +
                 "\"user\": \"" + mSpocUser + "\", " +
                 "\"channel\": " + mSpocChannel + ", " +
                 "\"revision\": " + mSpocRevision + ", " +
                 "\"pollinginterval\": " + mSpocPollingInterval + " }";
	}

	@Override
	public String toString(){
		return toJson();
	}


}
