package com.telmerex.transformer;

import com.telmerex.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TCDLParser is responsible for generating an iterable TreeMap that uses the 
 * startIndex of a TCDL tag as the key and the object instance of a TCDLTag
 * as the value. This class is not threadsafe.
 * 
 */
public class TCDLParser {
  
  private static Logger log = LoggerFactory.getLogger(TCDLParser.class);
  
  String inputFile;
  
  /**
   * Group 1 holds "/" for an end tag, group 2 the name, group 3 the raw attribute text and group 4
   * "/" for a self-closed tag. The attribute group is lazy and '.' does not match line breaks, so
   * a tag ends at its first '>' and cannot span lines.
   */
  private Pattern regExPattern;

  /**
   * Creates a new TCDLParser 
   *
   * @param inputFile the source document as a String
   */
  public TCDLParser(String inputFile) throws TCDLTransformerException 
  {
    this.inputFile = inputFile;
    // initialize the regular expression matching mechanism
    try {
      // Compiling here makes a bad pattern fail at construction rather than during parsing.
      initializeRegEx();
    }
    catch (PatternSyntaxException exc) {
      throw new TCDLTransformerException("The PatternMatcher failed to initialize correctly, cannot process item!", exc);
    }
  }

  /**
   * This method is the main version for which this class is responsible
   * 
   * @param inputString
   *          the full string that is the source XML
   * @return an iterable TreeMap in which the keys are the start index of the
   *         TCDL tag and the value is a TCDLTag object
   */
  TreeMap buildDataModel(String inputString) {
    // Keys are match start offsets. Matches never overlap, so every tag gets its own key.
    TreeMap dataModel = new TreeMap();
    int depth = 0;
    int previousDepth = 0;
    TCDLTag previousTag = null;

    Matcher regExMatcher = regExPattern.matcher(inputString);

    while (regExMatcher.find()) {
      // declare some local variables. These change with each iteration
      int startIndex = regExMatcher.start();
      int endIndex = regExMatcher.end();
      String matchedText = regExMatcher.group(0);
      String tagName = regExMatcher.group(2);
      TCDLTag tag = new TCDLTag(tagName);
      String endTagStarter = regExMatcher.group(1);
      String tagAttributes = regExMatcher.group(3);
      String closedTag = regExMatcher.group(4);
      boolean isStartTag = false;
      boolean isClosedTag = false;
      TCDLTag parent = null;  
      if ("/".equals(endTagStarter)) {
        isStartTag = false;
      }
      else {
        isStartTag = true;
      }

      if ("/".equals(closedTag)) {
        isClosedTag = true;
      }
      else {
        isClosedTag = false;
      }
      // The flags must be set before the index setters, which route the offsets by start and
      // closed state.
      tag.isStartTag(isStartTag);
      tag.isClosedTag(isClosedTag);
      tag.setStartIndex(startIndex);
      tag.setEndIndex(endIndex);

      if (log.isDebugEnabled()) {
        logTagProperties(matchedText, tagName, tagAttributes, closedTag, endTagStarter, startIndex, endIndex, isStartTag, isClosedTag, tag.endIndex());
      }
      // Initialize a new map for the tag's attributes
      HashMap parameters = new HashMap();
      // Tags without attributes keep null attributes, not an empty map.
      if (tagAttributes != null && !"".equals(tagAttributes)) {
        parameters = buildTagAttributes(tagAttributes);
        tag.setAttributes(parameters);
      }
      
      // set up the depth and parent hierarchy
      if (previousTag != null) {
        // compare the current tag with the previous one to see what depth we
        // should be on
        // if the previous tag did not have a matching end tag, then one way or
        // other we should
        // set the current depth accordingly in comparison to the previous depth.
        // This is limited
        // to either going up or down one level though; thus the tags in the
        // source TCDL
        // document must be balanced.
        depth = findDepth(tag, previousTag, depth);
        // Example: <tcdl:A><tcdl:B/></tcdl:A> gives A depth 1, B depth 2 with parent A, and the
        // end tag depth 1 again.
        tag.setDepth(depth);
        // if depth is 1 then we are at top level and this tag was a start tag
        // without a closing
        // tag because it has no parent. We should not treat it as having one
        if (depth > 1) {
          // if the depth hasn't changed since the previous tag then it should
          // have the same parent
          // as the current one for nesting logic to work
          previousDepth = previousTag.depth();
          // An end tag lands on the depth of its start tag, so it becomes a sibling of that start
          // tag under the same parent rather than its child.
          if (depth == previousDepth) {
            // set the parent as the previous tag's
            parent = previousTag.parent();
          }
          else {
            if (previousDepth < depth) {
              // take the no matching end tag path. See #findDepth()
              // javadocs. Logic dictates that we were previously on the
              // level of our parent, so that becomes the current tag's
              // parent and we have more tags to add on this level
              parent = previousTag;
            }
            else {
              // findDepth moves at most one level per tag, so here the previous tag is exactly one
              // level deeper. Its parent is our sibling, and the sibling's parent is ours.
              if (previousDepth > depth) {
                // take the matching tags path. See #findDepth() javadocs.
                // Figure out who our sibling is, and get our parent by
                // checking
                // who their parent is
                TCDLTag ourSibling = previousTag.parent();
                parent = ourSibling.parent();
              }
            }
          }
          // put tag and it's parent into the collection
          if (parent != null) {
            tag.setParent(parent);
            parent.addChild(tag);
          }
        }
      }
      else {
        // if there is no previous tag it should be a top level tag. If a user
        // has
        // omitted the footer tag in the contentheader for some reason then the
        // parser
        // may think that the rootelement is tcdl:foo because it has no parent.
        // but since it is at depth 1 we can ignore that tag.
        depth++;
        // The first match always gets depth 1 and no parent.
        tag.setDepth(depth);
      }
      // put the current tag and also its parent into the collection if the
      // parent exists
      dataModel.put(new Integer(tag.startIndex()), tag);
      if (parent != null) {
        // The parent is already stored under its own start index, so this maps that key to the
        // same object again.
        dataModel.put(new Integer(parent.startIndex()), parent);
      }

      if (log.isDebugEnabled()) {
        StringBuffer logString = new StringBuffer("Tag name is " + tag.getName() + ", depth is " + depth);
        if (previousTag != null) {
          logString.append(StringUtils.NEWLINE_CHARACTER + "Previous tagname is " + previousTag.getName());
        }
        if (parent != null) {
          logString.append(StringUtils.NEWLINE_CHARACTER + "Parent tag name is " + parent.getName());
        }
        log.debug(logString.toString());
      }
      
      previousDepth = depth;
      previousTag = tag;
    }
    // Matching end tags are searched only after every tag is collected, so pairing runs as a
    // second pass over the full model.
    dataModel = matchTagsInDataModel(dataModel);
    return dataModel;
  }

  private void logTagProperties(String matchedText, String tagName, String tagAttributes, String closedTag, String endTagStarter, int startIndex, int endIndex, boolean isStartTag, boolean isClosedTag, int tagEndIndex) {
  }

  private HashMap buildTagAttributes(String tagAttributes) {
    
    HashMap result = new HashMap();
    extractAttributesFromString(tagAttributes, result);
    
    return result;
  }

  /**
   * Parses key="value" pairs from the attribute string into the given map.
   * 
   * @param tagAttributes the raw attribute string of a tag
   * @param attributes the map that receives the attributes
   */
  private void extractAttributesFromString(String tagAttributes, Map attributes) {
    // use an assignment style algorithm.
    // First find the first occurence of =" as it should signify this is the
    // string that
    // "assigns" a key with a value in pairs.
    int keyIndex = tagAttributes.indexOf("=\"");
    // Given ' name="a" tracked="true"' this yields name=a and tracked=true. Values must be
    // enclosed in double quotes and cannot contain one, and a repeated key keeps the last value.
    // Recursion ends when no =" remains.
    if (keyIndex > -1) {
      String key = tagAttributes.substring(0, keyIndex).trim();
      // get out the value that is associated with this key
      int valueIndex = tagAttributes.indexOf("\"", keyIndex + 2);
      // If the closing quote is missing, valueIndex is -1 and substring throws
      // StringIndexOutOfBoundsException.
      String value = tagAttributes.substring(keyIndex + 2, valueIndex);
      // place the attribute into the Map
      attributes.put(key, value);
      // shorten the string that is left to be matched
      tagAttributes = tagAttributes.substring(valueIndex + 1);
      extractAttributesFromString(tagAttributes, attributes);
    }
  }

  /**
   * This method does not check if there is a matching end tag. This allows us to assume
   * that tags not having matching tags are balanced in the opening and closing tags.
   * This means that <tcdl:foo><tcdl:bar></tcdl:bar><tcdl:foo1></tcdl:foo></tcdl:foo1>
   * will NOT parse correctly as the tag foo1 will be given the attributes 
   * of tag foo, and the tag foo will get filtered out as a child tag. This is because
   * tag bar will be nested as a child of tag foo, and tag foo1 will be nested as a child
   * of bar, because foo is treated as a branch tag because it has no end matching tag.
   * 
   * If we found matching tags then the depth processing in {@link #buildDataModel(String)} is irrelevant.
   */
  private int findDepth(TCDLTag tag, TCDLTag previousTag, int depth) {
    // if no opening or closing tag has a matching one,
    // then increment depth by 1 for opening tags and
    // decrement depth by 1 for closing tags.
    if (!tag.isClosedTag() && !previousTag.isClosedTag()) {
      // The three cases in this method are mutually exclusive, so depth changes by at most one per
      // tag. Two open start tags in a row go down a level, and two end tags in a row come up one.
      if (previousTag.isStartTag() && tag.isStartTag()) {
        depth++;
      }
      else {
        if ((!previousTag.isStartTag() && !tag.isStartTag())) {
          depth--;
        }
      }
    }

    // previous tag is an open start tag and the current tag is a
    // self-closed start tag: increment the depth.
    if (previousTag.isStartTag() && tag.isStartTag()) {
      if (!previousTag.isClosedTag() && tag.isClosedTag()) {
        depth ++;
      }
    }
    // previous tag is a self-closed start tag and the current tag is
    // an end tag: decrement the depth.
    if (previousTag.isStartTag() && !tag.isStartTag()) {
      if (previousTag.isClosedTag() && !tag.isClosedTag()) {
        depth --;
      }
    }
    return depth;
  }

  /**
   * Runs through the tag model and tries to match up opening and closing tags
   * according to their name and depth.
   * 
   * @param dataModel the tag model
   * @return the tag model with matched opening and closing tags
   */
  private TreeMap matchTagsInDataModel(TreeMap dataModel) {
    // get the keyset at the start of processing.
    Set keys = dataModel.keySet();
    Iterator iterator = keys.iterator();

    // process all tags and try to match with a close tag
    while (iterator.hasNext()) {
      Integer index = (Integer) iterator.next();
      TCDLTag tag = (TCDLTag) dataModel.get(index);
      if (log.isDebugEnabled()) {
        String startTag = tag.isStartTag() ? " starting " : " closing ";
        String closed = tag.isClosedTag() ? " closed" : " open";
        log.debug("Tag " + tag.getName() + " is a" + startTag + "tag and is" + closed);
      }
      // see if this is an opening tag that requires a match of
      // the children following it
      if (!tag.isClosedTag()) {
        if (tag.isStartTag()) {
          // Only the first later end tag with the same name and depth is taken, so nested tags of
          // the same name pair up by depth. A start tag with no match keeps endTagStartIndex and
          // endTagEndIndex at 0. The scan is quadratic in the number of tags.
          Iterator matchIterator = keys.iterator();
          while (matchIterator.hasNext()) {
            Integer matchIndex = (Integer) matchIterator.next();
            // only consider tags following the current one
            if (matchIndex.compareTo(index) > 0) {
              TCDLTag matchingEndTag = (TCDLTag) dataModel.get(matchIndex);
              // does this match our opening tag? If so, associate
              // the opening tag with the closing tag
              if (!matchingEndTag.isStartTag() && tag.depth() == matchingEndTag.depth() && tag.getName().equals(matchingEndTag.getName())) {
                // update the tag and its matching tag with the index properties
                tag.setEndTagStartIndex(matchingEndTag.startIndex());
                tag.setEndTagEndIndex(matchingEndTag.endIndex());
                
                matchingEndTag.setStartTagStartIndex(tag.startIndex());
                matchingEndTag.setStartTagEndIndex(tag.endIndex());
                
                tag.setMatchingTag(matchingEndTag);
                matchingEndTag.setMatchingTag(tag);

                // Both keys already exist, so these puts replace values without adding keys and do
                // not disturb the key-set iterators.
                dataModel.put(new Integer(tag.startIndex()), tag);
                dataModel.put(new Integer(matchingEndTag.startIndex()), matchingEndTag);
                break;
              }
            }
          }
        }
      }
      if (log.isDebugEnabled()) {
        if (tag.hasParent()) {
          TCDLTag parent = tag.parent();
          log.debug("Tag " + tag.getName() + " has parent " + parent.getName());
        }
        if (tag.hasChildren()) {
          log.debug("Tag " + tag.getName() + " has child tags:");
        }
      }
    }
    return dataModel;
  }

  private void initializeRegEx() throws PatternSyntaxException {
    regExPattern = Pattern.compile(LanguageTags.TAG_REGEX);
     }
}
