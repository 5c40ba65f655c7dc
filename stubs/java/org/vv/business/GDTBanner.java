/*
 * Stand-in for the ad banner of an ad service, which is not rebuilt here. It takes the activity
 * that creates it and shows no ad.
 */
package org.vv.business;

import android.app.Activity;

public class GDTBanner {

    public GDTBanner(Activity activity) {
    }
}
