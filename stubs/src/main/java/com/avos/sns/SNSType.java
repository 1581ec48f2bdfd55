package com.avos.sns;

/**
 * Stand-in for LeanCloud SNS's platforms (the SNS SDK is not served by any registry).
 */
public enum SNSType {
    AVOSCloudSNSQQ("qq"), AVOSCloudSNSSinaWeibo("weibo");

    final String platform;

    SNSType(String platform) {
        this.platform = platform;
    }
}
