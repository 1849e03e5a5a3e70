package com.telmerex.transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a single TCDL tag, and logically groups the tag's
 * attributes, its name, its contents, and its properties.
 * 
 * 
 */
public class TCDLTag {

  // the tag will know whether it is a start tag or an end tag
  private boolean isStartTag = false;

  // the tag will know whether it is a self closed empty tag or not
  private boolean isClosedTag = false;

  // the index properties of the tag. If a tag has a closing tag then its start
  // and end tag start
  // and end indices are used. 
  // The start index is the start index of a tag and the end index is the index following the 
  // last character in the tag
  private int startIndex = 0;

  /**
   * For <tcdl:X>ab</tcdl:X> at offset 0: startTagStartIndex is 0, startTagEndIndex 8,
   * endTagStartIndex 10 and endTagEndIndex 19. Once the parser pairs them, the start tag and end
   * tag objects both hold all four values.
   */
  private int endIndex = 0;

  private int startTagStartIndex = 0;

  private int startTagEndIndex = 0;

  private int endTagStartIndex = 0;

  private int endTagEndIndex = 0;
  
  // the nesting depth of the tag
  private int depth = 0;

  // the tag's name
  private String name = "";

  // the tag's attributes
  private HashMap attributes = null;

  // the contents between the opening and closing tags
  private String contents = "";
  
  // identify any children of this tag
  private ArrayList children = new ArrayList();
  
  // identify the parent
  private TCDLTag parent = null;
  
  // do we have children, and do we have a parent?
  private boolean hasChildren = false;
  /**
   * hasParent reports that setParent was called, even with null. hasChildren changes only through
   * addChild or hasChildren(boolean), not setChildren.
   */
  private boolean hasParent = false;
  
  /**
   * The parser links matched pairs in both directions. The link stays null for self-closed and
   * unmatched tags.
   */
  private TCDLTag matchingTag = null;

  /**
   * Creates a new TCDLTag object that encapsulates a tag including its name,
   * attributes and its contents
   * 
   * @param name
   *          the tag name
   */
  public TCDLTag(String name) {
    super();
    this.name = name;
  }

  /**
   * Creates a new TCDLTag object that encapsulates a tag including its name,
   * attributes and its contents
   * 
   * @param name
   *          the tag name
   * @param attributes
   *          a Map containing key value pairs for this tag's attributes
   */
  public TCDLTag(String name, Map attributes) {
    super();
    this.name = name;
    // Any Map other than a HashMap throws ClassCastException here.
    this.attributes = (HashMap) attributes;
  }

  /**
   * Creates a new TCDLTag object that encapsulates a tag including its name,
   * attributes and its contents
   * 
   * @param name
   *          the tag name
   * @param attributes
   *          a Map containing key value pairs for this tag's attributes
   * @param contents
   *          the contents of this tag including any sub-tags
   */
  public TCDLTag(String name, Map attributes, String contents) {
    super();
    this.name = name;
    // The same HashMap requirement as the two-argument constructor applies.
    this.attributes = (HashMap) attributes;
    this.contents = contents;
  }

  /**
   * @return the attributes
   */
  public HashMap getAttributes() {
    // This is the live map, and it is null when the tag had no attributes.
    return attributes;
  }

  /**
   * @param attributes
   *          the attributes to set
   */
  public void setAttributes(HashMap attributes) {
    this.attributes = attributes;
  }

  /**
   * @return the contents
   */
  public String getContents() {
    return contents;
  }

  /**
   * @param contents
   *          the contents to set
   */
  public void setContents(String contents) {
    this.contents = contents;
  }

  /**
   * @return the isStartTag
   */
  public boolean isStartTag() {
    return isStartTag;
  }

  /**
   * @param isStartTag
   *          the isStartTag to set
   */
  public void isStartTag(boolean isStartTag) {
    this.isStartTag = isStartTag;
  }

  /**
   * @return the isClosedTag
   */
  public boolean isClosedTag() {
    return isClosedTag;
  }

  /**
   * @param isClosedTag
   *          the isClosedTag to set
   */
  public void isClosedTag(boolean isClosedTag) {
    this.isClosedTag = isClosedTag;
  }

  /**
   * @return the startIndex
   */
  public int startIndex() {
    return startIndex;
  }

  /**
   * @param startIndex
   *          the startIndex to set
   */
  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
    // both start tags and end tags need to know this
    if (isStartTag()) {
      // This relies on isStartTag already being set; otherwise a start tag's offset would be
      // stored as an end tag's.
      this.startTagStartIndex = startIndex;
    }
    else {
      this.endTagStartIndex = startIndex;
    }
  }

  /**
   * @return the endIndex
   */
  public int endIndex() {
    return endIndex;
  }

  /**
   * @param endIndex
   *          the endIndex to set
   */
  public void setEndIndex(int endIndex) {
    this.endIndex = endIndex;
    if (isStartTag()) {
      this.startTagEndIndex = endIndex;
    }
    else {
      this.endTagEndIndex = endIndex;
    }
    // A self-closed tag is its own end, so endTagEndIndex covers the whole tag and callers skip
    // past it like a matched pair. Its endTagStartIndex stays 0.
    if(isClosedTag()) {
      this.endTagEndIndex = endIndex;
    }
  }

  /**
   * @return the startTagStartIndex
   */
  public int startTagStartIndex() {
    return startTagStartIndex;
  }

  /**
   * @return the startTagEndIndex
   */
  public int startTagEndIndex() {
    return startTagEndIndex;
  }

  /**
   * @return the endTagStartIndex
   */
  public int endTagStartIndex() {
    return endTagStartIndex;
  }

  /**
   * @return the endTagEndIndex
   */
  public int endTagEndIndex() {
    return endTagEndIndex;
  }

  /**
   * @param startTagStartIndex
   *          the startTagStartIndex to set
   */
  public void setStartTagStartIndex(int startTagStartIndex) {
    this.startTagStartIndex = startTagStartIndex;
  }

  /**
   * @param startTagEndIndex
   *          the startTagEndIndex to set
   */
  public void setStartTagEndIndex(int startTagEndIndex) {
    this.startTagEndIndex = startTagEndIndex;
  }

  /**
   * @param endTagStartIndex
   *          the endTagStartIndex to set
   */
  public void setEndTagStartIndex(int endTagStartIndex) {
    this.endTagStartIndex = endTagStartIndex;
  }

  /**
   * @param endTagEndIndex
   *          the endTagEndIndex to set
   */
  public void setEndTagEndIndex(int endTagEndIndex) {
    this.endTagEndIndex = endTagEndIndex;
  }

  /**
   * @return the depth
   */
  public int depth() {
    return depth;
  }

  /**
   * @param depth
   *          the depth to set
   */
  public void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the hasChildren
   */
  public boolean hasChildren() {
    return hasChildren;
  }

  /**
   * @param hasChildren the hasChildren to set
   */
  public void hasChildren(boolean hasChildren) {
    this.hasChildren = hasChildren;
  }

  /**
   * @return the children
   */
  public ArrayList children() {
    // This is the live list in parse order, and it includes end tags placed under the same parent.
    return children;
  }

  /**
   * @param children
   *          the children to set
   */
  public void setChildren(ArrayList children) {
    this.children = children;
  }
  
  public void addChild(TCDLTag child) {
    // There is no duplicate check; adding the same tag twice lists it twice.
    children.add(child);
    hasChildren(true);
  }

  /**
   * @return the parent
   */
  public TCDLTag parent() {
    return parent;
  }

  /**
   * @param parent
   *          the parent to set
   */
  public void setParent(TCDLTag parent) {
    this.parent = parent;
    this.hasParent = true;
  }

  /**
   * @return the matchingTag
   */
  public TCDLTag matchingTag() {
    return matchingTag;
  }

  /**
   * @param matchingTag the matchingTag to set
   */
  public void setMatchingTag(TCDLTag matchingTag) {
    this.matchingTag = matchingTag;
  }

  /**
   * @return the hasParent
   */
  public boolean hasParent() {
    return hasParent;
  }
  
  @Override
  public String toString() {
    String startChar = "[";
    String endChar = "] ";
    StringBuffer result = new StringBuffer();
    result.append("[TCDLTag ");
    result.append(startChar);
    result.append("Name=" + name);
    result.append(endChar);
    result.append(startChar);
    result.append("isStartTag=" + isStartTag);
    result.append(endChar);
    result.append(startChar);
    result.append("isClosedTag=" + isClosedTag);
    result.append(endChar);
    result.append(startChar);
    result.append("startTagStartIndex=" + startTagStartIndex);
    result.append(endChar);
    result.append(startChar);
    result.append("startTagEndIndex=" + startTagEndIndex);
    result.append(endChar);
    result.append(startChar);
    result.append("endTagStartIndex=" + endTagStartIndex);
    result.append(endChar);
    result.append(startChar);
    result.append("endTagEndIndex=" + endTagEndIndex);
    result.append(endChar);
    result.append(startChar);
    result.append("hasParent=" + hasParent);
    result.append(endChar);
    result.append(startChar);
    result.append("hasChildren=" + hasChildren);
    result.append(endChar);
    result.append(startChar);
    result.append("depth=" + depth);
    result.append(endChar);
    result.append(endChar);
    return result.toString();
  }
}
