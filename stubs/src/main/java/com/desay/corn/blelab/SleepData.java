/*
 * Stand-in for the Desay band library's sleep chip (com.desay.corn.blelab), outside code that can't be had: a
 * stretch of one sleep state, from Start_Time (epoch seconds) for Sleep_Long minutes; Sleep_Type 11 is light
 * sleep, 12 deep sleep, anything else awake.
 */
package com.desay.corn.blelab;

public class SleepData {
    public long Start_Time;
    public int Sleep_Type;
    public int Sleep_Long;

    public SleepData(long startTime, int sleepType, int sleepLong) {
        Start_Time = startTime;
        Sleep_Type = sleepType;
        Sleep_Long = sleepLong;
    }
}
