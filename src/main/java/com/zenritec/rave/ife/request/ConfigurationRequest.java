/*
 * Fetches a ConfigurationModel without caching, then rewrites it. A non-empty external branding
 * URL from ServerUrls replaces the href of the "branding" link, or adds a non-templated link of
 * that name. Menu items whose type is CategoryType.UNKNOWN are removed. A null model passes
 * through as null.
 */
package com.zenritec.rave.ife.request;

import android.text.TextUtils;

import com.android.volley.Response;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.models.Link;

import timber.log.Timber;

import java.util.ArrayList;

/**
 *
 * A request to retrieve configuration details
 *
 */
public class ConfigurationRequest extends ApiRequest<ConfigurationModel> {

    public ConfigurationRequest(String url, Response.Listener<ConfigurationModel> listener, Response.ErrorListener error) {
        super(url, ConfigurationModel.class, listener, error);
        setShouldCache(false);
    }

    /**
     * Null input returns null. Otherwise the result is a new array in the original order without
     * UNKNOWN entries; an all-UNKNOWN input gives an empty array. Elements and their types must be
     * non-null.
     */
    private Category[] filterCategories(Category[] categories) {
        Category[] filteredCategories = null;

        if (categories == null) {
            return filteredCategories;
        }

        ArrayList<Category> filtered = new ArrayList(categories.length);

        for (Category category: categories) {
            if (!category.getType().equals(CategoryType.UNKNOWN)) {
                filtered.add(category);
            }
        }

        filteredCategories = new Category[filtered.size()];
        filtered.toArray(filteredCategories);
        return filteredCategories;
    }

    protected ConfigurationModel applyBranding(ConfigurationModel config) {
        // Branding needs all three: a non-empty URL, a model and a links map. Without them the
        // links stay as parsed.
        if (!TextUtils.isEmpty(ServerUrls.getExternalBrandingUrl()) && config != null && config.links != null) {
            if (config.links.containsKey("branding")) {
                config.links.get("branding").href = ServerUrls.getExternalBrandingUrl();
            } else {
                Link branding = new Link();
                branding.href = ServerUrls.getExternalBrandingUrl();
                branding.templated = false;
                config.links.put("branding", branding);
            }
        }

        // Logs the final branding href, or null if there is no model, links map or branding entry.
        Timber.d("branding url: " + (config != null && config.links != null && config.links.containsKey("branding") ?
                config.links.get("branding").href : null));

        // removing categories with the type which application doesn't support

        if (config != null) {
            // menuItems is replaced with the filtered array, never edited in place; a null
            // menuItems stays null.
            config.menuItems = filterCategories(config.menuItems);
        }

        return config;
    }

    protected ConfigurationModel transformResult(ConfigurationModel response) {
        return applyBranding(response);
    }
}
