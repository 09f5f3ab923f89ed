package com.qualevex.xmlconversionutility;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XMLUtilsSingleton {

	private Transformer transformer = null;
	private OutputStream localOutStream = null;
	
	private PrintWriter logger = null;
	private String logFile = ".\\translator.log";

	/**
	 * Logs a String to the logging file, falling back to Standard Out
	 * when the file cannot be opened
	 * @param message
	 */
	public void log(String message) {
		// The file is reopened and closed on every call, so each entry is on disk before this
		// method returns.
		openLogFile();
		if(logger != null){
			logger.println(message);
		} else {
			System.out.println(message);
		}
		closeLogFile();
	};

	/**
	 * Logs a Throwable class to the logging file, falling back to Standard Out
	 * when the file cannot be opened
	 * @param t
	 */
	public void log(Throwable t) {
		openLogFile();
		if(logger != null){
			t.printStackTrace(logger);
		} else {
			t.printStackTrace(System.out);
		}
		closeLogFile();
	}

	/**
	 * Logs a message along with a throwable to the logging file, falling back
	 * to standard out when the file cannot be opened
	 * @param message
	 * @param t
	 */
	public void log(String message, Throwable t) {
		// The message and the trace are written through two separate open and close cycles.
		log(message);
		log(t);
	}

	/**
	 * set the log file (without an extension) to log information to.
	 * @param strFile
	 */
	public void setLogFile(String strFile) {
		// A null name keeps the current file; otherwise ".log" is added, so "run" becomes
		// "run.log".
		if(strFile != null)
			logFile = strFile + ".log";
	}

	private void openLogFile() {
		try {
			// Append mode keeps earlier runs' entries, and autoflush pushes each println straight
			// to the file.
			logger = new PrintWriter(new BufferedWriter(new FileWriter(
					logFile, true)), true);

		} catch (Exception e) {
			e.printStackTrace();
			// null sends the entry to the console, which closeLogFile must not close.
			logger = null;
		}
	}

	private void closeLogFile() {
		if (logger != null)
			logger.close();
	}
	
	/**
	 * Uses the configured transformer to transform the XML that has been passed
	 * to the method and appends the result to the output stream.
	 * @param XMLStr
	 */
	public void transform(String XMLStr) throws TransformerException{
		
		StringReader rd = new StringReader(XMLStr);
		StringWriter sw = new StringWriter();
		StreamSource readSource = new StreamSource(rd);
		StreamResult writeResult = new StreamResult(sw);
		
		// Requires setTransformer and setLocalOutStream to have been called first.
		try {
			transformer.transform(readSource,writeResult);
			appendOutputFile(sw.toString());
		} catch (TransformerException e) {
			// A failed transformation is logged with its input and rethrown, so the conversion
			// fails instead of leaving those records out.
			log(XMLStr+"\n");
			log(e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				rd.close();
				sw.close();
			} catch (IOException e) {
				e.printStackTrace();
				log(e);
			}
		}
	}
	
	/**
	 * Appends the transformed outcome to the output stream
	 * @param toWrite
	 */
	public void appendOutputFile(String toWrite){
		
			try {
				// The bytes use the platform default charset and are flushed per call; a write
				// failure is printed and rethrown, so the conversion fails.
				localOutStream.write(toWrite.getBytes());
				localOutStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				throw new UncheckedIOException(e);
			}
		
	}

	/**
	 * @return the transformer
	 */
	public Transformer getTransformer() {
		return transformer;
	}

	/**
	 * @param transformer the transformer to set
	 */
	public void setTransformer(Transformer transformer) {
		this.transformer = transformer;
	}

	/**
	 * @return the localOutStream
	 */
	public OutputStream getLocalOutStream() {
		return localOutStream;
	}

	/**
	 * @param localOutStream the localOutStream to set
	 */
	public void setLocalOutStream(OutputStream localOutStream) {
		this.localOutStream = localOutStream;
	}
}
