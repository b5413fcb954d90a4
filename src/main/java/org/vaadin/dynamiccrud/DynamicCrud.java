/*
 * Builds a CRUD view for beans: a toolbar with create, modify and delete buttons plus any added
 * tools, above a multi-select table bound to the main data source's container. Create and modify
 * open one shared DynamicForm in a window, guarded by a flag so only one form is open at a time.
 * Delete asks for confirmation, calls the data source, notifies item listeners and reloads the
 * table. The view is shown either as a subwindow of the application's main window or embedded
 * through getComponent(). setMainDataSource must be called before either of these, because loading
 * and selection both use it.
 */
package org.vaadin.dynamiccrud;

import com.vaadin.Application;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.terminal.ClassResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicCrud<K, T> implements Serializable{

	private static final long serialVersionUID = 1L;
		
	/**
	 * Supplies the icon resources and the main window that hosts the CRUD window and the delete
	 * dialog.
	 */
	private Application app;
	private Table table;
	/**
	 * Built on the first showInWindow() and reused afterwards.
	 */
	private Window window;
	private Layout mainLayout;
	private Class<?> clazz;	
	
	private List<ReadOnlyDataSource<?,?>> readOnlyDataSources = new ArrayList<ReadOnlyDataSource<?,?>>();
	private MainDataSource<K, T> mainDataSource;
	
	private DynamicForm<K, T> dynamicForm; 

	/**
	 * Set by create() and modify() and cleared only through subWindowClosed(). While it is set,
	 * further forms are refused and a delete does not reload the table.
	 */
	private boolean subWindowOpened = false;
	
	private Map<String, String> requiredProperties;
	
	private Map<String, String> defaultValues;
	private Map<String, Validator> validators;
	
	private String windowStyleName;
	
	/**
	 * When set, addColumns hides columns whose type equals the type of this form's data source.
	 */
	private DynamicForm<K, T> parentDynamicForm = null;
		
	private List<String> hiddenProperties;
	
	/**
	 * Created on the first delete, so the four message fields are read only at that moment.
	 */
	private ConfirmDialog confirmDeleteDialog;
	
	private String deleteWindowMessage = "Delete items";
	private String deleteConfirmMessage = "Are you sure?";
	private String deleteAceptButtonMessage = "Acept";
	private String deleteCancelButtonMessage = "Cancel";
	
	private List<Tool<T>> tools = new ArrayList<Tool<T>>();
	private List<ItemListener<T>> itemListeners = new ArrayList<ItemListener<T>>();
	private HorizontalLayout toolBarLayout;
	
	public ClassResource saveIcon;
	public ClassResource addIcon;
	public ClassResource deleteIcon;
	public ClassResource editIcon;
	
	public DynamicCrud(Class<?> clazz, Application app){
				
		this.app = app;
		this.clazz = clazz;
		// Each instance has its own icons, bound to its own app. They must be set before init(),
		// because the toolbar reads them.
		saveIcon = new ClassResource("/org/vaadin/dynamiccrud/icons/database_save.png", app);
		addIcon = new ClassResource("/org/vaadin/dynamiccrud/icons/database_add.png", app);
		deleteIcon = new ClassResource("/org/vaadin/dynamiccrud/icons/database_delete.png", app);
		editIcon = new ClassResource("/org/vaadin/dynamiccrud/icons/database_edit.png", app);
		init();
	}
	/**
	 * The toolbar is added before the table so it sits on top. The table then takes all remaining
	 * height through its expand ratio.
	 */
	private void init(){
				
		mainLayout = new VerticalLayout();
		
		addToolBar(mainLayout);
		
		table = new Table();
		table.setImmediate(true);
		table.setSelectable(true);
		table.setMultiSelect(true);
		table.setMultiSelectMode(AbstractSelect.MultiSelectMode.DEFAULT);		
		table.setColumnCollapsingAllowed(true);
		table.setColumnReorderingAllowed(true);
		mainLayout.addComponent(table);
		
		mainLayout.setMargin(true);
		mainLayout.setMargin(true, true, true, true);
		mainLayout.setSizeFull();
		table.setSizeFull();
		((VerticalLayout)mainLayout).setExpandRatio(table, 1.0f);
		
		
		// One form instance serves both create and modify; its type and bean are reset before each
		// showing.
		dynamicForm = new DynamicForm<K, T>(clazz, app, this);
		
		table.addListener(new Property.ValueChangeListener() {

			private static final long serialVersionUID = 1L;

			public void valueChange(Property.ValueChangeEvent event) {
				// Only a single selected row is pushed; none or several push null.
				Set<?> ids = (Set<?>) table.getValue();
				getMainDataSource().setSelectedId(ids.size() == 1 ? ids.iterator().next() : null);
			}
	  	});    	
	}
	/**
	 * Builds the dialog with the message fields as they are now. Later calls to
	 * setDeleteDialogMessages do not change an existing dialog.
	 */
	private void createConfirmDeleteDialog(){
		confirmDeleteDialog = new ConfirmDialog(
				deleteWindowMessage, 
				deleteConfirmMessage, 
				deleteAceptButtonMessage, 
				deleteCancelButtonMessage, 
				app.getMainWindow()
			){

			private static final long serialVersionUID = 4475919297100156847L;

			@Override
			public void onAcept() {
				// The selection is read when the user confirms, not when delete is clicked, and it
				// may be empty. Listeners hear about each bean only if executeDelete reports
				// success, and the dialog closes either way.
				List<T> beans = getSelectedBeans();
				if(getMainDataSource().executeDelete(beans)){
					for(T bean : beans){
						for(ItemListener<T> listener : itemListeners){
							listener.onItemDeleted(bean);
						}
					}
					if(!isSubwindowOpened()){
						refresh();
					}
				}
				hide();
			}

			@Override
			public void onCancel() {
				hide();
			}
		};
	}	
	/**
	 * Called from init() before the table is created, so the icon fields must already hold their
	 * resources.
	 */
	private void addToolBar(Layout layout){
		
		toolBarLayout = new HorizontalLayout();
		toolBarLayout.setSpacing(true);
		toolBarLayout.setMargin(false, false, true, false);						
		
		Button createButton = new Button();
		createButton.setWidth("42px");
		createButton.setHeight("25px");
		createButton.setIcon(addIcon);
		
		Button modifyButton = new Button();
		modifyButton.setIcon(editIcon);
		modifyButton.setWidth("42px");
		modifyButton.setHeight("25px");

		Button deleteButton = new Button();
		deleteButton.setIcon(deleteIcon);
		deleteButton.setWidth("42px");
		deleteButton.setHeight("25px");
				
		toolBarLayout.addComponent(createButton);
		toolBarLayout.addComponent(modifyButton);
		toolBarLayout.addComponent(deleteButton);
		
		createButton.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				create();	
							
			}
		});	
		
		modifyButton.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				modify();			
			}
		});	
		
		deleteButton.addListener(new Button.ClickListener() {
			
			private static final long serialVersionUID = 1L;

			public void buttonClick(Button.ClickEvent event) {
				delete();				
			}
		});	
		layout.addComponent(toolBarLayout);
		
	}
	/**
	 * Tool buttons are appended after the three built-in buttons, in the order the tools are
	 * added.
	 */
	public void addTool(Tool<T> tool){
		tools.add(tool);
		toolBarLayout.addComponent(new ToolButton<T>(tool, this));
		
	}
	public void addItemListener(ItemListener<T> listener){
		itemListeners.add(listener);
	}
	/**
	 * Returns the live list, so callers see and affect later registrations.
	 */
	List<ItemListener<T>> getItemListeners(){
		return itemListeners;
	}
	/**
	 * Does nothing while a form is open. The flag is set before the form is shown so a second
	 * click cannot open another one.
	 */
	private void create(){
		if(!isSubwindowOpened()){
			subWindowOpened();
			dynamicForm.setType(DynamicForm.FORM_TYPE.CREATE);
			dynamicForm.setDataSource(getMainDataSource());
			dynamicForm.showInWindow();
		}
	}
	/**
	 * Requires exactly one selected row. With two rows selected, size() is 2 and nothing happens.
	 */
	private void modify(){
		if(getSelectedBeans() != null && getSelectedBeans().size() == 1 && !isSubwindowOpened()){
			subWindowOpened();
			dynamicForm.setType(DynamicForm.FORM_TYPE.MODIFY);
			dynamicForm.setDataSource(getMainDataSource());
			dynamicForm.setBean(getSelectedBeans().get(0));
			dynamicForm.showInWindow();
		}
	}
	/**
	 * The dialog is shown whatever the selection, even when no rows are selected.
	 */
	private void delete(){
		if(confirmDeleteDialog == null){
			createConfirmDeleteDialog();
		}
		confirmDeleteDialog.show();
	}
	@SuppressWarnings( "unchecked" )
	public List<T> getSelectedBeans(){
		List<T> beans = new ArrayList<T>();
		Iterator it = ((Set<K>)(table.getValue())).iterator();
		while(it.hasNext()){
			BeanItem<T> item = (BeanItem<T>)((BeanContainer)table.getContainerDataSource()).getItem(it.next());
			beans.add(item.getBean());			
		}
		return beans;		
	}
	public void setMainDataSource(MainDataSource<K, T> dataSource){
		mainDataSource = dataSource;
	}
	public void addReadOnlyDataSource(ReadOnlyDataSource<?,?> dataSource){
		readOnlyDataSources.add(dataSource);	
	}
	/**
	 * If the window is already a child of the main window, a second call changes nothing.
	 * Otherwise the caption is taken from the data source's plural name, the data is reloaded, the
	 * first row is selected and the window is attached.
	 */
	public void showInWindow(){
		
		 if(window == null){
			 
			window = new Window();
			window.setWidth("500px");
			window.setHeight("300px");
			window.center();
			window.setContent(mainLayout);	
			if(windowStyleName != null){
				window.setStyleName(windowStyleName);
			}
		 }
		 if(!app.getMainWindow().getChildWindows().contains(window)){
			 window.setCaption(getMainDataSource().getPluralName());
			 loadData();
			 selectFirstRow();
			 app.getMainWindow().addWindow(window);
		}
	}
	private void selectFirstRow(){
		// select() fires the table's value listener, so a single first row also becomes the data
		// source's selected id.
		if(table.getContainerDataSource().size() > 0){
			table.select(((BeanContainer)table.getContainerDataSource()).getIdByIndex(0));
		}
	}
	@SuppressWarnings( "unchecked" )
	private void loadData(){		
		MainDataSource<K, T> dataSource = getMainDataSource();
		addColumns(dataSource);
		dataSource.executeListAll(); 
	}
	/**
	 * A column is visible unless its type equals the parent form's data source type, its field is
	 * parameterized, or it is listed in hiddenProperties. For example, with a parent form over
	 * Customer, a column customer of type Customer and a column orders of type List<Order> are
	 * both hidden.
	 */
	private void addColumns(MainDataSource<K, T> dataSource){
		List<String> visibleColumns = new ArrayList<String>();
		if(dataSource != null){
			table.setContainerDataSource(dataSource.getContainer());
			for(String columnName : dataSource.getColumnsNames()){
				Class<?> columnType = ClassUtil.getPropertyType(dataSource.getType(), columnName);
				if((getParentDynamicForm() == null || getParentDynamicForm().getDataSource().getType() != columnType) 
						&& !ClassUtil.isCollectionProperty(dataSource.getType(), columnName)
						&& (hiddenProperties == null || !hiddenProperties.contains(columnName)))							
				{
					visibleColumns.add(columnName);
				}
			}
			// The remaining columns keep the order given by getColumnsNames.
			table.setVisibleColumns(visibleColumns.toArray());
		}
	}
	private MainDataSource<K, T> getMainDataSource(){	
		return mainDataSource;
	}
	public void setDefaultValues(Map<String, String> defaultValues){
		this.defaultValues = defaultValues;
	}
	public Map<String, String> getDefaultValues(){
		return defaultValues;
	}
	public Map<String, Validator> getPropertiesValidators(){
		return validators;
	}
	public void setPropertiesValidators(Map<String, Validator> validators){
		this.validators = validators;
	}
	public List<ReadOnlyDataSource<?, ?>> getReadOnlyDataSources(){
		return readOnlyDataSources;
	}
	/**
	 * Sets a fixed 250 by 150 pixel size on the main layout and reloads the data on every call,
	 * for embedding the view instead of opening a window.
	 */
	public Component getComponent(){
		
		mainLayout.setWidth("250px");
		mainLayout.setHeight("150px");		
		loadData();
		selectFirstRow();
		return mainLayout;
		
	}
	/**
	 * Copies the array into a new list. It takes effect at the next load.
	 */
	public void setHiddenProperties(String[] hiddenProperties){
		this.hiddenProperties = new ArrayList<String>(Arrays.asList(hiddenProperties));
	}
	public List<String> getHiddenProperties(){
		return hiddenProperties;
	}
	public void setRequiredPropertiesWithErrorMessages(Map<String, String> requiredProperties){
		this.requiredProperties = requiredProperties;
	}
	public Map<String, String> getRequiredPropertiesWithErrorMessages(){
		return requiredProperties;
	}
	/**
	 * Applied only when the window is first built, so a call after the first showInWindow() has no
	 * effect.
	 */
	public void setStyleToWindow(String styleName){
		windowStyleName = styleName;		
	}
	public void setStyleToTable(String styleName){
		table.setStyleName(styleName);
	}
	/**
	 * Rebinds the columns and lists the data again, but does not select a row again.
	 */
	public void refresh(){
		loadData();
	}	
	public void subWindowOpened(){
		subWindowOpened  = true;
	}
	public void subWindowClosed(){
		subWindowOpened  = false;
	}
	private boolean isSubwindowOpened(){
		return subWindowOpened;
	}
	public void setParentDynamicForm(DynamicForm<K, T> dynamicForm){
		parentDynamicForm = dynamicForm;
	}
	/**
	 * Takes effect only if no delete has been requested yet, because the dialog keeps the messages
	 * it was built with.
	 */
	public void setDeleteDialogMessages(
			String windowMessage, 
			String confirmMessage, 
			String aceptButtonMessage,
			String cancelButtonMessage){
		
		deleteWindowMessage = windowMessage;
		deleteConfirmMessage = confirmMessage;
		deleteAceptButtonMessage = aceptButtonMessage;
		deleteCancelButtonMessage = cancelButtonMessage;
	}
	public DynamicForm<K, T> getParentDynamicForm(){
		return parentDynamicForm;
	}
}
