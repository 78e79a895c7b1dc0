package com.meizu.hybrid.webview;

/**
 * An offline rewrite rule: URLs (without "scheme:") that start with startWithReg are rewritten to
 * target, by replacement (REPLACE) or with target's $n filled from the regex groups (OVERRIDE).
 */
public class ReplaceRegRule {

    public enum Rule {
        REPLACE, OVERRIDE
    }

    public String startWithReg;
    public String target;
    public Rule rule;

    public ReplaceRegRule(String startWithReg, String target, Rule rule) {
        this.startWithReg = startWithReg;
        this.target = target;
        this.rule = rule;
    }
}
