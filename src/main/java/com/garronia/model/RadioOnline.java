/*
 * Plain holder with no parsing, parceling or behaviour of its own.
 */
package com.garronia.model;

/**
 * The share object a detail screen sets as its web view's tag: the item's image and name.
 */
public class RadioOnline {
	public CustomImage image;
	public String name;
}
