package com.qualevex.xmlconversionutility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: drives the window through its own component tree on the event thread, as a user's
 * clicks would.
 */
final class Gui {

	private Gui() {
	}

	static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static XMLExtractUI open() throws Exception {
		return edt(XMLExtractUI::new);
	}

	/** All components of a type under root, menu items included, in tree order. */
	static <T> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
		    : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			collect(child, type, found);
		}
	}

	/** The first button or menu item of the given type with this text. */
	static <T extends AbstractButton> T button(Component root, Class<T> type, String text) {
		for (T b : all(root, type)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	/** Clicks later, so that a modal dialog it opens does not block the test. */
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	static void fill(XMLExtractUI ui, String... texts) throws Exception {
		edt(() -> {
			List<JTextField> fields = all(ui, JTextField.class);
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
			}
			return null;
		});
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Waits for a showing dialog that holds a component of the given type, and returns it. */
	static <T> T inDialog(Class<T> type) throws InterruptedException {
		List<T> found = new ArrayList<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				List<T> inside = w instanceof JDialog && w.isShowing() ? all(w, type) : List.of();
				if (!inside.isEmpty()) {
					found.add(inside.get(0));
					return true;
				}
			}
			return false;
		});
		return found.get(0);
	}

	/** Waits for a message or confirm dialog, answers it with the button so named, returns its text. */
	static String answer(String buttonText) throws Exception {
		JOptionPane pane = inDialog(JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		edt(() -> {
			button(pane, AbstractButton.class, buttonText).doClick();
			return null;
		});
		return message;
	}

	static void disposeAll() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}
}
