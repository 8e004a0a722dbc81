/*
 * Medium Asma-Allah widget: base renderer with the medium layout.
 */
package com.rensato.app;

public class AsmaAllahMediumWidgetProvider extends AsmaAllahBaseProvider {
    public AsmaAllahMediumWidgetProvider() { super(R.layout.asma_allah_medium); }
}
