/*
 * Builds a popup window with one input per property of the main data source's beans, and saves
 * what the user enters back into a bean. The caller sets the data source, the form type and, for
 * MODIFY, the bean, and then calls showInWindow. showInWindow rebuilds the fields and the save
 * toolbar and adds the window to the main window. On save the form commits, the field values are
 * copied into the bean, and the data source validates and stores it. Item listeners are then
 * notified, the CRUD refreshes and the window closes. The components map links each built field to
 * its property for the copy-back step.
 */
package org.vaadin.dynamiccrud;

import com.vaadin.Application;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicForm<K, T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * CREATE pre-fills fields from the CRUD's default values and asks the data source for a new
	 * bean on save; MODIFY pre-fills fields from the current bean and saves that same bean.
	 */
	public enum FORM_TYPE {
		CREATE, MODIFY
	};

	private FORM_TYPE type;
	private Class<?> clazz;
	private ArrayList<String> columnNames;
	private Window window;
	private Layout mainLayout;
	private Application app;
	private T bean;
	private MainDataSource<?, T> dataSource;
	/**
	 * Maps a property name to the field built for it; loadValuesIntoBean reads values back from
	 * here, so a property with no entry is not written from a field.
	 */
	private Map<String, AbstractField> components;
	private Button okButton;
	private DynamicCrud<K, T> dynamicCrud;
	private Form form;

	public DynamicForm(Class<?> clazz, Application app, final DynamicCrud<K, T> dynamicCrud) {
		this.components = new HashMap<String, AbstractField>();
		this.clazz = clazz;
		this.app = app;
		this.dynamicCrud = dynamicCrud;

		// Property names come from the class passed here, while field types are later looked up on
		// the data source's type, so the two are expected to describe the same beans.
		columnNames = ClassUtil.getProperties(this.clazz);
		mainLayout = new VerticalLayout();
		window = new Window();
		window.setWidth("400px");
		window.setHeight("400px");
		window.center();
		window.addComponent(mainLayout);
		window.setResizable(false);
		// Closing the window with its own close control also informs the CRUD, just as the save
		// path does after it removes the window.
		window.addListener(new Window.CloseListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void windowClose(Window.CloseEvent e) {
				dynamicCrud.subWindowClosed();
			}
		});
	}

	/**
	 * Rebuilds the whole form on each call; the id column, hidden properties and collection
	 * properties get no field.
	 */
	private void addFields() {
		mainLayout.removeAllComponents();
		form = new Form();
		for (String columnName : columnNames) {
			Object field = null;

			if (!columnName.equals(dataSource.getIdColumn())) {
				if (dynamicCrud.getHiddenProperties() == null || !dynamicCrud.getHiddenProperties().contains(columnName)) {

					Class<?> columnType = ClassUtil.getPropertyType(dataSource.getType(), columnName);

					// List counts as a Java property, but none of the branches below handles it,
					// so a List property gets no field and never reaches the selector branch.
					if (isJavaProperty(columnType)) {

						if (isJavaStringProperty(columnType)) {
							TextField textField = new TextField(columnName);
							textField.setColumns(16);

							// MODIFY with a null bean leaves the field empty; a null property
							// value does the same.
							if (type == FORM_TYPE.MODIFY) {
								if(bean != null){
									Object propertyValue = ClassUtil.getPropertyValue(bean, columnName);
									if (propertyValue != null) {
										textField.setValue(propertyValue);
									}
								}
							}
							if (type == FORM_TYPE.CREATE) {
								if(dynamicCrud.getDefaultValues() != null && dynamicCrud.getDefaultValues().containsKey(columnName) && dynamicCrud.getDefaultValues().get(columnName) != null){
									textField.setValue(dynamicCrud.getDefaultValues().get(columnName));
								}
							}

							field = textField;
						}
						if (isJavaNumericProperty(columnType)) {
							TextField textField = new TextField(columnName);
							textField.setColumns(16);

							if (type == FORM_TYPE.MODIFY) {
								if(bean != null){
									Object propertyValue = ClassUtil.getPropertyValue(bean, columnName);
									if (propertyValue != null) {
										// Numbers are shown as text, so an int 42 appears as "42";
										// loadValuesIntoBean converts the text back to the
										// property type.
										textField.setValue(String.valueOf(propertyValue));
									}
								}
							}
							if (type == FORM_TYPE.CREATE) {
								if(dynamicCrud.getDefaultValues() != null && dynamicCrud.getDefaultValues().containsKey(columnName) && dynamicCrud.getDefaultValues().get(columnName) != null){
									textField.setValue(dynamicCrud.getDefaultValues().get(columnName));
								}
							}

							field = textField;
						}
						// Only exactly java.util.Date matches here; its subclasses are not Java
						// properties and fall to the selector branch.
						if (columnType == Date.class) {
							PopupDateField dateField = new PopupDateField(columnName);
							dateField.setResolution(PopupDateField.RESOLUTION_DAY);

							if (type == FORM_TYPE.MODIFY) {
								if(bean != null){
									Object propertyValue = ClassUtil.getPropertyValue(bean, columnName);
									dateField.setValue(propertyValue);
								}
							}
							if (type == FORM_TYPE.CREATE) {
								if(dynamicCrud.getDefaultValues() != null && dynamicCrud.getDefaultValues().containsKey(columnName) && dynamicCrud.getDefaultValues().get(columnName) != null){
									dateField.setValue(dynamicCrud.getDefaultValues().get(columnName));
								}
							}

							field = dateField;
						}
						if (isJavaBooleanProperty(columnType)) {
							CheckBox checkField = new CheckBox(columnName);

							if (type == FORM_TYPE.MODIFY) {
								if(bean != null){
									Object propertyValue = ClassUtil.getPropertyValue(bean, columnName);
									checkField.setValue(propertyValue);
								}
							}
							if (type == FORM_TYPE.CREATE) {
								if(dynamicCrud.getDefaultValues() != null && dynamicCrud.getDefaultValues().containsKey(columnName) && dynamicCrud.getDefaultValues().get(columnName) != null){
									checkField.setValue(Boolean.valueOf(dynamicCrud.getDefaultValues().get(columnName)));
								}
							}

							field = checkField;
						}
					} else {
						// Any other non-collection type becomes a list selector, but only when a
						// read-only data source of that exact type is registered; otherwise no
						// field is made.
						if (!ClassUtil.isCollectionProperty(dataSource.getType(), columnName)) {
							Component component = createSelector(columnType, columnName);
							if (component != null) {
								field = component;
							}
						}
					}

					// Only a field that was actually built gets validators, joins the form and is
					// recorded in components.
					if (field != null) {
						addValidators((AbstractField) field, columnName);
						form.addField(columnName, (Field) field);
						components.put(columnName, (AbstractField) field);
					}
				}
			}
		}
		mainLayout.addComponent(form);
	}

	/**
	 * Attaches the configured validator and the required flag with its message; Form.commit in the
	 * save handler is what enforces both.
	 */
	public void addValidators(AbstractField field, String columnName) {
		if (dynamicCrud.getPropertiesValidators() != null && dynamicCrud.getPropertiesValidators().keySet().contains(columnName)) {
			field.addValidator(dynamicCrud.getPropertiesValidators().get(columnName));
		}
		if (dynamicCrud.getRequiredPropertiesWithErrorMessages() != null && dynamicCrud.getRequiredPropertiesWithErrorMessages().keySet().contains(columnName)) {
			field.setRequired(true);
			field.setRequiredError(dynamicCrud.getRequiredPropertiesWithErrorMessages().get(columnName));
		}

	}

	/**
	 * Must be called before showInWindow, because addFields reads the id column and the property
	 * types from this source.
	 */
	public void setDataSource(MainDataSource<?, T> dataSource) {
		this.dataSource = dataSource;
		window.setCaption(dataSource.getSimpleName());
	}

	public void setBean(T bean) {
		this.bean = bean;
	}

	public void setType(FORM_TYPE type) {
		this.type = type;
	}

	/**
	 * Does nothing while the window is already open, so repeated calls neither rebuild the fields
	 * nor add the window twice.
	 */
	public void showInWindow() {
		if (!app.getMainWindow().getChildWindows().contains(window)) {
			addFields();
			addToolBar();

			// focus the first field only
			for (Iterator<AbstractField> iterator = components.values().iterator(); iterator.hasNext();) {
				AbstractField field = iterator.next();
				field.focus();
				break;
			}

			app.getMainWindow().addWindow(window);
		}
	}

	/**
	 * Runs after addFields, so the save button sits below the form in mainLayout.
	 */
	public void addToolBar() {
		final HorizontalLayout hLayout = new HorizontalLayout();
		hLayout.setSpacing(true);
		hLayout.setMargin(true, false, true, false);
		okButton = new Button();
		okButton.setIcon(dynamicCrud.saveIcon);
		okButton.setWidth("42px");
		okButton.setHeight("25px");
		hLayout.addComponent(okButton);
		mainLayout.addComponent(hLayout);

		okButton.addListener(new Button.ClickListener() {

			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				boolean ok = false;
				boolean error = false;
				// A failed commit, such as a missing required value or a failing validator, leaves
				// the window open and saves nothing.
				try {
					form.commit();
				} catch (Exception e) {
					error = true;
				}

				if (!error) {
					if (type == FORM_TYPE.MODIFY) {
						loadValuesIntoBean();
						ok = dataSource.executeModify(bean);
					} else {
						// For CREATE a fresh bean comes from the data source, which also adds it
						// to its container, before the entered values are copied onto it.
						setBean(dataSource.executeCreate());
						loadValuesIntoBean();
						ok = dataSource.executeAdd(bean);
					}

					// If the data source rejects the bean, the window stays open and no listener
					// is told.
					if (ok) {
						for (ItemListener<T> listener : dynamicCrud.getItemListeners()) {
							if (type == FORM_TYPE.MODIFY) {
								listener.onItemChanged(bean);
							} else {
								listener.onItemCreated(bean);
							}
						}
						// The refresh happens before the window is removed, so the CRUD already
						// shows the saved bean when it learns the sub window has closed.
						dynamicCrud.refresh();
						app.getMainWindow().removeWindow(window);
						dynamicCrud.subWindowClosed();
					}

				}
			}
		});
	}

	/**
	 * Copies each field's value into the bean according to the field's component type, skipping
	 * the id column.
	 */
	private void loadValuesIntoBean() {
		for (String columnName : columnNames) {
			Class<?> columnType = ClassUtil.getPropertyType(dataSource.getType(), columnName);
			Object value = null;
			if (!columnName.equals(dataSource.getIdColumn())) {

				if (components.get(columnName) instanceof TextField) {
					value = ((TextField) components.get(columnName)).getValue();
				}
				if (components.get(columnName) instanceof ListSelect) {
					// The ListSelect carries its Selector as data, and the Selector maps the
					// chosen label back to the item object.
					value = ((Selector) ((ListSelect) components.get(columnName)).getData()).getSelected();
				}
				if (components.get(columnName) instanceof PopupDateField) {

					value = ((PopupDateField) components.get(columnName)).getValue();

					if (((PopupDateField) components.get(columnName)).getValue() != null) {
						if (((PopupDateField) components.get(columnName)).getValue() instanceof java.util.Date) {
							value = ((PopupDateField) components.get(columnName)).getValue();
						}
					}
				}
				if (components.get(columnName) instanceof CheckBox) {
					value = ((CheckBox) components.get(columnName)).getValue();
				}

				// A null value leaves the property unchanged, and so does an empty numeric text.
				if (value != null) {
					if (!isJavaNumericProperty(columnType)) {
						ClassUtil.setPropertyValue(bean, columnName, value);
					} else if (!"".equals(value)) {
						// Numeric fields hold text, converted to the property's own type, so a
						// non-number throws NumberFormatException; an empty one is skipped.
						PropertyEditor editor = PropertyEditorManager.findEditor(columnType);
						editor.setAsText((String) value);
						ClassUtil.setPropertyValue(bean, columnName, editor.getValue());
					}

				}

				// link the bean to the item selected in the parent form
				if (dynamicCrud.getParentDynamicForm() != null) {
					// Runs after the field value is set, so for a property typed like the parent's
					// beans the parent's selected item overrides the selector's choice; with
					// nothing selected there, the field value stays.
					if (columnType == dynamicCrud.getParentDynamicForm().getDataSource().getType()) {
						value = dynamicCrud.getParentDynamicForm().getDataSource().getSelectedItem();
						if (value != null) {
							ClassUtil.setPropertyValue(bean, columnName, value);
						}
					}
				}

			}
		}
	}

	public Window getWindow() {
		return window;
	}

	/**
	 * Types in this set get a plain input or none at all, and they never go to createSelector.
	 */
	private boolean isJavaProperty(Class<?> clazz) {
		if (isJavaNumericProperty(clazz) || isJavaStringProperty(clazz) || isJavaBooleanProperty(clazz) || clazz == Date.class || clazz == List.class) {
			return true;
		}
		return false;
	}

	private boolean isJavaStringProperty(Class<?> clazz) {
		if (clazz == String.class) {
			return true;
		}
		return false;
	}

	private boolean isJavaBooleanProperty(Class<?> clazz) {
		if (clazz == Boolean.class || clazz == boolean.class) {
			return true;
		}
		return false;
	}

	/**
	 * Covers boxed and primitive float, double, long and int only; short, byte and BigDecimal are
	 * not included.
	 */
	private boolean isJavaNumericProperty(Class<?> clazz) {
		if (clazz == Float.class || clazz == float.class || clazz == Double.class || clazz == double.class || clazz == Long.class || clazz == long.class
				|| clazz == Integer.class || clazz == int.class) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the first registered read-only source whose type equals the property type, and passes
	 * the current bean so that an existing value can be preselected.
	 */
	private Component createSelector(Class<?> clazz, String columnName) {
		ReadOnlyDataSource<?, ?> dataSource = null;
		for (ReadOnlyDataSource<?, ?> ds : dynamicCrud.getReadOnlyDataSources()) {
			if (ds.getType() == clazz) {
				dataSource = ds;
				break;
			}
		}

		if (dataSource != null) {
			Selector selector = new Selector(dataSource, bean, columnName);
			return selector.getComponent();
		}

		return null;
	}

	/**
	 * Child forms call this to reach this form's selected item when they link their beans.
	 */
	public MainDataSource<?, ?> getDataSource() {
		return dataSource;
	}
}
