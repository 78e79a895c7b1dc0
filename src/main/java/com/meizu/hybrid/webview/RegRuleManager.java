/*
 * Keeps one process-wide list of URL rewrite rules, parsed from JSON shaped like
 * {"routes":[{"regex":…,"result":…,"rule":"replace"|"override"}]}. WebViewClientWrap reads this
 * same list object for every offline request and may seed it with its own rules when it is empty.
 * Updates clear and refill that list object rather than swapping it, so every holder sees new
 * rules without fetching the list again.
 */
package com.meizu.hybrid.webview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegRuleManager {

    private static final String JSON_REG_ROUTES_KEY = "routes";
    private static final String JSON_REG_REGEX_KEY = "regex";
    private static final String JSON_REG_RESULT_KEY = "result";
    private static final String JSON_REG_RULE_KEY = "rule";
    private static final String JSON_REG_RULE_OVERRIDE = "override";
    private static final String JSON_REG_RULE_REPLACE = "replace";

    private List<ReplaceRegRule> mRegRuleList;

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built instance.
     */
    private static volatile RegRuleManager sRegRuleManager = null;

    private RegRuleManager() {
        mRegRuleList = new ArrayList<ReplaceRegRule>();
    }

    public static RegRuleManager getInstance() {
        if(sRegRuleManager == null) {
            synchronized (RegRuleManager.class) {
                if(sRegRuleManager == null) {
                    sRegRuleManager = new RegRuleManager();
                }
            }
        }
        return sRegRuleManager;
    }

    /**
     * Returns the live list, not a copy. WebViewClientWrap adds entries to it directly.
     */
    public List<ReplaceRegRule> getRegRuleList() {
        return mRegRuleList;
    }

    /**
     * A parse failure or an empty "routes" array leaves the current rules untouched. Otherwise the
     * whole set is replaced in place.
     */
    public void initOrUpdateRegRuleList(String json) {
        List<ReplaceRegRule> replaceRegRules = parseJson2RegRuleList(json);
        if(replaceRegRules == null || replaceRegRules.size() == 0) {
            return;
        }
        mRegRuleList.clear();
        mRegRuleList.addAll(replaceRegRules);
    }

    /**
     * A JSONException on any entry, such as a missing key or a non-string value, discards the
     * whole batch and returns null, not just the bad entry. A "rule" value other than "replace" or
     * "override" leaves rule null but keeps the entry. If such an entry's regex matches, it still
     * ends rule matching without rewriting the URL.
     */
    private List<ReplaceRegRule> parseJson2RegRuleList(String json) {
        List<ReplaceRegRule> replaceRegRules = null;
        try {
            JSONObject jsonConfig = new JSONObject(json);
            replaceRegRules = new ArrayList<ReplaceRegRule>();
            JSONArray jsonRegRules = jsonConfig.getJSONArray(JSON_REG_ROUTES_KEY);

            int len = jsonRegRules.length();

            for(int i = 0; i < len; i++) {
                JSONObject jsonRegRule = jsonRegRules.getJSONObject(i);
                String startWith = jsonRegRule.getString(JSON_REG_REGEX_KEY);
                String target = jsonRegRule.getString(JSON_REG_RESULT_KEY);
                String ruleStr = jsonRegRule.getString(JSON_REG_RULE_KEY);
                ReplaceRegRule.Rule rule = null;
                if(ruleStr.equals(JSON_REG_RULE_REPLACE)) {
                    rule = ReplaceRegRule.Rule.REPLACE;
                } else if(ruleStr.equals(JSON_REG_RULE_OVERRIDE)) {
                    rule = ReplaceRegRule.Rule.OVERRIDE;
                }

                ReplaceRegRule replaceRegRule = new ReplaceRegRule(startWith, target, rule);
                replaceRegRules.add(replaceRegRule);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            replaceRegRules = null;
        }

        return replaceRegRules;
    }

}
