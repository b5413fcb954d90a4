/*
 * Toolbar button for a Tool: a fixed 42 by 25 pixel size, the tool's icon if one is set, and each
 * click passes the CRUD's selected beans to the tool.
 */
package org.vaadin.dynamiccrud;

import com.vaadin.ui.Button;

public class ToolButton<T> extends Button {

	private static final long serialVersionUID = -3505790864379538469L;

	public ToolButton(final Tool<T> tool, final DynamicCrud<?, T> dynamicCrud) {
		super();
		setWidth("42px");
		setHeight("25px");
		if (tool.getIcon() != null) {
			this.setIcon(tool.getIcon());
		}
		addListener(new Button.ClickListener() {

			private static final long serialVersionUID = -1909406822674084295L;

			public void buttonClick(ClickEvent event) {
				tool.onClick(dynamicCrud.getSelectedBeans());
			}
		});

	}
}
