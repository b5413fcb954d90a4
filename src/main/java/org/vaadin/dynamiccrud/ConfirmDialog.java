/*
 * Abstract yes/no confirmation, built in the constructor as a fixed-size, centred subwindow with a
 * message label above an accept button and a cancel button. Each button only calls its abstract
 * hook, so the subclass decides what happens and must call hide() itself to close the window.
 * show() and hide() attach and detach the same window instance on the main window passed in.
 */
package org.vaadin.dynamiccrud;

import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public abstract class ConfirmDialog extends CustomComponent {

	private static final long serialVersionUID = 2691489119515355228L;
	
	/**
	 * The window the dialog is attached to and detached from. It must be non-null by the time
	 * show() or hide() runs.
	 */
	private Window mainWindow;
	private Window window;
	
		
	public ConfirmDialog(
			String windowMessage,
			String confirmMessage,
			String aceptButtonMessage,
			String cancelButtonMessage,
			Window mainWindow
			){
		this.mainWindow = mainWindow;
		// The first message becomes the window caption and the second becomes the body text.
		window = new Window(windowMessage);
		window.setWidth("320px");
		window.setHeight("120px");
		window.center();
		VerticalLayout windowLayout = new VerticalLayout();
		windowLayout.setSpacing(true);
		windowLayout.setMargin(true);
		Label labelMessage = new Label(confirmMessage);
		labelMessage.setWidth("310px");
		windowLayout.addComponent(labelMessage);
		HorizontalLayout buttonsLayout = new HorizontalLayout();
		buttonsLayout.setSpacing(true);
		Button acept = new Button(aceptButtonMessage);
		acept.addListener(new Button.ClickListener()
		{
			private static final long serialVersionUID = 5824819628011001950L;

			public void buttonClick(Button.ClickEvent event)
			{
				onAcept();
			}
		});
		Button cancel = new Button(cancelButtonMessage);
		cancel.addListener(new Button.ClickListener()
		{
			private static final long serialVersionUID = 5824819628011001950L;

			public void buttonClick(Button.ClickEvent event)
			{
				onCancel();
			}
		});
		buttonsLayout.addComponent(acept);
		buttonsLayout.addComponent(cancel);
		windowLayout.addComponent(buttonsLayout);	
		window.setContent(windowLayout);	
	}
	public void show(){
		mainWindow.addWindow(window);
	}
	/**
	 * Only detaches the window, so a later show() displays the same messages and buttons again.
	 */
	public void hide(){
		mainWindow.removeWindow(window);
	}
	public abstract void onAcept();
	public abstract void onCancel();	
	
}
