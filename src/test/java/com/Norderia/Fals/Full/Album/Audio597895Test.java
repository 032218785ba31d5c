/*
 * Runs every test inherited from AlbumScreenTest against the Audio597895 screen class.
 */
package com.Norderia.Fals.Full.Album;

public class Audio597895Test extends AlbumScreenTest {
    @Override protected Class<Audio597895> screenClass() { return Audio597895.class; }
}
