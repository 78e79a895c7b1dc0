/*
 * Stand-in for the Desay band library's sleep builder (com.desay.corn.blelab), outside code that can't be had.
 * Joins the sleep chips of a sync into sessions, one string each: "<start>,<slot>,...,<end>", start and end in
 * epoch seconds, one slot per 10 minutes from the start holding that stretch's state (11 light, 12 deep, 10
 * awake). Chips more than an hour apart belong to different sessions.
 */
package com.desay.corn.blelab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SleepBuilder {
    private static final int SLOT = 10 * 60;
    private static final int SESSION_GAP = 60 * 60;
    private static final String AWAKE = "10";

    public static String[] buildSleepData(List<SleepData> chips) {
        List<SleepData> sorted = new ArrayList<SleepData>(chips);
        Collections.sort(sorted, new Comparator<SleepData>() {
            @Override
            public int compare(SleepData a, SleepData b) {
                return Long.compare(a.Start_Time, b.Start_Time);
            }
        });
        List<String> sessions = new ArrayList<String>();
        int i = 0;
        while (i < sorted.size()) {
            long start = sorted.get(i).Start_Time;
            long end = start;
            StringBuilder slots = new StringBuilder();
            while (i < sorted.size() && sorted.get(i).Start_Time - end <= SESSION_GAP) {
                SleepData chip = sorted.get(i);
                long chipEnd = chip.Start_Time + chip.Sleep_Long * 60L;
                String code = chip.Sleep_Type == 11 || chip.Sleep_Type == 12 ? String.valueOf(chip.Sleep_Type) : AWAKE;
                // the slots of a chip are the 10-minute steps from the session start that fall inside it
                for (long t = end; t < chipEnd; t += SLOT) {
                    slots.append(',').append(t < chip.Start_Time ? AWAKE : code);
                }
                end = Math.max(end, start + (long) Math.ceil((chipEnd - start) / (double) SLOT) * SLOT);
                i++;
            }
            if (end > start) {
                sessions.add(start + slots.toString() + "," + end);
            }
        }
        return sessions.toArray(new String[sessions.size()]);
    }
}
