/*
 * Medium fasting widget that only supplies its layout to FastingBaseProvider.
 */
package com.rensato.app;

public class FastingMediumWidgetProvider extends FastingBaseProvider {
    public FastingMediumWidgetProvider() {
        super(R.layout.prayer_widget_fasting_medium);
    }
}
