/*
 * One signal of an identity change, as stored (JSON) with its finding: the signal name, its weight
 * in the score, the previous values (null for signals that only add values), the new values and
 * when the first new value was seen (a DateTime string).
 */
package app.tormera.core.assets.identity.db;

import jakarta.annotation.Nullable;

public record IdentityChange(String signal, int weight, @Nullable String previousValue, String newValue,
                             String seenAt) {
}
