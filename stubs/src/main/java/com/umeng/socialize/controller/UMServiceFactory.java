package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng social SDK's UMServiceFactory: getUMSocialService(descriptor) gives a
 * social service that does nothing.
 */
public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService() {
		};
	}
}
