package com.dratazo.shanwoxing.account;

/**
 * About us: the project holds no more about its makers than about the app, so it shows the same.
 */
public class AboutUsActivity extends AboutAppActivity {
}
