/*
 * Parses install-permission XML with SAX and turns each recognised element into a call on a
 * protected callback, which subclasses override to build their own model. parse() records the
 * source path, configures the shared parser factory and hands the stream to an inner Handler. The
 * Handler matches element names without regard to case, reads that element's attributes as
 * strings, fills in a few defaults and calls the matching start method, then calls the matching
 * end method when the element closes. Callbacks arrive in document order, so a child's callbacks
 * fall between its parent's start and end. Parse problems are printed to standard error, and
 * entity references that point into a jar nested inside a jar are resolved by reading the zip
 * entries directly.
 */
package com.lorrovia.install;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Installation permissions reader.
 * A SAX based reader for InstallPerms.xml files and similar install permission
 * xml files.
 *
 * Subclasses override the start and end callbacks for the elements they handle.
 */

public class InstallPermsReader
{

    /**
     * Overwrite policy values.
     */
    public static final String opOVERWRITE_ALWAYS 			= "OVERWRITE_ALWAYS";
    /**
     * These values are upper case, but callback arguments arrive as the raw attribute text with no
     * case folding, so a subclass comparing an attribute with these constants must handle case
     * itself if it needs to.
     */
    public static final String opOVERWRITE_NEVER  			= "OVERWRITE_NEVER";
    public static final String opOVERWRITE_STRICTLY_OLDER	= "OVERWRITE_STRICTLY_OLDER";
    public static final String opOVERWRITE_SAME_AND_OLDER	= "OVERWRITE_SAME_AND_OLDER";
    public static final String opRETIRE             		= "RETIRE";

    /**
     * Backup policy values.
     */
    public static final String bpBACKUP_NEVER				= "BACKUP_NEVER";
    /**
     * Like the overwrite values above, these are plain strings; the reader passes backupPolicy
     * through unchanged and checks it against none of them.
     */
    public static final String bpBACKUP_ALWAYS				= "BACKUP_ALWAYS";
    public static final String bpBACKUP_ALWAYS_COPY			= "BACKUP_ALWAYS_COPY";
    public static final String bpBACKUP_ON_OVERWRITE		= "BACKUP_ON_OVERWRITE";
    public static final String bpBACKUP_OLDER_ON_OVERWRITE	= "BACKUP_OLDER_ON_OVERWRITE";
    public static final String bpBACKUP_NEWER_ON_OVERWRITE	= "BACKUP_NEWER_ON_OVERWRITE";

    /**
     * Release type values.
     */
    public static final String rtFULL						= "FULL";
    /**
     * The ReleaseType attribute of INSTALLPACKAGE reaches startINSTALLPACKAGE as written, so the
     * reader itself never compares it with these values.
     */
    public static final String rtPATCH						= "PATCH";

    /**
     * Status values.
     */
    public static final String stGA							= "GA";
    /**
     * The Status attribute of INSTALLPACKAGE is forwarded as written; a subclass decides whether
     * it must match one of these values.
     */
    public static final String stBETA						= "BETA";
    public static final String stALPHA						= "ALPHA";

    /**
     * SAX Parser configuration and initiation.
     */
    private static SAXParserFactory factory = SAXParserFactory.newInstance();


    /*
     * SAX event handler that passes each element to the reader's callbacks.
     */
    private class Handler extends DefaultHandler
    {

        /**
         * Holds no state of its own: as an inner class it reads filePath and calls the callbacks
         * of the enclosing reader instance, so each Handler belongs to one parse() call.
         */
        Handler()
        {
        }

        /**
         * Handle the end element processing
         */
        @Override
        public void endElement(String uri, String localName, String qName)throws SAXException
        {
            // END FILE
            if (qName.equalsIgnoreCase("FILE")) {
                // The element name is matched ignoring case, so "file" and "FILE" both end here,
                // and only the first matching branch runs. Elements with no branch here, such as
                // PT, RESOURCE, ACTION, BUCKET, USE_PACKAGE and any unknown name, close without a
                // callback.
                endFILE();
            }

            // END ROLE
            else if (qName.equalsIgnoreCase("ROLE")) {
                endROLE();
            }

            else if (qName.equalsIgnoreCase("SUBCOMPONENT")) {
                endSUBCOMPONENT();
            }

            else if (qName.equalsIgnoreCase("USE_COMPONENT")) {
                endUSE_COMPONENT();
            }

            // END COMPONENT
            else if (qName.equalsIgnoreCase("COMPONENT")) {
                // A COMPONENT whose start was routed to startUSE_COMPONENT, because it carried
                // ComponentPermsFileName, still closes through endCOMPONENT, since only the
                // element name is checked here.
                endCOMPONENT();
            }

            // END HARDWARE
            else if (qName.equalsIgnoreCase("HARDWARE")) {
                endHARDWARE();
            }

            // END INSTALLPACKAGE
            else if (qName.equalsIgnoreCase("INSTALLPACKAGE")) {
                endINSTALLPACKAGE();
            }

            // END LAWSON_COMPONENT
            else if (qName.equalsIgnoreCase("LAWSON_COMPONENT_PERMS")) {
                endLAWSON_COMPONENT_PERMS();
            }

            // END LAWSON_INSTALL_PACKAGE
            else if (qName.equalsIgnoreCase("LAWSON_INSTALL_PACKAGE_PERMS")) {
                endLAWSON_INSTALL_PACKAGE_PERMS();
            }

            // END LAWSON_PRODUCT
            else if (qName.equalsIgnoreCase("LAWSON_PRODUCT_PERMS")) {
            	endLAWSON_PRODUCT_PERMS();
            }

            // END LAWSON_ROLE
            else if (qName.equalsIgnoreCase("LAWSON_ROLE_PERMS")) {
                endLAWSON_ROLE_PERMS();
            }

            // END PRODUCT
            else if (qName.equalsIgnoreCase("PRODUCT")) {
                endPRODUCT();
            }

            // END INSTALLOPTION
            else if (qName.equalsIgnoreCase("INSTALLOPTION")) {
                endINSTALLOPTION();
            }

            // END DEPENDENCY
            else if (qName.equalsIgnoreCase("DEPENDENCY")) {
                endDEPENDENCY();
            }
        }


        /**
         * Display any non-fatal errors and continue parsing.
         *
         * @param e the error exception
         */
        @Override
        public void error (SAXParseException e) throws SAXException
        {
            // Reports the error with the file name and line number and returns without throwing,
            // so the parser may go on reporting recoverable problems, such as validity errors when
            // validation is on.
            System.err.println("Error: " + getFileName (e) + ": Line " + e.getLineNumber() +" -"+e.getMessage());
        }


        /**
         * Display any fatal errors.
         *
         * @param e the error exception
         */
        @Override
        public void fatalError (SAXParseException e) throws SAXException
        {
            // Only prints the message; this method does not throw, so stopping the parse is left
            // to the parser itself.
            System.err.println("Fatal: " + getFileName (e) + ": Line " + e.getLineNumber() +" -"+e.getMessage());
        }


        /**
         * Get the configuration line's filename, falling back to the path
         * given to parse() when the system id is missing or names a class.
         *
         * @param e the exception information
         * @return the filename
         */
        private String getFileName(SAXParseException e)
        {
            // The system id names the document or entity where the problem arose, for example
            // "file:/work/InstallPerms.xml". When it is null, or ends in ".class", the path given
            // to parse() is reported instead.
            String file = e.getSystemId ();
            if (file == null || file.endsWith (".class"))
            {
                file = filePath;
            }
            return (file);
        }


        /**
         * Handle the start of a configuration element.
         *
         * Reads the attributes of the current XML element and passes them
         * to the matching start callback.
         */
        @Override
        public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException
        {
            // START FILE
            if (qName.equalsIgnoreCase("FILE")) {
    			// Attributes.getValue matches attribute names exactly, including case, so the
    			// spelling here, for example "overwritePolicy" but "Owner", must match the XML.
    			// Any attribute that is absent reaches the callback as null, because no default is
    			// applied for FILE.
    			String fileName              = attributes.getValue("FileName");
    			String role                  = attributes.getValue("Role");
    			String bucketSource          = attributes.getValue("BucketSource");
    			String bucketBuild           = attributes.getValue("BucketBuild");
    			String bucketStage           = attributes.getValue("BucketStage");
    			String bucketDeploy          = attributes.getValue("BucketDeploy");
    			String relativePathDefault   = attributes.getValue("RelativePathDefault");
    			String relativePathBuildOnly = attributes.getValue("RelativePathBuildOnly");
    			String relativePathStageOnly = attributes.getValue("RelativePathStageOnly");
    			String relativePathDeployOnly = attributes.getValue("RelativePathDeployOnly");
    			String type                  = attributes.getValue("Type");
    			String overwritePolicy       = attributes.getValue("overwritePolicy");
                String backupPolicy          = attributes.getValue("backupPolicy");
    			String cleanupPolicy         = attributes.getValue("cleanupPolicy");

    			String owner                 = attributes.getValue("Owner");
    			String mode                  = attributes.getValue("Mode");
                String mode2                 = attributes.getValue("Mode2");
                String mode3                 = attributes.getValue("Mode3");

                String ntMode                = attributes.getValue("NtMode");
                String ntMode2               = attributes.getValue("NtMode2");
                String ntMode3               = attributes.getValue("NtMode3");

    			String fileVersion           = attributes.getValue("FileVersion");
        		// The FileSizeChkSum text is handed to the fileSize parameter of startFILE.
        		String fileSizeChkSum        = attributes.getValue("FileSizeChkSum");

    			String bucketLink            = attributes.getValue("BucketLink");
    			String relativePathLink      = attributes.getValue("RelativePathLink");
    			String linkName              = attributes.getValue("LinkName");

    			// The argument order must match startFILE's parameter list exactly. All parameters
    			// are Strings, so the compiler cannot catch two values swapped.
    			startFILE(fileName,
    					     role,
    			    			 bucketSource, bucketBuild, bucketStage, bucketDeploy,
    					     relativePathDefault, relativePathBuildOnly, relativePathStageOnly,
    			    			 relativePathDeployOnly,
    					     type, overwritePolicy, backupPolicy, cleanupPolicy,
    					     owner, mode, mode2, mode3,
                         ntMode, ntMode2, ntMode3,
    					     fileVersion, fileSizeChkSum,
    						 bucketLink, relativePathLink, linkName);
            }

            // START ROLE
            else if (qName.equalsIgnoreCase("ROLE")) {
                // ROLE carries the same policy, owner and mode attributes as FILE, but no buckets
                // or paths; absent attributes pass as null.
                String name                  = attributes.getValue("Name");
                String baseRole              = attributes.getValue("BaseRole");
                String suffix                = attributes.getValue("Suffix");
                String type                  = attributes.getValue("Type");
                String overwritePolicy       = attributes.getValue("overwritePolicy");
                String backupPolicy          = attributes.getValue("backupPolicy");
                String cleanupPolicy         = attributes.getValue("cleanupPolicy");

                String owner                 = attributes.getValue("Owner");
                String mode                  = attributes.getValue("Mode");
                String mode2                 = attributes.getValue("Mode2");
                String mode3                 = attributes.getValue("Mode3");

                String ntMode                = attributes.getValue("NtMode");
                String ntMode2               = attributes.getValue("NtMode2");
                String ntMode3               = attributes.getValue("NtMode3");

                startROLE (name, baseRole, suffix, type,
                           overwritePolicy, backupPolicy, cleanupPolicy,
                           owner, mode, mode2, mode3,
                           ntMode, ntMode2, ntMode3);
            }

            // START HARDWARE - Format: <HARDWARE Hard="HPSUN4" Os="SUN4"/>
            else if (qName.equalsIgnoreCase("HARDWARE"))
            {
                // Both values may be null if the attribute is missing; nothing is defaulted here.
                String hard = attributes.getValue("Hard");
                String os = attributes.getValue("Os");

                startHARDWARE(hard, os);
            }
            // START SUBCOMPONENT
            else if (qName.equalsIgnoreCase("SUBCOMPONENT")) {
                // SUBCOMPONENT shares FILE's policy, owner and mode attributes and adds a name,
                // version, type and size. Only TargetPlatform gets a default.
                String subComponentName      = attributes.getValue("SubComponentName");
                String subComponentVersion   = attributes.getValue("SubComponentVersion");
                String subComponentType      = attributes.getValue("SubComponentType");

                String role                  = attributes.getValue("Role");
                String bucketSource          = attributes.getValue("BucketSource");
                String bucketBuild           = attributes.getValue("BucketBuild");
                String bucketStage           = attributes.getValue("BucketStage");
                String bucketDeploy          = attributes.getValue("BucketDeploy");
                String type                  = attributes.getValue("Type");
                String overwritePolicy       = attributes.getValue("overwritePolicy");
                String backupPolicy          = attributes.getValue("backupPolicy");
                String cleanupPolicy         = attributes.getValue("cleanupPolicy");

                String owner                 = attributes.getValue("Owner");
                String mode                  = attributes.getValue("Mode");
                String mode2                 = attributes.getValue("Mode2");
                String mode3                 = attributes.getValue("Mode3");
                String ntMode                = attributes.getValue("NtMode");
                String ntMode2               = attributes.getValue("NtMode2");
                String ntMode3               = attributes.getValue("NtMode3");

                String fileVersion           = attributes.getValue("FileVersion");
                String subComponentSize      = attributes.getValue("SubComponentSize");

                String targetPlatform        = attributes.getValue("TargetPlatform");
                // A missing or empty TargetPlatform becomes "ALL". The text is not trimmed here,
                // so a value of " " is passed on unchanged.
                if ((targetPlatform == null) || (targetPlatform.equals("")))
                {
                    targetPlatform = "ALL";

                }

                startSUBCOMPONENT(subComponentName, subComponentVersion, subComponentType,
                            role,
                            bucketSource, bucketBuild, bucketStage, bucketDeploy,
                            type, overwritePolicy, backupPolicy, cleanupPolicy,
                            owner, mode, mode2, mode3,
                            ntMode, ntMode2, ntMode3,
                            fileVersion, subComponentSize,
                            targetPlatform);
            }

            // START COMPONENT; with a ComponentPermsFileName it is treated as USE_COMPONENT
            else if (qName.equalsIgnoreCase("COMPONENT")) {

                // TargetPlatform defaults as for SUBCOMPONENT, without trimming. The start
                // callback is then chosen by whether ComponentPermsFileName is present.
                String  componentName                = attributes.getValue("ComponentName");
                String  componentVersion             = attributes.getValue("ComponentVersion");
                String  componentSKU                 = attributes.getValue("ComponentSKU");
                String  componentDesc                = attributes.getValue("ComponentDesc");
                String  interviewFile                = attributes.getValue("InterviewFile");
                String  interviewVersion             = attributes.getValue("InterviewVersion");
                String  targetPlatform               = attributes.getValue("TargetPlatform");
                String  componentPermsFileName       = attributes.getValue("ComponentPermsFileName");
                String  required                     = attributes.getValue("Required");

                if ((targetPlatform == null) || (targetPlatform.equals("")))
                {
                    targetPlatform = "ALL";
                }

                // Only a null value takes this path; ComponentPermsFileName="" is still non-null
                // and goes to startUSE_COMPONENT. That path passes only the SKU, the perms file
                // name and Required, so the name, version, description, interview and platform
                // values are dropped.
                if (componentPermsFileName == null)
                {

                    startCOMPONENT(
                                componentName, componentSKU, componentDesc,
                            componentVersion,
                            required, interviewFile, interviewVersion,
                            targetPlatform);
                }
                else
                {

                    startUSE_COMPONENT(componentSKU, componentPermsFileName, required);
                }

            }
            //<PT PTRefNumber="11111" DatePosted="06/03/2010" Note=""/>
            else if (qName.equalsIgnoreCase("PT")) {
            	// PT has no end callback; its three attributes pass as read, null when absent.
            	String ptRefNumber                                        = attributes.getValue("PTRefNumber");
            	String datePosted                                         = attributes.getValue("DatePosted");
            	String note                                               = attributes.getValue("Note");

            	startPT (ptRefNumber, datePosted, note);
            }


            // START INSTALLPACKAGE
            else if (qName.equalsIgnoreCase("INSTALLPACKAGE"))
            {
                // INSTALLPACKAGE is the only element that prints warnings about its own attributes
                // and that defaults two values, TargetPlatform and RequiredPrivilege.
                String installPkgName                = attributes.getValue("InstallPkgName");
                String installPkgVersion             = attributes.getValue("InstallPkgVersion");
                String installPkgMarketingName       = attributes.getValue("InstallPkgMarketingName");
                String installPkgMarketingVersion    = attributes.getValue("InstallPkgMarketingVersion");

                String installPkgSKU                 = attributes.getValue("InstallPkgSKU");
                String vendor                        = attributes.getValue("Vendor");
                String productName                   = attributes.getValue("ProductName");
                String productBasePackage            = attributes.getValue("ProductBasePackage");
                String instanceName                  = attributes.getValue("InstanceName");

                String internal                      = attributes.getValue("Internal");
                String releaseType                   = attributes.getValue("ReleaseType");
                String status                        = attributes.getValue("Status");
                String dependencies                  = attributes.getValue("Dependencies");
                String installPkgSize                = attributes.getValue("InstallPkgSize");

                String pt                            = attributes.getValue("PT");
                String targetPlatform                = attributes.getValue("TargetPlatform");
                String systemInterfaceType 			 = attributes.getValue("SystemInterfaceType");
                String jarName                	     = attributes.getValue("JarName");
                String frameTitle                	 = attributes.getValue("FrameTitle");

                String requiredPrivilege			 = attributes.getValue("RequiredPrivilege");

                // A non-empty Dependencies value only triggers this warning. It is still passed to
                // startINSTALLPACKAGE unchanged, so a subclass can see it.
                if ((dependencies != null) && ( ! dependencies.equals("")))
                {
                	System.err.format("WARNING: Package Dependencies are not implemented.  Dependencies='%s'\n", dependencies);
                }

                // The check ignores case, so a missing value and "native" or "Native" are silent,
                // while any other value warns. The attribute is never passed to a callback in any
                // case.
                if (systemInterfaceType != null && ! "NATIVE".equalsIgnoreCase(systemInterfaceType)) {
                	System.err.format("WARNING: INSTALLPACKAGE SystemInterfaceType attribute \"%s\" is no longer supported; Native mode is presumed.\n", systemInterfaceType);
                }

                // Unlike COMPONENT and SUBCOMPONENT, the value is trimmed before the empty test,
                // so TargetPlatform="  " becomes "ALL" here. A non-blank value is passed
                // untrimmed.
                if ((targetPlatform == null) || (targetPlatform.trim().equals("")))
                {
                	targetPlatform = "ALL";
                }

                // A missing or blank RequiredPrivilege becomes "MEDIUM"; for example " " becomes
                // "MEDIUM", while "HIGH" passes as is.
                if ((requiredPrivilege == null) || (requiredPrivilege.trim().equals("")))
                {
                	requiredPrivilege = "MEDIUM";
                }

                // The call order differs from the read order: productName, productBasePackage and
                // instanceName come before vendor. It must match startINSTALLPACKAGE's parameter
                // list, since every argument is a String.
                startINSTALLPACKAGE(installPkgName, installPkgVersion,
                                    installPkgMarketingName, installPkgMarketingVersion,
                                    installPkgSKU,
                                    productName, productBasePackage, instanceName,
                                    vendor, internal, releaseType,
                                    status, dependencies, installPkgSize,
                                    pt, targetPlatform, jarName, frameTitle, requiredPrivilege);
            }

            //<RESOURCE Name="SampleJar" BuildFileName="test.jar" BuildBucket="iucsample" BuildRelativePath="iucsample"/>
            else if (qName.equalsIgnoreCase("RESOURCE"))
            {
            	// RESOURCE has no end callback, and absent attributes reach startRESOURCE as null.
            	String name                                         = attributes.getValue("Name");
            	String buildFileName                                = attributes.getValue("BuildFileName");
            	String buildBucket                                  = attributes.getValue("BuildBucket");
            	String buildRelativePath                            = attributes.getValue("BuildRelativePath");

            	startRESOURCE (name, buildFileName, buildBucket, buildRelativePath);
            }
            //<ACTION Type="unpack" Command="<permsDataFile>/garbage.jar -> <permsDataFile>" Runas="user"/>
            else if (qName.equalsIgnoreCase("ACTION"))
            {
            	// The interpreter name is read from the attribute "Interpreter", not
            	// "InterpreterName". Command text is passed unparsed, so any placeholders in it
            	// are left for the subclass.
            	String type                                         = attributes.getValue("Type");
            	String command                                      = attributes.getValue("Command");
            	String runas                                        = attributes.getValue("Runas");
                String interpreterName                              = attributes.getValue("Interpreter");
                String interpreterVersion                           = attributes.getValue("InterpreterVersion");

                startACTION (type, command, runas, interpreterName, interpreterVersion);
            }
            //<INSTALLOPTION Type="JAVA" Allowed="false" Name="AllowLASSImports" Description="Allow imports to happen even if future date is specified."/>
            else if (qName.equalsIgnoreCase("INSTALLOPTION"))
            {
                // Allowed, Name and Description are turned from null into "", so the callback
                // never sees null for them, but Type can still be null.
                String type                                         = attributes.getValue("Type");
                String allowed                                      = attributes.getValue("Allowed");
                if (allowed == null) { allowed = ""; }
                String name                                         = attributes.getValue("Name");
                if (name == null) { name = ""; }
                String description                                  = attributes.getValue("Description");
                if (description == null) { description = ""; }

                // Type is read first but passed last, matching startINSTALLOPTION's parameter
                // order.
                startINSTALLOPTION (allowed, name, description, type);
            }

            //<DEPENDENCY SKU=""/>
            else if (qName.equalsIgnoreCase("DEPENDENCY"))
            {
            	// An absent SKU attribute is passed as null; no default is applied.
            	String sku                                           = attributes.getValue("SKU");

            	startDEPENDENCY(sku);
            }

            //<BUCKET Name="JAVA_DEPLOYMENT" Value="Java System" />
            else if (qName.equalsIgnoreCase("BUCKET"))
            {
                // BUCKET carries a name and value pair, and both may be null; it has no end
                // callback.
                String name                                          = attributes.getValue("Name");
                String value                                         = attributes.getValue("Value");

                startBUCKET(name, value);
            }
            
            //<PRODUCT Name="XRuntime" InstanceNamePattern="" InstanceNamePatternISeries="" InstanceNameVariable="" InstanceInstallerDirectory="" InstanceListCommand="" InstanceListInterpreter="" InstanceListInterpreterVersion="" InstanceEnvCommand="" InstanceEnvInterpreter="" InstanceEnvInterpreterVersion="" InstanceDefaultName=""/>
            else if (qName.equalsIgnoreCase("PRODUCT"))
            {
                // All twelve PRODUCT attributes pass through as read, with no defaults, so empty
                // strings and nulls both reach startPRODUCT.
                String name                                          = attributes.getValue                            ("Name");
                String instanceNamePattern                                  = attributes.getValue                            ("InstanceNamePattern");
                String instanceNamePatternISeries                                  = attributes.getValue                            ("InstanceNamePatternISeries");
                String instanceNameVariable                                  = attributes.getValue                            ("InstanceNameVariable");
                String instanceInstallerDirectory                                  = attributes.getValue                            ("InstanceInstallerDirectory");
                String instanceListCommand                                  = attributes.getValue                            ("InstanceListCommand");
                String instanceEnvCommand                                   = attributes.getValue                            ("InstanceEnvCommand");
                String instanceListInterpreter                               = attributes.getValue                            ("InstanceListInterpreter");
                String instanceListInterpreterVersion                        = attributes.getValue                            ("InstanceListInterpreterVersion");
                String instanceEnvInterpreter                                = attributes.getValue                            ("InstanceEnvInterpreter");
                String instanceEnvInterpreterVersion                         = attributes.getValue                            ("InstanceEnvInterpreterVersion");
                String instanceDefaultName                                   = attributes.getValue                            ("InstanceDefaultName");

                // The list interpreter and its version are passed before instanceEnvCommand, which
                // is not the order they were read in; this follows startPRODUCT's parameter list.
                startPRODUCT(name, instanceNamePattern, instanceNamePatternISeries, instanceNameVariable, 
                        instanceInstallerDirectory, instanceListCommand, instanceListInterpreter, instanceListInterpreterVersion, 
                        instanceEnvCommand, instanceEnvInterpreter, instanceEnvInterpreterVersion, instanceDefaultName);
            }
            
            //<LAWSON_COMPONENT_PERMS Revision="1.0" RolePermsFile="RE_Runtime/XRuntime-1.1.0_LawsonInstallPerms.xml"/>
            else if (qName.equalsIgnoreCase("LAWSON_COMPONENT_PERMS"))
            {
                // Both attributes are forwarded as read, with no defaulting or checks.
                String revision                                = attributes.getValue                            ("Revision");
                String rolePermsFile                                = attributes.getValue                            ("RolePermsFile");

                startLAWSON_COMPONENT_PERMS(revision, rolePermsFile);
            }
            //<LAWSON_INSTALL_PACKAGE_PERMS Revision="1.0" PackageBaseName="XRuntime" ProductPermsFile="RE_Runtime/XRuntime_LawsonProductPerms.xml"/>
            else if (qName.equalsIgnoreCase("LAWSON_INSTALL_PACKAGE_PERMS"))
            {
                // Like INSTALLPACKAGE, this element warns when SystemInterfaceType is present and
                // not "native", in any case, and never forwards that attribute.
                String revision                                = attributes.getValue                            ("Revision");
                String packageBaseName                                = attributes.getValue                            ("PackageBaseName");
                String productPermsFile                                = attributes.getValue                            ("ProductPermsFile");
                String systemInterfaceType                             = attributes.getValue                  ("SystemInterfaceType");

                if (systemInterfaceType != null && ! "NATIVE".equalsIgnoreCase(systemInterfaceType)) {
                	System.err.format("WARNING: LAWSON_INSTALL_PACKAGE_PERMS SystemInterfaceType attribute \"%s\" is no longer supported; Native mode is presumed.\n", systemInterfaceType);
                }

                startLAWSON_INSTALL_PACKAGE_PERMS(revision, packageBaseName, productPermsFile);
            }
            //<LAWSON_PRODUCT_PERMS Revision="1.0" ProductPermsFile="RE_Runtime/XRuntime_LawsonProductPerms.xml"/>
            else if (qName.equalsIgnoreCase("LAWSON_PRODUCT_PERMS"))
            {
                // Forwarded unchanged; the matching end callback is endLAWSON_PRODUCT_PERMS.
                String revision                                = attributes.getValue                            ("Revision");
                String productPermsFile                        = attributes.getValue                            ("ProductPermsFile");

                startLAWSON_PRODUCT_PERMS(revision, productPermsFile);
            }
            //<LAWSON_ROLE_PERMS Revision="1.1" RolePermsFile="RE_Runtime/Canon-XRuntimeXML-RolePerms.xml"/>
            else if (qName.equalsIgnoreCase("LAWSON_ROLE_PERMS"))
            {
                // Forwarded unchanged; the matching end callback is endLAWSON_ROLE_PERMS.
                String revision                                = attributes.getValue                            ("Revision");
                String rolePermsFile                                = attributes.getValue                            ("RolePermsFile");

                startLAWSON_ROLE_PERMS(revision, rolePermsFile);
            }
            //<USE_COMPONENT ComponentSKU="AIX-GOLD-REFERENCE" ComponentPermsFileName="AIX-GOLD-REFERENCE.xml" Required="false"/>
            else if (qName.equalsIgnoreCase("USE_COMPONENT"))
            {
                // A direct USE_COMPONENT reaches the same callback as a COMPONENT that carries
                // ComponentPermsFileName, but here the callback's Required and file name may be
                // null.
                String componentSKU                                = attributes.getValue                            ("ComponentSKU");
                String componentPermsFileName                        = attributes.getValue                            ("ComponentPermsFileName");
                String required                                = attributes.getValue                            ("Required");

                startUSE_COMPONENT(componentSKU, componentPermsFileName, required);
            }
            //<USE_PACKAGE PackagePermsFileName="XRuntime_LawsonComponentPerms.xml"/>
            else if (qName.equalsIgnoreCase("USE_PACKAGE"))
            {
                // The PackagePermsFileName value arrives in startUSE_PACKAGE under the parameter
                // name componentPermsFileName; there is no end callback.
                String packagePermsFileName                                = attributes.getValue                            ("PackagePermsFileName");

                startUSE_PACKAGE(packagePermsFileName);
            }
        }

        /**
         * Display any warnings and continue parsing.
         *
         * This method is called by an error handler for the parser.
         * The message is printed to standard error.
         *
         * @param e The parse exception.
         */
        @Override
        public void warning(SAXParseException e) throws SAXException
        {
            // Warnings are printed in the same format as errors, using getFileName, and parsing
            // continues.
            System.err.println("Warning: " + getFileName (e) + ": Line " + e.getLineNumber() +" -"+e.getMessage());
        }

        /**
         * Resolves an external entity name into an InputSource.
         * Handles the case where the input stream resides in a jar.
         *
         * @param publicId The public ID reference to the external entity.
         * @param systemId The system ID reference to the external entity.
         * @return The input source for the entity.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
        {
            // Expects a nested jar URL such as
            // "jar:file:/opt/app.jar!/lib/perms.jar!/dtd/perms.dtd", which split("!") turns into
            // three parts: the outer jar, the inner jar and the entry within it.
            String[] marray = systemId.split("!");
            // At least three parts are needed, the first must use the jar:file: scheme and the
            // second must name a ".jar". Any other system id is left to the default resolution
            // below.
            if (marray.length > 2 && marray[0].startsWith("jar:file:") && marray[1].toLowerCase().endsWith(".jar"))
            {
                InputSource is = new InputSource();
                is.setPublicId(publicId);
                is.setSystemId(systemId);

                // Stripping the "jar:file:" prefix leaves a plain file path, for example
                // "/opt/app.jar", which ZipFile opens directly.
                String sFile = marray[0].substring("jar:file:".length());
                File jFile = new File(sFile);
                ZipFile zip = new ZipFile(jFile);

                // Leading slashes are removed because zip entry names have none, so
                // "/lib/perms.jar" is looked up as "lib/perms.jar".
                String inner = marray[1];
                while (inner.startsWith("/")) {
                   inner = inner.substring(1);
                }
                // The inner jar is not extracted; its bytes are read as a stream from the outer
                // zip, and the nested entries are scanned in that stream.
                ZipInputStream zin = new ZipInputStream(zip.getInputStream(zip.getEntry(inner)));

                // Backslashes become dots and leading slashes are dropped, so "/dtd/perms.dtd" is
                // sought as "dtd/perms.dtd" and "\dtd\perms.dtd" as ".dtd.perms.dtd".
                String name = marray[2].replace('\\', '.');
                while (name.startsWith("/") && name.length() > 0) {
                   name = name.substring(1);
                }

                ZipEntry e;
                // Reads entries in order until the names match exactly; on a match, zin is left
                // positioned at that entry's data.
                while ((e = zin.getNextEntry()) != null && !e.getName().equals(name)) {
                }
                // Reaching the end of the inner jar without a match throws, and the IOException
                // propagates out of the parse.
                if (e == null) {
                   throw new IOException("Entry not found: " + name);
                }
                // The stream is set both as bytes and, below, as characters. SAX parsers prefer
                // the character stream, which InputStreamReader decodes with the platform default
                // charset.
                is.setByteStream(zin);

                Reader r = new InputStreamReader(zin);
                is.setCharacterStream(r);

                return is;
            }
            else
            {
               // DefaultHandler returns null here, which tells the parser to open the system id
               // itself.
               return super.resolveEntity(publicId, systemId);
            }
        }


    } // class Handler


    /**
     * End callbacks default to doing nothing, so a subclass overrides only the ones it needs. Each
     * runs after every callback of the element's children, which suits subclasses that keep a
     * stack of open elements.
     */
    protected void endCOMPONENT()     { }
    protected void endDEPENDENCY()  { }
    protected void endFILE()     { }
    protected void endHARDWARE()     { }
    protected void endINSTALLOPTION() { }
    protected void endINSTALLPACKAGE()     { }
    protected void endLAWSON_COMPONENT_PERMS() { }
    protected void endLAWSON_INSTALL_PACKAGE_PERMS() { }
    protected void endLAWSON_PRODUCT_PERMS() { }
    protected void endLAWSON_ROLE_PERMS() { }
    protected void endPRODUCT() { }
    protected void endROLE()     { }
    protected void endSUBCOMPONENT() { }
    protected void endUSE_COMPONENT() { }

    /**
     * Set by parse() and read only by Handler.getFileName when reporting problems; it stays at the
     * last path parsed.
     */
    private String filePath = null;

    /**
     * Parses one document synchronously, delivering every callback on the calling thread before
     * returning. path is only used in messages, and uri becomes the system id against which
     * relative references in the document resolve.
     */
    public void parse(String path, InputStream file, String uri, boolean validate)
        throws IOException, ParserConfigurationException, SAXException
    {
        // Stored before parsing starts so that error messages raised during the parse can name the
        // file.
        this.filePath = path;
        // The factory is static, so these settings change the shared instance before each parser
        // is made; a parser created here gets the validate flag of this call.
        factory.setValidating(validate);
        // This turns off inclusion of external general entities in the document; the feature name
        // is the standard SAX URI.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        SAXParser parser = factory.newSAXParser();
        // A new Handler per call binds the callbacks to this reader; parse failures that the
        // parser throws leave this method as SAXException, and I/O failures as IOException.
        parser.parse (file, new Handler(), uri);
    }


    /**
     * Start callbacks, like the end ones, are empty by default, and every argument is the raw
     * attribute text or null, apart from the few defaults the Handler applies.
     */
    protected void startACTION( String type, String command, String runas, String interpreterName, String interpreterVersion) { }
    protected void startBUCKET(String name, String value) {     }
    protected void startCOMPONENT(String componentName, String componentSKU,String componentDesc, String componentVersion,
                            String required, String interviewFile,String interviewVersion, String targetPlatform)
    { }
    protected void startDEPENDENCY(String sku) { }
    /**
     * Called once per FILE element. fileSize receives the FileSizeChkSum attribute, and link
     * values are null when the FILE carries no link attributes.
     */
    protected void startFILE( String fileName,String role,
                       String bucketSource, String bucketBuild,String bucketStage, String bucketDeploy,
                       String relativePathDefault, String relativePathBuildOnly,String relativePathStageOnly,
                       String relativePathDeployOnly,
                       String type, String overwritePolicy, String backupPolicy, String cleanupPolicy,
                       String owner, String mode,String mode2, String mode3,
                       String ntMode, String ntMode2, String ntMode3,
                       String fileVersion, String fileSize,
                       String bucketLink, String relativePathLink, String linkName) { }

    protected void startHARDWARE( String hard, String os) { }
    protected void startINSTALLOPTION(String allowed, String name, String description, String type) { }

    /**
     * targetPlatform and requiredPrivilege are never null or blank here, because the Handler
     * defaults them to "ALL" and "MEDIUM".
     */
    protected void startINSTALLPACKAGE( String installPkgName, String installPkgVersion,
                                String installPkgMarketingName, String installPkgMarketingVersion,
                                String installPkgSKU, String productName, String productBasePackage,
                                String instanceName, String vendor, String internal, String releaseType,
                                String status, String dependencies, String installPkgSize,
                                String pt, String targetPlatform, String jarName, String frameTitle, String requiredPrivilege)
    {    }
    protected void startLAWSON_COMPONENT_PERMS( String revision, String rolePermsFile)
                                        { }
    protected void startLAWSON_INSTALL_PACKAGE_PERMS( String revision, String packageBaseName, String productPermsFile)
                                        { }
    protected void startLAWSON_PRODUCT_PERMS( String revision, String productPermsFile)
                                        { }
    protected void startLAWSON_ROLE_PERMS( String revision, String rolePermsFile)
                                        { }
    protected void startPRODUCT( String name,  String instanceNamePattern, String instanceNamePatternISeries, 
            String instanceNameVariable, String instanceInstallerDirectory, String instanceListCommand, 
            String instanceListInterpreter, String instanceListInterpreterVersion, String instanceEnvCommand,  
            String instanceEnvInterpreter, String instanceEnvInterpreterVersion, String instanceDefaultName)
    { }
    protected void startPT(String ptRefNumber, String datePosted, String note)
    { }
    protected void startRESOURCE(String name, String buildFileName, String buildBucket, String buildRelativePath) {    }
    /**
     * Called once per ROLE element, before the callbacks of anything nested inside it and before
     * endROLE.
     */
    protected void startROLE(String name, String baseRole, String suffix, String type,
                                       String overwritePolicy, String backupPolicy, String cleanupPolicy,
                                       String owner, String mode, String mode2, String mode3,
                                       String ntMode, String ntMode2, String ntMode3)
    {    }
    /**
     * targetPlatform is never null or empty here, since the Handler substitutes "ALL".
     */
    protected void startSUBCOMPONENT( String subComponentName,String subComponentVersion, String subComponentType, String role,
                            String bucketSource, String bucketBuild,String bucketStage, String bucketDeploy,
                            String type, String overwritePolicy, String backupPolicy, String cleanupPolicy,
                            String owner, String mode, String mode2, String mode3,
                            String ntMode, String ntMode2, String ntMode3,
                            String fileVersion, String subComponentSize, String targetPlatform)
    { }
    /**
     * Reached both from USE_COMPONENT and from a COMPONENT carrying ComponentPermsFileName; in the
     * second case componentPermsFileName is non-null.
     */
    protected void startUSE_COMPONENT( String componentSKU, String componentPermsFileName, String required)
    { }
    /**
     * Receives the PackagePermsFileName attribute despite the parameter's name.
     */
    protected void startUSE_PACKAGE( String componentPermsFileName)
    { }


}
