// Stand-in for the federation server SDK's language pack messages; not the real SDK.
// Reads the language pack language-packs/<name>[_<locale>].properties from the class path; templates call getMessage.
package com.teltatec.sdk.locale;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LanguagePackMessages {

    private final ResourceBundle bundle;

    public LanguagePackMessages(String languagePackName, Locale locale) {
        bundle = ResourceBundle.getBundle("language-packs/" + languagePackName, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /** The text for the key in the pack's locale, or the key itself when the pack has none. */
    public String getMessage(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
