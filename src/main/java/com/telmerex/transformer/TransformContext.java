package com.telmerex.transformer;

import com.telmerex.util.StringUtils;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provides a mechanism for encapsulating transformed tag values, thus allowing
 * the calling transformation mechanism to select tags that need to be
 * transformed later than when they are delivered to a Transformer.
 * </p>
 * 
 */
public class TransformContext {

  private static Logger log = LoggerFactory.getLogger(TransformContext.class);
  
  /** Whether a header has been set */
  public boolean hasHeader = false;
  
  /** Whether a footer has been set */
  public boolean hasFooter = false;
  
  /** The header itself */
  private StringBuffer header = new StringBuffer();
  
  /** The footer itself */
  private StringBuffer footer = new StringBuffer();
  
  /** the contents of the first line of the item */
  private StringBuffer firstLine = new StringBuffer();
    
  /** the header objects that must be printed */
  private HashSet headerObjects = new HashSet();

  /** the footer objects that must be printed */
  private HashSet footerObjects = new HashSet();
  
  /** The current item's URI */
  private String itemURI = "";
  
  /** Whether this item is tracked or not */
  private boolean isTracked = false;
  
  /**
   * Returns the first line from the item being transformed
   * 
   * @return the first line as a StringBuffer
   */
  public StringBuffer getFirstLine() {
    return firstLine;
  }

  /**
   * Appends to the first line from the item being transformed
   * 
   * @param firstLine
   *          the first line as a String
   */
  public void setFirstLine(String firstLine) {
    // This appends rather than replaces, so repeated calls concatenate.
    this.firstLine.append(firstLine);
  }

  /**
   * Adds an object to the header node output
   * 
   * @param objectName the object name, for example "ComponentPresentation"
   * @param tcmURI the URI of the tag
   */
  public void addHeaderObject(String objectName, String tcmURI){
    String key = generateKey(objectName, tcmURI);
    log.debug("Adding object " + key + " to the header objects.");
    // The set keeps one entry per name and URI pair, so adding a pair again has no effect.
    headerObjects.add(key);
  }
  
  /**
   * Adds an object to the footer node output
   * 
   * @param objectName the object name, for example "ComponentPresentation"
   * @param tcmURI the URI of the tag
   */
  public void addFooterObject(String objectName, String tcmURI){
    String key = generateKey(objectName, tcmURI);
    log.debug("Adding object " + key + " to the footer objects.");
    footerObjects.add(key);
  }
  

  /**
   * Identifies whether this object is already in the header
   * 
   * @param objectName the object name
   * @param tcmURI the URI of the tag
   * @return true if the object is already in the output Header
   */
  public boolean headerObjectExists(String objectName, String tcmURI) {
    String key = generateKey(objectName, tcmURI);
    return headerObjects.contains(key);
  }
  
  /**
   * Identifies whether this object is already in the footer
   * 
   * @param objectName the object name
   * @param tcmURI the URI of the tag
   * @return true if the object is already in the output Footer
   */
  public boolean footerObjectExists(String objectName, String tcmURI) {
    String key = generateKey(objectName, tcmURI);
    return footerObjects.contains(key);
  }

  /**
   * @param line the line to append to the header
   */
  public void setHeader(String line) {
    // Each call appends a line plus a newline, so a header that has been set always ends with a
    // newline.
    hasHeader = true;
    header.append(line);
    header.append(StringUtils.NEWLINE_CHARACTER);
  }

  /**
   * @return the header
   */
  public StringBuffer getHeader() {
    // This is the live buffer. Appending through it does not set hasHeader, so
    // getTransformedHeader would still return an empty buffer.
    return header;
  }
  
  /**
   * Get the header in the Transformer's target format as a StringBuffer
   * 
   * @param transformer
   *          The Transformer whose target format you wish to get the header in
   * @return the header as a StringBuffer
   */
  public StringBuffer getTransformedHeader(Transformer transformer) {
    StringBuffer result = new StringBuffer();
    // Without setHeader the transformer is never called and an empty buffer comes back.
    if (this.hasHeader) {
      result = transformer.transformHeader(header);
    }
    return result;
  }

  /**
   * Get the footer in the Transformer's target format as a StringBuffer
   * 
   * @param transformer
   *          The Transformer whose target format you wish to get the footer in
   * @return the footer as a StringBuffer
   */
  public StringBuffer getTransformedFooter(Transformer transformer) {
    StringBuffer result = new StringBuffer();
    // As with the header, the transformer is called only after setFooter.
    if (this.hasFooter) {
      result = transformer.transformFooter(footer);
    }
    return result;
  }
  
  /**
   * @param line
   *          the line to append to the footer
   */
  public void setFooter(String line) {
    hasFooter = true;
    // Each call appends a line plus a newline, so a footer that has been set always ends with a
    // newline.
    footer.append(line);
    footer.append(StringUtils.NEWLINE_CHARACTER);
  }

  /**
   * @return the footer
   */
  public StringBuffer getFooter() {
    // Live buffer; appending through it does not set hasFooter.
    return footer;
  }

  /**
   * @return the isTracked
   */
  public boolean isTracked() {
    return isTracked;
  }

  /**
   * @param isTracked the isTracked to set
   */
  public void setTracked(boolean isTracked) {
    this.isTracked = isTracked;
  }

  /**
   * @return the itemURI
   */
  public String getItemURI() {
    return itemURI;
  }

  /**
   * @param itemURI the itemURI to set
   */
  public void setItemURI(String itemURI) {
    this.itemURI = itemURI;
  }

  /**
   * Generates a key name 
   * @param objectName the tag name
   * @param tcmURI the tag's URI
   * @return a combined key
   */
  String generateKey(String objectName, String tcmURI) {
    // ("Link", "x") gives "Link_x". A null argument is concatenated as the text "null".
    return objectName + "_" + tcmURI;
  }
}
