// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a packet's bytes over a netty buffer.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class class_2540 {
    private final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    // a string, length-prefixed in UTF-8
    public void method_10814(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Writes a four-byte length with no size limit here, unlike Minecraft, which writes a
        // VarInt and rejects over-long strings.
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    public String method_19772() {
        byte[] bytes = new byte[buf.readInt()];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void writeBoolean(boolean value) {
        buf.writeBoolean(value);
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public void writeInt(int value) {
        buf.writeInt(value);
    }

    public int readInt() {
        return buf.readInt();
    }

    public void writeLong(long value) {
        buf.writeLong(value);
    }

    public long readLong() {
        return buf.readLong();
    }

    public void writeBytes(byte[] bytes) {
        buf.writeBytes(bytes);
    }

    public void readBytes(byte[] bytes) {
        buf.readBytes(bytes);
    }

    public int readableBytes() {
        return buf.readableBytes();
    }
}
