/*
 * Fetches the XML at information.XMLUrl. For each element child of the root, it uses reflection to
 * set the public static field of information with the same name to the element's trimmed text.
 */
package com.tt.radio;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

import android.util.Log;

import com.tt.radio.data.information;

// Reads the station's settings XML: each element under the root names a
// field of information and gives its new value.
public class XMLHelper {

	public void get() {
		try {
			Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new URL(information.XMLUrl).openStream())
					.getDocumentElement().getFirstChild();
			// Text and comment nodes between the elements are skipped.
			for (; node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					try {
						information.class.getField(node.getNodeName()).set(null,
								node.getTextContent().trim());
					} catch (NoSuchFieldException e) {
						Log.w("XMLHelper", "unknown setting " + node.getNodeName());
					}
				}
			}
		} catch (Exception e) {
			// A failed fetch or parse throws before any field is set, so every value stays as it
			// was.
			Log.w("XMLHelper", "built-in settings kept: " + e);
		}
	}
}
