/*
 * Wraps a transformer chosen by class name. The constructor loads the class and checks whether it,
 * or a superclass, directly implements the legacy com.telmerex.transformer.Transformer interface;
 * if so, legacy mode is set, no instance is kept, and every transformItem call builds a legacy
 * processor by reflection. Otherwise one instance of this package's Transformer is created and
 * held for reuse, configured from the /Deployer/TCDLEngine section, given a target language, and
 * asked to write results into a "transformed" folder beside each input file. Both language setters
 * do nothing in legacy mode.
 */
package com.telmerex.deployer;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.transformer.TCDLTransformerException;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates Transformer instance, transforms items and returns the file reference to transformed items
 */
public class TransformProcessor implements Configurable {

  private static Logger log = LoggerFactory.getLogger(TransformProcessor.class);

  public static final String OUTPUT_DIR = "transformed";

  private String transformerClassName;
  private Transformer transformer = null;
  private boolean backwardsCompatibilityTcdl = false;

  public TransformProcessor(String transformerClassName) throws ProcessingException {
    this.transformerClassName = transformerClassName;

    Class clazz = null;
    try {
      clazz = Class.forName(transformerClassName);
    } catch (ClassNotFoundException e) {
      throw new ProcessingException("ClassNotFoundException; Could not load Transformer class : " + transformerClassName, e);
    }
    // In legacy mode transformer stays null, so every later use of it sits behind a check on this
    // flag.
    backwardsCompatibilityTcdl = implementsInterface(clazz, "com.telmerex.transformer.Transformer");
    if (!backwardsCompatibilityTcdl) {
      transformer = getTransformer(transformerClassName);
    } else {
      log.info("TCDL in backward compatibility mode");
    }
  }

  public void configure(Configuration configuration) throws ConfigurationException {
    // Only a non-legacy transformer that is also Configurable receives configuration.
    if (transformer != null && transformer instanceof Configurable)
    {
      Configuration mainConfiguration = ConfigurationHelper.getConfiguration(configuration, "/Deployer/TCDLEngine");
      // A missing TCDLEngine section is replaced by an empty configuration with that name, so the
      // transformer is still configured.
      if(mainConfiguration == null)
        mainConfiguration = new Configuration("TCDLEngine");
      ((Configurable)transformer).configure(mainConfiguration);
    }
  }

  /**
   * Checks whether the given interface class implemented by a class (extends or implements)
   *
   * @param clazz         class to check as implementer of interface
   * @param interfaceName name of Interface
   *
   * @return true if the specified class is an implementer of the given interface
   */
  private static boolean implementsInterface(Class clazz, String interfaceName) {
    // Only interfaces declared directly on each class in the chain are compared, by full name; one
    // reached only through another interface is not matched.
    Class[] interfaces = clazz.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      if (interfaceName.equals(interfaces[i].getName())) {
        return true;
      }
    }
    // Recursion walks up the superclasses and stops when getSuperclass returns null, at Object or
    // for an interface, giving false.
    return ((clazz.getSuperclass() == null) ? false : implementsInterface(clazz.getSuperclass(), interfaceName));
  }

  public static Transformer getTransformer(String transformerClassName) throws ProcessingException {
    try {
      Class c = Class.forName(transformerClassName);
      // Needs an accessible no-argument constructor; a class that is not a Transformer fails the
      // cast with a ClassCastException, which none of the catch blocks below wraps.
      return (Transformer) c.newInstance();

    } catch (ClassNotFoundException e) {
      throw new ProcessingException("ClassNotFoundException; Could not instantiate Transformer: " + transformerClassName, e);
    } catch (IllegalAccessException e) {
      throw new ProcessingException("IllegalAccessException; Could not instantiate Transformer: " + transformerClassName, e);
    } catch (InstantiationException e) {
      throw new ProcessingException("InstantiationException; Could not instantiate Transformer: " + transformerClassName, e);
    }
  }

  /**
   * Maps the dynamic component language name to a numeric target language code.
   */
  public void setDynamicComponentLanguage(String dcpLanguage) {
    if (!backwardsCompatibilityTcdl) {
      // Null or empty input leaves the transformer's current language unchanged.
      if (dcpLanguage != null && dcpLanguage.length() > 0) {
        // 4 is the fallback for any name not matched: "JSP 2.0" starts with "JSP" and gives 3,
        // while "ASP VBScript" must match exactly, so "ASP VBScript 5" falls through to 4.
        int language = 4;
        if (dcpLanguage.equals("ASP VBScript"))
          language = 2;
        else if (dcpLanguage.equals("ASP JScript"))
          language = 1;
        else if (dcpLanguage.startsWith("JSP"))
          language = 3;
        else if (dcpLanguage.startsWith("ASCX"))
          language = 5;
        else if (dcpLanguage.startsWith("REL"))
          language = 6;
        else
          language = 4;
        transformer.setTargetLanguage(language);
      }
    }
  }

  /**
   * Allows the target language to be specified directly.
   *
   * @param targetLanguage the numeric target language code
   */
  public void setTargetLanguage(Integer targetLanguage) {
    if (!backwardsCompatibilityTcdl) {
      // The Integer is unboxed here, so a null value cannot be passed on.
      transformer.setTargetLanguage(targetLanguage.intValue());
    }
  }

  public File transformItem(String itemURI, File transformFile, String charsetName) throws ProcessingException {
    log.debug("Transforming file " + transformFile.getAbsolutePath() + " source encoding " + charsetName);
    File resultFile = null;
    if (backwardsCompatibilityTcdl) {
      resultFile = callBackwardsCompatibleTCDL(transformFile, charsetName);
    } else {
      File parentDir = transformFile.getParentFile();
      File transformedSubDir = new File(parentDir, OUTPUT_DIR);
      // The output folder sits beside the input file, as a sibling named by OUTPUT_DIR, and is
      // created only when it is not there yet.
      if (!transformedSubDir.exists()) {
        transformedSubDir.mkdir();
      }
      // The same transformer instance serves every item, so its target language carries over
      // between calls.
      resultFile = transformer.transform(itemURI, transformFile, charsetName, transformedSubDir);
    }
    return resultFile;
  }


  public static Logger getLog() {
    return log;
  }

  private File callBackwardsCompatibleTCDL(File transformFile, String charsetName) throws ProcessingException {
    // Loads the legacy transformer processor by reflection and delegates the transformation to it
    try {
      // A fresh legacy processor is built on each call with the class name as its only constructor
      // argument; itemURI is not passed on in this mode.
      com.telmerex.transformer.TransformProcessor transformProcessor = (com.telmerex.transformer.TransformProcessor)
          ReflectionUtil.loadClassInstance("com.telmerex.transformer.TransformProcessor", com.telmerex.transformer.TransformProcessor.class, new Object[]{
              transformerClassName});
      return transformProcessor.transformItem(transformFile, charsetName);
    } catch (TCDLTransformerException e) {
      throw new ProcessingException("Backwards compatible TCDL: TCDLTransformerException ", e);
    } catch (TelmerexReflectionException e) {
      throw new ProcessingException("Backwards compatible TCDL: TelmerexReflectionException ", e);
    }
  }

}
