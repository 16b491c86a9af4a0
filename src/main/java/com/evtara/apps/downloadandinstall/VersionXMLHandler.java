/*
 * Fills the caller's list through SAX callbacks. startElement opens an entry at each version tag
 * and resets the text buffer. characters gathers the text, and endElement either appends the
 * finished entry or stores the trimmed text in the matching field.
 */
package com.evtara.apps.downloadandinstall;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.List;

// reads the versions config: one VersionInfo per <version>, each child element sets the field of its name
public class VersionXMLHandler extends DefaultHandler {
	private List<VersionInfo> vis;
	private VersionInfo vi;
	private StringBuilder text = new StringBuilder();

	public VersionXMLHandler(List<VersionInfo> vis) {
		this.vis = vis;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("version".equals(qName))
			vi = new VersionInfo();
		// The buffer is cleared at every start tag, so at a leaf's end tag it holds just that
		// leaf's text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may split one element's text over several calls, so the pieces are appended
		// rather than replaced.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if ("version".equals(qName)) {
			// Entries are added in document order, and vi is cleared so later stray elements find
			// no entry to set.
			vis.add(vi);
			vi = null;
		} else if (vi == null) {
			return;
		} else if ("apkName".equals(qName)) {
			vi.setApkName(value);
		} else if ("packageName".equals(qName)) {
			vi.setPackageName(value);
		} else if ("apkVersion".equals(qName)) {
			// apkVersion and fileSize must be plain decimal numbers; empty or other text makes
			// parseInt or parseLong throw NumberFormatException and ends the parse.
			vi.setApkVersion(Integer.parseInt(value));
		} else if ("url".equals(qName)) {
			vi.setUrl(value);
		} else if ("md5".equals(qName)) {
			vi.setMd5(value);
		} else if ("fileSize".equals(qName)) {
			vi.setFileSize(Long.parseLong(value));
		} else if ("releaseNotes".equals(qName)) {
			vi.setReleaseNotes(value);
		} else if ("iconUrl".equals(qName)) {
			vi.setIconUrl(value);
		} else if ("cate".equals(qName)) {
			vi.setCate(value);
		}
	}
}
