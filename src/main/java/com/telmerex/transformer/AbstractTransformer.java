package com.telmerex.transformer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class implements the Transformer interface and provides some
 * basic capabilities. This class should not be instantiated directly, instead,
 * extend this class with concrete implementations.
 * 
 */
public abstract class AbstractTransformer implements Transformer {

  private static Logger log = LoggerFactory.getLogger(AbstractTransformer.class);
  
  /**
   * Loops through the sorted TreeMap of data model items (tags), extracts their
   * location into the generated XML string and calls the concrete
   * implementation's
   * {@link #getContentsFromTag(TCDLTag, String, TransformContext)} method passing
   * in the tag.
   * 
   * @param inputItem
   *          The source XML, as a well formed String.
   * @param dataModel
   *          The Tree Map containing all the TCDL items for this item in order.
   * @param transformContext
   *          the transformContext for the current transformation.
   * @return the transformed XML as a <code>StringBuffer</code>
   */
  public StringBuffer startProcessingItem(String inputItem, TreeMap dataModel, TransformContext transformContext) {
    // Entries come out in ascending start index order, so the input is copied left to right. A tag
    // that starts before lastIndex lies inside a tag already handled, such as a nested tag or an
    // end tag, so it is skipped because the outer tag already consumed its text.
    Set entries = dataModel.entrySet();
    Iterator iterator = entries.iterator();
    StringBuffer output = new StringBuffer();
    int lastIndex = 0;
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      Integer index = (Integer) entry.getKey();
      if (index.intValue() >= lastIndex) {
        // For "ab<tcdl:X>c</tcdl:X>d" the tag at key 2 copies "ab" and then its result, and
        // lastIndex becomes 20. The end tag at key 11 is then skipped, and "d" is appended after
        // the loop.
        output.append(inputItem.substring(lastIndex, index.intValue()));
        TCDLTag currentTag = (TCDLTag) entry.getValue();
        output.append(getContentsFromTag(currentTag, inputItem, transformContext));
        lastIndex = currentTag.endTagEndIndex();
      }
    }
    // With an empty model the input is returned unchanged.
    if (lastIndex == 0) {
      output.append(inputItem);
    }
    else {
      output.append(inputItem.substring(lastIndex));
    }
    return output;
  }

  /**
   * Builds the contents of the given tag, including its transformed children,
   * and transforms the tag itself.
   * 
   * @param currentTag the TCDL tag currently being transformed
   * @param inputString the string that will be transformed
   * @param context the transform context
   * @return the string after transformation
   */
  protected StringBuffer getFullContentsFromTag(TCDLTag currentTag, String inputString, TransformContext context) {
    // initialize local variables
    StringBuffer result = new StringBuffer();
    StringBuffer currentTagContents = new StringBuffer();
    ArrayList children = null;

    // Scanning begins just past the opening tag, so the tag markup itself never ends up in the
    // contents.
    int startIndex = currentTag.startTagEndIndex();

    if (log.isDebugEnabled()) {
      log.debug("Current tag is " + currentTag.getName());
      log.debug("Start index is " + currentTag.startTagEndIndex() + ", end index is " + currentTag.endTagStartIndex());
    }

    // get the tag contents if it is a start tag (if it is not then it should
    // have already been processed)
    if (currentTag.isStartTag()) {
      // Self-closed tags have no body, so they go straight to transformTag with whatever contents
      // they already hold.
      if (!currentTag.isClosedTag()) {
        // check to see if there a child nodes
        if (currentTag.hasChildren()) {
          // get the child tags
          children = currentTag.children();
          Iterator childIterator = children.iterator();
          TCDLTag child = null;
          // loop through the children and build the contents
          while (childIterator.hasNext()) {
            child = (TCDLTag) childIterator.next();

            if (log.isDebugEnabled()) {
              log.debug("Child tag is " + child.getName());
              log.debug("Found contents " + currentTagContents.toString() + " so far");
            }
            // End tags in the child list are never emitted; they only move startIndex past
            // themselves.
            if (child.isStartTag()) {
              log.debug("Current start index value is " + startIndex + ", start index of child start tag is " + child.startTagStartIndex() + " start index of child end tag is " + child.endTagEndIndex());
              // Text between the previous child and this one is copied verbatim. The parent's
              // contents therefore mix raw text with children that are already transformed, and
              // transformTag on the parent sees that mix.
              String contentString = inputString.substring(startIndex, child.startTagStartIndex());
              currentTagContents.append(contentString);
              // Open children go back through getContentsFromTag so the concrete class decides how
              // nested branches are built. Self-closed children are transformed directly.
              if (!child.isClosedTag()) {
                // we have a child with its own children so iterate recursively
                // to get the contents
                StringBuffer childString = getContentsFromTag(child, inputString, context);
                currentTagContents.append(childString);
              }
              else {
                // get the contents from the child, which is a leaf tag, or a closed
                // tag
                currentTagContents.append(transformTag(child, context));
              }
              log.debug("Start index is " + startIndex + ", child.endtagindex is " + child.endTagEndIndex());
              
            }
            // For a matched open tag, endTagEndIndex is the end of its end tag; for a self-closed
            // tag it is the end of the tag itself. Either way the next gap starts after the whole
            // child.
            startIndex = child.endTagEndIndex();
            
          }
          // get the final fragment
          currentTagContents.append(inputString.substring(startIndex, currentTag.endTagStartIndex()));
          // set the contents of this node in the current tag
          currentTag.setContents(currentTagContents.toString());
        }
        else {
          // no children, get the entire contents between the start index of the
          // current tag and the end index of this node.
          currentTagContents = new StringBuffer();
          currentTagContents.append(inputString.substring(currentTag.startTagEndIndex(), currentTag.endTagStartIndex()));
          currentTag.setContents(currentTagContents.toString());
        }
      }

      // we should be able to set the contents here and process this leaf node
      result = new StringBuffer(transformTag(currentTag, context));
      if (log.isDebugEnabled()) {
        log.debug("Tag contents are " + currentTag.getContents());
        log.debug("Transformed tag is " + result.toString());
      }
    }
    // End tags yield an empty buffer.
    return result;
  }

  /**
   * Transform method for a generic TCDLTag, or one with no optimized
   * transformer.
   * 
   * @param tag
   *          the tag to be transformed
   * @param transformContext
   *          the transform context
   * @return the tag in the target format
   */
  public abstract String transformTag(TCDLTag tag, TransformContext transformContext);

  public abstract StringBuffer getContentsFromTag(TCDLTag currentTag, String inputItem, TransformContext transformContext);

  public abstract StringBuffer transformHeader(StringBuffer header);
  
  public abstract StringBuffer transformFooter(StringBuffer footer);
}
