/*
 * Runs DynamicCrud as a web application: main() starts embedded Jetty with an ApplicationServlet
 * that runs ExampleApplication, and init() builds a product source, a category source and the
 * crud, then opens the list window. Both sources read and change this application's own lists, so
 * data lasts only as long as the application instance. nextId is shared by the seed product and
 * onCreate.
 */
package org.vaadin.dynamiccrud.example;

import com.vaadin.Application;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.terminal.gwt.server.ApplicationServlet;
import com.vaadin.ui.Window;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.vaadin.dynamiccrud.DynamicCrud;
import org.vaadin.dynamiccrud.MainDataSource;
import org.vaadin.dynamiccrud.ReadOnlyDataSource;
import org.vaadin.dynamiccrud.Tool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Example: a list of products kept in memory, each in a category, served by Jetty from main().
 */
public class ExampleApplication extends Application {

	private static final long serialVersionUID = 1L;

	/**
	 * Arrays.asList gives a fixed-size list, which is enough because the category source only
	 * lists.
	 */
	private final List<Category> categories = Arrays.asList(new Category(1L, "Books"), new Category(2L, "Music"));
	private final List<Product> products = new ArrayList<Product>();
	/**
	 * The seed product takes id 1, so created products start at 2.
	 */
	private long nextId = 1;

	@Override
	public void init() {
		// The main window must exist before showInWindow opens the list as its child window.
		setMainWindow(new Window("Dynamic CRUD example"));
		products.add(new Product(nextId++, "Guide", 12.5, true, new Date(), categories.get(0)));

		// Products are keyed by their id property.
		MainDataSource<Long, Product> productSource = new MainDataSource<Long, Product>(Product.class, "id") {

			private static final long serialVersionUID = 1L;

			public List<Product> onListAll() {
				return products;
			}

			public Product onCreate() {
				// All fields but the id start empty or false for the form to fill.
				return new Product(nextId++, null, null, false, null, null);
			}

			public boolean onAdd(Product bean) {
				return products.add(bean);
			}

			// The form edits the listed bean itself, so there is nothing more to store.
			public boolean onModify(Product bean) {
				return true;
			}

			public boolean onDelete(List<Product> beans) {
				return products.removeAll(beans);
			}

			public boolean onSubmitValidation(Product bean) {
				// Accepts every bean; the required name is checked by the crud before this runs.
				return true;
			}
		};
		// The simple name captions the form window and the plural name captions the list window.
		productSource.setSimpleName("Product");
		productSource.setPluralName("Products");

		ReadOnlyDataSource<Long, Category> categorySource = new ReadOnlyDataSource<Long, Category>(Category.class, "id") {

			private static final long serialVersionUID = 1L;

			public List<Category> onListAll() {
				return categories;
			}
		};
		categorySource.setSimpleName("Category");

		DynamicCrud<Long, Product> crud = new DynamicCrud<Long, Product>(Product.class, this);
		crud.setMainDataSource(productSource);
		crud.addReadOnlyDataSource(categorySource);
		crud.setRequiredPropertiesWithErrorMessages(Collections.singletonMap("name", "A product needs a name"));

		Tool<Product> countTool = new Tool<Product>() {

			private static final long serialVersionUID = 1L;

			public void onClick(List<Product> beans) {
				// Shows the count of the beans the tool receives, that is, the selected rows.
				getMainWindow().showNotification(beans.size() + " selected");
			}
		};
		// The path is resolved against the current theme's folder.
		countTool.setIcon(new ThemeResource("../runo/icons/16/note.png"));
		crud.addTool(countTool);
		crud.showInWindow();
	}

	public static void main(String[] args) throws Exception {
		// The port comes from the system property "port", defaulting to 8080.
		Server server = new Server(Integer.getInteger("port", 8080));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder servlet = new ServletHolder(new ApplicationServlet());
		// The "application" init parameter names the class the servlet instantiates.
		servlet.setInitParameter("application", ExampleApplication.class.getName());
		context.addServlet(servlet, "/*");
		server.setHandler(context);
		server.start();
		// Blocks main until the server stops.
		server.join();
	}

	/**
	 * Serializable like the application that holds these objects.
	 */
	public static class Category implements Serializable {

		private static final long serialVersionUID = 1L;
		private Long id;
		private String name;

		public Category(Long id, String name) {
			this.id = id;
			this.name = name;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		// The selector lists categories by this text.
		public String toString() {
			return name;
		}
	}

	public static class Product implements Serializable {

		private static final long serialVersionUID = 1L;
		private Long id;
		private String name;
		private Double price;
		private boolean available;
		private Date added;
		private Category category;

		public Product(Long id, String name, Double price, boolean available, Date added, Category category) {
			this.id = id;
			this.name = name;
			this.price = price;
			this.available = available;
			this.added = added;
			this.category = category;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Double getPrice() {
			return price;
		}

		public void setPrice(Double price) {
			this.price = price;
		}

		public boolean isAvailable() {
			return available;
		}

		public void setAvailable(boolean available) {
			this.available = available;
		}

		public Date getAdded() {
			return added;
		}

		public void setAdded(Date added) {
			this.added = added;
		}

		public Category getCategory() {
			return category;
		}

		public void setCategory(Category category) {
			this.category = category;
		}
	}
}
