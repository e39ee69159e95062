/*
 * Runs an interactive console harness for one interpreter. The user picks an interpreter type from
 * a numbered menu, and a new interpreter of that type is created. An action menu then loops, with
 * each choice calling one interpreter or platform method and printing the outcome, until EXIT is
 * chosen. The menus and the free-text prompts all read through the single shared Scanner, so menu
 * numbers and typed lines are consumed in order.
 */
package com.lorrovia.install.scripting;

import com.lorrovia.delivery.jna.AdminUtil;
import com.lorrovia.delivery.jna.JNAUtil;
import com.lorrovia.delivery.jna.RegistryUtil;
import com.lorrovia.delivery.util.OsUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptingTool {

	// One reader of the console for all prompts, so no input is lost to another's buffer
	private static final Scanner in = new Scanner(System.in);

	/**
	 * One menu entry. The prompt is the text shown beside the entry's number, and the value is
	 * what rply returns when that number is picked.
	 */
	private static class Selection {
		private String prompt;
		private String value;
		public Selection(String prompt, String value) {
			this.prompt = prompt;
			this.value = value;
		}
	}

	private static class Menu {
		private List<Selection> selections;
		private String title;
		public Menu(String title, List<Selection> selections) {
			this.title = title;
			this.selections = selections;
		}
        /**
         * Repeats until a valid choice is made, reprinting the title and the entries numbered from
         * 1 each time, then returns the chosen entry's value. Input that is not an integer, or the
         * end of input, counts as 0 and is rejected, and the rest of the typed line is discarded
         * when present. For example, with three entries, typing 2 returns the second entry's
         * value, while typing abc prints Invalid selection and shows the menu again.
         */
        final String rply() throws IOException {
        	int sel;
        	while (true) {
        		System.out.println(title);
            	int i = 0;
            	for (Selection s : selections) {
            		++i;
            		System.out.printf("%2s. %s\n", i, s.prompt);
            	}
        		System.out.print("? ");
        		sel = 0;
        		try {
        			sel = in.nextInt();
        		} catch (InputMismatchException e) {
        			sel = 0;
        		} catch (NoSuchElementException e) {
        			sel = 0;
        		}
        		if (in.hasNextLine()) {
        			in.nextLine();
        		}
        		if (sel > 0 && sel <= selections.size()) {
        			break;
        		}
        		System.out.println("Invalid selection");
        	}
        	return selections.get(sel - 1).value;
        }
	}

	ScriptingTool() {}

	/**
	 * The action menu shows these constants in declaration order, and each name is both the menu
	 * text and the key that Action.valueOf maps back to a constant.
	 */
	enum Action {
		ISROOT,
		CHECKVERSION,
		STARTSERVER,
		FINSHSERVER,
		SETPERMS,
		SETSECURE,
		RUNSCRIPT,
		LISTREG,
		LISTREGJNA,
		EXIT
	};

	/**
	 * Returns the whole next line, which may be empty. CHECKVERSION skips its check when the line
	 * is empty.
	 */
	private String readline(String prompt) throws IOException {
		System.out.print(prompt + " ");
		return in.nextLine();
	}

	public void start() throws InterpreterException, IOException, InterruptedException {
		//
		// Interpreter type selection menu
		//
		List<Selection> types = new ArrayList<Selection>();
		for (InterpreterType t : InterpreterType.values()) {
			// The prompt is the type's toString text and the value is its constant name, so
			// valueOf can turn the reply back into the type.
			types.add(new Selection(t.toString(), t.name()));
		}
		Menu typeMenu = new Menu("Interpreter Type", types);
		String v = typeMenu.rply();
		InterpreterType t = InterpreterType.valueOf(v);
		System.out.println("Selected = " + v + " (" + t.toString() + ")");
		Interpreter interpreter = NewInterpreter.create(t);
		//
		// Interpreter action menu
		//
		List<Selection> actions = new ArrayList<Selection>();
		for (Action a : Action.values()) {
			actions.add(new Selection(a.toString(), a.name()));
		}
		Menu actionMenu = new Menu("Action", actions);
		LOOP : while (true) {
			String a = actionMenu.rply();
			Action action = Action.valueOf(a);
			switch (action) {
			case CHECKVERSION :
				String required = readline("Test against version:");
				if (required.length() > 0) {
					System.out.println(required + ": " + (interpreter.checkVersion(required) ? "Insufficient" : "Adequate"));
				}
				break;
			case EXIT :
				break LOOP;
			case FINSHSERVER :
				interpreter.finish();
				break;
			case ISROOT:
				System.out.format(  "Have JNA                 = %s\n", (JNAUtil.haveJNA() ? "yes" : "no"));
				// The Windows elevation details need JNA, so they are printed only on Windows when
				// JNA is present. The privilege prompt follows on every platform.
				if (JNAUtil.haveJNA() && OsUtil.isWin()) {
					System.out.format("Is Admin                 = %s\n", (AdminUtil.isAdmin() ? "yes" : "no"));
					System.out.format("Is Windows Administrator = %s\n", (AdminUtil.isWindowsAdministrator() ? "yes" : "no"));
					System.out.format("Elevation                = %d\n", AdminUtil.getElevation());
					System.out.format("Elevation Type           = %d\n", AdminUtil.getElevationType());
					System.out.format("Is Elevated              = %s\n", (AdminUtil.isElevated() ? "yes" : "no"));
				}
				String level = readline("Privilege level requred (low/medium/high):");
				System.out.println(interpreter.isPrivileged(level) ? "Permitted" : "Forbidden");
				break;
			case LISTREG:
				// Runs a recursive query of the fixed registry root through the interpreter,
				// collecting the output lines in result.
				List<String> command = new ArrayList<String>(Arrays.asList(new String[] {"reg.exe", "query", "HKEY_LOCAL_MACHINE\\Software\\Lawson Software\\LAWSON INSIGHT Environment", "/s"}));
				List<String> result = new ArrayList<String>();
				interpreter.runCommand(command, null, null, result, false);
				Map<String, Map<String, String>> instances = ScriptingTool.parseInstanceList(result);
				this.showInstances(System.out, instances);
				break;
			case LISTREGJNA:
				// A TreeMap is used so that instances print in name order.
				Map<String, Map<String, String>> lsfinstances = new TreeMap<String, Map<String, String>>();
				RegistryUtil.getInstances(lsfinstances);
				this.showInstances(System.out, lsfinstances);
				break;
			case RUNSCRIPT:
				break;
			case SETPERMS:
				String path = readline("Path to object:");
				String mode = readline("          Mode:");
				String owner = readline("         Owner:");
				String group = readline("         Group:");
				interpreter.setPerms(path, mode, owner, group);
				break;
			case SETSECURE:
				String spath = readline("Path to object to be made secure:");
				interpreter.setSecure(spath);
				break;

			case STARTSERVER :
				interpreter.start();
				break;
			}
		}
	}

	private void showInstances(PrintStream out, Map<String, Map<String, String>> instances) {
		for (Map.Entry<String, Map<String,String>> instance : instances.entrySet()) {
			System.out.println(instance.getKey());
			for (Map.Entry<String, String> kv : instance.getValue().entrySet()) {
				System.out.println("    " + kv.getKey() + "=" + kv.getValue());
			}
		}
	}

	/**
	 * Builds instance settings from recursive registry query output. A line that starts with the
	 * root key names a subkey, and only a subkey of the form instance\Environment, other than
	 * Global, becomes the current instance. A later line such as PATH REG_SZ C:\a b stores
	 * PATH=C:\a b, skipping the type column. Lines that come before the first accepted subkey are
	 * dropped because name is still null.
	 */
	private static Map<String, Map<String, String>> parseInstanceList(List<String> reg) {
		String rootKey = "HKEY_LOCAL_MACHINE\\Software\\Lawson Software\\LAWSON INSIGHT Environment";
		Pattern kvp = Pattern.compile("(\\S+)\\s+\\S+\\s+(.*)");
		Matcher kvm = kvp.matcher("");
		Map<String, Map<String, String>> instances = new HashMap<String, Map<String, String>>();
		String name = null;
		for (String s : reg) {
			String line = s.trim();
			if (line.length() > 0) {
				if (line.startsWith(rootKey)) {
					// Drops the root key and its separator. Math.min keeps this in range when the
					// line is the bare root key, which gives one empty component that is then
					// skipped.
					String contents = line.substring(Math.min(line.length(), rootKey.length() + 1));
					String[] components = contents.split("\\\\");
					if (components[0].equalsIgnoreCase("Global")) {
						continue;
					}
					if (components.length != 2 || !components[1].equalsIgnoreCase("Environment")) {
						continue;
					}
					name = components[0];
					if (!instances.containsKey(name)) {
						Map<String, String> env = new HashMap<String, String>();
						instances.put(name, env);
					}
				} else {
					kvm.reset(line);
					if (kvm.find()) {
						String k = kvm.group(1);
						String v = kvm.group(2);
						if (name != null && k != null && v != null) {
							instances.get(name).put(k, v);
						}
					}
				}
			}
		}
		return instances;
	}

	public static void main(String[] args) throws Exception {
		ScriptingTool t = new ScriptingTool();
		t.start();
	}
}
