/*
 * Builds and shows a message dialog from a form description file, with a message text, a type
 * icon, a title and an optional detail area. Every constructor stores its arguments and calls
 * init, which creates the dialog and makes it visible, so constructing an object is enough to
 * display it. The detail area shows either the stack trace of a given exception or a given details
 * text. With neither, the details button is disabled. actBtnDetails toggles the detail area and
 * actBtnOk closes the dialog.
 */
package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.viewalyzer.main.logic.jfd.JFDHandler;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class MessageDialog {

	/*** Logger ***/
	private static final Logger log = Logger.getLogger(MessageDialog.class);

	/** jfd-files **/
	private static final String jfdURL = "de/quaderex/viewalyzer/main/data/jfd/messageDialog.jfd";

	/**
	 * Gives access to the form's components by name; set in initComponents.
	 */
	private FormCreator creator = null;

	private JDialog dialog;

	/** Type Message **/
	public static final int ERROR_MESSAGE = 1;
	public static final int INFORMATION_MESSAGE = 2;
	public static final int QUESTION_MESSAGE = 3;
	public static final int WARNING_MESSAGE = 4;

	/** Attribute **/
	private int messageType = INFORMATION_MESSAGE;
	private String title = "Information message";
	private String message;
	private JPanel contentPanel;

	/** Details attributes **/
	private boolean isDetailShown = false;

	private Window window;

	private Exception exception = null;
	private String details = null;

	/** Constructor */
	public MessageDialog(String message, Exception e, Window window) {

		// A null message is replaced by a default text. The type stays INFORMATION_MESSAGE and the
		// title keeps its default.
		this.message = message != null ? message : "Error occured";
		this.exception = e;
		this.window = window;

		init();
	}

	public MessageDialog(int messageType, String title, String message,
			String details, Window window) {

		this.message = message != null ? message : "Error occured";
		this.messageType = messageType;
		this.title = title;
		// An empty details string is treated like null, which later disables the details button.
		this.details = (details != null && !details.equals("")) ? details
				: null;
		this.window = window;

		init();
	}

	public MessageDialog(int messageType, String title, String message,
			Window window) {

		this.messageType = messageType;
		this.title = title;
		this.message = message != null ? message : "Error occured";
		this.window = window;

		init();
	}

	public MessageDialog(int messageType, String title, String message,
			Exception e, Window window) {

		this.messageType = messageType;
		this.title = title;
		this.message = message != null ? message : "Error occured";
		this.exception = e;
		this.window = window;

		init();
	}

	/**
	 * Flips the detail state, then grows the dialog and the content panel by 250 pixels when
	 * showing details or shrinks them by 250 when hiding, so two clicks return to the starting
	 * height. The button text shows the direction of the next toggle.
	 */
	public void actBtnDetails() {

		isDetailShown = !isDetailShown;
		int height = 0;

		if (!isDetailShown) {
			creator.getButton("btnDetail").setText("Details >>");
			height = -250;

		} else {
			creator.getButton("btnDetail").setText("Details <<");
			height = 250;
		}

		showDetail(isDetailShown);

		dialog.repaint();
		dialog.setSize(dialog.getWidth(), dialog.getHeight() + height);
		contentPanel.setSize(contentPanel.getWidth(), contentPanel.getHeight()
				+ height);
	}

	public void actBtnOk() {
		dialog.dispose();
	}

	private void showDetail(boolean detailShown) {
		creator.getScrollPane("spDetail").setVisible(detailShown);
		creator.getScrollPane("spDetail").revalidate();

		creator.getTextPane("tpDetail").setVisible(detailShown);
	}

	/**
	 * The dialog is only shown if the form created it. When creation fails before that point, the
	 * error is reported in a separate message and nothing else appears.
	 */
	private void init() {
		initComponents();

		if (dialog != null) dialog.setVisible(true);
	}

	private void initComponents() {
		// Load jfd
		try {

			creator = JFDHandler.getFormCreator(jfdURL);
			// Registers this object as the target of the form's event handlers.
			creator.setTarget(this);

			dialog = creator.createDialog(window);

			// Runs before the content border and icon are set. An exception in any of these steps
			// is logged and reported through MainFrameManager.
			setDetailsText();

			contentPanel = creator.getPanel("cpContent");
			((TitledBorder) contentPanel.getBorder()).setTitle(title);

			setTypeIcon();
			dialog.setTitle(title);

		} catch (Exception e) {
			log.error(e.toString(), e);
			MainFrameManager.showMessageDialog(null,
					new StringBuilder().append("Error while creating GUI \n")
							.append(e.toString()).toString(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void setDetailsText() {

		// An exception takes precedence over a details text, and its message is appended to the
		// main message on a new line.
		if (exception != null) {
			creator.getTextPane("tpMessage").setText(message
					+ "\n" + exception.getMessage());

			creator.getTextPane("tpDetail")
					.setText(getStackTrace());

			// Moves the caret to the start so the detail text is shown from its first line.
			creator.getTextPane("tpDetail").setCaretPosition(0);

		} else if (details != null) {
			creator.getTextPane("tpMessage").setText(message);

			creator.getTextPane("tpDetail").setText(details);
			creator.getTextPane("tpDetail").setCaretPosition(0);

		} else {
			creator.getButton("btnDetail").setEnabled(false);

			creator.getTextPane("tpMessage").setText(message);
		}
	}

	private void setTypeIcon() {
		// Any type other than the four constants falls back to the information icon.
		switch (messageType) {
		case ERROR_MESSAGE:
			creator.getLabel("lblType").setIcon(UIManager
					.getIcon("OptionPane.errorIcon"));
			break;

		case INFORMATION_MESSAGE:
			creator.getLabel("lblType").setIcon(UIManager
					.getIcon("OptionPane.informationIcon"));
			break;

		case QUESTION_MESSAGE:
			creator.getLabel("lblType").setIcon(UIManager
					.getIcon("OptionPane.questionIcon"));
			break;

		case WARNING_MESSAGE:
			creator.getLabel("lblType").setIcon(UIManager
					.getIcon("OptionPane.warningIcon"));
			break;

		default:
			creator.getLabel("lblType").setIcon(UIManager
					.getIcon("OptionPane.informationIcon"));
			break;
		}
	}

	/**
	 * Builds the trace text as the exception message followed by one line per stack frame, each
	 * line ending with a newline.
	 */
	private String getStackTrace() {

		String text = "";

		StackTraceElement[] stackTraceElem = exception.getStackTrace();

		text = exception.getMessage() + "\n";
		for (int i = 0; i < stackTraceElem.length; i++) {
			text += stackTraceElem[i].toString() + "\n";
		}
		return text;
	}

}
