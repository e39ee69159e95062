/*
 * Drives the wizard step where the user names or picks a product instance for each product in the
 * installer's product list, then for the installer's own product. setupPanel builds one
 * ProductPanel per product into the form and into a ProductPanelGroup, and rebuilds only when the
 * installer's current package object changes. The group keeps the panels in order, shows editable
 * panels one at a time, and reacts to value changes by resetting later panels and queuing an
 * action status update. getPanelError, canNext and getInstallProductName read the radio buttons,
 * text field and combo box of installProductPanel, so setupPanel must run before them.
 * validateCurrentPanel checks the chosen name on a separate thread and reports 0 or 1 to its
 * listener.
 */
package com.lorrovia.install.swingui;

import com.lorrovia.delivery.swingui.PanelValidationListener;
import com.lorrovia.install.Installer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ProductPanelTask extends InstallWizardPanelTaskBase
{
        public static final String REVISION_ID = "$Id: ProductPanelTask.java,v 1.10.6.1 2007/02/05 15:35:27 userone Exp $";
        public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";
        /**
         * Supplies the product, its product list, the current package and the install options; set
         * once in the constructor.
         */
        UIInstaller installer;
        /**
         * Holds every ProductPanel built by setupPanel in build order, including panels whose
         * product has a fixed instance name and so never reach the form.
         */
        private ProductPanelGroup productPanelGroup = new ProductPanelGroup();
        /**
         * Panel for the installer's own product; null until setupPanel has run, and read by the
         * validation and navigation methods.
         */
        ProductPanel installProductPanel;
        private Installer.Package currentPackage = null;  // used to determine if the panel needs to be rebuilt


    public ProductPanelTask(UIInstaller installer)
    {
        super(new ProductPanelForm());
        this.installer = installer;
        initialize();
        addFormListeners();
    }

    private void initialize() {}

    private void addFormListeners() {}

    /**
     * Returns true only when every product in the list has a fixed instance name; the first loop
     * stops at the first product without one, before any instance name is written. Only when all
     * are fixed does the second loop copy each fixed name into the instance name, so a skipped
     * panel still leaves the names set. An empty list returns true.
     */
    public boolean skipPanel()
    {
        Installer.Product product = this.installer.getProduct();
        List productList = product.getProductList();

        for (int i = 0; i < productList.size(); i++) {
            product = (Installer.Product) productList.get(i);
            if (product.getFixedInstanceName()==null)
                return false;
        }

        for (int i = 0; i < productList.size(); i++) {
            product = (Installer.Product) productList.get(i);
            product.setInstanceName(product.getFixedInstanceName());
        }

        return true;
    }

    //=========================================================
    // protected and private accessors
    //=========================================================

    ProductPanelForm getTaskForm()
    {
        return (ProductPanelForm)getForm();
    }

    //=========================================================
    // public methods
    //=========================================================

    public void setupPanel()
    {
        // On the first call currentPackage is null, so the panel is always built; later calls
        // reuse the panels while the installer returns the same package object.
        if (rebuildPanel()){
            // Clearing both the group and the form first keeps panels from an earlier package from
            // stacking up on screen or staying in the group's order.
            this.productPanelGroup.removeAll();
            this.getTaskForm().getInstallProductPanel().removeAll();
            List productList = (List)this.installer.getProduct().getProductList();

            ProductPanel productPanel;
            // The loop stops one short of the list's end, so the last entry gets no panel here;
            // the installer's own product is added below as the final panel.
            for (int i = 0; i < productList.size()-1; i++){
                Installer.Product product = (Installer.Product)productList.get(i);
                productPanel = new ProductPanel(this.installer, product, true);
                // Products with a fixed instance name still join the group but not the form, so
                // they take no screen space and no user input.
                if (product.getFixedInstanceName()==null)
                    this.getTaskForm().addProductPanel(productPanel, 10);
                this.productPanelGroup.add(productPanel);
            }

            this.getTaskForm().addHorizontalSpace(10);

            Installer.Product installProduct = this.installer.getProduct();
            // The installer's product goes last in the group, so a valid change in any earlier
            // panel resets this one.
            this.installProductPanel = new ProductPanel(this.installer, installProduct, false);
            if (installProduct.getFixedInstanceName()==null)
                this.getTaskForm().addProductPanel(this.installProductPanel, 0);
            this.productPanelGroup.add(this.installProductPanel);

            // Recorded only after a full rebuild, so rebuildPanel compares against the package
            // these panels were built for.
            this.currentPackage = this.installer.getCurrentPackage();
        }
    }

        private boolean rebuildPanel() {
            // Compares by identity, not equals: a different package object with equal contents
            // still triggers a rebuild.
            if (this.currentPackage!=null && this.currentPackage==this.installer.getCurrentPackage())
                return false;
            return true;
        }

    public JComponent getDefaultFocusableComponent()
    {
        return this.productPanelGroup.getDefaultFocusableComponent();
    }

    /**
     * Return the error message if there are any problems with user input for this panel
     */
    public String getPanelError()
    {
        // Only a typed new name is checked; choosing an existing entry or leaving the field empty
        // gives no error here, and canNext then decides whether the user may go on.
        if (this.installProductPanel.getNewProductRadioButton().isSelected()){
            String productInstanceName = this.installProductPanel.getProductTextField().getText();
            if (productInstanceName!=null && productInstanceName.length()>0){
                // The duplicate check runs first, so a name that is both taken and invalid reports
                // the duplicate message. Example: typing prod when the instance map holds PROD
                // gives the Name Already Exists message.
                if (this.existingInstallProduct(productInstanceName))
                    return "Name Already Exists, Please Use a Different Name";
                if (!this.installProductPanel.product.isValidInstanceName(productInstanceName))
                            return "Invalid Name, Please Use a Different Name";
            }
        }
        return null;
    }

    public boolean canNext()
    {
        // When the installer's product has a fixed name its panel is not on the form, so only the
        // list products are checked: each one without a fixed name needs an instance name that is
        // non-blank after trim. Example: an instance name of three spaces keeps Next disabled.
        if (this.installer.getProduct().getFixedInstanceName()!=null){
            List productList = (List)this.installer.getProduct().getProductList();
            for (int i = 0; i < productList.size(); i++){
                Installer.Product product = (Installer.Product)productList.get(i);
                if (product.getFixedInstanceName()==null && (product.getInstanceName()==null  ||  product.getInstanceName().trim().length()<=0))
                    return false;
            }
            return true;
        }
        else if (this.installProductPanel.getNewProductRadioButton().isSelected()){
            String productInstanceName = this.installProductPanel.getProductTextField().getText();
            if (productInstanceName!=null && productInstanceName.length()>0){
                if (!this.existingInstallProduct(productInstanceName) && this.installProductPanel.product.isValidInstanceName(productInstanceName))
                    return true;
            }
        }
        else if (this.installProductPanel.getExistingProductRadioButton().isSelected()){
            if (this.installProductPanel.getInstallProductComboBox().getSelectedIndex()!=-1)
                return true;
        }
        return false;
    }

    /**
     * Resolves the name the install will use: a fixed name wins over any input, then the typed
     * text for a new product, then the selected combo item for an existing one. Returns null when
     * the text is empty or nothing is selected.
     */
    final String getInstallProductName()
    {
        if (this.installProductPanel.product.getFixedInstanceName()!=null)
            return this.installProductPanel.product.getFixedInstanceName();
        else if (this.installProductPanel.getNewProductRadioButton().isSelected()){
            String envName = this.installProductPanel.getProductTextField().getText();
            if (envName!=null && envName.length()>0)
                return envName;
        }
        else if (this.installProductPanel.getExistingProductRadioButton().isSelected()){
            if (this.installProductPanel.getInstallProductComboBox().getSelectedIndex()!=-1)
                                return (String) this.installProductPanel.getInstallProductComboBox().getSelectedItem();
        }
        return null;
    }

    /**
     * Case-insensitive linear search over the keys of the product's instance map; an empty map
     * returns false.
     */
    private boolean existingInstallProduct(String installProductName)
        {
                Set set = this.installer.getProduct().getInstanceMap().keySet();
        String[] instanceNames = (String[])set.toArray(new String[set.size()]);
            for (int i = 0; i < instanceNames.length; i++) {
                if (installProductName.equalsIgnoreCase(instanceNames[i]))
                            return true;
            }
            return false;
        }

        public boolean canPrevious()
    {
        return true;
    }

    public String getPanelTitle()
    {
        return this.installer.getPackageNameAndVersion();
    }

    public String getPanelSubTitle()
    {
        String productName = this.installer.getProduct().getName();
        // Only a base package that is not a patch offers entering a new name; every other package
        // offers only an update.
        if (!this.installer.isPatchPackage() && this.installer.isProductBasePackage())
            return "Enter a new " + productName + " name or select an existing " + productName + " to update.";
        else
            return "Select an existing " + productName + " to update.";
    }

        public void validateCurrentPanel(final PanelValidationListener validationListener)
        {
                // Validation runs on its own thread, so the listener is called from that thread;
                // each return path makes exactly one validationComplete call, 0 to stay on the
                // panel and 1 to move on.
                Thread t = new Thread()
                {
                        public void run()
                        {
                                Installer.Product product = installProductPanel.product;
                                String installProductName = getInstallProductName();
                                if (installProductName==null) {
                    // Focus goes back to whichever input the selected radio button uses before the
                    // dialog appears.
                    requestComponentFocus();
                    JOptionPane.showMessageDialog(getPanel(), "Unexpected Error: " + product.getName() + " product name is null", "Fatal Error", JOptionPane.ERROR_MESSAGE);
                    validationListener.validationComplete(0);
                    return;
                }

                                // A fixed instance name is used without the isValidInstance check.
                                if (product.getFixedInstanceName()==null){
                    boolean existingProduct = installProductPanel.getExistingProductRadioButton().isSelected();
                    if (!product.isValidInstance(installProductName, existingProduct)){
                        requestComponentFocus();
                        String message;
                        if (existingProduct)
                            message = "Unable to update " + product.getName();
                        else
                            message = "Unable to install using " + product.getName();
                        JOptionPane.showMessageDialog(getPanel(), "Invalid "+product.getName()+": "+message, "Error", JOptionPane.ERROR_MESSAGE);
                        validationListener.validationComplete(0);
                        return;
                    }
                                }

                // The instance name is stored before the prerequisite checks, so it stays set even
                // when one of them ends validation with 0.
                product.setInstanceName(installProductName);

                List options = installer.getInstallOptions();

                // If there are product options (the application option should always be present) then do not do any checks that
                // would remove the next panel.  The option will determine if there are any issues regarding prerequisites and
                // product options.
                if (options.size() <= 1) {  // no product options
                    // The two prerequisite checks and the option check run in this order, and the
                    // first that reports a problem ends validation with 0.
                    if (hasPrerequisiteIssues(true, installer)) {
                        validationListener.validationComplete(0);
                        return;
                    } else if (hasPrerequisiteIssues(false, installer)) {
                        validationListener.validationComplete(0);
                        return;
                    } else if (hasNoOptions(options, installer)) {
                         validationListener.validationComplete(0);
                         return;
                    }
                }

                validationListener.validationComplete(1);
            }

                        // Picks the text field when the new-product button is selected and the
                        // combo box in every other case.
                        void requestComponentFocus()
                        {
                                if (installProductPanel.getNewProductRadioButton().isSelected())
                                        installProductPanel.getProductTextField().requestFocus();
                                else
                                        installProductPanel.getInstallProductComboBox().requestFocus();
                        }
                };
                t.start();
        }

    /**
     * Keeps the product panels in build order and ties their visibility and values together: an
     * edit in one panel resets or clears the panels after it, and panels without a fixed instance
     * name are revealed one step at a time.
     */
    class ProductPanelGroup
    {
        List list = new ArrayList();

        public void removeAll()
        {
            this.list.clear();
        }

        public void add(ProductPanel productPanel)
        {
            this.list.add(productPanel);
            // initialize runs after the panel is already in the list, so isFirstEditable can find
            // it.
            this.initialize(productPanel);
            this.addListeners(productPanel);
        }

        /**
         * determine which panels will be visible when panels are not locked
         */
        private void initialize(ProductPanel productPanel)
        {
            // Panels with a fixed instance name keep their current visibility. Example: with
            // panels A (fixed), B and C added in that order, B is shown and C is hidden.
            if (productPanel.product.getFixedInstanceName() == null) {
                if (this.isFirstEditable(productPanel))
                    productPanel.setVisible(true);
                else
                    productPanel.setVisible(false);
            }
        }

        private boolean isFirstEditable(ProductPanel productPanel)
        {
            // Scans from the start for the first panel without a fixed name and compares identity
            // with it; later editable panels get false, and so does a list with no editable panel.
            for (int i = 0; i < this.list.size(); i++) {
                ProductPanel panel = (ProductPanel) this.list.get(i);
                if (panel.product.getFixedInstanceName() == null)
                    return panel == productPanel;
            }
            return false;
        }

        private void addListeners(final ProductPanel productPanel)
        {
            productPanel.addProductPanelListener(new ProductPanelListener()
            {
                public void valueChanged(ProductPanelEvent e)
                {
                    // The panel's position decides which later panels to touch; a panel no longer
                    // in the list, for example after removeAll, throws.
                    int index = list.indexOf(productPanel);
                    if (index==-1)
                        throw new RuntimeException("Internal Error: cannot find panel productPanel");

                    final Installer.Product product = productPanel.product;
                    // A valid value is stored, every later panel is reset and the next editable
                    // one is shown; an invalid value clears the values of all later panels and
                    // hides the fixed ones among them.
                    if (product.isValidInstance(e.getValue(), e.isExistingInstance())){
                        product.setInstanceName(e.getValue());

                                                // if not last in list then reset all the panels after it
                        if (index<list.size()-1){
                            resetProductValues(index+1);
                            makeNextProductVisible(index);
                        }
                    }
                    else{
                        removeProductValues(index+1);
                        resetToInvisible(index+1);
                        // The error dialog appears only for an existing-instance choice with a
                        // non-null value, queued on the event thread so it opens after this
                        // handler returns.
                        if (e.getValue() != null && e.isExistingInstance()) {
                            Runnable r = new Runnable() {
                                public void run() {
                                    JOptionPane.showMessageDialog(getPanel(), "Invalid " + product.getName() + " name");
                                }
                            };

                            SwingUtilities.invokeLater(r);
                        }
                    }

                    // Queued on the event thread in every case, valid or not, after the changes
                    // above.
                    Runnable r = new Runnable() {
                        public void run()
                        {
                            fireActionStatusChanged();
                        }
                    };

                    SwingUtilities.invokeLater(r);

                }
            });
        }

            final void removeProductValues(int index)
            {
                // Runs from index to the end; an index equal to the list size does nothing.
                for (int i = index; i < list.size(); i++) {
                    ProductPanel panel = (ProductPanel) list.get(i);
                    panel.removeValues();
                }
            }

        final void resetToInvisible(int index)
        {
            // Hides only panels from index onward that have a fixed instance name; panels without
            // one keep their visibility.
            for (int i = index; i < list.size(); i++) {
                ProductPanel panel = (ProductPanel) list.get(i);
                if (panel.product.getFixedInstanceName()!=null)
                    panel.setVisible(false);
            }
        }

        final void resetProductValues(int index)
        {
            // Calls resetValues on every panel from index onward, whether or not its name is
            // fixed.
            for (int i = index; i < list.size(); i++) {
                ProductPanel panel = (ProductPanel) list.get(i);
                panel.resetValues();
            }
        }

        final void makeNextProductVisible(int index)
        {
            // Called only when index is not the last position, so index + 1 is in range. Example:
            // list [A, B fixed, C] and index 0: the loop fetches B, then C, which has no fixed
            // name, so C is shown; had C also been fixed, the loop would return without showing
            // anything.
            int i = index + 1;
            ProductPanel panel = (ProductPanel) list.get(i);
            while (panel.product.getFixedInstanceName() != null)
            {
                if (i>=list.size())
                    return;
                panel = (ProductPanel) list.get(i);
                i++;
            }

            if (!panel.isVisible())
                panel.setVisible(true);
        }

        public JComponent getDefaultFocusableComponent()
        {
            // Focus goes to the first panel in build order, so setupPanel must have added at least
            // one panel; on an empty list ArrayList.get throws IndexOutOfBoundsException.
            ProductPanel panel = (ProductPanel)list.get(0);
            return panel.getDefaultFocusableComponent();
        }
    }
}
