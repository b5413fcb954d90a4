/*
 * Drives DynamicCrud on the server side. setUp builds an application with a main window and a crud
 * over two orders held in an in-memory Source. Each test opens the list with show(), finds buttons
 * and fields by walking the component tree with find(), clicks them, and then checks both the
 * Source's recorded callbacks and the beans themselves. Windows are looked up by caption among the
 * main window's child windows, so a null from window() means that dialog has closed. On the list
 * window, button 0 creates, 1 modifies, 2 deletes, and index 3 onward are tools.
 */
package org.vaadin.dynamiccrud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vaadin.Application;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Form;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Drives DynamicCrud server-side as a caller's application joins it: buttons are clicked, form
 * fields set and the main window's child windows read.
 */
public class DynamicCrudTest {

	private Application app;
	private Customer alice = new Customer(1L, "Alice");
	private Customer bob = new Customer(2L, "Bob");
	/**
	 * first is the row selected when the list opens, and its customer bob is what the selector
	 * shows preselected.
	 */
	private Order first = new Order(10L, "Tea", bob);
	private Order second = new Order(11L, "Cake", null);
	/**
	 * JUnit makes a new test instance for each test, so these beans and this Source start fresh
	 * every time and tests may change them freely.
	 */
	private Source<Order> orders = new Source<Order>(Order.class, "Orders", first, second);
	private DynamicCrud<Long, Order> crud;

	@Before
	public void setUp() {
		// init only sets a main window, and it is called directly because no servlet runs this
		// application; the window must exist before DynamicCrud opens child windows on it.
		app = new Application() {
			public void init() {
				setMainWindow(new Window());
			}
		};
		app.init();
		crud = new DynamicCrud<Long, Order>(Order.class, app);
		crud.setMainDataSource(orders);
	}

	@Test
	public void listShowsBeansInCaptionedWindow() {
		// Hiding note leaves exactly the columns below, and id and tags are absent from them
		// without being hidden.
		crud.setHiddenProperties(new String[] { "note" });
		crud.showInWindow();
		Table table = find(window("Orders"), Table.class).get(0);
		assertEquals(2, table.size());
		assertEquals(Arrays.asList("product", "quantity", "price", "paid", "due", "customer"), Arrays.asList(table.getVisibleColumns()));
		// The table value is a set of item ids, and the row with id 10 is selected as soon as the
		// list opens.
		assertEquals(Collections.singleton(10L), table.getValue());
	}

	@Test
	public void embeddedComponentHoldsLoadedTable() {
		assertEquals(2, find(crud.getComponent(), Table.class).get(0).size());
	}

	@Test
	public void createSavesEnteredValuesOnlyWhenValid() {
		crud.setDefaultValues(Collections.singletonMap("product", "Jam"));
		crud.setRequiredPropertiesWithErrorMessages(Collections.singletonMap("product", "Needed"));
		Window list = show();
		button(list, 0).click();
		Window formWindow = window("Order");
		Form form = find(formWindow, Form.class).get(0);
		// The field type follows the property type: Integer gives a TextField, boolean a CheckBox
		// and Date a DateField.
		assertEquals("Jam", form.getField("product").getValue());
		assertTrue(form.getField("quantity") instanceof TextField);
		assertTrue(form.getField("paid") instanceof CheckBox);
		assertTrue(form.getField("due") instanceof DateField);
		form.getField("quantity").setValue("3");
		form.getField("paid").setValue(true);
		button(formWindow, 0).click();
		// onCreate runs only at save time, after the required check passes, then validation, then
		// onAdd.
		assertEquals(Arrays.asList("create", "validate", "add"), orders.calls);
		Order added = orders.beans.get(2);
		assertEquals("Jam", added.getProduct());
		assertEquals(Integer.valueOf(3), added.getQuantity());
		assertTrue(added.isPaid());
		assertFalse(app.getMainWindow().getChildWindows().contains(formWindow));
		assertEquals(3, find(list, Table.class).get(0).size());

		orders.calls.clear();
		button(list, 0).click();
		form = find(window("Order"), Form.class).get(0);
		// An empty required product stops the save before any callback, even onCreate, and the
		// form window stays open.
		form.getField("product").setValue("");
		button(window("Order"), 0).click();
		assertEquals(Collections.emptyList(), orders.calls);
		form.getField("product").setValue("Jam");
		// onSubmitValidation returning false stops before onAdd and keeps the form open.
		orders.valid = false;
		button(window("Order"), 0).click();
		assertEquals(Arrays.asList("create", "validate"), orders.calls);
		assertNotNull(window("Order"));
	}

	@Test
	public void modifyNeedsExactlyOneSelectedRow() {
		Window list = show();
		button(list, 1).click();
		Form form = find(window("Order"), Form.class).get(0);
		assertEquals("Tea", form.getField("product").getValue());
		form.getField("product").setValue("Green tea");
		button(window("Order"), 0).click();
		// Modify calls no onCreate; the form has already written into first itself, as the next
		// assert shows.
		assertEquals(Arrays.asList("validate", "modify"), orders.calls);
		assertEquals("Green tea", first.getProduct());
		assertNull(window("Order"));

		Table table = find(list, Table.class).get(0);
		// With zero or with two selected rows, modify opens no form.
		table.unselect(10L);
		button(list, 1).click();
		assertNull(window("Order"));
		table.select(10L);
		table.select(11L);
		button(list, 1).click();
		assertNull(window("Order"));
	}

	@Test
	public void deleteAsksWithConfiguredTexts() {
		// The order is dialog caption, message, confirm caption, cancel caption, and the confirm
		// button comes first in the dialog.
		crud.setDeleteDialogMessages("Remove", "Really?", "Yes", "No");
		Window list = show();
		button(list, 2).click();
		Window dialog = window("Remove");
		assertEquals("Really?", find(dialog, Label.class).get(0).getValue());
		assertEquals("No", button(dialog, 1).getCaption());
		button(dialog, 1).click();
		assertNull(window("Remove"));
		assertEquals(2, orders.beans.size());

		button(list, 2).click();
		// Only first is selected, so confirming removes it and leaves second.
		button(window("Remove"), 0).click();
		assertNull(window("Remove"));
		assertEquals(Arrays.asList(second), orders.beans);
		assertEquals(1, find(list, Table.class).get(0).size());
	}

	@Test
	public void toolGetsSelectedBeans() {
		final List<Order> clicked = new ArrayList<Order>();
		crud.addTool(new Tool<Order>() {
			public void onClick(List<Order> beans) {
				clicked.addAll(beans);
			}
		});
		Window list = show();
		// select adds to the existing selection, so the tool receives both orders in table order.
		find(list, Table.class).get(0).select(11L);
		button(list, 3).click();
		assertEquals(Arrays.asList(first, second), clicked);
	}

	@Test
	public void selectorListsReadOnlySourceAndStoresChoice() {
		// The Customer source gives the customer property a selector listing alice and bob.
		crud.addReadOnlyDataSource(new ReadOnlyDataSource<Long, Customer>(Customer.class, "id") {
			public List<Customer> onListAll() {
				return Arrays.asList(alice, bob);
			}
		});
		button(show(), 1).click();
		ListSelect select = (ListSelect) find(window("Order"), Form.class).get(0).getField("customer");
		assertEquals(2, select.size());
		// The selector holds the customers' toString texts, here names, and save maps the chosen
		// text back to the same Customer instance.
		assertEquals("Bob", select.getValue());
		select.setValue("Alice");
		button(window("Order"), 0).click();
		assertSame(alice, first.getCustomer());
	}

	@Test
	public void formConvertsBooleanDefaultsAndNumbers() {
		// The string "true" becomes Boolean.TRUE for the checkbox field.
		crud.setDefaultValues(Collections.singletonMap("paid", "true"));
		Window list = show();
		button(list, 0).click();
		Form form = find(window("Order"), Form.class).get(0);
		assertEquals(Boolean.TRUE, form.getField("paid").getValue());
		form.getField("quantity").setValue("12");
		// The same text "12" becomes Integer 12 for quantity and Double 12.0 for price.
		form.getField("price").setValue("12");
		button(window("Order"), 0).click();
		assertEquals(Integer.valueOf(12), orders.beans.get(2).getQuantity());
		assertEquals(Double.valueOf(12.0), orders.beans.get(2).getPrice());

		// the selected first order has no quantity
		button(list, 1).click();
		form = find(window("Order"), Form.class).get(0);
		// A null Integer shows as an empty string, and saving it empty leaves the property null.
		assertEquals("", form.getField("quantity").getValue());
		button(window("Order"), 0).click();
		assertNull(window("Order"));
		assertNull(first.getQuantity());

		orders.calls.clear();
		button(list, 1).click();
		// "abc" makes the save throw a RuntimeException wrapping NumberFormatException, with the
		// bean unchanged and not even validate called.
		find(window("Order"), Form.class).get(0).getField("quantity").setValue("abc");
		try {
			button(window("Order"), 0).click();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
		assertNull(first.getQuantity());
		assertEquals(Collections.emptyList(), orders.calls);
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void childListLinksToSelectedParentRow() {
		// The parent crud lists customers in its own window with alice, the first row, selected.
		Source<Customer> customers = new Source<Customer>(Customer.class, "Customers", alice, bob);
		DynamicCrud<Long, Customer> parent = new DynamicCrud<Long, Customer>(Customer.class, app);
		parent.setMainDataSource(customers);
		parent.showInWindow();
		DynamicForm<Long, Customer> parentForm = new DynamicForm<Long, Customer>(Customer.class, app, parent);
		parentForm.setDataSource(customers);
		crud.setParentDynamicForm((DynamicForm) parentForm);
		Window list = show();
		// The property linking to the parent type is dropped from the child's columns.
		assertFalse(Arrays.asList(find(list, Table.class).get(0).getVisibleColumns()).contains("customer"));

		button(list, 0).click();
		button(window("Order"), 0).click();
		// A new order takes the parent's selected row, alice.
		assertSame(alice, orders.beans.get(2).getCustomer());

		// With no parent row selected, the new order gets a null customer.
		find(window("Customers"), Table.class).get(0).unselect(1L);
		button(list, 0).click();
		button(window("Order"), 0).click();
		assertNull(orders.beans.get(3).getCustomer());
	}

	@Test
	public void itemListenersHearSuccessfulChangesOnly() {
		final List<String> heard = new ArrayList<String>();
		crud.setRequiredPropertiesWithErrorMessages(Collections.singletonMap("product", "Needed"));
		crud.addItemListener(new ItemListener<Order>() {
			public void onItemCreated(Order bean) {
				heard.add("created " + bean.getProduct());
			}

			public void onItemChanged(Order bean) {
				heard.add("changed " + bean.getProduct());
			}

			public void onItemDeleted(Order bean) {
				heard.add("deleted " + bean.getProduct());
			}
		});
		Window list = show();
		// Trace: the first save fails the required check and is heard by no one, then Pie is
		// created, first (Tea) is modified and then deleted through the default dialog.
		button(list, 0).click();
		button(window("Order"), 0).click();
		assertEquals(Collections.emptyList(), heard);
		find(window("Order"), Form.class).get(0).getField("product").setValue("Pie");
		button(window("Order"), 0).click();
		button(list, 1).click();
		button(window("Order"), 0).click();
		button(list, 2).click();
		button(window("Delete items"), 0).click();
		assertEquals(Arrays.asList("created Pie", "changed Tea", "deleted Tea"), heard);
	}

	/**
	 * The list window's caption is the source's plural name.
	 */
	private Window show() {
		crud.showInWindow();
		return window("Orders");
	}

	/**
	 * Returns the first child window with that caption, or null when none is open.
	 */
	private Window window(String caption) {
		for (Window w : app.getMainWindow().getChildWindows()) {
			if (caption.equals(w.getCaption())) {
				return w;
			}
		}
		return null;
	}

	/**
	 * The index counts buttons in the depth-first order find() returns.
	 */
	private Button button(Window window, int index) {
		return find(window, Button.class).get(index);
	}

	@SuppressWarnings("unchecked")
	private <C> List<C> find(Component root, Class<C> type) {
		List<C> found = new ArrayList<C>();
		if (type.isInstance(root)) {
			found.add((C) root);
		}
		if (root instanceof ComponentContainer) {
			for (Iterator<Component> it = ((ComponentContainer) root).getComponentIterator(); it.hasNext();) {
				found.addAll(find(it.next(), type));
			}
		}
		return found;
	}

	/** Keeps beans in a list and records which callbacks were made. */
	public static class Source<T> extends MainDataSource<Long, T> {
		List<T> beans;
		List<String> calls = new ArrayList<String>();
		boolean valid = true;
		long nextId = 100;

		/**
		 * The simple name captions the form window ("Order") and the plural name captions the list
		 * window.
		 */
		Source(Class<T> type, String pluralName, T... beans) {
			super(type, "id");
			this.beans = new ArrayList<T>(Arrays.asList(beans));
			setSimpleName(type.getSimpleName());
			setPluralName(pluralName);
		}

		public List<T> onListAll() {
			return beans;
		}

		public T onCreate() {
			calls.add("create");
			// only orders are created in these tests
			try {
				// Product and customer start null, so defaults and the parent link come from the
				// crud.
				return getType().getConstructor(Long.class, String.class, Customer.class).newInstance(nextId++, null, null);
			} catch (Exception e) {
				// Wraps the checked reflection exceptions so onCreate declares none.
				throw new RuntimeException(e);
			}
		}

		public boolean onAdd(T bean) {
			calls.add("add");
			return beans.add(bean);
		}

		public boolean onModify(T bean) {
			calls.add("modify");
			// Nothing to store, since the form edits the listed bean in place.
			return true;
		}

		public boolean onDelete(List<T> deleted) {
			calls.add("delete");
			// Returns true when at least one bean was removed.
			return beans.removeAll(deleted);
		}

		public boolean onSubmitValidation(T bean) {
			calls.add("validate");
			return valid;
		}
	}

	public static class Customer {
		private Long id;
		private String name;

		public Customer(Long id, String name) {
			this.id = id;
			this.name = name;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * This text is what the customer selector lists and stores.
		 */
		public String toString() {
			return name;
		}
	}

	/**
	 * One property per field kind the form handles (text, Integer, Double, boolean, Date,
	 * Customer), plus getter-only tags and note.
	 */
	public static class Order {
		private Long id;
		private String product;
		private Integer quantity;
		private Double price;
		private boolean paid;
		private Date due;
		private Customer customer;
		private List<String> tags;
		private String note;

		public Order(Long id, String product, Customer customer) {
			this.id = id;
			this.product = product;
			this.customer = customer;
		}

		public Long getId() {
			return id;
		}

		public String getProduct() {
			return product;
		}

		public void setProduct(String product) {
			this.product = product;
		}

		public Integer getQuantity() {
			return quantity;
		}

		public void setQuantity(Integer quantity) {
			this.quantity = quantity;
		}

		public Double getPrice() {
			return price;
		}

		public void setPrice(Double price) {
			this.price = price;
		}

		public boolean isPaid() {
			return paid;
		}

		public void setPaid(boolean paid) {
			this.paid = paid;
		}

		public Date getDue() {
			return due;
		}

		public void setDue(Date due) {
			this.due = due;
		}

		public Customer getCustomer() {
			return customer;
		}

		public void setCustomer(Customer customer) {
			this.customer = customer;
		}

		public List<String> getTags() {
			return tags;
		}

		public String getNote() {
			return note;
		}
	}
}
