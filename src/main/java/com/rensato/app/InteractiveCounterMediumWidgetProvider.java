/*
 * Supplies the medium counter layout and the value 2020 to the counter base provider.
 */
package com.rensato.app;

public class InteractiveCounterMediumWidgetProvider extends InteractiveCounterBaseProvider {

    public InteractiveCounterMediumWidgetProvider() {
        super(R.layout.interactive_counter_medium, 2020);
    }
}
