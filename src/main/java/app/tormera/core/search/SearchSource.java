/*
 * One area that the search looks through. applies() tells from the term and the scope whether
 * it runs at all; search() returns one page of its hits.
 */
package app.tormera.core.search;

import app.tormera.core.rest.responses.search.SearchHitResponse;

import java.util.List;

import org.jdbi.v3.core.Handle;

public interface SearchSource {

    String id();
    String title();
    boolean applies(SearchTerm term, SearchScope scope);
    Result search(Handle handle, Request request);

    /**
     * The page asked for: limit hits after skipping offset.
     */
    record Request(SearchTerm term, SearchScope scope, int limit, int offset) {

        /**
         * How many rows a query of a merged source reads: enough to fill the page and tell if
         * there are more.
         */
        public int cap() {
            return offset + limit + 1;
        }

    }

    /**
     * A page of hits and whether more follow it.
     */
    record Result(List<SearchHitResponse> hits, boolean more) {

        /**
         * For a query paged in SQL, which reads one row more than the page to tell if more follow.
         */
        public static Result of(List<SearchHitResponse> hits, Request request) {
            return new Result(hits.size() > request.limit() ? hits.subList(0, request.limit()) : hits,
                    hits.size() > request.limit());
        }

    }

}
