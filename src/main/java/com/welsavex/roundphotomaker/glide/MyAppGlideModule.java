package com.welsavex.roundphotomaker.glide;

import android.content.Context;

import com.bumptech.glide.a;
import com.welsavex.base.AppModule;
import com.welsavex.base.ComponentRegistry;
import com.welsavex.base.LoaderFactory;

public final class MyAppGlideModule extends AppModule {

    @Override
    public final void registerComponents(Context context, a glide, ComponentRegistry registry) {
        registry.add(new LoaderFactory(0));
    }
}
