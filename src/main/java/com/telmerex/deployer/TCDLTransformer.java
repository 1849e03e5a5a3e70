package com.telmerex.deployer;

import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Wraps the TCDL transformer.<br/>
 * Handles transforming TCDL pages stored in a file.
 *
 */
public class TCDLTransformer extends com.telmerex.tcdl.TCDLTransformer implements Transformer {

    /** {@inheritDoc} */
    public void setTargetLanguage(int languageId) {
        super.setTargetLanguage(languageId);
    }

    public File transform(String itemURI, File sourceFile, String charsetName, File targetDirectory) throws ProcessingException {
        // The output keeps the source file name inside the target directory. "page.aspx" with
        // target "/out" gives "/out/page.aspx", and any existing file there is overwritten.
        File outputFile = new File(targetDirectory, sourceFile.getName());

        try {
            // The source is read fully before the output is opened, so the target can be the
            // source file itself without its content being truncated before it is read.
            String content = readFileAsString(sourceFile, charsetName);
            Writer w = getWriter(outputFile, charsetName);
            try {
                transform(itemURI, content, w);
            } finally {
                // Closed in finally so the file handle is released even when transformation fails.
                // Partly written output is left in place.
                w.close();
            }
            return outputFile;
        } catch (TCDLTransformerException e) {
            // Read failures also arrive as TCDLTransformerException, so they are reported with
            // this message too.
            throw new ProcessingException("Could not transform tcdl file " + outputFile.getAbsolutePath(), e);
        } catch (IOException ex) {
            throw new ProcessingException("Unable to write destination file " + outputFile.getAbsolutePath(), ex);
        }
    }

    /**
     * Transforms the content of the targetFile and writes it to the Writer.
     * @param itemURI The ItemURI of the referring file
     * @param input the TCDL formated string
     * @param target the Writer
     * @throws TCDLTransformerException On an error
     */
    public void transform(String itemURI, String input, Writer target) throws TCDLTransformerException {
        try {
            super.process(itemURI, input, null, target);
        } catch (ProcessingException e) {
            throw new TCDLTransformerException("Could not transform tcdl input string ", e);
        }
    }

    /**
     * Returns the Writer for the outputFile using the given encoding, or the platform default when none is given.
     * @param outputFile the output file to write to
     * @return the Writer
     * @throws FileNotFoundException if the outputFile could not be opened
     * @throws UnsupportedEncodingException if the file encoding is unsupported
     */
    private Writer getWriter(File outputFile, String charsetName) throws FileNotFoundException, UnsupportedEncodingException {
        Writer w;
        // A null charset means the platform default encoding, both here and when reading the
        // source.
        if (charsetName != null) {
            w = new OutputStreamWriter(new FileOutputStream(outputFile), charsetName);
        } else {
            w = new OutputStreamWriter(new FileOutputStream(outputFile));
        }
        return w;
    }

    /**
     * Read the source file into a string.
     * @return The contents of the file in a string
     * @throws TCDLTransformerException an error occurs reading the sourcefile in a string
     */
    private String readFileAsString(File sourceFile, String charsetName) throws TCDLTransformerException {
        String itemFile = null;

        try {
            if (charsetName != null) {
                itemFile = FileUtils.readEncodedFile(sourceFile, charsetName);
            } else {
                itemFile = FileUtils.readFile(sourceFile);
            }
        } catch (IOException e) {
            throw new TCDLTransformerException("Unable to read source file " + sourceFile.getAbsolutePath(), e);
        }
        return itemFile;
    }
}
