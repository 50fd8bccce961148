package com.twitter.android;

/**
 * Type of DealershipApplication.twitterApp; nothing creates or reads one.
 */
public class TwitterApp {
}
