/*
 * Stand-in for the Desay band library's step sample (com.desay.corn.blelab), outside code that can't be had:
 * start in epoch seconds, steps, and how long the walk lasted in minutes.
 */
package com.desay.corn.blelab;

public class SportsData {
    public long startTime;
    public int steps;
    public int sportsLong;

    public SportsData(long startTime, int steps, int sportsLong) {
        this.startTime = startTime;
        this.steps = steps;
        this.sportsLong = sportsLong;
    }
}
