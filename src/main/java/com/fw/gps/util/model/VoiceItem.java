/*
 * Holds one voice-chat entry, parsed from a server reply, for display in a list.
 */
package com.fw.gps.util.model;

/**
 * One entry of the voice chat: a clip, or a picture when flag is not "1". id is the server's
 * VoiceId, url the clip's or picture's location, time its creation time, own whether the app sent it.
 */
public class VoiceItem {
	/**
	 * A public selection mark for list rows, kept apart from the server data.
	 */
	public boolean checked;
	private String id;
	private String url;
	private String time;
	private String length;
	private String name;
	// The lists' entries are clips unless a reply says otherwise.
	private String flag = "1";
	private boolean own;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The setter names differ from the fields: setPath fills url, setCreateTime fills time and
	 * setOutgoing fills own.
	 */
	public void setPath(String path) {
		url = path;
	}

	public String getTime() {
		return time;
	}

	public void setCreateTime(String createTime) {
		time = createTime;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public boolean isOwn() {
		return own;
	}

	public void setOutgoing(boolean outgoing) {
		own = outgoing;
	}
}
