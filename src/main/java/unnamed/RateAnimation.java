/*
 * POP is the only value; the builder plays a short scale-up for it.
 */
package unnamed;

/** Entry animation of the rate dialog. */
public enum RateAnimation {
    POP
}
