package com.lorrovia.delivery.logging;

/**
 * This class extends the <CODE>SourceFileMessage</CODE> class to add 
 * support for tracing source code specific information.  
 * 
 * 
 */
public class TraceMessage extends SourceFileMessage {
  
  /** The revision id */
  public final static String REVISION_ID = "$Id: TraceMessage.java,v 1.4 2006/04/12 17:16:12 devuser Exp $"; 
  
  /** The revision tag */
  public final static String REVISION_TAG = "$Name"; 
  

  // ------------------------------------------------------------------------
  /**
   * The constructor for <CODE>TraceMessage</CODE>.
   *  
   * @param source
   *          The class containing a static define for the message type.
   * @param messageDefineField
   *          The name of the static defined field containing the message text
   * @param variables
   *          The array of objects that can be substituted into message 
   *          variable fields
   */
  
  public TraceMessage(Object source, String messageDefineField, Object[] variables) {
      // Unlike the other short constructors, this one reaches the public SourceFileMessage
      // constructor. messageDefineField becomes the id and no message text is set.
      super(source, (String)null, messageDefineField, variables);
  }

  public TraceMessage(Object source, String messageDefineField) {
      // Here messageDefineField becomes the message text with a null id, and variables are null
      // rather than an empty array.
      super(source, (String)null, null, messageDefineField, null);
  }

  public TraceMessage(Object source, String messageDefineField, Object variable) {
      // A null argument yields a one-element array holding null. An Object[] argument selects the
      // array constructor instead, since Java picks the more specific overload, and that one
      // treats messageDefineField as the id.
      super(source, (String)null, null, messageDefineField, new Object[] { variable });
  }

  public TraceMessage(Object source, String messageDefineField, Object variable1, Object variable2) {
      super(source, (String)null, null, messageDefineField, new Object[] { variable1, variable2 });
  }

  /**
   * The constructor for <CODE>TraceMessage</CODE>
   * Additional arguments support parser error messages.
   * 
   * @param source
   *          The source of the message -- typically an instance.
   * @param fileName
   *          The name of the source file
   * @param messageDefineField
   *          The definition of the message as a symbolic name in the form 
   *          classname.fieldName
   * @param variables
   *          The array of objects that can be substituted into message 
   *          variable fields
   */
  public TraceMessage(Object source, String fileName, String messageDefineField, Object[] variables) {
     // The file name is kept; id is null and messageDefineField is the message text.
     super(source, fileName, null, messageDefineField, variables);
  }

  /**
   * The constructor for <CODE>TraceMessage</CODE> Additional arguments support parser error messages.
   * 
   * @param source
   *          The source of the message -- typically an instance.
   * @param fileName
   *          The name of the source file
   * @param messageDefineField
   *          The definition of the message as a symbolic name in the form 
   *          classname.fieldName
   * @param variables
   *          The array of objects that can be substituted into message 
   *          variable fields
   * @param lineNo
   *          The line number
   * @param offset
   *          The offset
   */
  public TraceMessage(Object source, String fileName, String messageDefineField, Object[] variables, int lineNo, long offset) {
     // The parameter named offset becomes lineOffset. The segment offset stays 0 and both columns
     // stay -1.
     super(source, fileName, null, messageDefineField, variables, lineNo, offset);
  }

  /**
   * The constructor for TraceMessage.
   * 
   * @param source
   *          The source of the message -- typically "this", or the class name.
   * @param fileName
   *          The name of the source file
   * @param messageDefineField
   *          The name of the defined field in the source from which the message is formed. The defined field must be a static
   *          String. The name with give either the fully qualified class name only given the field name to the containing class.
   *          (for example, given class foo.bar.test.Example containing field "SAMPLE_DATA" a valid messageDefineField could be
   *          either "SAMPLE_DATA" or "foo.bar.test.Example.SAMPLE_DATA"
   * @param variables
   *          The replaceable strings associated with the message.
   * @param lineNumber
   *          The line number of the source file associated to the message
   * @param lineOffset
   *          The character offset of the start of the line
   * @param offset
   *          The character offset of the segment of text
   * @param length
   *          The length of the segment
   * @param columnBegin
   *          The starting column of the segment of text
   * @param columnEnd
   *          The ending column of the segment of text
   * @param lineText
   *          The complete text of the line in which the message occurred
   */
  public TraceMessage(Object source, String fileName, String messageDefineField, Object[] variables, int lineNumber,
      long lineOffset, long offset, int length, int columnBegin, int columnEnd, String lineText) {
    // id is null; the field name is passed as message text with every position given.
    super(source, fileName, null, messageDefineField, variables, lineNumber, lineOffset, offset, length, columnBegin, columnEnd,
        lineText);
  }

}
