/*
 * Receives ProductPanelEvent notifications when a ProductPanel's value changes.
 */
package com.lorrovia.install.swingui;

import java.util.EventListener;

public interface ProductPanelListener extends EventListener {
  public void valueChanged(ProductPanelEvent e);
}
