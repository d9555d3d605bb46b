package com.talvovia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts votes for int values and names the value with the most votes.
 */
public final class IntPoll {
    private final int noVoteWinner;
    private final Map<Integer, Integer> votes = new LinkedHashMap<>();
    private int entries = 0;

    /** A poll whose winner is the given value until a vote is cast. */
    public IntPoll(int noVoteWinner) {
        this.noVoteWinner = noVoteWinner;
    }

    /** Casts one vote for the value. */
    public void addVote(int value) {
        this.votes.merge(value, 1, Integer::sum);
        this.entries++;
    }

    /** The value with the most votes; of values with equal votes, the one voted for first. */
    public int getWinner() {
        int winner = this.noVoteWinner;
        int most = 0;
        for (Map.Entry<Integer, Integer> vote : this.votes.entrySet()) {
            if (vote.getValue() > most) {
                most = vote.getValue();
                winner = vote.getKey();
            }
        }
        return winner;
    }

    /** The number of votes cast. */
    public int getEntries() {
        return this.entries;
    }
}
