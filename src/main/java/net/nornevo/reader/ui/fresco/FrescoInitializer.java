/*
 * Configures Fresco's image pipeline and starts it. init builds an ImagePipelineConfig with three
 * replacements: a pool factory whose byte buffers live in Java arrays, a decoder over
 * BitmapFactory, and a bitmap factory over Bitmap.createBitmap. It then calls Fresco.initialize.
 * Downloaded bytes are written into a HeapOutputStream and become a HeapByteBuffer;
 * BitmapFactoryDecoder then reads them through an EncodedImage and turns them into a
 * CloseableStaticBitmap. Fresco requires init to run before any drawee view or pipeline call.
 */
package net.nornevo.reader.ui.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferFactory;
import com.facebook.common.memory.PooledByteBufferOutputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.streams.LimitedInputStream;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Starts Fresco with a pipeline that needs none of its native libraries: encoded images are kept
 * in Java byte arrays (not native memory chunks), decoded by BitmapFactory, resized by sampling
 * (not the native JPEG transcoder), and bitmaps are made by Bitmap.createBitmap.
 */
public class FrescoInitializer {
    /**
     * Private, so no instance can be made; only the static init is used.
     */
    private FrescoInitializer() {
    }

    public static void init(Context context) {
        // With downsampling on, the pipeline picks a sample size, which BitmapFactoryDecoder
        // passes to BitmapFactory. Resize-and-rotate for network images is off, so those images
        // are not transcoded.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setPoolFactory(new HeapPoolFactory())
                .setImageDecoder(new BitmapFactoryDecoder())
                .setPlatformBitmapFactory(new JavaBitmapFactory())
                .setDownsampleEnabled(true)
                .setResizeAndRotateEnabledForNetwork(false)
                .build();
        Fresco.initialize(context, config);
    }

    /** Pools as configured by default, but with byte buffers on the Java heap. */
    private static class HeapPoolFactory extends PoolFactory {
        /**
         * A single factory instance serves every call to getPooledByteBufferFactory.
         */
        private final PooledByteBufferFactory byteBufferFactory = new HeapByteBufferFactory();

        HeapPoolFactory() {
            // Pool settings stay at the PoolConfig defaults; only the byte-buffer factory is
            // replaced.
            super(PoolConfig.newBuilder().build());
        }

        @Override
        public PooledByteBufferFactory getPooledByteBufferFactory() {
            return byteBufferFactory;
        }
    }

    private static class HeapByteBufferFactory implements PooledByteBufferFactory {
        @Override
        public PooledByteBuffer newByteBuffer(int size) {
            // A zero-filled array of exactly size bytes.
            return new HeapByteBuffer(new byte[size], size);
        }

        @Override
        public PooledByteBuffer newByteBuffer(InputStream inputStream) throws IOException {
            // Starts with a 16 KB capacity, and the stream grows as more bytes arrive.
            return newByteBuffer(inputStream, 16 * 1024);
        }

        @Override
        public PooledByteBuffer newByteBuffer(byte[] bytes) {
            // The array is cloned, so later changes to the caller's array cannot reach the buffer.
            return new HeapByteBuffer(bytes.clone(), bytes.length);
        }

        @Override
        public PooledByteBuffer newByteBuffer(InputStream inputStream, int initialCapacity) throws IOException {
            // Copies the stream in 16 KB chunks until read returns -1. Read errors propagate as
            // IOException, and the caller keeps responsibility for closing inputStream.
            HeapOutputStream out = new HeapOutputStream(initialCapacity);
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteBuffer();
        }

        @Override
        public PooledByteBufferOutputStream newOutputStream() {
            return new HeapOutputStream(16 * 1024);
        }

        @Override
        public PooledByteBufferOutputStream newOutputStream(int initialCapacity) {
            return new HeapOutputStream(initialCapacity);
        }
    }

    private static class HeapByteBuffer implements PooledByteBuffer {
        /**
         * close sets this to null, and that null is the closed state every accessor checks.
         */
        private byte[] bytes;
        private final int size;

        HeapByteBuffer(byte[] bytes, int size) {
            this.bytes = bytes;
            this.size = size;
        }

        /**
         * Reads the field under the same lock as close; after close, each accessor that goes
         * through here throws ClosedException.
         */
        private synchronized byte[] bytes() {
            if (bytes == null) {
                throw new ClosedException();
            }
            return bytes;
        }

        @Override
        public int size() {
            // Called only for its check, so size fails on a closed buffer just as the reads do.
            bytes();
            return size;
        }

        @Override
        public byte read(int offset) {
            return bytes()[offset];
        }

        @Override
        public void read(int offset, byte[] buffer, int bufferOffset, int length) {
            // An offset or length out of range throws from System.arraycopy.
            System.arraycopy(bytes(), offset, buffer, bufferOffset, length);
        }

        @Override
        public long getNativePtr() {
            // No native memory backs this buffer, so there is no pointer to return.
            throw new UnsupportedOperationException("heap buffer");
        }

        @Override
        public synchronized void close() {
            // Drops the array; closing a second time changes nothing.
            bytes = null;
        }

        @Override
        public synchronized boolean isClosed() {
            return bytes == null;
        }
    }

    private static class HeapOutputStream extends PooledByteBufferOutputStream {
        private final ByteArrayOutputStream out;

        HeapOutputStream(int initialCapacity) {
            // A zero or negative capacity becomes 1, since ByteArrayOutputStream rejects negative
            // sizes.
            out = new ByteArrayOutputStream(Math.max(initialCapacity, 1));
        }

        @Override
        public void write(int b) {
            out.write(b);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) {
            out.write(buffer, offset, count);
        }

        @Override
        public PooledByteBuffer toByteBuffer() {
            // toByteArray copies the data, so the buffer is a snapshot that later writes do not
            // change.
            return new HeapByteBuffer(out.toByteArray(), out.size());
        }

        @Override
        public int size() {
            return out.size();
        }
    }

    /** Decodes the first length bytes of an image with BitmapFactory, at the pipeline's sample size. */
    private static class BitmapFactoryDecoder implements ImageDecoder {
        @Override
        public CloseableImage decode(EncodedImage encodedImage, int length, QualityInfo qualityInfo, ImageDecodeOptions options) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The sample size chosen by the pipeline; for example, 2 keeps every other pixel in
            // each direction, a quarter of the pixels.
            opts.inSampleSize = encodedImage.getSampleSize();
            opts.inPreferredConfig = options.bitmapConfig;
            // LimitedInputStream stops after length bytes, so only the first length bytes reach
            // the decoder.
            InputStream is = new LimitedInputStream(encodedImage.getInputStream(), length);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(is, null, opts);
            } finally {
                // Closed in finally so the stream is released even when decoding throws.
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
            if (bitmap == null) {
                // BitmapFactory returns null for data it cannot decode; throwing reports the
                // failure instead of returning an image with no bitmap.
                throw new IllegalStateException("image could not be decoded");
            }
            // SimpleBitmapReleaser recycles the bitmap when the last reference is closed. The
            // encoded image's rotation angle is passed along with the bitmap.
            return new CloseableStaticBitmap(bitmap, SimpleBitmapReleaser.getInstance(), qualityInfo, encodedImage.getRotationAngle());
        }
    }

    private static class JavaBitmapFactory extends PlatformBitmapFactory {
        @Override
        public CloseableReference<Bitmap> createBitmapInternal(int width, int height, Bitmap.Config config) {
            // Each call makes a new bitmap with no pooling, released the same way as decoded
            // bitmaps.
            return CloseableReference.of(Bitmap.createBitmap(width, height, config), SimpleBitmapReleaser.getInstance());
        }
    }
}
