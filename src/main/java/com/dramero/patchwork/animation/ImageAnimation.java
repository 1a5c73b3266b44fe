package com.dramero.patchwork.animation;

import java.awt.image.BufferedImage;

/**
 * animation which renders images themselves.
 */
public abstract class ImageAnimation extends AbstractAnimation {
    /**
     * returns the image for the current frame
     */
    public abstract BufferedImage getCurrentImage();
   
}
