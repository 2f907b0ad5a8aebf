package com.torlezo.android.gamesonline.util;

/**
 * One game category, as read from the Category column.
 */
public class Category{
	String CatName;

	public Category(String catName){
		this.CatName = catName;
	}

	public String getCatName() {
		return CatName;
	}
}
