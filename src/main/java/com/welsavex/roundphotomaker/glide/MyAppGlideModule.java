/*
 * Registers a UriLoader stream factory built on the app's ContentResolver ahead of Glide's
 * existing loaders, so Uri models are first opened as InputStreams through that resolver.
 */
package com.welsavex.roundphotomaker.glide;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.UriLoader;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        registry.prepend(Uri.class, InputStream.class, new UriLoader.StreamFactory(context.getContentResolver()));
    }
}
