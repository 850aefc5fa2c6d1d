package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng social SDK's service factory, under the name the app calls it by:
 * a(descriptor) gives a social service that does nothing.
 */
public class a_2 {

	public static UMSocialService a(String descriptor) {
		return new UMSocialService() {
		};
	}
}
