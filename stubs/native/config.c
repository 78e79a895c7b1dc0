/*
 * Stand-in for libconfig.so, the body-composition library behind
 * com.fenvatia.scale.logic.config.FormulaJNI. The arguments come in the order its callers
 * (BodyCompositionCalculator) pass them: height cm, age, sex (1 male, 0 female), weight kg,
 * resistance ohm and, for getValue, body fat %. Published bio-impedance estimates:
 * fat-free mass after Sun et al. (2003), skeletal muscle after Janssen et al. (2000), body
 * water as 73 % of fat-free mass, BMR after Katch-McArdle.
 */
#include <jni.h>

static float height_squared_over_r(jint height, jfloat resistance) {
    return (float) height * (float) height / resistance;
}

JNIEXPORT jfloat JNICALL
Java_com_fenvatia_scale_logic_config_FormulaJNI_formFat(JNIEnv *env, jclass cls, jint height, jint age,
                                                        jint sex, jfloat weight, jfloat resistance) {
    float ffm, h2r;
    (void) env; (void) cls; (void) age;
    if (height <= 0 || weight <= 0 || resistance <= 0) {
        return 0;
    }
    h2r = height_squared_over_r(height, resistance);
    if (sex == 1) {
        ffm = -10.68f + 0.65f * h2r + 0.26f * weight + 0.02f * resistance;
    } else {
        ffm = -9.53f + 0.69f * h2r + 0.17f * weight + 0.02f * resistance;
    }
    if (ffm >= weight) {
        return 0;
    }
    return (weight - ffm) / weight * 100.0f;
}

/* [0] fat %, [1] BMI, [2] muscle %, [3] bone kg, [4] water %, [5] BMR kcal, [6] body age */
JNIEXPORT jfloatArray JNICALL
Java_com_fenvatia_scale_logic_config_FormulaJNI_getValue(JNIEnv *env, jclass cls, jint height, jint age,
                                                         jint sex, jfloat weight, jfloat resistance,
                                                         jfloat fat) {
    jfloat v[7] = {0, 0, 0, 0, 0, 0, 0};
    jfloatArray out = (*env)->NewFloatArray(env, 7);
    (void) cls;
    if (out == NULL) {
        return NULL;
    }
    if (height > 0 && weight > 0) {
        float m = height / 100.0f;
        v[1] = weight / (m * m);
    }
    if (height > 0 && weight > 0 && resistance > 0 && fat > 0 && fat < 100) {
        float ffm = weight * (1 - fat / 100.0f);
        float muscle = 0.401f * height_squared_over_r(height, resistance) + 3.825f * (sex == 1 ? 1 : 0)
                       - 0.071f * age + 5.102f;
        float reference = sex == 1 ? 15.0f : 23.0f;
        float bodyAge = age + (fat - reference) * 0.5f;
        if (bodyAge < age - 10) bodyAge = age - 10;
        if (bodyAge > age + 10) bodyAge = age + 10;
        if (bodyAge < 18) bodyAge = 18;
        v[0] = fat;
        v[2] = muscle > 0 ? muscle / weight * 100.0f : 0;
        v[3] = 0.045f * ffm;
        v[4] = 0.73f * ffm / weight * 100.0f;
        v[5] = 370.0f + 21.6f * ffm;
        v[6] = bodyAge;
    }
    (*env)->SetFloatArrayRegion(env, out, 0, 7, v);
    return out;
}
