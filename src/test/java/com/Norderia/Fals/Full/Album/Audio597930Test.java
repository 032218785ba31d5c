/*
 * Runs every test inherited from AlbumScreenTest against the Audio597930 screen class.
 */
package com.Norderia.Fals.Full.Album;

public class Audio597930Test extends AlbumScreenTest {
    @Override protected Class<Audio597930> screenClass() { return Audio597930.class; }
}
