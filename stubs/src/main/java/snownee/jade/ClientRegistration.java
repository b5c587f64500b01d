// Stand-in for Jade 15 (not available here): only the members this project calls.
package snownee.jade;

import java.util.ArrayList;
import java.util.List;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.callback.JadeRayTraceCallback;

/** The registration Jade hands its plugins on the client; keeps the ray trace callbacks, in the order given. */
public class ClientRegistration implements IWailaClientRegistration {
    private final List<JadeRayTraceCallback> rayTraceCallbacks = new ArrayList<>();

    @Override
    public void addRayTraceCallback(int priority, JadeRayTraceCallback callback) { rayTraceCallbacks.add(callback); }

    public List<JadeRayTraceCallback> rayTraceCallbacks() { return rayTraceCallbacks; }
}
