package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Store information about installed files.
 */
public class GlobalPerms {
	/** Revision id from source control */
	public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

	/** Revision tag from source control */
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/**
	 * Utility class for output
	 */
	private abstract static class Base {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		abstract String getId();

		abstract String getInstallId();

		abstract String getparent();

		abstract void print(PrintStream out);

		void print(PrintStream out, String attribute, String value) {
			if (value == null) {
				return;
			}
			out.print(' ');
			out.print(attribute);
			out.print('=');
			out.print('"');
			out.print(value.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;").replace("\"", "&quot;"));
			out.print('"');
		}
	}

	/**
	 * Class to contain information about a file.
	 */
	private class CFile extends Base implements FileInfo {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * Construct the object
		 * 
		 * @param filePath
		 *            the file path to the item
		 * @param componentName
		 *            the component which installed the file
		 * @param componentSKU
		 *            the component's sku
		 * @param type
		 *            the type attribute
		 * @param owner
		 *            the owner attribute
		 * @param mode
		 *            the mode attribute
		 * @param mode2
		 *            the mode2 attribute
		 * @param mode3
		 *            the mode3 attribute
		 * @param fileVersion
		 *            the file version
		 * @param linkPath
		 *            the link path
		 * @param installId
		 *            the install id which installed the file
		 */
		CFile(String filePath, String componentName, String componentSKU,
				String type, String owner, String mode, String mode2,
				String mode3, String fileVersion, String linkPath,
				String installId) {
			super();

			this.filePath = filePath;
			this.componentName = componentName;
			this.componentSku = componentSKU;
			this.type = type;
			this.owner = owner;
			this.mode = mode;
			this.mode2 = mode2;
			this.mode3 = mode3;
			this.fileVersion = fileVersion;
			this.linkPath = linkPath;
			this.installId = installId;
		}

		/** the name of the component that the file belongs to */
		String componentName;

		/** the component's sku */
		String componentSku;

		/** the file path name */
		String filePath;

		/** the file version */
		String fileVersion;

		/** the install that this file belong to */
		String installId;

		/** the file's link path */
		String linkPath;

		/** the mode attribute */
		String mode;

		/** mode2 attribute */
		String mode2;

		/** mode3 attribute */
		String mode3;

		/** the owner attribute */
		String owner;

		/** the type attribute */
		String type;

		public String getComponentSku() {
			return componentSku;
		}

		String getId() {
			return filePath;
		}

		public String getInstallId() {
			return installId;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getFileVersion() {
			return fileVersion;
		}

		public String getLinkPath() {
			return linkPath;
		}

		public String getMode() {
			return mode;
		}

		public String getMode2() {
			return mode2;
		}

		public String getMode3() {
			return mode3;
		}

		public String getOwner() {
			return owner;
		}

		String getparent() {
			return componentName;
		}

		public String getType() {
			return type;
		}

		public void setInstallID(String id) {
			installId = id;
		}

		public void setVersion(String version) {
			this.fileVersion = version;
		}

		void print(PrintStream out) {
			out.print("    <FILE");
			print(out, "FilePath", filePath);
			print(out, "componentName", componentName);
			print(out, "ComponentSku", componentSku);
			print(out, "Type", type);
			print(out, "Owner", owner);
			print(out, "Mode", mode);
			print(out, "Mode2", mode2);
			print(out, "Mode3", mode3);
			print(out, "FileVersion", fileVersion);
			if (linkPath != null) {
				print(out, "LinkPath", linkPath);
			}
			print(out, "InstallId", installId);
			out.println(" />");
		}
	}

	/**
	 * Class to contain information about a component.
	 */
	private class Component extends Base implements Info {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * Construct the object
		 * 
		 * @param name
		 *            the component's name
		 * @param sku
		 *            the component's sku
		 * @param description
		 *            the component's description
		 * @param version
		 *            the component's version
		 * @param removeScript
		 *            the component's remove script
		 * @param index
		 *            the component's index
		 * @param packageName
		 *            the package's name
		 * @param packageSKU
		 *            the package's sku
		 * @param installId
		 *            the install's id
		 */
		Component(String name, String sku, String description, String version,
				String removeScript, String index, String packageName,
				String packageSKU, String installId) {
			super();
			this.name = name;
			this.sku = sku;
			this.description = description;
			this.version = version;
			this.removeScript = removeScript;
			this.index = index;
			this.packageName = packageName;
			this.packageSku = packageSKU;
			this.installId = installId;
		}

		/** the description string */
		private String description;

		/** the index attribute */
		private String index;

		/** the installId */
		private String installId;

		/** the name attribute */
		private String name;

		/** the package's name that this component belongs to */
		private String packageName;

		/** the package's sku */
		private String packageSku;

		/** the remove script */
		private String removeScript;

		/** the sku attribute */
		private String sku;

		/** the version attribute */
		private String version;

		String getId() {
			return name;
		}

		public String getInstallId() {
			return installId;
		}

		public String getDescription() {
			return description;
		}

		public String getName() {
			return name;
		}

		String getparent() {
			return packageName;
		}

		public String getSku() {
			return sku;
		}

		public String getVersion() {
			return version;
		}

		void print(PrintStream out) {
			out.print("    <COMPONENT");
			print(out, "Name", name);
			print(out, "Sku", sku);
			print(out, "Description", description);
			print(out, "Version", version);
			print(out, "RemoveScript", removeScript);
			print(out, "Index", index);
			print(out, "PackageName", packageName);
			print(out, "PackageSku", packageSku);
			print(out, "InstallId", installId);
			out.println(" />");
		}

		/**
		 * @see com.lorrovia.install.GlobalPerms$Info#getIndex()
		 */
		public int getIndex() {
			if (index == null) {
				return 0;
			}
			return Integer.parseInt(index);
		}
	}

	/**
	 * Class to scan an input file and restore the list in memory.
	 */
	private class ComponentReader extends GlobalPermsReader {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * construct object
		 */
		ComponentReader() {
			super();
		}

		/** Map (id -> version) of the installs */
		Map installVersions = new HashMap();

		protected void startCOMPONENT(String name, String sku,
				String description, String version, String removeScript,
				String index, String packageName, String packageSku,
				String installId) {
			components.put(name, new Component(name, sku, description, version,
					removeScript, index, packageName, packageSku, installId));
		}

		protected void startFILE(String filePath, String componentName,
				String componentSku, String type, String owner, String mode,
				String mode2, String mode3, String fileVersion,
				String linkPath, String installId) {
			// a file without a version takes the version of its install
			if (fileVersion == null && installId != null) {
				fileVersion = (String)installVersions.get(installId);
			}
			// This is where we load all the items from a previous persistent file.
			files.put(filePath, new CFile(filePath, componentName,
					componentSku, type, owner, mode, mode2, mode3, fileVersion,
					linkPath, installId));
		}

		protected void startINSTALL(String id, String date, String type,
				String packageSku, String version, String jarName, String pt) {
			installs.add(new Install(id, date, type, packageSku, version,
					jarName, pt));
			this.installVersions.put(id, version);
		}

		protected void startPACKAGE(String name, String sku,
				String description, String version, String installId) {
			packages.put(name, new Package(name, sku, version, installId,
					description));
		}
	}

	/**
	 * Class to contain information about an install.
	 */
	private class Install extends Base implements InstallInfo {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * Construct the object
		 * 
		 * @param id
		 *            the install's id
		 * @param date
		 *            the install's date
		 * @param type
		 *            the type of action
		 * @param version
		 *            the version
		 * @param jarName
		 *            the jar file name
		 * @param pt
		 *            the pt
		 * @param packageSku
		 *            the package's sku
		 */
		Install(String id, String date, String type, String packageSku,
				String version, String jarName, String pt) {
			super();
			this.id = id;
			this.date = date;
			this.type = type;
			this.packageSku = packageSku;
			this.version = version;
			this.pt = pt != null ? pt : " ";
			this.jarName = jarName;
		}

		/** date */
		String date;

		/** id */
		String id;

		/** jar file name */
		String jarName;

		/** pt */
		String pt;

		/** package's sku */
		String packageSku;

		/** type */
		String type;

		/** version */
		String version;

		/**
		 * @see com.lorrovia.install.GlobalPerms$InstallInfo#getId()
		 */
		public String getId() {
			return id;
		}

		/**
		 * @see com.lorrovia.install.GlobalPerms$InstallInfo#getInstallId()
		 */
		public String getInstallId() {
			return id;
		}

		String getparent() {
			return null;
		}

		void print(PrintStream out) {
			out.print("    <INSTALL");
			print(out, "Id", id);
			print(out, "Date", date);
			print(out, "Type", type);
			print(out, "PackageSku", packageSku);
			print(out, "Version", version);
			print(out, "PT", pt);
			print(out, "JarName", jarName);
			out.println(" />");
		}

		public String getSku() {
			return packageSku;
		}

		/**
		 * @see com.lorrovia.install.GlobalPerms$InstallInfo#getVersion()
		 */
		public String getVersion() {
			return version;
		}

		/**
		 * @see com.lorrovia.install.GlobalPerms$InstallInfo#getDate()
		 */
		public String getDate() {
			return date;
		}

		/**
		 * @see com.lorrovia.install.GlobalPerms$InstallInfo#getType()
		 */
		public String getType() {
			return type;
		}

		/**
		 * @see com.lorrovia.install.GlobalPerms$InstallInfo#getPT()
		 */
		public String getPT() {
			return pt;
		}

		/**
		 * @see com.lorrovia.install.GlobalPerms$InstallInfo#getJarName()
		 */
		public String getJarName() {
			return jarName;
		}

		public boolean isDelete() {
			return type.equalsIgnoreCase("REMOVE")
					|| type.equalsIgnoreCase("DELETE")
					|| type.matches("removed by .*");
		}
	}

	/**
	 * Class to contain information about a package.
	 */
	private class Package extends Base implements Info {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * Construct the object
		 * 
		 * @param name
		 *            the name of the package
		 * @param sku
		 *            the sku of the package
		 * @param version
		 *            the version of the package
		 * @param installId
		 *            the install id of the package
		 * @param description
		 *            the description
		 */
		Package(String name, String sku, String version, String installId,
				String description) {
			super();
			this.name = name;
			this.sku = sku;
			this.description = description;
			this.version = version;
			this.installId = installId;

		}

		/** the description attribute */
		private String description;

		/** the install id */
		private String installId;

		/** the name attribute */
		private String name;

		/** the sku attribute */
		private String sku;

		/** the version attribute */
		private String version;

		String getId() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public int getIndex() {
			return 0;
		}

		public String getInstallId() {
			return installId;
		}

		public String getName() {
			return name;
		}

		String getparent() {
			return null;
		}

		public String getSku() {
			return sku;
		}

		/**
		 * @see com.lorrovia.install.GlobalPerms$Info#getVersion()
		 */
		public String getVersion() {
			return version;
		}

		void print(PrintStream out) {
			out.print("    <PACKAGE");
			print(out, "Name", name);
			print(out, "Sku", sku);
			print(out, "Version", version);
			print(out, "InstallId", installId);
			out.println(" />");
		}
	}

	/**
	 * @param permsFile
	 *            the global perms file
	 * @param isNew
	 *            The permsFile is empty and should not be loaded.
	 */
	public GlobalPerms(File permsFile, boolean isNew) {
		super();

		this.permsFile = permsFile;

		if (!isNew) {
			load();
		}
		fixVersions();
		installId = Integer.toString(installs.size() + 1);
	}

	/**
	 * @param source
	 *            Load the perms info from this stream
	 */
	public GlobalPerms(InputStream source) {
		super();

		permsFile = null;

		ComponentReader r = new ComponentReader();
		try {
			r.parse(source, "GlobalPerms", false);
			fixVersions(); // fix global perms file after load
		} catch (IOException | ParserConfigurationException | SAXException ex) {
			throw new IllegalStateException("GlobalPerms cannot be read: " + ex.getMessage(), ex);
		}
		changed = false;
	}

	/**
	 * Compare two install ids, shorter ids first, then lexicographically.
	 * 
	 * @param left
	 *            the first install id
	 * @param right
	 *            the second install id
	 * 
	 * @return an integer indicating the relationship between the two arguments
	 */
	public int compareInstallId(String left, String right) {
		if (left.length() < right.length()) {
			return -1;
		} else if (left.length() > right.length()) {
			return 1;

		} else {
			return left.compareTo(right);
		}
	}

	/**
	 * Look for a patch
	 * 
	 * @param baseID
	 *            the install id the patch must come after
	 * @param jarName
	 *            the jar name of the patch
	 * 
	 * @return the first later UPDATE install with the given jar name, or null
	 */
	public InstallInfo findPatchInstallInfo(String baseID, String jarName) {
		Install patch = null;

		for (Iterator i = installs.iterator(); i.hasNext();) {
			Install p = (Install) i.next();

			String id = p.getId();

			if (compareInstallId(id, baseID) > 0) {
				if (p.getJarName() != null && p.getJarName().equals(jarName)) {
					if (p.getType().equalsIgnoreCase("UPDATE")) {
						patch = p;
						break;
					}
				}
			}
		}
		return patch;
	}

	/**
	 * Fix up versions on items that had incorrect entries
	 */
	private void fixVersions() {
		Map installVersions = new HashMap();

		// replace unexpanded @PRODNUM@ versions with a version found on the
		// install's files
		for (Iterator i = this.installs.iterator(); i.hasNext();) {
			Install inst = (Install)i.next();
			
			String ver = findCorrectVersion(inst.getInstallId());
			if (inst.getVersion().matches("@PRODNUM@.*")
					&& !ver.equals("")) {
				installVersions.put(inst.getId(), ver);
				inst.version = ver;
			} else {
				installVersions.put(inst.getId(), inst.getVersion());
			}
		}

		for (Iterator i = packages.keySet().iterator(); i.hasNext();) {
			String pName = (String) i.next();
			Package p = (Package) packages.get(pName);
			if (p.getVersion().matches("@PRODNUM@.*")) {
				p.version = (String) installVersions.get(p.getInstallId());
			}
		}

		for (Iterator i = components.keySet().iterator(); i.hasNext();) {
			String cName = (String) i.next();
			Component c = (Component) components.get(cName);
			if (c.getVersion().matches("@PRODNUM@.*")) {
				c.version = (String) installVersions.get(c.getInstallId());
			}
		}

		for (Iterator i = files.keySet().iterator(); i.hasNext();) {
			String fName = (String) i.next();
			CFile f = (CFile) files.get(fName);
			if (f.getFileVersion() != null
					&& f.getFileVersion().matches("@PRODNUM@.*")) {
				f.setVersion((String) installVersions.get(f
						.getInstallId()));
			}
		}
	}
	
	/**
	 * Find a file version of the given install that is not an unexpanded
	 * @PRODNUM@ placeholder.
	 * 
	 * @param id
	 *            the install id
	 * 
	 * @return the version found, or an empty string
	 */
	private String findCorrectVersion(String id) {
		String version = "";
		
		for (Iterator i = this.files.keySet().iterator(); i.hasNext();) {
			String fileName = (String)i.next();
			CFile file = (CFile)this.files.get(fileName);
			
			String fv = file.getFileVersion();
			if (file.getInstallId() != null
					&& file.getInstallId().equalsIgnoreCase(id)
					&& fv != null 
					&& !fv.matches("@PRODNUM@.*")) {
				version = fv;
			}
		}
		
		return version;
	}
	

	/**
	 * Find the component which owns the file
	 * 
	 * @param filePath
	 *            path name of the file
	 * 
	 * @return the component's name, or an empty string if the file is unknown
	 */
	public String getFileComponent(String filePath) {
		Base file = (Base) files.get(filePath);
		if (file == null) {
			return "";
		}

		return file.getparent();
	}

	/**
	 * Search a collection of files/components for a particular id
	 * 
	 * @param id
	 *            the parent we're searching for
	 * @param c
	 *            the items we're searching
	 * 
	 * @return true if any item has the given parent
	 */
	private boolean foundItems(String id, Collection c) {
		for (Iterator i = c.iterator(); i.hasNext();) {
			Base f = (Base) i.next();
			if (f.getparent().equalsIgnoreCase(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Map component name to component information.
	 * 
	 * @param name
	 *            name of the component
	 * 
	 * @return the component's info
	 */
	public Info getComponentInfo(String name) {
		return (Component) components.get(name);
	}

	/**
	 * Get a list of components installed by an install
	 * 
	 * @param installId
	 *            the id of the install
	 * 
	 * @return a list of components
	 */
	public List<Info> getComponentsForInstall(String installId) {
		return getItemsForInstall(installId, components.values());
	}

	/**
	 * Get a list of components for a package.
	 * 
	 * @param packageName
	 *            the name of the package
	 * 
	 * @return a list of components
	 */
	public List<Info> getComponentsForPackage(String packageName) {
		return getInfoList(packageName, components.values());
	}

	/**
	 * Map file path to file information.
	 * 
	 * @param filePath
	 *            path name of the file
	 * 
	 * @return the file's info
	 */
	public FileInfo getFile(String filePath) {
		return (FileInfo) files.get(filePath);
	}

	/**
	 * Get a list of files for a component.
	 * 
	 * @param componentName
	 *            the name of the component whose files are to be listed.
	 * 
	 * @return a list of the files in the component
	 */
	public List<String> getFilesForComponent(String componentName) {
		return getItemIds(componentName, files.values());
	}

	/**
	 * Map the files of a component to their information.
	 * 
	 * @param componentName
	 *            the name of the component whose files are wanted.
	 * 
	 * @return the file information keyed by file path
	 */
	public Map<String, FileInfo> getCFilesForComponent(String componentName) {
		Map<String, FileInfo> cFiles = new HashMap<String, FileInfo>();
		for (Iterator i = files.values().iterator(); i.hasNext();) {
			CFile f = (CFile) i.next();
			if (f.getparent().equalsIgnoreCase(componentName)) {
				cFiles.put(f.getId(), f);
			}
		}
		return cFiles;
	}

	/**
	 * Get a list of files for an install
	 * 
	 * @param installId
	 *            id of the install to list
	 * 
	 * @return a list of the files associated with the install id
	 */
	public List<FileInfo> getFilesForInstall(String installId) {
		return getItemsForInstall(installId, files.values());
	}

	/**
	 * Get a list of files for an package
	 * 
	 * @param packageName
	 *            package name to list
	 * 
	 * @return a list of the files associated with the package name
	 */
	public List<String> getFilesForPackage(String packageName) {
		List cList = getItemIds(packageName, components.values());
		return getItemIds(files.values(), new HashSet(cList));
	}

	/**
	 * Search a collection of files or components for ones that belong to the
	 * parent name given.
	 * 
	 * @param parent
	 *            a key into the files/components attributes
	 * @param collection
	 *            a collection of files or components whose parent we're
	 *            examining.
	 * 
	 * @return a list of filenames or component names
	 */
	private List getItemIds(String parent, Collection collection) {
		List items = new ArrayList();
		for (Iterator i = collection.iterator(); i.hasNext();) {
			Base f = (Base) i.next();
			if (f.getparent().equalsIgnoreCase(parent)) {
				items.add(f.getId());
			}
		}
		return items;
	}

	/**
	 * Search a collection of files/components for ones that belong to the
	 * install id given.
	 * 
	 * @param installId
	 *            the id of the install
	 * @param c
	 *            a collection of files or components
	 * 
	 * @return a list of files or components
	 */
	private List getItemsForInstall(String installId, Collection c) {
		List list = new ArrayList();
		for (Iterator i = c.iterator(); i.hasNext();) {
			Base item = (Base) i.next();
			if (item.getInstallId().equals(installId)) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Search a collection of files or components for ones that belong to the
	 * names given.
	 * 
	 * @param c
	 *            collection of files or components
	 * @param names
	 *            the parent names to search for
	 * 
	 * @return a list of filenames or component names
	 */
	private List getItemIds(Collection c, Set names) {
		List l = new ArrayList();
		for (Iterator i = c.iterator(); i.hasNext();) {
			Base f = (Base) i.next();
			if (names.contains(f.getparent())) {
				l.add(f.getId());
			}
		}
		return l;
	}

	/**
	 * Search a collection of files or components for ones that belong to the
	 * parent name given.
	 * 
	 * @param parent
	 *            a key into the files/components attributes
	 * @param c
	 *            a collection of files or components whose parent we're
	 *            examining
	 * 
	 * @return a list of files or components
	 */
	private List getInfoList(String parent, Collection c) {
		List items = new ArrayList();
		for (Iterator i = c.iterator(); i.hasNext();) {
			Base f = (Base) i.next();
			if (f.getparent().equalsIgnoreCase(parent)) {
				items.add(f);
			}
		}
		return items;
	}

	/**
	 * Get the install's id.
	 * 
	 * @return install id
	 */
	public String getInstallId() {
		return installId;
	}

	/**
	 * Map install id to install information.
	 * 
	 * @param installId
	 *            install to find
	 * 
	 * @return the install information
	 */
	public InstallInfo getInstallInfo(String installId) {
		return (InstallInfo) installs.get(Integer.parseInt(installId) - 1);
	}

	/**
	 * @return list of installs
	 */
	public List<InstallInfo> getInstalls() {
		return installs;
	}

	/**
	 * Get the information of a package given its name.
	 * 
	 * @param name
	 *            the package name
	 * 
	 * @return a package info
	 */
	public Info getPackageInfo(String name) {
		return (Info) packages.get(name);
	}

	/**
	 * Get a list of all the packages.
	 * 
	 * @return a list of the package infos
	 */
	public List<Info> getPackages() {
		return new ArrayList(packages.values());
	}

	/**
	 * get the name of the perms file
	 * 
	 * @return a file instance
	 */
	public File getPermsFile() {
		return permsFile;
	}

	/**
	 * @return true if there were changes to the perms
	 */
	public boolean hasChanged() {
		return changed;
	}

	/**
	 * See if a package is empty.
	 * 
	 * @param packageName
	 *            name of the package to test
	 * 
	 * @return whether the package is "empty" or not.
	 */
	public boolean isEmptyPackage(String packageName) {
		return !foundItems(packageName, components.values());
	}

	/**
	 * read and load the file
	 */
	private void load() {
		ComponentReader r = new ComponentReader();
		try {
			r.parse(permsFile, false);
		} catch (FileNotFoundException ex) {
			if (permsFile.exists()) {
				throw new IllegalStateException(permsFile + " cannot be read: " + ex.getMessage(), ex);
			}
		} catch (IOException | ParserConfigurationException | SAXException ex1) {
			throw new IllegalStateException(permsFile + " cannot be read: " + ex1.getMessage(), ex1);
		}
		changed = false;
	}

	/**
	 * Print all the objects in the collection.
	 * 
	 * @param out
	 *            the stream that we're writing to
	 * @param c
	 *            a collection of the objects to print
	 */
	private void print(PrintStream out, Collection c) {
		for (Iterator i = c.iterator(); i.hasNext();) {
			Base b = (Base) i.next();
			b.print(out);
		}
	}

	/**
	 * Add component to collection
	 * 
	 * @param name
	 *            name of the component
	 * @param sku
	 *            sku code of the component
	 * @param description
	 *            description of the component
	 * @param version
	 *            version string of the component
	 * @param removeScript
	 *            name of uninstall script
	 * @param index
	 *            the component's index
	 * @param packageName
	 *            the fully qualified package name that the component belongs to
	 * @param packageSKU
	 *            the fully qualified package sku that the component belongs to
	 */
	public void putComponent(String name, String sku, String description,
			String version, ActionCommand removeScript, int index,
			String packageName, String packageSKU) {
		components.put(name, new Component(name, sku, description, version,
				removeScript == null ? null : removeScript.getCommand(), "" + index, packageName, packageSKU, installId));
		changed = true;
	}

	/**
	 * Add file to collection
	 * 
	 * @param filePath
	 *            the fully qualified filePath of the file
	 * @param componentName
	 *            the component that installed the file
	 * @param componentSKU
	 *            the sku of the component that installed the file
	 * @param type
	 *            the type attribute
	 * @param owner
	 *            the owner attribute
	 * @param mode
	 *            the mode attribute
	 * @param mode2
	 *            the mode2 attribute
	 * @param mode3
	 *            the mode3 attribute
	 * @param fileVersion
	 *            the version of the file
	 * @param linkPath
	 *            the link path
	 */
	public void putFile(String filePath, String componentName,
			String componentSKU, String type, String owner, String mode,
			String mode2, String mode3, String fileVersion, String linkPath) {
		files.put(filePath, new CFile(filePath, componentName, componentSKU,
				type, owner, mode, mode2, mode3, fileVersion, linkPath,
				installId));
		changed = true;
	}

	/**
	 * Add an install to the list.
	 * 
	 * @param date
	 *            Date of install
	 * @param type
	 *            Type of install, e.g. ADD, UPDATE
	 * @param packageSku
	 *            package sku of the package that was installed
	 * @param version
	 *            describe the version of the install
	 * @param jarName
	 *            the name of the jar
	 * @param pt
	 *            the install's pt
	 */
	public void putInstall(String date, String type, String packageSku,
			String version, String jarName, String pt) {
		installs.add(new Install(installId, date, type, packageSku, version,
				jarName, pt));
		changed = true;
	}

	/**
	 * Add package to collection
	 * 
	 * @param name
	 *            the package name
	 * @param sku
	 *            the sku of the package
	 * @param version
	 *            the package's version
	 * @param description
	 *            the package's description
	 */
	public void putPackage(String name, String sku, String version,
			String description) {
		packages.put(name, new Package(name, sku, version, installId,
				description));
		changed = true;
	}

	/**
	 * Remove a component from the collection.
	 * 
	 * @param componentName
	 *            the name of the component to remove
	 * 
	 * @return true if we removed the component, and false is there are
	 *         associated files
	 */
	public boolean removeComponent(String componentName) {
		if (getFilesForComponent(componentName).size() > 0) {
			return false;
		}

		if (components.containsKey(componentName)) {
			components.remove(componentName);
			changed = true;
		}

		return true;
	}

	/**
	 * Remove a file from the collection.
	 * 
	 * @param filePath
	 *            fully qualified name of the file to remove
	 */
	public void removeFile(String filePath) {
		if (files.containsKey(filePath)) {
			files.remove(filePath);
			changed = true;
		}
	}

	/**
	 * Mark an install as having been REMOVED.
	 * 
	 * @param installId
	 *            the specific installId for target item
	 * @param currentID
	 *            the installId for the new item
	 */
	public void removeInstall(String installId, String currentID) {
		for (Iterator i = installs.iterator(); i.hasNext();) {
			Install install = (Install) i.next();
			if (install.getInstallId().equals(installId)) {

				 //we do NOT want to delete the "version" of the GP it should stay the same
				 //we do need the installId, however the type needs to indicate
				 //that this version was removed by the package

				install.type = "removed by InstallID " + currentID;
				changed = true;
			}
		}
	}

	/**
	 * Remove the package and all of its associated components.
	 * 
	 * @param packageName
	 *            the package name
	 * 
	 * @return true if we removed the package and all its components
	 */
	public boolean removePackage(String packageName) {
		boolean success = true;

		List cList = getItemIds(packageName, components.values());
		for (Iterator i = cList.iterator(); i.hasNext();) {
			String name = (String) i.next();
			if (!removeComponent(name)) {
				success = false;
			}

		}

		if (success && packages.containsKey(packageName)) {
			packages.remove(packageName);
			changed = true;
		}

		return success;
	}

	/**
	 * Reset the fileVersion if we are updating a component
	 * 
	 * 
	 * @param filePath
	 *            path name of the file
	 * @param installId
	 *            the new install id of the file
	 * @param fileVersion
	 *            the new version of the file
	 * 
	 * @return always true
	 */
	public boolean resetFile(String filePath, String installId, String fileVersion) {
		if (files.containsKey(filePath)) {
			CFile cfile = (CFile) files.get(filePath);
			cfile.setVersion(fileVersion);
			cfile.setInstallID(installId);
		}
		return true;
	}

	/**
	 * Reset the install id to the number of installs.
	 */
	public void resetInstallID() {
		this.installId = Integer.toString(installs.size());
	}

	/**
	 * Save entries to file specified at creation
	 * 
	 * @throws FileNotFoundException
	 */
	public void save() throws FileNotFoundException {
		save(permsFile);
	}

	/**
	 * Save entries to file specified at creation
	 * 
	 * @param assignToDefaultOwner
	 *            whether the file is given to the default owner
	 * @throws FileNotFoundException
	 */
	public void save(boolean assignToDefaultOwner) throws FileNotFoundException {
		save(permsFile, assignToDefaultOwner);
	}

	/**
	 * Save entries to file and use it for future reference.
	 * 
	 * @param permsFile
	 *            the file in which to save files
	 * @throws FileNotFoundException
	 */
	public void save(File permsFile) throws FileNotFoundException {
		save(permsFile, true);
	}

	/**
	 * Save entries to file and use it for future reference.
	 * 
	 * @param permsFile
	 *            the file in which to save files
	 * @param assignToDefaultOwner
	 *            whether the file is given to the default owner
	 * @throws FileNotFoundException
	 */
	public void save(File permsFile, boolean assignToDefaultOwner) throws FileNotFoundException {
		String temp = permsFile.getPath() + ".new";
		FileOutputStream fos = new FileOutputStream(temp);
		PrintStream out = new PrintStream(fos);
		out.println("<GLOBAL_PERMS >");
		print(out, installs);
		print(out, packages.values());
		print(out, components.values());
		print(out, files.values());

		out.println("</GLOBAL_PERMS >");
		out.close();
		try {
			fos.close();
		} catch (IOException ioe) {
		}

		Util.moveFile(temp, permsFile.getPath(), assignToDefaultOwner);
		changed = false;
		this.permsFile = permsFile;
	}

	/**
	 * Set the order of a component.
	 * 
	 * @param name
	 *            the name of the component
	 * @param index
	 *            the new index value
	 */
	public void setComponentIndex(String name, int index) {
		Component c = (Component) components.get(name);
		if (c != null) {
			c.index = Integer.toString(index);
		}
	}

	/**
	 * Add component to collection
	 * 
	 * @param component
	 *            the component to store
	 */
	public void updateComponent(GlobalPerms.Info component) {
		if (component == null) {
			return;
		}
		if (component instanceof GlobalPerms.Component) {
			components.put(component.getName(), component);
		}
	}

	/**
	 * Add file to collection
	 * 
	 * @param file
	 *            the file to store
	 */
	public void updateFile(GlobalPerms.FileInfo file) {
		if (file == null) {
			return;
		}
		if (file instanceof GlobalPerms.CFile) {
			files.put(file.getFilePath(), file);
		}
	}

	/**
	 * Add package to collection
	 * 
	 * @param pkg
	 *            the package to store
	 */
	public void updatePackage(GlobalPerms.Info pkg) {
		if (pkg == null) {
			return;
		}
		if (pkg instanceof GlobalPerms.Package) {
			packages.put(pkg.getName(), pkg);
		}
	}

	/**
	 * Map component names to components.
	 */
	private Map components = new HashMap();

	/**
	 * Map file names to files.
	 */
	private Map files = new HashMap();

	/**
	 * GP file has changed for whatever reason.
	 */
	private boolean changed;

	/**
	 * The install id of the current install. It is set to 1 + the number of
	 * installs found in the file
	 */
	private String installId = null;

	/**
	 * List of installs.
	 */
	private List installs = new ArrayList();

	/**
	 * Map package "name" to packages.
	 */
	private Map packages = new HashMap();

	/**
	 * The file of items that have been written to the global perms file
	 */
	private File permsFile = null;

	/**
	 * Interface for file entities
	 */
	public interface FileInfo {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * @return the sku of the associated component
		 */
		public String getComponentSku();

		/**
		 * @return file's path and name
		 */
		public String getFilePath();

		/**
		 * @return file's version
		 */
		public String getFileVersion();

		/**
		 * @return file's link path
		 */
		public String getLinkPath();

		/**
		 * @return file's install's id
		 */
		public String getInstallId();

		/**
		 * @return file's mode
		 */
		public String getMode();

		/**
		 * @return file's mode2
		 */
		public String getMode2();

		/**
		 * @return file's mode3
		 */
		public String getMode3();

		/**
		 * @return file's owner
		 */
		public String getOwner();

		/**
		 * @return file's type
		 */
		public String getType();

		/**
		 * set the file's version
		 * 
		 * @param version
		 *            the new version
		 */
		public void setVersion(String version);

		/**
		 * set the file's install id
		 * 
		 * @param installId
		 *            the new install id
		 */
		public void setInstallID(String installId);
	}

	/**
	 * Interface for Information entities
	 */
	public interface Info {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * @return the component's index
		 */
		public int getIndex();

		/**
		 * @return the entity's install's id
		 */
		public String getInstallId();

		/**
		 * @return this entity's name
		 */
		public String getName();

		/**
		 * @return the item's sku
		 */
		public String getSku();

		/**
		 * @return entity's description
		 */
		public String getDescription();

		/**
		 * @return entity's version
		 */
		public String getVersion();
	}

	/**
	 * Interface for install entities
	 */
	public interface InstallInfo {
		/** Revision id from source control */
		public static final String REVISION_ID = "$Id: GlobalPerms.java,v 1.19.2.1.2.4 2007/05/03 20:12:24 devuser Exp $";

		/** Revision tag from source control */
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * @return the install's id
		 */
		public String getId();

		/**
		 * @return the install's id
		 */
		public String getInstallId();

		/**
		 * @return the install's package sku
		 */
		public String getSku();

		/**
		 * @return the install's version
		 */
		public String getVersion();

		/**
		 * @return the install's date
		 */
		public String getDate();

		/**
		 * @return the install's type
		 */
		public String getType();

		/**
		 * @return the install's PT
		 */
		public String getPT();

		/**
		 * @return the install's jar file
		 */
		public String getJarName();

		/**
		 * @return whether an entity was deleted
		 */
		public boolean isDelete();
	}
}
