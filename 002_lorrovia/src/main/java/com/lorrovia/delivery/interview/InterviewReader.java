/*
 * Parses interview XML files with SAX and flattens them into one ordered list of InterviewNode
 * objects: tests, sets, checks, questions, annotations, panels and validations. Every node stores
 * the list index of the test that governs it, so nesting in the XML becomes an index chain. A
 * single Stack keeps the state that startElement saves and endElement restores: the parent text
 * buffer for every element, the condition and tag for if, the validation script for panel and
 * config, and the prefix for ask. An ask element parses another file with this same handler, so
 * the nodes of included files land in the same list at that point.
 */
package com.lorrovia.delivery.interview;

import com.lorrovia.delivery.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InterviewReader extends DefaultHandler {

	public static final String REVISION_ID = "$Id: InterviewReader.java,v 1.7.2.1 2006/10/02 18:07:30 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

	private InterviewAnnotation annotation;
	/**
	 * Counts annotations across every file this reader parses, so generated annotation tags stay
	 * distinct across included files.
	 */
	private int annotationNumber = 0;
	private DecimalFormat annotationNumberFormat = new DecimalFormat("000");
	/**
	 * List index of the test node that nodes created now depend on; the outermost value is 0.
	 */
	private int conditionNumber;
	/**
	 * Text collected for the element being parsed; each element starts a fresh buffer, and the
	 * parent's buffer waits on the stack.
	 */
	private StringBuffer data = new StringBuffer();
	private String dir;
	private InterviewContext context;
	private SAXParserFactory factory = null;
	private boolean isGui;
	/**
	 * Receives every node in document order; getNodes copies it into the array that scan returns.
	 */
	private List nodes;
	/**
	 * Options for the question being parsed, filled by option elements and handed to the question
	 * only when non-empty.
	 */
	private List options;
	/**
	 * Compared as a character against the machine attribute of if and elsif.
	 */
	private int osLetter;
	private String prefix;
	private InterviewQuestion question;
	private Stack stack = new Stack();
	/**
	 * Tag of the innermost if, used as the default tag of an elsif that names none.
	 */
	private String tag;
	/**
	 * Script of the innermost open panel or config, turned into a validation node when that
	 * element closes.
	 */
	private String validateScript = null;

	static class InterviewCheck extends InterviewNode {

		public static final String REVISION_ID = "$Id: InterviewReader.java,v 1.7.2.1 2006/10/02 18:07:30 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		private String prefix;
		private InterviewType type;
		private String value;

		InterviewCheck(int condition, String value, InterviewType type, String prefix) {
			super(condition);
			this.value = value;
			this.type = type;
			this.prefix = prefix;
		}

		public void act(InterviewContext context) {
		}

		public void print() {
			System.out.print("Check ");
			System.out.print("check " + condition);
			System.out.print(", value=" + value);
			System.out.print(", type=" + type);
			System.out.println(", prefix=" + prefix);
		}

		/**
		 * Evaluates the value expression for this type and prefix, and fails only when the type's
		 * validate returns null for the result.
		 */
		public boolean validate(InterviewContext context) {
			String val = context.evaluate(value, type.toString(), prefix);
			if (type.validate(val, false) == null) {
				return false;
			}
			return true;
		}

	}

	static class InterviewSet extends InterviewNode {

		public static final String REVISION_ID = "$Id: InterviewReader.java,v 1.7.2.1 2006/10/02 18:07:30 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		static final int NO_VALUE = 0;
		static final int SET_VALUE = 2;
		static final int SKIP_DEFAULT = 1;

		private String defaultValue;
		private String prefix;
		private String tag;
		private String type;
		private String value;
		private int valueType;

		InterviewSet(int condition, String tag, String defaultValue, String value, String type, String prefix) {
			super(condition);
			this.tag = tag;
			this.value = value;
			this.defaultValue = defaultValue;
			this.type = type;
			this.prefix = prefix;
			// A non-empty value always wins over the default; otherwise the answer comes from the
			// context, falling back to the evaluated default.
			valueType = (value != null && !value.equals("")) ? InterviewSet.SET_VALUE : InterviewSet.NO_VALUE;
		}

		public void act(InterviewContext context) {
			// After a stored answer has replaced the default once, later calls leave the answer
			// alone.
			if (valueType == InterviewSet.SKIP_DEFAULT) {
				return;
			}
			String answer;
			if (valueType == InterviewSet.SET_VALUE) {
				answer = context.evaluate(value, type, prefix);
			} else {
				String defaultAnswer = context.evaluate(defaultValue, type, prefix);
				answer = context.getAnswer(tag, prefix, defaultAnswer);
				// Compares by identity, so the default counts as used only when getAnswer hands
				// back the very object it was given.
				if (answer != defaultAnswer) {
					valueType = InterviewSet.SKIP_DEFAULT;
				}
			}
			context.putAnswer(tag, answer, prefix, false);
		}

		public void print() {
			System.out.print("Set ");
			System.out.print("check " + condition);
			System.out.print(", tag=" + tag);
			System.out.print(", default=" + defaultValue);
			System.out.print(", value=" + value);
			System.out.print(", type=" + type);
			System.out.println(", prefix=" + prefix);
		}
	}

	static class InterviewTest extends InterviewNode {

		public static final String REVISION_ID = "$Id: InterviewReader.java,v 1.7.2.1 2006/10/02 18:07:30 devuser Exp $";
		public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

		static final byte ELSEIFTEST = 2;
		static final byte ELSETEST = 3;
		static final byte FALSETEST = 4;

		static final byte IFTEST = 1;

		String matches;

		String prefix;

		String tag;

		private byte type;

		String value;

		InterviewTest(int condition, byte type, String tag, String matches, String value, String prefix) {
			super(condition);
			this.tag = tag;
			this.matches = matches;
			this.value = value;
			this.type = type;
			this.prefix = prefix;
		}

		/**
		 * Returns 0 when this test does not apply, 1 when it holds, and 2 when it applies but
		 * fails, reading the entry of the test this one depends on. For an IF that entry must be
		 * 1, and for an ELSEIF or ELSE it must be 2. So if an if fails (2), a following elsif is
		 * evaluated, and an else after it returns 1 only if that elsif also stored 2.
		 */
		public byte checkValid(byte[] conditions, InterviewContext context) {
			// if the parent condition did not match previously
			// or the current condition has already been checked
			// then this test does not match
			if (conditions[condition] == 0) {
				return 0;
			}
			switch (type) {
			case InterviewTest.ELSEIFTEST:
				if (conditions[condition] != 2) {
					return 0;
				}
				break;
			case InterviewTest.ELSETEST:
				if (conditions[condition] != 2) {
					return 0;
				}
				return 1;
			// A machine or command mismatch found while parsing fails the test as soon as its
			// parent entry is non-zero.
			case InterviewTest.FALSETEST:
				// if there was not previous true condition
				if (conditions[condition] == 0) {
					return 0;
				}
				return 2;
			case InterviewTest.IFTEST:
				if (conditions[condition] != 1) {
					return 0;
				}
				break;
			}
			// Without a tag the test holds; with one, the answer must equal the evaluated value
			// when that is not null, and must match the regular expression when one is given.
			if (tag != null) {
				String tagValue = context.getAnswer(tag, prefix, null);
				String evalValue = context.evaluate(value, "", prefix);
				if (evalValue != null && !evalValue.equals(tagValue)) {
					return 2;
				}
				if (matches != null && (tagValue == null || !tagValue.matches(matches))) {
					return 2;
				}
			}
			return 1;
		}

		public void print() {
			System.out.print("Test ");
			System.out.print("check " + condition);
			switch (type) {
			case IFTEST:
				System.out.print(" IF ");
				break;
			case ELSEIFTEST:
				System.out.print(" ELSEIF ");
				break;
			case ELSETEST:
				System.out.print(" ELSE ");
				break;
			case FALSETEST:
				System.out.print(" FALSE ");
				break;
			}
			System.out.print(", tag=" + tag);
			System.out.print(", matches=" + matches);
			System.out.print(", value=" + value);
			System.out.println(", prefix=" + prefix);
		}

	}

	/**
	 * Parses args from index skip onward with one reader, so nodes from every file accumulate in
	 * one list; DTD validation is off and external entities are not loaded.
	 */
	public static InterviewNode[] scan(String[] args, int skip, String prefix, InterviewContext context, boolean isGui) throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException {

		// build the factory
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();

		// create the reader
		InterviewReader reader = new InterviewReader(prefix, context, factory, isGui);

		//an interview for each argument
		for (int i = skip; i < args.length; i++) {
			// Relative ask paths inside this file are resolved against its directory.
			reader.setDir(args[i]);
			parser.parse(new File(args[i]), reader);
		}

		return reader.getNodes();

	}

	/**
	 * Only scan builds readers; the OS letter is read once and reused for every machine check.
	 */
	private InterviewReader(String prefix, InterviewContext context, SAXParserFactory factory, boolean isGui) {
		osLetter = Util.getOsLetter();
		this.context = context;
		this.prefix = prefix;
		this.factory = factory;
		this.isGui = isGui;
		nodes = new ArrayList();
	}

	/**
	 * Trims each chunk and puts one space between chunks, so "Enter\n" followed by "  name"
	 * becomes "Enter name".
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (data.length() > 0 && data.charAt(data.length() - 1) != ' ') {
			data.append(' ');
		}
		data.append(new String(ch, start, length).trim());
	}

	/**
	 * Throws for the first attribute whose name is not in expected; with an empty list, as for
	 * else and help, any attribute fails.
	 */
	private void check(String tag, String[] expected, Attributes attributes) throws SAXException {

		// compare each attribute in the list to the expected list
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			for (int j = 0; name != null && j < expected.length; j++) {
				if (expected[j].equals(name)) {
					name = null;
				}
			}
			// not found, generate an error
			if (name != null) {
				throw new SAXException("Unknown attribute '" + name + "' for tag '" + tag + "'");
			}
		}

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {

		// remove leading blanks
		while (data.length() > 0 && Character.isWhitespace(data.charAt(0))) {
			data.delete(0, 1);
		}

		// pop the tag
		if (qName.equalsIgnoreCase("if")) {
			// Restores the outer tag and condition pushed in startElement, so nodes after this if
			// depend on the enclosing test again.
			tag = (String) stack.pop();
			conditionNumber = ((Integer) stack.pop()).intValue();

			// save a question
		} else if (qName.equalsIgnoreCase("question")) {
			// Child text, such as help, went into its own buffer, so the question text holds only
			// the question's direct text.
			question.setQuestion(data.toString());
			if (!options.isEmpty()) {
				question.setOptions(options);
			}
			nodes.add(question);
			question = null;

		} else if (qName.equalsIgnoreCase("annotation")) {
			annotation.setAnnotation(data.toString());
			nodes.add(annotation);
			annotation = null;

			// config files are validated after they have been read
		} else if (qName.equalsIgnoreCase("config") || qName.equalsIgnoreCase("panel")) {
			// The validation node uses the current condition and the directory of the file being
			// read, then the outer script is restored.
			if (validateScript != null) {
				nodes.add(new InterviewValidation(conditionNumber, validateScript, dir, prefix));
			}
			validateScript = (String) stack.pop();

			// remove the ask
		} else if (qName.equalsIgnoreCase("ask")) {
			// Discards the prefix pushed when the ask started; the prefix itself was already
			// restored after the nested parse.
			stack.pop();
		} else if (qName.equalsIgnoreCase("help")) {
			if (question != null) {
				question.setHelp(data.toString());
			}
		}

		// pop the old data to set it back
		data = (StringBuffer) stack.pop();
	}

	private String getAttribute(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Returns the nodes in the order they were added, which the list indexes stored in each node's
	 * condition rely on.
	 */
	private InterviewNode[] getNodes() {
		InterviewNode[] nodes = new InterviewNode[this.nodes.size()];
		this.nodes.toArray(nodes);
		return nodes;
	}

	/**
	 * Stores the parent directory with a trailing separator, or an empty string when the path has
	 * no parent: "conf/a.xml" gives "conf/", and "a.xml" gives "".
	 */
	private void setDir(String filePath) {
		File file = new File(filePath);
		dir = file.getParent();
		if (dir == null) {
			dir = "";
		} else if (!dir.equals("")) {
			dir += File.separator;
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// push a clean set of data
		stack.push(data);
		data = new StringBuffer();

		// push condition onto the stack
		if (qName.equalsIgnoreCase("if")) {
			// Saved before the fields change, in the order that endElement pops them back: tag
			// first, then the condition.
			stack.push(new Integer(conditionNumber));
			stack.push(this.tag);

			// get the attributes for the tag
			this.tag = attributes.getValue("tag");
			String value = attributes.getValue("value");
			String matches = attributes.getValue("matches");
			byte type = InterviewTest.IFTEST;

			// check the machine type
			String machine = attributes.getValue("machine");
			// A machine list that does not contain the OS letter makes the test always fail,
			// without looking at any answer.
			if (machine != null && machine.indexOf(osLetter) < 0) {
				type = InterviewTest.FALSETEST;
			}

			// check the command
			String isCommand = attributes.getValue("isCommand");
			if (isCommand != null && !Util.onPath(isCommand, context.getEnv())) {
				type = InterviewTest.FALSETEST;
			}

			// add the test
			nodes.add(new InterviewTest(conditionNumber, type, tag, matches, value, prefix));
			conditionNumber = nodes.size() - 1;

		} else if (qName.equalsIgnoreCase("elsif")) {

			String[] names = { "tag", "value", "machine", "matches", "isCommand" };
			check("elsif", names, attributes);

			// get the attributes for the tag
			String tag = attributes.getValue("tag");
			if (tag == null) {
				tag = this.tag;
			}
			String value = attributes.getValue("value");
			String matches = attributes.getValue("matches");
			byte type = InterviewTest.ELSEIFTEST;

			// check the machine type
			String machine = attributes.getValue("machine");
			if (machine != null && machine.indexOf(osLetter) < 0) {
				type = InterviewTest.FALSETEST;
			}

			// check the command
			String isCommand = attributes.getValue("isCommand");
			if (isCommand != null && !Util.onPath(isCommand, context.getEnv())) {
				type = InterviewTest.FALSETEST;
			}

			// add the test
			nodes.add(new InterviewTest(conditionNumber, type, tag, matches, value, prefix));
			// A following elsif or else depends on this test, forming a chain whose links each
			// need the previous test to have failed.
			conditionNumber = nodes.size() - 1;

		} else if (qName.equalsIgnoreCase("else")) {

			String[] names = new String[0];
			check("else", names, attributes);

			// add the test
			byte type = InterviewTest.ELSETEST;
			// An else has no tag or value, so if checkValid lets it through, it holds.
			nodes.add(new InterviewTest(conditionNumber, type, null, null, null, prefix));
			conditionNumber = nodes.size() - 1;

			// save a question
		} else if (qName.equalsIgnoreCase("question")) {

			String[] names = { "tag", "type", "default", "optional" };
			check("question", names, attributes);

			// get the attributes
			String tag = attributes.getValue("tag");
			String type = getAttribute(attributes, "type");
			String defaultValue = attributes.getValue("default");
			String optional = getAttribute(attributes, "optional");

			// set up the options
			options = new ArrayList();

			// for a stratch interview, display boolean as option
			if (type.equalsIgnoreCase("boolean") && !isGui) {
				type = "option";
				options.add(new InterviewOption(0, "TRUE", "Yes"));
				options.add(new InterviewOption(0, "FALSE", "No"));
			}

			// set up the question
			question = new InterviewQuestion(conditionNumber, tag, "", defaultValue, new InterviewType(type), prefix, optional);

		} else if (qName.equalsIgnoreCase("annotation")) {

			// The counter is formatted to three digits, so the first two annotations get
			// annotation_000 and annotation_001.
			String tag = "annotation_" + annotationNumberFormat.format(annotationNumber++);

			// set up the question
			annotation = new InterviewAnnotation(conditionNumber, tag, "", prefix);

		} else if (qName.equalsIgnoreCase("option")) {

			String[] names = { "value", "display" };
			check("option", names, attributes);

			String optValue = attributes.getValue("value");
			String optDisplay = attributes.getValue("display");
			if (optDisplay == null) {
				// Without a display attribute, the option shows its value.
				optDisplay = optValue;
			}
			options.add(new InterviewOption(conditionNumber, optValue, optDisplay));

		} else if (qName.equalsIgnoreCase("set")) {

			String[] names = { "tag", "type", "value", "default" };
			check("set", names, attributes);

			String tag = attributes.getValue("tag");
			String type = getAttribute(attributes, "type");
			String newValue = getAttribute(attributes, "value");
			String defaultValue = attributes.getValue("default");
			nodes.add(new InterviewSet(conditionNumber, tag, defaultValue, newValue, type, prefix));

		} else if (qName.equalsIgnoreCase("check")) {

			String[] names = { "type", "value" };
			check("check", names, attributes);

			String type = getAttribute(attributes, "type");
			String newValue = getAttribute(attributes, "value");
			// A missing type or value becomes an empty string rather than null.
			nodes.add(new InterviewCheck(conditionNumber, newValue, new InterviewType(type), prefix));

		} else if (qName.equalsIgnoreCase("panel")) {

			// Saved before check can throw, so the outer script is restored when this panel ends.
			stack.push(validateScript);
			String[] names = { "title", "validateScript" };
			check("panel", names, attributes);

			this.validateScript = attributes.getValue("validateScript");
			String title = attributes.getValue("title");

			// Panels are added at once, while their validation node is added only when the panel
			// closes, after its contents.
			InterviewPanel panel = new InterviewPanel(conditionNumber, title);
			nodes.add(panel);

		} else if (qName.equalsIgnoreCase("ask")) {

			// Pushed so that endElement has something to pop for this ask, matching the pop there.
			stack.push(prefix);
			String[] names = { "file", "prefix" };
			check("ask", names, attributes);

			String file = context.evaluate(attributes.getValue("file"), "file", null);
			// A path is treated as absolute when its second character is a drive colon or it
			// starts with a slash or backslash; otherwise, with dir "base/", "sub/a.xml" becomes
			// "base/sub/a.xml".
			if (file.charAt(1) != ':' && file.charAt(0) != '/' && file.charAt(0) != '\\') {
				file = dir + file;
			}
			String savedDir = dir;
			setDir(file);

			String newPrefix = attributes.getValue("prefix");
			String oldPrefix = null;
			// An empty or missing prefix attribute keeps the current prefix for the included file.
			if (newPrefix != null && newPrefix.length() > 0) {
				oldPrefix = prefix;
				prefix = newPrefix;
			}
			try {
				SAXParser parser = factory.newSAXParser();
				// Parses the included file with this handler, so its nodes are inserted here,
				// under the current condition.
				parser.parse(file, this);
			} catch (Exception e) {
				throw new SAXException(e);
			} finally {
				// Restored even when parsing fails, so the directory and prefix of the including
				// file apply again.
				dir = savedDir;
				if (newPrefix != null && newPrefix.length() > 0) {
					prefix = oldPrefix;
				}
			}

		} else if (qName.equalsIgnoreCase("config")) {

			// Saved before the new script is read, so nested config or panel elements restore the
			// outer one when they close.
			stack.push(validateScript);
			String[] names = { "validateScript", "name" };
			check("config", names, attributes);

			this.validateScript = attributes.getValue("validateScript");

		} else if (qName.equalsIgnoreCase("help")) {

			String[] names = new String[0];
			check("help", names, attributes);

		}
	}

}
