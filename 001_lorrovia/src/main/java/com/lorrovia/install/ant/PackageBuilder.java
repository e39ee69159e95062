package com.lorrovia.install.ant;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Environment;

/**
 * Build the output packages for an alpha build or patch.
 */
public class PackageBuilder extends Task
{
   /**
    * A file name path to the location of an xml (non "patch.xml") patch file. The file may contain
    * a patch build or just a list of files to be included without any application to the build 
    * environment. If defined, it must be a readable file.
    */
   private File patchlist;
   
   /**
    * A single letter code representing the platform on which the installer should run. Must be
    * one of the letters in OsUtil.legal. Default is the local machine.
    */
   private String hardware;
   
   /**
    * The jar file containing a set of classes which provide the code for a standalone
    * installer. Normally "framework/dist/installer.jar". Required.
    */
   private File framework;
   
   /**
    * The name of the associated framework jar file that is to be built by the Ant task.  Normally needed 
    * for those instances when there is more than one framework / libray combination.
    */
   private String name;
   
   /**
    * The name of a directory where the standalone package should be written. If not supplied but a
    * stagedir is, the packages are only staged.
    */
   private File packagedir;
   
   /**
    * A string of characters indicating which portion(s) of the build output should be logged.
    * Options include: \n b = log the content of the path element from the parent build. 
    * \n s = log the content of the result from staging (the fileList object) 
    * \n d = log the content of the enhanced directories. 
    * \n t = log the filetype determined for each item 
    * \n p = log the content of the permissions file
    * \n l = log the content of the table used for resolving the
    * package name for links 
    * If the setting is not null, only the requested reports are produced and no packages are
    * built or staged.
    */
   private String reports;
   
   /**
    * The name of a directory to which the content of each package should be unpacked. The content
    * is placed directly under the directory identified. If not supplied, the tool does not unpack
    * the resulting packages.
    */
   private File stagedir;
   
   /**
    * The file to use for "perms.xml" entries. This is not the same as patch.xml or a file extracted
    * from patch.xml. This file contains a complete set of directives for the manipulation of the
    * file, ownership and access attributes of the contained files. Required.
    */
   private File perms;
   
   /**
    * The version of the package to build. Defaults to alpha.yyyyMMddHHmmss based on system time.
    */
   private String version;
   
   /**
    * If true, the package is to be written out in its own compressed format.
    */
   private boolean zip;
   
   /**
    * Debug flag passed on to the package builder.
    */
   private boolean debug;
   
   /**
    * Environment variables to be added to the environment map used by the build.
    */
   private Environment env;
   
   /**
    * The platform the installer should execute on.  Keys off of a single letter.  Default is the platform
    * of the Process.
    */
   private char osLetter;
   
   
   /**
    * If true, the detection of invalid perms is suppressed and the build is allowed to proceed.
    */
   private boolean unsecured;
   
   /**
    * The complete splash screen icon name for use in rebuilding alpha and dist builds.
    */
   private String splashname = null;
   
   public PackageBuilder()
   {
      // The quotes make "alpha" literal text, so the default is "alpha." followed by 14 digits of
      // the local time at construction, and setVersion replaces it.
      version = new SimpleDateFormat("'alpha'.yyyyMMddHHmmss").format(new Date());
      zip = false;
      debug = false;
      unsecured = false;
      env = new Environment();
      // Defaults to the local platform; validate() overrides it when a hardware attribute is
      // given.
      osLetter = OsUtil.getOsLetter();
      splashname = null;
   }

   @SuppressWarnings("deprecation")
   public void execute() throws BuildException
   {
      // Must run before the builder is constructed, since a valid hardware attribute replaces
      // osLetter here and that value is passed to the constructor below.
      validate();
      // Ant hands back null when the build file has no nested <env>
      if(env.getVariables() != null)
      {
         for(String var : env.getVariables())
         {
            // The limit of 2 splits only at the first '=', so later '=' signs stay in the value:
            // "A=b=c" gives key "A" and value "b=c".
            String[] parts = var.split("=", 2);
            Util.getEnv().put(parts[0], parts[1]);
         }
      }
      // The perms file's parent directory is passed as a base directory; validate() has already
      // ensured perms is non-null and exists.
      com.lorrovia.install.PackageBuilder pb = new com.lorrovia.install.PackageBuilder(version, debug, perms.getParentFile(), osLetter);
      if(patchlist != null)
      {
         try
         {
            pb.setPatchList(patchlist.getAbsolutePath());
         }
         catch(IOException ex)
         {
            // Only the message is carried over into the BuildException; the IOException is not
            // attached as its cause.
            throw new BuildException("Error: reading patch file - " + ex.getMessage());
         }
      }
      // After we have the patch information available, set the packages list
      pb.loadPackages(debug, perms);
      // A non-null reports string, even an empty one, selects report-only mode: nothing is staged
      // or packaged, and hasErrors() is not consulted.
      if(reports != null)
      {
         com.lorrovia.install.PackageBuilder.ReportOptions r = new com.lorrovia.install.PackageBuilder.ReportOptions();
         // Each flag depends only on whether its letter appears, so the order and repetition of
         // letters make no difference.
         r.buildPath = reports.indexOf('b') >= 0;
         r.stagePath = reports.indexOf('s') >= 0;
         r.deployPath = reports.indexOf('d') >= 0;
         r.fileType = reports.indexOf('t') >= 0;
         r.permissions = reports.indexOf('p') >= 0;
         r.link = reports.indexOf('l') >= 0;
         pb.report(r);
      }
      else
      {
         String stage = stagedir == null ? null : stagedir.getAbsolutePath();
         String pack = packagedir == null ? null : packagedir.getAbsolutePath();
         // Only stage, without packaging, when no packagedir is supplied
         if(stage != null && pack == null)
         {
            pb.stage(stage);
         }
         else
         {
            // Stage may still be null here, meaning package only; framework is non-null because
            // validate() rejects a missing jar.
            pb.buildPackages(pack, stage, zip, nosplash, unsecured, framework.getAbsolutePath(), name, splashname);
         }
         
         // Staging and packaging record failures in the builder rather than throwing, so they are
         // turned into a build failure here.
         if(pb.hasErrors())
         {
            throw new BuildException("Package Build failed");
         }
      }
   }
   
   @SuppressWarnings("boxing")
   private void validate() throws BuildException
   {
      if( (patchlist != null) && !(patchlist.canRead() && patchlist.isFile()))
      {
         throw new BuildException("No file found for patchlist in " + patchlist.getPath() + 
                                 ".  Provide a file with a list of files to be included in the patch");
      }
      
      if (hardware != null) 
      {
         // The length check comes first, so indexOf is testing a single character for membership
         // in OsUtil.legal.
         if (hardware.length()!=1 || OsUtil.legal.indexOf(hardware)<0) 
         {
            throw new BuildException("Hardware attribute must be a single letter in " + OsUtil.legal);
         }
         osLetter=hardware.charAt(0);
      }

      if (framework==null) 
      {
         throw new BuildException("A framework jar is required");
      }
      if( !framework.canRead() || !framework.isFile())
      {
         throw new BuildException("No file found for framework jar in " + framework.getPath() + 
                                 ".  Provide an installer jar");
      }
      // The package directory must be writable because packages are written into it.
      if( (packagedir != null) && !(packagedir.canWrite() && packagedir.isDirectory()))
      {
         throw new BuildException("No directory found for packagedir in " + packagedir.getPath() + ".");
      }
      if( (stagedir != null) && !(stagedir.canRead() && stagedir.isDirectory()))
      {
         throw new BuildException("No directory found for stagedir in " + stagedir.getPath() + ".");
      }
      if (reports != null) 
      { 
         String legal="bsdptl";
         for(int i=0;i<reports.length();i++) 
         {
            if (legal.indexOf(reports.charAt(i))<0) 
            {
               throw new BuildException("Reports must be one or more of \"bsdptl\"");
            }
         }
      }
      if(perms == null)
      {
         throw new BuildException("The package perms file must be assigned with the \"perms\" attribute");
      }
      // Only existence is checked here, not readability or whether it is a regular file.
      if (!perms.exists()) 
      {
         throw new BuildException("perms file " + perms.getPath() + " does not exist");
      }
      // At least one output (packages, staging or reports) is required; otherwise execute() would
      // have nothing to do.
      if( packagedir == null && reports == null && stagedir == null)
      {
         throw new BuildException("Error: Must specify packagedir, stagedir or reports");
      }
   }

   public File getpatchlist()
   {
      return patchlist;
   }

   /**
    * Ant maps this setter to the "patchlist" attribute, because it matches attribute names without
    * regard to case.
    */
   public void setpatchlist(File patchlist)
   {
      this.patchlist = patchlist;
   }

   public String getHardware()
   {
      return hardware;
   }

   public void setHardware(String hardware)
   {
      this.hardware = hardware;
   }

   public File getFramework()
   {
      return framework;
   }

   public void setFramework(File framework)
   {
      this.framework = framework;
   }

   public String getName() {
		return name;
   }

   public void setName(String name) {
		this.name = name;
   }

   public File getPackagedir()
   {
      return packagedir;
   }

   public void setPackagedir(File packagedir)
   {
      this.packagedir = packagedir;
   }

   public String getReports()
   {
      return reports;
   }

   public void setReports(String reports)
   {
      this.reports = reports;
   }

   public File getStagedir()
   {
      return stagedir;
   }

   public void setStagedir(File stagedir)
   {
      this.stagedir = stagedir;
   }

   public String getVersion()
   {
      return version;
   }

   public void setVersion(String version)
   {
      this.version = version;
   }

   public boolean isZip()
   {
      return zip;
   }

   public void setZip(boolean zip)
   {
      this.zip = zip;
   }

   public File getPerms()
   {
      return perms;
   }

   public void setPerms(File perms)
   {
      this.perms = perms;
   }

   public boolean isDebug()
   {
      return debug;
   }

   public void setDebug(boolean debug)
   {
      this.debug = debug;
   }
   
   /**
    * Called by Ant for each nested env element; the collected variables are copied into
    * Util.getEnv() in execute().
    */
   public void addEnv(Environment.Variable e)
   {
      env.addVariable(e);
   }

   
   /**
    * If true, the package is built without a splash screen.
    */
   private boolean nosplash;
   
   /**
    * @return the nosplash
    */
   public boolean isNosplash()
   {
      return nosplash;
   }

   /**
    * @param nosplash the nosplash to set
    */
   public void setNosplash(boolean nosplash)
   {
      this.nosplash = nosplash;
   }

   /**
    * @return the unsecured
    */
   public boolean isUnsecured()
   {
      return unsecured;
   }

   /**
    * @param unsecured the unsecured to set
    */
   public void setUnsecured(boolean unsecured)
   {
      this.unsecured = unsecured;
   }

   /**
    * @return the splashname
    */
   public String getSplashname()
   {
      return splashname;
   }

   /**
    * @param splashname the splashname to set
    */
   public void setSplashname(String splashname)
   {
      this.splashname = splashname;
   }

}
