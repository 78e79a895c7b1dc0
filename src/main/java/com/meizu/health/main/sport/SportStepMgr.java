package com.meizu.health.main.sport;

import android.content.Context;

import com.meizu.health.stepcount.StepService;

public class SportStepMgr {
    public static int STEPS_BAND = 0;
    public static boolean STEAPS_BAND_FLAG = false;
    private static int lastCount = 0;
    private static boolean initStepTask = false;

    /**
     * When STEAPS_BAND_FLAG is set, answers at once with the cached STEPS_BAND. Otherwise it
     * reports StepService's total count unchanged.
     */
    public static void getSportStep(final Context context, final SportStepListener listener) {
        if (STEAPS_BAND_FLAG) {
            if (listener != null)
                listener.onResponse(STEPS_BAND);
        } else {
            StepService.requestWebStep(context, new StepService.StepListener() {
                @Override
                public void onStep(final int currentStep, String stepsPerHour) {
                    if (listener != null)
                        listener.onResponse(currentStep);
                }
            });
        }
    }

    /**
     * The next getMobileSportStep callback takes a new baseline (a sport starts or resumes).
     */
    public static void resetMobileSportStep() {
        initStepTask = true;
    }

    /**
     * Reports the increase since the previous callback, not a total. The first callback after
     * resetMobileSportStep sets the baseline and reports 0. A drop reports 0 and becomes the new
     * baseline. Example: 100, 130, 120 gives 0, 30, 0. This state is static and shared by all callers.
     */
    public static void getMobileSportStep(final Context context, final SportStepListener listener) {
        StepService.requestWebStep(context, new StepService.StepListener() {
            @Override
            public void onStep(final int currentStep, String stepsPerHour) {
                if (initStepTask) {
                    initStepTask = false;
                    lastCount = currentStep;
                }
                int addstep = 0;

                if (currentStep > lastCount)
                    addstep = Math.abs(currentStep - lastCount);
                lastCount = currentStep;
                if (listener != null)
                    listener.onResponse(addstep);
            }
        });
    }

    public interface SportStepListener {
        void onResponse(int sportStep);
    }
}
