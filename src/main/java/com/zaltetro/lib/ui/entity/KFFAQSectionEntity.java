/*
 * Holds one FAQ section's server id and its display name.
 */
package com.zaltetro.lib.ui.entity;

public class KFFAQSectionEntity {
	private String id;
	private String content;

	public KFFAQSectionEntity(String id, String content) {
		this.id = id;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}
}
