/*
 * Wraps a ListSelect that lists every item of a read-only data source by its toString text, and
 * maps the chosen text back to the item. The ListSelect carries this Selector as its data, so
 * DynamicForm can recover the object on save.
 */
package org.vaadin.dynamiccrud;

import com.vaadin.ui.Component;
import com.vaadin.ui.ListSelect;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Selector implements Serializable {

	private static final long serialVersionUID = 1L;

	public ReadOnlyDataSource<?, ?> dataSource;
	private Object bean;
	private String columnName;
	private ListSelect selector;

	/**
	 * Items whose toString text is the same collapse to the last one loaded.
	 */
	Map<String, Object> map;

	public Selector(ReadOnlyDataSource<?, ?> dataSource, Object bean, String columnName) {
		this.bean = bean;
		this.dataSource = dataSource;
		this.columnName = columnName;
		createSelector();
	}

	private void createSelector() {
		map = new HashMap<String, Object>();
		for (Object item : dataSource.getAll()) {
			map.put(item.toString(), item);
		}
		selector = new ListSelect(dataSource.getSimpleName(), map.keySet());
		selector.setWidth("200px");
		selector.setHeight("100px");
		selector.setNullSelectionAllowed(false);

		// The bean's current value is preselected by its text; with no bean or no value, the first
		// key in HashMap order is chosen, and null selection is never offered.
		if (bean != null && ClassUtil.getPropertyValue(bean, columnName) != null) {
			selector.select(ClassUtil.getPropertyValue(bean, columnName).toString());
		} else {
			// select the first available item
			for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
				String itemName = iterator.next();
				selector.select(itemName);
				break;
			}
		}
		
		selector.setData(this);
	}

	public Component getComponent() {
		return selector;
	}

	public Object getSelected() {
		// Returns null when the current value is not one of the loaded labels.
		return map.get(selector.getValue());
	}
}
