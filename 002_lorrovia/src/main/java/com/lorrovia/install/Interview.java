/*
 * Runs a text-mode question-and-answer session over interview nodes read from XML question files,
 * keeping each answer in a shared InterviewContext and saving the answers file when the walk
 * finishes. main parses flags and loads the answers file, then either hands off to the Swing
 * interview or builds a context and calls interview, which scans the nodes and runs them. run
 * walks the nodes in order and records in a per-node conditions array which ones are active. It
 * asks each active question through askQuestion and validates a page whenever a panel node or the
 * last node is reached. Back-navigation answers and validation failures move the loop index
 * backwards through findPriorQuestion.
 */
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
import com.lorrovia.delivery.interview.swingui.InterviewUI;
import com.lorrovia.delivery.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Interview
{
   public static final String REVISION_ID =
      "$Id: Interview.java,v 1.14 2006/06/20 15:00:30 jdoe Exp $";
   public static final String REVISION_TAG =
      "$Name: delivery_1_4_14 $";

   //********************************************************************
   // static methods
   //********************************************************************
   /**
    * Reads the interview nodes and runs the interview on the command line
    */
   public static void
   interview(String[] args, int opti, String prefix, boolean validate,
             boolean interactive, boolean skipOptional,
             InterviewContext context)
   throws FactoryConfigurationError, ParserConfigurationException,
          SAXException, IOException
   {
		// Question files are read from args starting at index opti, which is the argument after
		// the answers file.
		InterviewNode[] nodes =
         InterviewReader.scan(args, opti, prefix, context, false);
      Interview i = new Interview(nodes, validate, interactive, skipOptional);
      i.run(context);
   }

	public static void
	main(String[] args)
	{
		// opti always indexes the next unread argument; flag parsing stops at the first argument
		// that does not start with "-".
		int opti = 0;
      String prefix = null;
      boolean interactive = true;
		boolean validate = false;
		boolean swing = false;
      boolean skipOptional = true;
		String cfgFile = null;

		while ((opti < args.length) && args[opti].startsWith("-"))
      {
			// One argument may bundle several flag letters, so "-vs" sets both validate and swing.
			String flags = args[opti++];
			for (int i=1; i<flags.length(); i++)
         {
				char optc = flags.charAt(i);
				switch (optc)
            {
               case 'O':
                  skipOptional = false;
                  break;
               // -i is accepted but changes nothing; interactive is already true here.
               case 'i':
                  break;
					// The prefix is either attached ("-pabc" gives "abc") or taken from the next
					// argument ("-p abc"); setting i to the length ends the letter scan so the
					// attached prefix is not read as flags.
					case 'p':
                  if ((i+1) < flags.length())
                  {
                     prefix = flags.substring(++i);
                     i = flags.length();
                  }
                  else
                  {
                     prefix = args[opti++];
                  }
						break;
					case 's':
						swing = true;
						break;
					case 'v':
						validate = true;
						break;
					default:
						usage("Unknown flag " + optc);
						break;
				}
			}
		}
		// At least two non-flag arguments must remain: the answers file and one or more question
		// files.
		if ((args.length - opti) < 2)
		{
			usage("Insufficient arguments");
		}
		cfgFile = args[opti++];

      //
      // Load the answers
      //
      Answers answers = new Answers(cfgFile, false);
      try
		{
			// A missing answers file is treated as a new one, so the interview starts with no
			// stored answers and the file is created when answers are saved.
			answers.load();
		} catch (FileNotFoundException e)
		{
			//new file, ignore
		} catch (IOException e)
		{
			// Any other read failure prints its message and exits with status 1.
			System.out.println(e.getMessage());
			System.exit(1);
		}

		try
		{
         Map env = Util.getEnv();
			// Swing is used only when not validating, so -s combined with -v falls back to the
			// text interview.
			if (swing && !validate)
			{
				int rc = InterviewUI.interview(args, opti, prefix, answers, env);
				// Return codes 0 and 1 both end normally; anything above 1 exits with status 1.
				if (rc > 1)
				{
					System.exit(1);
				}
			} else
			{
            InterviewContext context = new InterviewContext(answers, env, null);
				interview(args, opti, prefix, validate, interactive, skipOptional, context);
			}
		} catch (Exception e)
		{
			// This also catches the RuntimeExceptions askQuestion throws for an abort, end of
			// input or a bad answer, so each of them ends with status 1.
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}

   private static void
   usage(String msg)
   {
      // A null or empty message prints only the usage text; usage always exits with status 1.
      if (null != msg && msg.length() > 0)
      {
         System.err.println("Error: " + msg);
      }
		System.err.println("Usage: interview [-svO] [-p prefix] configfile questions.xml ...");
		System.err.println();
      System.err.println("    -O  Ask optional questions");
		System.err.println("    -s  Swing mode (gui)");
		System.err.println("    -v  Validate mode");
      System.exit(1);
   }

   //********************************************************************
   // member data
   //********************************************************************
   private boolean interactive = false;
   /**
    * Every question of this instance reads its answers from this one buffered reader on standard
    * input.
    */
   private BufferedReader kbd =
      new BufferedReader(new InputStreamReader(System.in));
	/**
	 * Node order is the interview order; run's conditions array is indexed in parallel with this
	 * array.
	 */
	private InterviewNode [] nodes;
   /**
    * Can be flipped during the interview by an answer starting with "<o".
    */
   private boolean skipOptional = true;
	private boolean validate = false;

   //********************************************************************
   // new
   //********************************************************************
   /**
    * @param nodes array of project nodes
    * @param validate only validate
    * @param interactive interactive
    * @param skipOptional skip optional questions
    */
   public Interview(InterviewNode[] nodes, boolean validate,
                    boolean interactive, boolean skipOptional)
   {
      this.nodes = nodes;
      this.validate = validate;
      this.interactive = interactive;
      this.skipOptional = skipOptional;
   }

   /**
    * askQuestion
    *
    * @param question InterviewQuestion
    * @param context InterviewContext
    * @return int 0 successful, 1 back 1 question, 2 find back question
    */
   private int
   askQuestion(InterviewQuestion question, InterviewContext context)
	{
		// A skipped optional question is acted on without printing or reading anything.
		if (question.isOptional() && skipOptional)
      {
         question.act(context);
			return 0;
		} else if (validate && !interactive)
      {
         // In non-interactive validate mode each stored value is fed back through putValue; the
         // first value it rejects aborts the run, naming the question.
         if (!question.putValue(question.getValue(context), context))
         {
            throw new RuntimeException("Bad answer for \"" +
                                       question.getQuestion() + "\"");
         }
         return 0;
      }

		boolean answered = false;
		InterviewType type = question.getType();

		while (!answered)
		{
			// value is the current answer from the context; v is what is shown in brackets as the
			// default.
			String value = question.getValue(context);
         String v = value;
         System.out.print(question.getExpandedQuestion(context));
			// For option types the bracketed default becomes the display text of the option whose
			// value equals the current value, ignoring case; if none matches, v stays null and no
			// default is shown.
			if (type.hasOptions())
			{
				System.out.println();
				v = null;
				InterviewOption options[] = type.getOptions();
				for (int i = 0; i < options.length; i++)
				{
					System.out.println("  " + (i + 1) + ": " +
						options[i].getDisplay());
					if (value != null &&
						value.equalsIgnoreCase(options[i].getValue()))
					{
						v = options[i].getDisplay();
					}
				}
				System.out.print("Select number");
			}
			if (null != v && v.length() > 0)
			{
				if (type.isPasswordType())
				{
					v = "******";
				}
				System.out.print(" [");
				System.out.print(v);
				System.out.print("]");
			}

			try
			{
            if (interactive)
            {
               System.out.print(" : ");
            }
            else
            {
               System.out.println();
            }
				String answer = kbd.readLine();
				if (answer == null)
				{
					throw new RuntimeException("interrupted");
				} else if (answer.length() == 0)
				{
					// An empty answer keeps a non-empty current value when putValue accepts it; in
					// non-interactive mode a shown default is echoed and accepted without calling
					// putValue. Otherwise the type is printed and the loop asks again.
					if (value.length() > 0)
					{
                  if (!interactive && v != null)
                  {
                     System.out.println(v);
                     return 0;
                  }
						if (question.putValue(value, context))
						{
							return 0;
						}
					}
					System.out.print(type + " expected - ");
				} else if (answer.startsWith("?"))
				{
               // Help text has the tabs and spaces that follow each newline removed; the question
               // is then asked again.
               String helpText = question.getHelp();
					if (null != helpText &&
						helpText.length() > 0)
					{
                  System.out.println(
                     helpText.replaceAll("\n[\t ]+","\n"));
					} else
					{
						System.out.println("No Help Available");
					}
				} else if (answer.startsWith("<"))
				{
					// "<<" returns 2, "<q" in any case aborts, "<o" toggles skipOptional and
					// returns 2, and any other "<" answer returns 1, meaning back one question.
					if (answer.startsWith("<<"))
					{
						return 2;
					} else if (answer.toLowerCase().startsWith("<q"))
					{
						throw new RuntimeException("abort interview");
					} else if (answer.toLowerCase().startsWith("<o"))
					{
                  skipOptional = !skipOptional;
						return 2;
					} else
					{
						return 1;
					}
				} else if (type.hasOptions())
				{
               // Option answers must be all digits; with three options "2" stores the value of
               // options[1]. An out-of-range number such as 0 or 4 leaves answered false, so the
               // question repeats with no message.
               if (!answer.matches("[0-9]+"))
               {
                  System.out.print("number expected - ");
                  continue;
               }
					int n = Integer.parseInt(answer);
					if ((n > 0) && (n <= type.getOptions().length))
					{
						answer = type.getOptions()[n - 1].getValue();
                  answered = question.putValue(answer, context);
					}
				} else if (question.putValue(answer, context))
				{
               answered = true;
				} else
				{
					System.out.print(question.getDisplayType());
					System.out.print(" expected - ");
				}
			} catch (IOException e)
			{
				// A read error is printed and the same question is asked again.
				System.out.println(e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * findPriorQuestion finds a prior question either by a tag or start at
	 * logical previous condition question
	 *
	 * @param action int
	 *    1:previous question, 2:rollback to tag
	 * @param tag question tag
	 * @param i index of current node
	 * @param conditions byte[]
	 * @return int index just before the prior question
	 */
	private int findPriorQuestion(int action, String tag, int i,
		byte[] conditions)
	{
		// questionSkipped records that an active non-optional question was passed over without
		// matching; reaching an active panel after that ends the search there. Active optional
		// questions that are being skipped are stepped over, and one whose tag matches turns the
		// search into action 1, so the next earlier asked question becomes the target.
		boolean questionSkipped = false;
      
		// Example: called with i = 5 and action 1 where node 4 is an active non-optional question,
		// the loop breaks at 4 and returns 3. The loop body never examines index 1 or below, so a
		// search that finds nothing returns 0.
		for (i--; i > 1; i--)
		{
			if (conditions[i] == 1)
			{
				if (questionSkipped &&
					nodes[i] instanceof InterviewPanel)
				{
					//stop at prior condition
					break;
				}
				if (nodes[i] instanceof InterviewQuestion)
				{
					InterviewQuestion q =
						(InterviewQuestion)nodes[i];
					if (q.isOptional() && skipOptional)
					{
						if (q.sameTag(tag))
						{
							action = 1;
						}
					} else if ((action == 1) ||
						q.sameTag(tag))
					{
						break;
					} else
					{
						questionSkipped = true;
					}
				}
			}
		}
		// The value is one less than the target because run's for loop increments i before the
		// next visit.
		return i - 1;
	}
   
	/**
	 * run the interview
	 */
	private void
	run(InterviewContext context)
	{
		// conditions[k] holds node k's checkValid result, with 1 meaning active; checkValid is
		// given the whole array, so a node can depend on entries for earlier nodes.
		byte[] conditions = new byte[nodes.length];

		// Node 0 is marked active before any checkValid call; setDefaults then recomputes every
		// entry.
		conditions[0] = 1;
      //loop once before asking questions to act setDefaults
		setDefaults(conditions, context);
		for (int i = 0; i < nodes.length; i++)
		{
			// Activity is recomputed on every visit, so answers changed after going back can
			// switch later nodes on or off.
			conditions[i] = nodes[i].checkValid(conditions, context);
			if (conditions[i] == 1)
			{
            //
				// question
            //
            if (nodes[i] instanceof InterviewQuestion)
				{
					int action = askQuestion((InterviewQuestion)nodes[i], context);
					// A back request moves i to just before the target question and skips the
					// page-end handling for this node.
					if (action != 0) //go back
					{
						i = findPriorQuestion(action, null, i, conditions);
						continue;
					}

            //
            // annotation
            //
				} else if (nodes[i] instanceof InterviewAnnotation)
				{
					System.out.println();
               // Indentation after each newline of the annotation text is stripped before
               // printing.
               System.out.println(
                  ((InterviewAnnotation)nodes[i]).getExpandedAnnotation(context).replaceAll("\n[\t ]*","\n"));
            }
				else
				{
             // Every other active node, panels and validations included, acts on the context here.
             nodes[i].act(context);
				}

				//end of page: validate, then panel page title
				if ((nodes[i] instanceof InterviewPanel) ||
					(i == (nodes.length - 1)))
				{
					boolean mustValidate = nodes[i].mustValidate();
					int panelStart;

					//back through page looking for page start
					//prior to page or any must validates
					for (panelStart = i - 1; panelStart > 0; panelStart--)
					{
						if (conditions[panelStart] == 1)
						{
							if (nodes[panelStart] instanceof InterviewPanel)
							{
								break;
							}
							mustValidate = mustValidate || nodes[panelStart].mustValidate();
						}
					}
					if (mustValidate)
					{
						System.out.println();
						System.out.println("Validating answers");

						mustValidate = false;
						for (int j = panelStart; j <= i; j++)
						{
							if (conditions[j] == 1)
							{
								StringBuffer message = new StringBuffer();
								// Only the first failing node is handled: its message goes to
								// stderr, then validate mode aborts, while the interactive run
								// jumps back to the question whose tag the message names.
								if (!nodes[j].validate(context, message))
								{
									String tag = InterviewNode.getQuestionTag(message);

									System.err.print(message);

									if (validate)
									{
										throw new RuntimeException("Answer validation failed");
									} else
									{
										i = findPriorQuestion(2, tag, i, conditions);
									}
									break;
								}
							}
						}
					}
					// The panel's title is printed after its page is validated and heads the next
					// page.
					if (nodes[i] instanceof InterviewPanel)
					{
						InterviewPanel panel = (InterviewPanel)nodes[i];
                  System.out.println();
						System.out.println(panel.getTitle());
					}
				}
			}
		}

      try {
         // Answers are saved once at the end, and a write failure only prints a message. Runs
         // ended by an exception never reach this save.
         context.saveAnswers();
      } catch (IOException e) {
         System.out.println("Error writing answer file.");
      }
	}

   /**
	 * setDefaults acts on every valid node except validations
	 *
	 * @param conditions byte[]
	 * @param context InterviewContext
	 */
	private void
	setDefaults(byte[] conditions, InterviewContext context)
	{
		// This pass acts on every active non-validation node without asking, so defaults are in
		// the context before the first question. Each checkValid also sees the effects of earlier
		// nodes' acts.
		for (int i = 0; i < nodes.length; i++)
		{
			conditions[i] = nodes[i].checkValid(conditions, context);
			if ((conditions[i] == 1) &&
				!(nodes[i] instanceof InterviewValidation))
			{
				nodes[i].act(context);
			}
		}
	}
}
