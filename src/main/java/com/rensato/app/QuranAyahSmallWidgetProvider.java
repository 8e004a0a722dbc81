package com.rensato.app;

/**
 * Adds nothing but the small layout; behaviour comes from QuranAyahBaseProvider.
 */
public class QuranAyahSmallWidgetProvider extends QuranAyahBaseProvider {

    public QuranAyahSmallWidgetProvider() {
        super(R.layout.quran_ayah_small);
    }
}
