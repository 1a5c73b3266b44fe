/*
 * Two static helpers for small tools. showImage opens a window showing an image on a blue
 * background, and closing that window ends the process. die prints a message and exits with status
 * 1.
 */
package com.dramero.patchwork.util;

import com.dramero.patchwork.JImagePanel;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class AppUtils
{
	public static void showImage(final BufferedImage image)
	{
    	JFrame frame = new JFrame("Image viewer");
    	JImagePanel panel = new JImagePanel(image, 0, 0);
    	frame.setBounds(0, 0, image.getWidth(), image.getHeight());
    	frame.add(panel);
    	
    	panel.setBackground(Color.BLUE);
    	
    	final int hMargin = 15;
    	final int vMargin = 40;
    	// The frame's size includes its borders and title bar, so the margins enlarge the frame
    	// beyond the image.
    	frame.setSize(image.getWidth() + hMargin, image.getHeight() + vMargin);
    	frame.addWindowListener(new WindowAdapter()
    	{
    		@Override
    		public void windowClosing(WindowEvent event)
    		{
    			System.exit(0);
    		}
    	});
		frame.setVisible(true);		
	}
    public static void die(String message)
    {
        System.out.println(message);
        System.exit(1);
    }
}
