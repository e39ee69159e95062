package com.lorrovia.install;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewAnnotation;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewNode;
import com.lorrovia.delivery.interview.InterviewOption;
import com.lorrovia.delivery.interview.InterviewPanel;
import com.lorrovia.delivery.interview.InterviewQuestion;
import com.lorrovia.delivery.interview.InterviewReader;
import com.lorrovia.delivery.interview.InterviewType;
import com.lorrovia.delivery.interview.InterviewValidation;
import com.lorrovia.delivery.interview.InterviewVersionProfile;
import com.lorrovia.delivery.interview.swingui.InterviewUI;
import com.lorrovia.delivery.secure.PasswordField;
import com.lorrovia.delivery.secure.PasswordGetter;
import com.lorrovia.delivery.secure.PasswordGetterConsole;
import com.lorrovia.delivery.secure.PasswordGetterEnv;
import com.lorrovia.delivery.secure.PasswordGetterGUI;
import com.lorrovia.delivery.secure.PasswordUtil;
import com.lorrovia.delivery.util.CancelException;
import com.lorrovia.delivery.util.TextUtil;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.xml.sax.SAXException;

/**
 * Trivial interview engine. Ask questions. Check answers.
 *
 */

// TODO refactor answers into a class.
// TODO refactor options into a class.
// TODO refactor questions into a hierarchy like the panels/annotations/... Clean up the type.
// TODO consider refactoring different modes of operation.

public class Interview {
	/**
	 * For skipping back to relevant questions.
	 */
	private enum QuestionNavigation {
		/** You really are done. */
		ADVANCE_ONE_QUESTION,
		/** Backup path to some earlier question. Always set the user's answer! */
		BACKUP_ONE_QUESTION,
		/** Backup path to top of panel. Only use if answer isn't getting set! */
		BACKUP_TOP_OF_PANEL,
	}

	/**
	 * Flag to indicate interactive interview rather than silent running.
	 */
	private boolean interactive = false;
	/**
	 * This will remain unsynchronized IO for now.
	 */
	private BufferedReader kbd = new BufferedReader(new InputStreamReader(System.in));
	/**
	 * Array of interview instructions.
	 */
	private InterviewNode[] nodes;
	/**
	 * Flag to indicate skipping optional questions.
	 */
	private boolean skipOptional = true;
	/**
	 * Flag to indicate validating answers across the questionaire.
	 */
	private boolean validate = false;
	/**
	 * holds prompt & help text for a single item
	 */
	private String[] info;
	/**
	 * flag for if all answers are good valued
	 */
	private boolean validPanel = true;

	/**
	 * Prepare to read an interview script to discover the question set. Use
	 * the context's default answers file to specify immutables.
	 *
	 * @param files option interview files to supply questions and checks
	 * @param prefix option for discovering question tags
	 * @param validate procedural/interview validation versus static/schema validation
	 * @param interactive prompt for each question, versus using and displaying defaults
	 * @param skipOptional always allow questions to operate from their default, or a saved answer
	 * @param context The current default answers and immutable settings
	 * @param panelVersionAnnotations The version annotation versions to be considered complete. If the MetaFile's version is older and not in this list, then exclude all the nodes related to that version.
	 * @param forceAsk A flag indicating if interactive questions should always be asked.
	 * @throws IOException for file read problems
	 * @throws FactoryConfigurationError configuring the XML parm
	 * @throws ParserConfigurationException configuring the XML parm
	 * @throws SAXException reading/parsing the XML parm
	 */
	public static void interview( String[] files, String prefix, boolean validate,
			boolean interactive, boolean skipOptional, InterviewContext context,
			List< InterviewVersionProfile> panelVersionAnnotations, boolean forceAsk)
			throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException {
		// Nodes are scanned once, up front. The interview then walks this fixed array by index, so
		// backing up only moves the index.
		InterviewNode[] nodes = InterviewReader.scan( files, prefix, context, false, panelVersionAnnotations, forceAsk);
		Interview interview = new Interview( nodes, validate, interactive, skipOptional);
		interview.run( context);
	}

	/**
	 * Prepare to read an interview script to discover the question set. Use
	 * the context's default answers file to specify immutables.
	 *
	 * @param args command line containing XML of interview
	 * @param opti where to find interview file argument(s)
	 * @param prefix option for discovering question tags
	 * @param validate procedural/interview validation versus static/schema validation
	 * @param interactive prompt for each question, versus using and displaying defaults
	 * @param skipOptional always allow questions to operate from their default, or a saved answer
	 * @param context The current default answers and immutable settings
	 * @param panelVersionAnnotations The version annotation versions to be considered complete. If the MetaFile's version is older and not in this list, then exclude all the nodes related to that version.
	 * @param forceAsk A flag indicating if interactive questions should always be asked.
	 * @throws IOException for file read problems
	 * @throws FactoryConfigurationError configuring the XML parm
	 * @throws ParserConfigurationException configuring the XML parm
	 * @throws SAXException reading/parsing the XML parm
	 */
	public static void interview( String[] args, int opti, String prefix, boolean validate,
			boolean interactive, boolean skipOptional, InterviewContext context,
			List< InterviewVersionProfile> panelVersionAnnotations, boolean forceAsk)
			throws FactoryConfigurationError, ParserConfigurationException, SAXException, IOException {
		// Everything from opti onward is taken as interview files. An opti equal to args.length
		// gives an empty file list.
		interview( Arrays.copyOfRange( args, opti, args.length), prefix, validate, interactive, skipOptional, context, panelVersionAnnotations, forceAsk);
	}

	/**
	 * For command line parsing.
	 * @return Command line configuration.
	 */
	private static Options defineCommandLine() {
		Options options = new Options();
		options.addOption( new Option( "e", "environment", false, "get configuration protection passkey from environment variable INFOR_CONFIG_PASSWORD (for testing only)" ));
		options.addOption( new Option( "O", "optional", false, "ask optional questions"));
		options.addOption( new Option( "p", "prefix", true, "prefix for interview tags"));
		options.addOption( new Option( "s", "swing", false, "Swing mode (gui)"));
		options.addOption( new Option( "u", "unsecured", false, "unsecured; do not use encryption in configuration files"));
		options.addOption( new Option( "v", "validate", false, "validate the config file with the interview/ scripts"));
		options.addOption( new Option( "?", "help", false, "help message" ));
		return options;
	}

	/**
	 * Fail gracefully.
	 * @param msg Error text related to the error. Occasionally just empty or null maybe.
	 * @param options ...used while parsing
	 * @param exitCode Command-line friendly integer when exiting has occured.
	 */
	private static void usage( String msg, Options options, int exitCode) {
		// Null or empty messages print nothing, so the help request and the error exits share this
		// path.
		if ( msg != null && msg.length() > 0) {
			System.err.println( msg);
		}
		String helpMsg = Util.getJarAndClassName() + " [-Osv?] [-e|-u] [-p prefix] configfile questions.xml ...";
		HelpFormatter help = new HelpFormatter();
		// 160 is the line width handed to the help formatter.
		help.printHelp( 160,  helpMsg, "Java Installer Interview", options, "");
		// Never returns. main relies on this so that no checks run after a usage error.
		System.exit( exitCode);
	}

	/**
	 * Set up an interview given the nodes and whether or not to validate.
	 * @param _nodes Installation/interview instructions: meta data about questions/answers.
	 * @param _validate Run validations to ensure the answer file matches the questionaire.
	 * @param _interactive Interview from form presented to the user.
	 * @param _skipOptional User does not care about optional answers.
	 */
	public Interview( final InterviewNode[] _nodes, final boolean _validate,
			final boolean _interactive, final boolean _skipOptional) {
		nodes = _nodes;
		validate = _validate;
		interactive = _interactive;
		skipOptional = _skipOptional;
	}

	/**
	 * Ask a question the old fashioned way. If this question is a validation question,
	 * then it may be asked more than once (see the loop).
	 * @param nodeQuestion the question to be asked.
	 * @param context includes immutable answers/scripting ops
	 * @return next action to perform in questionaire
	 */
	private QuestionNavigation askQuestion( final InterviewQuestion nodeQuestion, final InterviewContext context) {
		// just run along
		if ( nodeQuestion.isOptional() && skipOptional) {
			// Skipped optional questions still act, so their default or saved answer lands in the
			// context.
			nodeQuestion.act( context);
			return QuestionNavigation.ADVANCE_ONE_QUESTION;
		}
		// just check what they told us
		if ( validate && !interactive) {
			// Validation-only mode feeds the current value back through putValue. A rejected value
			// aborts the whole run instead of prompting.
			if (!nodeQuestion.putValue(nodeQuestion.getValue(context), context)) {
				throw new RuntimeException( "Bad answer for \"" + nodeQuestion.getQuestion() + "\"");
			}
			return QuestionNavigation.ADVANCE_ONE_QUESTION;
		}
		// bad panel?
		if ( !nodeQuestion.isActive() && validPanel) {
			// Inactive questions are skipped only while the panel is valid. After a failed
			// validation they are asked again.
			return QuestionNavigation.ADVANCE_ONE_QUESTION;
		}
		boolean answered = false;
		InterviewType type = nodeQuestion.getType();
		while (!answered) {
			String value = nodeQuestion.getValue( context);
			String v = value;
			System.out.print( nodeQuestion.getExpandedQuestion( context));
			if (type.hasOptions()) {
				System.out.println();
				// For option lists the bracketed default shows the option's display text, not the
				// stored value. If nothing matches, no default is shown.
				v = null;
				InterviewOption[] options = type.getOptions();
				for (int i=0; i<options.length; i++) {
					System.out.println( "  " + (i + 1) + ": " + options[ i].getDisplay());
					// Stored values match option values case-insensitively.
					if (value != null && value.equalsIgnoreCase(  options[ i].getValue())) {
						v = options[ i].getDisplay();
					}
				}
				System.out.print( "Select number");
			}
			if (v != null && v.length() > 0) {
				// Masked types never echo their default.
				if (type.isMaskable()) v = "******";
				System.out.print( " [");
				System.out.print( v);
				System.out.print( "]");
			}
			try {
				if (interactive) {
					System.out.print( " : ");
				} else {
					System.out.println();
				}
				String answer = null;
				if (type.isMaskable()) {
					answer = PasswordField.readPassword( "");
				} else {
					answer = kbd.readLine();
				}
				// readLine returns null at end of input. Treating that as an interruption keeps a
				// closed stdin from looping forever.
				if ( answer == null) {
					throw new RuntimeException( "interrupted");
				}
				// An empty reply keeps the current value if there is one. In non-interactive mode
				// a shown default is echoed and kept without going through putValue. If there is
				// no value, or it is rejected, help is shown and the question is asked again.
				if (answer.length() == 0 && !nodeQuestion.allowBlank()) {
					if (value.length() > 0) {
						if (!interactive && v != null) {
							System.out.println( v);
							break;
						}
						if ( nodeQuestion.putValue( value, context)) {
							break;
						}
					}
					info = InterviewQuestion.promptHelp( nodeQuestion, "");
					System.out.println( info[ 0] + "\n\t" + info[ 1] + "\n");
					continue;
				}
				// A reply starting with "?" shows help and asks again. Indentation after each
				// newline in the help text is stripped.
				if (answer.startsWith( "?")) {
					String helpText = nodeQuestion.getHelp();
					if (helpText != null && helpText.length() > 0) {
						System.out.println( helpText.replaceAll( "\n[\t ]+", "\n"));
					} else {
						System.out.println( "No Help Available");
					}
					continue;
				}
				// Navigation replies are matched by prefix, case-insensitively: "<<" goes to the
				// top of the panel, "<q" aborts, "<o" toggles optional questions, and any other
				// "<..." backs up one question. "<<" is tested first.
				if (answer.startsWith( "<")) {
					if (answer.startsWith( "<<")) {
						return QuestionNavigation.BACKUP_TOP_OF_PANEL;
					} else if ( answer.toLowerCase().startsWith( "<q")) {
						throw new RuntimeException( "abort interview");
					} else if ( answer.toLowerCase().startsWith( "<o")) {
						// The panel restarts because toggling changes which questions are skipped.
						skipOptional = !skipOptional;
						return QuestionNavigation.BACKUP_TOP_OF_PANEL;
					} else {
						return QuestionNavigation.BACKUP_ONE_QUESTION;
					}
				}
				if (type.hasOptions()) {
					// Only digits are accepted for option lists. Menu numbers are 1-based, so with
					// 3 options "2" stores the value of options[1]. "0" or "4" asks again without
					// showing help.
					if (answer.matches("^[0-9]+")) {
						int n = Integer.parseInt(answer);
						if (n > 0 && n <= type.getOptions().length) {
							answer = type.getOptions()[n-1].getValue();
							answered = nodeQuestion.putValue(answer, context);
						}
						continue;
					}
					info = InterviewQuestion.promptHelp( nodeQuestion, "^[0-9]+");
					System.out.println( info[ 0] + "\n\t" + info[ 1] + "\n");
					continue;
				}
				if (nodeQuestion.putValue( answer, context)) {
					answered = true;
					continue;
				}
				info = InterviewQuestion.promptHelp( nodeQuestion, "");
				System.out.println( info[ 0] + "\n\t" + info[ 1] + "\n");
			} catch (IOException e) {
				// Read errors are printed and the same question is asked again.
				System.out.println( e.getMessage());
			}
		}
		return QuestionNavigation.ADVANCE_ONE_QUESTION;
	}

	/**
	 * Find the index of the question prior to where we are. Based on question tag.
	 * @param action How to run the search based on question tag "relationships."
	 * @param tag Question identifier. The target.
	 * @param i the current question index, NOT necessarily the least recent.
	 * @param conditions The validity of the current don't ask node indexes.
	 * @return The index of a question before the question given by <code>i</code>
	 * 		that is close to but not operated on by the <code>action</code>.
	 */
	private int findPriorQuestion( QuestionNavigation action, final String tag,
			final int i, final InterviewContext.Condition[] conditions) {
		// Just keep going. No need to find prior questions.
		if (action == QuestionNavigation.ADVANCE_ONE_QUESTION) {
			// Advancing leaves the index unchanged; the caller's loop increment moves on to the
			// next node.
			return i;
		}
		InterviewQuestion q;
		boolean questionSkipped = false;
		int prior = i - 1; // Target the index of the node before us, plugging in a '1' will require the subtraction/decrement.
		// Indexes 0 and 1 are never examined. If nothing matches, prior ends at 1 and the method
		// returns 0, so the caller resumes at node 1. Returning one less than the stop point lets
		// the caller's increment land exactly on it.
		while (prior > 1) {
			// Validity of each node relative to the answers so far.
			// 		We want to seek to the "previous" valid question. So, don't consider those not valid.
			if (conditions[prior] == InterviewContext.Condition.VALID) {
				// We have looped all the way back to where we started.
				if ( questionSkipped && nodes[prior] instanceof InterviewPanel) {
					// A valid panel reached after passing a non-optional question is the top of
					// the current panel. Stopping here makes the caller resume at that panel node.
					break;
				// Test against something in the panel, OR by identity, we finally hit our pre-destination.
				} else if (nodes[prior] instanceof InterviewQuestion) {
					q = (InterviewQuestion)nodes[prior];
					// Skipped optional questions are never landing points. If one carries the
					// target tag, the search switches to back-one mode, so the next asked question
					// stops it.
					if (q.isOptional() && skipOptional) {
						if (q.sameTag( tag)) {
							action = QuestionNavigation.BACKUP_ONE_QUESTION;
						}
					} else {
						// In back-one mode the first asked, valid question stops the search.
						// Otherwise only a matching tag stops it.
						if (action == QuestionNavigation.BACKUP_ONE_QUESTION || q.sameTag( tag)) {
							break;
						}
						questionSkipped = true;
					}
				}
			}
			prior--;
		}
		// Do not consider this 'i' again. That's where we were before the validation
		// error, or wherever you were. You're still headed there. Instead back up one.
		// Further back a "ONE_QUESTION"; like for validation/error. And further back
		// still in the case of the top-of-panel.
		return --prior;
	}

	/**
	 * Run the questionaire.
	 * @param context contains the references to immutables and answer (writer)
	 */
	private void run( final InterviewContext context) {
		// TODO refactor to just test the nodes in this function without actually updating an array.
		InterviewContext.Condition[] conditions = new InterviewContext.Condition[nodes.length];
		// conditions[0] is set before any checkValid call reads the array.
		conditions[0] = InterviewContext.Condition.VALID;
		// Defaults are applied to every valid node first, so validity of later nodes is judged
		// against existing values. The loop below then rechecks each node.
		setDefaults( conditions, context);
		for (int i=0; i<nodes.length; i++) {
			// Rechecked on every pass, because an answer can make later nodes valid or invalid.
			conditions[i] = nodes[i].checkValid( conditions, context);
			if (conditions[i] != InterviewContext.Condition.VALID) {
				// An invalid node is skipped, except the last node, which still falls through to
				// the end-of-range validation below.
				if (i < nodes.length - 1) continue;
			} else if (nodes[i] instanceof InterviewQuestion && (interactive || validate)) {
				// Question
				QuestionNavigation naviCue = askQuestion( (InterviewQuestion)nodes[i], context);
				if (naviCue != QuestionNavigation.ADVANCE_ONE_QUESTION) {
					// The index returned is one before the target, and the loop increment lands on
					// it.
					i = findPriorQuestion( naviCue, null, i, conditions) ;
					continue;
				}
			} else if (nodes[i] instanceof InterviewAnnotation) {
				System.out.println();
				System.out.println( ((InterviewAnnotation)nodes[i]).getExpandedAnnotation( context).replaceAll( "\n[\t ]*", "\n"));
			} else {
				// Non-question nodes act here, and so do questions when neither interactive nor
				// validating.
				nodes[i].act( context);
			}
			// Validation runs at each panel node and at the last node. It covers the valid nodes
			// back to the previous valid panel.
			if (nodes[i] instanceof InterviewPanel || i == nodes.length - 1) {
				boolean mustValidate = nodes[i].mustValidate();
				int j;
				// j stops at the previous valid panel, or at 0 if there is none. That is the start
				// of the range validated below.
				for (j=i-1; j>0; j--) {
					if (conditions[j] == InterviewContext.Condition.VALID) {
						if (nodes[j] instanceof InterviewPanel) break;
						mustValidate = mustValidate || nodes[j].mustValidate();
					}
				}
				if (mustValidate) {
					System.out.println();
					System.out.println( "Validating answers");
					mustValidate = false;
					validPanel = true;
					// The range includes both bounding nodes. The first failure ends the scan.
					for (int k=j; k<=i; k++) {
						if (conditions[k] == InterviewContext.Condition.VALID) {
							StringBuffer message = new StringBuffer();
							if (!nodes[k].validate( context, message)) {
								String tag = InterviewNode.getQuestionTag( message); // Given the level of precision, find the priorQuestion that would have triggered this.
								validPanel = false;
								System.err.print( message);
								// With no user to correct answers, any failure aborts the run.
								if (!interactive) {
									throw new RuntimeException( "Answer validation failed");
								}
								// Questions from the failing node back to the panel are
								// reactivated, so they are asked again rather than skipped.
								for (int t=k; !(nodes[t] instanceof InterviewPanel); t--) {
									if (t == 0) {
										break;
									}
									if (nodes[t] instanceof InterviewQuestion) {
										((InterviewQuestion)nodes[t]).setActive( true);
									}
								}
								// Resumes at the top of the panel, or at the question whose tag
								// the failure message names.
								i = findPriorQuestion( QuestionNavigation.BACKUP_TOP_OF_PANEL, tag, i, conditions) ;
								break;
							}
						}
					}
				}
				// The panel title prints after the previous panel's answers have been validated.
				if (nodes[i] instanceof InterviewPanel) {
					InterviewPanel panel = (InterviewPanel)nodes[i];
					System.out.println();
					System.out.println( panel.getTitle());
				}
			}
		}
		// This is saved regardless of answers leaving this thing. It's hung
		// on <i>validate</i> or <i>save</i> errors.
		try {
			// Answers are saved once, after the loop. An exception thrown earlier, such as a
			// failed validation, an abort or end of input, leaves this line unreached.
			context.saveAnswers();
		} catch (IOException e) {
			System.out.println( "Error writing answer file.");
			throw new RuntimeException( "Error writing answer file: " + e.getMessage(), e);
		}
	}

	/**
	 * While we don't have our answer file yet set default states.
	 * Set the values so that we can meaningfully test the validity
	 * of the other nodes.
	 * @param conditions execution specific node information
	 * @param context write our new defaults to our answers file (assuming something answered)
	 */
	private void setDefaults( final InterviewContext.Condition[] conditions, final InterviewContext context) {
		for ( int i=0; i<nodes.length; i++) {
			// Each condition can depend on the conditions already filled for earlier indexes.
			conditions[i] = nodes[i].checkValid( conditions, context);
			if (conditions[i] != InterviewContext.Condition.VALID) continue;
			// Validation nodes are left out here; they run only at panel boundaries in run.
			if ( !(nodes[i] instanceof InterviewValidation)) {
				nodes[i].act( context);
			}
		}
	}

	/**
	 * Interview (gather answers from user) and produce procedural validation when requested.
	 * Just testing an existing answer file; not really "interviewing," but it's closely related.
	 * args[ 0] is answer file (accepted property values)
	 * args[ 1] through the rest are interview files.
	 */
	public static void main(String[] args) {
		String password = null;
		Answers answers = null;
		// Parse the command line
		Options options = Interview.defineCommandLine();
		CommandLineParser parser = new PosixParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse( options, args);
			if ( cmd.hasOption( "help")) {
				// usage exits, so nothing after this runs for a help request.
				Interview.usage( "", options, 0);
			}
			// Two positional arguments at least: the answers file, then one or more interview
			// files.
			if ( !(cmd.getArgs().length > 1)) {
				Interview.usage( "an answers file and at least one interview file must be given", options, 2);
			}
			if (cmd.hasOption( "swing") && cmd.hasOption( "validate")) {
				Interview.usage( "-v is not allowed with -s", options, 2);
			}
			// A passkey is needed unless -u is given or the jar is itself unsecured. -e takes
			// precedence over -s, and the console is the fallback.
			if (!cmd.hasOption( "unsecured") && !Util.isUnsecuredJar( null)) {
				// Password is needed to process an answers file
				PasswordGetter passGetter;
				if ( cmd.hasOption( "environment")) {
					// For testing and development use
					passGetter = new PasswordGetterEnv();
				} else if ( cmd.hasOption( "swing")) {
					passGetter = new PasswordGetterGUI();
				} else {
					passGetter = new PasswordGetterConsole();
				}
				password = passGetter.read();
				// Weak passkeys are asked for again with a message. A null from the getter means
				// the user cancelled.
				while (password != null && !PasswordUtil.validateStrength( password)) {
					password = passGetter.read( null, TextUtil.capWords( "passkey")+" not strong enough");
				}
				if (password == null) {
					throw new CancelException( "Cancelled by user");
				}
				// Stored in the shared environment map so that later steps can read the passkey.
				Util.getEnv().put( "INFOR_CONFIG_PASSWORD", password);
			}
			// Location of the installer jar, published through the environment.
			Util.getEnv().put( "INSTALLER_PATH",
					com.lorrovia.install.PackageInstaller.class.getProtectionDomain().
					getCodeSource().getLocation().getPath());
			try {
				// A missing answers file is not an error; answers then stays null.
				answers = new Answers( cmd.getArgs()[ 0], false, password);
				answers.load();
			} catch (FileNotFoundException e) {
				// no answers file yet
			}

			Map<String,String> env = Util.getEnv();
			// IMMUTABLES: (not saved)
			// TODO logic for ProductName etc. into the
			// answer file . . . rather than a command line thing;
			// e.g., supply properties with no visible UI for control
			// in the web app as well.

			String[] interviewFiles = Arrays.copyOfRange( cmd.getArgs(), 1, cmd.getArgs().length);
			if (cmd.hasOption( "swing")) {
				// Exit codes: 1 parse error, 2 bad usage, 3 cancelled, 4 Swing failure (rc above
				// 1), 5 I/O error, 6 anything else.
				int rc = InterviewUI.interview( interviewFiles, cmd.getOptionValue( "prefix"), answers, env, new ArrayList<InterviewVersionProfile>());
				// >1 problem
				if (rc > 1) {
					System.exit(4);
				}
			} else {
				InterviewContext context = new InterviewContext( answers, env, null);
				// -v checks without prompting; otherwise the run is interactive. -O stops optional
				// questions from being skipped.
				Interview.interview( interviewFiles, cmd.getOptionValue( "prefix"), cmd.hasOption( "validate"),
						!cmd.hasOption( "validate"), !cmd.hasOption( "optional"), context, new ArrayList<InterviewVersionProfile>(), true);
			}
		} catch (ParseException e) {
			Interview.usage( e.getMessage(), options, 1);
		} catch (IOException e) {
			System.out.println( e.getMessage());
			System.exit( 5);
		} catch (CancelException e) {
			System.out.println( "Cancelled by user");
			System.exit( 3);
		} catch (Exception e) {
			System.out.println( e.getMessage());
			System.exit( 6);
		}
	}
}
