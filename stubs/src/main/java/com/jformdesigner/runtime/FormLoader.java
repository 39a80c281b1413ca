/*
 * Stand-in for the JFormDesigner runtime (com.jformdesigner.runtime.FormLoader), which no registry serves.
 * It reads a form file in this stand-in's own plain XML format:
 *
 *   <form>
 *     <component class="javax.swing.JDialog" name="...">    root window
 *       <property name="title" value="..."/>                 set through its setter
 *       <layout class="java.awt.BorderLayout"/>              layout of the container
 *       <border title="..."/>                                TitledBorder
 *       <event listener="java.awt.event.ActionListener" handler="actBtnOk" [method="actionPerformed"]/>
 *       <component class="..." name="..." constraints="..."> child with its layout constraints
 *     </component>
 *   </form>
 */
package com.jformdesigner.runtime;

import com.jformdesigner.model.FormModel;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads form files from the class path.
 */
public class FormLoader {

	/**
	 * Loads a form file from the class path.
	 *
	 * @param resource class path name of the form file
	 * @return the loaded form
	 * @throws Exception if the form file is missing or can not be parsed
	 */
	public static FormModel load(String resource) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader != null ? loader.getResource(resource) : null;
		if (url == null) {
			url = FormLoader.class.getClassLoader().getResource(resource);
		}
		if (url == null) {
			throw new IllegalArgumentException("Form not found: " + resource);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		Document document;
		try (InputStream in = url.openStream()) {
			document = factory.newDocumentBuilder().parse(in);
		}
		Element form = document.getDocumentElement();
		for (org.w3c.dom.Node n = form.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("component")) {
				// Only the first top-level component is kept and any later ones are ignored; a
				// real JFormDesigner form can hold several.
				return new FormModel((Element) n);
			}
		}
		throw new IllegalArgumentException("Form without component: " + resource);
	}
}
