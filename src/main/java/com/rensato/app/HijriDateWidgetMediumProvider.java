/*
 * Medium Hijri date widget that only supplies its layout to HijriDateBaseProvider.
 */
package com.rensato.app;

public class HijriDateWidgetMediumProvider extends HijriDateBaseProvider {
    public HijriDateWidgetMediumProvider() {
        super(R.layout.hijri_date_widget_medium);
    }
}
