/*
 * Hides Jade's look-at tooltip for entities that ClientStoryEntityVisibility says the client
 * should currently hide, by dropping the accessor in a ray-trace callback.
 */
package com.garlania.civ.integration.jade;

import com.garlania.civ.client.ClientStoryEntityVisibility;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Suppresses Jade's tooltip for story entities that the client currently hides.
 */
@WailaPlugin
public final class CIVJadePlugin implements IWailaPlugin {
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.addRayTraceCallback(Integer.MAX_VALUE, (hitResult, accessor, originalAccessor) -> {
            if (accessor instanceof EntityAccessor entityAccessor
                    && ClientStoryEntityVisibility.shouldHide(entityAccessor.getEntity())) {
                // Returning null leaves Jade with no target, so no tooltip is drawn; every other
                // accessor passes through unchanged.
                return null;
            }
            return accessor;
        });
    }
}
