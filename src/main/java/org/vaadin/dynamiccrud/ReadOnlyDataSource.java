/*
 * Read-only counterpart of MainDataSource: a subclass supplies only onListAll, and this class
 * keeps the result in a BeanContainer keyed by the id property. DynamicForm matches these sources
 * by type to build list selectors for properties that hold other beans.
 */
package org.vaadin.dynamiccrud;

import com.vaadin.data.util.BeanContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ReadOnlyDataSource<K, T> implements Serializable {

	private static final long serialVersionUID = 1L;
	private Class<T> clazz;
	private BeanContainer<K, T> container;
	private ArrayList<String> columnsNames;
	private String idProperty;
	private String simpleName = "";
	private String pluralName = "";
	private K selectedId = null;

	public ReadOnlyDataSource(Class<T> clazz, String idProperty) {
		this.clazz = clazz;
		this.idProperty = idProperty;
		this.container = new BeanContainer<K, T>(clazz);
		container.setBeanIdProperty(idProperty);

		columnsNames = ClassUtil.getProperties(this.clazz);

		removeIdColumn(idProperty);
	}

	/**
	 * Removes the first match only, and the break ends the loop right after the list is changed.
	 */
	private void removeIdColumn(String idProperty) {
		for (String columnName : columnsNames) {
			if (columnName.equals(idProperty)) {
				columnsNames.remove(columnName);
				break;
			}
		}
	}

	public Class<T> getType() {
		return clazz;
	}

	public String getIdColumn() {
		return idProperty;
	}

	public BeanContainer<K, T> getContainer() {
		return container;
	}

	public String[] getColumnsNames() {
		return columnsNames.toArray(new String[columnsNames.size()]);
	}

	public abstract List<T> onListAll();

	/**
	 * A null from onListAll leaves the container empty.
	 */
	public void executeListAll() {
		container.removeAllItems();
		if (onListAll() != null) {
			for (T item : onListAll()) {
				container.addBean(item);
			}
		}
	}

	/**
	 * Each call reloads from onListAll, so a Selector sees current data every time a form is
	 * built.
	 */
	public List<T> getAll() {
		executeListAll();
		List<T> list = new ArrayList<T>();
		for (K id : container.getItemIds()) {
			list.add(container.getItem(id).getBean());
		}
		return list;
	}

	public void setSimpleName(String nameToShow) {
		this.simpleName = nameToShow;
	}

	public String getSimpleName() {
		return this.simpleName;
	}

	public void setPluralName(String pluralName) {
		this.pluralName = pluralName;
	}

	public String getPluralName() {
		return pluralName;
	}

	@SuppressWarnings("unchecked")
	public T getSelectedItem() {
		// The id must have been set through setSelectedId and must be present in the container.
		return container.getItem(selectedId).getBean();
	}

	@SuppressWarnings("unchecked")
	public void setSelectedId(Object selectedItem) {
		this.selectedId = (K) selectedItem;
	}

}
