/*
 * Reads the TCP fingerprints that taps record for TCP sessions. A fingerprint is a TCP/IP stack
 * signature of eight colon-separated fields:
 *
 *   ip version : initial TTL[+distance] : IP option length : MSS : window size,scale : TCP option layout : quirks : payload class
 *
 * for example "4:64+0:0:1460:mss*44,7:mss,sok,ts,nop,ws:df,id+:0". The comparison key keeps the
 * parts that belong to the stack itself (IP version, initial TTL, option layout and quirks) and
 * drops those that depend on the path or the connection (distance, IP option length, MSS, window
 * size and scale, payload class). A value that is no such signature is its own key.
 */
package app.tormera.core.ethernet.l4.tcp;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TcpSignature {

    private static final int FIELDS = 8;

    /**
     * The strong part of a fingerprint: "version:initial TTL:option layout:quirks".
     */
    public static String comparisonKey(final String fingerprint) {
        final String[] f = fingerprint.split(":", -1);
        if (f.length != FIELDS) {
            return fingerprint;
        }
        return f[0] + ":" + f[1].split("\\+", -1)[0] + ":" + f[5] + ":" + f[6];
    }

    /**
     * True if both fingerprints describe the same stack: their comparison keys are equal once the
     * TCP timestamps option is left out, since a stack does not send it on every connection.
     */
    public static boolean sameStack(final String a, final String b) {
        return timestamplessKey(comparisonKey(a)).equals(timestamplessKey(comparisonKey(b)));
    }

    /**
     * True if the option layout of the comparison key holds the TCP timestamps option.
     */
    public static boolean hasTimestamps(final String key) {
        final String[] f = key.split(":", -1);
        return f.length == 4 && Arrays.asList(f[2].split(",")).contains("ts");
    }

    /**
     * The comparison key without the timestamps option and without the quirks about timestamps
     * (those starting with "ts").
     */
    public static String timestamplessKey(final String key) {
        final String[] f = key.split(":", -1);
        if (f.length != 4) {
            return key;
        }
        return f[0] + ":" + f[1] + ":" + withoutTimestamps(f[2]) + ":" + withoutTimestamps(f[3]);
    }

    /**
     * Groups values by the IP version field of their fingerprint, keeping the input order.
     */
    public static <T> Map<String, List<T>> byIpVersion(final List<T> values, final Function<T, String> fingerprint) {
        return values.stream().collect(Collectors.groupingBy(v -> fingerprint.apply(v).split(":", -1)[0],
                LinkedHashMap::new, Collectors.toList()));
    }

    private static String withoutTimestamps(final String list) {
        return Arrays.stream(list.split(",", -1)).filter(o -> !o.startsWith("ts"))
                .collect(Collectors.joining(","));
    }

}
