/*
 * Builds installer packages from XML perms metadata. A nested PermsReader turns perms parse
 * callbacks into Package, Component, SubComponent and CFile objects, resolving roles, buckets and
 * referenced perms files as it goes. main validates the command line, loads the packages and then
 * does one of three things: it prints a tab-separated file report, copies files into a stage
 * directory, or writes a jar. That jar starts with the installer jar's entries and then gets each
 * deliverable file, the resources, a generated splash image and a rebuilt Perms XML. The model
 * classes share outer state: the platform letter that decides validity, the error counter behind
 * hasErrors, the deploy-path map for duplicate checks, the running sub-component size and the
 * iSeries file lists. loadPackages must run before report, stage or buildPackages, because all
 * three walk the package list it fills.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.swingui.SplashBase;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class PackageBuilder {

    private static final boolean FEATURE_DISABLE_ISERIES_STAGEDIR = true;
    /**
     * Count of errors raised through printError, processISeriesCommand, addFile and copyFile.
     * hasErrors turns any non-zero count into exit status 1 at the end of main.
     */
    private int errors = 0;

    /**
     * Platform letter for this run, taken from OsUtil or the first character of -h. Base.isValid
     * and the report filters compare hardware and target-platform strings against it, and the
     * letter 'Q' turns on save-file processing in buildPackage.
     */
    private char osLetter;

    /** The packages found in the metadata perms file */
    private List<Package> packages = null;

    /**
     * Maps a deploy path to its whole patch-file line and is filled by setPatchList. While it is
     * null, every file counts as part of the patch. Once it is set, startINSTALLPACKAGE marks
     * every package parsed afterwards as a PATCH release.
     */
    private Map<String, String> patchFiles;

    /**
     * Taken from the perms root element through setBaseName. When that is null, buildPackages
     * falls back to the first package's SKU. generateLibName also reads it, so it must be set
     * before iSeries processing.
     */
    private String packageBaseName;

    /**
     * Directory of the top-level perms file. makeFile and loadRoles put it in front of every
     * referenced perms file name.
     */
    private File permsDir = null;
    /**
     * Shared by every CFile.addFiles call. SubComponent.addFiles zeroes it before adding its files
     * and copies the total into subComponentSize afterwards, so sub-components must be added one
     * after another, never interleaved.
     */
    private int scSize = 0; // sum of the sizes of file in a sub component
    /**
     * Mirrors -D. It turns on per-file progress lines and makes processISeriesCommand print
     * command output even on success.
     */
    private boolean verbose = false;
    /**
     * Package version from -v. When set, it replaces the component, sub-component, file and
     * package versions read from any perms file.
     */
    private String version = null;

    /**
     * Entry names already written by Resource.addFiles. A resource or splash image with the same
     * name in a later package is therefore written to the jar only once.
     */
    private Set<String> zipContents = new HashSet<String>();

    // use for duplicate check and record the deploy path of last file packaged for a sub component
    private Map<String, SubComponent> deployedFiles;

    /**
     * Set from a "PT:" line in the patch file. When non-empty, startINSTALLPACKAGE writes it over
     * each package's PT attribute.
     */
    private String ptList = ""; // blank by default
    // files processed in iSeries
    private List<CFile> qFiles = new ArrayList<CFile>();  // these need to be processed using native methods
    /**
     * This list, like qFiles and iFiles, fills only during CFile.addFiles. buildPackage reads all
     * three after every package has been written, and only when the platform letter is 'Q'.
     */
    private List<CFile> mFiles = new ArrayList<CFile>();  // these need to be copied individually into the library as source members
    /**
     * buildPackage creates one source physical file for each entry whose name is not already in
     * the generated library.
     */
    private List<CFile> iFiles = new ArrayList<CFile>();  // source physical files created in the library
    /**
     * Privilege of the package being parsed, overwritten by each INSTALLPACKAGE. A value of "LOW"
     * makes Action force RunAs to "*" and makes startFILE force file owners to the executing user.
     */
    private String requiredPrivilege = "MEDIUM";
    /**
     * Name drawn on the generated splash image. It comes from the -G value, else the package base
     * name at build time, else the first written package's marketing name, as settled in
     * writePackage.
     */
    private String splashScreenPkgName;

    /**
     * One ACTION element: a command with its type, run-as user and interpreter. It is kept on a
     * product, component or package and written back out as a self-closing element.
     */
    private class Action extends Base {
        private String command;
        private String runas;
        private String type;
        private String interpreterName;
        private String interpreterVersion;

        public Action(String type, String command, String runas,
                String interpreter, String interpreterVersion)
        {
            this.type = type;
            this.command = command;
            this.runas = runas;
            this.interpreterName = interpreter;
            this.interpreterVersion = interpreterVersion;

            // A colon would mean a user:group pair, which RunAs does not accept. The error counts
            // toward hasErrors, and the action is marked invalid through setInvalid.
            if ( runas != null && runas.contains(":") ) {
                printError("Groups are not supported for RunAs. Command: "+command);
                setInvalid();
            }
            
            // if Privilege is LOW, then we really cannot check RunAs value set within Perms
            // RunAs can only be the executing user since the executing user cannot
            // switch user.
            if ("LOW".equals(requiredPrivilege)) {
                // Only a named user other than "*" earns the warning. A null or empty RunAs is
                // replaced silently by the same "*" below.
                if ((this.runas != null) && !this.runas.isEmpty() && !this.runas.equals("*")) {
                    System.out.format(
                            "WARNING: RunAs user \"%s\" not possible with LOW privilege install.  \"%s\" will be run as the executing user\n",
                            runas, command);
                }
                // we will set this to the executing user which has the value "*"
                this.runas = "*";

            }
        }

        @Override
        void print(PrintStream out) {
            // Attributes are written in a fixed order. Null ones are left out by Base.print, so an
            // action without an interpreter writes no Interpreter attribute.
            out.print("            <ACTION");
            print(out, "Type", type);
            print(out, "Command", command);
            print(out, "Runas", runas);
            print(out, "Interpreter", interpreterName);
            print(out, "InterpreterVersion", interpreterVersion);
            out.println(" />");
        }
    }

    /**
     * Common base for every perms element. It holds the hardware letters that decide whether the
     * element applies to the current platform, no-op stage, addFiles, validate and print hooks for
     * subclasses to override, and the file-copy and XML-attribute helpers they share.
     */
    private class Base {
        /**
         * An empty string means valid on every platform. Otherwise it holds the platform letters
         * the element applies to, or "@" once setInvalid has run.
         */
        private String hard = "";

        @SuppressWarnings("unused")
        public void addFiles(ZipOutputStream zos,
                boolean verbose,
                Map<String, String> env) {
        }

        /**
         * Accumulates letters from nested HARDWARE elements, so "A" followed by "B" gives "AB". A
         * value of "all", in any case, resets the list to every platform. An element already
         * marked "@" ignores further hardware, so it stays invalid.
         */
        void addHard(Hardware h) {
            if ( hard.startsWith( "@" ) ) {
                return;
            }
            if ( h.hard.equalsIgnoreCase( "all" ) ) {
                hard = "";
            }
            else {
                hard += h.hard;
            }
        }

        /**
         * A missing source only marks this element invalid and is not added to errors. Read and
         * write failures are handled by the stream overload below.
         */
        void copyFile(File from, String to) {
            FileInputStream r;
            try {
                r = new FileInputStream(from);
            }
            catch (FileNotFoundException e1) {
                setInvalid();
                return;
            }
            copyFile(r, new File(to));
            try {
                r.close();
            }
            catch (IOException e) {
            }
        }

        /**
         * Copies in 40960-byte chunks until read returns no more data, then closes the output. A
         * write failure prints a message, marks the element invalid and counts one error; a close
         * failure only marks it invalid. The input stream is left for the caller to close.
         */
        void copyFile(InputStream from, File toFile) {
            OutputStream w = null;

            try {
                w = new FileOutputStream(toFile);
                byte b[] = new byte[40960];
                int l = from.read(b);
                while (l > 0) {
                    w.write(b, 0, l);
                    l = from.read(b);
                }
            }
            catch (IOException e) {
                System.out.println("Failed writing " + toFile.getPath() + ": "
                        + e.getMessage());
                setInvalid();
                errors += 1;
            }

            try {
                if (w != null) w.close();
            }
            catch (IOException e) {
                System.out.println("Failed closing " + toFile.getPath() + ": "
                        + e.getMessage());
                setInvalid();
            }
        }

        /**
         * True when no hardware was given, or when the platform letter appears in the list, e.g.
         * "AB" on 'B'. After setInvalid the list is "@", so the result is false for every platform
         * letter other than '@'.
         */
        boolean isValid() {
            if ( hard.equals( "" ) ) return true;
            return hard.indexOf( osLetter ) >= 0;
        }

        /**
         * For xml output
         * @param out    Print stream of xml output
         */
        @SuppressWarnings("unused")
        void print(PrintStream out) {
        }

        /**
         * Escapes the characters in a String using XML entities.
         * 
         * For example: "bread" &amp; "butter" =&gt; &amp;quot;bread&amp;quot; &amp;amp; &amp;quot;butter&amp;quot;.
         *
         * Supports only the five basic XML entities (gt, lt, quot, amp, apos).
         * Does not support DTDs or external entities.
         * 
         * @param s  the string to escape, may be null
         * @return the escaped string, null if null I/P
         */
        String escapeXML(String s) {
            if (s == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            // Walks the characters with the iterator until it returns DONE. Characters other than
            // the five listed are appended unchanged.
            StringCharacterIterator it = new StringCharacterIterator(s);
            char ch = it.current();
            while (ch != CharacterIterator.DONE) {
                switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '\"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(ch);
                }
                ch = it.next();
            }
            return sb.toString();
        }

        /**
         * Writes one attribute as a space, the name, '=' and the escaped value in double quotes,
         * e.g. Name="a&amp;b". A null value writes nothing, which is how optional attributes are
         * left out of the Perms output.
         */
        void print(PrintStream out, String name, String value) {
            if ( value == null ) return;
            out.print(' ');
            out.print(name);
            out.print('=');
            out.print('\"');
            out.print(escapeXML(value));
            out.print('\"');
        }

        /**
         * "@" works as a sentinel: addHard stops changing the list once it sees it, and isValid
         * then rejects the element.
         */
        protected void setInvalid() {
            hard = "@";
        }

        public void stage(boolean verbose, String stageDir,
                Map<String, String> env) {
        }

        public void validate( List<Component> components ) {
        }
    }

    /**
     * A named path variable. writePackage prints it with the package header and, when the value
     * begins with another variable name followed by '/', adds an env entry so later bucket lookups
     * can use this name.
     */
    private class Bucket extends Base {
        private String name;
        private String value;

        public Bucket(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        void print(PrintStream out) {
            out.print("            <BUCKET");
            print(out, "Name", name);
            print(out, "Value", value);
            out.println(" />");
        }
    }

    /**
     * One FILE element, with its build, stage and deploy locations already resolved by startFILE.
     * It can stage itself, add itself to the jar, print itself as Perms XML and report its paths.
     */
    private class CFile extends Base {
        String backupPolicy;
        String bucketBuild;
        String bucketDeploy;
        String bucketSource;
        String bucketStage;

        String cleanupPolicy;
        String fileName;
        /**
         * Stays -1 until addFiles first handles this file, then holds the byte length; print
         * writes it as FileSizeChkSum.
         */
        long fileSize;
        String fileVersion;
        String mode;
        String mode2;
        String mode3;
        String ntMode;
        String ntMode2;
        String ntMode3;
        String overwritePolicy;
        String owner;
        String relativePathBuildOnly;
        String relativePathDefault;
        String relativePathDeployOnly;
        String relativePathStageOnly;

        /**
         * Single-letter file type. 'd', 'm', 'i', 'q' and 'l' files are never copied or zipped
         * here; 'm', 'i' and 'q' are queued for iSeries handling instead.
         */
        String type;
        String bucketLink;
        String relativePathLink;
        String linkName;

        CFile( String fileName, String bucketSource,
                String bucketBuild, String bucketStage, String bucketDeploy,
                String relativePathDefault,
                String relativePathBuildOnly,
                String relativePathStageOnly,
                String relativePathDeployOnly,
                String type,
                String overwritePolicy, String backupPolicy, String cleanupPolicy,
                String owner, String mode, String mode2, String mode3,
                String ntMode, String ntMode2, String ntMode3, String fileVersion, String bucketLink, String relativePathLink, String linkName

        ) {
            this.fileName = fileName;
            this.bucketSource = bucketSource;
            this.bucketBuild = bucketBuild;
            this.bucketStage = bucketStage;
            this.bucketDeploy = bucketDeploy;
            this.relativePathDefault = relativePathDefault;
            this.relativePathBuildOnly = relativePathBuildOnly;
            this.relativePathStageOnly = relativePathStageOnly;
            this.relativePathDeployOnly = relativePathDeployOnly;
            this.type = type;
            this.overwritePolicy = overwritePolicy;
            this.backupPolicy = backupPolicy;
            this.cleanupPolicy = cleanupPolicy;
            this.owner = owner;
            this.mode = mode;
            this.mode2 = mode2;
            this.mode3 = mode3;
            this.ntMode = ntMode;
            this.ntMode2 = ntMode2;
            this.ntMode3 = ntMode3;
            this.fileVersion = fileVersion;
            // -1 marks the file as not yet added; addFiles tests this before doing any work.
            fileSize = -1;
            this.bucketLink = bucketLink;
            this.relativePathLink = relativePathLink;
            this.linkName = linkName;

        }

        /**
         * Adds this file to the jar under its stage path. It reads the file from its build bucket
         * when stageDir is null, or from the stage tree otherwise, and adds the size rounded up to
         * a whole 4096-byte block to scSize for the enclosing sub-component.
         */
        public void addFiles(ZipOutputStream zos,
                String stageDir,
                Component component,
                boolean verbose,
                Map<String, String> env,
                List<CFile> qFiles,
                List<CFile> iFiles,
                List<CFile> mFiles,
                SubComponent sc
        ) {

            // have seen this file - just return
            if ( fileSize >= 0 ) {
                // A file whose size is already known only contributes its rounded size again. With
                // the formula, 0 bytes counts as 0, 1 byte as 4096, 4096 bytes as 4096 and 4097
                // bytes as 8192.
                scSize += ((fileSize + 4095) / 4096) * 4096;
                return;
            }
            // Set before any check, so a file that fails below is not retried by a later call and
            // counts as zero bytes.
            fileSize = 0;

            // destPath becomes the jar entry name, bucketStage[/relativePathStageOnly]/fileName,
            // always joined with '/' whatever the host separator is.
            String destPath = bucketStage;
            if ( !relativePathStageOnly.equals( "" ) ) destPath += "/" + relativePathStageOnly;
            destPath += "/" + fileName;

            File source = null;
            if ( stageDir == null ) {
                // The build path is the value of the bucketBuild variable from env, followed by
                // the build-only relative path and the file name, joined with the platform
                // separator.
                String sourcePath = File.separator;
                if ( !relativePathBuildOnly.equals( "" ) ) sourcePath += relativePathBuildOnly + File.separatorChar;
                sourcePath += fileName;

                // The bucket is looked up before the type is checked, so even directory, link and
                // iSeries entries need a build bucket that env knows.
                String bucket = env.get( bucketBuild );
                if ( bucket == null ) {
                    printError( "Unknown bucket for '" + bucketBuild + sourcePath + "'" );
                    setInvalid();
                    return;
                }

                if ( type.equalsIgnoreCase( "d" ) ) return;

                // do not add these files - we will copy the files into a LIB
                // with the savf added at the very end
                if ( type.equalsIgnoreCase( "m" ) ) {
                    mFiles.add( this );
                    return;
                }
                if ( type.equalsIgnoreCase( "i" ) ) {
                    iFiles.add( this );
                    return;
                }
                if ( type.equalsIgnoreCase( "q" ) ) {
                    qFiles.add( this );
                    return;
                }
                
                // Link files will be handled at the deployment time
                if ( type.equalsIgnoreCase( "l" ) ) return;

                source = new File( bucket + sourcePath );
                if ( !source.exists() ) {
                    printError( "Missing file '$" + bucketBuild + sourcePath + "'" );
                    setInvalid();
                    return;
                }
            }
            else {
                if ( type.equalsIgnoreCase( "d" ) ) return;

                // do not add these files - they will be processed by the code
                // above
                if ( type.equalsIgnoreCase( "m" ) ) {
                    mFiles.add( this );
                    return;
                }
                if ( type.equalsIgnoreCase( "i" ) ) {
                    iFiles.add( this );
                    return;
                }
                if ( type.equalsIgnoreCase( "q" ) ) {
                    qFiles.add( this );
                    return;
                }
                
                // Link files will be handled at the deployment time
                if ( type.equalsIgnoreCase( "l" ) ) return;
                
                // In stage mode the file is read from stageDir plus the same bucket and relative
                // path used as the entry name, which is where CFile.stage copied it when stageDir
                // is the package's stage directory.
                source = new File( stageDir + File.separatorChar + destPath );
                if ( !source.exists() ) {
                    printError( "Missing file 'STAGE/" + destPath + "'" );
                    setInvalid();
                    return;
                }
            }

            if ( verbose ) System.out.println( "Adding " + destPath );

            // report an error if another subcomponent for the same platform already deploys this path
            String deployPath = bucketDeploy;
            if ( !relativePathDeployOnly.equals( "" ) ) deployPath += "/" + relativePathDeployOnly;
            deployPath += "/" + fileName;

            // A clash is an error only when both sub-components carry exactly the same
            // target-platform string. A sub-component for "A" and one for "B" may both deploy
            // lib/x.jar without an error.
            if (deployedFiles.containsKey(deployPath)) {
                SubComponent subComp = deployedFiles.get(deployPath);
                if (subComp.getTargetPlatform().equals(sc.getTargetPlatform())) {
                    printError( "The file '" + deployPath + "' for Platform " + subComp.getTargetPlatform()
                            + " already exists in " + subComp.subComponentName + " Subcomponent" );
                    setInvalid();
                }
            }
            // if the deploypath doesnt exist in the map then insert
            // if the deploy path exists, then replace the value with the current subcomponent's details 
            deployedFiles.put(deployPath, sc);         

            addFile( zos, source, destPath );

            // The real length is known only once the source is found, so the first add records it
            // here and later adds of this CFile reuse it in the early return above.
            fileSize = source.length();

            scSize += ((fileSize + 4095) / 4096) * 4096;
        }

        /**
         * Looks up this file's deploy path, bucketDeploy[/relativePathDeployOnly]/fileName, in the
         * patch map and splits the stored line on whitespace. Index 0 is the path, index 1 a file
         * version, and any further tokens are PT reference numbers.
         */
        String[] getPatchInfo() {
            if ( patchFiles == null ) return null;

            String name = bucketDeploy;
            if ( !relativePathDeployOnly.equals( "" ) ) name += "/" + relativePathDeployOnly;
            name += "/" + fileName;
            String info = patchFiles.get( name );
            if ( info == null ) return null;
            return info.split( "\\s" );
        }

        /**
         * With no patch list every file is included; with one, only files whose deploy path is the
         * first token of some patch line.
         */
        boolean inPatch() {
            if ( patchFiles == null ) return true;

            String name = bucketDeploy;
            if ( !relativePathDeployOnly.equals( "" ) ) name += "/" + relativePathDeployOnly;
            name += "/" + fileName;
            return patchFiles.containsKey( name );
        }

        /**
         * Writes the FILE element. With the patch line "B/lib/a.jar 2.1 100 200", FileVersion
         * becomes 2.1 and PT children 100 and 200 go inside an open and close FILE pair; without
         * patch data the element is self-closing.
         */
        @Override
        void print(PrintStream out) {
            String[] patchInfo = getPatchInfo();
            // The patch version is stored into the field, not just printed, so it stays in place
            // for any later print of this file.
            if ( patchInfo != null && patchInfo.length > 1 ) {
                fileVersion = patchInfo[1];
            }
            out.print("            <FILE");
            print(out, "FileName", fileName);
            print(out, "BucketStage", bucketStage);
            print(out, "RelativePathStageOnly", relativePathStageOnly);
            print(out, "BucketDeploy", bucketDeploy);
            print(out, "RelativePathDeployOnly", relativePathDeployOnly);
            print(out, "Type", type);
            print(out, "overwritePolicy", overwritePolicy);
            print(out, "backupPolicy", backupPolicy);
            print(out, "cleanupPolicy", cleanupPolicy);
            print(out, "Owner", owner);
            print(out, "Mode", mode);
            print(out, "Mode2", mode2);
            print(out, "Mode3", mode3);
            print(out, "NtMode", ntMode);
            print(out, "NtMode2", ntMode2);
            print(out, "NtMode3", ntMode3);
            print(out, "FileVersion", fileVersion);
            print(out, "FileSizeChkSum", Long.toString(fileSize));

            // printout link-related tags only if linkName is not null
            if ( linkName != null ) {
                print(out, "BucketLink", bucketLink);
                print(out, "RelativePathLink", relativePathLink);
                print(out, "LinkName", linkName);
            }

            // A line with exactly two tokens still gets the open and close pair, only with no PT
            // children inside.
            if ( patchInfo != null && patchInfo.length >= 2 ) {
                out.println(" >");
                for (int i = 2; i < patchInfo.length; i++) {
                    out.print("              <PT ");
                    print(out, "PTRefNumber", patchInfo[i]);
                    out.println(" />");
                }
                out.println("            </FILE>");
            }
            else out.println(" />");
        }

        /**
         * Prints one tab-separated line: the component name, then each requested column in a fixed
         * order of build, stage and deploy paths, type, owner with modes, and link. Path parts are
         * joined with '/', and an empty relative path is left out.
         */
        void report( PrintStream out, String componentName, ReportOptions opts ) {
            out.print( componentName );
            if ( opts.buildPath ) {
                out.print( '\t' );
                out.print( bucketBuild );
                out.print( "/" );
                if ( !relativePathBuildOnly.equals( "" ) ) {
                    out.print( relativePathBuildOnly );
                    out.print( "/" );
                }
                out.print( fileName );
            }
            if ( opts.stagePath ) {
                out.print( '\t' );
                out.print( bucketStage );
                out.print( "/" );
                if ( !relativePathStageOnly.equals( "" ) ) {
                    out.print( relativePathStageOnly );
                    out.print( "/" );
                }
                out.print( fileName );
            }
            if ( opts.deployPath ) {
                out.print( '\t' );
                out.print( bucketDeploy );
                out.print( "/" );
                if ( !relativePathDeployOnly.equals( "" ) ) {
                    out.print( relativePathDeployOnly );
                    out.print( "/" );
                }
                out.print( fileName );
            }
            if( opts.fileType){
                out.print( '\t' );
                out.print( type );
            }
            if ( opts.permissions ) {
                out.print( '\t' );
                out.print( owner );
                // The host OS decides between NT and Unix modes; the -h letter has no effect on
                // this choice.
                if(OsUtil.isWin()){
                    out.print( '\t' );
                    out.print( ntMode );
                    out.print( '\t' );
                    out.print( ntMode2 );
                    out.print( '\t' );
                    out.print( ntMode3 );
                } else {
                    out.print( '\t' );
                    out.print( mode );
                    out.print( '\t' );
                    out.print( mode2 );
                    out.print( '\t' );
                    out.print( mode3 );
                }
            }
            // printout link information only if linkName exists
            if ( opts.link && linkName != null ) {
                out.print( '\t' );
                out.print( bucketLink );
                out.print( "/" );
                if ( relativePathLink != null && !relativePathLink.equals( "" ) && !relativePathLink.equals(".") ) {
                    out.print( relativePathLink );
                    out.print( "/" );
                }
                out.print( linkName );
            }
            out.println();
        }

        /**
         * Copies the file from its build bucket to
         * stageDir/bucketStage[/relativePathStageOnly]/fileName, creating missing parent
         * directories. It skips the same types that addFiles never zips.
         */
        @Override
        public void stage(boolean verbose, String stageDir,
                Map<String, String> env) {
            String sourcePath = File.separator;
            if ( !relativePathBuildOnly.equals( "" ) ) sourcePath += relativePathBuildOnly + File.separatorChar;
            sourcePath += fileName;

            // As in addFiles, the bucket check comes first, so every file needs a known build
            // bucket even when its type means it is skipped.
            String bucket = env.get( bucketBuild );
            if ( bucket == null ) {
                printError( "Unknown bucket '" + bucketBuild + sourcePath + "'" );
                setInvalid();
                return;
            }

            if ( type.equalsIgnoreCase( "d" ) ) return;

            // do not add these files - they will be processed by the code above
            if ( type.equalsIgnoreCase( "m" ) ) return;
            if ( type.equalsIgnoreCase( "i" ) ) return;
            if ( type.equalsIgnoreCase( "q" ) ) return;
            
            // Link files will be handled at the deployment time
            if ( type.equalsIgnoreCase( "l" ) ) return;

            File source = new File( bucket + sourcePath );
            // isFile also rejects a directory found at the source path, where the addFiles branch
            // only asks whether anything exists.
            if ( !source.isFile() ) {
                printError( "Missing file '$" + bucketBuild + sourcePath + "'" );
                setInvalid();
                return;
            }

            String destPath = stageDir + File.separatorChar + bucketStage;
            if ( !relativePathStageOnly.equals( "" ) ) destPath += File.separatorChar + relativePathStageOnly;

            File dest = new File( destPath + File.separatorChar + fileName );

            if ( verbose )
                System.out.println( "Staging $" + bucketBuild + sourcePath + " to " + destPath );

            // Missing parent directories are created on demand. An existing parent that is not a
            // directory is reported and the file is not copied.
            File destDir = dest.getParentFile();
            if ( !destDir.exists() ) {
                destDir.mkdirs();
            }
            else
                if ( !destDir.isDirectory() ) {
                    printError( "Parent is not directory '" + destPath + "'" );
                    setInvalid();
                    return;
                }
            copyFile( source, dest.getPath() );
        }
    }

    /**
     * A COMPONENT element. While loading it can also be a USE_COMPONENT placeholder that holds
     * only a perms file, SKU and required flag; Package.loadComponents swaps such placeholders for
     * the loaded component.
     */
    private class Component extends Base {
        private List<Action> actions = new ArrayList<Action>();
        private String componentDesc;
        private File componentFile;
        private String componentName;
        private String componentSKU;
        private String componentVersion;
        private List<Dependency> dependencies = new ArrayList<Dependency>();
        private String interviewFile;
        private String required;
        private List<SubComponent> subComponents = new ArrayList<SubComponent>();
        private String interviewVersion;
        private String targetPlatform;

        // Package Main load components
        Component( File componentFile, String componentSKU, String required ) {
            // Placeholder constructor: componentName stays null, which is how loadComponents
            // recognises it.
            this.componentFile = componentFile;
            this.componentSKU = componentSKU;
            this.required = required;
        }

        // PermReader load from perms file
        public Component(String componentName, String componentSKU,
                String componentDesc, String componentVersion,
                String required, String interviewFile, String interviewVersion, String targetPlatform)
        {
            this.componentName = componentName;
            this.componentSKU = componentSKU;
            this.componentDesc = componentDesc;
            this.componentVersion = componentVersion;
            this.required = required;
            this.interviewFile = interviewFile;
            this.interviewVersion = interviewVersion;
            this.targetPlatform = targetPlatform;
        }

        public void add(Action a) {
            actions.add(a);
        }

        public void add(Dependency sku) {
            dependencies.add(sku);
        }

        void add(SubComponent s) {
            subComponents.add(s);
        }

        /**
         * Returns true when any sub-component reported deliverables. An invalid component logs
         * nothing, adds no files and returns false. Each sub-component receives this component
         * along with the shared iSeries lists.
         */
        public boolean addFiles(ZipOutputStream zos, String stageDir,
                boolean verbose, Map<String, String> env, List<CFile> qFiles,
                List<CFile> iFiles, List<CFile> mFiles)
        {
            boolean hasDeliverables = false;
            if ( isValid() ) {
                System.out.println( "Adding component " + componentName );
                for (SubComponent s : subComponents) {
                    if ( s.addFiles( zos, stageDir, this, verbose, env, qFiles, iFiles, mFiles ) ) {
                        hasDeliverables = true;
                    }
                }
            }
            return hasDeliverables;
        }

        // print methods for xml attributes of a component
        @Override
        void print(PrintStream out) {
            // An invalid component is left out of the Perms output entirely. Its children are
            // written as actions first, then sub-components, then dependencies.
            if ( !isValid() ) return;
            out.print("    <COMPONENT");
            print(out, "ComponentName", componentName);
            print(out, "ComponentSKU", componentSKU);
            print(out, "ComponentDesc", componentDesc);
            print(out, "ComponentVersion", componentVersion);
            print(out, "Required", required);
            print(out, "InterviewFile", interviewFile);
            print(out, "InterviewVersion", interviewVersion);
            print(out, "TargetPlatform", targetPlatform);
            out.println(" >");
            for (Action action : actions) {
                action.print(out);
            }
            for (SubComponent s : subComponents) {
                s.print(out);
            }
            for (Dependency d : dependencies) {
                d.print(out);
            }
            out.println("    </COMPONENT>");
        }

        /**
         * A sub-component is skipped when its platform is neither ALL nor contains the current
         * letter, unless build paths were requested, which lists every platform. For example, "AB"
         * on 'C' is hidden for -rs but shown for -rb.
         */
        void report(PrintStream out, ReportOptions opts) {
            if ( !isValid() ) return;
            for ( SubComponent s : subComponents ) {
                if ( !s.targetPlatform.equalsIgnoreCase("ALL") && s.targetPlatform.indexOf( osLetter ) <= -1 && !opts.buildPath) {
                    continue;
                }
                s.report( out, componentName, opts );
            }
        }

        public void setDependencies( List<Dependency> dependencies ) {
            this.dependencies = dependencies;
        }

        public void setRequired( String required ) {
            this.required = required;
        }

        @Override
        public void stage(boolean verbose, String stageDir,
                Map<String, String> env) {
            // Invalid components are not staged. Sub-components repeat the validity check, and
            // files inside check only their bucket and source.
            if ( !isValid() ) return;
            System.out.println( "Staging component " + componentName );
            for (SubComponent s : subComponents) {
                s.stage(verbose, stageDir, env);
            }
        }

        @Override
        public void validate( List<Component> components ) {
            for (Dependency d : dependencies) {
                d.validate( components );
            }
        }
    }

    /**
     * A SKU reference from a component or an install option. validate reports an error when no
     * component in the given list has that SKU.
     */
    private class Dependency extends Base {
        String sku;

        Dependency( String sku ) {
            this.sku = sku;
        }

        @Override
        void print(PrintStream out) {
            out.print("            <DEPENDENCY");
            print(out, "SKU", sku);
            out.println(" />");
        }

        @Override
        public void validate(List<Component> components) {
            // A linear search by exact, case-sensitive SKU. A miss counts as an error but leaves
            // the dependency in place, so it is still printed.
            for (Component c : components) {
                if ( c.componentSKU.equals( sku ) ) return;
            }
            printError("DEPENDENCY references invalid sku " + sku);
        }
    }

    /**
     * Carries one HARDWARE element. Its letters are merged into the enclosing element through
     * addHard, which reads this class's own hard field, a field that hides Base.hard. The os value
     * is only printed.
     */
    private class Hardware extends Base {
        String hard;
        String os;

        Hardware(String hard, String os) {
            this.hard = hard;
            this.os = os;
        }

        @Override
        void print(PrintStream out) {
            out.print("            <HARDWARE");
            print(out, "Hard", hard);
            print(out, "Os", os);
            out.println(" />");
        }
    }

    /**
     * An INSTALLOPTION. Its type selects one of the defaults in addDefaultInstallOptions, an
     * allowed value of "FALSE" removes that default, and the SKU dependencies list the components
     * it installs.
     */
    private class InstallOption extends Base {
        private String description;
        private String allowed;
        private String name;
        private List<Dependency> skus = new ArrayList<Dependency>();
        private String type;

        public InstallOption(String allowed, String name,
                String description, String type)
        {
            super();
            this.allowed = allowed;
            this.name = name;
            this.description = description;
            this.type = type;
        }

        public void add(Dependency sku) {
            skus.add(sku);
        }

        public boolean hasDependencies() {
            return skus.size() > 0;
        }

        /**
         * Compares options by type only, ignoring case. Taking an InstallOption parameter makes it
         * an overload of Object.equals rather than a replacement.
         */
        public boolean equals(InstallOption installOption) {
            return type.equalsIgnoreCase(installOption.type);
        }

        @Override
        void print(PrintStream out) {
            // Written as a self-closing element when it has no SKUs, otherwise with one nested
            // DEPENDENCY per SKU.
            if ( !isValid() ) return;
            out.print("    <INSTALLOPTION");
            print(out, "Name", name);
            print(out, "Description", description);
            print(out, "Type", type);
            if ( skus.size() == 0 ) out.println(" />");
            else {
                out.println(" >");
                for (Dependency d : skus) {
                    d.print(out);
                }
                out.println("    </INSTALLOPTION>");
            }
        }

        @Override
        public void validate(List<Component> components) {
            for (Dependency d : skus) {
                d.validate(components);
            }
        }
    }

    /**
     * Column switches for the report, one per letter of the -r value: b, s, d, t, p and l.
     */
    public static class ReportOptions {
        public boolean buildPath;
        public boolean deployPath;
        public boolean permissions;
        public boolean stagePath;
        public boolean fileType;
        public boolean link;
    }

    /**
     * A file added to the jar under a fixed entry name. It is read from a build bucket, or from a
     * stage directory where stage has already copied it under that name.
     */
    private class Resource extends Base {

        private String buildBucket;
        private String buildFileName;
        private String buildRelativePath;

        private String name;

        public Resource(String name,
                String buildFileName,
                String buildBucket,
                String buildRelativePath) {
            this.name = name;

            this.buildFileName = buildFileName;
            this.buildBucket = buildBucket;
            this.buildRelativePath = buildRelativePath;

        }

        @Override
        public void stage(boolean verbose, String stageDir,
                Map<String, String> env) {
            // Copies from bucket[/buildRelativePath]/buildFileName to stageDir/name, with the same
            // bucket, source and parent checks as CFile.stage.
            String sourcePath = File.separator;

            if ( !buildRelativePath.equals( "" ) ) sourcePath += buildRelativePath + File.separatorChar;
            sourcePath += buildFileName;

            String bucket = env.get( buildBucket );
            if ( bucket == null ) {
                printError( "Unknown bucket '" + buildBucket + sourcePath + "'" );
                setInvalid();
                return;
            }

            File source = new File( bucket + sourcePath );
            if ( !source.isFile() ) {
                printError( "Missing file '$" + buildBucket + sourcePath + "'" );
                setInvalid();
                return;
            }

            String destPath = stageDir + File.separatorChar + name;

            File dest = new File( destPath );

            if ( verbose )
                System.out.println( "Staging $" + buildBucket + sourcePath + " to " + destPath );

            File destDir = dest.getParentFile();
            if ( !destDir.exists() ) {
                destDir.mkdirs();
            }
            else
                if ( !destDir.isDirectory() ) {
                    printError( "Parent is not directory '" + destPath + "'" );
                    setInvalid();
                    return;
                }
            copyFile( source, dest.getPath() );
        }

        public void addFiles(ZipOutputStream zos,
                String stageDir,
                boolean verbose,
                Map<String, String> env) {
            // Reads from the build bucket when stageDir is null, else from stageDir/name, and
            // writes one entry named name.
            String destPath = name;

            File source = null;
            if ( stageDir == null ) {
                String sourcePath = File.separator;
                if ( !buildRelativePath.equals( "" ) ) sourcePath += buildRelativePath + File.separatorChar;
                sourcePath += buildFileName;

                String bucket = env.get( buildBucket );
                if ( bucket == null ) {
                    printError( "Unknown bucket '" + buildBucket + sourcePath + "'" );
                    setInvalid();
                    return;
                }

                source = new File( bucket + sourcePath );
                if ( !source.exists() ) {
                    printError( "Missing file '$" + buildBucket + sourcePath + "'" );
                    setInvalid();
                    return;
                }
            }
            else {
                source = new File( stageDir + File.separatorChar + destPath );
                if ( !source.exists() ) {
                    printError( "Missing file 'STAGE/" + destPath + "'" );
                    setInvalid();
                    return;
                }
            }

            if ( verbose ) System.out.println( "Adding " + destPath );

            // This check runs after the source lookups, so a missing file is still reported even
            // when its name was added earlier. A repeated name is skipped without an error.
            if ( zipContents.contains( destPath ) ) return;

            addFile( zos, source, destPath );
            zipContents.add( destPath );
        }
    }

    /**
     * A named set of file defaults from a ROLE element: suffix, type, policies, owner and modes.
     * startFILE fills any attribute a file leaves unset from the role it uses.
     */
    private class Role extends Base {
        String backupPolicy;
        String cleanupPolicy;
        String mode;
        String mode2;
        String mode3;
        String name;

        String ntMode;
        String ntMode2;
        String ntMode3;
        String overwritePolicy;
        String owner;
        String suffix;
        String type;

        Role( String name, String suffix, String type,
                String overwritePolicy, String backupPolicy, String cleanupPolicy,
                String owner, String mode, String mode2, String mode3,
                String ntMode, String ntMode2, String ntMode3
        ) {
            this.name = name;
            this.suffix = suffix;
            this.type = type;
            this.overwritePolicy = overwritePolicy;
            this.backupPolicy = backupPolicy;
            this.cleanupPolicy = cleanupPolicy;
            this.owner = owner;
            this.mode = mode;
            this.mode2 = mode2;
            this.mode3 = mode3;
            this.ntMode = ntMode;
            this.ntMode2 = ntMode2;
            this.ntMode3 = ntMode3;
        }

        /**
         * An empty role that startROLE uses when a base role is unknown, so inheriting from it
         * yields null for every field.
         */
        private Role() {
        }

        @Override
        void print(PrintStream out) {
            out.print("            <ROLE");
            print(out, "Name", name);
            print(out, "Suffix", suffix);
            // Valid is printed as "true" or "false" by isValid for the current platform letter.
            print(out, "Valid", "" + isValid());
            print(out, "Type", type);
            print(out, "overwritePolicy", overwritePolicy);
            print(out, "backupPolicy", backupPolicy);
            print(out, "cleanupPolicy", cleanupPolicy);
            print(out, "Owner", owner);
            print(out, "Mode", mode);
            print(out, "Mode2", mode2);
            print(out, "Mode3", mode3);
            print(out, "NtMode", ntMode);
            print(out, "NtMode2", ntMode2);
            print(out, "NtMode3", ntMode3);
            out.println(" />");
        }
    }

    /**
     * A SUBCOMPONENT. It holds the defaults for its files (buckets, owner, modes, policies and
     * version), a target platform, and the CFiles that endFILE keeps.
     */
    private class SubComponent extends Base {
        String backupPolicy;
        String bucketBuild;
        String bucketDeploy;
        String bucketSource;
        String bucketStage;

        String cleanupPolicy;
        List<CFile> files = new ArrayList<CFile>();
        String fileVersion;
        String mode;
        String mode2;
        String mode3;
        String ntMode;
        String ntMode2;
        String ntMode3;
        String overwritePolicy;
        String owner;
        String subComponentName;
        String subComponentSize;
        String subComponentType;
        String subComponentVersion;
        String type;
        String targetPlatform;

        SubComponent( String subComponentName, String subComponentVersion, String subComponentType,
                String bucketSource, String bucketBuild, String bucketStage, String bucketDeploy,
                String type,
                String overwritePolicy, String backupPolicy, String cleanupPolicy, String owner,
                String mode, String mode2, String mode3, String ntMode, String ntMode2, String ntMode3,
                String fileVersion,  String subComponentSize, String targetPlatform
        ) {
            this.subComponentName = subComponentName;
            this.subComponentVersion = subComponentVersion;
            this.subComponentType = subComponentType;
            this.bucketSource = bucketSource;
            this.bucketBuild = bucketBuild;
            this.bucketStage = bucketStage;
            this.bucketDeploy = bucketDeploy;
            this.type = type;
            this.overwritePolicy = overwritePolicy;
            this.backupPolicy = backupPolicy;
            this.cleanupPolicy = cleanupPolicy;
            this.owner = owner;
            this.mode = mode;
            this.mode2 = mode2;
            this.mode3 = mode3;
            this.ntMode = ntMode;
            this.ntMode2 = ntMode2;
            this.ntMode3 = ntMode3;
            this.fileVersion = fileVersion;
            this.subComponentSize = subComponentSize;
            this.targetPlatform = targetPlatform;
        }

        void add(CFile f) {
            files.add(f);
        }

        /**
         * Resets the shared scSize, adds each file and stores the total as subComponentSize, so
         * the Component.print that writePackage runs next writes the computed size. Returns true
         * when the sub-component is valid and has at least one file, whatever happens to the
         * individual files.
         */
        public boolean addFiles(ZipOutputStream zos, String stageDir,
                Component component,
                boolean verbose, Map<String, String> env, List<CFile> qFiles,
                List<CFile> iFiles, List<CFile> mFiles )
        {
            boolean hasDeliverables = false;
            if ( isValid() ) {
                System.out.println( "Adding sub component " + subComponentName );
                scSize = 0;
                for (CFile f : files) {
                    f.addFiles( zos, stageDir, component, verbose, env, qFiles, iFiles, mFiles, this );
                    hasDeliverables = true;
                }
                this.subComponentSize = Long.toString(scSize);
            }
            return hasDeliverables;
        }

        private String getTargetPlatform() {
            return targetPlatform;
        }

        @Override
        void print(PrintStream out) {
            // SubComponentSize holds the value set by the latest addFiles, or the value from the
            // perms file if addFiles has not run, as with -r output.
            if ( !isValid() ) return;
            out.print("        <SUBCOMPONENT");
            print(out, "SubComponentName", subComponentName);
            print(out, "SubComponentVersion", subComponentVersion);
            print(out, "SubComponentType", subComponentType);
            print(out, "SubComponentSize", subComponentSize);
            print(out, "BucketStage", bucketStage);
            print(out, "TargetPlatform", targetPlatform);
            out.println( " >" );
            for (CFile f : files) {
                f.print(out);
            }

            out.println("        </SUBCOMPONENT>");
        }

        void report(PrintStream out, String componentName, ReportOptions opts) {
            if ( !isValid() ) return;
            for (CFile f : files) {
                f.report( out, componentName, opts );
            }
        }

        @Override
        public void stage(boolean verbose, String stageDir,
                Map<String, String> env) {
            if ( !isValid() ) return;
            System.out.println( "Staging sub component " + subComponentName );
            for (CFile f : files) {
                f.stage(verbose, stageDir, env);
            }
        }
    }

    /**
     * Wraps Util.addFile. An IO failure prints the message and stack trace and counts one error,
     * and packaging carries on with the next file.
     */
    private void addFile(ZipOutputStream zos, File file, String destPath) {
        try {
            Util.addFile(zos,file, destPath);
        } catch (IOException e) {
            System.err.println("Error: Failed to add "+file.getPath()+": "+e.getMessage());
            e.printStackTrace();
            errors += 1;
        }
    }

    /**
     * Checks each character of an explicit target-platform string. Every letter for which OsUtil
     * returns "Unknown platform" is collected and reported, and then the JVM exits with status 1.
     * So if 'Z' alone is unknown, "AZ" ends the run with Z named in the message.
     */
    private void verifyPlatform(String targetPlatform) {
        char[] c = targetPlatform.toCharArray();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < c.length; i++) {
            if ("Unknown platform".equals(OsUtil.getOsFromLetter(c[i]))) s.append(c[i]);
        }
        if (s.length() == 0)
            return;
        else if (s.length() > 1)
            System.err.println("Error: Values"+s+" are not a valid value for TargetPlatform"+" attribute ");
        else System.err.println("Error: Value"+s+" is not a valid value for TargetPlatform"+" attribute ");
        System.exit(1);
    }

    /**
     * Turns keyword platforms into letters. SAME becomes the current letter; LANDMARK becomes the
     * current letter, or "RQ" when that letter is R or Q; ALL stays as it is; anything else must
     * consist of valid letters, or the run ends.
     */
    private String extractPlatform(String targetPlatform) {
        if (targetPlatform.equals("SAME"))
            targetPlatform = "" + osLetter;
        else if (targetPlatform.equals("LANDMARK"))
            if (osLetter != 'R' && osLetter != 'Q')
                targetPlatform = "" + osLetter;
            else targetPlatform = "RQ";
        else if (targetPlatform.equals("ALL"))
            targetPlatform = "ALL";
        else verifyPlatform(targetPlatform);
        return targetPlatform;
    }

    // Main method 
    public static void main(String args[]) {
        // Entry point. It validates the options, loads the perms file, then runs exactly one of
        // report (exit 0), stage (-s without -p) or build, and exits 1 if any error was counted.
        // The platform letter starts as the host's, and -h replaces it further down.
        char osLetter = OsUtil.getOsLetter();
        String packageVersion = null;

        Options options = defineCommandLine();

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        try {

            // usage always ends the JVM, so cmd is non-null whenever control gets past this try.
            cmd = parser.parse(options, args);
        }
        catch (ParseException e) {
            usage(e.getMessage(), options, 1);
        }

        if (cmd.hasOption("help")) usage("", options, 0);

        packageVersion = cmd.getOptionValue("version");
        // Two literal token forms of the version are replaced by a timestamp in the form
        // alpha.yyyyMMddHHmmss, taken from the current time.
        if (cmd.hasOption("version")) {
            if (packageVersion.equals("@PRODNUM@.@BUILDNUM@") || packageVersion.equals("@PRODNUM@ @BUILDNUM@")) {
                SimpleDateFormat sdf = new SimpleDateFormat("'alpha'.yyyyMMddHHmmss");
                packageVersion = sdf.format(new Date());
            }
        }

        // Without -i, the installer jar is the jar this class runs from.
        String installerJar = cmd.hasOption("installer") ? cmd.getOptionValue("installer")
                : Util.getJarFileName();

        if (cmd.hasOption("hard")) {
            osLetter = cmd.getOptionValue("hard").charAt(0);
        }

        // The letter must be one of OsUtil.legal, whether it came from the host or from the first
        // character of -h.
        if (OsUtil.legal.indexOf(osLetter) < 0) {
            usage("Error: Hard flag of '" + osLetter + "' must be one of '" + OsUtil.legal + "'",
                    options, 3);
        }

        if (!cmd.hasOption("packagedir") && !cmd.hasOption("report")
                && !cmd.hasOption("stagedir"))
        {
            usage("Error: Must specify -p, -r or -s", options, 4);
        }

        // Report letters may only be b, s, d, p, t and l, in any order and with repeats allowed,
        // e.g. "bd" or "ddp".
        if (cmd.hasOption("report") && !cmd.getOptionValue("report").matches("[bsdptl]+"))
            usage("Error: -r option must be one or more of 'b', 's', 'd', 'p' or 't'", options, 5);

        // Exactly one positional argument is allowed: the top-level perms file.
        if (cmd.getArgs().length != 1)
            usage("Error: must specify only one package file", options, 8);

        if(cmd.hasOption("nosplash") && cmd.hasOption("splashname"))
            usage("Error: -g and -G and not be specified together", options, 9);

        File permsFile = new File(cmd.getArgs()[0]);
        if (!permsFile.exists())
            usage("Error: perms file does not exist", options, 7);

        // The perms file's parent directory becomes permsDir, so every perms file it references is
        // resolved relative to it.
        PackageBuilder builder = new PackageBuilder(packageVersion, cmd.hasOption("debug"), permsFile.getParentFile(), osLetter);

        // The patch list must be read before loadPackages, because startINSTALLPACKAGE and endFILE
        // consult it while parsing.
        if (cmd.hasOption("patchfile")) {
            try {
                builder.setPatchList(cmd.getOptionValue("patchfile"));
            }
            catch (IOException e) {
                System.err.println("Error: reading patch file - " + e.getMessage());
                System.exit(1);
            }
        }

        // loads packages
        builder.loadPackages(cmd.hasOption("debug"),permsFile);

        if (cmd.hasOption("report")) {
            // Each letter switches on one column, and the order of letters in the option does not
            // change the order of columns.
            String reports = cmd.getOptionValue("report");
            reports = reports.toLowerCase();
            ReportOptions opts = new ReportOptions();
            opts.buildPath = reports.indexOf('b') >= 0;
            opts.stagePath = reports.indexOf('s') >= 0;
            opts.deployPath = reports.indexOf('d') >= 0;
            opts.fileType = reports.indexOf('t') >= 0;
            opts.permissions = reports.indexOf('p') >= 0;
            // print out link path info
            opts.link = reports.indexOf('l') >= 0;
               
            builder.report(opts);

            System.exit( 0 );
        }

        // Staging alone happens only with -s and no -p. -s with -p builds the jar from the stage
        // tree, and -p alone builds straight from the build buckets.
        if (cmd.hasOption("stagedir") && !cmd.hasOption("packagedir")) {
            builder.stage(cmd.getOptionValue("stagedir"));
        }
        else {
            builder.buildPackages(cmd.getOptionValue("packagedir"),cmd.getOptionValue("stagedir"),cmd.hasOption("zip"),cmd.hasOption("nosplash"),cmd.hasOption("unsecured"),installerJar,cmd.getOptionValue("basename"),cmd.getOptionValue("splashname"));
        }

        if (builder.hasErrors()) {
            System.exit(1);
        }
    }

    private static Options defineCommandLine() {
        // Each option has a short and a long name; main queries them by long name.
        Options options = new Options();
        options.addOption(new Option("D", "debug", false, "debug mode, only for -i and -c"));
        options.addOption(new Option("f", "patchfile", true, "file listing patch files one per line in the format: deploy-path"));
        options.addOption(new Option("g", "nosplash", false, "do not generate a splash screen"));
        options.addOption(new Option("G", "splashname", true, "set splash screen name"));
        options.addOption(new Option("h", "hard", true, "hardware letter"));
        options.addOption(new Option("i", "installer", true, "installer jar, default: itself"));
        options.addOption(new Option("n", "basename", true, "base name for the jar/zip file, default: the first InstallPkgSKU"));
        options.addOption(new Option("p", "packagedir", true, "package directory"));
        options.addOption(new Option("r", "report", true, "create report of files to be packaged.  \n"
                + "report display option: b - build path, s - stage path, d - deploy path, p - permissions, t - file type, l - links"));
        options.addOption(new Option("s", "stagedir", true, "stage directory"));
        options.addOption(new Option("u", "unsecured", false, "do not query for config protection passkey when package is installed"));
        options.addOption(new Option("v", "version", true, "package version"));
        options.addOption(new Option("z", "zip", false, "create a zip file"));
        options.addOption(new Option("?", "help", false, "help message"));
        return options;
    }

    /**
     * Prints msg when it is non-empty, then the help text with three usage lines, and exits with
     * exitCode. Callers rely on it never returning.
     */
    private static void usage(String msg, Options options, int exitCode) {
        if (msg != null && msg.length() > 0) System.err.println(msg);

        String helpMsg = Util.getJarAndClassName()
                + " [-Dguz?] -p packagedir [-n name] [-i installer.jar] [-v version] [-f patchfile] [-G splashName] package\n"
                + Util.getJarAndClassName() + " [-D?] -s stagedir -p packagedir [-i installer.jar] [-f patchfile] package\n"
                + Util.getJarAndClassName() + " [-D?] -s stagedir -r[bsdptl] [-h hard] package";

        HelpFormatter help = new HelpFormatter();
        help.printHelp(160, helpMsg, "Java Installer Package Builder", options, "");
        System.exit(exitCode);
    }

    /**
     * Only stores the settings. packages stays null until loadPackages runs.
     */
    public PackageBuilder(String version, boolean debug, File permsDir, char osLetter) {
        this.version = version;
        verbose = debug;
        this.osLetter = osLetter;
        this.permsDir = permsDir;
    }

    void processISeriesCommand( String command, boolean showError ) {
        processISeriesCommand( command, showError, verbose );
    }

    /**
     * Runs the iSeries command using Util's runiSeriesCmd method and prints the output if the command failed
     */
    void processISeriesCommand( String command, boolean showError, boolean verbosePrint) {
        // Runs one command through Util.runiSeriesCmd, collecting its output lines in log, and
        // counts one error for a non-zero return. The log goes to stderr when the command fails
        // and showError is set, otherwise to stdout when verbosePrint is set.
        System.out.println( "Running command: " + command );

        List<String> log = new ArrayList<String>();
        long rtn = Util.runiSeriesCmd( log, command );
        if ( rtn != 0 && showError ) {
            System.err.println( "Error:" );
            printLog( System.err, log );
        }
        else if ( verbosePrint ) {
            printLog( System.out, log );
        }

        errors += (rtn == 0) ? 0 : 1;
    }

    private void printLog( PrintStream err, List<String> log ) {
        // Each line is written with a leading '*'.
        for (String line : log)
            err.println( "*" + line );
    }

    /**
     * Writes packageDir/<base>.jar: the installer jar's entries first, then each package's files
     * and resources, the rebuilt Perms and, on 'Q', the iSeries save file. A zip can optionally
     * wrap the jar. Perms is first written into packageDir and deleted once the jar is closed.
     */
    void buildPackage( String packageDir, String stageDir, boolean verbose, boolean createZip, boolean noSplashGen,
            boolean isUnsecured, Map<String, String> env, String installerJar, String packageBaseName )
    {
        System.out.println( "Creating package " + packageBaseName );

        String jarName = packageBaseName + ".jar";
        String jarPath = packageDir + File.separatorChar + jarName;

        System.out.println( "Writing " + jarName );
        JarOutputStream jos = null;
        try {
            // The installer's manifest is given to the JarOutputStream constructor, so the copy
            // loop skips its entry to avoid writing it twice. The unsecured flag adds one main
            // attribute to that manifest first.
            if (installerJar != null) {
                File frameworkFile = new File(installerJar);
                if (frameworkFile.isFile()) {
                    JarFile framework = new JarFile(frameworkFile);
                    Manifest mf = framework.getManifest();
                    if (isUnsecured) {
                        mf.getMainAttributes().putValue("Infor-Interview-No-Master-Password", "TRUE");
                    }
                    jos = new JarOutputStream(new FileOutputStream(jarPath), mf);
                    Enumeration<JarEntry> i = framework.entries();
                    while (i.hasMoreElements()) {
                        JarEntry e = i.nextElement();
                        if (!"META-INF/MANIFEST.MF".equals(e.getName())) // Already processed, ignore
                        {
                            InputStream zis = framework.getInputStream(e);
                            // Each copied entry keeps the size and timestamp it had in the
                            // installer jar.
                            Util.addFile(jos, e.getName(), zis, e.getSize(), e.getTime());
                            zis.close();
                        }
                    }
                    framework.close();
                }
            }
            // Without a usable installer jar, the package jar starts empty and has no manifest.
            if (jos == null) {
                jos = new JarOutputStream(new FileOutputStream(jarPath));
            }
        }
        catch (FileNotFoundException e) {
            printError("Could not create " + jarPath);
            return;
        }
        catch (IOException e) {
            printError("Could not create " + jarPath + " (" + e.getMessage() + ")");
            return;
        }

        // Write the perms file correctly
        PrintStream out = null;
        // All packages share this one Perms file under a single root element, and each writes its
        // INSTALLPACKAGE element inside it.
        String stagePerms = packageDir + File.separatorChar + "Perms";
        try {
            FileOutputStream fos = new FileOutputStream(stagePerms);
            out = new PrintStream(fos);
            if ( verbose ) System.out.println( "Writing " + stagePerms );
            out.println("<LAWSON_INSTALL_PACKAGE_PERMS>");
        }
        catch (FileNotFoundException e) {
            // If Perms cannot be created, out stays null: packages are still zipped, but nothing
            // is printed to Perms or added from it.
            printError("Could not create " + stagePerms);
        }

        // package up packages
        boolean hasDeliverables = false;
        for (Package p : packages) {
            if ( p.writePackage( jos, out, stageDir, verbose, noSplashGen, env, packageBaseName ) ) {
                hasDeliverables = true;
            }
        }
        // there is not deliverables, we should abort!
        if ( !hasDeliverables ) {
            System.err.println( "There are no deliverables for this product." );
            try {
                jos.close();
            }
            catch (IOException e) {
            }
            new File( jarPath ).delete();
            out.close();
            new File( stagePerms ).delete();

            System.exit( 1 );
        }

        // The root is closed and Perms added after all packages, so it already holds the computed
        // sizes and patch versions.
        if ( out != null ) {
            out.println("</LAWSON_INSTALL_PACKAGE_PERMS>");
            out.close();
            String permsName = "Perms";
            if ( verbose )
                System.out.println( "Adding " + permsName );
            addFile( jos, new File( stagePerms ), permsName );
        }

        // if iSeries and have files then do processing
        if ( osLetter == 'Q' && (!qFiles.isEmpty() || !iFiles.isEmpty() || !mFiles.isEmpty()) ) {

            // figure out target release
            String qRelease = env.containsKey( "SAVLEVEL" ) ? env.get( "SAVLEVEL" ).toString() : "*CURRENT";

            // create/check/delete dependent files
            String libName = generateLibName();
            // The save file is the library name plus "SV", so P12 gives P12SV. The SAVLIB target
            // release comes from the SAVLEVEL variable, or *CURRENT when it is not set.
            String saveFile = libName + "SV";
            // New names are drawn while /QSYS.LIB/<name>.LIB exists. If a new draw equals the last
            // one, as it always does when the name comes from a P-number, the build stops with an
            // error after closing the jar.
            while( new File("/QSYS.LIB/" + libName + ".LIB").exists() ) {
                System.out.println( libName + " already exists. Generating a new name..." );
                String newLibName = generateLibName();
                if ( newLibName.equals( libName ) ) {
                    printError( "Library " + libName + " already exists" );
                    try {
                        jos.close();
                    }
                    catch (IOException e) {
                    }
                    new File( stagePerms ).delete();
                    return;
                }
                libName = newLibName;
                saveFile = libName + "SV";
            }
            // The library is created and its owner changed. A failing command counts as an error,
            // but every later step still runs.
            processISeriesCommand( "CRTLIB LIB(" + libName + ") TEXT(lawson)", true );
            processISeriesCommand( "CHGOBJOWN OBJ(QSYS/" + libName + ") OBJTYPE(*LIB) NEWOWN(LAWSON)", true );

            // create/check/delete save file
            if ( !new File("/QSYS.LIB/LAWEBLIB.LIB").exists() ) {
                System.out.println( "LAWEBLIB library does not exist. It will be created." );
                processISeriesCommand( "CRTLIB LIB(LAWEBLIB) TEXT(lawson)", true );
                processISeriesCommand( "CHGOBJOWN OBJ(QSYS/LAWEBLIB) OBJTYPE(*LIB) NEWOWN(LAWSON)", true );
            }
            // A save file with the same name already in the shared library is deleted before a new
            // one is created.
            if ( new File("/QSYS.LIB/LAWEBLIB.LIB/" + saveFile + ".FILE").exists() ) {
                System.out.println( saveFile + ".FILE already exists in LAWEBLIB library. It will be deleted" );
                processISeriesCommand( "DLTF FILE(LAWEBLIB/" + saveFile + ")", true );
            }
            processISeriesCommand( "CRTSAVF FILE(LAWEBLIB/" + saveFile + ") TEXT(lawson)", true );
            processISeriesCommand( "CHGOBJOWN OBJ(LAWEBLIB/" + saveFile + ") OBJTYPE(*FILE) NEWOWN(LAWSON)", true );

            // Process QFiles
            for( CFile f : qFiles ) {
                // Native objects need a name and a type. "X.PGM" is duplicated as object X of type
                // *PGM from the library that its build bucket names in env. Names without a dot
                // are skipped with a message.
                String[] fileParts = f.fileName.split( "[.]" );
                if ( fileParts.length < 2 ) {
                    System.out.println( "Unable to process native file: " + f.fileName );
                    continue;  // cant do anything - we don't know what the type is
                }
                String extension = fileParts[ fileParts.length -1 ];
                String fname = f.fileName.substring( 0, f.fileName.length() - extension.length() - 1 );

                processISeriesCommand(
                        "CRTDUPOBJ OBJ(" + fname + ") FROMLIB(" + env.get( f.bucketBuild ) + ") OBJTYPE(*" + extension + ")"
                        + " TOLIB(" + libName + ") NEWOBJ(" + fname + ")", true
                        );
                processISeriesCommand( "CHGOBJOWN OBJ(" + libName + "/" + fname + ") OBJTYPE(*" + extension + ") NEWOWN(LAWSON)", true );
            }

            // Process IFiles
            for( CFile f : iFiles ) {
                // A source file already in the new library, for instance one created by an earlier
                // entry of the same name, is not created again.
                if ( new File("/QSYS.LIB/" + libName + ".LIB/" + f.fileName).exists() ) {
                    continue; // already exists - some one else beat us to it
                }
                String[] fileParts = f.fileName.split( "[.]" );
                // The text before the last dot is the source file name, so "QSRC.FILE" gives QSRC.
                String extension = fileParts[ fileParts.length -1 ];
                String srcFile = f.fileName.substring( 0, f.fileName.length() - extension.length() - 1 );

                processISeriesCommand( "CRTSRCPF FILE(" + libName + "/" + srcFile + ") RCDLEN(112)", true );
            }

            // add mFiles
            for ( CFile f : mFiles ) {
                // The member name comes from the file name, and the source file from
                // relativePathDefault, each cut before its last dot. The source file is created
                // when missing, then the member is copied from the same-named source file in the
                // build bucket's library.
                String[] fileParts = f.fileName.split( "[.]" );
                String extension = fileParts[ fileParts.length -1 ];
                String member = f.fileName.substring( 0, f.fileName.length() - extension.length() - 1 );

                String[] srcFileParts = f.relativePathDefault.split( "[.]" );
                String extension2 = srcFileParts[ srcFileParts.length-1 ];
                String srcFile = f.relativePathDefault.substring( 0, f.relativePathDefault.length() - extension2.length() - 1 );

                if ( !new File("/QSYS.LIB/" + libName + ".LIB/" + f.relativePathDefault).exists() ) {
                    processISeriesCommand( "CRTSRCPF FILE(" + libName + "/" + srcFile + ") RCDLEN(112)", true );
                }

                processISeriesCommand( "CPYSRCF FROMFILE(" + env.get( f.bucketBuild ) + "/" + srcFile + ") TOFILE(" + libName + "/" + srcFile + ") FROMMBR(" + member + ")", true );
            }

            // Condense sources in the library
            processISeriesCommand( "CPROBJ OBJ(" + libName + "/*ALL) OBJTYPE(*ALL)", true );

            // SAV the library
            System.out.println( "********************" );
            // verbosePrint is true here, so the save output is always shown, framed by the
            // asterisk lines.
            processISeriesCommand( "SAVLIB LIB(" + libName + ") DEV(*SAVF) SAVF(LAWEBLIB/" + saveFile + ") TGTRLS(" + qRelease + ") ACCPTH(*YES) OUTPUT(*PRINT)", true, true ); 
            System.out.println( "********************" );

            // create ifs file for shipping to LuW
            processISeriesCommand( "CPYTOSTMF FROMMBR('/QSYS.LIB/LAWEBLIB.LIB/" + saveFile + ".FILE') TOSTMF('" + packageDir + "/" + saveFile + ".FILE') STMFOPT(*REPLACE)", true );
            // The save file is copied to a stream file in packageDir and added to the jar under
            // the same name. Then the library, the save file and the stream file are all removed.
            File sFile = new File( packageDir + "/" + saveFile + ".FILE" );
            addFile( jos, sFile, saveFile + ".FILE" );

            // clean up - delete save file
            processISeriesCommand( "DLTLIB LIB(" + libName + ")", true );
            processISeriesCommand( "DLTF FILE(LAWEBLIB/" + saveFile + ")", true );
            sFile.delete();
        }

        // Closing finishes the jar. On failure, Perms is removed, one error is counted and no zip
        // is made.
        try {
            jos.close();
        }
        catch (IOException e) {
            new File(stagePerms).delete();
            printError("Package of " + jarName + " failed");
            return;
        }
        new File(stagePerms).delete();

        // The zip holds only the jar under its plain name, and the jar is deleted once the zip is
        // closed.
        if (createZip) {
            String zipName = packageBaseName + ".zip";
            String zipPath = packageDir + File.separatorChar + zipName;
            System.out.println( "Creating " + zipName );
            try {
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
                File jarFile = new File(jarPath);
                Util.addFile(zos, jarFile, jarName);
                zos.close();
                jarFile.delete();
            }
            catch (Exception e) {
                printError("Package of " + zipName + " failed");
            }
        }
    }

    /**
     * Uses the first "P" followed by digits in the base name, so "XYZP1234AB" gives P1234.
     * Otherwise it takes up to six leading characters plus a random number from 0 to 98, e.g.
     * "payroll" gives "payrol42". The result is cut to 8 characters and upper-cased, giving
     * "PAYROL42".
     */
    private String generateLibName() {
        String libName;
        Pattern p = Pattern.compile( "P\\d+" );  // find P and the product version
        Matcher m = p.matcher( this.packageBaseName );
        if ( m.find() ) {
            libName = m.group();
        }
        else {
            // create a random number using the first 6 characters of the base name
            libName = this.packageBaseName;
            if ( libName.length() > 6 ) {
                libName = libName.substring( 0, 6 );
            }
            libName += ( new Random() ).nextInt( 99 );
        }

        // ensure that the name is no longer than 8 characters
        if ( libName.length() > 8 ) {
            libName = libName.substring( 0, 8 );
        }

        // ensure the name is in upper case
        libName = libName.toUpperCase();
        return libName;
    }

    public void buildPackages( String packageDir, String stageDir,
            boolean createZip, boolean noSplashGen, boolean isUnsecured, String jarFile, String archiveBaseName, String splashScreenPkgName )
    {
        // Bucket variables come from the process environment; writePackage adds Bucket entries to
        // this map as it goes.
        Map<String, String> env = Util.getEnv();

        // This runs before the base-name fallback below, so a base name found from the package SKU
        // does not become the splash name.
        this.splashScreenPkgName = (splashScreenPkgName != null) ? splashScreenPkgName : packageBaseName;
            
        if (packageBaseName == null) // found by processing perms file
        {
            // More than one package is reported as an error, but the first package's SKU is still
            // used.
            if (packages.size() != 1) printError("Too many packages contained in file");
            packageBaseName = packages.get( 0 ).installPkgSKU;
        }

        // The archive name for the jar and zip defaults to the package base name.
        if (archiveBaseName == null) {
            archiveBaseName = packageBaseName;
        }

        buildPackage( packageDir, stageDir, verbose, createZip, noSplashGen, isUnsecured, env, jarFile, archiveBaseName );
    }

    public boolean hasErrors() {
        return errors>0;
    }

    public void loadPackages(boolean debug,
            File permsFile )
    {
        // Parses the perms file, then lets each package swap its USE_COMPONENT placeholders for
        // the components they name. packages is set only after that swap.
        PermsReader reader = new PermsReader();
        parsePerms(reader, permsFile);
        for (Package p : reader.getPackages()) {
            p.loadComponents( reader );
        }
        packages = reader.getPackages();
    }

    /**
     * Parses one perms file with the given reader. It passes, as an extra argument, a jar: URL of
     * this class's entry inside its code source. Every kind of failure ends the JVM with status 1.
     */
    private void parsePerms(InstallPermsReader reader, File file)
    {
        // This is kind of a convoluted way to get path to this jar file
        URL resource = Util.class.getProtectionDomain()
                .getCodeSource()
                .getLocation();
        String uri = resource.toExternalForm()+"!/com/lorrovia/install/PackageBuilder.class";
        // A location without the jar: scheme gets it added in front, so file:/x/b.jar becomes
        // jar:file:/x/b.jar!/com/lorrovia/install/PackageBuilder.class.
        if ( !uri.startsWith("jar:") ) uri = "jar:"+uri;

        try {
            FileInputStream is = new FileInputStream( file );
            reader.parse( file.getPath(), is, uri, true );
            is.close();
        }
        catch (IOException e) {
            System.err.println( e.getMessage() );
            System.exit( 1 );
        }
        catch (ParserConfigurationException e) {
            System.out.println( e.getMessage() );
            System.exit( 1 );
        }
        catch (SAXParseException e) {
            // SAXParseException is caught before its parent class SAXException and exits without
            // any further output.
            System.exit( 1 );
        }
        catch (SAXException e) {
            e.printStackTrace();
            System.out.println( e.getMessage() );
            System.exit( 1 );
        }
    }

    private void printError(String msg) {
        // Every reported error is printed with an "Error: " prefix and counted for hasErrors.
        System.err.println("Error: "+msg);
        errors += 1;
    }

    public void report( ReportOptions opts ) {
        // Writes to stdout, following each package's own platform filter.
        for (Package p : packages) {
            p.report( System.out, opts );
        }
    }

    private void setBaseName(String packageBaseName) {
        this.packageBaseName = packageBaseName;
    }

    /**
     * Reads the patch list. Blank lines and lines starting with '#' are skipped, and a "PT:" line
     * sets ptList, with the last one winning. Every other trimmed line is stored whole under its
     * first space-separated token, so a repeated path keeps the later line.
     */
    public void setPatchList( String patchFile ) throws IOException {
        Reader fr = new FileReader( patchFile );
        BufferedReader br = new BufferedReader( fr );

        patchFiles = new HashMap<String,String>();
        for ( String l = br.readLine(); l != null; l = br.readLine() ) {
            l = l.trim();
            if ( l.length() == 0 || l.startsWith("#") ) continue;
            if ( l.startsWith( "PT:" ) ) {
                ptList = l.substring( 3 ).trim();
                continue;
            }

            String[] v = l.split( " " );
            patchFiles.put( v[0], l );
        }

        br.close();
        fr.close();
    }

    public void stage( String stageDir ) {
        // Stages every package under stageDir/<SKU>, resolving bucket variables from the process
        // environment.
        Map<String, String> env = Util.getEnv();

        for (Package p : packages) {
            p.stage( verbose, stageDir, env );
        }
    }

    /**
     * An INSTALLPACKAGE: its components, resources keyed by entry name, and an ordered item list
     * of buckets, actions, products and install options that is printed around the components.
     */
    private class Package extends Base {
        private List<Component> components = new ArrayList<Component>();
        private String dependencies;
        private String installPkgMarketingName;
        private String installPkgMarketingVersion;
        private String installPkgName;
        private String installPkgSize;
        private String pt;
        private String installPkgSKU;
        private String installPkgVersion;
        private String instanceName;
        private String internal;
        /**
         * Order matters here: buckets are printed and expanded before the components, and all
         * other items are printed after them.
         */
        private List<Base> items = new ArrayList<Base>();
        private String productBasePackage;
        private String productName;
        private String releaseType;
        private String status;
        private String vendor;
        /**
         * Keyed by entry name, so a later resource with the same name replaces the earlier one.
         */
        private Map<String, Resource> resources = new HashMap<String, Resource>();
        private String targetPlatform;
        private String jarName;
        private String frameTitle;
        private String requiredPrivilege;

        Package( String installPkgName,
                String installPkgVersion,
                String installPkgMarketingName,
                String installPkgMarketingVersion,
                String installPkgSKU,
                String productName,
                String productBasePackage,
                String instanceName,
                String vendor,
                String internal,
                String releaseType,
                String status,
                String dependencies,
                String installPkgSize,
                String pt,
                String targetPlatform,
                String jarName,
                String frameTitle,
                String requiredPrivilege)
        {
            super();
            this.installPkgName = installPkgName;
            this.installPkgVersion = installPkgVersion;
            this.installPkgMarketingName = installPkgMarketingName;
            this.installPkgMarketingVersion = installPkgMarketingVersion;
            this.installPkgSKU = installPkgSKU;
            this.productName = productName;
            this.productBasePackage = productBasePackage;
            this.instanceName = instanceName;
            this.vendor = vendor;
            this.internal = internal;
            this.releaseType = releaseType;
            this.status = status;
            this.dependencies = dependencies;
            this.installPkgSize = installPkgSize;
            this.pt = pt;
            this.targetPlatform = targetPlatform;
            this.jarName = jarName;
            this.frameTitle = frameTitle;
            this.requiredPrivilege = requiredPrivilege;
        }

        public void addItems(List<Base> products) {
            items.addAll( products );
        }

        public void addResource(Resource r) {
            resources.put( r.name, r );
        }

        public void addResources(Map<String, Resource> resources) {
            this.resources.putAll( resources );
        }

        public void addComponent( Component component ) {
            components.add( component );
        }

        private void addComponentSKUs(InstallOption full) {
            // Adds one dependency per component, so the full install option lists every SKU of the
            // package.
            for (Component c : getComponents()) {
                full.add(new Dependency(c.componentSKU));
            }
        }

        /**
         * Replaces the declared INSTALLOPTION items with a generated set in a fixed order:
         * INSTALL, UPDATE, RESTART, RELOAD, REVERT, CUSTOM, REMOVE and DELETE. A declared option
         * can rename or disable one default; CUSTOM appears only when it is declared and some
         * component is optional.
         */
        private void addDefaultInstallOptions() {
            // insertAlways marks the defaults that are kept without any declaration. set keeps the
            // default name or description wherever the declared value is an empty string.
            final class OptionProperties {
                private boolean insertAlways;
                private String name;
                private String description;

                public OptionProperties( boolean insertAlways, String name, String description ) {
                    this.insertAlways = insertAlways;
                    this.name = name;
                    this.description = description;
                }

                public void set( String name, String description ) {
                    if ( !"".equals(name) ) this.name = name;
                    if ( !"".equals(description) ) this.description = description;
                }
            }

            // LinkedHashMap keeps insertion order, which becomes the order in which the options
            // are written.
            Map<String, OptionProperties> installOptions = new LinkedHashMap<String, OptionProperties>();

            //                Insert   Default
            //                Always   Install Option Name           Default Description
            //                ------   ------------------------      -----------------------------------------------------------------
            installOptions.put( "INSTALL", new OptionProperties( true, "Full",   "New install of " + installPkgMarketingName ) );
            installOptions.put( "UPDATE",  new OptionProperties( true, "Update", "Update " + installPkgMarketingName ) );
            installOptions.put( "RESTART", new OptionProperties( true, "Restart", "Restart install of " + installPkgMarketingName + ": will not re-deliver files" ) );
            installOptions.put( "RELOAD",  new OptionProperties( true, "Reload", "Re-deliver files for " + installPkgMarketingName ) );
            installOptions.put( "REVERT",  new OptionProperties( true, "Revert", "Deliver older files for " + installPkgMarketingName ) );
            installOptions.put( "CUSTOM",  new OptionProperties( false, "Custom", "Add or remove optional Components for " + installPkgMarketingName ) );
            installOptions.put( "REMOVE",  new OptionProperties( true, "Remove", "Back out a patch for " + installPkgMarketingName ) );
            installOptions.put( "DELETE",  new OptionProperties( true, "Delete", "Delete " + installPkgMarketingName ) );

            // InstallOption items declared in the package; they are replaced below
            List<Base> installItems = new ArrayList<Base>();
            Set<String> declaredOptions = new HashSet<String>();

            // for each InstallOption in the package
            // record it in the above map and set the default parameters override
            for (Base item : items) {
                // Every declared option is collected for removal, so one whose type is not a key
                // of the map is dropped from the package altogether.
                if ( item instanceof InstallOption ) {
                    installItems.add( item );
                    InstallOption option = (InstallOption) item;
                    if ( installOptions.containsKey( option.type ) ) {
                        // Allowed="FALSE" removes the default; for example, a declared UPDATE with
                        // Allowed="FALSE" leaves no UPDATE option at all.
                        if ( option.allowed.equalsIgnoreCase( "FALSE" ) ) {
                            installOptions.remove( option.type );
                        }
                        else {
                            installOptions.get( option.type ).set( option.name, option.description );
                            declaredOptions.add( option.type );
                        }
                    }
                }
            }

            // remove "not-always list, if it isn't declared"
            Iterator<Map.Entry<String,OptionProperties>> iterator = installOptions.entrySet().iterator();
            while ( iterator.hasNext() ) {
                Map.Entry<String,OptionProperties> e = iterator.next();
                // Only CUSTOM starts with insertAlways false, so it is the entry this pass can
                // remove.
                if ( !e.getValue().insertAlways && !declaredOptions.contains( e.getKey() ) ) {
                    iterator.remove();
                }
            }

            // remove all the pre-processed InstallOption component
            items.removeAll(installItems);

            // loop over the IO map and insert each into the item list
            for ( Map.Entry<String,OptionProperties> e : installOptions.entrySet() ) {
                String option = e.getKey();
                OptionProperties details = e.getValue();

                InstallOption installOption = new InstallOption( "TRUE",
                        details.name,
                        details.description,
                        option );

                // matches compares the whole string as a regex, so only the exact type INSTALL
                // receives every component SKU.
                if ( option.matches( "INSTALL" ) ) {
                    addComponentSKUs( installOption );
                }
                else if ( option.matches( "CUSTOM" ) ) {
                    // CUSTOM needs at least one component whose required flag is NO, in any case;
                    // otherwise it is left out even when declared.
                    boolean hasNoOptionalComponents = true;
                    for ( Component c : components )
                        if ( c.required.equalsIgnoreCase( "NO" ) )
                            hasNoOptionalComponents = false;

                    if ( hasNoOptionalComponents ) continue;  // do not add the IO - it needs optional components
                }

                items.add( installOption );
            }
        }

        public void addItem( Base item ) {
            items.add( item );
        }

        public void addProduct( Product p ) {
            items.add( p );
        }

        /**
         * Writes one package. It regenerates the install options, validates dependencies, prints
         * the header and buckets, adds and prints each component, adds the splash image and
         * resources, then prints the remaining items and the closing tag. Returns whether any
         * component had deliverables; files come from build buckets, or from stageDir/<SKU> when a
         * stage directory is given.
         */
        private boolean writePackage(ZipOutputStream zos, PrintStream out,
                String stageDir, boolean verbose, boolean noSplashGen,
                Map<String, String> env, String jarName )
        {
            // This changes items in place, so the generated options are what the print loop at the
            // end writes.
            addDefaultInstallOptions();
            validate( getComponents() );

            String packageStageDir = null;
            if ( stageDir != null ) packageStageDir = stageDir + File.separatorChar + installPkgSKU;

            System.out.println( "Adding package " + installPkgName );

            if ( out != null ) {
                printHeader(out, jarName);

                for (Base item : items) {
                    if (item instanceof Bucket) {
                        Bucket b = (Bucket) item;
                        b.print(out);

                        // A value such as "HOME/app" with env HOME=/opt stores "/opt/app" under
                        // the bucket's name. A value with no '/' after its first character leaves
                        // env alone. Because buckets are handled in item order, later buckets may
                        // build on earlier ones.
                        int pos = b.value.indexOf('/');
                        if (pos > 0) {
                            String var = b.value.substring(0,pos);
                            env.put( b.name, env.get(var)+b.value.substring(pos) );
                        }
                    }
                }
            }

            // Intstantiate new map for file paths and corresponding values of subcomponents
            deployedFiles=new HashMap<String, SubComponent>();

            // process the components - note that out may be null here
            // out is where the perms are written out
            boolean hasDeliverables = false;
            for (Component c : getComponents()) {
                // add the files to the zip - other files will be integrated during installing
                // this routine builds a map called deployedFiles which has a list of all files and
                // their deploy paths.  These are checked to make sure there is no duplication
                if ( c.addFiles( zos, packageStageDir, verbose, env, qFiles, iFiles, mFiles ) ) {
                    hasDeliverables = true;
                }

                // Each component is printed right after its files are added, so SubComponentSize
                // holds the size just computed.
                if ( out != null ) c.print(out);
            }

            // The image is written to a temp directory and added as the entry splashscreen.gif
            // through a Resource. zipContents then keeps the jar to the first package's copy.
            if ( !noSplashGen ) {
                System.out.println( "Generating splash screen" );
                try {
                    File tempdir = FileUtil.createTempDirectory();
                    tempdir.deleteOnExit();
                    File file = new File( tempdir, "splashscreen.gif" );
                    file.deleteOnExit();

                    Resource res = new Resource( "splashscreen.gif", "splashscreen.gif", "TMP", file.getAbsolutePath() );

                    // The splash shows the marketing version when there is one, otherwise the
                    // package version.
                    String version = installPkgMarketingVersion == null ?
                            installPkgVersion : installPkgMarketingVersion;
                    // When no splash name is set yet, this package's marketing name is used and
                    // kept for any later packages.
                    splashScreenPkgName = (splashScreenPkgName == null) ?
                            installPkgMarketingName : splashScreenPkgName;

                    SplashBase splashScreen = new SplashBase( version, splashScreenPkgName, vendor );
                    ImageIO.write( splashScreen.getBufferedImage(), "gif", file );

                    res.addFiles( zos, tempdir.getAbsolutePath(), verbose, env );
                } catch (IOException e) {
                    System.err.println( "Unable to create SplashScreen: " );
                    e.printStackTrace();
                }catch (NullPointerException n) {
                    System.err.println( "Unable to create SplashScreen: " );
                    n.printStackTrace();
                }
            }

            // add resources to the zip
            for (Resource r : resources.values()) {
                // Resources read from packageStageDir, or from their build buckets when it is
                // null.
                r.addFiles( zos, packageStageDir, verbose, env );
            }

            if ( out != null ) {  // only when the perms file is written
                for (Base item : items) {
                    if (item instanceof Bucket) continue;

                    item.print(out);
                }

                printTrailer(out);
            }

            return hasDeliverables;
        }

        public List<Component> getComponents() {
            return components;
        }

        /**
         * Replaces each placeholder, recognised by a null componentName, with the component of the
         * same SKU from the reader, after parsing its perms file if it names one. The
         * placeholder's required flag and dependencies are copied onto the loaded component.
         * Unknown SKUs are reported and dropped from the list.
         */
        public void loadComponents( PermsReader reader ) {
            List<Component> list = new ArrayList<Component>();
            for (Component c : components) {
                if ( c.componentName == null ) {
                    Component proto = c;

                
                    if (proto.componentFile != null) {
                        parsePerms(reader, proto.componentFile);
                    }
                    // The lookup uses the reader's SKU map, which holds every COMPONENT parsed so
                    // far, not only those in the named file.
                    c = reader.getComponents().get( proto.componentSKU );
                    if ( c == null ) {
                        printError( "Component sku \"" + proto.componentSKU + "\" not found." );
                        continue;
                    }
                    c.required = proto.required;

                    c.dependencies.addAll( proto.dependencies );
                }
                list.add( c );
            }
            components = list;
        }

        // Print methods to write the perms file
        private void printHeader(PrintStream out, String jarName) {
            out.print("<INSTALLPACKAGE ");
            print(out, "InstallPkgMarketingName", installPkgMarketingName);
            print(out, "InstallPkgName", installPkgName);
            print(out, "InstallPkgSKU", installPkgSKU);
            print(out, "InstallPkgVersion", installPkgVersion);
            print(out, "InstallPkgMarketingVersion", installPkgMarketingVersion);
            print(out, "InstanceName", instanceName);
            print(out, "ProductBasePackage", productBasePackage);
            print(out, "ProductName", productName);
            print(out, "Internal", internal);
            print(out, "ReleaseType", releaseType);
            print(out, "Status", status);
            print(out, "Vendor", vendor);
            print(out, "Dependencies", dependencies);
            print(out, "InstallPkgSize", installPkgSize);
            print(out, "TargetPlatform", targetPlatform);
            print(out, "PT", pt);
            // The jar name is upper-cased, so "abc" is written as "ABC".
            print(out, "JarName", jarName.toUpperCase() );
            print(out, "FrameTitle", frameTitle);
            print(out, "RequiredPrivilege", requiredPrivilege);
            out.println(" >");
        }

        private void printTrailer(PrintStream out) {
            out.println("</INSTALLPACKAGE >");
        }

        void report(PrintStream out, ReportOptions opts) {
            for (Component c : getComponents()) {
                // Same filter as Component.report, applied to whole components by their target
                // platform.
                if ( !c.targetPlatform.equalsIgnoreCase("ALL") && c.targetPlatform.indexOf( osLetter ) <= -1 && !opts.buildPath ) {
                    continue;
                }

                c.report( out, opts );
            }
        }

        @Override
        public void stage(boolean verbose, String stageDir,
                Map<String, String> env) {
            System.out.println( "Staging package " + installPkgName );
            // This stage directory, stageDir/<SKU>, is the same one writePackage reads from when
            // building from a stage tree.
            String packageStageDir = stageDir + File.separatorChar + installPkgSKU;
            new File( packageStageDir ).mkdirs();

            for (Component c : getComponents()) {
                c.stage(verbose, packageStageDir, env);
            }
            for (Resource r : resources.values()) {
                r.stage(verbose, packageStageDir, env);
            }
        }

        @Override
        public void validate(List<Component> components) {
            // Validates each component's dependencies and then every item; among the item classes,
            // only InstallOption overrides validate.
            for (Component c : components) {
                c.validate( components );
            }

            for (Base item : items) {
                item.validate( components );
            }
        }
    }

    /**
     * Builds the model from perms parse callbacks. Start methods create objects and attach them to
     * the innermost open product, install option, component, sub-component, file or role, and end
     * methods close them. Nested perms files are parsed with this same reader, so roles, top-level
     * items, resources and the SKU map carry across files.
     */
    private class PermsReader extends InstallPermsReader {
        private Component c;
        /**
         * Every COMPONENT parsed so far, keyed by SKU; a repeated SKU replaces the earlier entry.
         */
        private Map<String, Component> components = new HashMap<String, Component>();
        private CFile f;
        private InstallOption option;
        private List<Package> packages = new ArrayList<Package>();
        private Package pkg;
        private SubComponent s;
        /**
         * Buckets and products seen outside any package. Every package started afterwards receives
         * the whole list.
         */
        private List<Base> items = new ArrayList<Base>();
        private Product product;

        /**
         * Resources seen outside any product. Like items, they are copied into every package
         * started afterwards.
         */
        private Map<String, Resource> resources = new HashMap<String, Resource>();

        private Role r;

        /**
         * Roles by name. endROLE fills it, and loadRoles replaces it with the map built from a
         * role file.
         */
        private Map<String, Role> roles = new HashMap<String, Role>();

        /**
         * Role named by the open SUBCOMPONENT, used by files that name no role; cleared when the
         * sub-component ends.
         */
        private String fileRole;

        /**
         * Pulls a product's items into the current package, parents first, so "a/b" adds "a" and
         * then "a/b". Resources go to the package's resource map and other items to its item list.
         * A name with no matching product in the package's items is an error.
         */
        private void addProduct(String productName) {
            int pos = productName.lastIndexOf( '/' );
            if ( pos > 0 )
                addProduct( productName.substring( 0, pos ) );

            boolean found = false;
            for ( Base b : pkg.items ) {
                if ( !(b instanceof Product) ) continue;

                Product p = (Product) b;
                if ( !p.name.equals( productName ) ) continue;

                for ( Base jb : p.getItems() ) {
                    if ( jb instanceof Resource ) pkg.addResource( (Resource) jb );
                    else pkg.addItem( jb );
                }
                found = true;
                break;
            }
            if ( !found ) printError( "Product " + productName + " not known" );
        }

        @Override
        protected void endCOMPONENT() {
            // COMPONENT and USE_COMPONENT both leave no component open, whichever end tag arrives.
            if ( c != null ) c = null;
            else
                endUSE_COMPONENT();
        }

        @Override
        protected void endFILE() {
            // A file is kept only when startFILE built it, it applies to this platform, and the
            // patch list includes it or there is no patch list.
            if ( f != null && f.isValid() && f.inPatch() ) {
                s.add( f );
            }
            f = null;
        }

        @Override
        protected void endHARDWARE() {
        }

        @Override
        protected void endINSTALLOPTION() {
            pkg.addItem( option );
            option = null;
        }

        @Override
        protected void endINSTALLPACKAGE() {
            // Products are expanded when the package ends, once all of the package's own items are
            // in place.
            if ( pkg.productName != null )  // group components into package
                addProduct( pkg.productName );
            pkg = null;
        }

        @Override
        protected void endPRODUCT() {
            product = null;
        }

        @Override
        protected void endROLE() {
            // An invalid role is stored only when no role of that name exists yet, so a valid
            // definition is never replaced by one for another platform.
            if ( r.isValid() || !roles.containsKey( r.name ) ) {
                roles.put( r.name, r );
            }

            r = null;
        }

        @Override
        protected void endSUBCOMPONENT() {
            // Clearing fileRole keeps a sub-component's role from reaching files in the next
            // sub-component.
            s = null;
            fileRole = null;
        }

        @Override
        protected void endUSE_COMPONENT() {
            c = null;
        }

        public Map<String, Component> getComponents() {
            return components;
        }

        public List<Package> getPackages() {
            return packages;
        }

        public Map<String, Role> loadRoles( String fileName ) {
            // Starts a new roles map, parses the role file relative to permsDir and returns the
            // map, so roles defined before this call are not in the result.
            roles = new HashMap<String, Role>();
            if ( permsDir != null ) fileName = permsDir.getPath() + File.separatorChar + fileName;
            parsePerms(this, new File( fileName ));
            return roles;
        }

        private File makeFile(String fileName) {
            // A null name stays null. When permsDir is set it is always put in front, so /p and
            // "c.xml" give /p/c.xml.
            if ( fileName == null ) return null;
            if ( permsDir != null ) fileName = permsDir.getPath() + File.separatorChar + fileName;
            return new File( fileName );
        }

        // Start methods for XML tags

        @Override
        protected void startACTION(String type, String command, String runas, String interpreterName, String interpreterVersion) {

            Action a = new Action( type, command, runas, interpreterName, interpreterVersion );

            // The action goes to the innermost of product, component or package; outside all three
            // it is dropped.
            if ( product != null ) product.addItem( a );
            else
                if ( c != null ) c.add( a );
                else
                    if ( pkg != null ) pkg.addItem( a );
        }

        @Override
        protected void startBUCKET(String name, String value)
        {
            Bucket b = new Bucket( name, value );
            // A bucket goes to the open product, else the open package, else the top-level items
            // shared with later packages.
            if ( product != null ) product.addItem( b );
            else
                if ( pkg != null ) pkg.addItem( b );
                else
                    items.add( b );
        }

        @Override
        protected void startCOMPONENT(String componentName, String componentSKU, String componentDesc, String componentVersion, String required, String interviewFile, String interviewVersion, String targetPlatform)
        {
            // Runs first, so a bad interview version ends the run before the component is created.
            checkInterviewVersion(interviewVersion);
            if ( version != null ) componentVersion = version;
            if (required == null || required.equals(""))
                required = "NO";
            // The target platform is resolved now, so SAME and LANDMARK use this run's platform
            // letter. Required defaults to "NO" when it is missing or empty.
            c = new Component( componentName, componentSKU, componentDesc, componentVersion, required, interviewFile, interviewVersion, extractPlatform(targetPlatform) );
            if ( pkg != null ) pkg.addComponent( c );
            components.put( componentSKU, c );
        }

        @Override
        protected void startDEPENDENCY(String sku)
        {
            // A dependency goes to the open install option first, then to the open component;
            // elsewhere it is dropped.
            if ( option != null ) option.add( new Dependency( sku ) );
            else
                if ( c != null ) c.add( new Dependency( sku ) );
        }

        @Override
        protected void startFILE(String fileName, String role, String bucketSource, String bucketBuild, String bucketStage, String bucketDeploy, String relativePathDefault, String relativePathBuildOnly, String relativePathStageOnly,
                String relativePathDeployOnly, String type, String overwritePolicy, String backupPolicy, String cleanupPolicy, String owner, String mode, String mode2, String mode3, String ntMode, String ntMode2,
                String ntMode3, String fileVersion, String fileSize,
                String bucketLink, String relativePathLink, String linkName
        ) {
            // Builds the pending CFile, filling each attribute in order from the file itself, its
            // role, the sub-component and then fixed values. The -v version, when given, wins over
            // all of them.
            if ( version != null ) {
                fileVersion = version;
            }
            if ( fileName == null ) {
                fileName = "";
            }

            // The default relative path falls back to the deploy, stage and then build path, and
            // "." means none. So with only RelativePathDeployOnly="lib", all three paths become
            // lib.
            if ( relativePathDefault == null ) {
                if ( relativePathDeployOnly != null ) {
                    relativePathDefault = relativePathDeployOnly;
                }
                else if ( relativePathStageOnly != null ) {
                    relativePathDefault = relativePathStageOnly;
                }
                else if ( relativePathBuildOnly != null ) {
                    relativePathDefault = relativePathBuildOnly;
                }
                else {
                    relativePathDefault = "";
                }
            }
            if ( relativePathDefault.equals(".") ) {
                relativePathDefault = "";
            }

            if ( relativePathBuildOnly == null ) {
                relativePathBuildOnly = relativePathDefault;
            }
            else if ( relativePathBuildOnly.equals(".") ) {
                relativePathBuildOnly = "";
            }
            if ( relativePathStageOnly == null ) {
                relativePathStageOnly = relativePathDefault;
            }
            else if ( relativePathStageOnly.equals(".") ) {
                relativePathStageOnly = "";
            }
            if ( relativePathDeployOnly == null ) {
                relativePathDeployOnly = relativePathDefault;
            }
            else if ( relativePathDeployOnly.equals(".") ) {
                relativePathDeployOnly = "";
            }

            // if specific path not set then revert back to parent path
            if ( bucketBuild == null ) {
                // Missing buckets come from s, the open sub-component, which this method reads
                // throughout.
                bucketBuild = s.bucketBuild;
            }

            if ( bucketDeploy == null ) {
                bucketDeploy = s.bucketDeploy;
            }

            if ( bucketStage == null ) {
                bucketStage = s.bucketStage;
            }

            // The version chain is: file, sub-component file version, sub-component version,
            // component version, then -v.
            if ( fileVersion == null ) {
                fileVersion = s.fileVersion;
            }

            if ( fileVersion == null ) {
                fileVersion = s.subComponentVersion;
            }

            if ( fileVersion == null ) {
                fileVersion = c.componentVersion;
            }

            if ( fileVersion == null ) {
                fileVersion = version;
            }

            // Without a build bucket the file is skipped with a message. The pending file stays
            // null, so endFILE adds nothing.
            if ( bucketBuild == null || bucketBuild.equals( "" ) ) {
                System.err.println( "Error: No bucketBuild for file " + fileName );
                return;
            }
            else {
                // Used only in the unknown-role message, e.g. core.SRC/lib/a.jar.
                String itemPath = s.subComponentName + "." + bucketBuild
                            + "/" + relativePathBuildOnly + "/" + fileName;

                Role r;
                if ( role == null ) {
                    role = fileRole;
                }
                // An unknown role is an error and skips the file, while a role that is invalid on
                // this platform skips it silently.
                if ( role != null ) {
                    r = roles.get( role );
                    if ( r == null ) {
                        printError( "Unknown role '" + role + "' for file " + itemPath );
                        return;
                    }
                    if ( !r.isValid() ) {
                        return;
                    }

                    // The suffix is added to the file name, so a.jar with suffix .bak becomes
                    // a.jar.bak, and every later path uses the new name.
                    if ( r.suffix != null ) {
                        fileName += r.suffix;
                    }
                    if ( owner == null && r.owner != null ) {
                        // if Privilege is LOW, then we really cannot check Owner value set within Perms
                        // Owner can only be the executing user since the executing user cannot change ownership.
                        // executing user is "*".
                        if (requiredPrivilege.equalsIgnoreCase("LOW")) {
                            if (!r.owner.startsWith("*")) {
                                System.out.format(
                                        "WARNING: Changing ownership is not possible with LOW privilege install.  Role sowner \"%s\" information ignored for \"%s\"\n",
                                        r.owner, r.name);
                            } else {
                                owner = r.owner;
                            }
                        } else {
                            owner = r.owner;
                        }
                    }
                    if ( type == null ) {
                        type = r.type;
                    }
                    if ( mode == null ) {
                        mode = r.mode;
                    }
                    if ( mode2 == null ) {
                        mode2 = r.mode2;
                    }
                    if ( mode3 == null ) {
                        mode3 = r.mode3;
                    }
                    if ( ntMode == null ) {
                        ntMode = r.ntMode;
                    }
                    if ( ntMode2 == null ) {
                        ntMode2 = r.ntMode2;
                    }
                    if ( ntMode3 == null ) {
                        ntMode3 = r.ntMode3;
                    }
                    if ( overwritePolicy == null ) {
                        overwritePolicy = r.overwritePolicy;
                    }
                    if ( backupPolicy == null ) {
                        backupPolicy = r.backupPolicy;
                    }
                    if ( cleanupPolicy == null ) {
                        cleanupPolicy = r.cleanupPolicy;
                    }
                }

                // Type defaults to "f", the deploy bucket to the build bucket, and the stage
                // bucket to the deploy bucket plus "." plus the sub-component name, so SRC and
                // core give SRC.core.
                if ( type == null ) {
                    type = "f";
                }
                // if specific path not set then revert back to parent path
                if ( bucketDeploy == null ) {
                    bucketDeploy = bucketBuild;
                }
                if ( bucketStage == null ) {
                    bucketStage = bucketDeploy + "." + s.subComponentName;
                }
                // Same LOW rule for the sub-component's owner: only values starting with "*" are
                // taken.
                if ( owner == null && s.owner != null ) {
                    // if Privilege is LOW, then we really cannot check Owner value set within Perms
                    // file.  Owner can only be the executing user since the executing user cannot change ownership.
                    // It's value is "*"
                    if (requiredPrivilege.equalsIgnoreCase("LOW")) {
                        if (!s.owner.startsWith("*")) {
                            System.out.format(
                                    "WARNING: Changing ownership is not possible with LOW privilege install.  Subcomponent owner \"%s\" information ignored for \"%s\"\n",
                                    s.owner, fileName);
                        } else {
                            owner = s.owner;
                        }
                    } else {
                        owner = s.owner;
                    }
                }

                // With no owner at all, the value is "" normally or "*:*" under LOW. Any remaining
                // LOW owner not starting with "*" is then replaced by "*:*".
                if ( owner == null ) {
                    if (requiredPrivilege.equalsIgnoreCase("LOW")) {
                        owner = "*:*";
                    } else {
                        owner = "";
                    }
                }
                if ( (requiredPrivilege.equalsIgnoreCase("LOW")) && (!owner.startsWith("*")) ) {
                    System.out.format(
                            "WARNING: Changing ownership is not possible with LOW privilege install.  File owner \"%s\" information ignored for \"%s\"\n",
                            owner, fileName);
                    // set owner to the executing user
                    owner = "*:*";
                }
                if ( mode == null ) {
                    mode = s.mode;
                }
                if ( mode2 == null ) {
                    mode2 = s.mode2;
                }
                if ( mode3 == null ) {
                    mode3 = s.mode3;
                }
                if ( ntMode == null ) {
                    ntMode = s.ntMode;
                }
                if ( ntMode2 == null ) {
                    ntMode2 = s.ntMode2;
                }
                if ( ntMode3 == null ) {
                    ntMode3 = s.ntMode3;
                }
                if ( overwritePolicy == null ) {
                    overwritePolicy = s.overwritePolicy;
                }
                if ( backupPolicy == null ) {
                    backupPolicy = s.backupPolicy;
                }
                if ( cleanupPolicy == null ) {
                    cleanupPolicy = s.cleanupPolicy;
                }
                // Final fallbacks when neither the file, its role nor the sub-component set these
                // policies.
                if ( overwritePolicy == null ) {
                    overwritePolicy = "OVERWRITE_ALWAYS";
                }
                if ( backupPolicy == null ) {
                    backupPolicy = "BACKUP_ALWAYS";
                }
                if ( cleanupPolicy == null ) {
                    cleanupPolicy = "";
                }

                if ( mode == null ) {
                    mode = "444";
                }
                if ( mode2 == null ) {
                    mode2 = "444";
                }
                if ( mode3 == null ) {
                    mode3 = "440";
                }
                if ( ntMode == null ) {
                    ntMode = "F,F,R";
                }
                if ( ntMode2 == null ) {
                    ntMode2 = "F,R,R";
                }
                if ( ntMode3 == null ) {
                    ntMode3 = "F,R,R";
                }
                // Kept pending until endFILE, so nested HARDWARE elements can still limit it.
                f = new CFile( fileName, bucketSource,
                        bucketBuild, bucketStage, bucketDeploy, relativePathDefault,
                        relativePathBuildOnly,
                        relativePathStageOnly,
                        relativePathDeployOnly,
                        type,
                        overwritePolicy, backupPolicy, cleanupPolicy, owner, mode, mode2, mode3,
                        ntMode, ntMode2, ntMode3, fileVersion, bucketLink, relativePathLink, linkName
                );
            }

        }

        @Override
        protected void startHARDWARE(String hard, String os)
        {
            // Hardware attaches to the innermost open file, sub-component, component or role;
            // anywhere else it has no effect.
            Hardware h = new Hardware( hard, os );
            if ( f != null ) f.addHard( h );
            else
                if (s != null) s.addHard(h);
                else
                    if (c != null) c.addHard(h);
                    else
                        if ( r != null ) r.addHard( h );
        }

        @Override
        protected void startINSTALLOPTION(String allowed, String name, String description, String type) {
            option = new InstallOption( allowed, name, description, type );
        }

        @Override
        protected void startINSTALLPACKAGE(String installPkgName, String installPkgVersion, String installPkgMarketingName, String installPkgMarketingVersion, String installPkgSKU, String productName,
                String productBasePackage, String instanceName, String vendor, String internal, String releaseType, String status, String dependencies, String installPkgSize, String pt, String targetPlatform,
                String jarName, String frameTitle, String privilege ) {
            // Overrides the version, the release type (PATCH whenever a patch list is loaded) and
            // the PT value (from a "PT:" line). It resolves SAME and LANDMARK and records the
            // package privilege in the outer field that later FILE and ACTION elements read.
            if ( version != null ) installPkgVersion = version;
            if ( patchFiles != null ) {
                releaseType = "PATCH";
            }
            if ( ptList != null && ptList.length() > 0 ) pt = ptList;
            // Only SAME and LANDMARK are translated here; any other value is kept as written,
            // without verifyPlatform.
            if(targetPlatform.equals("SAME"))  targetPlatform = "" + osLetter;
            else
                if(targetPlatform.equals("LANDMARK")){
                    if (osLetter!= 'R' && osLetter!= 'Q') targetPlatform = ""+osLetter;
                    else targetPlatform = "RQ";
                }
            requiredPrivilege = privilege;

            pkg = new Package( installPkgName, installPkgVersion, installPkgMarketingName, installPkgMarketingVersion, installPkgSKU, productName,
                    productBasePackage, instanceName, vendor, internal, releaseType, status, dependencies, installPkgSize, pt, targetPlatform,
                    jarName, frameTitle, requiredPrivilege );

            // Resources and items gathered so far, including those from earlier perms files, are
            // copied into the new package.
            pkg.addResources( resources );

            pkg.addItems( items );
            packages.add( pkg );
        }

        @Override
        protected void startLAWSON_COMPONENT_PERMS(String revision, String rolePermsFile) {
            // A role file named here replaces the current role map with the roles loaded from that
            // file.
            if ( rolePermsFile != null ) {
                roles = loadRoles( rolePermsFile );
            }
        }

        @Override
        protected void startLAWSON_INSTALL_PACKAGE_PERMS(String revision, String packageBaseName, String productPermsFile) {
            // The base name comes from this root element, and a referenced product perms file is
            // parsed inline before the rest of this file.
            setBaseName( packageBaseName );

            if ( productPermsFile != null && !productPermsFile.equals( "" ) ) {
                parsePerms(this, makeFile( productPermsFile ));
            }
        }

        @Override
        protected void startLAWSON_PRODUCT_PERMS(String revision, String productPermsFile) {
            // The referenced file is parsed inline with this reader, relative to permsDir.
            if ( productPermsFile != null && !productPermsFile.equals( "" ) ) {
                parsePerms( this, makeFile( productPermsFile ) );
            }
        }

        @Override
        protected void startLAWSON_ROLE_PERMS(String revision, String rolePermsFile) {
            if ( rolePermsFile != null && !rolePermsFile.equals( "" ) ) {
                parsePerms(this, makeFile( rolePermsFile ));
            }
        }

        @Override
        protected void startPRODUCT(String name, String instanceNamePattern, String instanceNamePatternISeries, String instanceNameVariable, String instanceInstallerDirectory, String instanceListCommand, String instanceListInterpreter, String instanceListInterpreterVersion,
                String instanceEnvCommand, String instanceEnvInterpreter, String instanceEnvInterpreterVersion, String instanceDefaultName) {

            product = new Product( name, instanceNamePattern, instanceNamePatternISeries, instanceNameVariable, instanceInstallerDirectory, instanceListCommand, instanceListInterpreter, instanceListInterpreterVersion, instanceEnvCommand, instanceEnvInterpreter, instanceEnvInterpreterVersion, instanceDefaultName );
            if ( pkg != null ) pkg.addProduct( product );
            else items.add( product );
        }

        @Override
        protected void startRESOURCE(String name, String buildFileName, String buildBucket, String buildRelativePath) {

            Resource r = new Resource( name, buildFileName, buildBucket, buildRelativePath );
            if ( product != null ) product.addItem( r );
            else {
                resources.put( name, r );

                if ( pkg != null )
                    pkg.addResource( r );
            }
        }

        @Override
        protected void startROLE(String name, String baseRole, String suffix,
                String type, String overwritePolicy, String backupPolicy,
                String cleanupPolicy, String owner, String mode, String mode2,
                String mode3, String ntMode, String ntMode2, String ntMode3)
        {
            // Builds the pending Role and takes any unset attribute from baseRole. An unknown base
            // is an error and makes the role invalid with nothing inherited; a base that is
            // invalid on this platform makes the new role invalid too.
            boolean valid = true;
            if ( baseRole != null ) {
                Role r = roles.get( baseRole );
                if ( r == null ) {
                    printError( "Unknown base role '" + baseRole + "'" );
                    r = new Role();
                    valid = false;
                }
                else if ( !r.isValid() ) {
                    valid = false;
                }

                if ( suffix == null ) {
                    suffix = r.suffix;
                }
                if ( type == null ) {
                    type = r.type;
                }
                if ( overwritePolicy == null ) {
                    overwritePolicy = r.overwritePolicy;
                }
                if ( backupPolicy == null ) {
                    backupPolicy = r.backupPolicy;
                }
                if ( cleanupPolicy == null ) {
                    cleanupPolicy = r.cleanupPolicy;
                }
                if ( owner == null ) {
                    owner = r.owner;
                }
                if ( mode == null ) {
                    mode = r.mode;
                }
                if ( mode2 == null ) {
                    mode2 = r.mode2;
                }
                if ( mode3 == null ) {
                    mode3 = r.mode3;
                }
                if ( ntMode == null ) {
                    ntMode = r.ntMode;
                }
                if ( ntMode2 == null ) {
                    ntMode2 = r.ntMode2;
                }
                if ( ntMode3 == null ) {
                    ntMode3 = r.ntMode3;
                }
            }
            this.r = new Role( name, suffix, type, overwritePolicy, backupPolicy, cleanupPolicy, owner, mode, mode2, mode3, ntMode, ntMode2, ntMode3 );
            if ( !valid ) {
                this.r.setInvalid();
            }
        }

        /**
         * Reads the attributes of the SUBCOMPONENT tag; they are the defaults
         * for the attributes of the CFiles inside it.
         */
        @Override
        protected void startSUBCOMPONENT(String subComponentName,
                String subComponentVersion, String subComponentType,
                String role, String bucketSource, String bucketBuild,
                String bucketStage, String bucketDeploy, String type,
                String overwritePolicy, String backupPolicy,
                String cleanupPolicy, String owner, String mode, String mode2,
                String mode3, String ntMode, String ntMode2, String ntMode3,
                String fileVersion, String subComponentSize,
                String targetPlatform)
        {
            // -v replaces both versions. The role must already be loaded; otherwise it is
            // reported, and files in this sub-component rely on their own role attribute.
            if ( version != null ) {
                subComponentVersion = version;
                fileVersion = version;
            }
            if ( role != null ) {
                if ( roles.containsKey( role ) ) {
                    fileRole = role;
                }
                else {
                    printError( "Unknown role '" + role + "' used by subcomponent " + subComponentName );
                }
            }

            // The target platform is resolved as for components, and the sub-component is added to
            // the open component.
            s = new SubComponent( subComponentName, subComponentVersion, subComponentType,
                    bucketSource, bucketBuild, bucketStage, bucketDeploy,
                    type,
                    overwritePolicy, backupPolicy, cleanupPolicy,
                    owner, mode, mode2, mode3, ntMode, ntMode2, ntMode3,
                    fileVersion, subComponentSize,
                    extractPlatform(targetPlatform)
                    );

            c.add( s );
        }

        @Override
        protected void startUSE_COMPONENT( String componentSKU, String componentPermsFileName, String required )
        {
            // Creates a placeholder Component holding only a perms file, SKU and required flag
            // (default NO), which loadComponents replaces later; it is added to the open package.
            File permsFile = makeFile( componentPermsFileName );
            if (required==null || required.equals(""))
                required = "NO";
            c = new Component( permsFile, componentSKU, required );
            pkg.addComponent( c );
        }

        @Override
        protected void startUSE_PACKAGE( String installPermsFileName )
        {
            // Parses another perms file inline with this reader, relative to permsDir, so its
            // packages join the same list.
            parsePerms(this,makeFile( installPermsFileName ));
        }

        /**
         * A non-null interview version must parse as a Java int, such as "3"; otherwise the run
         * exits with status 1. A null version passes.
         */
        protected void checkInterviewVersion(String interviewVersion) {

            try
            {
                if (interviewVersion!= null ) Integer.parseInt(interviewVersion);
            }
            catch (Exception e)
            {
                System.err.println("Error: Interview Version is not valid " + e.getMessage());
                System.exit(1);
            }
        }
    }

    /**
     * A PRODUCT element with instance settings and its own items. addProduct copies those items
     * into every package that names it, and print writes the instance attributes.
     */
    private class Product extends Base {
        private String instanceEnvCommand;
        private String instanceEnvInterpreter;
        private String instanceEnvInterpreterVersion;
        private String instanceInstallerDirectory;
        private String instanceListCommand;
        private String instanceListInterpreter;
        private String instanceListInterpreterVersion;
        private String instanceNamePattern;
        private String instanceNamePatternISeries;
        private String instanceNameVariable;
        private List<Base> items = new ArrayList<Base>();
        private String name;
        private String instanceDefaultName;

        public Product( String name, String instanceNamePattern,
                String instanceNamePatternISeries, String instanceNameVariable,
                String instanceInstallerDirectory, String instanceListCommand,
                String instanceListInterpreter,
                String instanceListInterpreterVersion, String instanceEnvCommand,
                String instanceEnvInterpreter, String instanceEnvInterpreterVersion,
                String instanceDefaultName ) {
            this.name = name;
            this.instanceNamePattern = instanceNamePattern;
            this.instanceNamePatternISeries = instanceNamePatternISeries;
            this.instanceNameVariable = instanceNameVariable;
            this.instanceInstallerDirectory = instanceInstallerDirectory;
            this.instanceListCommand = instanceListCommand;
            this.instanceListInterpreter = instanceListInterpreter;
            this.instanceListInterpreterVersion = instanceListInterpreterVersion;
            this.instanceEnvCommand = instanceEnvCommand;
            this.instanceEnvInterpreter = instanceEnvInterpreter;
            this.instanceEnvInterpreterVersion = instanceEnvInterpreterVersion;
            this.instanceDefaultName = instanceDefaultName;
        }

        public void addItem( Base item ) {
            items.add( item );
        }

        public List<Base> getItems() {
            return items;
        }

        @Override
        void print(PrintStream out) {
            out.print("            <PRODUCT");
            print(out, "Name", name);
            print(out, "InstanceNamePattern", instanceNamePattern);
            print(out, "InstanceNamePatternISeries", instanceNamePatternISeries);
            print(out, "InstanceNameVariable", instanceNameVariable);
            print(out, "InstanceInstallerDirectory", instanceInstallerDirectory);
            print(out, "InstanceListCommand", instanceListCommand);
            print(out, "InstanceListInterpreter", instanceListInterpreter);
            print(out, "InstanceListInterpreterVersion", instanceListInterpreterVersion);
            print(out, "InstanceEnvCommand", instanceEnvCommand);
            print(out, "InstanceEnvInterpreter", instanceEnvInterpreter);
            print(out, "InstanceEnvInterpreterVersion", instanceEnvInterpreterVersion);
            print(out, "InstanceDefaultName", instanceDefaultName);

            out.println(" />");
        }
    }
}
