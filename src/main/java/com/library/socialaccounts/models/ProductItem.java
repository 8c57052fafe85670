package com.library.socialaccounts.models;

/**
 * Plain holder for a product's id, title and price, all strings starting at null. It is not a
 * Model, so ActiveAndroid does not store it.
 */
public class ProductItem {
	public String productId = null;
	public String title = null;
	public String price = null;
}
