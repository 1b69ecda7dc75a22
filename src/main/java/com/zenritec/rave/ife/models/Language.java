package com.zenritec.rave.ife.models;

/**
 * A language the server offers. apiLanguage is the code sent to the server, guiLanguage the code
 * matched against media track languages, title the name shown in the language list.
 */
public class Language {
    public String apiLanguage;
    public String guiLanguage;
    public String title;
}
