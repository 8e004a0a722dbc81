/*
 * Small Hijri date widget that only supplies its layout to HijriDateBaseProvider.
 */
package com.rensato.app;

public class HijriDateWidgetSmallProvider extends HijriDateBaseProvider {
    public HijriDateWidgetSmallProvider() {
        super(R.layout.hijri_date_widget_small);
    }
}
