/*
 * Callback for item changes and for commands tagged with an integer type.
 */
package app.form;

import javax.microedition.lcdui.Displayable;

public interface ItemListener {
    void onEvent(Object source);

    void onCommand(Displayable source, int commandType);
}
