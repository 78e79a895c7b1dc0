/*
 * Stand-in for the Desay band library's heart-rate sample (com.desay.corn.blelab), outside code that can't be
 * had: test time in epoch seconds and the rate in beats per minute.
 */
package com.desay.corn.blelab;

public class HeartRateData {
    public long Test_Time;
    public int Heart_Rate;

    public HeartRateData(long testTime, int heartRate) {
        Test_Time = testTime;
        Heart_Rate = heartRate;
    }
}
