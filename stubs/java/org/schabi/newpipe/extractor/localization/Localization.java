// Stand-in for the NewPipe extractor library (not served by any registry): the language asked of the service.
package org.schabi.newpipe.extractor.localization;

public class Localization {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    /** e.g. "es-ES", or "es" without a country. */
    public String getLocalizationCode() {
        return countryCode == null || countryCode.isEmpty() ? languageCode : languageCode + "-" + countryCode;
    }
}
