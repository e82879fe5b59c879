/*
 * Makes the attention items and checks of a briefing. A check's status is OK, INFO or WARN.
 */
package app.tormera.core.briefing;

import app.tormera.core.rest.responses.briefing.BriefingAttentionItemResponse;
import app.tormera.core.rest.responses.briefing.BriefingCheckResponse;
import app.tormera.core.rest.responses.briefing.BriefingLinkResponse;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Static helpers only, so the briefing parts build items and checks the same way; the private
 * constructor prevents instances.
 */
public final class BriefingItems {

    private BriefingItems() {
    }

    /**
     * Arguments pass through unchanged; time and link may be null for items without a moment or a
     * target.
     */
    public static BriefingAttentionItemResponse attention(BriefingSeverity severity, String category, String subsystem,
                                                          String title, String description, long count,
                                                          @Nullable DateTime time, @Nullable BriefingLinkResponse link) {
        return BriefingAttentionItemResponse.create(severity, category, subsystem, title, description, count, time, link);
    }

    /**
     * Any status string is accepted here; ok and warn fix it to "OK" or "WARN", so an INFO check
     * has to be built by calling check directly.
     */
    public static BriefingCheckResponse check(String id, String status, String title, @Nullable String description,
                                              @Nullable BriefingLinkResponse link) {
        return BriefingCheckResponse.create(id, status, title, description, link);
    }

    public static BriefingCheckResponse ok(String id, String title, @Nullable String description,
                                           @Nullable BriefingLinkResponse link) {
        return check(id, "OK", title, description, link);
    }

    public static BriefingCheckResponse warn(String id, String title, @Nullable String description,
                                             @Nullable BriefingLinkResponse link) {
        return check(id, "WARN", title, description, link);
    }

    /**
     * one for exactly 1, many otherwise (0 included).
     */
    public static String plural(long n, String one, String many) {
        // plural(1, "alert", "alerts") gives "alert", while 0, 2 and negative counts all give
        // "alerts".
        return n == 1 ? one : many;
    }

}
