/*
 * Small Asma-Allah widget: base renderer with the small layout.
 */
package com.rensato.app;

public class AsmaAllahSmallWidgetProvider extends AsmaAllahBaseProvider {
    public AsmaAllahSmallWidgetProvider() { super(R.layout.asma_allah_small); }
}
