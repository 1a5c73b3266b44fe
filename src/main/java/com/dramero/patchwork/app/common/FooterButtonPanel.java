/*
 * Base panel that puts a subclass-built main component above a row of buttons, one per key from
 * getButtons, each labelled with its key's toString. A press passes that key back to
 * onButtonPress, and the key-to-button map lets subclasses toggle buttons by key. The constructor
 * calls the abstract hooks, so subclass overrides run before the subclass's own fields are
 * initialized.
 */
package com.dramero.patchwork.app.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class FooterButtonPanel extends JPanel {
	public FooterButtonPanel() {
		super(new BorderLayout());
		add(createMainPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Runs after the buttons exist, so implementations may call setButtonEnabled here.
		updateControlEnabling();
	}
	
	protected abstract Component createMainPanel();
	
	protected abstract Iterable<?> getButtons();
	
	protected abstract void updateControlEnabling();
	
	protected abstract void onButtonPress(Object key);
	
	protected final void setButtonEnabled(Object key, boolean enabled) {
		// A key that getButtons did not return has no entry, so get yields null and this throws
		// NullPointerException.
		buttons.get(key).setEnabled(enabled);
	}
	
	private Component createButtonPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout());
		for (Object buttonKey : getButtons()) {
			JButton button = new JButton(buttonKey.toString());
			buttonPanel.add(button);
			buttons.put(buttonKey, button);
			
			final Object buttonKeyF = buttonKey;
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					onButtonPress(buttonKeyF);
				}
			});
		}
		
		return buttonPanel;
	}
	
	private final Map<Object, JButton> buttons = new HashMap<Object, JButton>();
}
