// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Minecraft's own IntArrayTag is also a list of int tags that can be read and changed element by
 * element; this stub only holds the array.
 */
public record IntArrayTag(int[] getAsIntArray) implements Tag {
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(getAsIntArray.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(getAsIntArray.length);
        for (int value : getAsIntArray) out.writeInt(value);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.getAsIntArray, getAsIntArray); }
    @Override public int hashCode() { return Arrays.hashCode(getAsIntArray); }
    @Override public String toString() { return "[I;" + String.join(",", Arrays.stream(getAsIntArray).mapToObj(Integer::toString).toList()) + "]"; }
}
