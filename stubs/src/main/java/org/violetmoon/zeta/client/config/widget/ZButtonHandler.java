// Stand-in for Zeta 1 (not available here): only the members this project calls.
package org.violetmoon.zeta.client.config.widget;

public class ZButtonHandler {
}
