package com.lorrovia.delivery.logging;

/**
 * This class extends the <CODE>Message</CODE> class to add support for source code specific information.  A generic
 * example of the use of the class is to specify source code specific information like line number and line offset.
 * 
 */
public class SourceFileMessage extends Message {

	/** The revision id */
	public final static String REVISION_ID = "$Id: SourceFileMessage.java,v 1.3 2006/04/12 17:16:12 devuser Exp $";

	/** The revision tag */
	public final static String REVISION_TAG = "$Name";

	/** The name of the source file in which the message occurred */
	private String fileName;

	/** The source line number */
	private int lineNumber;

	/** The offset in bytes from the beginning of the source file to the start of the line that this message identifies */
	private long lineOffset;

	/** The offset in bytes from the beginning of the source file */
	private long offset;

	/** The length of the source segment */
	private int length;

	/** The column position of the start of the segment */
	private int columnBegin;

	/** The column position of the end of the segment */
	private int columnEnd;

	/** The text of the line of source code in which the message is associated */
	private String lineText;

	/**
	 * The constructor for <CODE>SourceFileMessage</CODE>.
	 * 
	 * @param source
	 *            The source of the message -- typically this, or a class.
	 * 
	 * @param fileName
	 *            The name of the source file
	 * 
	 * @param id
	 *            The identifier associated with the message; used to reference the message in external resources
	 * 
	 * @param variables
	 *            The array of objects that can be substituted into message variable fields
	 */
	public SourceFileMessage(Object source, String fileName, String id, Object[] variables) {
		// Position fields default to 0 and lineText to an empty string, so getLineText returns
		// null only if a caller passes null.
		this(source, fileName, id, variables, 0, 0, 0, 0, 0, 0, "");
	}

	// ------------------------------------------------------------------------
	/**
	 * The constructor for <CODE>SourceFileMessage</CODE> with additional information about the source file and line number.
	 * 
	 * @param source
	 *            The source of the message -- typically this, or a class.
	 * 
	 * @param fileName
	 *            The name of the source file
	 * 
	 * @param id
	 *            The identifier associated with the message; used to reference the message in external resources
	 * 
	 * @param variables
	 *            The array of objects that can be substituted into message variable fields
	 * 
	 * @param lineNumber
	 *            The line number in which the error message occurred
	 * 
	 * @param lineOffset
	 *            The offset in bytes from the beginning of the source file to the start of the line
	 */
	public SourceFileMessage(Object source, String fileName, String id, Object[] variables, int lineNumber, long lineOffset) {
		// Only line data is given; offset, length and both columns stay 0.
		this(source, fileName, id, variables, lineNumber, lineOffset, 0, 0, 0, 0, "");
	}

	// ------------------------------------------------------------------------
	/**
	 * This constructor add full source file information to the message specified as a result identifier.
	 *  
	 * @param source The source of the message
	 * @param fileName The name of the file associated with the message
	 * @param id The identifer for the message
	 * @param variables The variables of the message
	 * @param lineNumber The line number associated with the message
	 * @param lineOffset The beginning character offset of the line
	 * @param offset The beginning character offset of the message
	 * @param length The length of the message
	 * @param columnBegin The beginning column offset of the message
	 * @param columnEnd The ending column offset of the message
	 * @param lineText The text of the line associated to the message
	 */
	public SourceFileMessage(Object source, String fileName, String id, Object[] variables, int lineNumber, long lineOffset,
			long offset, int length, int columnBegin, int columnEnd, String lineText) {
		// Passes the id without message text; the package-private constructors also pass the text.
		super(source, id, variables);
		// Values are stored as given, with no range checks. fileName may be null, since the
		// TraceMessage constructors without a file name pass null.
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.lineOffset = lineOffset;
		this.offset = offset;
		this.length = length;
		this.columnBegin = columnBegin;
		this.columnEnd = columnEnd;
		this.lineText = lineText;
	}

	// ------------------------------------------------------------------------
	/**
	 * The constructor for <CODE>SourceFileMessage</CODE>.
	 * 
	 * @param source The source of the message
	 * @param fileName The name of the source file
	 * @param id The identifier associated with the message; used to reference the message in external resources
	 * @param message The message as a string
	 * @param variables The array of objects that can be substituted into message variable fields
	 */
	SourceFileMessage(Object source, String fileName, String id, String message, Object[] variables) {
		// Unlike the public constructors, these default columnBegin and columnEnd to -1 rather
		// than 0. Code that tests for missing column data must handle both values.
		this(source, fileName, id, message, variables, 0, 0, 0, 0, -1, -1, "");
	}

	// ------------------------------------------------------------------------
	/**
	 * @param source The source of the message
	 * @param message The message as a string
	 * @param variables The variables associated to the message
	 * @param line The line number in which the error message occurred
	 * @param lineOffset The offset in bytes from the beginning of the source file to the start of the line
	 */
	SourceFileMessage(Object source, String fileName, String id, String message, Object[] variables, int line,
			long lineOffset) {
		// The arguments after lineOffset bind as offset 0, length 0, both columns -1 and an empty
		// lineText.
		this(source, fileName, id, message, variables, line, lineOffset, 0, 0, -1, -1, "");
	}

	// ------------------------------------------------------------------------
	/**
	 * @param source The source of the message
	 * @param fileName The name of the source file
	 * @param id The identifier associated with the message
	 * @param message The message
	 * @param variables The variables associated to the message
	 * @param line The line number in which the error message occurred
	 * @param lineOffset The offset in bytes from the beginning of the source file to the start of the line
	 * @param length The length of the message segment
	 * @param offset The beginning character offset of the message
	 * @param columnBegin The beginning column offset of the message
	 * @param columnEnd The ending column offset of the message
	 * @param lineText The complete text of the line of source 
	 */
	SourceFileMessage(Object source, String fileName, String id, String message, Object[] variables, int line,
			long lineOffset, long offset, int length, int columnBegin, int columnEnd, String lineText) {

		// Both id and message text go to Message. Positions bind in signature order: offset, then
		// length, then columnBegin and columnEnd.
		super(source, id, message, variables);
		this.fileName = fileName;
		this.lineNumber = line;
		this.lineOffset = lineOffset;
		this.offset = offset;
		this.length = length;
		this.columnBegin = columnBegin;
		this.columnEnd = columnEnd;
		this.lineText = lineText;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns the source file name associated with the message
	 */
	public String getFileName() {
		// Null when built through a TraceMessage constructor that takes no file name.
		return fileName;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns the line number of the source file in which the message occurred
	 */
	public int getLineNumber() {
		// 0 when no line was supplied.
		return lineNumber;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns the offset from the start of the file to the start of the line
	 */
	public long getLineOffset() {
		return lineOffset;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns the character offset from the beginning of the source file
	 */
	public long getOffset() {
		return offset;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns the length of the message if it corresponds to a source file segment
	 */
	public int getLength() {
		return length;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns the column associated to the beginning of the source code
	 */
	public int getColumnBegin() {
		// 0 or -1 when no column was supplied, depending on which constructor was used.
		return columnBegin;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns the column associated to the end of the source code
	 */
	public int getColumnEnd() {
		return columnEnd;
	}

	// ------------------------------------------------------------------------
	/**
	 * Returns the complete line of text in the source file that this message refers to
	 */
	public String getLineText() {
		// Empty from the shorter constructors; null only if a caller passed null.
		return lineText;
	}

}
