/*
 * Invoked after the dialog has been dismissed by the button's tap.
 */
package unnamed;

/** Called when a rate dialog button is tapped. */
public interface RateCallback {
    void onClick();
}
