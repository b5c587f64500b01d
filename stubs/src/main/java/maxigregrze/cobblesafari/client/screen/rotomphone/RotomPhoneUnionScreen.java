// Stand-in for CobbleSafari (not available here): only the members this project calls.
package maxigregrze.cobblesafari.client.screen.rotomphone;

public class RotomPhoneUnionScreen {
}
