/*
 * Its one value is what makes the rate dialog set and show its icon.
 */
package unnamed;

/** Whether the rate dialog shows its icon. */
public enum IconVisibility {
    /**
     * Any other value, including null, leaves the icon view as the layout has it.
     */
    Visible
}
