/*
 * Player kinds; streaming is the only one.
 */
package com.Norderia.Fals.Full.Album;

public enum PlayerType { STREAM }
