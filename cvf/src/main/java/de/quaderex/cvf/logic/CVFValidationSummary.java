/*
 * Parses an XML validator definition, read from a URL, into a flat list of validation groups. The
 * constructor sets up a SAX reader that neither resolves external entities nor loads external
 * DTDs, reads the document and walks the root's children. Each Validator element adds a new group
 * and recurses into its children. Known validator elements become items of the enclosing group,
 * and other element names are skipped.
 */
package de.quaderex.cvf.logic;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import de.quaderex.cvf.logic.abstracts.CVFAbstractValidatorItem;

/**
 * Reads validator definitions from an XML file into validation groups.
 */
public class CVFValidationSummary {

	private static final String ID_VALIDATOR = "Validator";

	private ArrayList<CVFValidationGroup> groups;

	public CVFValidationSummary(URL xmlUrl) throws DocumentException {
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs of the definition file
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException ex) {
			// Wrapping the SAXException leaves DocumentException as the only checked exception
			// callers handle.
			throw new DocumentException(ex);
		}
		// The list must exist before parsing, since parseAllElements adds groups to it.
		groups = new ArrayList<CVFValidationGroup>();

		Document document = reader.read(xmlUrl);
		parseAllElements(document.getRootElement(), null);
	}

	@SuppressWarnings("unchecked")
	private void parseAllElements(Element e, CVFValidationGroup group) {
		// Only direct children are visited here; deeper levels are reached by recursing on
		// Validator elements.
		Iterator i = e.elementIterator();
		while (i.hasNext()) {
			Element element = (Element) i.next();
			// These shared attributes are read for every element and are null when absent; group
			// elements ignore them.
			String name = element.attributeValue(CVFAbstractValidatorItem.ATTRIB_NAME);
			String control = element.attributeValue(CVFAbstractValidatorItem.ATTRIB_CONTROL);
			String background = element.attributeValue(CVFAbstractValidatorItem.ATTRIB_BACKGROUND);
			String errText = element.attributeValue(CVFAbstractValidatorItem.ATTRIB_ERRORTEXT);

			if (element.getName().equals(ID_VALIDATOR)) {
				// A Validator nested in another Validator still becomes its own top-level entry in
				// groups.
				CVFValidationGroup newGroup = new CVFValidationGroup(element.attributeValue("name"));
				groups.add(newGroup);
				parseAllElements(element, newGroup);

			} else if (element.getName().equals("RequiredFieldValidator")) {
				CVFRequiredFieldValidator rfv = new CVFRequiredFieldValidator(name, control, background, errText);
				// The group comes from the enclosing Validator element, so item elements are
				// expected inside one.
				group.getItems().add(rfv);

			} else if (element.getName().equals("RegularExpressionValidator")) {
				String regEx = element.attributeValue("regex");
				CVFRegularExpressionValidator rev = new CVFRegularExpressionValidator(name, control, background,
						errText, regEx);
				group.getItems().add(rev);

			} else if (element.getName().equals("CompareValidator")) {
				String controlCompare = element.attributeValue("controlCompare");
				CVFCompareValidator ccv = new CVFCompareValidator(name, control, background, errText, controlCompare);
				group.getItems().add(ccv);

			} else if (element.getName().equals("RangeValidator")) {
				String maxVal = element.attributeValue("maxval");
				String minVal = element.attributeValue("minval");
				String type = element.attributeValue("type");
				// The maximum is passed before the minimum.
				CVFRangeValidator rva = new CVFRangeValidator(name, control, background, errText, maxVal, minVal, type);
				group.getItems().add(rva);
			} else if (element.getName().equals("CustomValidator")) {
				CVFCustomValidator cva = new CVFCustomValidator(name, control, background, errText);
				group.getItems().add(cva);
			}

		}
	}

	/**
	 * Returns all parsed validation groups as a list
	 * 
	 * @return the groups
	 */
	public ArrayList<CVFValidationGroup> getGroups() {
		// Returns the internal list itself, so caller changes affect this summary.
		return groups;
	}
}
