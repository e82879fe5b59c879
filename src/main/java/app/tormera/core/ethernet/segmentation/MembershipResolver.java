/*
 * Decides which network an address belongs to by masking it to a prefix length.
 */
package app.tormera.core.ethernet.segmentation;

public final class MembershipResolver {

    private MembershipResolver() {
    }

    /**
     * A copy of the address bytes with every bit after the first length bits cleared. Example:
     * 192.168.1.77 at 24 gives 192.168.1.0.
     */
    public static byte[] mask(byte[] address, int length) {
        byte[] masked = address.clone();
        for (int i = 0; i < masked.length; i++) {
            int bits = Math.max(0, Math.min(8, length - i * 8));
            masked[i] = (byte) (masked[i] & (0xFF << (8 - bits)));
        }
        return masked;
    }

}
