/*
 * One quiz question as ExamUtils builds it; the option list is kept as passed, not copied, so
 * changes to that list show through getOptions.
 */
package org.vv.vo;

import java.util.List;

/**
 * 一道测验题：question 为单词，options 为候选释义，answer 为正确释义
 */
public class DifficultyExam {
	private final String question;
	private final List<String> options;
	private final String answer;

	public DifficultyExam(String question, List<String> options, String answer) {
		this.question = question;
		this.options = options;
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public List<String> getOptions() {
		return options;
	}

	public String getAnswer() {
		return answer;
	}
}
