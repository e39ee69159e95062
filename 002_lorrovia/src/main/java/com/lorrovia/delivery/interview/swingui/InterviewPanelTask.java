/*
 * Builds and drives a multi-page Swing form from a flat array of interview nodes, where each valid
 * panel node starts a page and the questions, annotations and actions after it, up to the next
 * valid panel node, fill that page. A byte array of conditions, recomputed through each node's
 * checkValid, records which nodes currently apply; page building, value refreshes and validation
 * all share it. buildPanel turns each visible question into a labelled widget and records it in a
 * ComponentBinding. The binding's listeners write edits back to the question through putValue,
 * then re-run the page's actions to refresh the other widgets. validateCurrentPanel checks
 * required fields, types, saving and node validators on a background thread, then reports 0 or 1
 * to a listener. The nodes constructor builds page 0 at once; the client constructor needs
 * setupPanel to be called before any page method.
 */
package com.lorrovia.delivery.interview.swingui;

import com.lorrovia.delivery.interview.Answers;
import com.lorrovia.delivery.interview.InterviewAnnotation;
import com.lorrovia.delivery.interview.InterviewClient;
import com.lorrovia.delivery.interview.InterviewContext;
import com.lorrovia.delivery.interview.InterviewNode;
import com.lorrovia.delivery.interview.InterviewOption;
import com.lorrovia.delivery.interview.InterviewPanel;
import com.lorrovia.delivery.interview.InterviewQuestion;
import com.lorrovia.delivery.interview.InterviewType;
import com.lorrovia.delivery.interview.InterviewValidation;
import com.lorrovia.delivery.swingui.JYesNoField;
import com.lorrovia.delivery.swingui.PanelValidationListener;
import com.lorrovia.delivery.swingui.TextDisplayTask;
import com.lorrovia.delivery.swingui.WizardPanelTaskBase;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * WizardTask for displaying interview widgets in a UI panel for Interview input.
 */
public class InterviewPanelTask extends WizardPanelTaskBase {
	public static final String REVISION_ID = "$Id: InterviewPanelTask.java,v 1.9 2006/04/12 17:16:10 devuser Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
	/**
	 * Answer store, saved by validateCurrentPanel only after every widget check has passed.
	 */
	protected Answers answers;
	/**
	 * Holds the bindings and node index bounds for the page now shown; initialize creates it
	 * before any page is built.
	 */
	protected ComponentBindingManager componentBindingManager;
	/**
	 * One entry per node, where 1 marks a node whose checkValid currently passes; the loops fill
	 * it in index order and pass the whole array to each checkValid call.
	 */
	protected byte[] conditions;
	protected InterviewContext context;
	/**
	 * Widget that received the initial focus on the page; validation falls back to it when no
	 * other focus target is known.
	 */
	protected JComponent defaultFocusableComponent;
	/**
	 * Cleared by enablePanelComponents(false) so that no action status events fire while
	 * validation runs.
	 */
	protected boolean fireActionStatusEvents = true;
	/**
	 * Set by buildPanel when a further valid panel node follows the current page, and cleared when
	 * the page runs to the end of the array.
	 */
	protected boolean hasNextSubPanel = false;
	/**
	 * True when the current page has at least one valid optional question, whether shown or
	 * hidden.
	 */
	protected boolean hasOptional = false;
	protected InterviewClient client;
	/**
	 * Pixel width at which question labels wrap; it is also the divisor in the line-count
	 * estimate, so it must be positive whenever a question text has nonzero width.
	 */
	protected int maxLabelWidth;
	protected InterviewNode[] nodes;
	protected String panelTitle;
	/**
	 * Annotations wrap at 97 percent of this width.
	 */
	protected int preferredPanelWidth;
	/**
	 * When false, valid optional questions get no widget, but their act still runs.
	 */
	protected boolean showMore;
	protected boolean useYesNoField = true;

	/**
	 * Create a panel with the provided interview nodes, answers, context, maxLabelWidth and preferredPanelWidth.
	 * 
	 * @param nodes
	 *            the array of interview nodes that will be converted into UI controls.
	 * @param answers
	 *            the answers to be used with the interview nodes.
	 * @param context
	 *            the context to be used with the interview nodes.
	 * @param maxLabelWidth
	 *            the maximum pixel width of a displayed question label.
	 * @param preferredPanelWidth
	 *            the pixel width used for laying out annotations.
	 */
	public InterviewPanelTask(InterviewNode[] nodes, Answers answers, InterviewContext context, int maxLabelWidth,
			int preferredPanelWidth) {
		// The form must exist before initialize and buildPanel reach its panels through
		// getTaskForm.
		super(new InterviewPanelForm());
		// Creates componentBindingManager, which buildPanel needs.
		initialize();
		addListeners();
		this.nodes = nodes;
		this.answers = answers;
		this.context = context;
		this.maxLabelWidth = maxLabelWidth;
		this.preferredPanelWidth = preferredPanelWidth;
		// One condition per node; the first node is marked valid before any checkValid runs.
		conditions = new byte[nodes.length];
		conditions[0] = 1;

		componentBindingManager.currentPanelNumber = 0;
		// Builds page 0 at once; fireActionStatusChanged then refreshes the button state for it.
		buildPanel(componentBindingManager.currentPanelNumber);
		fireActionStatusChanged();
	}

	/**
	 * Create a panel with the provided interview client that specifies interview setup and supporting classes.
	 * 
	 * @param client
	 *            the interview client with interview settings to be used for building the interview panels.
	 */
	public InterviewPanelTask(InterviewClient client) {
		// Only the form and the binding manager are set up here; nodes, answers, context and
		// widths come later from setupPanel.
		super(new InterviewPanelForm());
		this.client = client;
		initialize();
		addListeners();
	}

	private void addListeners() {
	}

	private void buildPanel(int panelNumber) {
		// -1 means no node was asked for, so the first widget built on the page receives focus.
		buildPanel(panelNumber, -1);
	}

	/**
	 * Clears the panel, finds the page's panel node, runs setDefaults over every node, then walks
	 * forward from the panel node, re-evaluating each condition and dispatching on node type until
	 * the next valid panel node or the end of the array. Example with nodes [Panel, Question,
	 * Annotation, Panel, Question], all valid, page 0: the panel node is index 0, index 1 gets a
	 * widget, index 2 gets a label, and index 3 stops the walk with lastNodeIndex 2 and
	 * hasNextSubPanel true.
	 */
	final void buildPanel(int panelNumber, int nodeInFocus) {
		getTaskForm().getInterviewPanel().removeAll();
		getTaskForm().getMainPanel().validate();
		getTaskForm().getInterviewPanel().repaint();
		// A fresh list per build, so lookups no longer find bindings from the previous page.
		componentBindingManager.componentBindingList = new ArrayList();
		int i = getInterviewPanelNodeIndex(panelNumber);
		// The page's start index, later read by resetDefaultComponentValues.
		componentBindingManager.panelNodeIndex = i;
		panelTitle = ((InterviewPanel) nodes[i]).getTitle();
		hasOptional = false;
		// Recomputes conditions for all nodes and runs act on each valid non-validation node, so
		// question values are in the context before widgets read them.
		setDefaults(conditions, nodes, context);
		defaultFocusableComponent = null;
		for (i++; i < nodes.length; i++) {
			conditions[i] = nodes[i].checkValid(conditions, context);
			if (conditions[i] == 1) {
				if (nodes[i] instanceof InterviewQuestion) {
					InterviewQuestion q = (InterviewQuestion) nodes[i];
					if (q.isOptional()) {
						hasOptional = true;
						// A hidden optional question still runs its act, so its value reaches the
						// context without a widget.
						if (!showMore) {
							nodes[i].act(context);
							continue;
						}
					}
					final ComponentBinding binding = buildWidget(q, i);
					// && binds tighter than ||: the target is either the requested node, or, with
					// -1, the first widget on the page, because the list size is 1 right after the
					// first binding is added. The focus request is deferred with invokeLater so it
					// runs after the current event work.
					if (i == nodeInFocus || nodeInFocus == -1 && componentBindingManager.componentBindingList.size() == 1) {
						defaultFocusableComponent = binding.component;
						Runnable r = new Runnable() {
							public void run() {
								binding.component.requestFocus();
							}
						};
						SwingUtilities.invokeLater(r);
					}
				} else if (nodes[i] instanceof InterviewPanel) {
					// A valid panel node ends this page; the page's nodes are the ones before it.
					hasNextSubPanel = true;
					componentBindingManager.lastNodeIndex = i - 1;
					getTaskForm().getMainPanel().validate();
					getTaskForm().getInterviewPanel().validate();
					return;
				} else if (nodes[i] instanceof InterviewAnnotation) {
					buildWidget((InterviewAnnotation) nodes[i]);
				} else if (nodes[i] instanceof InterviewValidation) {
					// Validation nodes are run only by validateCurrentPanel.
					continue;
				} else {
					nodes[i].act(context); // If theres an action without a display.
					continue;
				}
			}
		}
		// Here i equals nodes.length, so lastNodeIndex is one past the last node, whereas the
		// early return above stores the index just before the next panel node.
		hasNextSubPanel = false;
		componentBindingManager.lastNodeIndex = i;
		getTaskForm().getMainPanel().validate();
		getTaskForm().getInterviewPanel().validate();
	}

	/**
	 * Adds an annotation as a full-row label that wraps at 97 percent of preferredPanelWidth.
	 */
	private void buildWidget(InterviewAnnotation annotation) {
		GridBagConstraints gbc;

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 5, 0, 0);
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		String annotationString = annotation.getExpandedAnnotation(context);
		// The HTML body lets the JLabel wrap its text over several lines.
		JLabel label = new JLabel("<html><body>" + annotationString + "</body></html>");
		// clean up for JLabel with more than one line of text.
		int displayWidth = (int)(preferredPanelWidth * .97);
		Font f = label.getFont();
		FontMetrics fm = label.getFontMetrics(f);
		// Measured on the expanded string as given, so any markup characters inside it also count
		// toward the width.
		final int annotationLength = fm.stringWidth(annotationString);
		if (annotationLength > displayWidth) {
			// Rounds the line count up; e.g. preferredPanelWidth 400 gives displayWidth 388, and a
			// 1000-pixel text gives 1000 / 388 = 2 with remainder 224, so 3 lines of one-line
			// height at width 388.
			int multiple = annotationLength / displayWidth;
			if (annotationLength % displayWidth > 0)
				multiple++;
			label.setPreferredSize(new Dimension(displayWidth, label.getPreferredSize().height * multiple));
			label.setMinimumSize(label.getPreferredSize());
		}
		getTaskForm().getInterviewPanel().add(label, gbc);
	}

	/**
	 * Picks a widget by question type: a boolean becomes a yes/no field or a check box, a type
	 * with options becomes a combo box, a password becomes a password field, and any other type
	 * becomes a text field, with a browse button for file and directory types. Except for the
	 * check box, a wrapped label precedes the widget, and the last component added takes REMAINDER
	 * to end the grid row. The new binding is registered under the node index.
	 */
	private ComponentBinding buildWidget(InterviewQuestion question, int nodeIndex) {
		FileSelectionButton browseButton = null;
		GridBagConstraints gbc = new GridBagConstraints();
		JComponent component;
		InterviewType type = question.getType();
		if (type.isBooleanType()) {
			if (useYesNoField) {
				gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.VERTICAL;
				gbc.weighty = 1;
				gbc.insets = new Insets(5, 5, 0, 0);

				String questionString = question.getExpandedQuestion(context);
				JLabel label = new JLabel("<html><body>" + questionString + "</body></html>");
				// clean up for JLabel with more than one line of text.
				Font f = label.getFont();
				FontMetrics fm = label.getFontMetrics(f);
				final int questionLength = fm.stringWidth(questionString);
				// Same rounded-up line estimate; e.g. a 450-pixel question with maxLabelWidth 200
				// gives 2 with remainder 50, so 3 lines.
				if (questionLength > maxLabelWidth) {
					int multiple = questionLength / maxLabelWidth;
					if (questionLength % maxLabelWidth > 0)
						multiple++;
					label.setPreferredSize(new Dimension(maxLabelWidth, label.getPreferredSize().height * multiple));
					label.setMinimumSize(label.getPreferredSize());
				}
				getTaskForm().getInterviewPanel().add(label, gbc);

				gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.weightx = 1.0;
				gbc.insets = new Insets(5, 0, 0, 5);
				JYesNoField yesNoField = new JYesNoField();
				// getBooleanValue calls equalsIgnoreCase on this value, so getValue must not
				// return null here.
				yesNoField.setValue(getBooleanValue(question.getValue(context)));
				// An unset or false value is written back as FALSE, so the question holds an
				// explicit answer even if the user never touches the field.
				if (!yesNoField.isYes())
					question.putValue("FALSE", context);
				getTaskForm().getInterviewPanel().add(yesNoField, gbc);
				component = yesNoField;
			} else {
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.weightx = 1;
				gbc.insets = new Insets(5, 5, 0, 5);

				// The check box carries the question text itself, so no separate label is added.
				JCheckBox checkBox = new JCheckBox();
				checkBox.setText(question.getExpandedQuestion(context));
				checkBox.setSelected(getBooleanValue(question.getValue(context)));
				if (!checkBox.isSelected())
					question.putValue("FALSE", context);
				getTaskForm().getInterviewPanel().add(checkBox, gbc);
				component = checkBox;
			}
		} else if (type.hasOptions()) {
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weighty = 1;
			gbc.insets = new Insets(5, 5, 0, 0);

			String questionString = question.getExpandedQuestion(context);
			JLabel label = new JLabel("<html><body>" + questionString + "</body></html>");
			// clean up for JLabel with more than one line of text.
			Font f = label.getFont();
			FontMetrics fm = label.getFontMetrics(f);
			final int questionLength = fm.stringWidth(questionString);
			if (questionLength > maxLabelWidth) {
				int multiple = questionLength / maxLabelWidth;
				if (questionLength % maxLabelWidth > 0)
					multiple++;
				label.setPreferredSize(new Dimension(maxLabelWidth, label.getPreferredSize().height * multiple));
				label.setMinimumSize(label.getPreferredSize());
			}
			getTaskForm().getInterviewPanel().add(label, gbc);

			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 0;
			gbc.insets = new Insets(5, 5, 0, 5);
			JComboBox comboBox = new JComboBox() {
				private static final long serialVersionUID = 1743735791447802188L;

				// Enter closes an open popup, or else is passed to the parent container; Down
				// opens a closed popup. Both keys then go through the normal combo box handling.
				public void processKeyEvent(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						if (isPopupVisible())
							hidePopup();
						else {
							getParent().dispatchEvent(e);
						}
					}
					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						if (!isPopupVisible()) {
							showPopup();
						}
					}
					super.processKeyEvent(e);
				}
			};
			InterviewOption[] options = type.getOptions();
			for (int i = 0; i < options.length; i++) {
				comboBox.addItem(new ComboBoxItem(options[i]));
			}

			// Selects the option whose value equals the current answer; with no match
			// getComboBoxItem returns null and nothing is selected.
			comboBox.setSelectedItem(getComboBoxItem(comboBox, question.getValue(context)));
			getTaskForm().getInterviewPanel().add(comboBox, gbc);
			comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
			component = comboBox;
		} else if (type.isPasswordType()) {
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weighty = 1;
			gbc.insets = new Insets(5, 5, 0, 0);

			String questionString = question.getExpandedQuestion(context);
			JLabel label = new JLabel("<html><body>" + questionString + "</body></html>");
			// clean up for JLabel with more than one line of text.
			Font f = label.getFont();
			FontMetrics fm = label.getFontMetrics(f);
			final int questionLength = fm.stringWidth(questionString);
			if (questionLength > maxLabelWidth) {
				int multiple = questionLength / maxLabelWidth;
				if (questionLength % maxLabelWidth > 0)
					multiple++;
				label.setPreferredSize(new Dimension(maxLabelWidth, label.getPreferredSize().height * multiple));
				label.setMinimumSize(label.getPreferredSize());
			}
			getTaskForm().getInterviewPanel().add(label, gbc);

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1;
			gbc.insets = new Insets(5, 5, 0, 5);
			JPasswordField password = new JPasswordField();
			// The stored answer is shown as masked text.
			password.setText(question.getValue(context));
			getTaskForm().getInterviewPanel().add(password, gbc);
			component = password;
		} else {
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.VERTICAL;
			gbc.weighty = 1;
			gbc.insets = new Insets(5, 5, 0, 0);

			String questionString = question.getExpandedQuestion(context);
			JLabel label = new JLabel("<html><body>" + questionString + "</body></html>");
			// clean up for JLabel with more than one line of text.
			Font f = label.getFont();
			FontMetrics fm = label.getFontMetrics(f);
			final int questionLength = fm.stringWidth(questionString);
			if (questionLength > maxLabelWidth) {
				int multiple = questionLength / maxLabelWidth;
				if (questionLength % maxLabelWidth > 0)
					multiple++;
				label.setPreferredSize(new Dimension(maxLabelWidth, label.getPreferredSize().height * multiple));
				label.setMinimumSize(label.getPreferredSize());
			}
			getTaskForm().getInterviewPanel().add(label, gbc);

			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			gbc.insets = new Insets(5, 5, 0, 5);
			// File and directory types leave the row open so the browse button can take the last
			// column.
			if (!type.isFileType() && !type.isDirectoryType())
				gbc.gridwidth = GridBagConstraints.REMAINDER;

			final JTextField textField = new JTextField();
			textField.setText(question.getValue(context));
			getTaskForm().getInterviewPanel().add(textField, gbc);

			browseButton = null;
			if (type.isFileType() || type.isDirectoryType()) {
				gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.insets = new Insets(5, 5, 0, 5);
				if (type.isFileType())
					browseButton = new FileBrowseButton(textField);
				else
					browseButton = new DirectoryBrowseButton(textField);
				final JTextField tmpTextField = textField;
				final int tmpNodeIndex = nodeIndex;
				// On a selection, writes the canonical path to the text field and then to the
				// question. Only when putValue accepts it are the other widgets refreshed and
				// focus returned to the field. If getCanonicalPath throws, the stack trace is
				// printed and the field keeps its old text.
				browseButton.addFileSelectionListener(new FileSelectionListener() {
					public void fileSelection(FileSelectionEvent e) {
						try {
							File file = e.getSelectedFile();
							String value = file.getCanonicalPath();
							tmpTextField.setText(value);
							// Looked up when a file is chosen, since the binding is created only
							// after this listener is registered.
							ComponentBinding cb = getComponentBinding(tmpTextField);
							if (!question.putValue(value, context))
								return;
							// Skips this node so that the reload does not overwrite the path just
							// stored.
							cb.resetDefaultComponentValues(tmpNodeIndex);
							Runnable r = new Runnable() {
								public void run() {
									tmpTextField.requestFocus();
								}
							};
							SwingUtilities.invokeLater(r);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				});
				getTaskForm().getInterviewPanel().add(browseButton, gbc);
			}
			component = textField;
		}
		// Keeps the focused widget inside the visible area of the scrolling panel and refreshes
		// button state.
		component.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				Rectangle rect = e.getComponent().getBounds();
				getTaskForm().getInterviewPanel().scrollRectToVisible(rect);
				fireActionStatusChanged();
			}
		});
		// The node index doubles as the component name.
		component.setName(Integer.toString(nodeIndex));
		ComponentBinding binding = new ComponentBinding(component, browseButton, question, nodeIndex);
		componentBindingManager.componentBindingList.add(binding);
		return binding;
	}

	/**
	 * Returns false always.
	 */
	public boolean canFinish() {
		return false;
	}

	/**
	 * Returns true always.
	 */
	public boolean canNext() {
		return true;
	}

	/**
	 * Returns true always.
	 */
	public boolean canPrevious() {
		return true;
	}

	/**
	 * Shows the help text of the question whose component has focus.
	 */
	public void displayHelp() {
		// Expects helpAvailable to have returned true: with no focused bound widget the binding is
		// null here, and blank help text raises a RuntimeException.
		JComponent comp = getComponentInFocus();
		ComponentBinding binding = getComponentBinding(comp);
		String helpText = binding.getQuestion().getHelp();
		if (helpText == null || helpText.trim().length() == 0) {
			throw new RuntimeException("Help text not found.");
		}
		String title = binding.getQuestion().getExpandedQuestion(context);
		// Runs of line breaks, tabs and spaces collapse to single spaces.
		TextDisplayTask.showDialog(title, getPanel(), helpText.replaceAll("[\r\n\t ]+", " "), false, "Help Text");
	}

	/**
	 * Makes the panel components focusable or not, and suppresses action status events while disabled.
	 * 
	 * @param enable
	 *            , if true, enables the panel components, if false, disables them.
	 */
	public void enablePanelComponents(boolean enable) {
		fireActionStatusEvents = enable;
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
			ComponentBinding componentBinding = (ComponentBinding) componentBindingManager.componentBindingList.get(i);
			// Browse buttons are toggled together with their text fields.
			componentBinding.component.setFocusable(enable);
			if (componentBinding.browseButton != null)
				componentBinding.browseButton.setFocusable(enable);
		}
	}

	/**
	 * Walks backward from the node before lastPanelNode down to the node after firstPanelNode,
	 * looking for the visible question whose tag matches. A hidden optional question with the tag
	 * makes the next visible question found, the nearest earlier one, the result. With no match it
	 * returns the lowest visible question passed, or -1 when there is none. Example: visible
	 * questions at 4 and 6 and a hidden match at 5, with lastPanelNode 7: 6 does not match, 5 sets
	 * the flag, and 4 is returned.
	 */
	protected int findQuestionIndex(String tag, int lastPanelNode, int firstPanelNode, byte[] conditions) {
		int currentVisibleQuestion = -1;
		boolean selectPreviousQuestion = false;
		for (lastPanelNode--; lastPanelNode > firstPanelNode; lastPanelNode--) {
			if (conditions[lastPanelNode] == 1 && nodes[lastPanelNode] instanceof InterviewQuestion) {
				InterviewQuestion q = (InterviewQuestion) nodes[lastPanelNode];
				if (q.isOptional() && !showMore) {
					if (q.sameTag(tag)) {
						selectPreviousQuestion = true;
					}
					continue;
				}
				currentVisibleQuestion = lastPanelNode;
				if (selectPreviousQuestion || q.sameTag(tag))
					return currentVisibleQuestion;
			}
		}
		return currentVisibleQuestion;
	}

	/**
	 * Fires an action status change and returns true.
	 */
	public boolean finish() {
		fireActionStatusChanged();
		return true;
	}

	/**
	 * Fires an event to update the status of the Next, Back and Cancel buttons.
	 */
	protected void fireActionStatusChanged() {
		if (fireActionStatusEvents)
			super.fireActionStatusChanged();
	}

	/**
	 * Case-insensitive true, yes or on give true; any other text gives false. The value must not
	 * be null.
	 */
	private boolean getBooleanValue(String value) {
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
	}

	/**
	 * Returns null when no option value matches.
	 */
	private ComboBoxItem getComboBoxItem(JComboBox comboBox, String value) {
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			ComboBoxItem item = (ComboBoxItem) comboBox.getItemAt(i);
			if (item.getOption().getValue().equals(value))
				return item;
		}
		return null;
	}

	/**
	 * Returns the ComponentBinding for the given node index.
	 * 
	 * @return the ComponentBinding bound to the node index, or null if there is none.
	 */
	protected ComponentBinding getComponentBinding(int questionIndex) {
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
			ComponentBinding componentBinding = (ComponentBinding) componentBindingManager.componentBindingList.get(i);
			if (componentBinding.getNodeIndex() == questionIndex)
				return componentBinding;
		}
		return null;
	}

	/**
	 * Matches by identity, so only the exact bound widget is found.
	 */
	private ComponentBinding getComponentBinding(JComponent component) {
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
			ComponentBinding componentBinding = (ComponentBinding) componentBindingManager.componentBindingList.get(i);
			if (componentBinding.getComponent() == component)
				return componentBinding;
		}
		return null;
	}

	/**
	 * Scans every child of the interview panel, labels and browse buttons included, so the result
	 * may have no binding; the cast expects each child to be a JComponent.
	 */
	protected JComponent getComponentInFocus() {
		int components = getTaskForm().getInterviewPanel().getComponentCount();
		for (int i = 0; i < components; i++) {
			JComponent comp = (JComponent) getTaskForm().getInterviewPanel().getComponent(i);
			if (comp != null && comp.hasFocus())
				return comp;
		}
		return null;
	}

	public JComponent getDefaultFocusableComponent() {
		return defaultFocusableComponent;
	}

	/**
	 * Null when no bound widget has focus.
	 */
	public Component getFocusedComponent() {
		ComponentBinding componentBinding = getFocusedComponentBinding();
		if (componentBinding != null)
			return componentBinding.component;
		return null;
	}

	/**
	 * Returns the ComponentBinding that is currently in focus. ComponentBinding supplies the InterviewQuestion if necessary.
	 * 
	 * @return the ComponentBinding currently in focus, or null if no component has focus.
	 */
	public ComponentBinding getFocusedComponentBinding() {
		for (int i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
			ComponentBinding componentBinding = (ComponentBinding) componentBindingManager.componentBindingList.get(i);
			if (componentBinding.component.hasFocus())
				return componentBinding;
		}
		return null;
	}

	/**
	 * Null when no bound widget has focus.
	 */
	public String getFocusedComponentHelpText() {
		ComponentBinding componentBinding = getFocusedComponentBinding();
		if (componentBinding != null)
			return componentBinding.question.getHelp();
		return null;
	}

	/**
	 * Counts valid panel nodes from the start, recomputing conditions as it goes, and returns the
	 * array index of the page's panel node. Example: valid nodes [Panel, Question, Panel,
	 * Question] with panel 1 give index 2. A RuntimeException is thrown when there are too few
	 * valid panel nodes.
	 */
	protected int getInterviewPanelNodeIndex(int panel) {
		int panelIndex = -1;
		for (int i = 0; i < nodes.length; i++) {
			conditions[i] = nodes[i].checkValid(conditions, context);
			if (conditions[i] == 1) {
				if (nodes[i] instanceof InterviewPanel) {
					panelIndex++;
				}
				if (panelIndex == panel)
					return i;
			}
		}
		throw new RuntimeException("Unable to find panel # " + panel);
	}

	/**
	 * Returns the index just before the next panel node, valid or not, or nodes.length when none
	 * follows; e.g. a page starting at 3 with the next panel node at 7 gives 6.
	 */
	protected int getLastPanelNode(int firstPanelNode) {
		int i = firstPanelNode;
		for (i++; i < nodes.length; i++) {
			if (nodes[i] instanceof InterviewPanel) {
				return i - 1;
			}
		}
		return i;
	}

	public String getPanelSubTitle() {
		return "";
	}

	public String getPanelTitle() {
		return panelTitle;
	}

	public InterviewPanelForm getTaskForm() {
		return (InterviewPanelForm) getForm();
	}

	/**
	 * True if a Valid InterviewPanel node has been found in buildPanel().
	 */
	public boolean hasNextSubPanel() {
		return hasNextSubPanel;
	}

	public boolean hasOptional() {
		return hasOptional;
	}

	/**
	 * True if we are beyond the starting InterviewPanel node.
	 */
	public boolean hasPreviousSubPanel() {
		return componentBindingManager.currentPanelNumber > 0;
	}

	public boolean hasSubPanels() {
		return true;
	}

	/**
	 * Mirrors the conditions of displayHelp: false with no focused child, with a focused child
	 * that has no binding such as a label or button, or with blank help text.
	 */
	public boolean helpAvailable() {
		JComponent comp = getComponentInFocus();
		if (comp == null)
			return false;
		ComponentBinding binding = getComponentBinding(comp);
		if (binding == null)
			return false;
		String helpText = binding.getQuestion().getHelp();
		if (helpText == null || helpText.trim().length() <= 0)
			return false;
		return true;
	}

	private void initialize() {
		// Called from both constructors, so the page number starts at 0.
		componentBindingManager = new ComponentBindingManager();
		componentBindingManager.currentPanelNumber = 0;
	}

	/**
	 * Return true if we will show all optional questions.
	 */
	public boolean isShowingMore() {
		return showMore;
	}

	/**
	 * No bound check here; when the page does not exist, buildPanel throws a RuntimeException, so
	 * callers check hasNextSubPanel first.
	 */
	public boolean nextSubPanel() {
		componentBindingManager.currentPanelNumber++;
		buildPanel(componentBindingManager.currentPanelNumber);
		fireActionStatusChanged();
		return true;
	}

	public boolean previousSubPanel() {
		// Callers check hasPreviousSubPanel first, since page -1 makes buildPanel throw.
		componentBindingManager.currentPanelNumber--;
		buildPanel(componentBindingManager.currentPanelNumber);
		fireActionStatusChanged();
		return true;
	}

	/**
	 * Fills conditions for every node and runs act on each valid node that is not a validation
	 * node, panel nodes included.
	 */
	private void setDefaults(byte[] conditions, InterviewNode[] nodes, InterviewContext context) {
		for (int i = 0; i < nodes.length; i++) {
			conditions[i] = nodes[i].checkValid(conditions, context);
			if (conditions[i] == 1) {
				if (!(nodes[i] instanceof InterviewValidation)) {
					nodes[i].act(context);
				}
			}
		}
	}

	/**
	 * Shows or hides optional questions and rebuilds the panel when the setting changes.
	 * 
	 * @param b
	 */
	public void setShowMore(boolean b) {
		if (showMore != b) {
			showMore = b;
			// Rebuilds the same page, so widgets for optional questions appear or disappear.
			buildPanel(componentBindingManager.currentPanelNumber);
		}
	}

	public void setupPanel() {
		// Only a client with interview files builds a page; the page number stays as initialize
		// left it.
		if (client != null && client.hasInterviewFiles()) {
			answers = client.getAnswers();
			context = client.getInterviewContext();
			nodes = client.getInterviewNodes(context);
			maxLabelWidth = client.getMaxLabelWidth();
			preferredPanelWidth = client.getPreferredPanelWidth();
			conditions = new byte[nodes.length];
			conditions[0] = 1;
			buildPanel(componentBindingManager.currentPanelNumber);
		}
	}

	public boolean skipPanel() {
		// True only for a client without interview files; tasks built from nodes are never
		// skipped.
		return client != null && !client.hasInterviewFiles();
	}

	/**
	 * Validates user input on widgets on the screen in a background thread and reports the result to the listener.
	 */
	public void validateCurrentPanel(final PanelValidationListener validationListener) {

		// Each exit path hands one Runnable to invokeLater, and that Runnable re-enables the
		// widgets and calls validationComplete: 0 for a failure, 1 for success.
		Thread t = new Thread() {
			public void run() {
				final Component componentInFocus = getComponentInFocus();
				// The widgets become unfocusable and status events stop until a Runnable below
				// re-enables them.
				enablePanelComponents(false);
				int i;

				// Check for required fields.
				for (i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
					final ComponentBinding componentBinding = (ComponentBinding) componentBindingManager.componentBindingList.get(i);
					if (componentBinding.getComponentValue() == null || componentBinding.getComponentValue().trim().length() == 0) {
						Runnable r = new Runnable() {
							public void run() {
								enablePanelComponents(true);
								JOptionPane.showMessageDialog(getPanel(), "Field is required");
								componentBinding.component.requestFocus();
								validationListener.validationComplete(0);
							}
						};
						SwingUtilities.invokeLater(r);
						return;
					}
				}

				// Check input for type, put values if needed.
				for (i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
					final ComponentBinding componentBinding = (ComponentBinding) componentBindingManager.componentBindingList.get(i);
					if (componentBinding.needsValidation) {
						if (!componentBinding.question.putValue(componentBinding.getComponentValue(), context)) {
							Runnable r = new Runnable() {
								public void run() {
									enablePanelComponents(true);
									JOptionPane.showMessageDialog(getPanel(), componentBinding.question.getDisplayType()
											+ " expected");
									componentBinding.component.requestFocus();
									validationListener.validationComplete(0);
								}
							};
							SwingUtilities.invokeLater(r);
							return;
						}
					}
					componentBinding.needsValidation = false;
				}

				try {
					// Answers are saved only after every widget check has passed.
					answers.save();
				} catch (IOException e1) {
					Runnable r = new Runnable() {
						public void run() {
							enablePanelComponents(true);
							if (componentInFocus != null)
								componentInFocus.requestFocus();
							else if (getDefaultFocusableComponent() != null)
								getDefaultFocusableComponent().requestFocus();
							JOptionPane.showMessageDialog(getPanel(), "Unable to save answers");
							validationListener.validationComplete(0);
						}
					};
					SwingUtilities.invokeLater(r);
					return;
				}

				// Runs each valid node's validate from the page's panel node up to the next valid
				// panel node. On the first failure the message's tag is mapped to a question node
				// and then to its binding for focus; with no binding, focus falls back to the
				// earlier focus or the default widget.
				int firstPanelNode = getInterviewPanelNodeIndex(componentBindingManager.currentPanelNumber);
				int lastPanelNode = getLastPanelNode(firstPanelNode);
				for (i = firstPanelNode + 1; i < nodes.length; i++) {
					conditions[i] = nodes[i].checkValid(conditions, context);
					if (conditions[i] == 1) {
						if (nodes[i] instanceof InterviewPanel)
							break;
						StringBuffer output = new StringBuffer();
						if (!nodes[i].validate(context, output)) {
							final String tag = InterviewNode.getQuestionTag(output);
							int questionIndex = findQuestionIndex(tag, lastPanelNode, firstPanelNode, conditions);
							final ComponentBinding componentBinding = getComponentBinding(questionIndex);
							final String message = output.toString();
							Runnable r = new Runnable() {
								public void run() {
									enablePanelComponents(true);
									JOptionPane.showMessageDialog(getPanel(), message);
									if (componentBinding != null)
										componentBinding.component.requestFocus();
									else if (componentInFocus != null)
										componentInFocus.requestFocus();
									else
										getDefaultFocusableComponent().requestFocus();
									validationListener.validationComplete(0);
								}
							};
							SwingUtilities.invokeLater(r);
							return;
						}
					}
				}

				// Success path: focus is restored and the listener receives 1.
				Runnable r = new Runnable() {
					public void run() {
						enablePanelComponents(true);
						if (componentInFocus != null)
							componentInFocus.requestFocus();
						else if (getDefaultFocusableComponent() != null)
							getDefaultFocusableComponent().requestFocus();
						validationListener.validationComplete(1);
					}
				};
				SwingUtilities.invokeLater(r);
			}
		};
		t.start();
	}

	/**
	 * Wraps an option for the combo box list; the list shows the display text when it is
	 * non-blank, or else the value.
	 */
	protected class ComboBoxItem {
		InterviewOption option;

		public ComboBoxItem(InterviewOption option) {
			this.option = option;
		}

		public InterviewOption getOption() {
			return option;
		}

		public String toString() {
			if (option.getDisplay() != null && option.getDisplay().trim().length() > 0)
				return option.getDisplay();
			return option.getValue();
		}
	}

	/**
	 * Ties one question widget to its question, its optional browse button and its node index.
	 * needsValidation marks a text value that putValue rejected, for validateCurrentPanel to
	 * retry.
	 */
	protected class ComponentBinding {
		JButton browseButton;
		public JComponent component;
		public boolean needsValidation = false;
		int nodeIndex;
		public InterviewQuestion question;

		public ComponentBinding(JComponent component, JButton browseButton, InterviewQuestion question, int nodeIndex) {
			this.component = component;
			this.browseButton = browseButton;
			this.question = question;
			this.nodeIndex = nodeIndex;
			addListeners();
		}

		private void addListeners() {
			if (component instanceof JComboBox) {
				final JComboBox comboBox = (JComboBox) component;
				DefaultComboBoxModel model = (DefaultComboBoxModel) comboBox.getModel();
				model.addListDataListener(new InterviewPanelTaskClosure(this));
				comboBox.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
					}
				});
			} else if (component instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox) component;
				checkBox.addActionListener(new InterviewPanelTaskClosure4(this));
			} else if (component instanceof JYesNoField) {
				JYesNoField yesNoField = (JYesNoField) component;
				yesNoField.addActionListener(new InterviewPanelTaskClosure6(this));
			} else {
				// Text and password fields also push their value on focus loss, below.
				component.addKeyListener(new InterviewPanelTaskClosure8(this));
				component.addFocusListener(new FocusAdapter() {
					public void focusLost(FocusEvent e) {
						// Acts only when the text differs from the stored value; a rejected value
						// sets needsValidation, while an accepted one clears it and refreshes the
						// other widgets.
						String currentValue = question.getValue(context);
						String newValue = getComponentValue();
						if (newValue != null && !newValue.equals(currentValue)) {
							if (!question.putValue(newValue, context)) {
								needsValidation = true;
							} else {
								needsValidation = false;
								resetDefaultComponentValues(nodeIndex);
							}
						}
					}
				});
			}
		}

		public JButton getBrowseButton() {
			return browseButton;
		}

		public JComponent getComponent() {
			return component;
		}

		/**
		 * String form of the widget: TRUE or FALSE for boolean widgets, the option value for a
		 * combo box, or null with no selection, and the raw text for text and password fields. Any
		 * other widget throws a RuntimeException.
		 */
		public String getComponentValue() {
			if (component instanceof JCheckBox) {
				if (((JCheckBox) component).isSelected()) {
					return "TRUE";
				} else {
					return "FALSE";
				}
			} else if (component instanceof JYesNoField) {
				if (((JYesNoField) component).isYes()) {
					return "TRUE";
				} else {
					return "FALSE";
				}
			} else if (component instanceof JComboBox) {
				ComboBoxItem item = (ComboBoxItem) ((JComboBox) component).getSelectedItem();
				if (item == null)
					return null;
				return item.getOption().getValue();
			} else if (component instanceof JTextField) {
				return ((JTextField) component).getText();
			} else {
				throw new RuntimeException("Unhandled component " + component);
			}
		}

		public int getNodeIndex() {
			return nodeIndex;
		}

		public InterviewQuestion getQuestion() {
			return question;
		}

		public boolean needsValidation() {
			return needsValidation;
		}

		/**
		 * Retrieves the value of the question on which this component binding is based and puts it into this component.
		 */
		public void reloadValue() {
			setComponentValue(question.getValue(context));
		}

		/**
		 * Re-runs the valid non-panel, non-validation nodes of the current panel and reloads the values of all other
		 * component bindings.
		 */
		void resetDefaultComponentValues(int skipNodeIndex) {
			int i;
			// Bounds come from the last buildPanel, and lastNodeIndex is exclusive here.
			for (i = componentBindingManager.panelNodeIndex + 1; i < componentBindingManager.lastNodeIndex; i++) {
				conditions[i] = nodes[i].checkValid(conditions, context);
				if (conditions[i] == 1 && !(nodes[i] instanceof InterviewPanel)
						&& !(nodes[i] instanceof InterviewValidation)) {
					nodes[i].act(context);
				}
			}
			// skipNodeIndex keeps the widget just edited from being overwritten by the reload.
			for (i = 0; i < componentBindingManager.componentBindingList.size(); i++) {
				ComponentBinding componentBinding = (ComponentBinding) componentBindingManager.componentBindingList.get(i);
				if (componentBinding.nodeIndex != skipNodeIndex)
					componentBinding.reloadValue();
			}
		}

		/**
		 * Sets the value of this component to the value supplied.
		 * 
		 * @param value
		 */
		public void setComponentValue(String value) {
			// Boolean text is read through getBooleanValue; a combo value with no matching option
			// leaves nothing selected.
			if (component instanceof JCheckBox) {
				((JCheckBox) component).setSelected(getBooleanValue(value));
			} else if (component instanceof JYesNoField) {
				((JYesNoField) component).setValue(getBooleanValue(value));
			} else if (component instanceof JComboBox) {
				JComboBox comboBox = (JComboBox) component;
				comboBox.setSelectedItem(getComboBoxItem(comboBox, value));
			} else if (component instanceof JTextField) {
				((JTextField) component).setText(value);
			} else {
				throw new RuntimeException("Unhandled component " + component);
			}
		}

		public void setValidated() {
			needsValidation = false;
		}
	}

	// This class keep track of which nodes are associated with which ComponentBinding
	protected class ComponentBindingManager {
		/**
		 * Holds ComponentBinding entries for the current page only; buildPanel replaces the list.
		 */
		public List componentBindingList = new ArrayList();
		/**
		 * Zero-based count of the valid panel node whose page is shown.
		 */
		public int currentPanelNumber;
		/**
		 * Exclusive end bound for the refresh loop in resetDefaultComponentValues.
		 */
		public int lastNodeIndex;
		/**
		 * Index of the panel node that starts the current page.
		 */
		public int panelNodeIndex;
	}
}
