/*
 * Sets up Gson for the product's types and gives two shared instances, one indented and one on one
 * line. It also offers a UTF-8 JSON writer and two toString helpers for reports: one shows a map
 * one entry per line, the other shows a network interface's state. Joda DateTime is written as
 * epoch milliseconds and read back in the default zone. LocalDate and LocalDateTime are written as
 * ISO text and parsed from it.
 */
package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * The product's JSON: Gson set up for its types (Joda-Time times are written as milliseconds
 * since 1970, local dates and times as ISO text), and helpers for writing.
 */
public final class SerializationUtils {

    /**
     * Built once when the class loads; a Gson instance is thread-safe, so the same one serves all
     * callers.
     */
    private static final Gson SHARED_GSON = createGsonSerializer().setPrettyPrinting().create();
    private static final Gson SHARED_GSON_NON_PRETTY = createGsonSerializer().create();

    private SerializationUtils() {
    }

    /**
     * A Gson builder that knows the product's types; callers add their own settings.
     */
    public static GsonBuilder createGsonSerializer() {
        // A new builder on each call, so what one caller adds does not affect the shared instances
        // or other callers.
        return new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .registerTypeAdapter(DateTime.class,
                        (JsonSerializer<DateTime>) (src, type, context) -> new JsonPrimitive(src.getMillis()))
                .registerTypeAdapter(DateTime.class,
                        (JsonDeserializer<DateTime>) (json, type, context) -> new DateTime(json.getAsLong()))
                .registerTypeAdapter(LocalDate.class,
                        (JsonSerializer<LocalDate>) (src, type, context) -> new JsonPrimitive(src.toString()))
                .registerTypeAdapter(LocalDate.class,
                        (JsonDeserializer<LocalDate>) (json, type, context) -> LocalDate.parse(json.getAsString()))
                .registerTypeAdapter(LocalDateTime.class,
                        (JsonSerializer<LocalDateTime>) (src, type, context) -> new JsonPrimitive(src.toString()))
                .registerTypeAdapter(LocalDateTime.class,
                        (JsonDeserializer<LocalDateTime>) (json, type, context) -> LocalDateTime.parse(json.getAsString()));
    }

    /**
     * The shared Gson that writes indented JSON.
     */
    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }

    /**
     * The shared Gson that writes JSON on one line.
     */
    public static Gson getSharedGsonNonPrettyInstance() {
        return SHARED_GSON_NON_PRETTY;
    }

    /**
     * A JSON writer with indentation on the stream, in UTF-8. Closing the writer closes the
     * stream; flush it instead to keep the stream open.
     */
    public static JsonWriter createJsonWriter(OutputStream out) {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        // Two spaces per nesting level.
        writer.setIndent("  ");
        return writer;
    }

    /**
     * A map that prints one entry a line.
     */
    public static class PrettyPrintingMap<K, V> {
        private final Map<K, V> map;

        public PrettyPrintingMap(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public String toString() {
            // A null map prints as the word null rather than throwing.
            if (map == null) {
                return "null";
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                // Each entry starts on a new line and is indented by a tab, so the output begins
                // with a line break and an empty map prints as an empty text.
                sb.append(System.lineSeparator()).append('\t').append(entry.getKey()).append(" = ").append(entry.getValue());
            }
            return sb.toString();
        }
    }

    /**
     * What a network interface shows, for reports.
     */
    public static class NetworkInterfaceDecorator {
        private final String name;
        private final String displayName;
        private final boolean up;
        private final boolean loopback;
        private final boolean virtual;
        private final int mtu;
        private final String macAddress;
        private final List<String> addresses;

        private NetworkInterfaceDecorator(NetworkInterface networkInterface) throws SocketException {
            name = networkInterface.getName();
            displayName = networkInterface.getDisplayName();
            up = networkInterface.isUp();
            loopback = networkInterface.isLoopback();
            virtual = networkInterface.isVirtual();
            mtu = networkInterface.getMTU();
            // null when the interface has no hardware address, as with loopback; then the MAC text
            // stays empty.
            byte[] mac = networkInterface.getHardwareAddress();
            StringBuilder macText = new StringBuilder();
            if (mac != null) {
                for (int i = 0; i < mac.length; i++) {
                    // Each byte becomes two uppercase hex digits, joined by colons.
                    macText.append(i == 0 ? "" : ":").append(String.format("%02X", mac[i]));
                }
            }
            macAddress = macText.toString();
            addresses = new ArrayList<>();
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                // Each address is followed by its prefix length after a slash.
                addresses.add(address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength());
            }
        }

        /**
         * Reading the interface's state can throw SocketException, which is passed to the caller.
         */
        public static NetworkInterfaceDecorator decorate(NetworkInterface networkInterface) throws SocketException {
            return new NetworkInterfaceDecorator(networkInterface);
        }

        @Override
        public String toString() {
            // Everything is read once in the constructor, so this shows the state at that moment,
            // not the current one.
            return name + " (" + displayName + "): up=" + up + ", loopback=" + loopback + ", virtual=" + virtual + ", mtu=" + mtu
                    + ", mac=" + macAddress + ", addresses=" + addresses;
        }
    }
}
