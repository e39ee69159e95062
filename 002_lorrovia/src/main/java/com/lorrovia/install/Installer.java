/*
 * Installs the files of a package onto disk. A Bucket ties a destination variable name to a root
 * path and keeps byte and file totals. Each BucketFile describes one staged entry: its one-letter
 * type, its target, its owner, three permission modes and an optional link. A Component owns a
 * list of BucketFiles: backupFiles sorts existing targets into lists by type, and copyFiles reads
 * each selected entry through FileAccess, writes or creates its target, and records it in
 * GlobalPerms. A Bucket's path must be set before any target path is built, because makePath joins
 * onto it.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.FileUtil;
import com.lorrovia.delivery.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Installer implements Comparable {

  /**
   * Reads staged package entries from a directory tree or from a zip archive, depending on which
   * constructor was used; the other source stays null.
   */
  protected static class FileAccess {
	public final static String REVISION_ID =
		"$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 jdoe Exp $";
	public final static String REVISION_TAG =
		"$Name: delivery_1_4_14 $";
	

	private String   path = null;
	private ZipFile  zip  = null;

	public FileAccess ( String path )
	{
	  this.path = path;
	}

	public FileAccess ( ZipFile zip )
	{
	  this.zip = zip;
	}

	/**
	 * A directory source joins path and relativePath with a slash and passes the result through
	 * Util.fixPath, while a zip source uses relativePath unchanged as the entry name. A missing
	 * zip entry raises FileNotFoundException, and with no source at all the method returns null,
	 * which copyFiles counts as a missing file. The caller owns the returned stream and must close
	 * it.
	 */
	InputStream openFile ( String relativePath )
	  throws IOException
	{
	  if ( path != null )
		return new FileInputStream
		  ( Util.fixPath(path+"/"+relativePath) );
	  else if ( zip != null )
		{
		  ZipEntry e = zip.getEntry(relativePath);
		  if ( e == null )
			throw new FileNotFoundException ( relativePath );
		  else
			return zip.getInputStream(e);
		}
	  else
		return null;
	}
  }
  

  public final static String REVISION_ID =
	"$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 jdoe Exp $";
  public final static String REVISION_TAG =
	"$Name: delivery_1_4_14 $";

  private static final String COMPONENT_STATUS_VARIABLE =
	"COMPONENT";

  private static final String PRODUCT_CONFIGDIR_VARIABLE =
	"INSTALLER.CONFIGDIR";

  private static final String INSTALL_FULL    = "INSTALL_FULL";
  private static final String UPDATE_FULL     = "UPDATE_FULL";
  private static final String DELETE_FULL     = "DELETE_FULL";
  private static final String RELOAD_FULL     = "RELOAD_FULL";
  private static final String RESTART_FULL	  = "RESTART_FULL";
  private static final String REVERT_FULL     = "REVERT_FULL";
  private static final String CUSTOM          = "CUSTOM";

  private static final String UPDATE_PATCH    = "UPDATE_PATCH";
  private static final String RELOAD_PATCH    = "RELOAD_PATCH";
  private static final String REMOVE_PATCH    = "REMOVE_PATCH";
  protected static final String RESTART_PATCH = "RESTART_PATCH";
  protected static final String BATCH_PATCH = "BATCH_PATCH";

  protected Map         buckets    = new HashMap();
  protected Answers     configFile = null;
  protected boolean     fDebug     = false;
  protected GlobalPerms globalPerms = null;
  protected PrintStream log        = null;
  protected List        tmpLog     = null;
  private FileLock    logLock    = null;
  private char 		  osLetter;
  protected List        packages   = new ArrayList();
  protected Package     pkg;
  protected Product     product;

  private   Option    selectedOption = null;
  protected File        tmpAnswerFile  = null;
  protected File        tmpInstallDir  = null;
  protected ZipFile     zipFile        = null;

  protected String pt = "";
  /**
   * copyFiles rejects every q, i and m entry while this is null and counts each one as a fatal
   * error.
   */
  protected String tmpLibName = null;
  protected String libName = null;
  
  protected String installType = null;

  /**
   * Totals are shared by every BucketFile that points at this bucket; the variable name is kept
   * for display and the path for resolving targets.
   */
  protected static class Bucket {
	public final static String REVISION_ID =
		 "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 jdoe Exp $";
	public final static String REVISION_TAG =
		 "$Name: delivery_1_4_14 $";
	

	private long    bytes;
	private int     count;
	private String  path;
	private String  value;
	private String  variable;

	Bucket (String name, String value)
	{
	  this.variable = name;
	  this.value = value;
	  this.path = null;
	}

	/**
	 * Called from setSelected with the planned size and from setBytesCopied with the copied size;
	 * each call adds exactly one to count.
	 */
	void addData ( long bytes )
	{
	  this.bytes += bytes;
	  this.count++;
	}

	void addData ( long bytes, int count )
	{
	  this.bytes += bytes;
	  this.count += count;
	}

	/**
	 * For example, path /opt/app and fragment bin/run give Util.fixPath("/opt/app/bin/run").
	 */
	String makePath ( String pathFragment )
	{
	  return Util.fixPath(this.path+"/"+pathFragment);
	}

	protected long getBytes()
	{
	  return bytes;
	}
	protected int getCount()
	{
	  return count;
	}

	public String getPath() {
	return path;
    }

	public void clear() {
	  bytes = 0;
	  count = 0;

	}

	/**
	 * Setting a new root also zeroes the totals, so any sizes added against the previous root are
	 * discarded.
	 */
	public void setPath(String path) {
	  bytes = 0;
	  count = 0;
	  this.path = path;

	}
  }

  /**
   * stagePath locates the entry inside the package, and bucket plus deployPath give its target.
   * type is a one-letter code tested by the is methods: f for a file, d for a directory, and q, i
   * or m for library objects. mode, mode2 and mode3 are picked in copyFiles by the security level.
   */
  protected static class BucketFile {
	public final static String REVISION_ID =
		 "$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 jdoe Exp $";
	public final static String REVISION_TAG =
		 "$Name: delivery_1_4_14 $";

	String backupPolicy;
	Bucket bucket;
	String deployPath;
		   public long   fileSize;
	String hard;
	String mode;
	String mode2;
	String mode3;
	String overwritePolicy;
	String owner;
	String scName;
	private boolean selected=false;
	String stagePath;
	String type;
	String version;
	Bucket bucketLink;
	String linkPath;

	/**
	 * Keeps the variable name unresolved, so variable BIN with deployPath run shows as BIN/run.
	 */
	String showToPath ()
	{
	  return this.bucket.variable+"/"+this.deployPath;
	}

	String getToPath ()
	{
	  return this.bucket.makePath(this.deployPath);
	}

	/**
	 * type must be non-null, since equals is called on it here and in the other type tests.
	 */
	boolean isFile ()
	{
	  return this.type.equals("f");
	}

	boolean isDirectory ()
	{
	  return this.type.equals("d");
	}

	boolean isQFile ()
	{
	  return this.type.equals("q");
	}

	boolean isIFile ()
	{
	  return this.type.equals("i");
	}

	boolean isMFile ()
	{
	  return this.type.equals("m");
	}

	boolean isSelected ()
	{
	  return this.selected;
	}

	void setBytesCopied ( long bytes )
	{
	  this.bucket.addData(bytes);
	}

	/**
	 * Each call with true adds fileSize and one file to the bucket again; a call with false only
	 * clears the flag and leaves the totals as they are.
	 */
	void setSelected ( boolean value )
	{
	  if ( (this.selected = value) == true )
		{
		  this.bucket.addData(this.fileSize);
		}
	}
  }

  /**
   * Inner class, so it reaches the enclosing Installer's product, pkg, tmpLibName and logging and
   * progress helpers.
   */
  public class Component implements InstallComponent
  {
	public final static String REVISION_ID =
			"$Id: Installer.java,v 1.76.2.16.2.29 2009/02/12 20:59:41 jdoe Exp $";
	public final static String REVISION_TAG =
			"$Name: delivery_1_4_14 $";
	

	private String name;
	private String action;
	private String removeCommand;
	private String removeCommandRunAs;
	private String checkCommand;
	private String checkCommandRunAs;
	private String interviewFile;
	private String sku;
	private String version;
	private String description;
	private List dependencies = new ArrayList();
	private String required;
	private String installCommand;
	private String installCommandRunAs;
	private String[] actions;

	/**
	 * Extra paths that backupFiles collects before the component's own targets, as long as each is
	 * still a regular file.
	 */
	private Set oldFiles = new HashSet();
	private List files;
	private int index=0;

	private Component ( String name, String sku, String version,
						String description, String required,
						String interviewFile, List files )
	{
	  this.name = name;
	  this.sku = sku;
	  this.version = version;
	  this.description = description;
	  this.required = required;
	  this.interviewFile = interviewFile;
	  this.files = files;
	}

	public void addDependency ( String sku )
	{
	  dependencies.add(sku);
	}

	/**
	 * Creates missing ancestors from the top down: it recurses before calling mkdir, so the
	 * outermost missing directory is made and registered first. Each new directory is recorded as
	 * type d with the default owner and directory modes. Permissions are not set when the
	 * separator is a backslash or when no script is given.
	 */
	private void addParentDirectory ( File f, FileUtil script,
									  GlobalPerms globalPerms )
	{
	  File dir = f.getParentFile();
	  if ( dir.exists() )
		return;

	  // need to recurse
	  putLog("Creating "+dir.getPath());
	  addParentDirectory(dir,script,globalPerms);
	  globalPerms.putFile(dir.getPath(),this.name,this.sku,"d",
						  Constants.getOwnerName(),
						  Constants.getDirectoryPerms1(),
						  Constants.getDirectoryPerms2(),
						  Constants.getDirectoryPerms3(), null, null);
	  dir.mkdir();
	  if ( File.separatorChar != '\\'  && script != null )
		script.setPerms(dir.getPath(),Constants.getDirectoryPerms(),
						Constants.getOwnerName(),Constants.getGroupName());
	}

	/**
	 * Only selected entries are considered. f targets must be regular files, while q, i and m
	 * targets only need to exist; d entries are never backed up.
	 */
	public void backupFiles ( List backupFiles, List backupQFiles, List backupIFiles, List backupMFiles )
	{
	  // First back up the old files of this component.
	  Iterator i = this.oldFiles.iterator();
	  while ( i.hasNext() )
		{
		  String path = (String)i.next();
		  if ( (new File(path)).isFile() )
			backupFiles.add(path);
		}

	  // Now back up the files being deployed in the new package.
	  i = files.iterator();
	  while ( i.hasNext() )
		{
		  BucketFile f = (BucketFile)i.next();
		  if ( f.isSelected() )
			{
			  String path;

			  path = f.getToPath();
			  if (f.isFile())
				{
					if ( (new File(path)).isFile() )
						backupFiles.add(path);
				}
			  else if (f.isQFile())
				{
					if ( (new File(path)).exists() )
						backupQFiles.add(path);
				}
			  else if (f.isIFile())
				{
					if ( (new File(path)).exists() )
						backupIFiles.add(path);
				}
			  else if (f.isMFile())
				{
					if ( (new File(path)).exists() )
						backupMFiles.add(path);
				}
			}
		}
	}

	/**
	 * Adds every entry's target, whatever its selection or type.
	 */
	public void collectFilePaths ( List filePaths )
	{
	  Iterator i = files.iterator();


	  while ( i.hasNext() )
		{
		  BucketFile f = (BucketFile)i.next();


		  filePaths.add(f.getToPath());
		}
	}

	/**
	 * For each file to be copied, copy it from the package to the install
	 * directory and set the file permissions appropriately.
	 */
	public void copyFiles ( FileAccess fa, FileUtil script,
							GlobalPerms globalPerms, int index )
	  throws CancelException
	{
	  int totalFiles = files.size();
	  int fi = 0;
	  int fatalErrors = 0;
	  String selectedMode = product.getAnswer("FILESECURITYLEVEL");
	  if ( selectedMode == null )
		selectedMode = "3";


	  // Progress is reported before each entry, so four files report 0, 25, 50 and 75. The
	  // division happens only inside the loop, so an empty list never divides by zero.
	  updateProgress(0);
	  Iterator i = files.iterator();
	  while ( i.hasNext() )
		{
		  BucketFile f = (BucketFile)i.next();
		  String toPath = f.getToPath();
		  updateProgress((fi++)*100/totalFiles);
		  if ( !f.isSelected() )
			{
			  showDetailAndLog("Ignoring "+toPath);
			  continue;
			}
		  File toFile = new File(toPath);
		  
		  // The BucketFile itself is changed, so the globalPerms record and makeSymbolicLink below
		  // both see the link path under the link bucket's root.
		  if (f.linkPath != null) {
			f.linkPath = f.bucketLink.getPath() +  File.separator + f.linkPath;
		  }
		  // On a backslash-separator system the default owner replaces the entry's owner for
		  // permission and ownership commands; globalPerms still receives f.owner.
		  String owner = (File.separatorChar != '\\')?  f.owner : Constants.getOwnerName();

		  String group = Constants.getGroupName();
		  // FILESECURITYLEVEL 1 selects mode, 2 selects mode2, and any other value, or no answer,
		  // which defaults to 3, selects mode3.
		  String mode = f.mode3;
		  if ( selectedMode.equals("1") )
			{
			  mode = f.mode;
			}
		  else if ( selectedMode.equals("2") )
			{
			  mode = f.mode2;
			}
		  
		  if ( f.isFile()|| f.isDirectory() )
			{
			  addParentDirectory(toFile,script,globalPerms);
			  if ( f.isFile() )
				{
				  InputStream from = null;
				  try
					{
					  // A null stream and an open failure are both counted and the entry is
					  // skipped, so the loop carries on and the method throws after it.
					  from = fa.openFile(f.stagePath);
				  
					  if ( from == null )
						{
						  ++fatalErrors;
						  showError("File missing from package "+f.stagePath);
						  continue;
						}
					}
				  catch ( IOException e )
					{
					  ++fatalErrors;
					  showError("Failed during open of "+f.stagePath+
								": "+e.getMessage());
					  continue;
					}
		  

				  try
					{
				  setChanged(true);
					  showDetail("Loading "+toPath);
					  putLog("Loading "+toPath+" "+f.version);
					  // The copied byte count goes to the bucket, and globalPerms is updated only
					  // after the copy and close both succeed.
					  f.setBytesCopied (Util.copyFile(from,toFile));
					  from.close();
					  globalPerms.putFile(toPath,name,sku,f.type,
										  f.owner,f.mode,f.mode2,f.mode3,
										  f.version, f.linkPath);
					}
				  catch ( IOException e )
					{
					  ++fatalErrors;
					  showError("Failed to load "+f.stagePath+" to "+toPath+
								" - "+e.getMessage());
					  // A partly written target is deleted so that a failed copy leaves no
					  // truncated file behind.
					  toFile.delete();
					  if ( from != null )
						try
						  {
						from.close();
					  }
					  catch ( IOException ee ) { }
					  continue;
					}
				}
			  else
				{
				  // Directory must be created.
				  putLog("Creating "+toPath);
				  globalPerms.putFile(toPath,name,sku,f.type,
									  f.owner,f.mode,f.mode2,f.mode3, f.version, f.linkPath);
				  toFile.mkdir();
				}
			  // The script applies only the mode chosen by the security level, while globalPerms
			  // stores all three modes.
			  if ( script != null )
				{
				  putLog("Set permissions to "+mode+" using "+owner+", "+
						 group);
				  script.setPerms(toPath,mode,owner,group);
				}
			}
		  else if ( f.isQFile() )
			{
			  // q, i and m entries are library objects under /QSYS.LIB and are first staged in the
			  // temporary library.
			  if ( tmpLibName == null )
				{
				  ++fatalErrors;
				  showError("Name of temporary library unknown");
				  continue;
				}
			  
			  String myLibName = getLibName(toPath);
			  String myFileName = getQFileName(toPath);
			  String extension = getQFileExtension(toPath);

			  setChanged(true);
			  showDetail("Loading "+toPath);
			  putLog("Loading "+toPath+" "+f.version);

			  // Checks to see if library already exists when patching.
			  if ( !(new File("/QSYS.LIB/"+myLibName+".LIB")).exists() &&
				   isPatchPackage() )
				{
				  showErrorAndExit("The library "+myLibName+" does not exist");
				}
			  createLibrary(myLibName);

			  if ( toFile.exists() )
				{
				  if ( toFile.delete() )
					showDetailAndLog(""+toFile+" deleted.");
				  else
					showError("Unable to delete "+toFile);
				}
			  
			  // Moves the file from the temp library to the correct library.
			  File tmpFile = new File("/qsys.lib/"+tmpLibName+".lib/"+
									  myFileName+"."+extension);
			  if ( tmpFile.exists() )
				{
				  // This branch registers the object and changes its owner when Util.moveFile
				  // returns false, and counts an error when it returns true.
				  if ( !Util.moveFile(tmpFile.toString(),toPath,false) )
					{
					  globalPerms.putFile(toPath,name,sku,f.type,
										  f.owner,f.mode,f.mode2,f.mode3,
										  f.version, f.linkPath);
					  processISeriesCommand("CHGOBJOWN OBJ("+myLibName+"/"+
											myFileName+") OBJTYPE(*"+
											extension+") NEWOWN("+owner+")",
											true);
					  // For the qsecofr owner the program is also switched to run under its
					  // owner's profile with USRPRF(*OWNER).
					  if ( owner.equals("qsecofr") )
						{
						  processISeriesCommand
							("CHGPGM PGM("+myLibName+"/"+myFileName+
							 ") USRPRF(*OWNER)",true);
						}
					}
				  else
					{
					  ++fatalErrors;
					  showError("Problem moving "+myFileName+" to library "+
								libName);
					}
				}
			  else
				{
				  ++fatalErrors;
				  showError(myFileName+"."+extension+
							" does not exist in "+tmpLibName+" library.");
				}
			}
		  else if ( f.isIFile() )
			{
			  if ( tmpLibName == null )
				{
				  ++fatalErrors;
				  showError("Name of temporary library unknown");
				  continue;
				}
			  
			  String myFileName = getIFileName(toPath);

			  setChanged(true);
			  showDetail("Loading "+toPath);
			  putLog("Loading "+toPath+" "+f.version);
			  
			  String myLibName = getLibName(toPath);
			  createIFile(myFileName,myLibName,owner);
			  if ( myFileName != null )
				{
				  showDetailAndLog("Created "+myFileName+".FILE in "+
								   myLibName+" library.");
				}
			  globalPerms.putFile(toPath,name,sku,f.type,
								  f.owner,f.mode,f.mode2,f.mode3,f.version,
								  f.linkPath);
			}
		  else if ( f.isMFile() )
			{
			  if ( tmpLibName == null )
				{
				  ++fatalErrors;
				  showError("Name of temporary library unknown");
				  continue;
				}
			  
			  String myLibName  = getLibName(toPath);
			  String myFileName = getIFileName(toPath);
			  String myMFileName = getMFileName(toPath);

			  setChanged(true);
			  showDetail("Loading "+toPath);
			  putLog("Loading "+toPath+" "+f.version);

			  createIFile(myFileName,myLibName,owner);

			  // Moves the members to the correct library
			  if (toFile.exists())
				{
				  // remove the file
				  processISeriesCommand
					("RMVM FILE("+myLibName+"/"+myFileName+") MBR("
					 +myMFileName+")",true);
				  showDetailAndLog(""+toFile+" deleted.");
				}

			  if (tmpLibName != null)
				{
				  // copy the file to final location
				  processISeriesCommand
					("CPYSRCF FROMFILE("+tmpLibName+"/"+myFileName+") TOFILE("
					 +myLibName+"/"+myFileName+") FROMMBR("+myMFileName+")",true);
					  globalPerms.putFile(toPath,name,sku,f.type,
										  f.owner,f.mode,f.mode2,f.mode3,
										  f.version, f.linkPath);
				}
			  else
				{
				  ++fatalErrors;
				  showError("Problem processing "+myMFileName);
				}
			}
		  
		  // The symbolic link is created after the permissions of the
		  // original file are set.
		  if ( (f.linkPath != null) && toFile.exists() )
			{
			  int r = makeSymbolicLink(toPath,f.linkPath);
			  if ( r != 0 )
				++fatalErrors;
			}
		}
	  // Failures do not stop the loop: every entry is attempted, and then a single CancelException
	  // reports them all before the component is registered.
	  if ( fatalErrors > 0 )
		{
		  throw new CancelException
			("Fatal: Not all files were delivered");
		}

	  // The component is recorded only when no entry failed, with its remove command expanded by
	  // product.evalPath and with the caller's index.
	  String removeScript = product.evalPath(removeCommand);
	  globalPerms.putComponent(this.name,this.sku,this.description,
							   this.version,removeScript,index,
							   pkg.getName(),pkg.getSku());
	}

  }

}
