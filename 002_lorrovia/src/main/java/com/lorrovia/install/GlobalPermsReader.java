package com.lorrovia.install;

import java.io.File;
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
 * Utility class to read the global perms.xml file.
 */
public class GlobalPermsReader {
	public static final String REVISION_ID = "$Id: GlobalPermsReader.java,v 1.9.6.1 2007/02/05 15:27:22 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	/**
	 * One factory is shared by every reader and every parse call. Each parse call sets validation
	 * and the entity feature on it before creating its parser, so a setting left by an earlier
	 * call never carries over. Calls running at the same time still share the same factory state.
	 */
	private static SAXParserFactory factory = SAXParserFactory.newInstance();

	/**
	 * Utility class to receive notifications from the SAX parser and forward
	 * them to the owning reader.
	 */
	private static class Handler extends DefaultHandler {
		public static final String REVISION_ID = "$Id: GlobalPermsReader.java,v 1.9.6.1 2007/02/05 15:27:22 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		/**
		 * Events go to this reader's protected hooks, so a subclass that overrides them receives
		 * the parsed data. The handler keeps no state of its own.
		 */
		private final GlobalPermsReader reader;

		/**
		 * Create a new Handler for the given global perms reader.
		 * 
		 * @param reader
		 *            the global perms reader.
		 */
		Handler(GlobalPermsReader reader) {
			this.reader = reader;
		}

		/**
		 * Receive notification of the end of an element.
		 * 
		 * @see DefaultHandler#endElement
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Element names are matched against qName ignoring case. The factory is not made
			// namespace-aware here, so localName may be empty and qName is the raw tag. A prefixed
			// tag such as x:FILE matches nothing. Unknown elements are skipped without any
			// callback.
			if (qName.equalsIgnoreCase("FILE")) {
				this.reader.endFILE();
			} else if (qName.equalsIgnoreCase("COMPONENT")) {
				this.reader.endCOMPONENT();
			} else if (qName.equalsIgnoreCase("PACKAGE")) {
				this.reader.endPACKAGE();
			} else if (qName.equalsIgnoreCase("INSTALL")) {
				this.reader.endINSTALL();
			} else if (qName.equalsIgnoreCase("LAWSON_GLOBAL_PERMS")) {
				this.reader.endLAWSON_GLOBAL_PERMS();
			}
		}

		/**
		 * Receive notification of a recoverable parser error. The error is
		 * reported and parsing continues.
		 * 
		 * @see DefaultHandler#error
		 */
		public void error(SAXParseException exception) throws SAXException {
			// This error is only printed. With validation on, a document that breaks its DTD still
			// parses to the end, and every callback still fires.
			System.err.println("Error: at line " + exception.getLineNumber() + " - " + exception.getMessage());
		}

		/**
		 * Receive notification of a non-recoverable parser error.
		 * 
		 * @see DefaultHandler#fatalError
		 */
		public void fatalError(SAXParseException exception) throws SAXException {
			// Printing and returning does not make the parser resume. Normal parsing still stops
			// after a fatal error such as malformed XML.
			System.err.println("Fatal: at line " + exception.getLineNumber() + " - " + exception.getMessage());
		}

		/**
		 * Receive notification of the start of an element.
		 * 
		 * @see DefaultHandler#startElement
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
			
			if (qName.equalsIgnoreCase("FILE")) {
				// Attribute names, unlike element names, match case-sensitively, so this element
				// reads "componentName" while its other attributes start in upper case. An absent
				// attribute yields null, which is passed on unchanged.
				String filePath = attributes.getValue("FilePath");
				String componentName = attributes.getValue("componentName");
				String componentSku = attributes.getValue("ComponentSku");
				String type = attributes.getValue("Type");
				String mode = attributes.getValue("Mode");
				String mode2 = attributes.getValue("Mode2");
				String mode3 = attributes.getValue("Mode3");
				String owner = attributes.getValue("Owner");
				String fileVersion = attributes.getValue("FileVersion");
				String linkPath = attributes.getValue("LinkPath");
				String installId = attributes.getValue("InstallId");
				// Arguments are positional. Owner goes before the three mode values here, matching
				// the hook's parameter order rather than the order of the reads above.
				this.reader.startFILE(filePath, componentName, componentSku, type, owner, mode, mode2, mode3,
					fileVersion, linkPath, installId);
			} else if (qName.equalsIgnoreCase("COMPONENT")) {
				String name = attributes.getValue("Name");
				String sku = attributes.getValue("Sku");
				String description = attributes.getValue("Description");
				String version = attributes.getValue("Version");
				String removeScript = attributes.getValue("RemoveScript");
				// Index stays a string. No number parsing or range check happens while reading.
				String index = attributes.getValue("Index");
				String packageName = attributes.getValue("PackageName");
				String packageSku = attributes.getValue("PackageSku");
				String installId = attributes.getValue("InstallId");
				this.reader.startCOMPONENT(name, sku, description, version, removeScript, index, packageName,
					packageSku, installId);
			} else if (qName.equalsIgnoreCase("PACKAGE")) {
				String name = attributes.getValue("Name");
				String sku = attributes.getValue("Sku");
				String description = attributes.getValue("Description");
				String version = attributes.getValue("Version");
				String installId = attributes.getValue("InstallId");
				this.reader.startPACKAGE(name, sku, description, version, installId);
			} else if (qName.equalsIgnoreCase("INSTALL")) {
				String id = attributes.getValue("Id");
				String date = attributes.getValue("Date");
				String type = attributes.getValue("Type");
				String packageSku = attributes.getValue("PackageSku");
				String version = attributes.getValue("Version");
				String jarName = attributes.getValue("JarName");
				String pt = attributes.getValue("PT");
				this.reader.startINSTALL(id, date, type, packageSku, version, jarName, pt);
			} else if (qName.equalsIgnoreCase("LAWSON_GLOBAL_PERMS")) {
				// The revision is passed through as text. No version check is made against it.
				String revision = attributes.getValue("Revision");
				this.reader.startLAWSON_GLOBAL_PERMS(revision);
			}
		}

		/**
		 * Receive notification of a parser warning.
		 * 
		 * @see DefaultHandler#warning
		 */
		public void warning(SAXParseException exception) throws SAXException {
			// Warnings are only reported and never stop a parse.
			System.err.println("Warning: at line " + exception.getLineNumber() + " - " + exception.getMessage());
		}
	}

	/**
	 * Create a new global perms reader.
	 */
	public GlobalPermsReader() {
		// intentionally empty
	}

	/**
	 * Receive notification of the end of a COMPONENT element.
	 * 
	 * @see #startCOMPONENT
	 * @see #endPACKAGE
	 */
	protected void endCOMPONENT() {
		// intentionally empty
	}

	/**
	 * Receive notification of the end of a FILE element.
	 * 
	 * @see #startFILE
	 * @see #endCOMPONENT
	 */
	protected void endFILE() {
		// intentionally empty
	}

	/**
	 * Receive notification of the end of a INSTALL element.
	 * 
	 * @see #startINSTALL
	 * @see #endCOMPONENT
	 */
	protected void endINSTALL() {
		// intentionally empty
	}

	/**
	 * Receive notification of the end of a LAWSON_GLOBAL_PERMS element.
	 * 
	 * @see #startLAWSON_GLOBAL_PERMS
	 */
	protected void endLAWSON_GLOBAL_PERMS() {
		// intentionally empty
	}

	/**
	 * Receive notification of the end of a PACKAGE element.
	 * 
	 * @see #startPACKAGE
	 * @see #endLAWSON_GLOBAL_PERMS
	 */
	protected void endPACKAGE() {
		// intentionally empty
	}

	/**
	 * Parse the given file.
	 * 
	 * @param file
	 *            the file to parse.
	 * @param validate
	 *            indicates whether or not the parser should validate the file.
	 * @throws java.io.IOException
	 *             if an I/O error occurs.
	 * @throws javax.xml.parsers.ParserConfigurationException
	 *             if there is a total parser failure.
	 * @throws org.xml.sax.SAXException
	 *             if the XML is invalid, or a parser error occurs.
	 */
	public void parse(File file, boolean validate) throws IOException, ParserConfigurationException, SAXException {
		// Validation must be set before newSAXParser, because a parser takes the factory's
		// settings at the moment it is created.
		factory.setValidating(validate);
		// external general entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		SAXParser parser = factory.newSAXParser();
		// A fresh handler is used for each parse. Element events reach this reader's hooks in
		// document order.
		parser.parse(file, new Handler(this));
	}

	/**
	 * Parse XML read from the given stream.
	 * 
	 * @param input
	 *            the input stream to read XML from.
	 * @param uri
	 *            the system identifier used to resolve relative URIs
	 * @param validate
	 *            indicates whether or not the parser should validate the file.
	 * @throws java.io.IOException
	 *             if an I/O error occurs.
	 * @throws javax.xml.parsers.ParserConfigurationException
	 *             if there is a total parser failure.
	 * @throws org.xml.sax.SAXException
	 *             if the XML is invalid, or a parser error occurs.
	 */
	public void parse(InputStream input, String uri, boolean validate) throws IOException,
		ParserConfigurationException, SAXException {
		factory.setValidating(validate);
		// external general entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		SAXParser parser = factory.newSAXParser();
		// A stream has no location of its own, so uri is the base for resolving relative
		// references such as a DTD path. Without it, those lookups can fail.
		parser.parse(input, new Handler(this), uri);
	}

	/**
	 * Receive notification of the start of a COMPONENT element.
	 * 
	 * @param name
	 *            the component name.
	 * @param sku
	 *            the component SKU.
	 * @param description
	 *            the component description.
	 * @param version
	 *            the component version
	 * @param removeScript
	 *            the name of the remove script
	 * @param index
	 *            the index for this component
	 * @param packageName
	 *            the name of the package this component belongs to
	 * @param packageSku
	 *            the sku of the package
	 * @param installId
	 *            the id of the installation
	 * @see #endCOMPONENT
	 * @see #startPACKAGE
	 */
	protected void startCOMPONENT(String name, String sku, String description, String version, String removeScript,
		String index, String packageName, String packageSku, String installId) {
		// intentionally empty
	}

	/**
	 * Receive notification of the start of a FILE element.
	 * 
	 * @param filePath
	 *            the file path
	 * @param componentName
	 *            the component name
	 * @param componentSku
	 *            the component sku
	 * @param type
	 *            the file type
	 * @param owner
	 *            the file's owner
	 * @param mode
	 *            the file's mode
	 * @param mode2
	 *            secondary mode
	 * @param mode3
	 *            tertiary mode
	 * @param fileVersion
	 *            the file's version
	 * @param linkPath
	 *            the link path if this file is a link
	 * @param installId
	 *            the id of the installation
	 * @see #endFILE
	 * @see #startCOMPONENT
	 */
	protected void startFILE(String filePath, String componentName, String componentSku, String type, String owner,
		String mode, String mode2, String mode3, String fileVersion, String linkPath, String installId) {
		// intentionally empty
	}

	/**
	 * Receive notification of the start of a INSTALL element.
	 * 
	 * @param id
	 *            the install id
	 * @param date
	 *            the install date.
	 * @param type
	 *            the install type.
	 * @param packageSku
	 *            the install package.
	 * @param version
	 *            install version.
	 * @param pt
	 *            the sixth value passed by the handler (the JarName attribute).
	 * @param jarName
	 *            the seventh value passed by the handler (the PT attribute).
	 * @see #endINSTALL
	 * @see #startCOMPONENT
	 */
	protected void startINSTALL(String id, String date, String type, String packageSku, String version,
		String pt, String jarName) {
		// intentionally empty
	}

	/**
	 * Receive notification of the start of a LAWSON_GLOBAL_PERMS element.
	 * 
	 * @param revision
	 *            the revision number
	 * @see #endLAWSON_GLOBAL_PERMS
	 */
	protected void startLAWSON_GLOBAL_PERMS(String revision) {
		// intentionally empty
	}

	/**
	 * Receive notification of the start of a PACKAGE element.
	 * 
	 * @param name
	 *            the package name.
	 * @param sku
	 *            the package SKU.
	 * @param description
	 *            the package description.
	 * @param version
	 *            the package version
	 * @param installId
	 *            the id of the installation
	 * @see #endPACKAGE
	 * @see #startLAWSON_GLOBAL_PERMS
	 * @see #endCOMPONENT
	 */
	protected void startPACKAGE(String name, String sku, String description, String version, String installId) {
		// intentionally empty
	}
}
