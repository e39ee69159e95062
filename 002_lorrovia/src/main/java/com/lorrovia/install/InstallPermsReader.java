package com.lorrovia.install;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Exposes methods to read in the name/value pairs from an XML based install component perm file.
 * 
 */
public class InstallPermsReader {
  // CHECKSTYLE:OFF
  /** Revision id for this class. **/
  public static final String REVISION_ID =
      "$Id: InstallPermsReader.java,v 1.7.2.1.2.4 2007/09/14 21:07:21 builder Exp $";
  /** Tag used to define the release this class is included in. **/
  public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
  // CHECKSTYLE:ON
  /** Installer file overwrite option: always overwrite file if you can get. **/
  public static final String opOVERWRITE_ALWAYS = "OVERWRITE_ALWAYS";
  /**
   * Installer file overwrite option: never overwrite file.
   **/
  public static final String opOVERWRITE_NEVER = "OVERWRITE_NEVER";
  /**
   * Installer file overwrite option: overwrite file if it's strictly older than one that is being
   * installed.
   **/
  public static final String opOVERWRITE_STRICTLY_OLDER = "OVERWRITE_STRICTLY_OLDER";
  /**
   * Installer file overwrite option: overwrite file if it's older than one that is being installed.
   **/
  public static final String opOVERWRITE_SAME_AND_OLDER = "OVERWRITE_SAME_AND_OLDER";
  /**
   * Installer file overwrite option: Move a file to a products temporary directory.
   **/
  public static final String opRETIRE = "RETIRE";
  /** Installer backup option: Never perform a backup. **/
  public static final String bpBACKUP_NEVER = "BACKUP_NEVER";
  /** Installer backup option: Move a file to a products temporary directory. **/
  public static final String bpBACKUP_ALWAYS = "BACKUP_ALWAYS";
  /** Installer backup option: Copy (Dont move!) a file to a products temporary directory. **/
  public static final String bpBACKUP_ALWAYS_COPY = "BACKUP_ALWAYS_COPY";
  /** Installer backup option: Backup a file to a products temporary directory on overwrite. **/
  public static final String bpBACKUP_ON_OVERWRITE = "BACKUP_ON_OVERWRITE";
  /**
   * Installer backup option: Backup a file to a products temporary directory if it's older than one
   * that is being installed.
   **/
  public static final String bpBACKUP_OLDER_ON_OVERWRITE = "BACKUP_OLDER_ON_OVERWRITE";
  /**
   * Installer backup option: Backup a file to a products temporary directory if it's newer than one
   * that is being installed.
   **/
  public static final String bpBACKUP_NEWER_ON_OVERWRITE = "BACKUP_NEWER_ON_OVERWRITE";
  /**
   * Release type: full release.
   **/
  public static final String rtFULL = "FULL";
  /**
   * Release type: patch release.
   **/
  public static final String rtPATCH = "PATCH";
  /** Status Tag for an Architect release. **/
  public static final String stGA = "GA";
  /** Component Status Tag. **/
  public static final String stBETA = "BETA";
  /** Status Tag for an Architect release. **/
  public static final String stALPHA = "ALPHA";
  /**
   * Sax parser factory.
   **/
  private static SAXParserFactory factory = SAXParserFactory.newInstance();
  /**
   * A file path defined by the calling class used for reporting.
   */
  private String filePath = null;
  /**
   * The default revision of a Component Perm File.
   */
  protected String defaultVersion = "";

  /**
   * Constructor.
   */
  public InstallPermsReader() {
    super();
  }

  /**
   * Reads the specified install permissions file.
   * 
   * @param path A file path used for reporting.
   * @param file The InputStream to the file.
   * @param uri The uri to pass to the Handler.
   * 
   * @param validate <code>true</code> if validation should be enforce on the xml file.
   * @return Returns the default revision of the perm file.
   * @throws IOException if their is any nature of IO error.
   * @throws ParserConfigurationException if the parser cannot be configured.
   * @throws SAXException when things go wrong.
   */
  public String parse(String path, InputStream file, String uri,
      boolean validate) throws IOException,
      ParserConfigurationException, SAXException {
    // This is stored before parsing so that error, warning and fatal callbacks can report it when
    // the system id gives nothing useful.
    filePath = path;
    // The factory is static, so this setting is shared by every InstallPermsReader and stays in
    // effect until the next parse call sets it again. Parsers created from it pick up whatever
    // value was set last.
    factory.setValidating(validate);
    // A new parser is created for each call, so feature settings made below never carry over to
    // another parse.
    SAXParser parser = factory.newSAXParser();
    // Keep external general and parameter entities from being resolved.
    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    if (!validate) {
      // The external DTD is only needed when validating.
      try {
        // When the DTD is not loaded, default attribute values declared in it are not applied.
        // Attributes that only the DTD supplies come back null.
        parser.getXMLReader().setFeature(
            "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (SAXException e) {
        // Feature not supported by this parser; parse with its defaults.
      }
    }
    // Every callback below runs on this thread before parse returns. defaultVersion is never reset
    // here, so calling parse again on the same reader returns the version found earlier whenever
    // that one was non-empty.
    parser.parse(file, new Handler(this), uri);
    // This holds the first non-placeholder version found. It is "" when no element supplied one.
    return defaultVersion;
  }

  /**
   * Called when a COMPONENT Element ends.
   */
  protected void endCOMPONENT() {
  }

  /**
   * Called when a DEPENDENCY Element ends.
   */
  protected void endDEPENDENCY() {
  }

  /**
   * Called when a FILE Element ends.
   */
  protected void endFILE() {
  }

  /**
   * Called when a HARDWARE Element ends.
   */
  protected void endHARDWARE() {
  }

  /**
   * Called when a INSTALLOPTION Element ends.
   */
  protected void endINSTALLOPTION() {
  }

  /**
   * Called when a INSTALLPACKAGE Element ends.
   */
  protected void endINSTALLPACKAGE() {
  }

  /**
   * Called when a LAWSON_COMPONENT_PERMS Element ends.
   */
  protected void endLAWSON_COMPONENT_PERMS() {
  }

  /**
   * Called when a LAWSON_INSTALL_PACKAGE_PERMS Element ends.
   */
  protected void endLAWSON_INSTALL_PACKAGE_PERMS() {
  }

  /**
   * Called when a LAWSON_PRODUCT_PERMS Element ends.
   */
  protected void endLAWSON_PRODUCT_PERMS() {
  }

  /**
   * Called when a LAWSON_ROLE_PERMS Element ends.
   */
  protected void endLAWSON_ROLE_PERMS() {
  }

  /**
   * Called when a PRODUCT Element ends.
   */
  protected void endPRODUCT() {
  }

  /**
   * Called when a ROLE Element ends.
   */
  protected void endROLE() {
  }

  /**
   * Called when a SUBCOMPONENT Element ends.
   */
  protected void endSUBCOMPONENT() {
  }

  /**
   * Called when a USE_COMPONENT Element ends.
   */
  protected void endUSE_COMPONENT() {
  }

  /**
   * Called when an ACTION Element starts.
   * 
   * @param type A type
   * @param command A command
   * @param runas
   *          run as user id
   * 
   */
  protected void startACTION(String type, String command, String runas) {
  }

  /**
   * Called when a BUCKET Element starts.
   * 
   * @param name A name.
   * @param value A value associated with the name.
   */
  protected void startBUCKET(String name, String value) {
  }

  /**
   * Called when a COMPONENT Element starts.
   * 
   * @param componentName A Component name.
   * @param componentSKU A Component SKU.
   * @param componentDesc A Component Description.
   * @param componentVersion A Component Version.
   * @param required Whether the Component is required.
   * @param interviewFile the interview script required to (un)install the COMPONENT.
   * 
   */
  protected void startCOMPONENT(String componentName, String componentSKU,
      String componentDesc, String componentVersion, String required,
      String interviewFile) {
  }

  /**
   * Called when a DEPENDENCY Element starts.
   *
   * @param sku The sku of the dependent COMPONENT
   */
  protected void startDEPENDENCY(String sku) {
  }

  /**
   * Called when an FILE Element starts.
   *
   * @param fileName Name of the file being installed.
   * @param role Role to use.
   * @param bucketSource A Bucket Name.
   * @param bucketBuild A Bucket Name.
   * @param bucketStage A Bucket Name.
   * @param bucketDeploy A Bucket Name.
   * @param relativePathDefault A Relative Path
   * @param relativePathBuildOnly A Relative Path
   * @param relativePathStageOnly A Relative Path
   * @param relativePathDeployOnly A Relative Path
   * @param type File Type
   * @param overwritePolicy Overwrite Policy
   * @param backupPolicy Backup Policy
   * @param cleanupPolicy Cleanup Policy
   * @param owner Ownership Format.
   * @param mode Unix mode.
   * @param mode2 2nd possible Unix mode.
   * @param mode3 3rd possible Unix mode.
   * @param ntMode NT mode.
   * @param ntMode2 2nd possible NT mode.
   * @param ntMode3 3rd possible NT mode.
   * @param fileVersion indicates the version of the perms file.
   * @param fileSize indicates the size in bytes the file should be after a successful installation.
   * @param bucketLink A Bucket associated with the link.
   * @param relativePathLink A Relative Path
   * @param linkName Link Name
   */
  protected void startFILE(String fileName, String role, String bucketSource,
      String bucketBuild, String bucketStage, String bucketDeploy,
      String relativePathDefault, String relativePathBuildOnly,
      String relativePathStageOnly, String relativePathDeployOnly, String type,
      String overwritePolicy, String backupPolicy,
      String cleanupPolicy, String owner, String mode,
      String mode2, String mode3, String ntMode, String ntMode2,
      String ntMode3, String fileVersion, String fileSize, String bucketLink,
      String relativePathLink, String linkName) {
  }

  /**
   * Called when a HARDWARE Element starts.
   *
   * @param hard Name of hardware to that this advanced installer only installs on.
   * @param os Name of the OS that this advanced installer only installs on.
   */
  protected void startHARDWARE(String hard, String os) {
  }

  /**
   * Called when a INSTALLOPTION Element starts.
   *
   * @param allowed whether the option is allowed; empty when absent.
   * @param name name of the install option.
   * @param description description of the install option.
   * @param type The install option type.
   */
  protected void startINSTALLOPTION(String allowed, String name, String description, String type) {
  }

  /**
   * Called when a INSTALLPACKAGE Element starts.
   *
   * @param installPkgName An INSTALLPACKAGE Name.
   * @param installPkgVersion An INSTALLPACKAGE Version.
   * @param installPkgMarketingName An INSTALLPACKAGE Marketing Name.
   * @param installPkgSKU An INSTALLPACKAGE SKU.
   * @param productName A Product Name.
   * @param productBasePackage A Base Package name.
   * @param instanceName An Instance Name.
   * @param vendor A vendor Name.
   * @param internal Denotes internal releases.
   * @param releaseType RELEASE type.
   * @param status Status indicating the state of the Architect Release.
   * @param dependencies A List of Component IDs.
   * @param installPkgSize Indicates the approximate size of the release.
   * @param pt A PT Reference Number
   * @param targetPlatform The target platform; "ALL" when absent or empty.
   * @param jarName Indicates this perm file goes along with specified jar and has to be copied
   *          along with it.
   */
  protected void startINSTALLPACKAGE(String installPkgName,
      String installPkgVersion, String installPkgMarketingName,
      String installPkgSKU, String productName,
      String productBasePackage, String instanceName, String vendor,
      String internal, String releaseType, String status, String dependencies,
      String installPkgSize, String pt, String targetPlatform, String jarName) {
  }

  /**
   * Called when a LAWSON_COMPONENT_PERMS Element starts.
   *
   * @param revision The XML file revision.
   * @param rolePermsFile The Role Perm file for the COMPONENT.
   */
  protected void startLAWSON_COMPONENT_PERMS(String revision, String rolePermsFile) {
  }

  /**
   * Called when a LAWSON_INSTALL_PACKAGE_PERMS Element starts.
   *
   * @param revision The XML file revision.
   * @param packageBaseName Base name of the Product you are currently installing.
   * @param productPermsFile Name of the Product Permission File for the appropriate product and
   *          version.
   */
  protected void startLAWSON_INSTALL_PACKAGE_PERMS(String revision,
      String packageBaseName, String productPermsFile) {
  }

  /**
   * Called when a LAWSON_PRODUCT_PERMS Element starts.
   *
   * @param revision The XML file revision.
   * @param productPermsFile The Product Permissions file name.
   */
  protected void startLAWSON_PRODUCT_PERMS(String revision, String productPermsFile) {
  }

  /**
   * Called when a LAWSON_ROLE_PERMS Element starts.
   *
   * @param revision The XML file revision.
   * @param rolePermsFile The Role Permissions file name.
   */
  protected void startLAWSON_ROLE_PERMS(String revision, String rolePermsFile) {
  }

  /**
   * Called when a PRODUCT Element starts.
   *
   * @param name A Product Name.
   * @param instanceNamePattern A product Instance NamePattern.
   * @param instanceNamePatternISeries A product I Series Instance NamePattern.
   * @param instanceNameVariable A product Instance Name Variable.
   * @param instanceInstallerDirectory A product Instance Installer Directory.
   * @param instanceListCommand A product Instance List Command.
   * @param instanceEnvCommand A product Instance List Environment Command.
   */
  protected void startPRODUCT(String name, String instanceNamePattern, String instanceNamePatternISeries, String instanceNameVariable, String instanceInstallerDirectory, String instanceListCommand, String instanceEnvCommand) {
  }

  /**
   * Called when a PT Element starts.
   *
   * @param ptRefNumber A PT Refernence number.
   * @param datePosted A PT Posted Date code.
   * @param note A note.
   */
  protected void startPT(String ptRefNumber, String datePosted, String note) {
  }

  /**
   * Called when a RESOURCE Element starts.
   *
   * @param name A Resource Name.
   * @param buildFileName A Build File Name.
   * @param buildBucket A Build Bucket Name.
   * @param buildRelativePath A Build Relative Path.
   */
  protected void startRESOURCE(String name, String buildFileName, String buildBucket, String buildRelativePath) {
  }

  /**
   * Called when a ROLE Element starts.
   *
   * @param name A Role Name
   * @param baseRole Name of the Role to extend from.
   * @param suffix The Role Suffix.
   * @param type Role Type
   * @param overwritePolicy Overwrite Policy
   * @param backupPolicy Backup policy
   * @param cleanupPolicy Cleanup policy
   * @param owner User id, group id
   * @param mode File mode, usually unix.
   * @param mode2 2nd posible file mode.
   * @param mode3 3rd posible file mode.
   * @param ntMode On nt, access control entries as per ntfs.
   * @param ntMode2 A 2nd posible on nt access control entries as per ntfs.
   * @param ntMode3 A 3rd posible on nt access control entries as per ntfs.
   */
  protected void startROLE(String name, String baseRole,
      String suffix, String type, String overwritePolicy, String backupPolicy,
      String cleanupPolicy, String owner, String mode, String mode2,
      String mode3, String ntMode, String ntMode2, String ntMode3) {
  }

  /**
   * Called when a SUBCOMPONENT Element starts.
   *
   * @param subComponentName A SubComponent Name.
   * @param subComponentVersion A SubComponent Version.
   * @param subComponentType A SubComponent Type.
   * @param role Role to use.
   * @param bucketSource A Bucket Name.
   * @param bucketBuild A Bucket Name.
   * @param bucketStage A Bucket Name.
   * @param bucketDeploy A Bucket Name.
   * @param type File Type
   * @param owner Ownership Format
   * @param mode Unix mode.
   * @param mode2 2nd possible Unix mode.
   * @param mode3 3rd possible Unix mode.
   * @param overwritePolicy Overwrite Policy
   * @param backupPolicy Backup Policy
   * @param cleanupPolicy Cleanup Policy
   * @param ntMode NT mode.
   * @param ntMode2 2nd possible NT mode.
   * @param ntMode3 3rd possible NT mode.
   * @param fileVersion Indicates the version of the perms file.
   * @param subComponentSize Indicates the size in bytes that the subcomponent will be after a
   *          successful installation.
   */
  protected void startSUBCOMPONENT(String subComponentName, String subComponentVersion,
      String subComponentType, String role, String bucketSource,
    String bucketBuild,
      String bucketStage, String bucketDeploy,String type, String overwritePolicy,
      String backupPolicy, String cleanupPolicy, String owner,
      String mode, String mode2, String mode3, String ntMode,
      String ntMode2, String ntMode3, String fileVersion, String subComponentSize) {
  }

  /**
   * Called when a USE_COMPONENT Element starts.
   *
   * @param componentSKU A Component SKU.
   * @param componentPermsFileName An Component Permissions File Name.
   * @param required Whether the Component is required.
   */
  protected void startUSE_COMPONENT(String componentSKU, String componentPermsFileName, String required) {
  }

  /**
   * Called when a USE_PACKAGE Element starts.
   *
   * @param componentPermsFileName A Package Permissions File Name.
   */
  protected void startUSE_PACKAGE(String componentPermsFileName) {
  }

  /**
   * The actual SAX parser utility.
   */
  private static class Handler extends DefaultHandler {
    /**
     * Revision id for this class.
     **/
    public static final String REVISION_ID =
        "$Id: InstallPermsReader.java,v 1.7.2.1.2.4 2007/09/14 21:07:21 builder Exp $";
    /**
     * Tag used to define the release this class is included in.
     **/
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
    /**
     * _reader Explicit reference to the parent class.
     **/
    private final InstallPermsReader _reader;
    /**
     * Handler Constructor.
     * @param reader The reader to delegate the parsing to.
     */
    Handler(InstallPermsReader reader) {
      super();
      // Handler is a static nested class, so this reference is its only route to the hooks and to
      // defaultVersion and filePath.
      _reader = reader;
    }
    /**
     * Override method from SAX.
     * 
     * @param uri URI.
     * @param localName Local name.
     * @param qName Qualified name.
     * @throws SAXException for anything bad.
     */
    public void endElement(String uri, String localName, String qName)
      throws SAXException {
      // Element names are matched without regard to case, so "file" and "File" both reach endFILE.
      // qName includes any namespace prefix, so a prefixed name matches none of these branches.
      if (qName.equalsIgnoreCase("FILE")) {
        _reader.endFILE();
      } else if (qName.equalsIgnoreCase("ROLE")) {
        _reader.endROLE();
      } else if (qName.equalsIgnoreCase("SUBCOMPONENT")) {
        _reader.endSUBCOMPONENT();
      } else if (qName.equalsIgnoreCase("USE_COMPONENT")) {
        _reader.endUSE_COMPONENT();
      } else if (qName.equalsIgnoreCase("COMPONENT")) {
        _reader.endCOMPONENT();
      } else if (qName.equalsIgnoreCase("HARDWARE")) {
        _reader.endHARDWARE();
      } else if (qName.equalsIgnoreCase("INSTALLPACKAGE")) {
        _reader.endINSTALLPACKAGE();
      } else if (qName.equalsIgnoreCase("LAWSON_COMPONENT_PERMS")) {
        _reader.endLAWSON_COMPONENT_PERMS();
      } else if (qName.equalsIgnoreCase("LAWSON_INSTALL_PACKAGE_PERMS")) {
        _reader.endLAWSON_INSTALL_PACKAGE_PERMS();
      } else if (qName.equalsIgnoreCase("LAWSON_PRODUCT_PERMS")) {
        _reader.endLAWSON_PRODUCT_PERMS();
      } else if (qName.equalsIgnoreCase("LAWSON_ROLE_PERMS")) {
        _reader.endLAWSON_ROLE_PERMS();
      } else if (qName.equalsIgnoreCase("PRODUCT")) {
        _reader.endPRODUCT();
      } else if (qName.equalsIgnoreCase("INSTALLOPTION")) {
        _reader.endINSTALLOPTION();
      } else if (qName.equalsIgnoreCase("DEPENDENCY")) {
        _reader.endDEPENDENCY();
      }
    }
    /**
     * Error print wrapper.
     * @exception SAXException For anything bad.
     * @param e The SAX parser exception that occured during the input operation.
     */
    public void error(SAXParseException e) throws SAXException {
      // This prints and returns without throwing. Recoverable errors, which include validation
      // errors when validate is true, are reported but do not end the parse, and parse still
      // returns a version.
      System.err.println("Error: " + getFileName(e) + ": Line " + e.getLineNumber() + " -"
          + e.getMessage());
    }
    /**
     * Fatal error print wrapper.
     * @exception SAXException For anything bad.
     * @param e The SAX parser exception that occured during the input operation.
     */
    public void fatalError(SAXParseException e) throws SAXException {
      // This prints and returns instead of throwing. The parse still fails, because SAX does not
      // resume normal parsing after a fatal error and parse then throws to the caller.
      System.err.println("Fatal: " + getFileName(e) + ": Line " + e.getLineNumber() + " -"
          + e.getMessage());
    }
    /**
     * Gets file name that was passed in.
     * @param e The SAX parser exception that occured during the input operation.
     * @return filename or id of error.
     */
    private String getFileName(SAXParseException e) {
      // This is the system id the parser assigns to the failing entity. For the main document that
      // is the uri passed to parse.
      String file = e.getSystemId();
      // When the system id is missing or names a class, report the caller's file path instead.
      if (file == null || file.endsWith(".class")) {
        file = _reader.filePath;
      }
      return file;
    }
    /**
     * Override method from SAX.
     * 
     * @param uri URI.
     * @param localName Local name.
     * @param qName Qualified name.
     * @param attributes The attributes to process.
     * @throws SAXException for anything bad.
     */
    public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
      // Only element names ignore case. Attribute lookups through getValue are exact, so
      // "fileName" is not "FileName". Any attribute that is absent arrives at the hooks as null
      // unless a branch substitutes a value.
      if (qName.equalsIgnoreCase("FILE")) {
        String fileName = attributes.getValue("FileName");
        String role = attributes.getValue("Role");
        String bucketSource = attributes.getValue("BucketSource");
        String bucketBuild = attributes.getValue("BucketBuild");
        String bucketStage = attributes.getValue("BucketStage");
        String bucketDeploy = attributes.getValue("BucketDeploy");
        String relativePathDefault = attributes.getValue("RelativePathDefault");
        String relativePathBuildOnly = attributes.getValue("RelativePathBuildOnly");
        String relativePathStageOnly = attributes.getValue("RelativePathStageOnly");
        String relativePathDeployOnly = attributes.getValue("RelativePathDeployOnly");
        String fileSizeChkSum = attributes.getValue("FileSizeChkSum");
        String fileVersion = attributes.getValue("FileVersion");
        // The first version seen in document order wins, whether it comes from FILE, SUBCOMPONENT,
        // COMPONENT or INSTALLPACKAGE. matches() must cover the whole string, so "@PRODNUM@" and
        // "@PRODNUM@_1" are skipped while "1.4.14" is kept. An empty FileVersion leaves
        // defaultVersion at "", so later elements can still set it.
        if (_reader.defaultVersion.equals("") && fileVersion != null && !fileVersion.matches("@PRODNUM@.*")) {
          _reader.defaultVersion = fileVersion;
        }
        // The three policy attributes are read with a lower-case first letter, unlike the other
        // attributes. A file that spells them "BackupPolicy" passes null.
        String backupPolicy = attributes.getValue("backupPolicy");
        String cleanupPolicy = attributes.getValue("cleanupPolicy");
        String overwritePolicy = attributes.getValue("overwritePolicy");
        String type = attributes.getValue("Type");
        String mode = attributes.getValue("Mode");
        String mode2 = attributes.getValue("Mode2");
        String mode3 = attributes.getValue("Mode3");
        String owner = attributes.getValue("Owner");
        String ntMode = attributes.getValue("NtMode");
        String ntMode2 = attributes.getValue("NtMode2");
        String ntMode3 = attributes.getValue("NtMode3");
        String bucketLink = attributes.getValue("BucketLink");
        String relativePathLink = attributes.getValue("RelativePathLink");
        String linkName = attributes.getValue("LinkName");
        // Arguments follow startFILE's parameter order, not the order in which the attributes were
        // read. Type comes after the relative paths, and FileSizeChkSum fills the fileSize
        // parameter. All of these are Strings, so swapping two of them still compiles.
        _reader.startFILE(fileName, role, bucketSource, bucketBuild,
          bucketStage, bucketDeploy, relativePathDefault,
          relativePathBuildOnly, relativePathStageOnly, relativePathDeployOnly, type,
          overwritePolicy, backupPolicy, cleanupPolicy,
          owner, mode, mode2, mode3, ntMode, ntMode2, ntMode3,
          fileVersion, fileSizeChkSum, bucketLink, relativePathLink, linkName);
      } else if (qName.equalsIgnoreCase("ROLE")) {
        String name = attributes.getValue("Name");
        String baseRole = attributes.getValue("BaseRole");
        String suffix = attributes.getValue("Suffix");
        String backupPolicy = attributes.getValue("backupPolicy");
        String cleanupPolicy = attributes.getValue("cleanupPolicy");
        String overwritePolicy = attributes.getValue("overwritePolicy");
        String type = attributes.getValue("Type");
        String owner = attributes.getValue("Owner");
        String mode = attributes.getValue("Mode");
        String mode2 = attributes.getValue("Mode2");
        String mode3 = attributes.getValue("Mode3");
        String ntMode = attributes.getValue("NtMode");
        String ntMode2 = attributes.getValue("NtMode2");
        String ntMode3 = attributes.getValue("NtMode3");
        // Arguments follow startROLE's parameter order, with type moved ahead of the policies. All
        // of them are Strings, so a swap would not be caught by the compiler.
        _reader.startROLE(name, baseRole, suffix, type, overwritePolicy,
          backupPolicy, cleanupPolicy, owner, mode, mode2, mode3, ntMode,
          ntMode2, ntMode3);
      } else if (qName.equalsIgnoreCase("HARDWARE")) {
        String hard = attributes.getValue("Hard"); // PlatformIdentifier
        String os = attributes.getValue("Os"); // Os Identifier
        _reader.startHARDWARE(hard, os);
      } else if (qName.equalsIgnoreCase("SUBCOMPONENT")) {
        String subComponentName = attributes.getValue("SubComponentName");
        String subComponentVersion = attributes.getValue("SubComponentVersion");
        // For SUBCOMPONENT the default version comes from SubComponentVersion. FileVersion on the
        // same element does not count.
        if (_reader.defaultVersion.equals("") && subComponentVersion != null && !subComponentVersion.matches("@PRODNUM@.*")) {
          _reader.defaultVersion = subComponentVersion;
        }
        String subComponentType = attributes.getValue("SubComponentType");
        String role = attributes.getValue("Role");
        String bucketSource = attributes.getValue("BucketSource");
        String bucketBuild = attributes.getValue("BucketBuild");
        String bucketStage = attributes.getValue("BucketStage");
        String bucketDeploy = attributes.getValue("BucketDeploy");
        String type = attributes.getValue("Type");
        String overwritePolicy = attributes.getValue("overwritePolicy");
        String backupPolicy = attributes.getValue("backupPolicy");
        String cleanupPolicy = attributes.getValue("cleanupPolicy");
        String mode = attributes.getValue("Mode"); // Unix stuff
        String mode2 = attributes.getValue("Mode2"); // Unix stuff
        String mode3 = attributes.getValue("Mode3"); // Unix stuff
        String owner = attributes.getValue("Owner");
        String ntMode = attributes.getValue("NtMode"); // Windows
        String ntMode2 = attributes.getValue("NtMode2"); // Windows
        String ntMode3 = attributes.getValue("NtMode3"); // Windows
        String fileVersion = attributes.getValue("FileVersion");
        String subComponentSize = attributes.getValue("SubComponentSize");
        // Arguments follow startSUBCOMPONENT's declared parameter order, where owner and the modes
        // come after the three policies. That order differs from its Javadoc.
        _reader.startSUBCOMPONENT(subComponentName, subComponentVersion,
          subComponentType, role, bucketSource, bucketBuild,
          bucketStage, bucketDeploy, type, overwritePolicy,
          backupPolicy, cleanupPolicy, owner, mode, mode2, mode3, ntMode,
          ntMode2, ntMode3, fileVersion, subComponentSize);
      } else if (qName.equalsIgnoreCase("COMPONENT")) {
        String componentName = attributes.getValue("ComponentName");
        String componentSKU = attributes.getValue("ComponentSKU");
        String componentDesc = attributes.getValue("ComponentDesc");
        String componentVersion = attributes.getValue("ComponentVersion");
        // This runs before the COMPONENT or USE_COMPONENT split below, so both forms can set the
        // default version.
        if (_reader.defaultVersion.equals("") && componentVersion != null && !componentVersion.matches("@PRODNUM@.*")) {
          _reader.defaultVersion = componentVersion;
        }
        // The presence of this attribute alone decides the route below. An empty value still
        // counts as present and goes to startUSE_COMPONENT.
        String componentPermsFileName = attributes.getValue("ComponentPermsFileName");
        String required = attributes.getValue("Required");
        String interviewFile = attributes.getValue("InterviewFile");

        /* COMPONENT and USE_COMPONENT use the same element name for the same thing.
           We can determine the correct function to call based on attrubutes present
         */
        if (componentPermsFileName == null)
          _reader.startCOMPONENT(componentName, componentSKU,
            componentDesc, componentVersion, required, interviewFile);
        else
          _reader.startUSE_COMPONENT(componentSKU, componentPermsFileName, required);
      } else if (qName.equalsIgnoreCase("PT")) {
        // PT, RESOURCE, ACTION, BUCKET and USE_PACKAGE have start hooks only. endElement ignores
        // them, so no end call follows.
        String ptRefNumber = attributes.getValue("PTRefNumber");
        String datePosted = attributes.getValue("DatePosted");
        String note = attributes.getValue("Note");
        _reader.startPT(ptRefNumber, datePosted, note);
      } else if (qName.equalsIgnoreCase("INSTALLPACKAGE")) {
        String installPkgName = attributes.getValue("InstallPkgName");
        String installPkgVersion = attributes.getValue("InstallPkgVersion");
        // INSTALLPACKAGE offers its version only if no earlier FILE, SUBCOMPONENT or COMPONENT has
        // already set one.
        if (_reader.defaultVersion.equals("") && installPkgVersion != null && !installPkgVersion.matches("@PRODNUM@.*")) {
          _reader.defaultVersion = installPkgVersion;
        }
        String installPkgMarketingName = attributes.getValue("InstallPkgMarketingName");
        String installPkgSKU = attributes.getValue("InstallPkgSKU");
        String productName = attributes.getValue("ProductName");
        String productBasePackage = attributes.getValue("ProductBasePackage");
        String instanceName = attributes.getValue("InstanceName");
        String vendor = attributes.getValue("Vendor");
        String internal = attributes.getValue("Internal");
        // This local holds ReleaseType and is passed as releaseType, not as a file type.
        String type = attributes.getValue("ReleaseType");
        String status = attributes.getValue("Status");
        String dependencies = attributes.getValue("Dependencies");
        String installPkgSize = attributes.getValue("InstallPkgSize");
        String pt = attributes.getValue("PT");
        String targetPlatform = attributes.getValue("TargetPlatform");
        // A missing or empty TargetPlatform becomes "ALL", so startINSTALLPACKAGE never receives
        // null or "" for it.
        if (targetPlatform == null || targetPlatform.equals("")) {
          targetPlatform = "ALL";
        }
        String jarName = attributes.getValue("JarName");
        // Arguments must stay in startINSTALLPACKAGE's parameter order. Every one is a String, so
        // a misplaced value would still compile.
        _reader.startINSTALLPACKAGE(installPkgName,
          installPkgVersion, installPkgMarketingName, installPkgSKU,
          productName, productBasePackage, instanceName, vendor,
          internal, type, status, dependencies, installPkgSize, pt,
          targetPlatform, jarName);
      } else if (qName.equalsIgnoreCase("RESOURCE")) {
        String name = attributes.getValue("Name");
        String buildFileName = attributes.getValue("BuildFileName");
        String buildBucket = attributes.getValue("BuildBucket");
        String buildRelativePath = attributes.getValue("BuildRelativePath");
        _reader.startRESOURCE(name, buildFileName, buildBucket,
          buildRelativePath);
      } else if (qName.equalsIgnoreCase("ACTION")) {
        // Type, Command and Runas are passed straight through and may be null. Runas is matched
        // with that exact capitalisation.
        _reader.startACTION(attributes.getValue("Type"), attributes.getValue("Command"),
          attributes.getValue("Runas"));
      } else if (qName.equalsIgnoreCase("INSTALLOPTION")) {
        // Allowed, Name and Description become "" when absent. Type is passed as read and may be
        // null.
        String allowed = attributes.getValue("Allowed");
        if (allowed == null) {
          allowed = "";
        }

        String name = attributes.getValue("Name");
        if (name == null) {
          name = "";
        }

        String description = attributes.getValue("Description");
        if (description == null) {
          description = "";
        }

        _reader.startINSTALLOPTION(allowed, name, description, attributes.getValue("Type"));
      } else if (qName.equalsIgnoreCase("DEPENDENCY")) {
        // The hook receives null when the element has no SKU attribute.
        _reader.startDEPENDENCY(attributes.getValue("SKU"));
      } else if (qName.equalsIgnoreCase("BUCKET")) {
        String name = attributes.getValue("Name");
        String value = attributes.getValue("Value");
        _reader.startBUCKET(name, value);
      } else if (qName.equalsIgnoreCase("PRODUCT")) {
        String name = attributes.getValue("Name");
        String instanceNamePattern = attributes.getValue("InstanceNamePattern");
        String instanceNamePatternISeries = attributes.getValue("InstanceNamePatternISeries");
        String instanceNameVariable = attributes.getValue("InstanceNameVariable");
        String instanceInstallerDirectory = attributes.getValue("InstanceInstallerDirectory");
        String instanceListCommand = attributes.getValue("InstanceListCommand");
        String instanceEnvCommand = attributes.getValue("InstanceEnvCommand");
        _reader.startPRODUCT(name, instanceNamePattern, instanceNamePatternISeries, instanceNameVariable,
          instanceInstallerDirectory, instanceListCommand, instanceEnvCommand);
      } else if (qName.equalsIgnoreCase("LAWSON_COMPONENT_PERMS")) {
        String revision = attributes.getValue("Revision");
        String rolePermsFile = attributes.getValue("RolePermsFile");
        _reader.startLAWSON_COMPONENT_PERMS(revision, rolePermsFile);
      } else if (qName.equalsIgnoreCase("LAWSON_INSTALL_PACKAGE_PERMS")) {
        String revision = attributes.getValue("Revision");
        String packageBaseName = attributes.getValue("PackageBaseName");
        String productPermsFile = attributes.getValue("ProductPermsFile");
        _reader.startLAWSON_INSTALL_PACKAGE_PERMS(revision, packageBaseName, productPermsFile);
      } else if (qName.equalsIgnoreCase("LAWSON_PRODUCT_PERMS")) {
        String revision = attributes.getValue("Revision");
        String productPermsFile = attributes.getValue("ProductPermsFile");
        _reader.startLAWSON_PRODUCT_PERMS(revision, productPermsFile);
      } else if (qName.equalsIgnoreCase("LAWSON_ROLE_PERMS")) {
        String revision = attributes.getValue("Revision");
        String rolePermsFile = attributes.getValue("RolePermsFile");
        _reader.startLAWSON_ROLE_PERMS(revision, rolePermsFile);
      } else if (qName.equalsIgnoreCase("USE_COMPONENT")) {
        // A real USE_COMPONENT element does not offer any version to defaultVersion, unlike the
        // COMPONENT form that reaches the same hook.
        String componentSKU = attributes.getValue("ComponentSKU");
        String componentPermsFileName = attributes.getValue("ComponentPermsFileName");
        String required = attributes.getValue("Required");
        _reader.startUSE_COMPONENT(componentSKU, componentPermsFileName, required);
      } else if (qName.equalsIgnoreCase("USE_PACKAGE")) {
        // The hook gets the PackagePermsFileName attribute under its componentPermsFileName
        // parameter.
        String componentPermsFileName = attributes.getValue("PackagePermsFileName");
        String required = attributes.getValue("Required");
        _reader.startUSE_PACKAGE(componentPermsFileName);
      }
    }
    /**
     * Warning print wrapper.
     * @exception SAXException For anything bad.
     * @param e The SAX parser exception that occured during the input operation.
     */
    public void warning(SAXParseException e) throws SAXException {
      // Warnings are only printed and never stop the parse.
      System.err.println("Warning: " + getFileName(e) + ": Line "
          + e.getLineNumber() + " -" + e.getMessage());
    }
  }
}
