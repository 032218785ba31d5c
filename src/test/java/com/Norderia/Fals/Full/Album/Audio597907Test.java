/*
 * Reuses the AlbumScreenTest suite, pointed at Audio597907 through screenClass.
 */
package com.Norderia.Fals.Full.Album;

public class Audio597907Test extends AlbumScreenTest {
    @Override protected Class<Audio597907> screenClass() { return Audio597907.class; }
}
