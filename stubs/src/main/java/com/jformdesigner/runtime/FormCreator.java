/*
 * Stand-in for the JFormDesigner runtime (com.jformdesigner.runtime.FormCreator), which no registry serves.
 * It builds the Swing components of a form file read by FormLoader (format described there), looks them
 * up by name and binds their events to public handler methods of the target object by reflection.
 */
package com.jformdesigner.runtime;

import com.jformdesigner.model.FormModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates the components of a form and gives access to them by name.
 */
public class FormCreator {

	private final FormModel model;
	private final Map<String, Object> beans = new HashMap<String, Object>();
	private Object target;

	/**
	 * @param model the loaded form
	 */
	public FormCreator(FormModel model) {
		this.model = model;
	}

	/**
	 * Sets the object whose public methods handle the events of the form.
	 *
	 * @param target the event handler object
	 */
	public void setTarget(Object target) {
		this.target = target;
	}

	/**
	 * Creates the window of the form.
	 *
	 * @param owner owner of a dialog, may be null
	 * @return the created frame or dialog
	 * @throws Exception if the form names an unknown class, property or handler
	 */
	public Window createWindow(Window owner) throws Exception {
		Element root = model.getRoot();
		Class<?> cls = Class.forName(root.getAttribute("class"));
		Window window = Dialog.class.isAssignableFrom(cls)
				? (Window) cls.getConstructor(Window.class).newInstance(owner)
				: (Window) cls.getConstructor().newInstance();
		configure(window, root);
		window.pack();
		window.setLocationRelativeTo(owner);
		return window;
	}

	/**
	 * Creates the dialog of the form.
	 *
	 * @param owner owner of the dialog, may be null
	 * @return the created dialog
	 * @throws Exception if the form names an unknown class, property or handler
	 */
	public JDialog createDialog(Window owner) throws Exception {
		return (JDialog) createWindow(owner);
	}

	/**
	 * @param name component name
	 * @return the named component
	 */
	public Object getBean(String name) {
		Object bean = beans.get(name);
		if (bean == null) {
			throw new IllegalArgumentException("No component named " + name);
		}
		return bean;
	}

	public JFrame getFrame(String name) {
		return (JFrame) getBean(name);
	}

	public JButton getButton(String name) {
		return (JButton) getBean(name);
	}

	public JCheckBox getCheckBox(String name) {
		return (JCheckBox) getBean(name);
	}

	public JComboBox getComboBox(String name) {
		return (JComboBox) getBean(name);
	}

	public JLabel getLabel(String name) {
		return (JLabel) getBean(name);
	}

	public JList getList(String name) {
		return (JList) getBean(name);
	}

	public JMenuItem getMenuItem(String name) {
		return (JMenuItem) getBean(name);
	}

	public JPanel getPanel(String name) {
		return (JPanel) getBean(name);
	}

	public JPasswordField getPasswordField(String name) {
		return (JPasswordField) getBean(name);
	}

	public JScrollPane getScrollPane(String name) {
		return (JScrollPane) getBean(name);
	}

	public JTabbedPane getTabbedPane(String name) {
		return (JTabbedPane) getBean(name);
	}

	public JTable getTable(String name) {
		return (JTable) getBean(name);
	}

	public JTextField getTextField(String name) {
		return (JTextField) getBean(name);
	}

	public JTextPane getTextPane(String name) {
		return (JTextPane) getBean(name);
	}

	public JTree getTree(String name) {
		return (JTree) getBean(name);
	}

	/**
	 * Sets name, properties, layout, border and children of a component, then binds its events.
	 */
	private void configure(Object bean, Element element) throws Exception {
		String name = element.getAttribute("name");
		if (name.length() > 0) {
			((Component) bean).setName(name);
			beans.put(name, bean);
		}
		for (Element child : children(element)) {
			String tag = child.getTagName();
			if (tag.equals("property")) {
				setProperty(bean, child.getAttribute("name"), child.getAttribute("value"));
			} else if (tag.equals("layout")) {
				content(bean).setLayout((java.awt.LayoutManager) Class.forName(child.getAttribute("class"))
						.getConstructor().newInstance());
			} else if (tag.equals("border")) {
				((JComponent) bean).setBorder(new TitledBorder(child.getAttribute("title")));
			} else if (tag.equals("component")) {
				Object component = Class.forName(child.getAttribute("class")).getConstructor().newInstance();
				configure(component, child);
				add(bean, (Component) component, child.getAttribute("constraints"));
			}
		}
		for (Element child : children(element)) {
			if (child.getTagName().equals("event")) {
				bind(bean, child);
			}
		}
	}

	private static List<Element> children(Element element) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Container content(Object bean) {
		return bean instanceof RootPaneContainer ? ((RootPaneContainer) bean).getContentPane() : (Container) bean;
	}

	/**
	 * Adds a child the way its parent takes it: menu bar, scroll pane view, tab or layout constraints.
	 */
	private static void add(Object parent, Component child, String constraints) {
		if (child instanceof JMenuBar && parent instanceof RootPaneContainer) {
			((RootPaneContainer) parent).getRootPane().setJMenuBar((JMenuBar) child);
		} else if (parent instanceof JScrollPane) {
			((JScrollPane) parent).setViewportView(child);
		} else if (parent instanceof JTabbedPane) {
			((JTabbedPane) parent).addTab(constraints, child);
		} else {
			Container container = content(parent);
			if (container.getLayout() instanceof GridBagLayout) {
				container.add(child, gridBag(constraints));
			} else if (constraints.length() > 0) {
				container.add(child, constraints);
			} else {
				container.add(child);
			}
		}
	}

	/**
	 * Parses "gridx, gridy[, gridwidth, gridheight[, weightx, weighty]]".
	 */
	private static GridBagConstraints gridBag(String constraints) {
		String[] v = constraints.split(",");
		double[] d = { 0, 0, 1, 1, 0, 0 };
		for (int i = 0; i < v.length && i < d.length; i++) {
			d[i] = Double.parseDouble(v[i].trim());
		}
		return new GridBagConstraints((int) d[0], (int) d[1], (int) d[2], (int) d[3], d[4], d[5],
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0);
	}

	/**
	 * Sets a property through its setter, converting the text to the setter's parameter type.
	 */
	private static void setProperty(Object bean, String name, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				Object arg = convert(m.getParameterTypes()[0], value);
				if (arg != null) {
					m.invoke(bean, arg);
					return;
				}
			}
		}
		throw new IllegalArgumentException("No property " + name + " on " + bean.getClass().getName());
	}

	private static Object convert(Class<?> type, String value) {
		String[] v = value.split(",");
		if (type == String.class) {
			return value;
		} else if (type == int.class) {
			return Integer.valueOf(value.trim());
		} else if (type == double.class) {
			return Double.valueOf(value.trim());
		} else if (type == boolean.class) {
			return Boolean.valueOf(value.trim());
		} else if (type == Dimension.class) {
			return new Dimension(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()));
		} else if (type == Color.class) {
			return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()));
		}
		return null;
	}

	/**
	 * Binds an event of the component to the target's handler method through a listener proxy.
	 * The attribute "method" limits the listener methods that call the handler (comma separated).
	 */
	private void bind(Object bean, Element event) throws Exception {
		final Class<?> listener = Class.forName(event.getAttribute("listener"));
		final String handler = event.getAttribute("handler");
		final List<String> methods = event.getAttribute("method").length() > 0
				? Arrays.asList(event.getAttribute("method").split("\\s*,\\s*")) : null;
		Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] { listener },
				(p, m, args) -> {
					if (m.getDeclaringClass() == Object.class) {
						if (m.getName().equals("equals")) {
							return p == args[0];
						}
						return m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : handler;
					}
					if (methods == null || methods.contains(m.getName())) {
						invoke(handler, args[0]);
					}
					return null;
				});
		bean.getClass().getMethod("add" + listener.getSimpleName(), listener).invoke(bean, proxy);
	}

	/**
	 * Calls the handler of the target, with the event where the handler declares a parameter.
	 */
	private void invoke(String handler, Object event) throws Throwable {
		Method noArg = null;
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(handler)) {
				Class<?>[] params = m.getParameterTypes();
				try {
					if (params.length == 1 && params[0].isInstance(event)) {
						m.invoke(target, event);
						return;
					} else if (params.length == 0) {
						noArg = m;
					}
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		if (noArg == null) {
			throw new IllegalStateException("No handler " + handler + " on " + target.getClass().getName());
		}
		try {
			noArg.invoke(target);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
