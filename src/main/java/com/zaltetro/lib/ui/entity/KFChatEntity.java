/*
 * Holds one chat row as plain fields that KFChatActivity fills and the adapter reads, with no
 * checks of its own. msgid is the key findMessage matches on, and sendstatus is the field that
 * status broadcasts change.
 */
package com.zaltetro.lib.ui.entity;

/**
 * One chat message. issend is 1 for outgoing and 0 for incoming messages; sendstatus is 1 while
 * sending, 2 once sent and 3 when sending failed. voicelength is in seconds.
 */
public class KFChatEntity {
	private String msgid;
	private String sessionid;
	private String type;
	private String content;
	/**
	 * Milliseconds since the epoch, set on this device when the row is added and not taken from
	 * the server.
	 */
	private long timestamp;
	private int issend;
	private int sendstatus;
	private String agentname;
	/**
	 * Kept as the string received; null when the server sent no voice length.
	 */
	private String voicelength;

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getIssend() {
		return issend;
	}

	public void setIssend(int issend) {
		this.issend = issend;
	}

	public int getSendstatus() {
		return sendstatus;
	}

	public void setSendstatus(int sendstatus) {
		this.sendstatus = sendstatus;
	}

	public String getAgentname() {
		return agentname;
	}

	public void setAgentname(String agentname) {
		this.agentname = agentname;
	}

	public String getVoicelength() {
		return voicelength;
	}

	public void setVoicelength(String voicelength) {
		this.voicelength = voicelength;
	}
}
