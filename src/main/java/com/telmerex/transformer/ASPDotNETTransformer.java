package com.telmerex.transformer;

import com.telmerex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASPDotNETTransformer extends AbstractTransformer 
{

	private static Logger log = LoggerFactory.getLogger(ASPDotNETTransformer.class);
	
	
	protected static final String START_CODE_BLOCK = "<%";
	protected static final String END_CODE_BLOCK = "%>";
	private static final String QUOTE_CHAR = "\"";
	private static final String URI_NULL = "tcm:0-0-0";
		
	private static final String COMPONENT_LINK_OBJECT = "ComponentLink";
	private static final String BINARY_LINK_OBJECT = "BinaryLink";
	private static final String PAGE_LINK_OBJECT = "PageLink";
	private static final String LINK_LINK_OBJECT = "Link";
	private static final String CP_ASSEMBER_OBJECT = "ComponentPresentationAssembler";
	private static final String WAI_PAGE_OBJECT = "WAIPage";
	private static final String TRACKINGKEYS_OBJECT = "TrackingKeys";
	private static final String CUSTOMERCHARACTERISTICS_OBJECT = "CustomerCharacteristics";
	private static final String WAI_NAMESPACE_OBJECT = "WAI_NAMESPACE";
	private static final String LINKING_NAMESPACE_OBJECT = "LINKING_NAMESPACE";
	
	private static final String AND_OPERATOR = " && ";
	private static final String OR_OPERATOR = " || ";
	
	private static final String SCRIPT_TAG_START = "<script language=\"C#\" runat=\"server\">";
	private static final String SCRIPT_TAG_END = "</script>";
	
	private static final String IMPORT_NAMESPACE_LINKING = "<%@ Import Namespace=\"Telmerex.ContentDelivery.Linking\"%>";
	private static final String IMPORT_NAMESPACE_WAI = "<%@ Import Namespace=\"Telmerex.ContentDelivery.WAI\"%>";
	
	private static final String COMPONENT_LINK_VARIABLE = "componentLink";
	private static final String BINARY_LINK_VARIABLE = "binaryLink";
	private static final String PAGE_LINK_VARIABLE = "pageLink";
	private static final String CP_ASSEMBLER_VARIABLE = "componentPresentationAssembler";
	private static final String WAI_PAGE_VARIABLE = "waiPage";
	private static final String WAI_PAGE_VARIABLE_USER_MEMBER = "waiPage.User";
	private static final String TRACKINGKEYS_VARIABLE = "trackingKeys";
	private static final String CUSTOMERCHARACTERISTICS_VARIABLE = "customerCharacteristics";
	
	private static final String CONDITION_EQUALS_OPERATOR = "=";
	private static final String CONDITION_EQUALS_TRANSFORMED = "==";
	
	private static final String CONDITION_GREATERTHAN_OPERATOR = "&gt;";
	private static final String CONDITION_GREATERTHAN_TRANSFORMED = ">";
	
	private static final String CONDITION_STRINGEQUALS_OPERATOR = "equals";
	private static final String CONDITION_STRINGEQUALS_TRANSFORMED = "equals";
	
	private static final String CONDITION_STARTSWITH_OPERATOR = "startswith";
	private static final String CONDITION_STARTSWITH_TRANSFORMED = "startswith";

	private static final String CONDITION_LESSTHAN_OPERATOR = "&lt;";
	private static final String CONDITION_LESSTHAN_TRANSFORMED = "<";
	
	private static final String CONDITION_NOTEQUAL_OPERATOR = "&lt;&gt;";
	private static final String CONDITION_NOTEQUAL_TRANSFORMED = "!=";
	
	private static final String CONDITION_CONTAINS_OPERATOR = "contains";
	private static final String CONDITION_CONTAINS_TRANSFORMED = "contains";
	
	private static final String CONDITION_ENDSWITH_OPERATOR = "endswith";
	private static final String CONDITION_ENDSWITH_TRANSFORMED = "endswith";
		
	private static final String CONDITION_AND_OPERATOR = "AND";
	private static final String CONDITION_AND_TRANSFORMED = AND_OPERATOR;
	private static final String CONDITION_OR_OPERATOR = "OR";
	private static final String CONDITION_OR_TRANSFORMED = OR_OPERATOR;
		
	private HashMap operatorMap = new HashMap(10);
	
	private ArrayList requiresSpecialActionElement = new ArrayList(5);
	
	public ASPDotNETTransformer()
	{
		//Populate the hash table with the various operators,
		//because the differences between the ones used in the ASP transformer
		//tags and the ones used by the target system are small
		operatorMap.put(CONDITION_EQUALS_OPERATOR, CONDITION_EQUALS_TRANSFORMED);
		// Keys are the operator syntax used in the tags, with < and > as HTML entities; values are
		// the C# form. For example, &lt;&gt; becomes !=.
		operatorMap.put(CONDITION_LESSTHAN_OPERATOR, CONDITION_LESSTHAN_TRANSFORMED);
		operatorMap.put(CONDITION_GREATERTHAN_OPERATOR, CONDITION_GREATERTHAN_TRANSFORMED);
		operatorMap.put(CONDITION_NOTEQUAL_OPERATOR, CONDITION_NOTEQUAL_TRANSFORMED);		
		operatorMap.put(CONDITION_ENDSWITH_OPERATOR, CONDITION_ENDSWITH_TRANSFORMED);
		operatorMap.put(CONDITION_STARTSWITH_OPERATOR, CONDITION_STARTSWITH_TRANSFORMED);
		operatorMap.put(CONDITION_STRINGEQUALS_OPERATOR, CONDITION_STRINGEQUALS_TRANSFORMED);
		operatorMap.put(CONDITION_CONTAINS_OPERATOR, CONDITION_CONTAINS_TRANSFORMED);
		operatorMap.put(CONDITION_AND_OPERATOR,CONDITION_AND_TRANSFORMED);
		operatorMap.put(CONDITION_OR_OPERATOR,CONDITION_OR_TRANSFORMED);
		
		// Tags named in this list bypass getFullContentsFromTag and are handled by
		// processTargetGroup.
		requiresSpecialActionElement.add(LanguageTags.TCDL_TARGETGROUP);
		requiresSpecialActionElement.add(LanguageTags.TCDL_CONDITIONS);
		requiresSpecialActionElement.add(LanguageTags.TCDL_CONDITION);
		requiresSpecialActionElement.add(LanguageTags.TCDL_NAME_ELEMENT);
		requiresSpecialActionElement.add(LanguageTags.TCDL_VALUE_ELEMENT);
		
	}
	
	/**
	 * Store the item URI and tracking state in the context, and create the
	 * WAIPage header object if the item is tracked
	 * @param tag
	 * @param context
	 * @return
	 */
	private String transformContentHeader(TCDLTag tag, TransformContext context)
	{
		Map attributes = tag.getAttributes();
		String itemURI = (String)attributes.get(LanguageTags.TCDL_TCMURI_ATTRIBUTE);
		String tracked = (String)attributes.get(LanguageTags.TCDL_TRACKED_ATTRIBUTE);				
		
		// Tracking is only ever switched on here. A false or missing attribute leaves an earlier
		// true in place. The item URI is overwritten every time, even with null.
		if (LanguageTags.TCDL_BOOLEAN_ATTRIBUTE_TRUE.equals(tracked))
		{
			context.setTracked(true);
		}
		context.setItemURI(itemURI);
		
		if (context.isTracked())
		{
			generateWAIPageHeader(context);			
		}
		
		// The tag itself produces no output; its effect is only on the context.
		return "";
	}
	
	/**
	 * Transform a RenderHint tag
	 * @param tag
	 * @param context
	 * @return
	 */
	private String transformRenderHint(TCDLTag tag, TransformContext context)
	{
		return START_CODE_BLOCK + " RenderHint " + tag.getContents() + " " + END_CODE_BLOCK;
	}
	
	
	/**
	 * Transform an Embedded component Presentation
	 * @param tag
	 * @return
	 */
	private String transformEmbeddedComponentPresentation(TCDLTag tag)
	{
		return tag.getContents();
	}
	
	
	/**
	 * Transform a CT_ComponentPresentation tag
	 * @param tag
	 * @param context
	 * @return
	 */
	private String transformComponentPresentation(TCDLTag tag, TransformContext context)
	{
		
		//get the page URI from context object
		String pageURI = context.getItemURI();
		String constructorValue;
		
		//Without a page URI the assembler is constructed without arguments
		if (pageURI == null || pageURI.trim().equals(""))
		{
			constructorValue = "";
		}
		else
		{
			constructorValue = QUOTE_CHAR + pageURI + QUOTE_CHAR;
		}
		// The assembler header is keyed on URI_NULL, so only the first component presentation's
		// page URI reaches its constructor.
		addObjectToContextHeaderWithDispose(context,CP_ASSEMBER_OBJECT,CP_ASSEMBLER_VARIABLE,constructorValue,URI_NULL,WAI_NAMESPACE_OBJECT,IMPORT_NAMESPACE_WAI);
		String componentURI = (String)tag.getAttributes().get(LanguageTags.TCDL_COMPONENTURI_ATTRIBUTE);
		String templateURI = (String)tag.getAttributes().get(LanguageTags.TCDL_TEMPLATEURI_ATTRIBUTE);
			
		StringBuffer result = new StringBuffer();
		result.append(START_CODE_BLOCK);
		result.append("Response.Write(");
		result.append(CP_ASSEMBLER_VARIABLE);
		result.append(".GetContent(");
		result.append(QUOTE_CHAR);
		result.append(componentURI);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(templateURI);
		result.append(QUOTE_CHAR);
		result.append(")); ");
		result.append(END_CODE_BLOCK);
		return result.toString();		
	}
	
	
	/**
	 * Transform a CT_ComponentLink tag
	 * @param tag
	 * @param context
	 * @return
	 */
	private String transformComponentLink(TCDLTag tag, TransformContext context)
	{
		Map attributes = tag.getAttributes();
		String pageURI = (String)attributes.get(LanguageTags.TCDL_ORIGINATING_PAGE_LINK_ATTRIBUTE);
		String componentURI = (String)attributes.get(LanguageTags.TCDL_DESTINATION_COMPONENT_LINK_ATTRIBUTE);
		String templateURI = (String)attributes.get(LanguageTags.TCDL_TEMPLATEURI_ATTRIBUTE);
		String linkAttributes = (String)attributes.get(LanguageTags.TCDL_LINK_ATTRIBUTES_LINK_ATTRIBUTE);
		if (linkAttributes == null)
		{
			linkAttributes = "";
		}
		String linkText = tag.getContents();
		if (linkText != null )
		{
			//remove whitespace
			linkText = linkText.trim();
			linkText = escapeLinkText(linkText);
		}
		String textOnFail = (String)attributes.get(LanguageTags.TCDL_TEXT_ON_FAIL_LINK_ATTRIBUTE);
		
		String addAnchor = (String)attributes.get(LanguageTags.TCDL_ADD_ANCHOR_LINK_ATTRIBUTE);
		 
		addObjectToContextHeaderWithDispose(context,COMPONENT_LINK_OBJECT,COMPONENT_LINK_VARIABLE,"",URI_NULL,LINKING_NAMESPACE_OBJECT,IMPORT_NAMESPACE_LINKING);
							
		StringBuffer result = new StringBuffer();
		result.append(START_CODE_BLOCK);
		result.append("Response.Write(");
		result.append(COMPONENT_LINK_VARIABLE);
		result.append(".GetLinkAsString(");
		result.append(QUOTE_CHAR);
		result.append(pageURI);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(componentURI);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(templateURI);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(linkAttributes);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(linkText);
		result.append(QUOTE_CHAR);
		result.append(", ");
		// textOnFail and addAnchor are written without quotes, so they must already be valid C#
		// expressions. A missing attribute is written as the text null.
		result.append(textOnFail);
		result.append(", ");
		result.append(addAnchor);
		result.append(")); ");
		result.append(END_CODE_BLOCK);
		return result.toString();
	}
	
	
  	/**
  	 * Escape every double quote in the link text with a backslash
  	 * @param linkText
  	 * @return
  	 */
  	private String escapeLinkText(String linkText)
  	{
  		if (linkText.indexOf(QUOTE_CHAR) > -1)
  		{
  			// Returning the delimiters as tokens lets each quote be prefixed with a backslash, so
  			// say "hi" becomes say \"hi\". Backslashes already in the text are left as they are.
  			StringTokenizer tokenizer = new StringTokenizer(linkText,QUOTE_CHAR,true);
  			StringBuffer newLinkText = new StringBuffer();
  			String token = "";
  			while (tokenizer.hasMoreTokens())
  			{
  				token = tokenizer.nextToken();
  				if (QUOTE_CHAR.equals(token))
  				{	  			
  					newLinkText.append("\\");
  				}
  				newLinkText.append(token);  				 				
  			}
  			linkText = newLinkText.toString();
  		} 		
  		
  		return linkText;
  	}
  	/**
  	 * Transform a CT_BinaryLink tag
  	 * @param tag
  	 * @param context
  	 * @return
  	 */
	public String transformBinaryLink(TCDLTag tag, TransformContext context)
	{
		
		Map attributes = tag.getAttributes();
		String binaryURI = (String)attributes.get(LanguageTags.TCDL_DESTINATION_COMPONENT_LINK_ATTRIBUTE);						
		String linkAttributes = (String)attributes.get(LanguageTags.TCDL_LINK_ATTRIBUTES_LINK_ATTRIBUTE);
		if (linkAttributes == null)
		{
			linkAttributes = "";
		}
		
		String linkText = tag.getContents();
		if (linkText != null )
		{
			//remove whitespace
			linkText = linkText.trim();
			linkText = escapeLinkText(linkText);
		}
		String textOnFail = (String)attributes.get(LanguageTags.TCDL_TEXT_ON_FAIL_LINK_ATTRIBUTE);			
				
		String anchor = (String)attributes.get(LanguageTags.TCDL_ADD_ANCHOR_LINK_ATTRIBUTE);
		
		addObjectToContextHeaderWithDispose(context,BINARY_LINK_OBJECT,BINARY_LINK_VARIABLE,"",URI_NULL,LINKING_NAMESPACE_OBJECT,IMPORT_NAMESPACE_LINKING);				
				
		StringBuffer result = new StringBuffer();
		result.append(START_CODE_BLOCK);
		result.append("Response.Write(");
		result.append(BINARY_LINK_VARIABLE);
		result.append(".GetLinkAsString(");
		result.append(QUOTE_CHAR);
		result.append(binaryURI);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		// Unlike the component link, the binary link's anchor is quoted as a string argument.
		result.append(anchor);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(linkText);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(linkAttributes);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(textOnFail);	
		result.append(")); ");
		result.append(END_CODE_BLOCK);
		return result.toString();
	}	
	
	
	/**
	 * Transform a CT_PageLink tag
	 * @param tag
	 * @param context
	 * @return
	 */
	private String transformPageLink(TCDLTag tag, TransformContext context)
	{
		
		Map attributes = tag.getAttributes();
		String pageURI = (String)attributes.get(LanguageTags.TCDL_DESTINATION_COMPONENT_LINK_ATTRIBUTE);						
		
		String linkAttributes = (String)attributes.get(LanguageTags.TCDL_LINK_ATTRIBUTES_LINK_ATTRIBUTE);
		if (linkAttributes == null)
		{
			linkAttributes = "";
		}
		
		String linkText = tag.getContents();
		if (linkText != null )
		{
			//remove whitespace 
			linkText = linkText.trim();
			linkText = escapeLinkText(linkText);
		}
		String textOnFail = (String)attributes.get(LanguageTags.TCDL_TEXT_ON_FAIL_LINK_ATTRIBUTE);
		
		//anchor and parameters are always passed empty
		String anchor = "";
		String parameters = "";
			
		addObjectToContextHeaderWithDispose(context,PAGE_LINK_OBJECT,PAGE_LINK_VARIABLE,"",URI_NULL,LINKING_NAMESPACE_OBJECT,IMPORT_NAMESPACE_LINKING);
		
		StringBuffer result = new StringBuffer();
		result.append(START_CODE_BLOCK);
		result.append("Response.Write(");
		result.append(PAGE_LINK_VARIABLE);
		result.append(".GetLinkAsString(");
		result.append(QUOTE_CHAR);
		result.append(pageURI);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(anchor);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(linkAttributes);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(linkText);
		result.append(QUOTE_CHAR);
		result.append(", ");
		result.append(textOnFail);
		result.append(", ");
		result.append(QUOTE_CHAR);
		result.append(parameters);
		result.append(QUOTE_CHAR);
		result.append(")); ");
		result.append(END_CODE_BLOCK);
		return result.toString();
	}
		
	
	private void addObjectToContextHeaderWithDispose(TransformContext context, String object, 
												   String variable, String constructorValue, 
												   String uri, String nameSpaceObject, String nameSpaceImport)
	{
		addObjectToContextHeader(context,object,variable,constructorValue,uri,nameSpaceObject,nameSpaceImport);
		
		StringBuffer footer = new StringBuffer();
		footer.append(variable);
		footer.append(".Dispose();");
		
		// The Dispose footer is keyed on URI_NULL rather than on the header's URI, so each object
		// type gets at most one Dispose line.
		addObjectToContextFooter(context,object,footer,URI_NULL);					
	}
	
	
	private void addObjectToContextHeader(TransformContext context, String object, 
												   String variable, String constructorValue, 
												   String uri, String nameSpaceObject, String nameSpaceImport)
	{		
		// Header objects are keyed by name and URI, so the same object type is declared again for
		// a different URI. Callers pass URI_NULL for objects declared once per page.
		if (!context.headerObjectExists(object,uri))
		{
			//Register the object in the context first so that the
			//header line is not duplicated during the same transformation
			context.addHeaderObject(object,uri);
			 
			StringBuffer header = new StringBuffer();
			header.append(object);
			header.append(" ");
			header.append(variable);
			header.append("= new ");
			header.append(object);
			header.append("(");
			header.append(constructorValue);
			header.append(");");
			context.setHeader(header.toString());
			
			addNameSpaceToContext(nameSpaceObject, context, nameSpaceImport);
		}
	}
	
	private void addNameSpaceToContext(String nameSpaceObject, TransformContext context, String importNameSpace)
	{
		// Each namespace import goes into the first line at most once, registered under URI_NULL.
		if (!context.headerObjectExists(nameSpaceObject,URI_NULL))
		{
			context.addHeaderObject(nameSpaceObject,URI_NULL);
			context.setFirstLine(importNameSpace);
		}		
	}
						
	
	/**
	 * wrap the header in CODE_BLOCK tags
	 */
	@Override
	public StringBuffer transformHeader(StringBuffer header)
		
	{
		// The header text sits on its own lines between the code block markers, so each header
		// statement stays inside one server-side block.
		StringBuffer result = new StringBuffer();
		result.append(START_CODE_BLOCK);
		result.append(StringUtils.NEWLINE_CHARACTER);
		result.append(header);
		result.append(StringUtils.NEWLINE_CHARACTER);
		result.append(END_CODE_BLOCK);
		return result;		
	}
	

	/**
	 * wrap the footer in CODE_BLOCK tags
	 */
	@Override
	public StringBuffer transformFooter(StringBuffer footer)
	{
		StringBuffer result = new StringBuffer();
		result.append(START_CODE_BLOCK);
		result.append(StringUtils.NEWLINE_CHARACTER);
		result.append(footer);
		result.append(StringUtils.NEWLINE_CHARACTER);
		result.append(END_CODE_BLOCK);
		return result;
	}
		
		
	/**
	 * Assemble the entire template - add the header and footer lines where necessary
	 * also If this is a page template, append a 'firstline' if the template has one.
	 */
	public StringBuffer assembleContent(StringBuffer body,TransformContext context)
	{
		String insertString = "";				
		
		StringBuffer result = new StringBuffer();
		
		//certain things need to go in the first line of the page - if they are there, put them in
		insertString = context.getFirstLine().toString();
		if (!"".equals(insertString))
		{			
			result.append(insertString);
			result.append(StringUtils.NEWLINE_CHARACTER);
		}			
		
		if (context.hasHeader)
		{
			result.append(transformHeader(context.getHeader()));
			result.append(StringUtils.NEWLINE_CHARACTER);
		}
		
		result.append(body);
		
		if (context.hasFooter)
		{						
			result.append(transformFooter(context.getFooter()));
		}
		
		return result;		
	}
	
	
	/**
	 * Dispatch the tag to the matching transformation by its name
	 */
	@Override
	public String transformTag(TCDLTag tag, TransformContext context)
	{		
		String result = null;
		String name = tag.getName();
		
		if (name.equals(LanguageTags.TCDL_COMPONENTPRESENTATION))
		{
			result = transformComponentPresentationTag (tag, context);
		}
		else if (name.equals(LanguageTags.TCDL_CONTENTHEADER))
		{
			result = transformContentHeader(tag,context);
		}
		else if (name.equals(LanguageTags.TCDL_FIRSTLINE))
		{
			result = transformFirstLineTag(tag,context);
		}
		else if (name.equals(LanguageTags.TCDL_INCREMENTTRACKINGKEY))
		{
			result = transformIncrementTrackingKeyTag(tag,context);
		}
		else if (name.equals(LanguageTags.TCDL_LINK))
		{
			result = transformLinkTag(tag,context);
		}
		else if (name.equals(LanguageTags.TCDL_RENDERHINT))
		{
			result = transformRenderHint(tag,context);
		}
		else if (name.equals(LanguageTags.TCDL_TARGETGROUP))
		{
			// TargetGroup content is produced through getContentsFromTag, so the tag itself writes
			// nothing here.
			result = "";
		}
		else
		{
			// Unrecognised tags pass their contents through unchanged.
			result = tag.getContents();
		}
		
		return result;
	}

	@Override
	public StringBuffer getContentsFromTag(TCDLTag currentTag, String inputItem, TransformContext context)
	{
		 
		StringBuffer result = new StringBuffer();
		
		log.debug("Processing tag {}", currentTag.getName());
		// TargetGroup, Conditions, Condition, Name and Value all go through processTargetGroup. It
		// only writes output for Conditions and ComponentPresentation children, so the other names
		// produce an empty buffer here.
		if (requiresSpecialAction(currentTag))
		{
			result = processTargetGroup(currentTag, inputItem, context);
			
			//No extra step required as the CP contents are all in here
			//just return the result
			return result;
		}
	
		//Code to handle non-targetgroup edge cases
		return getFullContentsFromTag(currentTag, inputItem, context); 
		
	}
	
	private StringBuffer processTargetGroup(TCDLTag tag, String inputItem,  TransformContext context)
	{
		StringBuffer result = new StringBuffer();		
		//default operator		
		String defaultOperator = AND_OPERATOR;
		
		if(tag.hasChildren())
		{
			
			
			// Opens the code block and the if statement. The conditions appended below form the
			// condition, and the first ComponentPresentation child closes it.
			result.append(START_CODE_BLOCK + StringUtils.NEWLINE_CHARACTER);
			result.append(" if (");
			ArrayList children = tag.children();
			Iterator childIterator = children.iterator();
			while (childIterator.hasNext())
			{
				TCDLTag child = (TCDLTag)childIterator.next();
				if (child.isStartTag())
				{
					String childName = child.getName();
					HashMap attributes = child.getAttributes();
					
					//check for the existence of attributes
					//negate will be one of true/false, absent or null
					String negate = "";
					String operator = "";
					if (attributes != null)
					{
						negate = (String)attributes.get(LanguageTags.TCDL_NEGATE_ATTRIBUTE);
						if (negate == null)
						{
							negate = "";
						}		
						operator = (String)attributes.get(LanguageTags.TCDL_OPERATOR_ATTRIBUTE);
						if (operator == null)
						{
							operator = "";
						}
					}
															
					//fall back to the default operator if the specified one is not valid
					if (!operatorMap.containsKey(operator))
					{
						operator = defaultOperator;
					}
					
					if (LanguageTags.TCDL_CONDITIONS.equals(childName))
					{	
						Boolean currentIsConditions = Boolean.TRUE;
						result.append(processConditions(child, inputItem, context, operator, currentIsConditions));																			
					}
					else if (LanguageTags.TCDL_COMPONENTPRESENTATION.equals(childName))
					{
						// Closes the if condition and leaves the code block so the component
						// presentation is written as page content. A code block is then reopened
						// only to close the brace, giving <% if ( ... ) { %>content<% } %>.
						result.append(" ) {" + StringUtils.NEWLINE_CHARACTER );
						result.append(END_CODE_BLOCK);						
						result.append(getFullContentsFromTag(child, inputItem, context));
						                 
						result.append(START_CODE_BLOCK);
						result.append(StringUtils.NEWLINE_CHARACTER + " }" + StringUtils.NEWLINE_CHARACTER);
						result.append(END_CODE_BLOCK);
						
					}
					
				}
			}
		}
		
		return result;
	}
	
	private StringBuffer processConditions(TCDLTag tag, String inputItem, TransformContext context, 
			  String tagOperator, Boolean currentIsConditions)
	{
		StringBuffer result = new StringBuffer();
		String negate = "";
		//default operator, as in processTargetGroup
		String operator = AND_OPERATOR;	
		String lastString = "";
		
		HashMap attributes = tag.getAttributes();
		
		//check for the existence of attributes
		//negate will be one of true/false or null			
		if (attributes != null)
		{			
			if (attributes.containsKey(LanguageTags.TCDL_NEGATE_ATTRIBUTE))
			{
				negate = (String)attributes.get(LanguageTags.TCDL_NEGATE_ATTRIBUTE);
			}
			//operator
			if (attributes.containsKey(LanguageTags.TCDL_OPERATOR_ATTRIBUTE))
			{				
				operator = (String)attributes.get(LanguageTags.TCDL_OPERATOR_ATTRIBUTE);
				if (operatorMap.containsKey(operator))
				{
					operator = (String)operatorMap.get(operator);
				}				
			}											
		}
		
		if (operatorMap.containsKey(tagOperator))
		{
			tagOperator = (String)operatorMap.get(tagOperator);
		}
	
		result.append(" ( ");
		
		//handle negation
		if (LanguageTags.TCDL_BOOLEAN_ATTRIBUTE_TRUE.equals(negate))
		{
			result.append("!");
		}
				
		boolean isFirst = true;
		
		if (tag.hasChildren())
		{
			
			ArrayList children = tag.children();
			Iterator childIterator = children.iterator();
			while (childIterator.hasNext())
			{
				TCDLTag child = (TCDLTag)childIterator.next();
				if (child.isStartTag())
				{	
					if (!isFirst)
					{
						//need a condition operator joining them
						log.debug("Operator is {}",operator);
						// Skip the joining operator when the buffer already ends in one. That
						// happens when a nested Conditions block has appended its own trailing
						// operator after its closing parenthesis.
						lastString = getOperatorFromConditionString(result);
						if (!isOperator(lastString))
						{
							result.append(operator);
						}
						lastString = operator;
					}		
					else
					{
						isFirst = false;
					}
						
				
					String childName = child.getName();				
				
					HashMap childAttributes = child.getAttributes();
					String childOperator = (String)childAttributes.get(LanguageTags.TCDL_OPERATOR_ATTRIBUTE);
					//default operator, as in processTargetGroup
					if (childOperator == null)
					{
						childOperator = AND_OPERATOR;
					}
				
					if (operatorMap.containsKey(childOperator))
					{
						childOperator = (String)operatorMap.get(childOperator);
					}					
				
					if (LanguageTags.TCDL_CONDITIONS.equals(childName))
					{					
						currentIsConditions = Boolean.TRUE; 
						result.append(processConditions(child, inputItem, context, childOperator, currentIsConditions));
						lastString = getOperatorFromConditionString(result);
					}
					else if (LanguageTags.TCDL_CONDITION.equals(childName))
					{				
						currentIsConditions = Boolean.FALSE; 
						result.append(processCondition(child, inputItem, context));
						lastString = getOperatorFromConditionString(result);
					}				
				}
			}
		}
		
		result.append(" ) ");
		lastString = "";
				
		//if a later sibling of this tag is a Conditions tag, join with the tag operator
		boolean addOperator = false;
		if (tag.hasParent())
		{
			TCDLTag parent = tag.parent();
			ArrayList parentChildren = parent.children();			
			// The scan for a later Conditions sibling starts right after this tag in its parent's
			// children. If one exists, this block has to end with the operator that joins it to
			// that sibling.
			int currentTagPos = parentChildren.lastIndexOf(tag);
			//start looking at the sibling after this tag
			currentTagPos++;
			
			TCDLTag currentChild;
			for (; currentTagPos < parentChildren.size(); currentTagPos++)
			{
				 currentChild = (TCDLTag)parentChildren.get(currentTagPos);				 
				 if ((currentChild.isStartTag()) && (LanguageTags.TCDL_CONDITIONS.equals(currentChild.getName())))
				 {
				 	addOperator = true;
				 	break;
				 }
			}	
		}	
		
		// currentIsConditions is reassigned by each child in the loop above. Inside a Conditions
		// block the trailing operator is therefore added only when the last start-tag child was a
		// Conditions block, or when there were no children; otherwise the enclosing block's
		// operator joins the two. Under the TargetGroup nothing else joins them, so it is always
		// added there. These reassignments stay local to this call and do not reach the caller.
		if (addOperator && (currentIsConditions || !LanguageTags.TCDL_CONDITIONS.equals(tag.parent().getName())))
		{
			lastString = getOperatorFromConditionString(result);
			if (!isOperator(lastString))
			{
				result.append(" " + tagOperator + " ");
			}
			lastString = tagOperator;
		}
		
		return result;
	}
	
	private StringBuffer processCondition(TCDLTag tag, String inputItem, TransformContext context)
	{
		HashMap attributes = tag.getAttributes();
		StringBuffer result = new StringBuffer();
		String conditionObjectType = (String)attributes.get(LanguageTags.TCDL_TYPE_ATTRIBUTE);
		String conditionOperator = (String)attributes.get(LanguageTags.TCDL_OPERATOR_ATTRIBUTE);
		boolean negate = LanguageTags.TCDL_BOOLEAN_ATTRIBUTE_TRUE.equals(attributes.get(LanguageTags.TCDL_NEGATE_ATTRIBUTE));
		String keyName = "";
		String keyValue = "";
		
		//handle negation
		result.append(" ");
		if (negate)
		{
			result.append("!");
		}
		result.append("(");
		
		if (tag.hasChildren())
		{
			ArrayList conditionChildren = tag.children();
			Iterator conditionIterator = conditionChildren.iterator();
			while (conditionIterator.hasNext())
			{
				TCDLTag conditionChild = (TCDLTag)conditionIterator.next();
				if (conditionChild.isStartTag())
				{
					if (LanguageTags.TCDL_NAME_ELEMENT.equals(conditionChild.getName()))
					{
						// Name and Value are cut straight out of the raw input between the child's
						// start and end tags, so their text reaches the generated C# unescaped.
						// inputItem must be the same string the tag indices were taken from.
						keyName = inputItem.substring(conditionChild.startTagEndIndex(),conditionChild.endTagStartIndex());
					}
					else if (LanguageTags.TCDL_VALUE_ELEMENT.equals(conditionChild.getName()))
					{
						keyValue = inputItem.substring(conditionChild.startTagEndIndex(),conditionChild.endTagStartIndex());
					}
				}
			}
		}	
		
		buildConditionExpression(conditionObjectType, result, context, keyName,
				conditionOperator, keyValue);
		
		result.append(" )");
		return result;
	}
		
	/**
	 * Append the C# expression for a single condition on a tracking key
	 * or customer characteristic to the result
	 * @param conditionObjectType
	 * @param result
	 * @param context
	 * @param keyName
	 * @param conditionOperator
	 * @param keyValue
	 */
	private void buildConditionExpression(String conditionObjectType,
										 StringBuffer result, 
										 TransformContext context, 
										 String keyName, 
										 String conditionOperator, 
										 String keyValue) 
	{
		// Unknown or missing operators map to null and match no branch below, so only the getter
		// expression is written. The string operators map to themselves, which is why their
		// untransformed constants can be compared here.
		conditionOperator = (String)operatorMap.get(conditionOperator);
		boolean isNumberComparison;
		isNumberComparison = isComparisonOperator(conditionOperator);	
		boolean isCustomerCharacteristics = false;
		if (LanguageTags.TCDL_TRACKING_TYPE_TRACKINGKEY.equals(conditionObjectType))
		{
			generateTrackingHeader(context,TRACKINGKEYS_OBJECT,TRACKINGKEYS_VARIABLE);											
			// Tracking keys are written without the null guard that customer characteristics get.
			result.append(TRACKINGKEYS_VARIABLE + ".GetKey(\"" + keyName + "\")");
		}
		else if (LanguageTags.TCDL_TRACKING_TYPE_CUSTOMERCHARACTERISTIC.equals(conditionObjectType))
		{
			isCustomerCharacteristics = true;
			//need the CustomerCharacteristics header object
			generateTrackingHeader(context,CUSTOMERCHARACTERISTICS_OBJECT,CUSTOMERCHARACTERISTICS_VARIABLE);
			String getterMethodCall = CUSTOMERCHARACTERISTICS_VARIABLE + ".GetValue(\"" + keyName + "\")";
				// For a customer characteristic "age" with operator &gt; and value 18 this
				// produces ((customerCharacteristics.GetValue("age") != null) &&
				// (Convert.ToInt32(customerCharacteristics.GetValue("age")) > 18)). The two
				// parentheses left open here are closed after the operator part.
				result.append("(");
				result.append("(" + getterMethodCall + " != null)" );
				result.append(" && (");
				if(isNumberComparison)
				{
					result.append("Convert.ToInt32");
					result.append("(");
				}
				
				result.append(getterMethodCall);
				if(isNumberComparison)
				{
					result.append(")");
				}
		}	
		// Numeric comparisons append keyValue without quotes; every other operator wraps it in
		// quotes.
		if (isNumberComparison)
		{				
			result.append(" " + conditionOperator);				
			//these are both numeric values
			result.append(" " + keyValue);
		}
		else if (CONDITION_CONTAINS_OPERATOR.equals(conditionOperator))
		{
			result.append(".IndexOf(\"" + keyValue + "\") > -1");
		}
		else if (CONDITION_STARTSWITH_OPERATOR.equals(conditionOperator))
		{
			result.append(".StartsWith(\"" + keyValue + "\")");
		}
		else if (CONDITION_ENDSWITH_OPERATOR.equals(conditionOperator))
		{
			result.append(".EndsWith(\"" + keyValue + "\")");
		}
		else if (CONDITION_STRINGEQUALS_OPERATOR.equals(conditionOperator))
		{
			result.append(".Equals(\"" + keyValue + "\")");
		}
		
		
		// Closes the two parentheses opened for the customer characteristic null guard.
		if (isCustomerCharacteristics )
		{
			result.append("))");
		}
	}
		
	
	/**
	 * Expects an operator already mapped to C#. "=" becomes "==" and so counts as a numeric
	 * comparison.
	 */
	private boolean isComparisonOperator(String operator)
	{
		if (CONDITION_EQUALS_TRANSFORMED.equals(operator))
		{
			return true;
		}
		else if (CONDITION_LESSTHAN_TRANSFORMED.equals(operator))
		{
			return true;
		}
		else if (CONDITION_GREATERTHAN_TRANSFORMED.equals(operator))
		{
			return true;
		}
		else if (CONDITION_NOTEQUAL_TRANSFORMED.equals(operator))
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isOperator(String compareString)
	{
		// Trimmed so that a four-character tail such as " && " compares as "&&".
		compareString = compareString.trim();
		if ("&&".equals(compareString))
		{
			return true;
		}
		else if ("||".equals(compareString))
		{
			return true;
		}	
				
		return false;
	}
	
	private String getOperatorFromConditionString(StringBuffer conditionBuf)
	{
		//if the last four characters of the buffer are 'operator' surrounded by ' ' then
		//record a new operator to be added to the next string if required
		String conditionString = conditionBuf.toString();
		// The joining operators are stored as " && " and " || ", exactly four characters, so the
		// last four characters of the buffer show whether an operator was just appended. For " ( a
		// ) && " this returns " && ". Buffers shorter than four characters return a placeholder
		// that isOperator rejects.
		int lastOpIndex = conditionString.length() - 4;
		if (lastOpIndex > -1)
		{
			//the last four characters of the string
			conditionString = conditionString.substring(lastOpIndex);
		}
		else 
		{
			//the last four characters do not match the operator pattern
			conditionString = "NotAnOperatorAtAll";
		}
		
		return conditionString;
	}
	
	private boolean requiresSpecialAction(TCDLTag tag)
	{
		boolean result = false;
		String tagName = tag.getName();
		if (requiresSpecialActionElement.contains(tagName))
		{
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Transform a CT_Link tag
	 * @param tag
	 * @param context
	 * @return
	 */
	private String transformLinkTag(TCDLTag tag, TransformContext context)
	{
		String result = "";			
		String linkType = (String)tag.getAttributes().get(LanguageTags.TCDL_TYPE_ATTRIBUTE);
						
		if (LanguageTags.TCDL_LINK_TYPE_BINARY.equals(linkType))
		{
			result = transformBinaryLink(tag, context);
		}			
		else if (LanguageTags.TCDL_LINK_TYPE_COMPONENT.equals(linkType))
		{
			result = transformComponentLink(tag, context);
		}
		else if (LanguageTags.TCDL_LINK_TYPE_PAGE.equals(linkType))
		{
			result = transformPageLink(tag, context);							
		}
		else
		{
			// Unknown or missing link types produce an empty string.
			log.debug("Couldn't match a link type to {}", linkType);
		}			
				
		return result;
	}	

	private void addObjectToContextFooter(TransformContext context, 
										  String object, 
										  StringBuffer contents,
										  String uri) 
	{
		if (!context.footerObjectExists(object,uri))
		{
			context.addFooterObject(object,uri);
			context.setFooter(contents.toString());
		}		
	}


												
	/**
	 * Transform an incrementTrackingKey tag
	 * @param tag
	 * @param context
	 * @return
	 */	
	private String transformIncrementTrackingKeyTag(TCDLTag tag, TransformContext context)
	{				
		StringBuffer result = new StringBuffer();
		//make sure the TrackingKeys header object exists
		generateTrackingHeader(context,TRACKINGKEYS_OBJECT,TRACKINGKEYS_VARIABLE);
		
		HashMap attributes = tag.getAttributes();										
		String keyName = (String)attributes.get(LanguageTags.TCDL_NAME_ATTRIBUTE);
		//perform the same transformations that we would for a condition
		//as they are identical
		//the not-equal entity goes before its parts, and after = so that != stays
		keyName = StringUtils.replace(keyName,CONDITION_EQUALS_OPERATOR,CONDITION_EQUALS_TRANSFORMED);
		keyName = StringUtils.replace(keyName,CONDITION_NOTEQUAL_OPERATOR,CONDITION_NOTEQUAL_TRANSFORMED);
		keyName = StringUtils.replace(keyName,CONDITION_GREATERTHAN_OPERATOR,CONDITION_GREATERTHAN_TRANSFORMED);
		keyName = StringUtils.replace(keyName,CONDITION_LESSTHAN_OPERATOR,CONDITION_LESSTHAN_TRANSFORMED);
			
		String componentURI = (String)attributes.get(LanguageTags.TCDL_TCMURI_ATTRIBUTE);
		
		//if there is a componentURI use it, if not, omit it		
		result.append(START_CODE_BLOCK);
		result.append(TRACKINGKEYS_VARIABLE);						
								
		// Without a tcmURI the key is incremented without a component.
		if (componentURI == null || "".equals(componentURI))
		{
			result.append(".IncrementKey(\"");
			result.append(keyName);
			result.append("\");");
		}
		else
		{
			result.append(".IncrementKeyForComponent(\"");
			result.append(keyName);
			result.append(QUOTE_CHAR);
			result.append(", ");
			result.append(QUOTE_CHAR);
			result.append(componentURI);
			result.append(QUOTE_CHAR);
			result.append(");");
		}
		result.append(END_CODE_BLOCK);
		
		
		//add the associated footer:
		StringBuffer footer = new StringBuffer();
		footer.append(TRACKINGKEYS_VARIABLE);
		footer.append(".ExecuteUpdate();");		
				
		
		// ExecuteUpdate is added to the footer once, however many increment tags there are.
		addObjectToContextFooter(context,TRACKINGKEYS_OBJECT,footer,URI_NULL);	
		
		return result.toString();
	}


	private void generateTrackingHeader(TransformContext context, 
								      String objectName, 
								      String objectVariable) 
	{
		// The WAIPage is registered before the tracking object because the tracking objects are
		// constructed from waiPage.
		generateWAIPageHeader(context);
		
		//now that we know we have a waipage object		
		if (CUSTOMERCHARACTERISTICS_OBJECT.equals(objectName))
		{
			//construct from the user of the WAIPage
			String constructorVariable = WAI_PAGE_VARIABLE_USER_MEMBER;
			// CustomerCharacteristics also gets a Dispose footer. TrackingKeys gets none here; its
			// footer line is ExecuteUpdate, added only by the increment tag.
			addObjectToContextHeaderWithDispose(context,objectName,objectVariable,constructorVariable,WAI_PAGE_VARIABLE, WAI_NAMESPACE_OBJECT, IMPORT_NAMESPACE_WAI);
		}
		else
		{
			String constructorVariable = WAI_PAGE_VARIABLE;		
			addObjectToContextHeader(context,objectName,objectVariable,constructorVariable,WAI_PAGE_VARIABLE, WAI_NAMESPACE_OBJECT, IMPORT_NAMESPACE_WAI);
		}
	}
	
	private void generateWAIPageHeader(TransformContext context)
	{
		String pageURI = context.getItemURI();
		// An empty item URI falls back to tcm:0-0-0, but a null one is passed through. The WAIPage
		// header is keyed on URI_NULL, so the page declares waiPage once, with the first URI.
		if ("".equals(pageURI))
		{
			pageURI = URI_NULL;
		}
		String constructorValue = QUOTE_CHAR + pageURI + QUOTE_CHAR + ", HttpContext.Current";
		addObjectToContextHeader(context,WAI_PAGE_OBJECT,WAI_PAGE_VARIABLE,constructorValue,URI_NULL,WAI_NAMESPACE_OBJECT,IMPORT_NAMESPACE_WAI);	
	}
	
	/**
	 * transform the Firstline tag - if we encounter one here 
	 * it should be preserved for inserting into the first line
	 * of a page template
	 * @param tag
	 * @param context
	 * @return
	 */
	private String transformFirstLineTag(TCDLTag tag, TransformContext context)
	{
		context.setFirstLine(tag.getContents());
		return "";		
	}


	private String transformComponentPresentationTag(TCDLTag tag, TransformContext context) 
	{
		String result = "";
		// Only start tags carry the type attribute; end tags and unknown types yield an empty
		// string.
		if (tag.isStartTag())
		{
			String cpType = (String)tag.getAttributes().get(LanguageTags.TCDL_TYPE_ATTRIBUTE);
			if (LanguageTags.TCDL_DYNAMIC_CP_ATTRIBUTE.equals(cpType))
			{
				result = transformComponentPresentation(tag, context);								
			}
			else if (LanguageTags.TCDL_EMBEDDED_CP_ATTRIBUTE.equals(cpType))
			{
				result = transformEmbeddedComponentPresentation(tag);												
			}
		}
		return result;
	}
}
