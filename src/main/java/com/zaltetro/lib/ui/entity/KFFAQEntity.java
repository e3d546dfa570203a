/*
 * Holds one question and its answer, as parsed from the server's FAQ list.
 */
package com.zaltetro.lib.ui.entity;

public class KFFAQEntity {
	private String question;
	private String answer;

	public KFFAQEntity(String question, String answer) {
		this.question = question;
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
