package com.telmerex.transformer;

import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main class in the transformer package and is responsible for
 * transforming files built using the Telmerex Content Delivery Language (TCDL)
 * into files which have been translated into the script appropriate to the
 * format required. A single file is transformed at a time.
 * <p>
 * The processor will create a new folder called "transformed" within the
 * directory that contained the original item and writes the result there.
 *
 */
public class TransformProcessor {
    /**
     * Shared by all instances and handed out through getLog().
     */
    private static Logger log = LoggerFactory.getLogger(TransformProcessor.class);
    /**
     * The name of the directory in which the transformed files will be placed.
     */
    public static final String OUTPUT_DIR = "transformed"; //NOI18N

    /**
     * The transformer used when no transformer class name is given.
     */
    protected static final String DEFAULT_CLASS_NAME
            = "com.telmerex.transformer.ASPDotNETTransformer"; // NOI18N

    /**
     * Set once by a constructor; getTransformer either returns an instance or throws, so a
     * constructed processor always has one.
     */
    private Transformer transformer = null;

    /**
     * Create an instance of the transform processor using the default
     * transformer.
     * @throws TCDLTransformerException If an instance of the transformer cannot
     * be created.
     */
    public TransformProcessor() throws TCDLTransformerException {
        transformer = getDefaultTransformer();
    }

    /**
     * Create an instance of the transform processor using the named
     * transformer.
     * @param transformerClassName The name of the transformer class.
     * @throws TCDLTransformerException If an instance of the transformer cannot
     * be created.
     */
    public TransformProcessor(String transformerClassName) throws
            TCDLTransformerException {
        transformer = getTransformer(transformerClassName);
    }

    /**
     * Get an instance of a the default transformer.
     * @return A transformer object.
     * @throws TCDLTransformerException
     */
    private Transformer getDefaultTransformer() throws TCDLTransformerException {

        return getTransformer(DEFAULT_CLASS_NAME);
    }


    /**
     * Get an instance of a transformer.
     * @param transClass The name of the transformer class to instantiate.
     * @return A transformer object.
     * @throws TCDLTransformerException
     */
    public static Transformer getTransformer(String transClass)
            throws TCDLTransformerException {
        try {
            // The named class needs an accessible no-argument constructor. If the class does not
            // implement Transformer, the cast below throws an unchecked ClassCastException, which
            // these catch blocks do not wrap.
            Class c = Class.forName(transClass);
            return (Transformer) c.newInstance();
        }catch (ClassNotFoundException e) {
            throw new TCDLTransformerException("ClassNotFoundException; Could not instantiate Transformer: " + transClass, e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            throw new TCDLTransformerException("IllegalAccessException; Could not instantiate Transformer: " + transClass, e); //$NON-NLS-1$
        } catch (InstantiationException e) {
            throw new TCDLTransformerException("InstantiationException; Could not instantiate Transformer: " + transClass, e); //$NON-NLS-1$
        }
    }



    /**
     * Transforms the given TCDL file and writes the result to a file with the
     * same name in the "transformed" subdirectory of the file's directory.
     * @param transformFile The file for transformation.
     * @param charsetName The name of a valid character set encoding, or null
     * to use the default.
     * @return The transformed content file.
     * @throws TCDLTransformerException
     */
    public File transformItem(File transformFile, String charsetName) throws
            TCDLTransformerException {
        // Get the parent dir of this file record - we are going to write our 
        // output to a subdirectory of it
        File parentDir = transformFile.getParentFile();
        // The output keeps the input's name under a "transformed" sibling folder, e.g.
        // /site/pages/index.tcdl becomes /site/pages/transformed/index.tcdl. The input must have a
        // parent directory, since getParentFile() returns null for a bare relative name.
        String currentFileName = transformFile.getName();
        String resultPath = parentDir.getAbsolutePath() +
                FileUtils.PATH_SEPARATOR + OUTPUT_DIR;
        File transformedSubDir = new File(resultPath);
        String resultFileName = resultPath + FileUtils.PATH_SEPARATOR +
                currentFileName;
        // One context per item, passed to both processItem and assembleContent, so whatever tag
        // processing records is available when the content is assembled.
        TransformContext transformContext = new TransformContext();
        File resultFile = null;
        try {
            // Read the file, using the given character set if there is one
            String itemFile = null;
            // The same charsetName is used for reading and writing, so the output keeps the
            // input's encoding.
            if (charsetName != null) {
                itemFile = FileUtils.readEncodedFile(transformFile, charsetName);
            } else {
                itemFile = FileUtils.readFile(transformFile);
            }
            // Process the file one element at a time
            StringBuffer output = processItem(itemFile, transformContext);
            // Get  all header, footer and item items together
            StringBuffer result = transformer.assembleContent(output,
                    transformContext);
            // Write the result to a file
            resultFile = new File(resultFileName);
            // The folder is made only after parsing and assembly succeed, so a failed transform
            // leaves no new empty folder. A single mkdir is enough because the parent is the
            // input's own directory.
            if (!transformedSubDir.exists()) {
                transformedSubDir.mkdir();
            }
            if (charsetName != null) {
                FileUtils.writeEncodedFile(resultFile, result.toString(), charsetName);
            } else {
                FileUtils.writeFile(resultFile, result.toString());
            }
            return resultFile;

        } catch (IOException e) {
            // Read and write IOExceptions are both wrapped, naming the source and target files.
            String message = "Error transforming item " + currentFileName +
                    " into " + resultFileName;
            throw new TCDLTransformerException(message, e);
        }
    }



    /**
     * Transforms the given TCDL file using the default character set.
     * @param transformFile The file for transformation.
     * @return The transformed content file.
     * @throws TCDLTransformerException
     */
    public File transformItem(File transformFile) throws
            TCDLTransformerException {
        // A null charset selects FileUtils.readFile and FileUtils.writeFile.
        return transformItem(transformFile, null);
    }

    /**
     * Process the given String, slicing and dicing it into
     * the data model and transforming it in the same step.
     * @param inputItem String to be parsed into data model and transformed into target language.
     * @param transformContext Context which determines the output transformation.
     * @return StringBuffer containing the result of the transformation.
     * @throws TCDLTransformerException
     */
    StringBuffer processItem(String inputItem, TransformContext transformContext)
            throws TCDLTransformerException {
        // The raw text goes to the parser and also, with the resulting model, to the transformer.
        TCDLParser parser = new TCDLParser(inputItem);
        TreeMap dataModel = parser.buildDataModel(inputItem);
        return transformer.startProcessingItem(inputItem, dataModel, transformContext);
    }

    public static Logger getLog(){
        return log;
    }
}
