package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.PanelValidationListener;
import com.lorrovia.install.InstallOption;
import com.lorrovia.install.Installer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Provides a new environment name or selection of an existing environment.
 */
public class ProductPanelTask extends InstallWizardPanelTaskBase {
	private UIInstaller installer;
	private ProductPanelGroup productPanelGroup = new ProductPanelGroup();
	private ProductPanel installProductPanel;
	private Installer.Package currentPackage = null;
	
	public ProductPanelTask(UIInstaller installer) {
		super(new ProductPanelForm());
		this.installer = installer;
		initialize();
		addFormListeners();
	}
	
	/**
	 * Place initialization code in this method instead of overriding the constructor.
	 */
	private void initialize() {
	}
	
	/**
	 * Place event listeners in this method instead of overriding the constructor.
	 */
	private void addFormListeners() {
	}
	
	/**
	 * Every path returns false, so the panel is always shown. The fixed-name pass runs only when
	 * every product in the list has a fixed instance name; one product without one leaves all
	 * instance names untouched.
	 */
	public boolean skipPanel() {
		// Examine the product list to determine whether all of the prerequisite products
		// have fixed instance names.
		Installer.Product product = installer.getProduct();
		@SuppressWarnings("unchecked")
		List<Installer.Product> productList = product.getProductList();
	  	for (int i = 0; i < productList.size(); i++) {
			product = productList.get(i);
			if (product.getFixedInstanceName() == null) {
				return false;
			}
	  	}
		// Use each prerequisite product's fixed instance name as the instance name
		// of that product.
	  	for (int i = 0; i < productList.size(); i++) {
			product = productList.get(i);
			product.setInstanceName(product.getFixedInstanceName());
	  	}		
	  	return false;
	}
	
	ProductPanelForm getTaskForm() {
		return (ProductPanelForm)getForm();
	}
	
	@Override
	public void setupPanel() {
		// The form is rebuilt only on the first call or after the current package changes;
		// otherwise the user's earlier choices stay on the form.
		if (rebuildPanel()) {
			// Clear all existing panels.
			productPanelGroup.removeAll();
			getTaskForm().getInstallProductPanel().removeAll();
			// Loop through the prerequisite products to determine whether each product
			// is a fixed instance or not.
			@SuppressWarnings("unchecked")
			List<Installer.Product> productList = installer.getProduct().getProductList();
			// Skip the last product in the list (it is the product for the current package).
			if (!productList.isEmpty()) {
				productList.remove(productList.size()-1);
			}
			for (Installer.Product product : productList) {
				ProductPanel productPanel = new ProductPanel(installer, product, true);
				if (product.getFixedInstanceName() == null) {
					// Fixed products get a text line instead of the editable panel, but their
					// panel still joins the group below, so group indexes follow the product list
					// order.
					getTaskForm().addProductPanel(productPanel, 10);
				} else {
					getTaskForm().addProductPanel("Installation name: " + product.getFixedInstanceName(), 0);
				}
				productPanelGroup.add(productPanel);
			}
			
			// Create a panel to allow the user to specify a sufficiently unique installation name
			// for the current product.
			getTaskForm().addHorizontalSpace(10);
			Installer.Product installProduct = installer.getProduct();
			// The product being installed gets its panel after all prerequisites, so its group
			// index is always the last one.
			installProductPanel = new ProductPanel(installer, installProduct, false);
			getTaskForm().addProductPanel(installProductPanel, 0);
			productPanelGroup.add(installProductPanel);
			
			// Recorded only after the form is fully built; rebuildPanel compares against it.
			currentPackage = installer.getCurrentPackage();
		}
	}	
	
	private boolean rebuildPanel() {
		// Reference comparison: a different Package object triggers a rebuild even if it describes
		// the same package. A null currentPackage forces the first build.
		if (currentPackage != null && currentPackage == installer.getCurrentPackage()) {
			return false;
		} else {
			return true;
		}
	}	
	
	public JComponent getDefaultFocusableComponent() {
		return productPanelGroup.getDefaultFocusableComponent();
	}
	
	
	/**
	 * An empty name is not reported here; only a non-empty name that clashes or fails
	 * isValidInstanceName produces a message.
	 */
	public String getPanelError() {
		// If the user chose to create a new product, make sure that the name
		// is not already used and is valid. If no error, return null.
		if (installProductPanel.getNewProductRadioButton().isSelected()) {
			String productInstanceName = installProductPanel.getProductTextField().getText();
			if (productInstanceName != null && productInstanceName.length() > 0) {
				if (existingInstallProduct(productInstanceName)) {					
					return "Name Already Exists, Please Use a Different Name";
				} else if (!installProductPanel.product.isValidInstanceName(productInstanceName)) {
					return "Invalid Name, Please Use a Different Name";
				}
			}
		}
		return null;
	}
	
	public boolean canNext() {
		// Make sure that each prerequisite product has a non-blank instance name.
		if (installer.getProduct().getFixedInstanceName() != null) {
			@SuppressWarnings("unchecked")
			List<Installer.Product> productList = installer.getProduct().getProductList();
			for (int i = 0; i < productList.size(); i++) {
				Installer.Product product = productList.get(i);
				if (product.getFixedInstanceName() == null) {
					if (product.getInstanceName() == null || product.getInstanceName().trim().length() <= 0) {
						return false;
					}
				}
		  	}
			return true;
		} else {
			// Otherwise Next depends only on the install panel: a new name must be non-empty,
			// unused and valid, or an existing entry must be selected.
			if (installProductPanel.getNewProductRadioButton().isSelected()) {
				String productInstanceName = installProductPanel.getProductTextField().getText();
				if (productInstanceName != null && productInstanceName.length() > 0 && 
						!existingInstallProduct(productInstanceName) && installProductPanel.product.isValidInstanceName(productInstanceName)) {
					return true;
				}
			} else if (installProductPanel.getExistingProductRadioButton().isSelected()) {
				if (installProductPanel.getInstallProductComboBox().getSelectedIndex() != -1) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Precedence is the fixed name, then the typed new name, then the combo selection. Returns
	 * null for empty text, no selection, or neither button selected.
	 */
	private String getInstallProductName() {
		// If this product has been fixed, return its name.
		if (installProductPanel.product.getFixedInstanceName() != null) {
			return installProductPanel.product.getFixedInstanceName();
			// If there is a new environment, get the value.
		} else if (installProductPanel.getNewProductRadioButton().isSelected()) {
			String envName = installProductPanel.getProductTextField().getText();
			if (envName != null && envName.length() > 0) {
				return envName;
			}
			// If there is an existing environment, get the value.
		} else if (installProductPanel.getExistingProductRadioButton().isSelected()) {
			if (installProductPanel.getInstallProductComboBox().getSelectedIndex() != -1) {
				return (String)installProductPanel.getInstallProductComboBox().getSelectedItem();
			}
		}
		
		return null;
	}
	
	/**
	 * The comparison ignores case, so "Prod" clashes with an existing "prod".
	 */
	private boolean existingInstallProduct(String installProductName) {
		// Check to see if the environment chosen now exists.
		Set<String> set = installer.getProduct().getInstanceMap().keySet();
		String[] mapArray = set.toArray(new String[set.size()]);
		for (int i = 0; i < mapArray.length; i++) {
			if (installProductName.equalsIgnoreCase(mapArray[i])) {
				return true;
			}
		}
		return false;
	}
	
	public boolean canPrevious() {
		return false;
	}
	
	public String getPanelTitle() {
		return installer.getPackageNameAndVersion(); 
	}
	public String getPanelSubTitle() {
		String productName = installer.getProduct().getName();
		if (installer.isPatchPackage() || !installer.isProductBasePackage()) {
			return "Select an existing " + productName + " to update.";
		}
		return "Install a new " + productName + " or select an existing " + productName + " to update.";
	}
	
	/**
	 * Perform validation of the current product name in a background thread
	 * in order not to block/delay the GUI repainting or event handling. 
	 * @param validationListener
	 */
	public void validateCurrentPanel(final PanelValidationListener validationListener) {
		// Each call starts a new thread. The outcome reaches the listener as 1 to proceed or 0 to
		// stay on this panel, and every path that finishes normally reports exactly once.
		Thread t = new Thread() {
			public void run() {
				Installer.Product product = installProductPanel.product;
				// Get the product instance name.
				String installProductName = getInstallProductName();
				
				// Note: the following case should never occur but check for it anyway.
				if (installProductName == null) {
					requestComponentFocus();
					JOptionPane.showMessageDialog(getPanel(),
							"Unexpected Error: " + product.getName() + " product name is null",				
							"Fatal Error",
							JOptionPane.ERROR_MESSAGE);
					validationListener.validationComplete(0);
					return;
				}
				
				// Always make sure that the current product instance name is valid.
				// If the instance has been fixed, then the name does not need validating.
				if (product.getFixedInstanceName() == null) {
					boolean existingProduct = installProductPanel.getExistingProductRadioButton().isSelected();
					// The map is reset right before the check, the same order the group listener
					// uses.
					product.resetInstanceMap();
					
					boolean valid = product.isValidInstance(installProductName, existingProduct);
					if (!valid) {
						requestComponentFocus();
						String message;
						if (existingProduct) {
							message = "Unable to update " + product.getName();
						} else {
							message = "Unable to install using " + product.getName();
						}
						JOptionPane.showMessageDialog(getPanel(),
								"Invalid " + product.getName() + ": " + message,				
								"Error",
								JOptionPane.ERROR_MESSAGE);

						validationListener.validationComplete(0);
						return;
					}
				}
				// Reached only when the name is fixed or has just passed validation, so a rejected
				// name is never stored.
				product.setInstanceName(installProductName);

				// With more than one install option, continue processing. Otherwise
				// continue only if there are no prerequisite issues and there are options.
				List<InstallOption> options = installer.getInstallOptions();
				// With two or more options, the prerequisite and no-option checks are skipped.
				// They run only for zero or one option, with the true variant first and then the
				// false one.
				if (options.size() > 1) {
					validationListener.validationComplete(1);
					return;
				} else if (hasPrerequisiteIssues(true, installer)) {
					validationListener.validationComplete(0);
					return;
				} else if (hasPrerequisiteIssues(false, installer)) {
					validationListener.validationComplete(0);
					return;
				} else if (hasNoOptions(options, installer)) {
					validationListener.validationComplete(0);
					return;
				} else {
					validationListener.validationComplete(1);
					return;
				}
			}

			void requestComponentFocus() {
				if (installProductPanel.getNewProductRadioButton().isSelected()) {
					installProductPanel.getProductTextField().requestFocus();
				} else {
					installProductPanel.getInstallProductComboBox().requestFocus();
				}
			}
		};
		t.start();
	}
	

	/**
	 * Manages the group of ProductPanel instances in the UI.
	 *
	 */
	class ProductPanelGroup {
		/**
		 * Order is the order in which panels were added: prerequisites first, the install product
		 * last. The listeners use indexes into this list to reset and reveal the panels that
		 * follow a change.
		 */
		private List<ProductPanel> list = new ArrayList<ProductPanel>();
		
		public void removeAll() {
			list.clear();
		}
		
		public void add(ProductPanel productPanel) {
			// This must come before initialize. isFirstEditable searches this list, and the new
			// panel has to be in it to be found.
			list.add(productPanel);
			initialize(productPanel);
			addListeners(productPanel);
		}
		
		private void initialize(ProductPanel productPanel) {
			// Fixed-name panels keep their visibility here; only editable ones are shown or
			// hidden.
			if (productPanel.product.getFixedInstanceName() == null) {
				// For products in required locations, make sure that the first product is visible
				// and the rest are invisible.
				productPanel.setVisible(isFirstEditable(productPanel));
			}
		}

		/**
		 * True only if this is the earliest panel in the list without a fixed name; false when the
		 * list has none.
		 */
		private boolean isFirstEditable(ProductPanel productPanel) {
			for (ProductPanel panel : list) {
				if (panel.product.getFixedInstanceName() == null) {
					return panel == productPanel;
				}
			}
			return false;
		}
		
		private void addListeners(final ProductPanel productPanel) {
			productPanel.addProductPanelListener(new ProductPanelListener() {
				public void valueChanged(ProductPanelEvent e) {
					// The index limits the reset, clear and reveal steps to the panels after this
					// one.
					int index = list.indexOf(productPanel);
					if (index == -1) {
						throw new RuntimeException("Internal Error: cannot find panel productPanel");
					}
					
					Installer.Product product = productPanel.product;
					product.resetInstanceMap();
					if (product.isValidInstance(e.getValue(), e.isExistingInstance())) {
						product.setInstanceName(e.getValue());
						// The last panel has nothing after it. This check also keeps
						// makeNextProductVisible from reading past the end.
						if (index < list.size()-1) {
							// Reset all of the values for the next set of choices.
							resetProductValues(index+1);
							// Make the next panel visible.
							makeNextProductVisible(index);
						}
					} else {
						// Remove values on all ProductPanels after this product.
						removeProductValues(index+1);
						
						// Hide the fixed-instance panels after this product.
						resetToInvisible(index+1);
						
													
						// A null value, or a new name that fails validation, clears the following
						// panels without a dialog. Only an invalid existing instance shows a
						// message, deferred to the Swing event thread.
						if (e.getValue() != null) {
							if (e.isExistingInstance()) {
								// If this is an existing instance which is not valid, present an error message.
								Runnable r = new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(getPanel(),
												"Invalid " + product.getName() + " name");
									}
								};		
								SwingUtilities.invokeLater(r);
							}
						}
					}
																
					// Let the form determine the state of
					// the accelerator buttons.
					Runnable r = new Runnable() {
						public void run() {
							fireActionStatusChanged();
						}
					};		
					// This is posted on both the valid and the invalid path, after the instance
					// name and panel states above have been updated.
					SwingUtilities.invokeLater(r);
				}
			});
		}
		
		private void removeProductValues(int index) {
			for (int i = index; i < list.size(); i++) {
				ProductPanel panel = list.get(i);
				panel.removeValues();
			}
		}
		
		// Make the fixed-instance panels forward of index invisible.
		private void resetToInvisible(int index) {
			for (int i = index; i < list.size(); i++) {
				ProductPanel panel = list.get(i);
				if (panel.product.getFixedInstanceName() != null)
					panel.setVisible(false);
			}
		}
		
		private void resetProductValues(int index) {
			for (int i = index; i < list.size(); i++) {
				ProductPanel panel = list.get(i);
				panel.resetValues();
			}
		}
		
		/**
		 * Callers pass an index below size-1, so index+1 is valid. Fixed-name panels are skipped;
		 * if only fixed ones remain, nothing is changed.
		 */
		private void makeNextProductVisible(int index) {
			int i = index+1;
			ProductPanel panel = list.get(i);
			// This panel is visible if it is not a fixed instance.
			while (panel.product.getFixedInstanceName() != null) {
				if (i >= list.size()) {
					return;
				}
				panel = list.get(i);
				i++;
			}
			if (!panel.isVisible()) {
				panel.setVisible(true);
			}
			// If there are instances to choose from, make the existing instance selected.
			if (panel.getInstallProductComboBox().getItemCount() > 0) {
				// Enable the 'Install into' checkbox and the combox box.
				panel.getExistingProductRadioButton().setEnabled(true);
				panel.getExistingEnvLabel().setEnabled(true);
				panel.getInstallProductComboBox().setEnabled(true);
				// Select the 'Install into' checkbox.
				panel.getExistingProductRadioButton().setSelected(true);
				// Disable the 'Create' textfield.
				panel.getNewEnvLabel().setEnabled(false);
				panel.getProductTextField().setEnabled(false);
			} else {
				// Select the 'Create' checkbox.
				panel.getNewProductRadioButton().setSelected(true);
				// Disable the 'Install into' checkbox and combo box.
				panel.getExistingProductRadioButton().setEnabled(false);
				panel.getExistingEnvLabel().setEnabled(false);
				panel.getInstallProductComboBox().setEnabled(false);	
			}
		}
		
		public JComponent getDefaultFocusableComponent() {
			// Throws if the group is empty. setupPanel always adds the install panel, so this
			// holds once setupPanel has run.
			ProductPanel panel = list.get(0);
			return panel.getDefaultFocusableComponent();
		}
	}
}
