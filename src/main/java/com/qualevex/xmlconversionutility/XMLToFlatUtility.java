package com.qualevex.xmlconversionutility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JProgressBar;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/** This class reads data from xml file and converts to flat files
 */
public class XMLToFlatUtility
{

  private static final SimpleDateFormat formatter =
    new SimpleDateFormat("MM/dd/yyyy hh:mm:ss SSS");
  private static final TransformerFactory tFactory =
    TransformerFactory.newInstance();
  /**
   * Two-digit percent format, e.g. 7.3 gives "07" and 100 gives "100".
   */
  public static final NumberFormat nf = new DecimalFormat("00");
  /**
   * 5 Mi (5,242,880) characters per read; the progress bar counts these chunks.
   */
  public static final int BUFFERLENGTH = 1024 * 1024 * 5;

  public static final String AWARD_START_TAG = "<ns1:award";
  public static final String AWARD_END_TAG = "</ns1:award>";

  public static final String IDV_START_TAG = "<ns1:IDV";
  public static final String IDV_END_TAG = "</ns1:IDV>";

  /**
   * Each batch of records is wrapped in one of these roots so the transformer gets a well-formed
   * document with ns1 bound.
   */
  public static final String AWARD_LIST_START = "<?xml version=\"1.0\"?><ns1:listOfAwards xmlns:ns1=\"http://www.fpdsng.com/FPDS\">";
  public static final String AWARD_LIST_END = "</ns1:listOfAwards>";

  public static final String IDV_LIST_START = "<?xml version=\"1.0\"?><ns1:listOfIDVs xmlns:ns1=\"http://www.fpdsng.com/FPDS\">";
  public static final String IDV_LIST_END = "</ns1:listOfIDVs>";

  /**
   * Root names searched for in the first chunk to decide the file type.
   */
  public static final String AWARD = "ns1:listOfAwards";
  public static final String IDV = "ns1:listOfIDVs";

  private XMLUtilsSingleton xmlUtil = new XMLUtilsSingleton();

  private JProgressBar bar = null;

  public XMLToFlatUtility(JProgressBar bar) {
    this.bar = bar;
  }

  public static void main(String[] argv)
  {
    XMLToFlatUtility util = new XMLToFlatUtility(null);

    String dir = "D:\\XMLTEST\\Alex";
    util.process(dir + "\\testmy.xsl", "D:\\XMLTEST\\abc\\4700-AWARD.xml", dir + "\\4700-AWARD.sam.txt");
  }

  /**
   * This method is used to read xml data from file
   * @param xsltFilePath -xsl file path
   * @param xmlFilePath - xml file path
   * @param outputFilePath - output .txt file
   */
  public void process(String xsltFilePath, String xmlFilePath, String outputFilePath)
  {
    // Streams the XML in chunks, passing complete records through the XSLT so the whole file is
    // never held in memory. A missing header resource or an unreadable file ends in a
    // RuntimeException.
    StringBuffer inputString = new StringBuffer();
    StringBuffer tempStringBuffer = new StringBuffer();

    // reader to read file from
    Reader inStream = null;
    InputStream xslStream = null;

    // Output stream of CSV/Flatfile
    OutputStream out = null;

    String strDate = null;
    long fileSize = 0;
    long processedSize = 0;
    try
    {

      out =
          new BufferedOutputStream(new FileOutputStream(outputFilePath),
                                   1747626);

      xslStream = new BufferedInputStream(new FileInputStream(xsltFilePath));
      Transformer transformer =
          tFactory.newTransformer(new StreamSource(xslStream));

      xmlUtil.setLogFile(outputFilePath);

      xmlUtil.setLocalOutStream(out);
      xmlUtil.setTransformer(transformer);

      int offset = 0, readCount = 0;
      char[] buffer = new char[BUFFERLENGTH];

      strDate = formatter.format(new Date(System.currentTimeMillis()));
      System.out.println("START DATE:: " + strDate);
      // log the start date to file
      xmlUtil.log("START DATE:: " + strDate);
      long startTime = System.currentTimeMillis();

      File xmlFile = new File(xmlFilePath);

      fileSize = xmlFile.length();

      if (bar != null) {
        bar.setMinimum(0);
        // The maximum is the number of whole chunks; a 12 MiB file gives 2, and a file under 5 MiB
        // gives 0.
        bar.setMaximum((int) (fileSize / BUFFERLENGTH));

        bar.setValue(0);
        bar.setString("Processing...");
        bar.setStringPainted(true);
        bar.setIndeterminate(false);

      }

      String listStart = null;
      String listEnd = null;
      String startTag = null;
      String endTag = null;

      inStream = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile)),
                                    BUFFERLENGTH);
      // read may return fewer characters than requested, so readCount, not the buffer length, gives
      // the valid character count.
      readCount = inStream.read(buffer, offset, BUFFERLENGTH);
      String fileType = null;
      int startIndex = 0;
      int endIndex = 0;

      // An empty file returns -1, leaves fileType null and ends in the invalid-file branch.
      if (readCount != -1) {
        // The reader decodes with the platform default charset and keeps a character that is split
        // between two reads whole.
        inputString.append(new String(buffer, 0, readCount));
        if (inputString.indexOf(AWARD) != -1) {
          fileType = AWARD;
        }
        else if (inputString.indexOf(IDV) != -1) {
          fileType = IDV;
        }
      }

      // The file type and the first record's start tag must both appear in the first chunk. Text
      // before the first record is moved to tempStringBuffer, which is only written to the error
      // log.
      if (AWARD.equals(fileType)
          && inputString.indexOf(AWARD_START_TAG) != -1) {
        startIndex = 0;
        endIndex = inputString.indexOf(AWARD_START_TAG);
        tempStringBuffer.append(inputString.substring(startIndex, endIndex));
        inputString.delete(startIndex, endIndex);
        listStart = AWARD_LIST_START;
        listEnd = AWARD_LIST_END;
        startTag = AWARD_START_TAG;
        endTag = AWARD_END_TAG;
      }
      else if (IDV.equals(fileType) && inputString.indexOf(IDV_START_TAG) != -1) {
        startIndex = 0;
        endIndex = inputString.indexOf(IDV_START_TAG);
        tempStringBuffer.append(inputString.substring(startIndex, endIndex));
        inputString.delete(startIndex, endIndex);
        listStart = IDV_LIST_START;
        listEnd = IDV_LIST_END;
        startTag = IDV_START_TAG;
        endTag = IDV_END_TAG;
      }
      else { // Neither an Award list or IDV fileType.
        xmlUtil.log("Invalid file:: " + xmlFilePath);
        xmlUtil.log("File not processed.");
        if (bar != null) {
          bar.setString("Invalid file, File not processed.");
          bar.setStringPainted(true);
          bar.setIndeterminate(true);

        }
        // Returns without writing a header; finally still closes the streams.
        return;
      }

      int chunk = 1;
      writeHeader(fileType);
      while(true) {

        // The first chunk was already appended before the loop.
        if (chunk > 1) {
          inputString.append(new String(buffer, 0, readCount));
        }

        // Everything from the first start tag to the last end tag is sent as one batch. The
        // trailing partial record stays in inputString and is joined by the next chunk.
        if (inputString.indexOf(startTag) != -1
            && inputString.indexOf(endTag) != -1) {
          StringBuffer sbSend = new StringBuffer();

          sbSend.append(listStart);
          startIndex = inputString.indexOf(startTag);
          endIndex = inputString.lastIndexOf(endTag) + endTag.length();
          sbSend.append(inputString.substring(startIndex, endIndex));
          sbSend.append(listEnd);

          xmlUtil.transform(sbSend.toString());

          inputString.delete(0, inputString.lastIndexOf(endTag)+endTag.length());
        }
        processedSize = processedSize + readCount;
        if (bar != null) {
          bar.setValue((int) (processedSize / BUFFERLENGTH));
          // Characters are counted against the file's bytes; for single-byte text, 10,485,760 of
          // 20,971,520 gives 50.0, shown as "50% complete".
          double percent = (double) processedSize / fileSize * 100;
          bar.setString(nf.format(percent) + "% complete");
          bar.setStringPainted(true);
          bar.setIndeterminate(false);
        }
        chunk++;
        // The loop ends only at end of stream; text after the last end tag is never transformed.
        if ( (readCount = inStream.read(buffer, offset, BUFFERLENGTH)) == -1) {
          break;
        }
      }
      long endTime = System.currentTimeMillis();

      strDate = formatter.format(new Date(System.currentTimeMillis()));
      System.out.println("END DATE:: " + strDate);
      xmlUtil.log("END DATE:: " + strDate);

      // log the time taken to the file
      System.out.println("PROCESSING TIME:: " + (endTime - startTime) / 1000 +
                         " SECONDS");
      xmlUtil.log("PROCESSING TIME:: " + (endTime - startTime) / 1000 +
                  " SECONDS");

      if (bar != null) {
        bar.setString("Conversion complete: output file created.");
        bar.setStringPainted(true);

      }
    }
    catch (Exception e)
    {
      // log the buffered input that was being processed
      xmlUtil.log("inputString:: " + inputString + "\n" );
      xmlUtil.log("tempStringBuffer:: " + tempStringBuffer + "\n" );

      // log the exception cause
      xmlUtil.log(e);
      // Logs the buffered text at the time of failure, then rethrows with only the message.
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    catch (Throwable t)
    {
      // log the buffered input that was being processed
      xmlUtil.log("inputString:: " + inputString + "\n" );
      xmlUtil.log("tempStringBuffer:: " + tempStringBuffer + "\n" );

      // log the throwable cause
      xmlUtil.log(t);
      // Also covers errors such as running out of memory on a very large record.
      t.printStackTrace();
      throw new RuntimeException(t.getMessage());
    }
    finally {
      try {
        if (inStream != null) {
          inStream.close();
        }
        if (xslStream != null) {
          xslStream.close();
        }
        // Closing the buffered output stream flushes its remaining bytes.
        if ( out != null ) {
      out.close();
    }
      }
      catch (IOException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   *  This method is used to write the header row depends on file type
   * @param fileType - ns1:listOfAwards or ns1:listOfIDVs
   * @throws Exception
   */
  private void writeHeader(String fileType) throws Exception {

    // Reads from the "header" resource bundle; a missing bundle or key throws. Any type other than
    // the award list gets the IDV header. This runs before the first record is transformed.
    ResourceBundle headerResources =
        ResourceBundle.getBundle("header");
    if (AWARD.equals(fileType)) {
      xmlUtil.appendOutputFile(headerResources.getString("award_header"));
    }
    else {
      xmlUtil.appendOutputFile(headerResources.getString("idv_header"));
    }
  }

}
