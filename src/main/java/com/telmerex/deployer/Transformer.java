package com.telmerex.deployer;

import java.io.File;

/**
 * Basic transformer interface.
 */
public interface Transformer {

  /**
   * Codes are those produced by TransformProcessor.setDynamicComponentLanguage, 1 to 6.
   */
  void setTargetLanguage(int targetLanguage);

  /**
   * Performs the transformation.
   *
   * @param itemURI       URI of the item being transformed
   * @param transformFile file to transform
   * @param encoding      source encoding of the file
   * @param targetDir     directory for the transformed output
   *
   * @return the transformed file
   */
  File transform(String itemURI, File transformFile, String encoding, File targetDir)
      throws ProcessingException;
}
