/*
 * One word entry as XmlLoader reads it: the three attribute values of a word element, stored
 * unchanged.
 */
package org.vv.vo;

/**
 * 单词：sh 为单词，ch 为中文释义，sound 为语音服务中的发音关键字
 */
public class Word {
	private final String sh;
	private final String ch;
	private final String sound;

	public Word(String sh, String ch, String sound) {
		this.sh = sh;
		this.ch = ch;
		this.sound = sound;
	}

	public String getSh() {
		return sh;
	}

	public String getCh() {
		return ch;
	}

	public String getSound() {
		return sound;
	}
}
