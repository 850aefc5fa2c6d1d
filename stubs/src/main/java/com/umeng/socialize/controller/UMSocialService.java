package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng social SDK's UMSocialService (the SDK is served by no registry here):
 * the app only keeps one, so it has no members.
 */
public interface UMSocialService {
}
