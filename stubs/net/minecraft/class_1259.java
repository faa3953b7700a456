// Stand-in for Minecraft's BossBar (intermediary class_1259): its colours and styles.
package net.minecraft;

public class class_1259 {
    public enum class_1260 {
        field_5784("red"),
        field_5785("green");

        private final String shown;

        class_1260(String shown) {
            this.shown = shown;
        }

        @Override
        public String toString() {
            return shown;
        }
    }

    public enum class_1261 {
        field_5795
    }
}
