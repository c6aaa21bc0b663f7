/*
 * Glide model loader for local Uris. handles accepts the file, android.resource and content
 * schemes, and buildLoadData pairs a cache key made from the Uri with a fetcher supplied by a
 * DataOpener. Each of the three nested factories is both the ModelLoaderFactory and the
 * DataOpener, so build hands the factory itself to the loader, and buildFetcher later picks the
 * Glide fetcher for its data type: input stream, parcel file descriptor or asset file descriptor.
 * All three read through the ContentResolver given at construction.
 */
package app.uri;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * A {@link ModelLoader} for converting file, android.resource and content {@link android.net.Uri}s
 * to specific data types using provided {@link DataOpener}s.
 *
 * @param <Data> The type of data that will be obtained for the given {@link
 *               android.net.Uri}.
 */
public final class ContentUriLoader<Data> implements ModelLoader<Uri, Data> {

    /**
     * Matching is an exact string lookup, so a null scheme or one in a different case, such as
     * FILE, is not handled.
     */
    public static final Set<String> SCHEMES =
            Collections.unmodifiableSet(
                    new HashSet<>(Arrays.asList("file", "android.resource", "content")));

    /**
     * Supplies a fetcher for each Uri; in this file it is always the factory that built the
     * loader.
     */
    public final DataOpener<Data> opener;

    /**
     * Lets one loader class serve several data types by deferring only the creation of the
     * fetcher.
     */
    public interface DataOpener<Data> {
        DataFetcher<Data> buildFetcher(Uri uri);
    }

    public ContentUriLoader(DataOpener<Data> opener) {
        this.opener = opener;
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
        // Width, height and options are ignored here; the source key depends on the Uri alone.
        return new ModelLoader.LoadData<>(new ObjectKey(uri), opener.buildFetcher(uri));
    }

    /**
     * Factory for loading {@link InputStream}s from content {@link android.net.Uri}s.
     */
    public static final class StreamFactory implements ModelLoaderFactory<Uri, InputStream>, DataOpener<InputStream> {
        public final ContentResolver resolver;

        public StreamFactory(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The multiFactory is not used, because no other loader is needed.
            return new ContentUriLoader<>(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher<InputStream> buildFetcher(Uri uri) {
            // Opens the Uri as an InputStream through the resolver.
            return new StreamLocalUriFetcher(resolver, uri);
        }
    }

    /**
     * Factory for loading {@link ParcelFileDescriptor}s from content {@link android.net.Uri}s.
     */
    public static final class ParcelFileDescriptorFactory
            implements ModelLoaderFactory<Uri, ParcelFileDescriptor>, DataOpener<ParcelFileDescriptor> {
        public final ContentResolver resolver;

        public ParcelFileDescriptorFactory(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public ModelLoader<Uri, ParcelFileDescriptor> build(
                @NonNull MultiModelLoaderFactory multiFactory) {
            return new ContentUriLoader<>(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher<ParcelFileDescriptor> buildFetcher(Uri uri) {
            // Opens the Uri as a ParcelFileDescriptor through the resolver.
            return new FileDescriptorLocalUriFetcher(resolver, uri);
        }
    }

    /**
     * Factory for loading {@link AssetFileDescriptor}s from content {@link android.net.Uri}s.
     */
    public static final class AssetFileDescriptorFactory
            implements ModelLoaderFactory<Uri, AssetFileDescriptor>, DataOpener<AssetFileDescriptor> {
        public final ContentResolver resolver;

        public AssetFileDescriptorFactory(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public ModelLoader<Uri, AssetFileDescriptor> build(
                @NonNull MultiModelLoaderFactory multiFactory) {
            return new ContentUriLoader<>(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher<AssetFileDescriptor> buildFetcher(Uri uri) {
            // Opens the Uri as an AssetFileDescriptor through the resolver.
            return new AssetFileDescriptorLocalUriFetcher(resolver, uri);
        }
    }
}
