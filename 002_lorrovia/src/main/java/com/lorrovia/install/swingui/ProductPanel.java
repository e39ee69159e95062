/*
 * Builds a Swing panel for choosing a product instance, in one of two modes fixed at construction.
 * A parent panel offers only a combo box of existing instances. A child panel uses two radio
 * buttons to choose between typing a new name and picking an existing instance. The constructor
 * lays out the widgets and fills the combo box from the product's instance map, and only then
 * attaches listeners, so the initial selections raise no events. User changes end in
 * fireValueChanged, which passes the chosen name and an existing-instance flag to each registered
 * ProductPanelListener. The addingValues flag, shared by setValues and the combo box listeners,
 * silences events while the list is refilled.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.install.Installer;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The <code>ProductPanel</code> class allows the installer to select product
 */
public class ProductPanel extends JPanel
{

	/**
	 * revision tracking
	 */
	public static final String REVISION_ID = "$Id: ProductPanel.java,v 1.7 2006/06/20 15:00:29 jdoe Exp $";

	/**
	 * tag tracking
	 */
	public final static String REVISION_TAG = "$Name: delivery_1_4_14 $";

     

    /**
     * These widgets are created lazily by their getters, which the layout, listener and value code
     * all call, so each is built once, on first use.
     */
    private javax.swing.JRadioButton newEnvRadioButton = null;
    private javax.swing.JRadioButton existingEnvRadioButton = null;
    private javax.swing.JTextField envTextField = null;

    /**
     * Backs getInstallProductComboBox, the child panel's list of existing instances;
     * parentComboBox is used instead when isParent is true.
     */
    private javax.swing.JComboBox envComboBox = null;
    private javax.swing.JComboBox parentComboBox = null;
    /**
     * Supplies the instance names and the product name shown in every label and button text.
     */
    Installer.Product product;
    /**
     * is this a parent panel
     */
    boolean isParent;
    private javax.swing.JLabel newEnvLabel = null;
    private javax.swing.JLabel existingEnvLabel = null;

    private Installer installer;
    
    /**
     * True only while setValues is adding items. The combo box item listeners return early while
     * it is set, so refilling the list never looks like a user choice.
     */
    private boolean addingValues = false;
    
    /**
     * use to keep track of connected listeners to product panel changes
     */
    protected javax.swing.event.EventListenerList listenerList = new javax.swing.event.EventListenerList();

    /**
     * Order matters: initialize must run before addListeners, so that the default radio selection
     * and the initial list fill do not reach listeners.
     */
    public ProductPanel(Installer installer, Installer.Product product, boolean isParent)
    {
        super(new java.awt.GridBagLayout());
        this.installer = installer;
        this.product = product;
        this.isParent = isParent;
        initialize();
        addListeners();
    }
    /**
     * Empties the active combo box (and, for a child, the typed name) without refilling it;
     * resetValues is the variant that repopulates.
     */
    public void removeValues()
    {
        if (isParent)
        {
            getParentComboBox().removeAllItems();
        }
        else
        {
            getInstallProductComboBox().removeAllItems();
            getProductTextField().setText("");    
        }
        
    }

    /**
     * Clears the active list and rebuilds it from a freshly reset instance map, ending with no
     * selection.
     */
    public void resetValues()
    {
        if (isParent)
        {
            getParentComboBox().removeAllItems();
        }
        else
        {
            getInstallProductComboBox().removeAllItems();   
        }
        setValues();
    }
    
    
    /**
     * Rebuilds the instance map, then adds the valid instance names in sorted order to whichever
     * combo box this panel shows.
     */
    private void setValues()
    {
        product.resetInstanceMap();
        Set set = product.getInstanceMap().keySet();
        // Copies the key set into an array so the names can be sorted; keys must be Strings or the
        // cast fails.
        String[] instanceNames = (String[])set.toArray(new String[set.size()]);

        // Sorts names alphabetically. For example, keys {"prod", "dev"} are listed as "dev", then
        // "prod".
        Arrays.sort(instanceNames);

        if (isParent)
        {
            String name;

            // With the default model, adding the first item to an empty combo box selects it and
            // fires SELECTED; the flag keeps that from being reported.
            addingValues = true;
            for (int j = 0; j < instanceNames.length; j++)
            {
                name = instanceNames[j];

                if (product.isValidInstance(name, true))
                    getParentComboBox().addItem(name);
            }
            // The flag is cleared before clearing the selection; deselecting fires only
            // DESELECTED, which the listener ignores, so no event is sent.
            addingValues = false;
            getParentComboBox().setSelectedIndex(-1);
            
        }
        else
        {
            String name;

            addingValues = true;
            for (int i = 0; i < instanceNames.length; i++)
            {
                name = instanceNames[i];

                if (product.isValidInstance(name, true))
                    getInstallProductComboBox().addItem(name);
            }
            addingValues = false;
            getInstallProductComboBox().setSelectedIndex(-1);
        }
    }

    /**
     * For a child panel, the radio buttons join a ButtonGroup so that selecting one deselects the
     * other, which drives the enable and disable logic in addListeners.
     */
    private void initialize()
    {
        if (isParent)
        {
            initializeAsParent();
        }
        else
        {
            initializeAsChild();
            ButtonGroup radioButtonGroup = new ButtonGroup();

            radioButtonGroup.add(getNewProductRadioButton());
            radioButtonGroup.add(getExistingProductRadioButton());

            // Only a non-patch base package may create a new instance. In every other case the
            // "new" choice is disabled and an existing instance must be picked.
            if (!installer.isPatchPackage() && installer.isProductBasePackage())
            {
                getNewProductRadioButton().setSelected(true);
                getExistingEnvLabel().setEnabled(false);
                getInstallProductComboBox().setEnabled(false);
            }
            else
            {
                getNewProductRadioButton().setEnabled(false);
                getExistingProductRadioButton().setSelected(true);
                getNewEnvLabel().setEnabled(false);
                getProductTextField().setEnabled(false);
            }

        }

        // Fills the combo box once at construction; this runs before listeners exist.
        setValues();
    }
    
    /**
     * Attaches the handlers that turn widget changes into fireValueChanged calls; DESELECTED radio
     * events only disable widgets and notify nobody.
     */
    private void addListeners()
    {
        if (isParent)
        {
            getParentComboBox().addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                	// Ignores selection changes caused by setValues filling the list.
                	if (addingValues)
                		return;
                	
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        String name = (String)e.getItem();
                        fireValueChanged(name, true);
                   }
                }
            });
        }
        else
        {
            getNewProductRadioButton().addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    switch (e.getStateChange())
                    {
                    case ItemEvent.SELECTED:
                        getNewEnvLabel().setEnabled(true);
                        getProductTextField().setEnabled(true);
                        // Switching to the "new" choice reports whatever text is already typed,
                        // which may be empty, as a non-existing instance.
                        fireValueChanged(getProductTextField().getText(), false);
                        break;
                    case ItemEvent.DESELECTED:
                        getNewEnvLabel().setEnabled(false);
                        getProductTextField().setEnabled(false);
                        break;
                    }
                }
            });

            getExistingProductRadioButton().addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                    switch (e.getStateChange())
                    {
                    case ItemEvent.SELECTED:
                        getExistingEnvLabel().setEnabled(true);
                        getInstallProductComboBox().setEnabled(true);
                        // Reports the current combo selection, which is null if nothing has been
                        // picked since the last fill.
                        fireValueChanged((String)getInstallProductComboBox().getSelectedItem(), true);
                        break;
                    case ItemEvent.DESELECTED:
                        getExistingEnvLabel().setEnabled(false);
                        getInstallProductComboBox().setEnabled(false);
                        break;
                    }
                }
            });

            getProductTextField().addKeyListener(new java.awt.event.KeyAdapter()
            {
                public void keyTyped(java.awt.event.KeyEvent e)
                {
                    // Enter is skipped, so it sends no event.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyChar() == KeyEvent.VK_ENTER)
                    {
                        return;
                    }

                    // keyTyped runs before the typed character reaches the field's document, so
                    // the read is deferred to the event queue; by then getText includes the new
                    // character.
                    Runnable r = new Runnable()
                    {
                        public void run()
                        {
                            fireValueChanged(getProductTextField().getText(), false);
                        }
                    };
                    SwingUtilities.invokeLater(r);
                }
            });
            
            getInstallProductComboBox().addItemListener(new java.awt.event.ItemListener()
            {
                public void itemStateChanged(java.awt.event.ItemEvent e)
                {
                	if (addingValues)
                		return;
                	
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        String name = (String)e.getItem();
                        fireValueChanged(name, true);
                   }
                }
            });
        }
    }

    /**
     * Puts the label and the parent combo box on one row; REMAINDER on the combo box ends that
     * row.
     */
    private void initializeAsParent()
    {
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 10, 0, 0);

        add(new JLabel("Update an existing " + product.getName()), gbc);

        gbc = new java.awt.GridBagConstraints();

        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 0, 0);
        add(getParentComboBox(), gbc);

    }
    
    /**
     * Lays out two groups top to bottom: the "new" radio button over an indented label and text
     * field, a 20-pixel strut, then the "existing" radio button over an indented label and combo
     * box.
     */
    private void initializeAsChild()
    {
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 5, 0, 0);
        gbc.weightx = 1.0;
        add(getNewProductRadioButton(), gbc);

        gbc = new java.awt.GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        // The 35-pixel left inset indents the label under its radio button; the field that follows
        // fills the rest of the row.
        gbc.insets = new Insets(5, 35, 2, 0);
        add(getNewEnvLabel(), gbc);

        gbc = new java.awt.GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 0, 0);
        add(getProductTextField(), gbc);

        gbc = new java.awt.GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        add(Box.createVerticalStrut(20), gbc);

        gbc = new java.awt.GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 5, 0, 0);
        gbc.weightx = 1.0;
        add(getExistingProductRadioButton(), gbc);

        gbc = new java.awt.GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 35, 2, 0);
        add(getExistingEnvLabel(), gbc);

        gbc = new java.awt.GridBagConstraints();
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 5, 0, 0);
        add(getInstallProductComboBox(), gbc);
    }
    /**
     * Return the JComponent that should get the default focus in this panel if any.
     *
     * @return A <code>JComponent</code> that should get the default focus in this panel if any.
     */
    javax.swing.JComponent getDefaultFocusableComponent()
    {
    	// Uses the same package test as initialize, so focus goes to whichever radio button starts
    	// out enabled and selected.
    	if (isParent)
    	{
    		return getParentComboBox();
    	}
        if (!installer.isPatchPackage() && installer.isProductBasePackage())
            return getNewProductRadioButton();
        else
            return getExistingProductRadioButton();
    }

    public javax.swing.JComboBox getParentComboBox()
    {
        if (parentComboBox == null)
        {
            parentComboBox = new javax.swing.JComboBox();
        }
        return parentComboBox;
    }
    public javax.swing.JComboBox getInstallProductComboBox()
    {
        if (envComboBox == null)
        {
            envComboBox = new javax.swing.JComboBox();
        }
        return envComboBox;
    }

    public javax.swing.JRadioButton getNewProductRadioButton()
    {
        if (newEnvRadioButton == null)
        {
            newEnvRadioButton = new javax.swing.JRadioButton();
            newEnvRadioButton.setText("Create a new " + product.getName());
            newEnvRadioButton.setMnemonic(java.awt.event.KeyEvent.VK_R);
        }
        return newEnvRadioButton;
    }

    public javax.swing.JRadioButton getExistingProductRadioButton()
    {
        if (existingEnvRadioButton == null)
        {
            existingEnvRadioButton = new javax.swing.JRadioButton();
            existingEnvRadioButton.setText("Select an existing " + product.getName());
            existingEnvRadioButton.setMnemonic(java.awt.event.KeyEvent.VK_S);
        }
        return existingEnvRadioButton;
    }

    public javax.swing.JTextField getProductTextField()
    {
        if (envTextField == null)
        {
            envTextField = new javax.swing.JTextField();
            // Twenty columns sets the preferred width; in the child layout, HORIZONTAL fill may
            // stretch the field wider.
            envTextField.setColumns(20);
        }
        return envTextField;
    }

    public javax.swing.JLabel getNewEnvLabel()
    {
        if (newEnvLabel == null)
        {
            newEnvLabel = new javax.swing.JLabel("Type in a new " + product.getName() + " name");
        }
        return newEnvLabel;
    }

    public javax.swing.JLabel getExistingEnvLabel()
    {
        if (existingEnvLabel == null)
        {
            existingEnvLabel = new javax.swing.JLabel("Available " + product.getName() + "s");
        }
        return existingEnvLabel;
    }
    /**
     * Notify listeners when a value "changes"
     *
     */
    protected void fireValueChanged(String newValue,
                                     boolean isExistingInstance)
    {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ProductPanelEvent e = null;

        // The listener list stores pairs of listener class and listener, so the loop steps by two
        // from the last pair; index i holds the class and i + 1 the listener.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            // The listener Class is looked up once and cached in the static field; later calls
            // compare against the cached object.
            if (listeners[i] == (productPanelListenerClass == null ?
                (productPanelListenerClass =
                    classForName("com.lorrovia.install.swingui.ProductPanelListener")) :
                        productPanelListenerClass))
            {
                // One event object is built lazily and shared by all matching listeners, so
                // nothing is allocated when no listener is registered.
                if (e == null)
                {
                    e = new ProductPanelEvent(this, newValue, isExistingInstance);
                }
                ((ProductPanelListener)listeners[i + 1]).valueChanged(e);
            }
        }
    }

    /**
     * Add the specified listener to this panel.
     */
    public void addProductPanelListener(ProductPanelListener l)
    {
        // Registers under the same cached Class used in fireValueChanged; the identity test there
        // only matches entries added this way.
        listenerList.add(productPanelListenerClass == null ?
            (productPanelListenerClass =
                classForName("com.lorrovia.install.swingui.ProductPanelListener")) :
                    productPanelListenerClass,
            l);
    }

    /**
     * Remove the specified listener from this panel.
     */
    public void removeActionListener(ProductPanelListener l)
    {
        listenerList.remove(productPanelListenerClass == null ?
            (productPanelListenerClass =
                classForName("com.lorrovia.install.swingui.ProductPanelListener")) :
                    productPanelListenerClass,
            l);
    }
    /**
     * Shared by all panels. It is filled lazily on first add, remove or fire, and stays null until
     * then.
     */
    static Class productPanelListenerClass;

    /**
     * Turns a failed lookup into NoClassDefFoundError, an unchecked error, so the callers need no
     * throws clause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
