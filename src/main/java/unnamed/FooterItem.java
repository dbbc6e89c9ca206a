package unnamed;

/**
 * Blank spacer row at the end of a list.
 */
public class FooterItem {
}
