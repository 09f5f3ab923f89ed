/*
 * Builds the window where the user picks an XML input, an XSLT stylesheet and an output path, then
 * runs the conversion with XMLToFlatUtility on a background thread. The three text fields are
 * filled from file choosers, which open from the Select/Save buttons (routed by action command
 * through actionPerformed) or from the File menu. transformFile checks the fields and then starts
 * ProcessThread. ProcessThread disables every control in componentList, shares the progress bar
 * with the converter, and re-enables the controls on the event thread. Every close path goes
 * through a confirmation dialog.
 */
package com.qualevex.xmlconversionutility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class XMLExtractUI extends JFrame implements ActionListener, HyperlinkListener {

	/**
	 * Assigned by createPanel when its label matches. The menu items, clearInput and the worker
	 * thread read it, so the panels must be built before any of those run.
	 */
	private JTextField inputXMLText = null;

	private JTextField inputXSLText = null;

	/**
	 * Assigned by createPanel's last branch, so any panel whose label matches neither input label
	 * becomes the output field.
	 */
	private JTextField flatFileText = null;

	/**
	 * Created in createProgressPanel and handed to XMLToFlatUtility, which changes its maximum to
	 * the file's chunk count.
	 */
	private JProgressBar bar = null;

	/**
	 * Replaced each time help opens; hyperlinkUpdate loads links into whichever pane was created
	 * last.
	 */
	private JEditorPane htmlPane = null;

	/**
	 * Created on first use and then reused, so later dialogs keep the directory last browsed
	 * instead of going back to the working directory.
	 */
	private JFileChooser chooser = null;

	/**
	 * Holds the controls that are toggled during a conversion. The Exit button, the Exit item and
	 * the Help items are never added, so they stay usable while a file converts.
	 */
	List componentList = new ArrayList();

	/**
	 * Only an approved selection writes the field; cancelling leaves its text as it was.
	 */
	private void invokefileChoose(JTextField textField) {
		if (chooser == null) {
			chooser = new JFileChooser(new File("."));
		}
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int returnVal = chooser.showDialog(this, "Select");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			textField.setText(f.getAbsolutePath());
		}
	}

	/**
	 * Restores the same prompt strings createPanel sets. validOutputFiles rejects the output
	 * prompt by name; the input prompts fail the file checks unless a file with that name exists.
	 */
	private void clearInput() {
		if (inputXMLText != null) {
			inputXMLText.setText("Select the XML file");
		}
		if (inputXSLText != null) {
			inputXSLText.setText("Select the XSLT file");
		}
		if (flatFileText != null) {
			flatFileText.setText("Enter or select an output file");
		}
		// bar is built in the constructor before any Clear control can fire, so it is never null
		// here.
		bar.setValue(0);
		bar.setString("");
	}

	// Constructor
	public XMLExtractUI() {
		super("XML Conversion Utility");

		// Built before the panels exist; its listeners read the text fields only when clicked, so
		// the order is harmless.
		JMenuBar menuBar = createMenuBar();

		JPanel mainPanel = new JPanel();

		JPanel xmlTransform = new JPanel();
		setTranformPanel(xmlTransform);

		mainPanel.setLayout(new BorderLayout());

		mainPanel.add(xmlTransform, BorderLayout.CENTER);

		JPanel gce = createGCEPanel();

		getContentPane().add(menuBar, BorderLayout.NORTH);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		getContentPane().add(gce, BorderLayout.SOUTH);

		// pack needs every panel added first so the frame gets its preferred size.
		this.pack();
		this.setVisible(true);
		this.setResizable(false);
		// The default close action is disabled so that the window listener's confirmation decides
		// whether the program exits.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				closeSystem();
			}
		});

		// Centres the frame on screen, e.g. a 1920-pixel-wide screen and a 400-pixel frame give x
		// = (1920 - 400) / 2 = 760.
		setLocation((int) ((Toolkit.getDefaultToolkit().getScreenSize()
		    .getWidth() - getWidth()) / 2),
		    (int) ((Toolkit.getDefaultToolkit().getScreenSize().getHeight() - getHeight()) / 2));
	}

	private JPanel createGCEPanel() {
		JPanel lblPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JLabel gceLbl = new JLabel("\u00a9Acme");
		lblPanel.add(gceLbl);
		return lblPanel;

	}

	/**
	 * The bar starts at 0 to 100, but XMLToFlatUtility resets the maximum to fileSize /
	 * BUFFERLENGTH before updating it.
	 */
	private JPanel createProgressPanel() {
		JPanel progressPanel = new JPanel();
		progressPanel.setPreferredSize(new Dimension(325, 40));
		bar = new JProgressBar();
		bar.setMinimum(0);
		bar.setMaximum(100);
		bar.setValue(0);
		bar.setFont(new Font("SansSerif", Font.BOLD, 14));
		bar.setPreferredSize(new Dimension(310, 25));
		progressPanel.add(bar);
		return progressPanel;
	}

	private JPanel createButtonPanel() {
		JPanel containerPanel = new JPanel();

		JButton transButoon = new JButton("Convert XML File");
		// Registered so it is disabled during a run, which stops a second ProcessThread from
		// starting on the same files.
		componentList.add(transButoon);
		transButoon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				transformFile();
			}
		});

		containerPanel.add(transButoon);

		JButton clear = new JButton("Clear");
		componentList.add(clear);
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearInput();
			}
		});
		containerPanel.add(clear);

		// Not added to componentList, so exiting stays possible while a conversion runs.
		JButton exitButton = new JButton("Exit");
		exitButton.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		exitButton.setActionCommand("Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeSystem();
			}
		});
		containerPanel.add(exitButton);
		return containerPanel;
	}

	private void setTranformPanel(JPanel transform) {

		transform.setLayout(new BorderLayout(0, 0));

		JPanel p = new JPanel();
		// Stacks the three file rows with 20-pixel gaps; the buttons sit above the progress bar
		// below them.
		p.setLayout(new BorderLayout(0, 20));

		p.add(createPanel("Input XML File", "Select the XML file", "Select"),
		    BorderLayout.NORTH);
		p.add(createPanel("Input XSLT File", "Select the XSLT file", "Select"),
		    BorderLayout.CENTER);
		p.add(createPanel("Output File",
		    "Enter or select an output file", "Save"), BorderLayout.SOUTH);

		JPanel b = new JPanel();
		b.setLayout(new BorderLayout(0, 5));
		b.add(createButtonPanel(), BorderLayout.NORTH);
		b.add(createProgressPanel(), BorderLayout.SOUTH);

		transform.add(p, BorderLayout.NORTH);
		transform.add(b, BorderLayout.SOUTH);
	}

	/**
	 * labelText both captions the row and decides which field the new text field becomes and which
	 * action command its button sends.
	 */
	private JPanel createPanel(String labelText, String textFieldText,
	    String buttonText) {
		JPanel containerPanel = new JPanel();
		containerPanel.setLayout(new BorderLayout(0, 0));

		JLabel textLabel = new JLabel(
		    "           " + labelText);
		textLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		textLabel.setHorizontalAlignment(SwingConstants.LEADING);
		containerPanel.add(textLabel, BorderLayout.NORTH);

		JPanel selectPanel = new JPanel();

		JTextField textField = new JTextField(textFieldText);
		componentList.add(textField);
		JButton button = new JButton(buttonText);
		componentList.add(button);
		// The match ignores case, so "Input XML File" from setTranformPanel selects this branch.
		if (labelText.equalsIgnoreCase("Input XML file")) {
			inputXMLText = textField;
			button.setActionCommand("XML");
		}
		else if (labelText.equalsIgnoreCase("Input XSLT file")) {
			inputXSLText = textField;
			button.setActionCommand("XSL");
		}
		else {
			flatFileText = textField;
			button.setActionCommand("FLAT");
		}
		textField.setPreferredSize(new Dimension(250, 22));
		button.setPreferredSize(new Dimension(70, 22));
		selectPanel.add(textField);
		// The button is routed through this class's actionPerformed by the command set above.
		button.addActionListener(this);
		selectPanel.add(button);
		containerPanel.add(selectPanel, BorderLayout.SOUTH);
		return containerPanel;
	}

	private JMenuBar createMenuBar() {
		JMenuBar menubar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		fileMenu.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		fileMenu.setMnemonic(KeyEvent.VK_F);
		menubar.add(fileMenu);

		JMenuItem item = new JMenuItem("Input XML File");
		componentList.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invokefileChoose(inputXMLText);
			}
		});
		fileMenu.add(item);

		item = new JMenuItem("Input XSLT File");
		componentList.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invokefileChoose(inputXSLText);
			}
		});
		fileMenu.add(item);

		item = new JMenuItem("Output File");
		componentList.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invokefileChoose(flatFileText);
			}
		});
		fileMenu.add(item);

		fileMenu.addSeparator();
		item = new JMenuItem("Exit");
		item.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeSystem();
			}
		});
		fileMenu.add(item);

		JMenu action = new JMenu("Actions");
		action.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		action.setMnemonic(KeyEvent.VK_A);
		menubar.add(action);

		item = new JMenuItem("Convert XML File");
		componentList.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				transformFile();
			}
		});
		action.add(item);
		item = new JMenuItem("Clear");
		componentList.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearInput();
			}
		});
		action.add(item);

		// Help items are not in componentList, so help stays open to the user during a conversion.
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		helpMenu.setMnemonic(KeyEvent.VK_H);
		menubar.add(helpMenu);

		item = new JMenuItem("Help Contents");
		item.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openHelpContents();
			}
		});
		helpMenu.add(item);

		item = new JMenuItem("About..");
		item.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openAboutBox();
			}
		});
		helpMenu.add(item);

		return menubar;
	}

	private void openAboutBox() {
		String message = " XML Conversion Utility \n \u00a9Acme \n Version 1.0 ";
		JOptionPane pane = new JOptionPane(message);
		JDialog j = pane.createDialog(this, "XML Conversion Utility");
		// The dialog gets a fixed 160 by 160 size instead of its packed size.
		j.setSize(160, 160);
		j.setLocationRelativeTo(this);
		j.setVisible(true);
	}

	private void openHelpContents() {
		JDialog helpDialog = new JDialog(this);
		helpDialog.setTitle("XML Conversion Utility Help");
		helpDialog.setResizable(false);

		try {
			// Loaded from the classpath. If loading fails, for example because the resource is
			// missing, the catch shows a plain-text notice instead.
			URL helpURL = XMLExtractUI.class.getResource("/help/index.html");

			htmlPane = new JEditorPane();
			htmlPane.setContentType("text/html");
			htmlPane.setPage(helpURL);
		}
		catch (Exception e) {
			htmlPane = new JEditorPane();
			htmlPane.setText("The Help file is Missing....");
		}
		htmlPane.setEditable(false);

		htmlPane.addHyperlinkListener(this);

		JScrollPane scrollPane = new JScrollPane(htmlPane);
		helpDialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
		helpDialog.setSize(400, 400);
		// Places the dialog just right of the main frame and centres it vertically, e.g. screen
		// height 1080 and dialog height 400 give y = 340.
		helpDialog.setLocation(getX() + getWidth(),
		    (Toolkit.getDefaultToolkit().getScreenSize().height - helpDialog
		        .getHeight()) / 2);
		helpDialog.setVisible(true);
	}

	private void closeSystem() {
		int option = JOptionPane.showConfirmDialog(this,
		    "Are you sure you want to exit?", "Confirm Exit",
		    JOptionPane.YES_NO_OPTION);
		// Only Yes exits; No or dismissing the dialog returns to the application.
		if (option == JOptionPane.YES_OPTION) {
			System.exit(0);
		}
	}

	/**
	 * Handles only the three chooser buttons' commands; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equalsIgnoreCase("XML")) {
			invokefileChoose(inputXMLText);
		}
		else if (e.getActionCommand().equalsIgnoreCase("XSL")) {
			invokefileChoose(inputXSLText);
		}
		else if (e.getActionCommand().equalsIgnoreCase("FLAT")) {
			invokefileChoose(flatFileText);
		}
	}

	private void transformFile() {
		bar.setValue(0);
		bar.setString("");
		// Both input checks must pass before the output is checked. validOutputFiles shows its own
		// messages, so a failure there returns without another dialog.
		if (validateData() && validInputFiles()) {
			if (!validOutputFiles()) {
				return;
			}
			// The ProcessThread constructor starts the thread itself, so no reference needs to be
			// kept.
			new ProcessThread(this);

		}
		else {
			JOptionPane.showMessageDialog(this,
			    "Please select or enter valid input files.");
		}
	}

	/**
	 * True only when neither input field is blank after trimming.
	 */
	private boolean validateData() {

		boolean validData = true;
		if (validateForEmptyData(inputXMLText)
		    && validateForEmptyData(inputXSLText)) {
			validData = true;
		}
		else {
			validData = false;
		}
		return validData;
	}

	private boolean validInputFiles() {

		boolean validFiles = true;

		File xmlFile = new File(inputXMLText.getText());
		File xslFile = new File(inputXSLText.getText());

		// Both paths must be readable regular files, so a directory or a nonexistent path fails.
		if (!xmlFile.canRead() || !xmlFile.isFile() || !xslFile.canRead()
		    || !xslFile.isFile()) {
			validFiles = false;
		}
		else {
			validFiles = true;
		}

		return validFiles;
	}

	private boolean validOutputFiles() {
		boolean validFiles = true;
		String strFlatFile = flatFileText.getText().trim();
		// The blank value and the untouched prompt both count as no output chosen.
		if (strFlatFile.equals("")
		    || strFlatFile.equals("Enter or select an output file")) {
			JOptionPane.showMessageDialog(this,
			    "Please select or enter valid output file.");
			validFiles = false;
		}

		File flatFile = new File(strFlatFile);
		File parentDir = flatFile.getParentFile();

		if (validFiles && parentDir != null && !parentDir.exists()) {
			// Missing parent directories are created here, before any conversion runs; if creation
			// fails, the check fails.
			validFiles = parentDir.mkdirs();
		}

		// An existing output needs the user's consent to be replaced; answering No cancels the
		// conversion.
		if (flatFile.exists()) {
			// Prompt user to overwrite, or cancel.
			int option = JOptionPane.showConfirmDialog(this,
			    "Output file exists do you want to replace?", "File Exists",
			    JOptionPane.YES_NO_OPTION);

			if (option == JOptionPane.YES_OPTION) {
				// A read-only file or a directory at the output path is refused only after the
				// user agrees to replace it.
				if (validFiles && (!flatFile.canWrite() || flatFile.isDirectory())) {
					JOptionPane.showMessageDialog(this,
					    "Output file does not have write permission.");
					validFiles = false;
				}
			}
			else {
				validFiles = false;
			}
		}
		return validFiles;
	}

	/**
	 * A null field counts as filled; null text or whitespace-only text such as "  " returns false.
	 */
	private boolean validateForEmptyData(JTextField textField) {
		boolean valid = true;
		if (textField != null) {
			if (textField.getText() != null) {
				if (textField.getText().trim().equals("")) {
					valid = false;
				}
			}
			else {
				valid = false;
			}
		}
		return valid;
	}

	public void hyperlinkUpdate(HyperlinkEvent event) {
		// Only clicks navigate; hover enter and exit events are ignored.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {

				htmlPane.setPage(event.getURL());
			}
			catch (IOException ioe) {
				warnUser("Can't follow link to " + event.getURL().toExternalForm()
				    + ": " + ioe);
			}
		}
	}

	private void warnUser(String message) {
		JOptionPane.showMessageDialog(this, message, "Error",
		    JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Disables every registered control so that the fields cannot change while the worker reads
	 * them.
	 */
	public void disableComponets() {
		for (int i = 0; i < componentList.size(); i++) {

			Component c = (Component) componentList.get(i);
			c.setEnabled(false);

		}
	}

	public void enableComponets() {
		for (int i = 0; i < componentList.size(); i++) {
			Component c = (Component) componentList.get(i);
			c.setEnabled(true);
		}
	}

	public static void main(String[] args) {

		// The constructor shows and positions the window itself.
		new XMLExtractUI();
	}

	/**
	 * Runs one conversion. The UI is locked on the event thread before the thread starts, and
	 * unlocked there from finally, so a failed conversion still restores the cursor and the controls.
	 */
	class ProcessThread extends Thread {

		XMLExtractUI ui = null;
		Cursor oldCurr = null;

		public ProcessThread(XMLExtractUI extractUI) {
			ui = extractUI;
			// The old cursor is saved before the wait cursor is set, so finally can restore it.
			oldCurr = ui.getCursor();
			ui.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			ui.disableComponets();
			start();
		}

		public void run() {
			try {

				// Runs off the event thread and reads the enclosing frame's text fields and
				// progress bar directly.
				XMLToFlatUtility util = new XMLToFlatUtility(bar);

				// process takes the stylesheet path first, then the XML path and then the output
				// path.
				util.process(inputXSLText.getText(), inputXMLText
				    .getText(), flatFileText.getText());

			}
			catch (Exception e) {
				e.printStackTrace();
				final String message = "Error while processing file: " + e.getMessage();
				// process rethrows failures as a RuntimeException carrying the message, which is
				// shown in a dialog queued on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						warnUser(message);
					}
				});
			}
			finally {

				// Queued after any error dialog, so the controls come back whether or not the
				// conversion succeeded.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ui.setCursor(oldCurr);
						ui.enableComponets();
					}
				});
			}
		}

	}
}
