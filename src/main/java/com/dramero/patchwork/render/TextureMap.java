package com.dramero.patchwork.render;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * A class for storing and accessing textures
 */
public class TextureMap
{
	private String _name;
	private final BufferedImage _data;
	
	public TextureMap(String fileName) throws IOException
	{
		_name = fileName;
		
		_data = RenderResourceIO.getInstance().getInputImage(fileName);
	}
	
	public String getName()
	{
		return _name;
	}

	public int getColor(double u, double v)
	{
		/* Wrap the coordinates so that we never run out of image dimensions */
		int uWrapped = (int) Math.floor(_data.getWidth() * u) % _data.getWidth();
		if(uWrapped < 0) {uWrapped += _data.getWidth();}
		int vWrapped = (int) Math.floor(_data.getHeight() * v) % _data.getHeight();
		if(vWrapped < 0) {vWrapped += _data.getHeight();}
		
		/* Return the RGB color */
		return _data.getRGB(uWrapped, vWrapped);
	}
}
