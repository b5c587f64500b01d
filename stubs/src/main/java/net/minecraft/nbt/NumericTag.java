// Stand-in for Minecraft 1.21.1 (not available here): only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte, int, long or double tag: its type id and value. */
public record NumericTag(byte getId, Number value) implements Tag {
    @Override public NumericTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (getId) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public String toString() {
        return value + switch (getId) { case TAG_BYTE -> "b"; case TAG_LONG -> "L"; case TAG_DOUBLE -> "d"; default -> ""; };
    }
}
