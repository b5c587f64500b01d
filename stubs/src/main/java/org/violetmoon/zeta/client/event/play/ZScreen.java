// Stand-in for Zeta 1 (not available here): only the members this project calls.
package org.violetmoon.zeta.client.event.play;

public interface ZScreen {
    interface Init extends ZScreen {
        interface Post extends Init {}
    }
}
