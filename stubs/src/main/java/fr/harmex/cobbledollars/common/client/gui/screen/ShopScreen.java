// Stand-in for CobbleDollars (not available here): only the members this project calls.
package fr.harmex.cobbledollars.common.client.gui.screen;

public class ShopScreen {
}
