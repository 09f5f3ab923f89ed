/*
 * Opens Help Contents from the menu, checks that the help page loads in a dialog, then activates
 * its #messages link and checks that the pane scrolls to the anchor without any error dialog.
 */
package com.qualevex.xmlconversionutility;

import static com.qualevex.xmlconversionutility.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HelpTest {

	@AfterEach
	void close() throws Exception {
		disposeAll();
	}

	@Test
	void helpContentsShowsThePageAndFollowsItsLinks() throws Exception {
		XMLExtractUI ui = open();
		click(button(ui, JMenuItem.class, "Help Contents"));
		JEditorPane pane = inDialog(JEditorPane.class);
		// The page may still be loading when the dialog appears, so the test waits for text from
		// it.
		waitFor(() -> pane.getText().contains("Clear, About and Exit"));
		assertFalse(pane.getText().contains("The Help file is Missing...."));

		assertTrue(pane.getText().contains("href=\"#messages\""), "a link to the Messages section");
		URL link = new URL(pane.getPage(), "#messages");
		SwingUtilities.invokeLater(() -> pane.fireHyperlinkUpdate(
		    new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, link)));
		// A positive visible y means the pane has scrolled down to the anchor.
		waitFor(() -> pane.getVisibleRect().y > 0);
		for (Window w : Window.getWindows()) {
			assertFalse(w.isShowing() && !all(w, JOptionPane.class).isEmpty(), "error dialog shown");
		}
	}
}
