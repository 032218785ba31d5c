/*
 * Reuses the AlbumScreenTest suite, pointed at Audio597924 through screenClass.
 */
package com.Norderia.Fals.Full.Album;

public class Audio597924Test extends AlbumScreenTest {
    @Override protected Class<Audio597924> screenClass() { return Audio597924.class; }
}
