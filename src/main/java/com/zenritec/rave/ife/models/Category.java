/*
 * Holds one menu entry as the server sends it and turns its type string into a CategoryType.
 */
package com.zenritec.rave.ife.models;

import com.zenritec.rave.ife.constants.CategoryType;

import java.util.Map;

/**
 * One entry of the slide menu.
 */
public class Category {
    /**
     * A CategoryType value; see getType().
     */
    public String type;
    public String text;
    /**
     * Name of the branding view used for this category.
     */
    public String view;
    /**
     * Page URL of the map and survey categories.
     */
    public String additionalData;
    /**
     * Key "collection": the category's content.
     */
    public Map<String, Link> links;

    /**
     * UNKNOWN for a missing or unrecognised type.
     */
    public CategoryType getType() {
        // A linear search over all constants; the first whose value equals type is returned, and
        // no match falls through to UNKNOWN.
        for (CategoryType categoryType : CategoryType.values()) {
            if (categoryType.getValue().equals(type)) {
                return categoryType;
            }
        }
        return CategoryType.UNKNOWN;
    }
}
