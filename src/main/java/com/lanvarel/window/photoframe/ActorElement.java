package com.lanvarel.window.photoframe;

/**
 * An element with an action (run through LaunchHelper when shortcutMode is 1) and/or a sound
 * (played on touch with soundFlags bit 1, on shake with bit 4).
 */
final class ActorElement extends Element
{
    ActorElement(String type)
    {
        super(type);
    }

    boolean hasActions()
    {
        return (action != null && action.length() > 0) || sound != null;
    }

    @Override
    public boolean touchDown(int x, int y)
    {
        boolean acted = false;
        if(action != null && action.length() > 0 && WallpaperEngine.shortcutMode == 1)
        {
            LaunchHelper.launchAction(engine.getContext(), action);
            acted = true;
        }
        if(sound != null && (WallpaperEngine.soundFlags & 1) != 0)
        {
            playSound();
            acted = true;
        }
        return acted;
    }

    @Override
    public void preload()
    {
        if(sound != null && (WallpaperEngine.soundFlags & 4) != 0)
            playSound();
    }
}
