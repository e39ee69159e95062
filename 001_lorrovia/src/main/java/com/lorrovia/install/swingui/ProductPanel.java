/*
 * Shows one product's instances in one of two layouts fixed at construction: a parent panel offers
 * a single combo box of existing instances, and a child panel offers radio buttons to either type
 * a new instance name or pick an existing one. The constructor lays out the widgets, decides which
 * choices are enabled from the installer's package kind and whether the product has instances,
 * fills them, and only then attaches listeners. Later user changes reach ProductPanelListeners as
 * a ProductPanelEvent carrying the name and whether it is an existing instance. The addingValues
 * flag keeps combo box refills from being reported as user choices.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.InstallerComboBox;
import com.lorrovia.delivery.swingui.InstallerLabel;
import com.lorrovia.delivery.swingui.InstallerPanel;
import com.lorrovia.delivery.swingui.InstallerRadioButton;
import com.lorrovia.delivery.swingui.InstallerTextField;
import com.lorrovia.install.Installer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class ProductPanel extends InstallerPanel {

	 
  private static final long serialVersionUID = 1L;
  private JRadioButton newEnvRadioButton = null;
  private JRadioButton existingEnvRadioButton = null;
  private JTextField envTextField = null;
  private JComboBox envComboBox = null;
  private JComboBox parentComboBox = null;
  Installer.Product product;
  boolean isParent;
  private JLabel newEnvLabel = null;
  private JLabel existingEnvLabel = null;
  private Installer installer;
  /**
   * True while setValues adds items; the combo box listeners return early so the automatic
   * selection Swing makes when the first item enters an empty combo box is not reported.
   */
  private boolean addingValues = false;

  /**
   * initialize runs before addListeners, so the radio selections and combo contents set during
   * construction fire no ProductPanelEvent; only later changes are reported.
   */
  public ProductPanel(Installer installer, Installer.Product product, boolean isParent) {
    
    super(new GridBagLayout()); 
    this.installer = installer;
    this.product = product;
    this.isParent = isParent;
    initialize();
    addListeners();
   
  }

  /**
   * Clears the displayed values without refilling them; for a child panel the typed name is
   * emptied too.
   */
  public void removeValues() {

    if (isParent) {
      getParentComboBox().removeAllItems();
    } else {
      getInstallProductComboBox().removeAllItems();
      getProductTextField().setText("");
    }
  }

  /**
   * Clears the combo box and refills it; the child's text field is not cleared here because
   * setValues overwrites it.
   */
  public void resetValues() {

    if (isParent) {
      getParentComboBox().removeAllItems();
    } else {
      getInstallProductComboBox().removeAllItems();
    }
    setValues();
  }

  private void setValues() {

    // Names are read only after resetInstanceMap and then sorted, so keys c, a, b are listed as a,
    // b, c.
    product.resetInstanceMap();
    Set<String> set = product.getInstanceMap().keySet();
    String[] instanceNames = set.toArray(new String[set.size()]);
    Arrays.sort(instanceNames);
   
    if (isParent) {
      addingValues = true;
      for (int j = 0; j < instanceNames.length; j++) {
        String name = (String) instanceNames[j];
        // Only names for which isValidInstance(name, true) holds are offered.
        if (product.isValidInstance(name, true))
          getParentComboBox().addItem(name);
      }
      addingValues = false;
      // Clears the selection Swing made when the first item was added, so no parent is chosen
      // until the user picks one; any DESELECTED event this causes is ignored by the listener.
      getParentComboBox().setSelectedIndex(-1);
    } else {
      // case of either new or existing
      addingValues = true;
      for (int i = 0; i < instanceNames.length; i++) {
        String name = (String) instanceNames[i];
        if (product.isValidInstance(name, true)) {
          getInstallProductComboBox().addItem(name);
        }
      }

      // A fixed instance name takes precedence over the default name; null and empty both count as
      // no fixed name.
      if (product.getFixedInstanceName() == null
          || product.getFixedInstanceName().isEmpty()) {
        getProductTextField().setText(product.getDefaultInstanceName());
      } else {
        getProductTextField().setText(product.getFixedInstanceName());
       }
      addingValues = false;
      // Selects the last item after addingValues is cleared, so a change of selection here reaches
      // the listener once it is attached; with a, b, c the index is 2 and c is chosen, and with no
      // items the index is -1, leaving nothing selected.
      getInstallProductComboBox().setSelectedIndex( getInstallProductComboBox().getItemCount() -1); // last one
    }   
  }

  private void initialize() {
    if (isParent) {
      initializeAsParent();
    } else {
      initializeAsChild();
      
      // Grouping makes selecting one radio button deselect the other, which is what drives the
      // DESELECTED branches of the radio listeners.
      ButtonGroup radioButtonGroup = new ButtonGroup();
      radioButtonGroup.add(getNewProductRadioButton());
      radioButtonGroup.add(getExistingProductRadioButton());

      // if patch Install then only select Existing Product
      //if base product install then":
      //  if no Existing product then only enable create new
      //  if existing product then only enable existing
      if (installer.isPatchPackage() || !installer.isProductBasePackage()) {
        // Patch or non-base packages can only update, so the new-instance choice and its name
        // field are disabled and existing is preselected, even when the instance map is empty.
        getNewProductRadioButton().setEnabled(false);
        getExistingProductRadioButton().setSelected(true);
        getNewEnvLabel().setEnabled(false);
        getProductTextField().setEnabled(false);
      } else {
        // check for fixed names for isFixedName
        if (product.getFixedInstanceName() != null
            && !product.getFixedInstanceName().isEmpty()) {
          // With a fixed name the field is hidden because the name cannot be typed; the new choice
          // stays enabled only while no instance exists.
          getProductTextField().setVisible(false);
          if (!product.getInstanceMap().isEmpty()) {
            getNewProductRadioButton().setEnabled(false);
          }
        }
        // No instances means only a new one can be created; getDefaultFocusableComponent repeats
        // this empty-map test, so focus goes to the radio button preselected here.
        if (product.getInstanceMap().isEmpty()) {
          getNewProductRadioButton().setSelected(true);
          getExistingProductRadioButton().setEnabled(false);
          getExistingEnvLabel().setEnabled(false);
          getInstallProductComboBox().setEnabled(false);
        } else {
          getExistingProductRadioButton().setSelected(true);
          getNewEnvLabel().setEnabled(false);
          getProductTextField().setEnabled(false);
        }
      }
    }
    // Fills the widgets once their enabled state is set; listeners are not attached yet, so this
    // emits no events.
    setValues();
  }

  private void addListeners() {
    if (isParent) {
      // Only the parent combo box stores the choice on the product before notifying; the child
      // combo box only notifies.
      getParentComboBox().addItemListener(new java.awt.event.ItemListener() {
        public void itemStateChanged(java.awt.event.ItemEvent e) {
          // listener can be called during values temporary addition/deletion   
          if (addingValues) {
            return;
          }
          // Handles SELECTED only; the DESELECTED event Swing sends for the previous item is
          // ignored, so each change is reported once.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            String name = (String) e.getItem();
            product.setInstanceName(name);
            fireValueChanged(name,true);
          }
        }
      });
    } else {
      getNewProductRadioButton().addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          switch (e.getStateChange()) {
            case ItemEvent.SELECTED:
              getNewEnvLabel().setEnabled(true);
              getProductTextField().setEnabled(true);
              // Reports the current text with false, marking it as a new instance name; the text
              // may be empty.
              fireValueChanged(getProductTextField().getText(),false);
              break;
            case ItemEvent.DESELECTED:
              getNewEnvLabel().setEnabled(false);
              getProductTextField().setEnabled(false);
              break;
            default:
           
          }
        }
      });
      getExistingProductRadioButton().addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          switch (e.getStateChange()) {
            case ItemEvent.SELECTED:
              getExistingEnvLabel().setEnabled(true);
              getInstallProductComboBox().setEnabled(true);
              // Reports the combo box's current item with true; this is null when the combo box
              // has no items.
              fireValueChanged((String)getInstallProductComboBox().getSelectedItem(),true);
              break;
            case ItemEvent.DESELECTED:
              getExistingEnvLabel().setEnabled(false);
              getInstallProductComboBox().setEnabled(false);
              break;
            default:
          }
        }
      });
      getProductTextField().addKeyListener(new KeyAdapter() {
        public void keyTyped(KeyEvent e) {
          // In keyTyped events the key code is VK_UNDEFINED, so the key-char test is the one that
          // matches Enter (character 10); Enter is not reported as an edit.
          if (e.getKeyCode() == KeyEvent.VK_ENTER  || e.getKeyChar() == KeyEvent.VK_ENTER) return;
          
          final Runnable r = new Runnable() {
            public void run(){
              fireValueChanged(getProductTextField().getText(),false);
            }
          };
          // Deferred because keyTyped runs before the text field inserts the typed character;
          // reading later gets the updated text, e.g. typing x after ab reports abx.
          SwingUtilities.invokeLater(r);
       }
      });
     
      getInstallProductComboBox().addItemListener(new java.awt.event.ItemListener() {
        public void itemStateChanged(java.awt.event.ItemEvent e) {
          
          // listener can be called during values temporary addition/deletion
          if (addingValues) {
            return;
          }
          if (e.getStateChange() == ItemEvent.SELECTED) {
            String name = (String) e.getItem();
            // Unlike the parent case, product.setInstanceName is not called here; listeners
            // receive the name with true.
            fireValueChanged(name,true);
          }
        }
      });
    }
  }

  /**
   * One row: the label, then the combo box, which ends the row and takes the spare width.
   */
  private void initializeAsParent() {
   
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 10, 0, 0);
    add(new InstallerLabel("Update an existing " + product.getName()), gbc);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 5, 0, 0);
    add(getParentComboBox(), gbc);
  }

  /**
   * Five rows: the new radio button; an indented label with the name field stretched across the
   * rest of the row; a 20-pixel gap; the existing radio button; an indented label with the
   * instance combo box.
   */
  private void initializeAsChild() {
   
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(0, 5, 0, 0);
    gbc.weightx = 1.0;
    add(getNewProductRadioButton(), gbc);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(5, 35, 2, 0);
    add(getNewEnvLabel(), gbc);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(5, 5, 0, 0);
    add(getProductTextField(), gbc);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    add(Box.createVerticalStrut(20), gbc);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets(0, 5, 0, 0);
    gbc.weightx = 1.0;
    add(getExistingProductRadioButton(), gbc);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(5, 35, 2, 0);
    add(getExistingEnvLabel(), gbc);
    gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    gbc.insets = new Insets(5, 5, 0, 0);
    add(getInstallProductComboBox(), gbc);
  }

  /**
   * Mirrors initialize: a parent returns its combo box, otherwise the radio button that initialize
   * selected.
   */
  JComponent getDefaultFocusableComponent() {
    if (isParent) {
      return getParentComboBox();
    }
    if (installer.isPatchPackage() || !installer.isProductBasePackage()) {
      return getExistingProductRadioButton();
    } else {
      if (product.getInstanceMap().isEmpty()) {
        return getNewProductRadioButton();
      } else {
        return getExistingProductRadioButton();
      }
    }
  }

  /**
   * Lazily creates the parent instance combo box
   * 
   * @return javax.swing.JComboBox
   */
  public JComboBox getParentComboBox() {
    // The first call builds the widget and every later call returns the same one, so layout,
    // listeners and value filling all refer to a single instance.
    if (parentComboBox == null) {
      parentComboBox = new InstallerComboBox();
    }
    return parentComboBox;
  }

  /**
   * Lazily creates the existing instance combo box
   * 
   * @return javax.swing.JComboBox
   */
  public JComboBox getInstallProductComboBox() {
    if (envComboBox == null) {
      envComboBox = new InstallerComboBox();
    }
    return envComboBox;
  }

  /**
   * Lazily creates the "Install a new" radio button
   * 
   * @return javax.swing.JRadioButton
   */
  public JRadioButton getNewProductRadioButton() {
    if (newEnvRadioButton == null) {
      newEnvRadioButton = new InstallerRadioButton();
      newEnvRadioButton.setText("Install a new " + product.getName() );
      newEnvRadioButton.setMnemonic('I');
    }
    return newEnvRadioButton;
  }

  /**
   * Lazily creates the "Update an existing" radio button
   * 
   * @return javax.swing.JRadioButton
   */
  public JRadioButton getExistingProductRadioButton() {
    if (existingEnvRadioButton == null) {
      existingEnvRadioButton = new InstallerRadioButton();
      existingEnvRadioButton.setText("Update an existing " + product.getName());
      existingEnvRadioButton.setMnemonic('S');
    }
    return existingEnvRadioButton;
  }

  /**
   * Lazily creates the new instance name text field
   * 
   * @return javax.swing.JTextField
   */
  public JTextField getProductTextField() {
    if (envTextField == null) {
      envTextField = new InstallerTextField();
      // 20 columns sets the preferred width; the child layout still stretches the field
      // horizontally.
      envTextField.setColumns(20);
    }
    return envTextField;
  }

  /**
   * Lazily creates the new instance name label
   * 
   * @return javax.swing.JLabel
   */
  public JLabel getNewEnvLabel() {
    if (newEnvLabel == null) {
      // With a fixed name the label is empty because initialize hides its text field.
      if (product.getFixedInstanceName() != null
          && !product.getFixedInstanceName().isEmpty()) {
        newEnvLabel = new InstallerLabel("");
      } else {
        newEnvLabel = new InstallerLabel("Type in a new " + product.getName() + " name");
      }
    }
    return newEnvLabel;
  }

  /**
   * Lazily creates the available instances label
   * 
   * @return javax.swing.JLabel
   */
  public JLabel getExistingEnvLabel() {
    if (existingEnvLabel == null) {
      existingEnvLabel = new InstallerLabel("Available " + product.getName() + "s");
    }
    return existingEnvLabel;
  }

  /**
   * Holds listener class and instance pairs; only ProductPanelListener entries are used here.
   */
  protected EventListenerList eventListenerList = new EventListenerList();

  protected void fireValueChanged(String newValue, boolean isExistingInstance) {

    Object[] listeners = eventListenerList.getListenerList();
    ProductPanelEvent e = null;
    // The list is a flat array of class and listener pairs, read from the end so listeners run in
    // reverse order of registration; with 2 listeners the length is 4 and i visits 2, then 0.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ProductPanelListener.class) {
        // One event is created lazily and shared by all listeners, and none is built when no
        // listener is registered.
        if (e == null) {
          e = new ProductPanelEvent(this, newValue, isExistingInstance);
        }
        ((ProductPanelListener) listeners[i + 1]).valueChanged(e);
      }
    }
  }

  public void addProductPanelListener(ProductPanelListener l) {
    eventListenerList.add(ProductPanelListener.class, l);
  }

  /**
   * Removes a listener added through addProductPanelListener.
   */
  public void removeActionListener(ProductPanelListener l) {
    eventListenerList.remove(ProductPanelListener.class, l);
  }

}
