/*
 * Receives input from query components: a sent integer, checkbox, text field and radio changes,
 * and the current response.
 */
package edu.solrovex.cs.classque.common;

public interface QueryComponentCallback {
    public void queryIntegerTextAreaValueSent(final String number);
    public void queryCheckboxChanged(final String boxName, final boolean value);
    public void queryTextFieldChanged(final String textName, final char value);
    public void queryTextFieldCodeChanged(final String name, final char value);
    public void queryRadioChanged(final String name);
    public void sendCurrentResponse(final String response);
}
