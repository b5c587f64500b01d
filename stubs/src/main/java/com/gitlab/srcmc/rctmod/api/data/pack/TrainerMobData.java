// Stand-in for Radical Cobblemon Trainers (not available here): only the members this project calls.
package com.gitlab.srcmc.rctmod.api.data.pack;

import com.gitlab.srcmc.rctapi.api.util.Text;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class TrainerMobData {
    public Map<String, Text[]> getDialog() { return Map.of(); }

    public Stream<String> getMissingRequirements(Set<String> defeatedTrainerIds) { return Stream.empty(); }

    public Stream<String> getMissingSeriesRequirements(Set<String> completedSeries) { return Stream.empty(); }

    public boolean isOfSeries(String seriesId) { return false; }

    public TrainerType getType() { return new TrainerType(""); }
}
