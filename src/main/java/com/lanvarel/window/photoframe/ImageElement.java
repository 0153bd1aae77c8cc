package com.lanvarel.window.photoframe;

/**
 * The "wallpaper", "animator" and "text" elements: an image, frames that advance while an animator
 * plays, and text, all drawn by Element.
 */
final class ImageElement extends Element
{
    ImageElement(String type)
    {
        super(type);
    }
}
