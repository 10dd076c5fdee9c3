/*
 * Plain holder with no parsing, parceling or behaviour of its own.
 */
package com.garronia.model;

/**
 * One playlist row as PlaylistAdapter shows it.
 */
public class Playlist {
	public String title;
	public CustomImage image;
}
