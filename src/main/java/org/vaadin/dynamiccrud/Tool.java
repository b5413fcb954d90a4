/*
 * Action run on the beans currently selected in the CRUD, with an optional icon for its toolbar
 * button.
 */
package org.vaadin.dynamiccrud;

import com.vaadin.terminal.Resource;

import java.io.Serializable;
import java.util.List;

public abstract class Tool<T> implements Serializable {

	private static final long serialVersionUID = -3589197652974264896L;

	private Resource icon;

	public Tool() {
	}

	public void setIcon(Resource icon) {
		this.icon = icon;
	}

	public Resource getIcon() {
		return this.icon;
	}

	public abstract void onClick(List<T> beans);
}
