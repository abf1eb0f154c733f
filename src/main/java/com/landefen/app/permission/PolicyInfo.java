package com.landefen.app.permission;

import java.io.Serializable;

/**
 * Serializable bundle of texts for the privacy dialog; links may be null.
 */
public class PolicyInfo implements Serializable {

    // 标题
    public String title;

    // 正文
    public String text;

    // app 名的占位符
    public String replaceHolder;

    // 隐私政策
    public String privacyPolicyText;

    // 用户协议
    public String userAgreementText;

    // 挽留文案
    public String retentionText;

    // 未成年人隐私政策说明
    public String teenagerText;

    // 隐私政策摘要
    public String privacySummaryText;

    // 隐私政策链接
    public String privacyPolicyLink;

    // 用户协议链接
    public String userAgreementLink;

    // app 名的占位符
    public String appNameHolder;

    // 请求动态权限的补充文案
    public String supplementText;
}
