/*
 * Adds nothing to ActivationActivity and only gives it another activity name.
 */
package com.quadaren.mobile.activity;

public class HomeActivity extends ActivationActivity { }
