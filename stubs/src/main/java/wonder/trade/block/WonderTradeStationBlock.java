// Stand-in for Cobblemon Wonder Trade (not available here): only the members this project calls.
package wonder.trade.block;

public class WonderTradeStationBlock {
}
