/*
 * Base for the editable data source behind a CRUD form. Subclasses supply the listing, creation,
 * validation and persistence callbacks, and the execute methods wrap them around a Vaadin
 * BeanContainer keyed by the id property. executeAdd and executeModify store a bean only when
 * onSubmitValidation accepts it. The id property is dropped from the column names, so it is never
 * offered as a column.
 */
package org.vaadin.dynamiccrud;

import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class MainDataSource<K, T> implements Serializable {

	private static final long serialVersionUID = 1L;
	private Class<T> clazz;
	private BeanContainer<K, T> container;
	private ArrayList<String> columnsNames;
	private String idProperty;
	/**
	 * Stays empty until setSimpleName is called; DynamicForm uses it as the window caption.
	 */
	private String simpleName = "";
	private String pluralName = "";
	/**
	 * Stays null until setSelectedId is called.
	 */
	private K selectedId = null;

	public MainDataSource(Class<T> clazz, String idProperty) {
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

	public abstract T onCreate();

	public abstract boolean onDelete(List<T> beans);

	public abstract boolean onModify(T bean);

	public abstract boolean onAdd(T bean);

	public abstract boolean onSubmitValidation(T bean);

	/**
	 * The container is cleared before reloading, so items missing from the new list disappear; a
	 * null result leaves it empty.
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
	 * Reloads first, so the returned list reflects onListAll at the moment of the call, in
	 * container order.
	 */
	public List<T> getAll() {
		executeListAll();
		List<T> list = new ArrayList<T>();
		for (K id : container.getItemIds()) {
			list.add(container.getItem(id).getBean());
		}
		return list;
	}

	/**
	 * The new bean goes into the container before it is filled or validated.
	 */
	public T executeCreate() {
		BeanItem<T> item = container.addBean(onCreate());
		return item.getBean();
	}

	public boolean executeAdd(Object bean) {
		if (onSubmitValidation((T) bean)) {
			return onAdd((T) bean);
		} else {
			return false;
		}
	}

	public boolean executeModify(T bean) {
		if (onSubmitValidation(bean)) {
			return onModify(bean);
		} else {
			return false;
		}
	}

	public boolean executeDelete(List<T> beans) {
		return onDelete(beans);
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

	/**
	 * Returns null if no id was selected or the id is no longer in the container.
	 */
	@SuppressWarnings("unchecked")
	public T getSelectedItem() {
		BeanItem<T> item = container.getItem(selectedId);
		return item == null ? null : item.getBean();
	}

	@SuppressWarnings("unchecked")
	public void setSelectedId(Object selectedItem) {
		this.selectedId = (K) selectedItem;
	}
}
