/*
 * Plain holder with no parsing, parceling or behaviour of its own.
 */
package com.garronia.model;

/**
 * One news item as NewsFeed1Adapter shows it.
 */
public class News {
	public String name;
	public String detail;
	public CustomImage image;
	public int fit_image;
}
