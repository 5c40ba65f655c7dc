package org.vv.gdwords;

import org.vv.vo.Catelog;
import org.vv.vo.SubCatelog;
import org.vv.vo.Word;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the word data file words.xml, shipped as a Java resource: catelog elements hold sub
 * elements, which hold word elements.
 */
public class XmlLoader {

	private static final String DATA_FILE = "/words.xml";

	/** Parsed on first use, then shared by every read of this loader. */
	private Document document;

	public List<Catelog> readCatelog() {
		List<Catelog> list = new ArrayList<Catelog>();
		NodeList cates = parse().getElementsByTagName("catelog");
		for (int i = 0; i < cates.getLength(); i++) {
			Element cate = (Element) cates.item(i);
			Catelog catelog = new Catelog(cate.getAttribute("name"));
			NodeList subs = cate.getElementsByTagName("sub");
			for (int j = 0; j < subs.getLength(); j++) {
				Element sub = (Element) subs.item(j);
				catelog.getList().add(new SubCatelog(sub.getAttribute("id"), sub.getAttribute("name")));
			}
			list.add(catelog);
		}
		return list;
	}

	/**
	 * The words of the sub-catalog with this id; an empty list when no sub-catalog has it.
	 */
	public List<Word> readWords(String id) {
		List<Word> list = new ArrayList<Word>();
		NodeList subs = parse().getElementsByTagName("sub");
		for (int i = 0; i < subs.getLength(); i++) {
			Element sub = (Element) subs.item(i);
			if (!sub.getAttribute("id").equals(id)) {
				continue;
			}
			NodeList words = sub.getElementsByTagName("word");
			for (int j = 0; j < words.getLength(); j++) {
				Element w = (Element) words.item(j);
				list.add(new Word(w.getAttribute("sh"), w.getAttribute("ch"), w.getAttribute("sound")));
			}
		}
		return list;
	}

	private Document parse() {
		if (document != null) {
			return document;
		}
		try (InputStream in = XmlLoader.class.getResourceAsStream(DATA_FILE)) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return document;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + DATA_FILE, e);
		}
	}
}
