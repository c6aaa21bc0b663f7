package app.uri;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Loads http(s) {@link Uri}s using a delegate {@link ModelLoader} that accepts {@link GlideUrl}s.
 *
 * @param <Data> The type of data this loader will provide.
 */
public final class HttpUriLoader<Data> implements ModelLoader<Uri, Data> {
    /**
     * Matched case-sensitively against getScheme(); any other scheme, including null, is not
     * handled.
     */
    public static final Set<String> SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    public final ModelLoader<GlideUrl, Data> httpLoader;

    public HttpUriLoader(ModelLoader<GlideUrl, Data> httpLoader) {
        this.httpLoader = httpLoader;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(
            @NonNull Uri uri, int width, int height, @NonNull Options options) {
        // The whole Uri string, query included, becomes the GlideUrl; size and options pass through
        // unchanged.
        return httpLoader.buildLoadData(new GlideUrl(uri.toString()), width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    /**
     * Load {@link Uri}s using the given loader delegate.
     */
    public static final class HttpUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // This needs a GlideUrl-to-InputStream loader in the registry when the loader is built.
            return new HttpUriLoader<>(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }

    }
}
