/*
 * Shows one row per install component in a grid: a combo box of options, then a description label
 * that takes the rest of the width, then a 5-pixel gap. Each row's combo box, label and row object
 * are kept together in a binding, in the order added. add leaves each combo box empty and
 * unlistened; resetOptions fills the items, selects the row's option and attaches the listeners.
 * After that, a user selection writes the chosen index to the row as both option and action, then
 * every combo box is brought back in line with its row. resetOptions and
 * resetSelectedComponentOption cast each row to InstallComponentRow.
 */
package com.lorrovia.install.swingui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ComponentPanel extends JPanel {

    public static final String REVISION_ID = "$Id: ComponentPanel.java,v 1.8.6.1 2007/01/14 18:18:11 devuser2 Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private JPanel northPanel;
    /**
     * One binding per added row, in display order; set clears it and add appends to it.
     */
    private List /*InstallComponentBinding */bindingList = new ArrayList();

    /**
     * Default Constructor
     */
    public ComponentPanel() {
        initialize();
        addListeners();
    }

    private void initialize() {
        setLayout(new BorderLayout());
        // Uses the list background colour so the rows read as a list inside the scroll pane.
        setBackground(UIManager.getColor("List.background"));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // North Panel - Components List
        northPanel = new JPanel();
        northPanel.setLayout(new GridBagLayout());
        northPanel.setBackground(UIManager.getColor("List.background"));

        // Placed NORTH so the rows stay packed at the top instead of being stretched when the
        // viewport is taller than the rows.
        add(northPanel, BorderLayout.NORTH);
    }

    private void addListeners() {
    }

    private void addListeners(ComponentRow componentRow, JComboBox optionsComboBox) {
    }

    class OptionsActionListener implements ActionListener {

        public static final String REVISION_ID = "$Id: ComponentPanel.java,v 1.8.6.1 2007/01/14 18:18:11 devuser2 Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

        ComponentRow componentRow;

        public OptionsActionListener(ComponentRow componentRow) {
            this.componentRow = componentRow;
        }

        public void actionPerformed(ActionEvent ae) {
            JComboBox comboBox = (JComboBox) ae.getSource();
            componentRow.setOption(comboBox.getSelectedIndex());
            componentRow.setAction(comboBox.getSelectedIndex());
        }
    }

    /*
     * Sets the ComponentPanel's ComponentRow List
     */
    public void set(List /*ComponentRow */componentRowList) {
        // Old bindings and widgets are dropped and the panel is revalidated before the new rows go
        // in, so a second call replaces rows rather than appending; an empty list leaves an empty
        // panel.
        bindingList.clear();
        northPanel.removeAll();
        northPanel.validate();
        northPanel.repaint();
        for (int i = 0; i < componentRowList.size(); i++) {
            ComponentRow componentRow = (ComponentRow) componentRowList.get(i);
            add(componentRow);
        }
    }

    /*
     * Adds a ComponentRow to the ComponentPanel
     */
    public void add(ComponentRow componentRow) {
        GridBagConstraints gbc;

        // Created with no items; items, the selection and the listeners are only supplied later by
        // resetOptions.
        JComboBox optionsComboBox = new JComboBox();
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        northPanel.add(optionsComboBox, gbc);

        JLabel descriptionLabel = new JLabel(componentRow.getDescription());
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER ends the grid row after the label, so the next component starts a new row;
        // weightx 1.0 gives the label all the spare width.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 5, 3, 0); // top, left, bottom, right
        northPanel.add(descriptionLabel, gbc);

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        // The strut sits on its own grid row and spaces consecutive component rows 5 pixels apart.
        northPanel.add(Box.createVerticalStrut(5), gbc);

        addListeners(componentRow, optionsComboBox);

        // The binding creates its listeners but does not attach them; addListener does that.
        InstallComponentBinding installComponentBinding = new InstallComponentBinding(
                this, componentRow, optionsComboBox, descriptionLabel);
        bindingList.add(installComponentBinding);
        northPanel.validate();
    }

    /**
     * Resets all the combo boxes (options) for all the components
     */
    public void resetOptions() {
        for (int i = 0; i < bindingList.size(); i++) {
            InstallComponentBinding componentBinding = (InstallComponentBinding) bindingList.get(i);
            // Every row added here must be an InstallComponentRow, or this cast throws
            // ClassCastException.
            InstallComponentRow componentRow = (InstallComponentRow) componentBinding.getComponentRow();
            JComboBox comboBox = componentBinding.getComboBox();
            // remove listeners from binding
            componentBinding.removeListeners();
            ((DefaultComboBoxModel) comboBox.getModel()).removeAllElements();
            Object[] optionsArray = componentRow.getOptions();
            for (int j = 0; j < optionsArray.length; j++) {
                ((DefaultComboBoxModel) comboBox.getModel()).addElement(optionsArray[j]);
            }
            // set selected option to be that returned by
            // the componentRow control
            comboBox.setSelectedIndex(componentRow.getOption());
            // enable the combo box and its label only if there is a choice
            componentBinding.setEnabled(componentRow.getOptions().length > 1);
            // add default listeners
            componentBinding.addListener();
        }
    }

    /*
     * Check selected component options. If the presented option is not the
     * same as the InstallComponentRow's, reset the combo box to match it.
     */
    void resetSelectedComponentOption() {
        // for each InstallComponentRow option
        for (int i = 0; i < bindingList.size(); i++) {
            InstallComponentBinding componentBinding = (InstallComponentBinding) bindingList.get(i);
            InstallComponentRow componentRow = (InstallComponentRow) componentBinding.getComponentRow();
            JComboBox comboBox = componentBinding.getComboBox();
            // Only combo boxes whose selection differs from their row are touched, so rows already
            // in line fire nothing.
            if (comboBox.getSelectedIndex() != componentRow.getOption()) {
                // remove the listeners from the binding
                componentBinding.removeListeners();
                // set the UI option to match that
                // returned by the componentRow control
                comboBox.setSelectedIndex(componentRow.getOption());
                // add default listeners
                componentBinding.addListener();
            }
        }
    }

    /*
     * Gets the ComponentPanel's InstallComponentBinding List
     */
    public List /*InstallComponentBinding */getComponentBindingList() {
        // Returns the live list, not a copy, so changes made by the caller alter the panel's
        // bindings.
        return bindingList;
    }

    /*
     * Gets the ComponentPanel's JComboBox List
     */
    public List /*JComboBox */getComponentList() {
        // A new list on each call, holding the combo boxes in row order.
        List componentList = new ArrayList();
        for (int i = 0; i < bindingList.size(); i++) {
            InstallComponentBinding binding = (InstallComponentBinding) bindingList.get(i);
            componentList.add(binding.getComboBox());
        }
        return componentList;
    }

    /**
     * Ties one row to its combo box and label and owns the listeners, so they can be detached and
     * attached again around code-driven changes.
     */
    public static class InstallComponentBinding {

        public static final String REVISION_ID = "$Id: ComponentPanel.java,v 1.8.6.1 2007/01/14 18:18:11 devuser2 Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

        private ComponentRow componentRow;
        private JComboBox comboBox;
        private JLabel label;
        /**
         * The same listener instances are kept so that removeListeners can remove exactly what
         * addListener added.
         */
        private ComboBoxItemListener comboBoxItemListener;
        private ComboBoxFocusListener comboBoxFocusListener;

        private final ComponentPanel componentPanel;

        public InstallComponentBinding(
                ComponentPanel componentPanel,
                ComponentRow componentRow,
                JComboBox comboBox,
                JLabel label) {
            this.componentPanel = componentPanel;
            this.componentRow = componentRow;
            this.comboBox = comboBox;
            this.label = label;
            this.comboBoxItemListener = new ComboBoxItemListener();
            this.comboBoxFocusListener = new ComboBoxFocusListener(this);
        }

        public void setEnabled(boolean b) {
            this.comboBox.setEnabled(b);
            this.label.setEnabled(b);
        }

        public JComboBox getComboBox() {
            return this.comboBox;
        }

        public ComponentRow getComponentRow() {
            return this.componentRow;
        }

        public JLabel getLabel() {
            return this.label;
        }

        /**
         * Each call registers the listeners again, so calls are paired with removeListeners, as
         * both reset methods do.
         */
        public void addListener() {
            this.comboBox.addItemListener(comboBoxItemListener);
            this.comboBox.addFocusListener(comboBoxFocusListener);
        }

        public void removeListeners() {
            this.comboBox.removeItemListener(comboBoxItemListener);
            this.comboBox.removeFocusListener(comboBoxFocusListener);
        }

        class ComboBoxItemListener implements ItemListener {

            public void itemStateChanged(ItemEvent ie) {
                // Only SELECTED events act; the DESELECTED event for the previous item is ignored,
                // so each change is handled once.
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    JComboBox comboBox = (JComboBox) ie.getSource();
                    int i = comboBox.getSelectedIndex();
                    // Picking the option the row already has, such as 2 when the row's option is
                    // 2, writes nothing.
                    if (componentRow.getOption() != i) {
                        componentRow.setOption(i);
                        componentRow.setAction(i);
                        // Brings any combo box whose selection no longer matches its row back in
                        // line after the row was updated.
                        componentPanel.resetSelectedComponentOption();
                    }
                }
            }
        }

        /**
         * Static, so it reaches the enclosing panel through the binding it is given.
         */
        static class ComboBoxFocusListener extends FocusAdapter {

            private final InstallComponentBinding binding;

            ComboBoxFocusListener(InstallComponentBinding binding) {
                this.binding = binding;
            }

            public void focusGained(FocusEvent fe) {
                JComboBox c = (JComboBox) fe.getSource();
                // The combo box sits directly in northPanel, so its bounds are in northPanel's
                // coordinates; scrolling that rectangle into view keeps a combo box that gains
                // focus by keyboard visible in the scroll pane.
                this.binding.componentPanel.northPanel.scrollRectToVisible(c.getBounds());
            }
        }
    }
}
