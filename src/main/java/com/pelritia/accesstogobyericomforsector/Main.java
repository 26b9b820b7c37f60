/*
 * An empty subclass of s3eSplashScreenFix; all behavior is inherited.
 */
package com.pelritia.accesstogobyericomforsector;

import source.android.s3eSplashScreenFix.s3eSplashScreenFix;

public class Main extends s3eSplashScreenFix
{
}
