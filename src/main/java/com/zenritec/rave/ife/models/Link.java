package com.zenritec.rave.ife.models;

/**
 * One entry of a HAL-style "links" map: the URL the app follows for a relation.
 */
public class Link {
    public String href;
    public boolean templated;
}
