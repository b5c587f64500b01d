// Stand-in for Jade 15 (not available here): only the members this project calls.
package snownee.jade.api;

public interface IWailaPlugin {
    void registerClient(IWailaClientRegistration registration);
}
