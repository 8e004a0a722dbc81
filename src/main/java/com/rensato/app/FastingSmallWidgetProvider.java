/*
 * Small fasting widget that only supplies its layout to FastingBaseProvider.
 */
package com.rensato.app;

public class FastingSmallWidgetProvider extends FastingBaseProvider {
    public FastingSmallWidgetProvider() {
        super(R.layout.prayer_widget_fasting_small);
    }
}
