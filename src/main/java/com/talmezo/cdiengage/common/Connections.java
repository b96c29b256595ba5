package com.talmezo.cdiengage.common;

/**
 * This enum holds strings for production and development connections so settings can be compared
 * and set using enum types
 */
public enum Connections {
    USA_PRODUCTION("USA"),
    CANADA_PRODUCTION("CANADA"),
    NPDQA1("NPDQA1"),
    DEV("DEV"),
    UK("UK"),
    UK_NHS("UK_NHS"),
    AUSTRALIA_LEGACY("AUSTRALIA_LEGACY"),
    AUSTRALIA_PRODUCTION("AUSTRALIA_PRODUCTION"),

    USA_PRODUCTION_KEY("customsts.fft.talmezo.com"),
    CANADA_PRODUCTION_KEY("customsts.fft.mmodalmha.ca"),
    NPDQA1_KEY("FFT-NPD"),
    DEV_KEY("ffc.mha-dev.mmodal-npd.com"),
    UK_KEY("sts.fftmha.co.uk"),
    UK_NHS_KEY("sts.fftmha.nhs.uk"),
    AUS_KEY("FFT"),
    AUSTRALIA_LEGACY_KEY("FFT"),

    DEV_360("https://203.0.113.10/360eMDAPIWebService/emd"),
    DEV_Collaborate("https://collab.service.example/collaborate/services/collaborate");


    private final String value;

    Connections(String label) {
        this.value = label;
    }

    @Override
    public String toString() {
        return value;
    }
}
