/*
 * Holds one award's id, name, type, content data and source, either passed in directly or read
 * from Intent extras under fixed keys. The Intent constructor reads each extra and only logs when
 * one is missing: an id of -1 or an empty name or type gets an error log, and empty content or
 * source gets a warning. No object is rejected, so a missing extra reaches callers through the
 * getters as -1 or null.
 */
package meizu.sdk.compaign;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * 奖励具体值封装类
 * <ul>
 *  <li>{@link #getAwardId}</li>
 *  <li>{@link #getAwardName}</li>
 *  <li>{@link #getAwardType}</li>
 *  <li>{@link #getAwardData}</li>
 *  <li>{@link #getAwardSource}</li>
 * </ul>
 */
public class CompaignAward {

    /**
     * Default returned by getLongExtra when USER_AWARD_ID is absent; the constructor compares
     * against it to log the miss.
     */
    private static final long INVALID_ID = -1L;
    /**
     * Intent extra keys read by the Intent constructor; a sender must put the values under exactly
     * these names.
     */
    private static final String PARAM_USER_AWARD_ID = "USER_AWARD_ID";
    private static final String PARAM_AWARD_NAME = "AWARD_NAME";
    private static final String PARAM_AWARD_TYPE = "AWARD_TYPE";
    private static final String PARAM_AWARD_CONTENT = "AWARD_CONTENT";
    //获奖来源
    private static final String PARAM_AWARD_SOURCE = "AWARD_SOURCE";

    //获奖标识
    private long mAwardId;
    //获奖名字
    private String mAwardName;
    //获奖类型
    private String mAwardType;
    //获奖单元数据
    private String mAwardData;
    //获奖来源
    private String mAwardSource;

    /**
     * Stores the values as given, without any of the checks or logging that the Intent constructor
     * does.
     */
    public CompaignAward(long id, String name, String type, String data, String awardSource) {
        mAwardId = id;
        mAwardName = name;
        mAwardType = type;
        mAwardData = data;
        mAwardSource = awardSource;
    }

    public CompaignAward(Intent intent) {
        if (intent == null) {
            Log.e("CompaignSDK", "AwardEntity: initial intent can't be null");
        }
        mAwardId = intent.getLongExtra(PARAM_USER_AWARD_ID, INVALID_ID);
        if (mAwardId == INVALID_ID) {
            Log.e("CompaignSDK", "AwardEntity: initial mAwardId is invalid");
        }
        mAwardName = intent.getStringExtra(PARAM_AWARD_NAME);
        if (TextUtils.isEmpty(mAwardName)) {
            Log.e("CompaignSDK", "AwardEntity: initial mAwardName is invalid");
        }
        mAwardType = intent.getStringExtra(PARAM_AWARD_TYPE);
        if (TextUtils.isEmpty(mAwardType)) {
            Log.e("CompaignSDK", "AwardEntity: initial mAwardType is invalid");
        }
        // Missing content only warns rather than errors, so an award with no unit data is treated
        // as acceptable.
        mAwardData = intent.getStringExtra(PARAM_AWARD_CONTENT);
        if (TextUtils.isEmpty(mAwardData)) {
            Log.w("CompaignSDK", "AwardEntity: initial mAwardData is empty");
        }
        mAwardSource = intent.getStringExtra(PARAM_AWARD_SOURCE);
        if (TextUtils.isEmpty(mAwardSource)) {
            Log.w("CompaignSDK", "AwardEntity: initial mAwardSource is empty");
        }
    }

    public long getAwardId() {
        return mAwardId;
    }

    public String getAwardName() {
        return mAwardName;
    }

    public String getAwardType() {
        return mAwardType;
    }

    public String getAwardData() {
        return mAwardData;
    }

    public String getAwardSource() {
        return mAwardSource;
    }
}
