package com.telmerex.transformer;

import java.util.TreeMap;

/**
 * This interface defines the method signatures that must be present in all
 * classes designed to transform TCM Managed TCDL content into format specific
 * content - for example ASP or JSP.
 *
 * 
 */
public interface Transformer {

    /**
     * @param dataModel The data model which was built earlier in the transformation
     * process and which is to be used for building content.
     * @param inputItem The String containing the original raw TCDL file content.
     * @param transformContext Used to hold contextual information on the current transform request. 
     * @return transformed text.
     */
    public StringBuffer startProcessingItem(String inputItem,TreeMap dataModel,TransformContext transformContext);

    /**
     * Transform the supplied TCDL tag into a string.
     * @param tag The TCDL tag to be processed.
     * @param transformContext Used to hold contextual information on the current transform request.  This
     * is an optional parameter which can be used, for example, to avoid processing the tag.
     * @return transformed text.
     */
    public String transformTag(TCDLTag tag, TransformContext transformContext);

    /**
     * Get the contents of the tag within the output format by translating all the
     * TCDL  that the tag contains.
     * @param tag The tag whose content is to be processed.
     * @param inputItem The String containing the original raw TCDL file content.
     * Used to help output the correct content in the format relevant to this transformer.
     * @param transformContext Used to hold contextual information on the current transform request. This
     * is an optional parameter which can be used, for example, to avoid processing the tag.
      * @return transformed text.
     */
    public StringBuffer getContentsFromTag(TCDLTag tag, String inputItem, TransformContext transformContext);

    /**
     * Write the header text for an output file.
     * @param header The string to be transformed.
     * @return transformed text.
     */
    public StringBuffer transformHeader(StringBuffer header);

    /**
     * Write the footer text for an output file.
     * @param footer The string to be transformed.
     * @return transformed text.
     */
    public StringBuffer transformFooter(StringBuffer footer);

    /**
     * @param input A buffer containing all of the contents of all TCDL tags in
     * an item.
     * @param transformContext Context which determines the output transformation.
     * @return transformed text.
     */
    public StringBuffer assembleContent(StringBuffer input, TransformContext transformContext);

}
