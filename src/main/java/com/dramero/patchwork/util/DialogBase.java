package com.dramero.patchwork.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * <p>Convenience class for implementing simple dialogs.</p>
 * <p>Implementation involves the subclass calling setMainComponent() with a main component for the dialog as well as
 * managing other portions of the dialog appearance lifecycle.</p>
 */
public abstract class DialogBase extends JDialog
{
	/**
	 * Create a modal or non-modal dialog.
	 * 
	 * @param owner The owner, if any, of the dialog, null if independent.
	 * @param title The title of the dialog.
	 * @param modalityType The modality type of the dialog.
	 * @param size If not-null, the size of the dialog applied after packing.
	 */
	public DialogBase(Window owner, String title, Dialog.ModalityType modalityType, Dimension size)
	{
		super(owner, title, modalityType);
		_size = size;
		_buttons = new HashMap<Object, JButton>();
		// Closing hides rather than disposes, so the same instance can be shown again.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}
	
	public void showDialog()
	{
		showDialog(null);		
	}
	public void showDialog(Component relativeTo)
	{
		// A null relativeTo centres the dialog on the screen.
		setLocationRelativeTo(relativeTo);
		setVisible(true);
	}
	
	public final Component getMainComponent()
	{
		return _mainComponent;
	}
	protected abstract Iterable<?> getButtons();
	protected abstract void onButtonPress(Object key);
	protected abstract void updateControlEnabling();
	protected final void setButtonEnabled(Object key, boolean enabled)
	{
		// Throws NullPointerException for a key not returned by getButtons or used before
		// setMainComponent built the buttons.
		_buttons.get(key).setEnabled(enabled);
	}
	/**
	 * Subclasses must call this once; it builds the buttons and calls updateControlEnabling, so
	 * buttons must exist before enabling.
	 */
	protected final void setMainComponent(Component mainComponent)
	{
		_mainComponent = mainComponent;
		setContentPane(createContentPane(mainComponent));
		updateControlEnabling();
		pack();
		if (_size != null)
		{
			// An explicit size replaces the packed size rather than acting as a minimum.
			setSize(_size);
		}
		if (_closeButton != null)
		{
			getRootPane().setDefaultButton(_closeButton);
		}
	}
	
	//### Implementation methods ###

	private Container createContentPane(Component mainArea)
	{
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(mainArea, BorderLayout.CENTER);
        panel.add(createButtonPanel(), BorderLayout.SOUTH);
        return panel;		
	}
    private Component createButtonPanel() 
    {
        JPanel buttonPanel = new JPanel(new FlowLayout());
        Iterable<?> buttons = getButtons();
        // Null from getButtons means a single Close button that hides the dialog; an empty list
        // gives no buttons at all.
        if (buttons != null)
        {
	        for (final Object button : buttons)
	        {
	            // Button label is the key's toString, and equal keys map to the later button.
	            JButton jbutton = new JButton(button.toString());
	        	buttonPanel.add(jbutton);
	            _buttons.put(button, jbutton);
	            jbutton.addActionListener(
		            new ActionListener() 
		            {
					    @Override
					    public void actionPerformed(ActionEvent e)
					    {
					    	onButtonPress(button);
					    }
		            }
	            );
	        }
        }
        else
        {
	        _closeButton = new JButton("Close");
	        _closeButton.addActionListener(
		            new ActionListener() 
		            {
					    @Override
					    public void actionPerformed(ActionEvent e)
					    {
					    	setVisible(false);
					    }
		            }
	            );
	        buttonPanel.add(_closeButton);
        }
        return buttonPanel;
    }

    //### Implementation data ###
    
    private final Map<Object, JButton> _buttons;
	private JButton _closeButton;    
    private final Dimension _size;
    private Component _mainComponent;
}
