// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.block.misc;

import java.util.function.Consumer;

public class OnlineFeaturePcBlock {
    /** Set by the client to open a feature's screen; null until then. */
    public static Consumer<Kind> screenOpener;

    public enum Kind { UNION }
}
