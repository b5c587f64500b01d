// Stand-in for RCT API (Radical Cobblemon Trainers) (not available here): only the members this project calls.
package com.gitlab.srcmc.rctapi.api.trainer;

public class TrainerBag {
    public void add(String itemId, int count) {}
}
