package com.telmerex.transformer;

/**
 * This interface serves as a container class for tag names that are specific to
 * the TCDLParser and its components. The right side of the assignment can be
 * changed to whatever is defined in the template logic without affecting the
 * parsing components.
 */
public interface LanguageTags {

  /** The prefix of all TCDL language tags */
  static final String TCDL_NAMESPACE = "tcdl";
  /** The namespace separator */
  static final String NAMESPACE_SEPARATOR = ":";
  /**
   * The first TCDL tag that should be encountered in the first 2 lines of the
   * current item being processed
   */
  static final String TCDL_CONTENTHEADER = "ContentHeader";
  /**
   * A TCDL tag that identifies that the content following this tag must be
   * inserted in to the first line of the generated XML
   */
  static final String TCDL_FIRSTLINE = "FirstLine";
  /**
   * A TCDL tag that identifies the hint key and value that must be added into
   * the first line of XML (should appear below FirstLine)
   */
  static final String TCDL_RENDERHINT = "RenderHint";
  /**
   * An attribute used to identify whether the source item is tracked or not
   */
  static final String TCDL_TRACKED_ATTRIBUTE = "tracked";
  
  /** The regular expression used to detect tags in a source document */
  static final String TAG_REGEX = "<(/?)" + TCDL_NAMESPACE + NAMESPACE_SEPARATOR + "(\\w+)\\s?(.*?)(/?)>";
  
  /** A tag used to identify the type of the object being transformed */
  static final String TCDL_TYPE_ATTRIBUTE = "type";
  
  /** The attribute on any TCDL tag that refers to its Component's URI */
  static final String TCDL_COMPONENTURI_ATTRIBUTE = "componentURI";
  /** The attribute on any TCDL tag that refers to its Template's URI */
  static final String TCDL_TEMPLATEURI_ATTRIBUTE = "templateURI";
  
  /** TCDL tag for a link. This is a special combination and this tag forms the
   * start of the link generation logic only.
   */
  static final String TCDL_LINK = "Link";
  /** Link tag attribute; Originating page for the link */
  static final String TCDL_ORIGINATING_PAGE_LINK_ATTRIBUTE = "origin";
  /** Link tag attribute; Target component for the link */
  static final String TCDL_DESTINATION_COMPONENT_LINK_ATTRIBUTE = "destination";
  /** Link tag attribute; Attributes to attach to a link tag */
  static final String TCDL_LINK_ATTRIBUTES_LINK_ATTRIBUTE = "linkAttributes";
  /** Link tag attribute; Text to display if the target is not published */
  static final String TCDL_TEXT_ON_FAIL_LINK_ATTRIBUTE = "textOnFail";
  /** Link tag attribute; whether to add a # sign anchor to the link */
  static final String TCDL_ADD_ANCHOR_LINK_ATTRIBUTE = "addAnchor";
  /** The link type for linking to a component */
  static final String TCDL_LINK_TYPE_COMPONENT = "Component";
  /** The link type for linking to a binary */
  static final String TCDL_LINK_TYPE_BINARY = "Binary";
  /** The link type for linking to a page */
  static final String TCDL_LINK_TYPE_PAGE = "Page";

  /** The tag that identifies a component presentation on a page or template */
  static final String TCDL_COMPONENTPRESENTATION = "ComponentPresentation";
  /** Identifies that the component presentation tag is embedded on a page */
  static final String TCDL_EMBEDDED_CP_ATTRIBUTE = "Embedded";
  /** Identifies that the component presentation tag is dynamic on a page */
  static final String TCDL_DYNAMIC_CP_ATTRIBUTE = "Dynamic";
  /** The attribute type used by a CP tag */
  static final String[] TCDL_COMPONENTPRESENTATION_TYPE = { TCDL_EMBEDDED_CP_ATTRIBUTE, TCDL_DYNAMIC_CP_ATTRIBUTE};
  
  /** The TCDL tag that identifies a group of TCDL conditions */
  static final String TCDL_TARGETGROUP = "TargetGroup";
  /** The TCDL tag that holds Conditions tags */
  static final String TCDL_CONDITIONS = "Conditions";
  /** The TCDL tag that holds a condition which wraps around content */
  static final String TCDL_CONDITION = "Condition";
  /** The TCDL tag that identifies the name of the condition about to be evaluated */
  static final String TCDL_NAME_ELEMENT = "Name";
  /** The TCDL tag that identifies the value that the condition should be tested on */
  static final String TCDL_VALUE_ELEMENT = "Value";
  /** The TCDL tag that causes a tracking key to be incremented by 1 */
  static final String TCDL_INCREMENTTRACKINGKEY = "IncrementTrackingKey";
  
  /** The TCDL tag attribute that holds a name */
  static final String TCDL_NAME_ATTRIBUTE = "name";
  /** The attribute that is used to store the URI of a condition */
  static final String TCDL_TCMURI_ATTRIBUTE = "tcmURI";
  /** the Operator */
  static final String TCDL_OPERATOR_ATTRIBUTE = "operator";
  /** the AND operator */
  static final String TCDL_AND_OPERATOR = "AND";
  /** the OR operator */
  static final String TCDL_OR_OPERATOR = "OR";
  /** the Negate attribute */  
  static final String TCDL_NEGATE_ATTRIBUTE = "negate";
  /** the contains operator */
  static final String TCDL_CONTAINS_OPERATOR = "contains";
  /** the string equals operator */
  static final String TCDL_STRING_EQUALS_OPERATOR = "equals";
  /** the string startswith operator */
  static final String TCDL_STARTSWITH_OPERATOR = "startswith";
  /** the string endswith operator */
  static final String TCDL_ENDSWITH_OPERATOR = "endswith";
  /** the numeric < operator */
  static final String TCDL_LESSTHAN_OPERATOR = "<";
  /** the numeric > operator */
  static final String TCDL_GREATERTHAN_OPERATOR = ">";
  /** the numeric = operator */
  static final String TCDL_NUMERICAL_EQUALS_OPERATOR = "=";
  
  
  /** TrackingKey tracking type, how we must increment a tracking key value */
  static final String TCDL_TRACKING_TYPE_TRACKINGKEY = "TrackingKey";
  /** Customer Characteristic tracking type, how we must increment a tracking key value */
  static final String TCDL_TRACKING_TYPE_CUSTOMERCHARACTERISTIC = "CustomerCharacteristic";
  
  /** The canonical true string for XML boolean attributes */
  static final String TCDL_BOOLEAN_ATTRIBUTE_TRUE = "true";
  
  /** The canonical false string for XML boolean attributes */
  static final String TCDL_BOOLEAN_ATTRIBUTE_FALSE = "false";
  
  /** a list of the header tags */
  static final String[] TCDL_HEADER_TAGS = { TCDL_TRACKING_TYPE_TRACKINGKEY, TCDL_TRACKING_TYPE_CUSTOMERCHARACTERISTIC, TCDL_DYNAMIC_CP_ATTRIBUTE};
  
  /** this forms the root node in the transformed content */  
  static final String TCDL_ROOTELEMENT = "IntermediateContent";
  
  /** this forms the body node in the transformed content */
  static final String TCDL_BODY_ELEMENT = "ContentBody";
  
  }
