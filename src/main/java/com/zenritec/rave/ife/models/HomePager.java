package com.zenritec.rave.ife.models;

/**
 * home.json of the theme: the home slider's pages and the time each is shown, in milliseconds.
 */
public class HomePager {
    public int timer;
    public Page[] pages;
}
