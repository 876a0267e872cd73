package com.mivorio.dev647204.app656641;

/**
 * The largest bitmap the device's hardware canvas can draw, as MaxTextureSizeLinearLayout reads it
 * on its first draw.
 */
public class TextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
