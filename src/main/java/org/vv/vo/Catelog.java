/*
 * Named catalogue group; its sub-catalogue list starts empty and is filled through the live list
 * that getList returns.
 */
package org.vv.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录：一组单词栏目
 */
public class Catelog {
	private final String name;
	private final List<SubCatelog> list = new ArrayList<SubCatelog>();

	public Catelog(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<SubCatelog> getList() {
		return list;
	}
}
