/*
 * Wraps the items array of one category's content.
 */
package com.zenritec.rave.ife.models;

/**
 * The content of a category.
 */
public class Collection {
    public CollectionItem[] items;
}
