// Stand-in for the label formatter of the vertical range bar widget (package verticalrangebar)
// that the project used; written from its caller DualNavigation (set as a lambda).
package verticalrangebar;

/** Turns a pin value (the tick value as a string, e.g. "3") into the label shown by the pin. */
public interface IRangeBarFormatter {
    String format(String value);
}
