/*
 * Registers a single WebView property named url, read through getUrl and written through loadUrl,
 * with strings passed through unconverted.
 */
package com.apptimize;

import android.webkit.WebView;

/**
 * Properties of web views: the page they load.
 */
final class WebModule {
    private WebModule() {
    }

    static void install(PropertyRegistry registry) {
        registry.register(new ViewProperty<WebView, String, String>("url",
                new SetterBinding<String, WebView>(WebView.class, "getUrl", "loadUrl", String.class),
                new SameTypeConverter<String>(String.class)));
    }
}
