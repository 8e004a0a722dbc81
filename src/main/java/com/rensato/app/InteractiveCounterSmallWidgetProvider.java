/*
 * Supplies the small counter layout and the value 2010 to the counter base provider.
 */
package com.rensato.app;

public class InteractiveCounterSmallWidgetProvider extends InteractiveCounterBaseProvider {

    public InteractiveCounterSmallWidgetProvider() {
        super(R.layout.interactive_counter_small, 2010);
    }
}
