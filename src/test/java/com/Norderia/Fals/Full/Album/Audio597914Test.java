/*
 * Runs every test inherited from AlbumScreenTest against the Audio597914 screen class.
 */
package com.Norderia.Fals.Full.Album;

public class Audio597914Test extends AlbumScreenTest {
    @Override protected Class<Audio597914> screenClass() { return Audio597914.class; }
}
