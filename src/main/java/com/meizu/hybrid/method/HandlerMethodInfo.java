/*
 * Binds one handler method, found by reflection, to calls coming from web page script: invoke
 * turns the JSON data string into the method's arguments, calls the method on the target handler
 * and sends the result back to the page through Native2Js. Each call gets a request code. Calls
 * that carry a response serial number are kept in a map under that code until their reply goes
 * out, so a CallBack-annotated last parameter can answer later. An EventListener-annotated last
 * parameter instead pushes results to the page as notifyWeb events named by the module.
 */
package com.meizu.hybrid.method;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.meizu.hybrid.callback.Native2Js;
import com.meizu.hybrid.exception.HandlerMethodError;
import com.meizu.hybrid.exception.HandlerParseError;
import com.meizu.hybrid.exception.ParamParseError;
import com.meizu.hybrid.handler.BaseUrlHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandlerMethodInfo {
    /**
     * Joins module and action into the callback name; module "account" with action "login" gives
     * "account/login".
     */
    public static final String METHOD_SEG = "/";
    private static final String TAG = HandlerMethodInfo.class.getSimpleName();
    private static Gson GSON = new Gson();

    /**
     * Passed as the last argument to methods whose last parameter is annotated EventListener. Each
     * onEvent uses request code 0, which invoke never stores because it increments before storing,
     * so events carry no res_sn or ext.
     */
    public class EventSourceListener {

        public void onEvent(Object result) {
            Log.d(TAG, "EventSourceListener" + (result == null ? "null result" : result.toString()));
            invokeNotifyWeb(result);
        }
    }

    /**
     * Passed as the last argument to methods whose last parameter is annotated CallBack. It keeps
     * the code of the call that created it, so onResult answers that call with its own res_sn and
     * ext. The map entry is removed on the first reply, so a second onResult sends nothing.
     */
    public class InvokeWebCallback {

        private int mCode;

        public InvokeWebCallback(int requestCode) {
            this.mCode = requestCode;
        }

        public void onResult(Object result) {
            Log.d(TAG, "InvokeWebCallback" + (result == null ? "null result" : result.toString()));
            invokeCallback(result, mCode);
        }
    }

    /**
     * mEvent is the module name used for notifyWeb events. mCallback stays null when module or
     * action is empty, and then hasCallBack is false for every call.
     */
    private String mEvent;
    private String mCallback;

    private Method mMethod;
    private Object[] mParameters;
    private BaseUrlHandler mTargetHandler;

    /**
     * Keys into mCallbackInfoMap; the values handed out start at 1.
     */
    private int mRequestCode = 0;
    private HashMap<Integer, CallbackInfo> mCallbackInfoMap = new HashMap<Integer, CallbackInfo>();

    public HandlerMethodInfo(BaseUrlHandler handler, Method method, String module, String action) {

        mTargetHandler = handler;
        mMethod = method;

        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(action)) {
            mCallback = module + METHOD_SEG + action;
        }
        mEvent = module;
    }

    public synchronized void invoke(String resSn, String data, String addition) throws HandlerMethodError {
        final CallbackInfo callbackInfo = new CallbackInfo(resSn, hasCallBack(mCallback, resSn), addition);
        // Restarting at 0 before the increment gives 1 instead of overflowing into negative codes.
        if (mRequestCode >= Integer.MAX_VALUE) {
            mRequestCode = 0;
        }
        mRequestCode++;
        // Only calls that can get a callback are tracked; without a resSn, no callback is sent
        // and no res_sn or ext is added.
        if (callbackInfo.hasCallback) {
            mCallbackInfoMap.put(mRequestCode, callbackInfo);
        }
        // This must run after the counter advances, because the InvokeWebCallback built here
        // captures the current code.
        this.parseParameters(data, mRequestCode);
        try {
            Object result;
            if (mParameters == null || mParameters.length == 0) {
                result = mMethod.invoke(mTargetHandler);
            } else {
                result = mMethod.invoke(mTargetHandler, mParameters);
            }
            // A non-void return is sent at once as the reply. For a void method, the entry is kept
            // only when the last argument is an InvokeWebCallback that will reply later; otherwise
            // nothing would answer, so it is dropped.
            if (mMethod.getReturnType() != Void.TYPE) {
                invokeCallback(result, mRequestCode);
            } else if (mParameters.length == 0 || !(mParameters[mParameters.length - 1] instanceof InvokeWebCallback)) {
                mCallbackInfoMap.remove(mRequestCode);
            }

        } catch (IllegalAccessException e) {
            throw new HandlerMethodError(e);
        } catch (InvocationTargetException e) {
            throw new HandlerMethodError(e);
        } catch (IllegalArgumentException e) {
            throw new HandlerMethodError(e);
        }
    }

    private void invokeCallback(Object resultValue, int requestCode) {
        // The payload is built before the entry is removed, because assembleCallbackResult reads
        // res_sn and ext from that entry.
        JsonObject result = assembleCallbackResult(resultValue, requestCode);
        if (mCallbackInfoMap.get(requestCode) != null && mCallbackInfoMap.get(requestCode).hasCallback) {
            mCallbackInfoMap.remove(requestCode);
            Native2Js.from("").invokeWeb(mCallback, result, mTargetHandler.getWebView());
        }
    }

    private void invokeNotifyWeb(Object resultValue) {
        JsonObject result = assembleCallbackResult(resultValue, 0);
        Native2Js.from("").setMethod("notifyWeb").invokeWeb(mEvent, result, mTargetHandler.getWebView());
    }

    /**
     * Builds the reply: optional res_sn, optional ext and optional value. Booleans become 1 or 0
     * and numbers stay numbers. Strings, ext and org.json values are URL-encoded twice, so "a b"
     * becomes "a+b" and then "a%2Bb". Gson elements go in as they are, and other objects are
     * serialized by Gson. A null result leaves out value.
     */
    private JsonObject assembleCallbackResult(Object resultValue, int requestCode) {
        JsonObject result = new JsonObject();
        String resSn = mCallbackInfoMap.get(requestCode) == null ? null : mCallbackInfoMap.get(requestCode).resSn;
        if (!TextUtils.isEmpty(resSn)) {
            result.addProperty("res_sn", resSn);
        }
        String addition = mCallbackInfoMap.get(requestCode) == null ? null : mCallbackInfoMap.get(requestCode).addition;
        if (!TextUtils.isEmpty(addition)) {
            result.addProperty("ext", URLEncoder.encode(URLEncoder.encode(addition)));
        }
        if (resultValue != null) {
            if (resultValue instanceof Boolean) {
                if ((Boolean) resultValue) {
                    result.addProperty("value", 1);
                } else {
                    result.addProperty("value", 0);
                }
            } else if (resultValue instanceof Number) {
                result.addProperty("value", (Number) resultValue);
            } else if (resultValue instanceof String) {
                result.addProperty("value", URLEncoder.encode(URLEncoder.encode((String) resultValue)));
            } else if (resultValue instanceof JsonElement) {
                result.add("value", (JsonElement) resultValue);
            } else if (resultValue instanceof JSONObject || resultValue instanceof JSONArray) {
                result.addProperty("value", URLEncoder.encode(URLEncoder.encode(resultValue.toString())));
            } else {
                result.add("value", new Gson().toJsonTree(resultValue));
            }
        }
        return result;
    }

    /**
     * Fills mParameters to match the method's parameter list. Only the first annotation on the
     * last parameter decides whether that slot is a callback or listener object. The remaining
     * parameters are read from the data JSON by their Parameter key.
     */
    private void parseParameters(String data, int requestCode) throws HandlerMethodError {
        Log.d(TAG, "parseParameters = " + data);
        Class<?>[] parameterTypes = mMethod.getParameterTypes();
        Annotation[][] parameterAnnotationArrays = mMethod.getParameterAnnotations();

        int parameterCount = parameterTypes.length;
        mParameters = new Object[parameterCount];

        Annotation lastParamAnnotation = null;
        if (parameterCount > 0 && parameterAnnotationArrays[parameterCount - 1].length > 0) {
            lastParamAnnotation = parameterAnnotationArrays[parameterCount - 1][0];
        }
        if (hasAnnotationCallback(lastParamAnnotation)) {
            mParameters[parameterCount - 1] = new InvokeWebCallback(requestCode);
            parameterCount--;
        } else if (hasEventListener(lastParamAnnotation)) {
            mParameters[parameterCount - 1] = new EventSourceListener();
            parameterCount--;
        }

        Annotation paramAnnotation = null;
        if (parameterCount > 0) {
            try {
                // Null or empty data gives a null jData, and then every annotated parameter
                // receives null.
                JsonObject jData = GSON.fromJson(data, JsonObject.class);
                for (int i = 0; i < parameterCount; i++) {
                    Class<?> parameter = parameterTypes[i];
                    Annotation[] parameterAnnotations = parameterAnnotationArrays[i];
                    // An unannotated parameter receives the whole raw data string, whatever its
                    // declared type.
                    if (parameterAnnotations == null || parameterAnnotations.length == 0) {
                        mParameters[i] = data;
                        continue;
                    }
                    // Every annotation on the parameter must be Parameter, otherwise
                    // HandlerParseError is thrown. The last one seen supplies the key.
                    for (Annotation annotation : parameterAnnotations) {
                        if (annotation == null) {
                            throw new HandlerParseError("The Annotation Type of the Parameter required!");
                        } else {
                            Class<? extends Annotation> annotationType = annotation.annotationType();
                            if (annotationType != Parameter.class) {
                                throw new HandlerParseError("The Annotation Type of the Parameter can't be " + annotationType.getSimpleName());
                            }
                            paramAnnotation = annotation;
                        }
                    }
                    Parameter annotation = (Parameter) paramAnnotation;
                    String strParamKey = annotation.value();
                    JsonElement jsonElement = null;
                    if (jData != null) {
                        jsonElement = jData.get(strParamKey);
                    }

                    try {
                        // A missing key or a JSON null gives a null argument. Types not listed
                        // below leave the slot null. A char is read as a number, so 65 becomes
                        // 'A'.
                        if (jsonElement == null || jsonElement.toString().equals("null")) {
                            mParameters[i] = null;
                        } else if (parameter == String.class) {
                            mParameters[i] = jsonElement.getAsString();    // Should not use toString()
                        } else if (parameter == boolean.class || parameter == Boolean.class) {
                            mParameters[i] = jsonElement.getAsBoolean();
                        } else if (parameter == JsonObject.class) {
                            mParameters[i] = jsonElement.getAsJsonObject();
                        } else if (parameter == JsonArray.class) {
                            mParameters[i] = jsonElement.getAsJsonArray();
                        } else if (parameter == int.class || parameter == Integer.class) {
                            mParameters[i] = jsonElement.getAsInt();
                        } else if (parameter == long.class || parameter == Long.class) {
                            mParameters[i] = jsonElement.getAsLong();
                        } else if (parameter == double.class || parameter == Double.class) {
                            mParameters[i] = jsonElement.getAsDouble();
                        } else if (parameter == short.class || parameter == Short.class) {
                            mParameters[i] = jsonElement.getAsShort();
                        } else if (parameter == float.class || parameter == Float.class) {
                            mParameters[i] = jsonElement.getAsFloat();
                        } else if (parameter == char.class) {
                            mParameters[i] = (char) jsonElement.getAsShort();
                        } else if (parameter == byte.class) {
                            mParameters[i] = jsonElement.getAsByte();
                        } else if (parameter == Number.class) {
                            mParameters[i] = jsonElement.getAsNumber();
                        }
                    } catch (Exception e) {
                        throw new ParamParseError("param parse error: "
                                + jsonElement.toString() + "can not be cast to" + parameter);
                    }
                }
            } catch (JsonSyntaxException e) {
                throw new HandlerMethodError("params: " + data + " can not is illegal");
            }
        }
    }

    /**
     * A reply is possible only with a callback name that is non-empty and not "undefined", and a
     * non-empty serial number.
     */
    private boolean hasCallBack(String callback, String req_sn) {
        return !TextUtils.isEmpty(callback) && !"undefined".equals(callback) && !TextUtils.isEmpty(req_sn);
    }

    private boolean hasAnnotationCallback(Annotation annotation) {
        return annotation != null && annotation.annotationType() == CallBack.class;
    }

    private boolean hasResponseCallback(Annotation annotation) {
        return annotation != null && annotation.annotationType() == ForResultCallBack.class;
    }

    private boolean hasEventListener(Annotation annotation) {
        return annotation != null && annotation.annotationType() == EventListener.class;
    }

    /**
     * Per-call record holding the serial number echoed as res_sn, whether a reply may be sent, and
     * extra text echoed as ext.
     */
    public class CallbackInfo {
        String resSn;
        boolean hasCallback;
        String addition;

        public CallbackInfo(String resSn, boolean hasCallback, String addition) {
            this.resSn = resSn;
            this.hasCallback = hasCallback;
            this.addition = addition;
        }
    }

}
