/*
 * Stand-in for the JFormDesigner runtime (com.jformdesigner.model.FormModel), which no registry serves.
 * It holds a form file read by FormLoader; FormCreator builds the Swing components from it.
 */
package com.jformdesigner.model;

import org.w3c.dom.Element;

/**
 * A loaded form: the root component element of a form file.
 */
public class FormModel {

	private final Element root;

	/**
	 * @param root the outermost component element of the form file
	 */
	public FormModel(Element root) {
		this.root = root;
	}

	/**
	 * @return the outermost component element of the form file
	 */
	public Element getRoot() {
		return root;
	}
}
