/*
 * Pairs a sub-catalogue's id, which XmlLoader.readWords matches, with its display name.
 */
package org.vv.vo;

/**
 * 子目录：一个单词栏目
 */
public class SubCatelog {
	private final String id;
	private final String name;

	public SubCatelog(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
