package com.welsavex.roundphotomaker.glide;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.welsavex.base.AppModule;
import com.welsavex.base.LoaderFactory;

import java.io.InputStream;

public final class MyAppGlideModule extends AppModule {

    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        registry.prepend(Uri.class, InputStream.class, new LoaderFactory(0));
    }
}
