package unnamed;

/**
 * The font selectors that scene commands and TextPanel name; TextPanel keeps one font per entry.
 */
public interface FontTable {
    int[] fontIds = { 0, 1, 2, 3, 4 };
}
