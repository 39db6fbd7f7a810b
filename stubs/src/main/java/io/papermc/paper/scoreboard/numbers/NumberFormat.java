// Stand-in for Paper's score number format API, cut to what MiniBoardX uses; plugins see it on a --paper
// or --folia server.
package io.papermc.paper.scoreboard.numbers;

/** How a sidebar shows the score beside each row. */
public interface NumberFormat {
    /** Shows no score at all. */
    static NumberFormat blank() {
        return new NumberFormat() {
        };
    }
}
