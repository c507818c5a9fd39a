/*
 * Tests of TrackingWorkspaceActivity install this shadow through @Config and read postedUrl and
 * postedData to see what the activity sent.
 */
package com.lansanor.Activities.Activities;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stands in for the device's WebView in tests: records what is posted and keeps the frame that layout gives. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    String postedUrl;
    String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        // Bytes are decoded with the platform default charset, which is enough for the ASCII
        // form-encoded bodies the tests compare.
        postedData = new String(postData);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Forwards to View's own setFrame, bypassing shadows, so the web view gets real sizes and
        // layout changes such as a shrunken height take effect.
        return Shadow.directlyOn(realView, View.class, "setFrame", ClassParameter.from(int.class, left),
                ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }
}
