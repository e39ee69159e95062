/*
 * Stacks instance-selection panels and intro labels vertically inside a padded grid panel at the
 * top of the form's main panel. Callers add rows in display order through the addProductPanel
 * overloads, each optionally followed by a vertical gap, and buildPanel returns the lazily built
 * main panel.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.Form;
import com.lorrovia.delivery.swingui.InstallerLabel;
import com.lorrovia.delivery.swingui.InstallerPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProductPanelForm extends Form {

  private JPanel mainPanel = null;
  private JPanel installProductPanel = null;
  
  /**
   * Builds the form, satisfying the Form abstract method contract
   * 
   * @return the built panel
   */
  protected Container buildPanel() {
    return getMainPanel();
  }

  /**
   * Lazily creates the main form panel
   * 
   * @return the main panel
   */
  public JPanel getMainPanel() {
    if (mainPanel == null) {
      mainPanel = new InstallerPanel();
      mainPanel.setFocusable(false);
      mainPanel.setLayout(new BorderLayout());
      // NORTH keeps the stack at its preferred height at the top, leaving any extra height empty
      // below.
      mainPanel.add(getInstallProductPanel(), BorderLayout.NORTH);
    }
    return mainPanel;
  }
  
  /**
   * Lazily creates the InstallProductchoice panel
   * @return the panel
   */
  protected JPanel getInstallProductPanel() {
    
    if (installProductPanel == null) {
      installProductPanel = new InstallerPanel();
      installProductPanel.setFocusable(false);
      installProductPanel.setLayout(new GridBagLayout());
      // Adds 10 pixels of empty padding on each side.
      installProductPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }
    return installProductPanel;
   
  }
  
 
  /**
   * Adds ProductPanel
   */
  public void addProductPanel(ProductPanel productPanel) {
    // -1 means no gap follows.
    addProductPanel(productPanel, -1);
  }
 
  /**
   * Adds ProductPanel followed by vertical space of the given size
   */
  public void addProductPanel(ProductPanel productPanel, int horizontalSpacing) {
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    // REMAINDER makes each added item end its row, so items stack in call order.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    getInstallProductPanel().add(productPanel, gbc);  
    addHorizontalSpace(horizontalSpacing);
  }
  /**
   * Adds InstallerLabel intro text 
   */
  public void addProductPanel(String text, int horizontalSpacing) {
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    JLabel message = new InstallerLabel(text);
    Font font = message.getFont();
    // Same font family, plain style, two points larger, so 12 becomes 14.
    Font newFont = new Font(font.getName(),Font.PLAIN,font.getSize() + 2);
    message.setFont(newFont);
    getInstallProductPanel().add(message, gbc);  
    addHorizontalSpace(horizontalSpacing);
  }
  /**
   * Adds vertical space of "pixels"
   */
  public void addHorizontalSpace( int pixels) {
    
    // Zero or negative sizes add nothing, which is how -1 skips the gap.
    if (pixels <= 0)
      return;
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    // A strut of the given height, for example 20 pixels, takes a row of its own.
    getInstallProductPanel().add(Box.createVerticalStrut(pixels), gbc); 
  } 
}
