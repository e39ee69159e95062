/*
 * Builds the form's Swing tree on demand: a main panel holds a bordered "Components" area, which
 * holds a scroll pane whose view is the ComponentPanel. Each getter creates its part on the first
 * call and returns the same instance after that, so getMainPanel builds the whole chain.
 * getComponentPanel may also be called first; the scroll pane then wraps that same instance. The
 * container panels and the scroll pane are made non-focusable, so keyboard focus moves among the
 * widgets inside the component panel.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.Form;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

public class ComponentPanelForm extends Form {

    public static final String REVISION_ID = "$Id: ComponentPanelForm.java,v 1.8 2006/06/20 15:00:29 devuser1 Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    // Main panel
    private JPanel mainPanel = null;

    private JScrollPane scrollPane = null;

    private ComponentPanel componentPanel = null;

    // Component Area Panel
    private JPanel componentAreaPanel = null;

    /**
     * The form's content is the main panel; asking for it builds the full tree if it does not
     * exist yet.
     */
    protected Container buildPanel() {
        return getMainPanel();
    }

    /**
     * This method initializes mainPanel
     *
     * @return javax.swing.JPanel
     */
    public JPanel getMainPanel() {
        if (mainPanel == null) {

            mainPanel = new JPanel();
            mainPanel.setFocusable(false);
            mainPanel.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            // BOTH fill with weight 1 on each axis lets the component area grow with the form in
            // both directions; the REMAINDER width and height make it the only cell.
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridheight = GridBagConstraints.REMAINDER;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.insets = new Insets(0, 5, 5, 5); // top, left, bottom, right

            mainPanel.add(getComponentAreaPanel(), gbc);
        }
        return mainPanel;
    }

    /**
     * This method initializes componentAreaPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getComponentAreaPanel() {
        if (componentAreaPanel == null) {
            componentAreaPanel = new JPanel();
            componentAreaPanel.setFocusable(false);
            componentAreaPanel.setLayout(new BorderLayout());

            // CENTER gives the scroll pane all the space inside the border.
            componentAreaPanel.add(getScrollPane(), BorderLayout.CENTER);

            // Set style for this form in UI
            TitledBorder titledBorder = BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(), " Components ");
            // The empty border lies inside the titled one, padding the scroll pane 5 pixels from
            // the etched line on the left, right and bottom.
            CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(
                    titledBorder, BorderFactory.createEmptyBorder(0, 5, 5, 5));
            componentAreaPanel.setBorder(compoundBorder);
        }
        return componentAreaPanel;
    }

    /**
     * This method initializes scrollPane
     *
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setFocusable(false);
            // Adding to the viewport makes the component panel the scrolled view, so rows that
            // overflow the area become scrollable.
            scrollPane.getViewport().add(getComponentPanel());
        }
        return scrollPane;
    }

    /**
     * This method initializes componentPanel
     *
     * @return com.lorrovia.install.swingui.ComponentPanel
     */
    public ComponentPanel getComponentPanel() {
        if (componentPanel == null) {
            componentPanel = new ComponentPanel();
            componentPanel.setFocusable(false);
        }
        return componentPanel;
    }
}
