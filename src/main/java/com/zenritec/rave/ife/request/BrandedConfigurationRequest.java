/*
 * Posts a body to fetch a ConfigurationModel without caching, then rewrites the parsed model. When
 * ServerUrls gives a non-empty external branding URL and the model has a links map, the "branding"
 * link's href is replaced, or a new non-templated link is added if none exists. Menu items whose
 * type is CategoryType.UNKNOWN are then dropped. A null model is returned as null.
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
 * A request to retrieve configuration details for the given iso code
 *
 */
public class BrandedConfigurationRequest extends ApiRequest<ConfigurationModel> {

    /**
     * The body is sent as a POST. The parsed result goes through
     * branding and category filtering before delivery.
     */
    public BrandedConfigurationRequest(String url, String body, Response.Listener<ConfigurationModel> listener, Response.ErrorListener error) {
        super(Method.POST, url, body, ConfigurationModel.class, listener, error);
        // With caching off, each configuration fetch goes to the network instead of reusing a
        // stored response.
        setShouldCache(false);
    }

    protected ConfigurationModel applyBranding(ConfigurationModel config) {
        // All three conditions must hold. An empty or null branding URL leaves the links
        // untouched, but the category filtering below still runs.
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

        // Logs the resulting branding href, or null when the model, its links map or the branding
        // entry is missing.
        Timber.d("branding url: " + (config != null && config.links != null && config.links.containsKey("branding") ?
                config.links.get("branding").href : null));

        // removing categories with the type which application doesn't support

        if (config != null) {
            config.menuItems = filterCategories(config.menuItems);
        }

        return config;
    }

    /**
     * Returns null for null input. Otherwise it returns a new array that keeps the order of the
     * non-UNKNOWN entries, e.g. types [A, UNKNOWN, B] give [A, B]. Each element and its getType()
     * must be non-null, since equals is called on the type.
     */
    public Category[] filterCategories(Category[] categories) {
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

    protected ConfigurationModel transformResult(ConfigurationModel response) {
        return applyBranding(response);
    }

    /**
     * Returns the superclass body as is; the override changes nothing.
     */
    @Override
    public byte[] getBody() {
        return super.getBody();
    }
}
