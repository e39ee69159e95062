/*
 * Builds one ordered, flat list of InterviewNode objects from interview XML files, acting as a SAX
 * handler. The static scan method sets up the parser. For each file it loads that file's version
 * profile, sets the base directory and parses the file into one shared reader; getNodes then turns
 * the list into an array. Each node records the node index of the innermost if, elsif or else test
 * around it, so nesting is kept as condition numbers rather than as a tree. startElement and
 * endElement share one object stack that saves state per element and must be pushed and popped in
 * mirrored order; an <ask> tag recurses into another file with the same handler.
 */
package com.lorrovia.delivery.interview;

import com.lorrovia.delivery.util.OsUtil;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;
import com.lorrovia.install.scripting.Interpreter;
import com.lorrovia.install.scripting.InterpreterException;
import com.lorrovia.install.scripting.InterpreterType;
import com.lorrovia.install.scripting.NewInterpreter;
import com.lorrovia.install.scripting.UnimplementedInterpreterException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only scan creates an instance, and one instance serves a whole scan call: nodes, panel maps and
 * counters keep growing across every file it parses.
 */
public class InterviewReader extends DefaultHandler {

	private static final String TAG_ASK = "ask";
	private static final String TAG_PANEL = "panel";
	private static final String TAG_CONFIG = "config";
	private static final String TAG_SET = "set";
	private static final String TAG_IF = "if";
	private static final String TAG_ELSEIF = "elsif";
	private static final String TAG_ELSE = "else";
	private static final String TAG_QUESTION = "question";
	private static final String TAG_ANNOTATION = "annotation";
	private static final String DEFAULT_ANNOTATION_TAG = "annotation";
	private static final String TAG_OPTION = "option";
	private static final String TAG_OPTIONS = "options";
	private static final String TAG_CHECK = "check";
	private static final String TAG_HELP = "help";
	private static final String TAG_COMMAND = "isCommand";

	/**
	 * Counter formatted as three digits to build generated annotation tags; it keeps counting
	 * across all files of one scan.
	 */
	private int annotationNumber;
	private InterviewAnnotation annotation;
	private static final String TYPE_BOOLEAN = "boolean";

	/**
	 * Used while parsing to evaluate <ask> file names and to test isCommand; nodes get the context
	 * again later through act, validate and checkValid.
	 */
	private InterviewContext context;
	/**
	 * Code of the running OS's letter; platformCheck looks for it among the characters of a
	 * machine attribute.
	 */
	private int osLetter;
	private List<InterviewNode> nodes;
	/**
	 * Holds mixed types. Each start tag pushes the enclosing text buffer, and if, panel, config
	 * and ask push extra state; endElement pops these in reverse and ends with the buffer.
	 */
	private Stack<Object> stack = new Stack<Object>();
	/**
	 * Index in nodes of the innermost open test node; new nodes take it as their condition, and 0
	 * means top level.
	 */
	private int conditionNumber;
	/**
	 * Text of the element now open; it is replaced at each start tag and restored at each end tag,
	 * so a child's text never joins its parent's.
	 */
	private StringBuilder data = new StringBuilder();
	private String prefix;
	/**
	 * Choices of the question being read; recreated for each <question> and filled by <option> and
	 * <options>.
	 */
	private List<InterviewOption> options;
	private InterviewQuestion question;
	/**
	 * tag attribute of the innermost open <if>; an <elsif> without its own tag tests this one.
	 */
	private String tag;

	/**
	 * Directory of the file being parsed, ending in a separator, or empty; it is put before
	 * relative script and <ask> paths.
	 */
	private String dir;
	private boolean isGui;

	private SAXParserFactory factory;

	/**
	 * Validator of the innermost open panel or config, or null; the outer one waits on the stack
	 * until the close tag.
	 */
	private Validator validateScript = null;

	/**
	 * Version profiles of interview files; the caller of scan passes this list in, and each <ask>
	 * appends a profile for the file it includes.
	 */
	protected List<InterviewVersionProfile> rightNodes = new ArrayList<InterviewVersionProfile>();
	
	/**
	 * Set by extractInterviewVersion; isNodeQuestionNew compares question versions against
	 * componentVersion and oldCompVersion.
	 */
	private String sku;
	private int componentVersion;
	private boolean isConfigured;
	private int oldCompVersion;
	/**
	 * Keyed by panel nesting depth (currentIndex). Each value maps the panel's node index to
	 * whether a question has closed inside it.
	 */
	private Map<Integer, Map<Integer, Boolean>> panelLists = new HashMap<Integer, Map<Integer, Boolean>>();
	/**
	 * Depth of the innermost open panel, or -1 when none is open.
	 */
	private int currentIndex;
	/**
	 * Static, so every reader shares it and each scan call overwrites it.
	 */
	private static boolean forceReAsk = true;
	private DecimalFormat annotationNumberFormat;
		

	/**
	 * Common base for commands run from interview attributes: splits the command line, resolves a
	 * relative script against the current file's directory, picks an interpreter and keeps the
	 * minimum interpreter version.
	 */
	private abstract class InterviewScript {
		private String name;
		private List<String> args = new ArrayList<String>();
		protected Interpreter interpreter;
		
		private String minVer = "";

		/**
		 * A null or empty type uses the default interpreter. Otherwise type names an
		 * InterpreterType constant after trimming and upper-casing, so ' nativeshell ' selects
		 * NATIVESHELL. A name that is no constant makes valueOf throw IllegalArgumentException out
		 * of this constructor.
		 */
		public InterviewScript(String script, String type,
				String ver) {
			if (type == null || (type != null && type.length() == 0)) {
				this.parse(script);
			} else {
				this.parse(script, type);
			}
			if (ver != null){
				minVer = ver;
			}
		}
		
		/**
		 * A null command leaves interpreter null; a later run then fails inside its try block and
		 * reports a failed command.
		 */
		private void parse(String command) {
			if (command != null) {
				splitCommand(command);
				// Default to use the interpreter for the OS
				interpreter = NewInterpreter.create(name);
			}
		}

		/**
		 * If the requested interpreter is not implemented, this falls back to the native shell; if
		 * that fails too, interpreter stays null.
		 */
		private void parse(String command, String type) {
			if (command != null) {
				splitCommand(command);
				try {
					interpreter = NewInterpreter.create(InterpreterType.valueOf(type.trim().toUpperCase()), name);	
				} catch (UnimplementedInterpreterException e) {
					try {
						interpreter = NewInterpreter.create(InterpreterType.NATIVESHELL, name);
					} catch (UnimplementedInterpreterException e1) {
						// This should not happen since we are specifying an interpreter
					}
				}
			}
		}

		/**
		 * Splits on single spaces with no quoting: 'check.sh -v  x' gives name check.sh and args
		 * [-v, '', x], because two spaces yield an empty argument. args is a view over the split
		 * array.
		 */
		private void splitCommand(String command) {
			String[] cmd = command.split(" ");
			this.name = cmd[0];
			this.args = Arrays.asList(cmd).subList(1, cmd.length);
			
			// dir is the reader's current directory when the script is built, so a relative script
			// is found next to the interview file: dir 'conf/' and 'check.sh' give the absolute
			// path of conf/check.sh. With dir '' the name resolves against the working directory.
			if (dir != null){
				if (!new File(name).isAbsolute()){
					name = new File(dir + name).getAbsolutePath();
				}
			}
		}
		
		/**
		 * Throws when the interpreter's checkVersion returns true for minVer; minVer is '' when no
		 * interpreterVersion attribute was given. Each run method calls this first, inside its try
		 * block.
		 */
		public void available() throws InterpreterException {
			if (this.interpreter.checkVersion(this.minVer)){
				throw new InterpreterException("Available interpreter does not meet minimum version requirement: "+this.minVer);
			}
		}

		protected String getName() {
			return name;
		}

		protected List<String> getArgs() {
			return args ;
		}
		
		protected Interpreter getInterpreter() {
			return this.interpreter;
		}
		
		protected String getMinVer() {
			return this.minVer;
		}
		
		/**
		 * Renders the full command line for failure messages.
		 */
		@Override
		public final String toString() {
			if (this.interpreter == null){
				return "<null>";
			}
			else {
				return TextUtil.join(" ",this.interpreter.getBaseCommand())+" "+this.name+" "+TextUtil.join(" ",this.args);
			}
		}
	}
	
	/**
	 * Runs the validateScript of a panel or config; an InterviewValidation node added at the close
	 * tag holds it.
	 */
	public class Validator extends InterviewScript {

		public Validator(String script,String type,String ver) {
			super(script, type, ver);
		}

		/**
		 * The command line is the interpreter's base command, the script, the answers file path,
		 * the prefix when not null, then the script's own arguments. Returns false on a nonzero
		 * exit code or on any exception, including a failed version check; the message goes to
		 * stderr and into scriptOutput. With scriptOutput null, the output goes to a local list
		 * and is dropped.
		 */
		public boolean run(String prefix, Answers answers,
				Map<String, String> env, List<String> scriptOutput) {
			if (scriptOutput == null) {
				scriptOutput = new ArrayList<String>();
			}
			try {
				// Check if the available interpreter meet the version
				this.available();

				List<String> items = new ArrayList<String>();
				items.addAll(interpreter.getBaseCommand());
				items.add(this.getName());
				items.add(answers.getAnswerFile());
				if (prefix != null) {
					items.add(prefix);
				}
				items.addAll(this.getArgs());
				if (interpreter.runCommand(items, env, null, scriptOutput,
						Util.convertISeries(true)) != 0) {
					return false;
				}
			} catch (Exception e) {
				System.err.println("Command \"" + this.toString() + "\" failed: "
						+ e.getMessage());
				scriptOutput.add(e.getMessage());
				return false;
			}
			return true;
		}
	}
	

	
	// Reads the content of a drop-down box from a script

	public class ListContentProvider extends InterviewScript {
		
		static final String DEFAULT_SEPARATOR = ":";

		public ListContentProvider(String script,String type,String ver) {
			super(script, type, ver);
		}
	
		/**
		 * Runs the script with the process environment and turns each output line into a pair. A
		 * failed run is printed to stdout and parsing still goes over whatever output was
		 * collected; with none, the map is empty. The separator defaults to ':' and is a regular
		 * expression for String.split.
		 */
		public Map<String,String> run(String separator, List<String> scriptOutput) {
			Map<String,String> content = new LinkedHashMap<String,String>();
			List<String> items;
			if (scriptOutput == null) {
				scriptOutput = new ArrayList<String>();
			}
			if (separator == null) {
				separator = DEFAULT_SEPARATOR;
			}
			try {
				// Check if the available interpreter meet the version
				this.available();
				items = new ArrayList<String>();
				items.addAll(interpreter.getBaseCommand());
				items.add(this.getName());
				items.addAll(this.getArgs());
				interpreter.runCommand(items, Util.getEnv(), null,
						scriptOutput, Util.convertISeries(true));
			} catch (Exception e) {
				System.out.println("Command \"" + this.toString() + "\" failed: " + e.getMessage());
			}
		
			// Splits only at the first separator: 'us:United States' gives key 'us' and value
			// 'United States', and a line without a separator is both key and value. LinkedHashMap
			// keeps the script's order; a repeated key keeps its first position and takes the
			// later value.
			for (String row : scriptOutput) {
				String[] fields = row.trim().split(separator,2);
				if (fields.length == 2)
			 		content.put(fields[0].trim(), fields[1].trim());
				else
					content.put(row.trim(), row.trim());
			}
			
			return content;
		}
	}
	
	public class ValueProvider extends InterviewScript {

		public ValueProvider(String script,String type,String ver) {
			super(script,type,ver);
		}
	
		/**
		 * Joins the trimmed output lines with single spaces, so lines '  a ' and 'b' give 'a b'. A
		 * failed run is printed to stdout and yields whatever output was collected, possibly ''.
		 */
		public String run(List<String> scriptOutput) {
			List<String> items;
			if (scriptOutput == null) {
				scriptOutput = new ArrayList<String>();
			}
			try {
				// Check if the available interpreter meet the version
				this.available();
				items = new ArrayList<String>();
				items.addAll(interpreter.getBaseCommand());
				items.add(this.getName());
				items.addAll(this.getArgs());
				interpreter.runCommand(items, Util.getEnv(), null,
						scriptOutput, Util.convertISeries(true));
			} catch (Exception e) {
				System.out.println("Command \"" + this.toString() + "\" failed: " + e.getMessage());
			}
		
			StringBuilder b = new StringBuilder();
			for (String row : scriptOutput) {
				b.append(row.trim())
				 .append(" ");
			}
			return b.toString().trim();
		}
	}

	/**
	 * Node for <check>: act does nothing, and because mustValidate is true, validate checks it.
	 */
	static class InterviewCheck extends InterviewNode {

		private String prefix;
		private InterviewType type;
		private String value;

		InterviewCheck(int conditionNumber, String theValue, InterviewType theType, String thePrefix) {
			super(conditionNumber);
			value = theValue;
			type = theType;
			prefix = thePrefix;

		}

		@Override
		public void act(InterviewContext context) {
		}

		@Override
		public void print(PrintStream out) {
			out.print("Check ");
			out.print("check " + condition);
			out.print(", value=" + value);
			out.print(", type=" + type);
			out.println(", prefix=" + prefix);
		}
		
		@Override
		public boolean mustValidate() {
			return true;
		}

		/**
		 * Passes when type.validate returns non-null for the value after context evaluation under
		 * prefix; otherwise it appends the type and ' expected' to message and fails.
		 */
		@Override
		public boolean validate(InterviewContext context, StringBuffer message) {
			// Evaluate the expected value in current context
			String val = context.evaluate(value, type, prefix);
			if (type.validate(val,false)!=null)
				return true;
			message.append(type + " expected\n");
			return false;
		}
	}

	/**
	 * Node for <set>: assigns an answer either from a fixed value or, with no value, from the
	 * existing answer with a default.
	 */
	static class InterviewSet extends InterviewNode{

		public enum ValueType {
			NO_VALUE, SET_VALUE, SKIP_DEFAULT
		}

		private String defaultValue;
		private String prefix;
		private String tag;
		private InterviewType type;
		private String value;
		private ValueType valueType;

		InterviewSet(int conditionNumber, String theTag, String theDefaultValue, String theValue, InterviewType theType,
				String thePrefix) {
			super(conditionNumber);
			tag = theTag;
			// A null or empty value both mean NO_VALUE, so value='' acts as if the attribute were
			// absent.
			valueType = theValue == null || theValue.equals("") ? ValueType.NO_VALUE : ValueType.SET_VALUE;
			value = valueType == ValueType.NO_VALUE ? "" : theValue;
			defaultValue = theDefaultValue;
			type = theType;
			prefix = thePrefix;
		}

		/**
		 * SET_VALUE writes the evaluated value on every call. NO_VALUE evaluates the default,
		 * reads the current answer with that default and writes it back. Once the answer differs
		 * from the default (default '/opt/app', answer '/srv/app'), the node becomes SKIP_DEFAULT,
		 * and every later act returns at once and leaves the answer alone.
		 */
		@Override
		public void act(InterviewContext context) {
			String val = null;
			switch (valueType) {
			case SKIP_DEFAULT:
				return;
			case SET_VALUE:
				val = context.evaluate(value, type, prefix);
				break;
			case NO_VALUE:
				String dflt = context.evaluate(defaultValue, type, prefix);
				val = context.getAnswer(tag, prefix, dflt);
				if (!val.equals(dflt))
					valueType = ValueType.SKIP_DEFAULT;
				break;
			}
			if (val != null)
				context.putAnswer(tag, val, prefix, false, type);
		}

		@Override
		public void print(PrintStream out) {
			out.print("Set ");
			out.print("check " + condition);
			out.print(", tag=" + tag);
			out.print(", default=" + defaultValue);
			out.print(", value=" + value);
			out.print(", type=" + type);
			out.println(", prefix=" + prefix);
		}
	}

	/**
	 * Node for <if>, <elsif> and <else>; FALSE replaces IF or ELSEIF when the osgroup, machine or
	 * isCommand test failed while parsing.
	 */
	static class InterviewTest extends InterviewNode{

		public enum TestType {
			IF, ELSEIF, ELSE, FALSE
		}

		String matches;
		String prefix;
		String tag;
		private TestType type;
		String value;

		InterviewTest(int conditionNumber, TestType theType, String theTag, String theMatches, String theValue,
				String thePrefix) {
			super(conditionNumber);
			tag = theTag;
			matches = theMatches;
			value = theValue;
			type = theType;
			prefix = thePrefix;
		}

		@Override
		public InterviewContext.Condition checkValid(InterviewContext.Condition[] conditions, InterviewContext context) {
			if (conditions[condition] == InterviewContext.Condition.INVALID)
				return InterviewContext.Condition.INVALID;
			switch (type) {
			case IF:
				if (conditions[condition] != InterviewContext.Condition.VALID)
					return InterviewContext.Condition.INVALID;
				break;
			case ELSEIF:
				if (conditions[condition] != InterviewContext.Condition.NEGATABLE)
					return InterviewContext.Condition.INVALID;
				break;
			case ELSE:
				if (conditions[condition] != InterviewContext.Condition.NEGATABLE)
					return InterviewContext.Condition.INVALID;
				return InterviewContext.Condition.VALID;
			case FALSE:
				if (conditions[condition] == InterviewContext.Condition.INVALID)
					return InterviewContext.Condition.INVALID;
				return InterviewContext.Condition.NEGATABLE;
			}
			// With a tag, the answer must equal the evaluated value when one is given and must
			// match the matches regular expression when one is given; a mismatch in either gives
			// NEGATABLE. Example: tag MODE with value 'full' is VALID for answer 'full' and
			// NEGATABLE for 'lite'. Without a tag, an IF or ELSEIF is VALID.
			if (tag != null) {
				String tagValue = context.getAnswer(tag, prefix, null);
				String evalValue = context.evaluate(value, new InterviewType(), prefix);
				if (evalValue != null) {
					if (!evalValue.equals(tagValue))
						return InterviewContext.Condition.NEGATABLE;
				}
				if (matches != null)
					if (!tagValue.matches(matches))
						return InterviewContext.Condition.NEGATABLE;
			}
			return InterviewContext.Condition.VALID;
		}

		@Override
		public void print(PrintStream out) {
			out.print("Test ");
			out.print("check " + condition + " ");
			out.print(type.toString());
			out.print(", tag=" + tag);
			out.print(", matches=" + matches);
			out.print(", value=" + value);
			out.println(", prefix=" + prefix);
		}
	}

	/**
	 * Delegates to the overload without firstFile and passes every file.
	 */
	public static InterviewNode[] scan(String[] files, int firstFile, String prefix, InterviewContext context,
			boolean isGui, List<InterviewVersionProfile> rightNodes, boolean forceAsk) throws FactoryConfigurationError, ParserConfigurationException,
			SAXException, IOException {
			return scan(files,prefix,context,isGui,rightNodes,forceAsk);
	}
	
	

	/**
	 * Files are parsed in order into one reader, so the nodes of all files form one list and
	 * annotation numbers run on across files. External general and parameter entities are off on
	 * the factory, which <ask> also uses for nested parsers. The system property
	 * dump-interview-structure prints each node with its index, the same index that condition
	 * numbers refer to.
	 */
	public static InterviewNode[] scan(String[] files, String prefix, InterviewContext context, boolean isGui,
			List<InterviewVersionProfile> rightNodes, boolean forceAsk) throws FactoryConfigurationError, ParserConfigurationException,
			SAXException, IOException {
		
		forceReAsk = forceAsk;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		InterviewReader reader = new InterviewReader(prefix, context, factory, isGui,rightNodes);
		for (String file : files) {
			// Both calls must come before parse: the first sets the version data behind each
			// question's active flag, the second the directory for relative paths.
			reader.extractInterviewVersion(file);
			reader.setDir(file);
			parser.parse(new File(file), reader);
		}
		InterviewNode nodes[] = reader.getNodes();
		if (System.getProperty("dump-interview-structure") != null) {
			System.out.println("Interview Nodes:");
			int i = 0;
			for (InterviewNode n : nodes) {
				System.out.printf("[%4d] ", i++);
				n.print(System.out);
			}
		}
		return nodes;
	}

	/**
	 * currentIndex starts at -1, so the first panel opened gets depth 0.
	 */
	private InterviewReader(String thePrefix, InterviewContext theContext, SAXParserFactory theFactory, boolean gui, List<InterviewVersionProfile> rightNodes) {
		annotationNumber= 0;
		currentIndex = -1;
		annotationNumberFormat =  new DecimalFormat("000");;
		osLetter = OsUtil.getOsLetter();
		
		context = theContext;
		prefix = thePrefix;
		factory = theFactory;
		isGui = gui;
		dir = null;
		nodes = new ArrayList<InterviewNode>();
		this.rightNodes = rightNodes;
		
	}

	/**
	 * SAX may deliver one text in several chunks. Each chunk is trimmed and the chunks are joined
	 * with one space, so 'Enter the ' and ' path' give 'Enter the path'; whitespace inside a chunk
	 * is kept.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (data.length() > 0 && data.charAt(data.length() - 1) != ' ')
			data.append(' ');
		data.append(new String(ch, start, length).trim());
	}

	/**
	 * Throws for any attribute whose name is not in expected; an empty expected array rejects
	 * every attribute. Names compare case-sensitively.
	 */
	private void check(String theTag, String[] expected, Attributes attributes) throws SAXException {
		for (int i = 0; i < attributes.getLength(); ++i) {
			String name = attributes.getQName(i);
			for (int j = 0; name != null && j < expected.length; ++j) {
				if (expected[j].equals(name))
					name = null;
			}
			if (name != null)
				throw new SAXException("Unknown attribute '" + name + "' for tag '" + theTag + "'");
		}

	}

	/**
	 * Must undo what startElement pushed for the same tag, in reverse order; the final pop, which
	 * restores the parent's text buffer, runs for every tag, even one with nothing else to undo.
	 */
	@Override
	public void endElement(String theUri, String theLocalName, String qName) throws SAXException {

		// Strips only leading whitespace, since characters already trims chunk ends.
		while (data.length() > 0 && Character.isWhitespace(data.charAt(0)))
			data.delete(0, 1);
		if (qName.equalsIgnoreCase(TAG_IF)) {
			// Pops tag before conditionNumber, mirroring the push order, so elements after </if>
			// take the condition that held before it.
			tag = (String) stack.pop();
			conditionNumber = (Integer) stack.pop();
		} else if (qName.equalsIgnoreCase(TAG_QUESTION)) {
			// The text excludes that of nested elements such as <help>, which collected into their
			// own buffers.
			question.setQuestion(data.toString());
			if(!options.isEmpty())
			question.setOptions(options);	
			question.setActive(isNodeQuestionNew());
			nodes.add(question);
			question = null;
			// mark the enclosing panel as containing a question
			Map<Integer,Boolean> indexPos = panelLists.get(currentIndex);
			if (indexPos != null) {
				// The map holds the one entry for the innermost panel's node index, now set to
				// true; outer panels are not marked.
				for(int i : indexPos.keySet()){
					indexPos.put(i,true);
				}
				panelLists.put(currentIndex, indexPos);
			}
					
			
		} else if (qName.equalsIgnoreCase(TAG_ANNOTATION)) {
			annotation.setAnnotation(data.toString());
			nodes.add(annotation);
			annotation = null;
		} else if (qName.equalsIgnoreCase(TAG_CONFIG) || qName.equalsIgnoreCase(TAG_PANEL)) {
			// A </config> leaves the panel depth alone; a </panel> drops its depth entry.
			if (qName.equalsIgnoreCase(TAG_PANEL) && !panelLists.isEmpty()){
				panelLists.remove(currentIndex);
				currentIndex--;
			}
					
			// The validator node comes after all nodes of the panel or config. It takes the
			// condition in effect at the close tag, which equals the one at its start tag because
			// any inner <if> has closed.
			if (validateScript != null)
				nodes.add(new InterviewValidation(conditionNumber, validateScript, prefix));
			// Restores the validator of the enclosing panel or config, saved at the start tag.
			validateScript = (Validator) stack.pop();
		} else if (qName.equalsIgnoreCase(TAG_ASK))
			stack.pop();
		else if (qName.equalsIgnoreCase(TAG_HELP)) {
			// Help outside a question is read and dropped.
			if (question != null){
				question.setHelp(data.toString());
			}
		}
		// For <ask>, the earlier pop drops the prefix pushed at its start tag, which that tag's
		// finally block already restored. Then every tag gets back the parent's text buffer.
		data = (StringBuilder) stack.pop();
	}

	/**
	 * Turns a missing attribute into '', so the equalsIgnoreCase tests on the result never see
	 * null.
	 */
	private String getAttribute(Attributes a, String name) {
		String v = a.getValue(name);
		if (v == null)
			return "";
		return v;
	}

	private InterviewNode[] getNodes() {
		InterviewNode[] myNodes = new InterviewNode[nodes.size()];
		nodes.toArray(myNodes);
		return myNodes;
	}

	/**
	 * A path with a parent, such as conf/main.xml, gives that parent plus the separator; a bare
	 * name gives '', so dir plus a name stays relative.
	 */
	private void setDir(String filePath) {
		File f = new File(filePath);
		dir = f.getParent();
		if (dir == null){
			dir = "";
		}
		else if (!dir.equals("")) {
			dir = dir + File.separator;
		}
	}

	/**
	 * Takes sku, configured flag and versions from the profile whose file equals filePath exactly,
	 * and the last match wins. With no match, the previous file's values stay. Files included by
	 * <ask> never pass through here, so their questions use the values of the file that included
	 * them.
	 */
	private void extractInterviewVersion(String filePath) {
		if (rightNodes != null && !rightNodes.isEmpty()){
			for(InterviewVersionProfile f:rightNodes){
				if (f.getInterviewFile().equals(filePath)){
					this.sku = f.getSku();
					this.isConfigured = f.isConfigured();
					this.componentVersion = f.getInterviewVersion();
					this.oldCompVersion = f.getOldVersion();
				}
			}
		}
	}

	/**
	 * Every branch runs after the text buffer is pushed, so even the early returns keep the stack
	 * matched with endElement.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		stack.push(data);
		data = new StringBuilder();
		if (qName.equalsIgnoreCase(TAG_IF)) {
			// Saved so that </if> can restore the outer condition and tag.
			stack.push(conditionNumber);
			stack.push(tag);
			tag = attributes.getValue("tag");
			String value = attributes.getValue("value");
			String matches = attributes.getValue("matches");			
			InterviewTest.TestType type = InterviewTest.TestType.IF;
			// A failed osgroup, machine or isCommand test makes the branch FALSE while parsing
			// rather than dropping it, so a following elsif or else still works.
			if (!platformCheck(attributes) || !commandCheck(attributes))
				type = InterviewTest.TestType.FALSE;
			// condition 0 is the top level's: keep it off a first <if>
			if (nodes.isEmpty())
				nodes.add(new InterviewNode(0));
			nodes.add(new InterviewTest(conditionNumber, type, tag, matches, value, prefix));
			// Nodes up to the matching </if> take this test as their condition.
			conditionNumber = nodes.size() - 1;
		} else if (qName.equalsIgnoreCase(TAG_ELSEIF)) {
			// elsif and else sit inside the <if> element and chain off the test added last, whose
			// index is in conditionNumber; </if> later restores the condition from before the if.
			String names[] = { "tag", "value", "machine", "osgroup",  "matches", TAG_COMMAND };
			check(TAG_ELSEIF, names, attributes);
			String myTag = attributes.getValue("tag");
			if (myTag == null)
				myTag = tag;
			String value = attributes.getValue("value");
			String matches = attributes.getValue("matches");
			InterviewTest.TestType type = InterviewTest.TestType.ELSEIF;
			if (!platformCheck(attributes) || !commandCheck(attributes))
				type = InterviewTest.TestType.FALSE;
			nodes.add(new InterviewTest(conditionNumber, type, myTag, matches, value, prefix));
			conditionNumber = nodes.size() - 1;
		} else if (qName.equalsIgnoreCase(TAG_ELSE)) {
			String names[] = {};
			check(TAG_ELSE, names, attributes);
			// else takes no attributes and no tag; checkValid makes it VALID whenever the previous
			// test is NEGATABLE.
			nodes.add(new InterviewTest(conditionNumber, InterviewTest.TestType.ELSE, null, null, null, prefix));
			conditionNumber = nodes.size() - 1;
		} else if (qName.equalsIgnoreCase(TAG_QUESTION)) {
			String names[] = { "tag", "type", "default", "optional", "allowBlank", "version", "expandable", "save", "encrypt", "mask" };
			check(TAG_QUESTION, names, attributes);
			String myTag = attributes.getValue("tag");
			String type = getAttribute(attributes, "type");
			String defaultValue = attributes.getValue("default");
			boolean optional = getAttribute(attributes, "optional").equalsIgnoreCase("yes");
			String version = getAttribute(attributes,"version");
			options = new ArrayList<InterviewOption>();
			// Outside the GUI, a boolean question gets fixed Yes and No choices stored as TRUE and
			// FALSE.
			if (type.equalsIgnoreCase(TYPE_BOOLEAN) && !isGui) {
				options.add(new InterviewOption(0, "TRUE", "Yes"));
				options.add(new InterviewOption(0, "FALSE", "No"));
			}
			InterviewType itype = new InterviewType(type);
			// A password may not be saved unencrypted, and option or boolean questions may not be
			// masked; either case ends the parse with a SAXException.
			if (itype.isPasswordType() && getAttribute(attributes, "encrypt").equalsIgnoreCase("no")
					&& getAttribute(attributes, "save").equalsIgnoreCase("yes")) {
				throw new SAXException(
						"Option not allowed, type='password' can not be encrypt='no' and save='yes'");
			}
			if ((itype.isOptionType() || itype.isBooleanType()) && getAttribute(attributes, "mask").equalsIgnoreCase("yes")) {
                throw new SAXException(
                                        "Option not allowed, type='option' can not be mask='yes'");
			}
			// Encrypt when encrypt='yes', or when it is absent for a password; save unless
			// save='no'; allow blank answers only with allowBlank='yes'; expand unless
			// expandable='no'; mask passwords unless mask='no', and any type with mask='yes'.
			itype.setEncryptable(getAttribute(attributes, "encrypt").equalsIgnoreCase("yes")
					|| (getAttribute(attributes, "encrypt").equals("") && itype.isPasswordType()));
			itype.setSavable(!getAttribute(attributes, "save").equalsIgnoreCase("no"));
			itype.setAllowBlank(getAttribute(attributes, "allowBlank").equalsIgnoreCase("yes"));
			itype.setExpandable(!getAttribute(attributes, "expandable").equalsIgnoreCase("no"));
			itype.setMaskable((itype.isPasswordType() && !getAttribute(attributes, "mask").equalsIgnoreCase("no")) ||
					getAttribute(attributes, "mask").equalsIgnoreCase("yes"));
			// The question text starts empty and is filled in at </question>, and only then does
			// the node join the list.
			question = new InterviewQuestion(conditionNumber, myTag, "", defaultValue, itype, prefix, optional,version);
		} else if (qName.equalsIgnoreCase(TAG_ANNOTATION)) {
			// Annotations get generated tags, e.g. annotation_007 for the eighth one.
			String myTag = DEFAULT_ANNOTATION_TAG + "_" + annotationNumberFormat.format(annotationNumber++);
			annotation = new InterviewAnnotation(conditionNumber, myTag, "", prefix);
		} else if (qName.equalsIgnoreCase(TAG_OPTION)) {
			String names[] = { "value", "display" };
			check(TAG_OPTION, names, attributes);
			String optValue = attributes.getValue("value");
			String optDisplay = attributes.getValue("display");
         	// The display text defaults to the value.
         	if (optDisplay == null)
				optDisplay = optValue;
			options.add(new InterviewOption(conditionNumber, optValue, optDisplay));
		}
		// Read the content of the drop-down box from a script
		else if (qName.equalsIgnoreCase(TAG_OPTIONS)) {
			// The content script runs now, while the file is parsed, not when the question is
			// shown. Each pair's left part becomes the display text and its right part the stored
			// value. Without contentScript nothing is added, and these options follow any earlier
			// <option> entries in the same list.
			String script, contentProviderInterpreter, contentProviderInterpreterVersion;
			String names[] = { "contentScript" , "interpreter" , "interpreterVersion" , "separator" };
			check(TAG_OPTIONS, names, attributes);

			if ((script = attributes.getValue("contentScript")) == null)
				return;
			if (script.length() == 0)
				return;
			
			contentProviderInterpreter = attributes.getValue("interpreter");
			contentProviderInterpreterVersion =  attributes.getValue("interpreterVersion");
			
			ListContentProvider contentScript = new ListContentProvider(script, contentProviderInterpreter, 
					contentProviderInterpreterVersion);
			
			String separator = attributes.getValue("separator");
			Map<String,String> content = contentScript.run(separator,null);
			
			for (Map.Entry<String,String> e :  content.entrySet()) {
				options.add(new InterviewOption(conditionNumber, e.getValue(), e.getKey()));
			}	
						
		} else if (qName.equalsIgnoreCase(TAG_SET)) {
			String names[] = { "tag", "type", "value", "default", "valueScript", "interpreter", "interpreterVersion", "expandable", "save", "encrypt" };
			check(TAG_SET, names, attributes);
			String myTag = attributes.getValue("tag");
			String type = getAttribute(attributes, "type");
			String newValue = getAttribute(attributes, "value");
			String defaultValue = attributes.getValue("default");
			
			// A valueScript also runs while parsing, and its output replaces both value and
			// default; empty output makes the node NO_VALUE with default ''.
			String script =attributes.getValue("valueScript");
			if (script != null && script.length() != 0) {
				String valueProviderInterpreter = attributes.getValue("interpreter");
				String valueProviderInterpreterVersion =  attributes.getValue("interpreterVersion");
				ValueProvider valueScript = new ValueProvider(script, valueProviderInterpreter, 
						valueProviderInterpreterVersion);
				String v = valueScript.run(null);
				newValue = v;
				defaultValue = v;
			}
			
			InterviewType itype = new InterviewType(type);
			if (itype.isPasswordType() && getAttribute(attributes, "encrypt").equalsIgnoreCase("no")
					&& getAttribute(attributes, "save").equalsIgnoreCase("yes")) {
				throw new SAXException(
						"Option not allowed, type='password' can not be encrypt='no' and save='yes'");
			}

			itype.setEncryptable(getAttribute(attributes, "encrypt").equalsIgnoreCase("yes")
					|| (getAttribute(attributes, "encrypt").equals("") && itype.isPasswordType()));
			itype.setSavable(!getAttribute(attributes, "save").equalsIgnoreCase("no"));
			itype.setExpandable(!getAttribute(attributes, "expandable").equalsIgnoreCase("no"));
			nodes.add(new InterviewSet(conditionNumber, myTag, defaultValue, newValue, itype, prefix));
		} else if (qName.equalsIgnoreCase(TAG_CHECK)) {
			String names[] = { "type", "value" };
			check(TAG_CHECK, names, attributes);
			String type = getAttribute(attributes, "type");
			String value = getAttribute(attributes, "value");

			// A missing type or value attribute is passed as ''.
			nodes.add(new InterviewCheck(conditionNumber, value, new InterviewType(type), prefix));
		} else if (qName.equalsIgnoreCase(TAG_PANEL)) {
			// The outer validator is saved first; </panel> restores it.
			stack.push(validateScript);
			String names[] = { "title" , "subtitle" , "validateScript" , "interpreter" , "interpreterVersion" };
			check(TAG_PANEL, names, attributes);

			String script =attributes.getValue("validateScript");
			validateScript = null;
			if (script != null && script.length() > 0) {
				String validateInterpreter = attributes.getValue("interpreter");
				String validateInterpreterVersion =  attributes.getValue("interpreterVersion");
				validateScript = new Validator(script, validateInterpreter, validateInterpreterVersion);
			}
			
            String title=attributes.getValue("title");
            String subTitle = attributes.getValue("subtitle");
            InterviewPanel panel = new InterviewPanel(conditionNumber, title, subTitle);
            nodes.add(panel);
            // Records the panel by its node index under the new depth; endElement marks it once a
            // question closes inside it.
            Map<Integer,Boolean> indexPos = new HashMap<Integer,Boolean>();
            indexPos.put(nodes.indexOf(panel), false);
            currentIndex++;
            panelLists.put(currentIndex, indexPos);
		} else if (qName.equalsIgnoreCase(TAG_ASK)) {
			// Pushed only to match the pop at </ask>; the prefix itself is restored in the finally
			// block below.
			stack.push(prefix);
			String names[] = { "file", "prefix", "version" };
			check(TAG_ASK, names, attributes);
			// The file name is evaluated through the context, then made relative to this file's
			// directory unless its second character is ':' or it starts with '/' or '\'. Example:
			// dir 'conf/' and 'db.xml' give 'conf/db.xml'.
			String file = context.evaluate(attributes.getValue("file"), new InterviewType("file"), null);
			if (file.charAt(1) != ':' && file.charAt(0) != '/' &&file.charAt(0) != '\\') {
			    file = dir + file;
			}

			String savedDir = dir;
			String askVersion = getAttribute(attributes, "version");
	        String version = (askVersion!=null && !askVersion.equals(""))?askVersion:"0";
			// A missing or empty version records 0, and a non-numeric one makes parseInt throw.
			// The included file's profile reuses this file's sku, configured flag and old version.
			rightNodes.add(new InterviewVersionProfile(this.sku, file,this.isConfigured, Integer.parseInt(version), this.oldCompVersion));
			setDir(file);
			String newPrefix = attributes.getValue("prefix");
			String oldPrefix = null;
			if (newPrefix != null && newPrefix.length() > 0) {
				oldPrefix = prefix;
				prefix = newPrefix;
			}
			// The included file is parsed with this same handler, so its nodes join the same list
			// under the current condition, panel and validator, and its own <ask> tags recurse
			// further. Any failure is wrapped in a SAXException, and the directory and prefix are
			// restored either way.
			try {
				SAXParser parser = factory.newSAXParser();
				parser.parse(file, this);
			} catch (Exception e) {
				throw new SAXException(e);
			} finally {
				dir = savedDir;
				if (newPrefix != null && newPrefix.length() > 0)
					prefix = oldPrefix;
			}
		} else if (qName.equalsIgnoreCase(TAG_CONFIG)) {
			// Works like <panel> for its validator, but adds no node and no panel depth.
			stack.push(validateScript);
			String names[] = { "validateScript","name", "interpreter", "interpreterVersion" };
			check(TAG_CONFIG, names, attributes);
			
			String script = attributes.getValue("validateScript");
			validateScript = null;
			if (script != null && script.length() > 0) {
				String validateInterpreter = attributes.getValue("interpreter");
				String validateInterpreterVersion =  attributes.getValue("interpreterVersion");
				validateScript = new Validator(script, validateInterpreter, validateInterpreterVersion);
			}
		} else if (qName.equalsIgnoreCase(TAG_HELP)) {
			String names[] = {};
			check(TAG_HELP, names, attributes);
		}
	}

	/**
	 * osgroup, when present, must be windows, unix or iseries in any case and must match the
	 * running OS; any other value fails. machine, when present, must contain the OS letter among
	 * its characters.
	 */
	private boolean platformCheck(Attributes attributes) {
        String osgroup = attributes.getValue("osgroup");
        if (osgroup != null){
            if ((osgroup.equalsIgnoreCase("windows") && OsUtil.isWin()) || 
            		(osgroup.equalsIgnoreCase("unix") && OsUtil.isUnix()) ||
        		   (osgroup.equalsIgnoreCase("iseries") && OsUtil.isISeries()))
                    {
            }
            else {
                return false;
            }
        }
        String machine = attributes.getValue("machine");
        if (machine == null || machine.indexOf(osLetter) >= 0) {
                return true;
        }
 
        return false;
    }

	/**
	 * isCommand names a command the context must find on the path; without the attribute the check
	 * passes.
	 */
	private boolean commandCheck(Attributes attributes) {
		String isCmd = attributes.getValue(TAG_COMMAND);
		if (isCmd == null)
			return true;
		return context.onPath(isCmd);
	}	

	/**
	 * For a configured component with a positive version, a question is active when its version is
	 * the current one, or is above the old version and at most the current one; with old 2 and
	 * current 4, versions 3 and 4 are active. In every other case it is active when re-asking is
	 * forced or its answer is not saved.
	 */
	private boolean isNodeQuestionNew() {
			
		if (this.isConfigured && this.componentVersion > 0){
			int v = question.getVersion();
			if (v == this.componentVersion || (v > this.oldCompVersion 
					&& v <= this.componentVersion)){
				return true; 
			}
		}
		
		return (forceReAsk || !question.getType().isSavable());
	}

}
