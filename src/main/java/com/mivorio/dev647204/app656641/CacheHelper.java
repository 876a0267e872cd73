package com.mivorio.dev647204.app656641;

/**
 * A station's handle on the audio cache service while it is bound.
 */
public class CacheHelper {
}
