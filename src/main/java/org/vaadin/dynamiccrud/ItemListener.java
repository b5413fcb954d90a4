/*
 * Receives the affected bean when an item is created, changed or deleted.
 */
package org.vaadin.dynamiccrud;

import java.io.Serializable;

public interface ItemListener<T> extends Serializable {

	public void onItemChanged(T bean);

	public void onItemDeleted(T bean);

	public void onItemCreated(T bean);

}
