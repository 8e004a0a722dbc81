package com.rensato.app;

/**
 * Adds nothing but the medium layout; behaviour comes from QuranAyahBaseProvider.
 */
public class QuranAyahMediumWidgetProvider extends QuranAyahBaseProvider {

    public QuranAyahMediumWidgetProvider() {
        super(R.layout.quran_ayah_medium);
    }
}
