package com.telmerex.ambientdata.example;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers every page in plain text with the claims of the current claim store, a claim a line.
 */
public class ClaimsServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // Null when the filter passed this path through without running the Ambient Data
        // Framework.
        ClaimStore claimStore = AmbientDataContext.getCurrentClaimStore();
        if (claimStore == null) {
            out.println("No claim store: this path is excluded from the Ambient Data Framework.");
            return;
        }
        // A TreeMap sorts the claims by URI, so the lines come out in the same order on every
        // page.
        for (Map.Entry<URI, Object> claim : new TreeMap<URI, Object>(claimStore.getAll()).entrySet()) {
            out.println(claim.getKey() + " = " + format(claim.getValue()));
        }
    }

    /** Shows the String[] values of the header and parameter maps. */
    private static String format(Object value) {
        // Anything but a map prints through String.valueOf, so a null claim value shows as "null".
        if (!(value instanceof Map)) {
            return String.valueOf(value);
        }
        StringJoiner entries = new StringJoiner(", ", "{", "}");
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object entryValue = entry.getValue();
            // A String[] would otherwise print as its type and hash code; Arrays.toString lists
            // the values, e.g. "[a, b]".
            entries.add(entry.getKey() + "=" + (entryValue instanceof String[] ? Arrays.toString((String[]) entryValue) : entryValue));
        }
        return entries.toString();
    }
}
