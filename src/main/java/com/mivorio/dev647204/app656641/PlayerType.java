package com.mivorio.dev647204.app656641;

/**
 * How a station plays its tracks by default: streamed, or cached for offline play first.
 */
public enum PlayerType { STREAM, CACHE }
