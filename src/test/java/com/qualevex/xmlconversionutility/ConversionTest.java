/*
 * Runs the XML-to-flat conversion with the FPDS example stylesheet, once through the window's
 * Convert button and otherwise by calling XMLToFlatUtility.process(xsl, input, output) directly,
 * comparing the pipe-separated output exactly. Each test writes into its own temporary directory
 * and disposes every window afterwards. Further cases cover a record cut by the chunk boundary, an
 * unknown root element, malformed input, a failing write and a stylesheet that does not compile.
 */
package com.qualevex.xmlconversionutility;

import static com.qualevex.xmlconversionutility.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversionTest {

	/**
	 * Relative path, so tests must run with the project root as working directory.
	 */
	static final String XSL = "examples/fpds-to-flat.xsl";

	@TempDir
	Path dir;

	@AfterEach
	void close() throws Exception {
		// inDialog and answer scan Window.getWindows, so a window left from one test could be
		// picked up by the next.
		disposeAll();
	}

	@Test
	void awardExampleThroughTheWindow() throws Exception {
		XMLExtractUI ui = open();
		Path out = dir.resolve("awards.txt");
		fill(ui, "examples/awards.xml", XSL, out.toString());
		JProgressBar bar = all(ui, JProgressBar.class).get(0);
		JButton convert = button(ui, JButton.class, "Convert XML File");
		// The tree lock holds off a worker thread's setEnabled, so only the click itself can lock the
		// controls before a second click arrives.
		assertFalse(edt(() -> {
			synchronized (ui.getTreeLock()) {
				convert.doClick();
				return convert.isEnabled();
			}
		}));
		// The conversion finishes on a worker thread, so the test polls the bar's text for up to
		// 30 seconds.
		waitFor(() -> "Conversion complete: output file created.".equals(bar.getString()));
		assertEquals("AGENCY_ID|PIID|MOD_NUMBER|TRANSACTION_NUMBER|SIGNED_DATE|OBLIGATED_AMOUNT|VENDOR_NAME\n"
		    + "4700|GS07T0001|0|0|2009-10-01 00:00:00|1250.00|EXAMPLE SUPPLY CO\n"
		    + "4700|GS07T0002|P00001|1|2009-11-15 00:00:00|-300.50|SAMPLE SERVICES LLC\n",
		    Files.readString(out));
		// The run also writes a log beside the output, named as the output plus .log.
		String log = Files.readString(dir.resolve("awards.txt.log"));
		assertTrue(log.contains("START DATE:: ") && log.contains("END DATE:: "), log);
	}

	@Test
	void idvExample() throws Exception {
		Path out = dir.resolve("idvs.txt");
		new XMLToFlatUtility(new JProgressBar()).process(XSL, "examples/idvs.xml", out.toString());
		assertEquals("AGENCY_ID|PIID|MOD_NUMBER|SIGNED_DATE|OBLIGATED_AMOUNT|VENDOR_NAME\n"
		    + "4700|GS10F0001|0|2009-10-05 00:00:00|0.00|DEMO OFFICE PRODUCTS INC\n"
		    + "4700|GS10F0002|A00002|2010-01-20 00:00:00|2500.00|TEST LOGISTICS CORP\n",
		    Files.readString(out));
	}

	@Test
	void recordsCutByTheChunkBoundaryGiveOneRowEach() throws Exception {
		StringBuilder xml = new StringBuilder(
		    "<?xml version=\"1.0\"?>\n<ns1:listOfAwards xmlns:ns1=\"http://www.fpdsng.com/FPDS\">\n");
		String filler = "x".repeat(997);
		int records = 0;
		// Each record is just over 1000 characters; stopping past BUFFERLENGTH + 2000 leaves
		// several records beyond the first chunk.
		while (xml.length() <= XMLToFlatUtility.BUFFERLENGTH + 2000) {
			xml.append("<ns1:award><ns1:awardID><ns1:awardContractID><ns1:PIID>").append(records++)
			    .append("</ns1:PIID></ns1:awardContractID></ns1:awardID><ns1:note>").append(filler)
			    .append("</ns1:note></ns1:award>\n");
		}
		xml.append("</ns1:listOfAwards>\n");
		int cut = XMLToFlatUtility.BUFFERLENGTH;
		// Precondition: at offset BUFFERLENGTH an award has been opened but not closed, so one
		// record straddles the cut.
		assertTrue(xml.lastIndexOf("<ns1:award>", cut) > xml.lastIndexOf("</ns1:award>", cut));
		Path in = Files.writeString(dir.resolve("big.xml"), xml);
		Path out = dir.resolve("big.txt");

		new XMLToFlatUtility(null).process(XSL, in.toString(), out.toString());
		List<String> lines = Files.readAllLines(out);
		assertEquals(records + 1, lines.size());
		for (int i = 0; i < records; i++) {
			assertEquals("|" + i + "|||||", lines.get(i + 1));
		}
	}

	@Test
	void aFileThatIsNeitherListIsNotProcessed() throws Exception {
		Path in = Files.writeString(dir.resolve("other.xml"), "<ns1:listOfThings><ns1:award/></ns1:listOfThings>");
		Path out = dir.resolve("other.txt");
		JProgressBar bar = new JProgressBar();
		new XMLToFlatUtility(bar).process(XSL, in.toString(), out.toString());
		assertEquals("Invalid file, File not processed.", bar.getString());
		assertEquals("", Files.readString(out));
	}

	@Test
	void aRecordThatDoesNotParseOrAFailedWriteFailsTheConversion() throws Exception {
		Path bad = Files.writeString(dir.resolve("bad.xml"),
		    "<ns1:listOfAwards xmlns:ns1=\"http://www.fpdsng.com/FPDS\"><ns1:award><ns1:PIID>1</ns1:award></ns1:listOfAwards>");
		assertThrows(RuntimeException.class,
		    () -> new XMLToFlatUtility(null).process(XSL, bad.toString(), dir.resolve("bad.txt").toString()));
		// Writes to /dev/full fail with no space left, so a failed write must also end in an
		// exception.
		Path full = Files.createSymbolicLink(dir.resolve("full.txt"), Path.of("/dev/full"));
		assertThrows(RuntimeException.class,
		    () -> new XMLToFlatUtility(null).process(XSL, "examples/awards.xml", full.toString()));
	}

	@Test
	void anXsltThatDoesNotCompileIsReportedAndTheControlsComeBack() throws Exception {
		XMLExtractUI ui = open();
		Path xsl = Files.writeString(dir.resolve("bad.xsl"), "<xsl:stylesheet>");
		fill(ui, "examples/awards.xml", xsl.toString(), dir.resolve("out.txt").toString());
		JButton convert = button(ui, JButton.class, "Convert XML File");
		click(convert);
		// The unclosed stylesheet cannot compile; the error arrives in a message dialog, which
		// answer dismisses with OK.
		assertTrue(answer("OK").startsWith("Error while processing file: "));
		waitFor(convert::isEnabled);
	}
}
