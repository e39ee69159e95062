/*
 * Event sent by ProductPanel carrying the chosen or typed instance name and whether it names an
 * existing instance rather than a new one.
 */
package com.lorrovia.install.swingui;

import java.util.EventObject;

public class ProductPanelEvent extends EventObject {

  private static final long serialVersionUID = 38844637047255766L;
  private String value;
  private boolean existingInstance;

  public ProductPanelEvent(Object source, String newValue, boolean existingInstance) {
    super(source);
    this.value = newValue;
    this.existingInstance = existingInstance;
  }

  public String getValue() {
    return value;
  }

  public boolean isExistingInstance() {
    return existingInstance;
  }
}
