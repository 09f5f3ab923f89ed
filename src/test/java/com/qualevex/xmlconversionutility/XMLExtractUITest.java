/*
 * Checks the window's controls as a user would drive them through Gui: placeholders at start, file
 * choosers filling fields, Clear from button and menu, the order of input and output checks before
 * converting, and the About and Exit dialogs. Every test opens its own window and disposes all
 * windows afterwards.
 */
package com.qualevex.xmlconversionutility;

import static com.qualevex.xmlconversionutility.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLExtractUITest {

	/**
	 * In tree order of the three text fields: XML input, XSLT, output.
	 */
	static final String[] PLACEHOLDERS = { "Select the XML file", "Select the XSLT file",
	    "Enter or select an output file" };

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		disposeAll();
	}

	static String[] texts(XMLExtractUI ui) throws Exception {
		return edt(() -> all(ui, JTextField.class).stream().map(JTextField::getText)
		    .toArray(String[]::new));
	}

	/** Opens the chooser from a button or menu item, selects the file, then approves or cancels. */
	static void choose(AbstractButton opener, File file, boolean approve) throws Exception {
		click(opener);
		JFileChooser chooser = inDialog(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			if (approve) {
				chooser.approveSelection();
			}
			else {
				chooser.cancelSelection();
			}
			return null;
		});
		// Waits until the chooser closes so the caller reads the field only after the chooser's
		// result is applied.
		waitFor(() -> !chooser.isShowing());
	}

	@Test
	void startShowsThePlaceholders() throws Exception {
		XMLExtractUI ui = open();
		assertTrue(edt(ui::isShowing));
		assertArrayEquals(PLACEHOLDERS, texts(ui));
	}

	@Test
	void chooserFillsTheFieldOnApproveAndLeavesItOnCancel() throws Exception {
		XMLExtractUI ui = open();
		File xml = new File("examples/awards.xml");
		choose(button(ui, JButton.class, "Select"), xml, true);
		assertEquals(xml.getAbsolutePath(), texts(ui)[0]);
		// Cancel must leave the XSLT field at its placeholder even though a file was selected.
		choose(button(ui, JMenuItem.class, "Input XSLT File"), xml, false);
		assertEquals(PLACEHOLDERS[1], texts(ui)[1]);
	}

	@Test
	void clearButtonAndMenuPutBackThePlaceholders() throws Exception {
		XMLExtractUI ui = open();
		JProgressBar bar = all(ui, JProgressBar.class).get(0);
		for (AbstractButton clear : List.of(button(ui, JButton.class, "Clear"),
		    button(ui, JMenuItem.class, "Clear"))) {
			fill(ui, "a.xml", "b.xsl", "c.txt");
			edt(() -> {
				// Progress is set on the event thread just before the click, so Clear must reset
				// the value to 0 and the text to empty.
				bar.setValue(50);
				bar.setString("50% complete");
				clear.doClick();
				return null;
			});
			assertArrayEquals(PLACEHOLDERS, texts(ui));
			assertEquals(0, bar.getValue());
			assertEquals("", bar.getString());
		}
	}

	@Test
	void convertChecksTheInputsThenTheOutput() throws Exception {
		XMLExtractUI ui = open();
		JButton convert = button(ui, JButton.class, "Convert XML File");
		// fill sets only as many fields as given, so the output keeps its placeholder; a blank XML
		// path fails the input check first.
		fill(ui, " ", "examples/fpds-to-flat.xsl");
		click(convert);
		assertEquals("Please select or enter valid input files.", answer("OK"));

		// With the inputs now valid, the placeholder output path fails next.
		fill(ui, "examples/awards.xml");
		click(convert);
		assertEquals("Please select or enter valid output file.", answer("OK"));

		Path out = Files.writeString(dir.resolve("out.txt"), "keep");
		fill(ui, "examples/awards.xml", "examples/fpds-to-flat.xsl", out.toString());
		click(convert);
		assertEquals("Output file exists do you want to replace?", answer("No"));
		// Gives a conversion that wrongly started after No time to touch the file or the bar.
		Thread.sleep(300);
		assertEquals("keep", Files.readString(out));
		assertEquals("", all(ui, JProgressBar.class).get(0).getString());
	}

	@Test
	void aboutShowsTheVersionAndExitAnsweredNoKeepsTheWindow() throws Exception {
		XMLExtractUI ui = open();
		click(button(ui, JMenuItem.class, "About.."));
		assertTrue(answer("OK").contains("Version 1.0"));

		// Exit asks for confirmation; answering No must leave the window showing.
		click(button(ui, JButton.class, "Exit"));
		assertEquals("Are you sure you want to exit?", answer("No"));
		assertTrue(edt(ui::isShowing));
	}
}
