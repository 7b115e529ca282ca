/*
 * Base GLSurfaceView renderer that prepares 2:1 panoramic images as OpenGL textures. On surface
 * creation it reads the GPU's maximum texture size and extension list, and decides whether the
 * image can be split across two textures. That choice then sets the size limit used when
 * getTextureBitmap decodes a file into a bitmap. changeTexture checks a file through
 * checkSphereImage, which also loads view angles from the file's XMP data. When isMultiTexture
 * holds, createMultiTexture uploads the bitmap as left and right halves. changeTexture and
 * stopContent only raise flags, and the two bitmap fields are reused and recycled across decode
 * calls.
 */
package com.velralio.view360.lib.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.velralio.view360.lib.entity.Xmp;
import com.velralio.view360.lib.util.XMPUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 情景画像を360度レンダリングするための描画クラスの親クラス.
 *
 */
public abstract class SphereImageRenderer implements GLSurfaceView.Renderer {
    /** リサイズ倍率. */
    private static final int RESIZE_RATE   = 2;
    /** 縮小画像の中継用. */
    private Bitmap scaledDownBitmap      = null;
    /** リサイズ画像の中継用. */
    private Bitmap resizedBitmap         = null;

    /** テクスチャサイズ2048. */
    protected static final int BORDER_WIDTH_SIZE_SINGLE_TEXTURE   = 2048;

    /** テクスチャサイズ4096. */
    protected static final int BORDER_WIDTH_SIZE_MULTI_TEXTURE    = 4096;

    /** THETA Sの最大解像度. */
    protected static final int THETA_S_MAX_RESOLUTION           = 5376;

    /** Viewの縦角度. */
    protected double viewElevationAngle = 0;

    /** Viewの横角度. */
    protected double viewHorizontalAngle = 0;

    /** テクスチャ切替フラグ. */
    protected boolean isTextureChange = false;

    /** マルチテクスチャが設定されたか判断する. */
    protected boolean isMultiTexture = true;

    /** テクスチャを削除するかのフラグ. */
    protected boolean isClearTexture = false;

    /** 最大テクスチャサイズ. */
    protected int[] maxWidth = new int[1];

    /** 元画像の幅. */
    protected int viewOriginalWidth;

    /** 現在のテクスチャ. */
    protected File currentTextureFile;

    /** 作成通知用のリスナー. */
    protected onCreateListener onCreateListener;

    /**
     * GL thread entry point: the GL10 and EGLConfig arguments are ignored, and the work goes to
     * the no-argument overload, which subclasses can extend.
     */
    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        onSurfaceCreated();
    }

    /**
     * SurfaceCreate時のイベント.<br>
     *
     */
    protected void onSurfaceCreated() {
        // 最大テクスチャサイズの取得
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxWidth, 0);
        // maxWidth[0] stays 0 until this runs, so isTextureReduction and the single-texture size
        // limit only give real answers after the surface is created.
        Log.i("THETA_LOG", "Max texture size is " + maxWidth[0]);

        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

        // The split path needs a 4096 limit and non-power-of-two support. For example, the
        // 2688x1344 bitmap built on this path splits into two 1344x1344 halves, and 1344 is not a
        // power of two.
        if (maxWidth[0] >= BORDER_WIDTH_SIZE_MULTI_TEXTURE && extensions.indexOf("GL_OES_texture_npot") != -1) {
            isMultiTexture = true;
            Log.i("THETA_LOG", "MultiTexture Texture is OK!");
        } else {
            isMultiTexture = false;
            Log.i("THETA_LOG", "MultiTexture Texture is not support");
        }
    }

    /**
     * 情景画像が妥当か確認する.
     * @param path 画像のパス
     * @throws DataFormatException 画像形式のエラー
     * @throws IOException 読み込みエラー
     */
    protected void checkSphereImage(final File path) throws DataFormatException, IOException {
        // A null path is accepted silently and leaves the angles and the stored width unchanged.
        if (path == null) {
            return;
        }
        // The angles are reset first, so an image without readable XMP data is shown at zero
        // angles rather than at the previous image's angles.
        viewElevationAngle = 0;
        viewHorizontalAngle = 0;
        // XMP read failures are swallowed, so only the bitmap checks below can reject the file.
        try {
            XMPUtil util = new XMPUtil(path);
            Xmp xmp = util.getXmp();
            if (xmp != null) {
                // 縦角度の取得
                viewElevationAngle = xmp.getPitchDegrees();
                // 横角度の取得
                viewHorizontalAngle = xmp.getRollDegrees();
            }
        } catch (IOException e) {
            // 何もしない
        }

        // A bounds-only decode fills outWidth and outHeight without allocating pixel memory.
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        String filePath = path.getPath();

        //Readable A 360 Degree Image Check
        boolean fileCanRead = path.canRead();
        // An unreadable file fails here with an IOException, before any decode.
        if (!fileCanRead) {
            throw new IOException();
        }
        BitmapFactory.decodeFile(filePath, op);
        double sphereImageRate = 2.0;
        // The width must be exactly twice the height. For example, 5376x2688 gives 2.0 and passes,
        // while 5376x2690 gives about 1.9985 and throws DataFormatException.
        double imageRate = ((double) op.outWidth) / op.outHeight;
        if (imageRate != sphereImageRate) {
            throw new DataFormatException();
        }
        // These are stored only after the ratio check passes; isTextureReduction compares this
        // width with the GPU limit.
        viewOriginalWidth = op.outWidth;
        currentTextureFile = path;
    }

    /**
     * テクスチャ用のBitmapを取得する.<br>
     * 2回目以降の呼び出しの場合、<br>
     * 前回取得時のScaledDown画像、Resized画像のRecycle処理を行う.<br>
     * リサイズ時のサンプルサイズを取得する.<br>
     * サンプルサイズの取得後、画像を元にリサイズを行う.
     * @param imagePath 対象の画像パス
     * @param width 対象の画像の幅
     * @param border テクスチャの限界値
     * @return スケールダウンされたBitmap
     */
    public Bitmap getResizedImage(final String imagePath, final int width, final int border) {
        // リサイズしないといけなくなる際の大きさ
        int divieWidth = width;

        // The width is halved until it fits the border. For example, width 10752 with border 4096
        // goes to 5376 and then to 2688, which gives sampleSize 4 below.
        while (divieWidth > border) {
            divieWidth /= RESIZE_RATE;
        }

        // リサイズ倍率
        int sampleSize = width / divieWidth;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder subsamples by this factor while reading, so the decoded bitmap is already
        // smaller than the source.
        options.inSampleSize = sampleSize;
        Runtime runtime = Runtime.getRuntime();
        long memory = runtime.freeMemory();
        String meminfo = "free memory : " + memory;
        // 2回目以降の呼び出しの場合のRecycle処理
        if (scaledDownBitmap != null) {
            // The previous intermediate bitmap is recycled before the next decode, to release its
            // pixel memory.
            scaledDownBitmap.recycle();
            scaledDownBitmap = null;
        }

        scaledDownBitmap = BitmapFactory.decodeFile(imagePath, options);

        // 2回目以降の呼び出しの場合のRecycle処理
        if (resizedBitmap != null) {
            resizedBitmap.recycle();
            resizedBitmap = null;
        }
        // The output size depends only on border, not on the source. Border 5376 gives 2688x1344,
        // and border 2048 gives 1024x512.
        int newWidth = border / 2;
        int newHeight = newWidth / 2;
        // The returned bitmap is kept in resizedBitmap and recycled on the next call, so a caller
        // must finish with it before decoding again.
        resizedBitmap = Bitmap.createScaledBitmap(scaledDownBitmap, newWidth, newHeight, true);
        return resizedBitmap;
    }

    /**
     * テクスチャを取得する.
     * @param imagePath パス
     * @param width 幅
     * @return bitmap テクスチャ
     */
    protected Bitmap getTextureBitmap(final String imagePath, final int width) {
        // Multi-texture devices use the fixed 5376 limit; other devices use the GPU maximum read
        // in onSurfaceCreated.
        if (isMultiTexture) {
            return getResizedImage(imagePath, width, THETA_S_MAX_RESOLUTION);
        } else {
            return getResizedImage(imagePath, width, maxWidth[0]);
        }
    }

    /**
     * ビットマップをリサイズする.
     * @param path 対象ファイルのパス
     * @param width 対象ファイルの幅
     * @return Bitmap
     */
    public Bitmap getResizedImage(final File path, final int width) {
        int newWidth = width;

        // 画像の大きさを計測
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.getPath(), options);
        int imageWidth = options.outWidth;

        // 画像リサイズを適用するか判断
        int scale = 1;
        if (imageWidth > newWidth) {
            // The scale is the rounded width ratio. For example, a 5376-wide image fitted to 2048
            // gives 2.625, rounded to 3. The decoded bitmap is then scaled to exactly width by
            // width/2.
            scale = Math.round((float) imageWidth / (float) newWidth);
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;

        // Only the intermediate bitmap is recycled here; the scaled bitmap returned below is not
        // stored and is left to the caller.
        if (scaledDownBitmap != null) {
            scaledDownBitmap.recycle();
            scaledDownBitmap = null;
        }
        scaledDownBitmap = BitmapFactory.decodeFile(path.getPath(), options);
        return Bitmap.createScaledBitmap(scaledDownBitmap,
                width, width / 2, true);
    }

    /**
     * 描画するテクスチャを変更する.
     * @param file 変更するテクスチャファイル
     * @throws DataFormatException 画像形式のエラー
     * @throws IOException 読み込みエラー
     */
    public void changeTexture(final File file) throws IOException, DataFormatException {
        // currentTextureFile takes the new file before validation, so it keeps that file even if
        // checkSphereImage throws. In that case isTextureChange is not raised.
        currentTextureFile = file;
        checkSphereImage(file);
        // 画像の変更フラグをたてる
        isTextureChange = true;
    }

    /**
     * 情景画像を削除する.
     */
    public void stopContent() {
        // This only raises a flag; no GL objects are released here.
        currentTextureFile = null;
        // 情景画像を削除
        isClearTexture = true;
    }

    /**
     * テクスチャがリサイズされるか判断する.
     * @return 真偽値
     */
    public boolean isTextureReduction() {
        // Until onSurfaceCreated fills maxWidth, any checked image counts as reduced, because the
        // limit still reads 0.
        return viewOriginalWidth > maxWidth[0];
    }

    /**
     * マルチテクスチャが設定されたか判断する.
     * @return 真偽値
     */
    public boolean isMultiTexture() {
        return isMultiTexture;
    }

    /**
     * リスナーの登録をする.
     * @param listener リスナー
     */
    public void setOnCreateListener(final onCreateListener listener) {
        onCreateListener = listener;
    }

    /**
     * マルチテクスチャを作成する.<br>
     * 画像を左右に分割し、テクスチャユニットを指定しテクスチャオブジェクトを生成する.
     *
     * @param bitmap Bitmap画像
     * @return texture テクスチャオブジェクト
     */
    protected Texture[] createMultiTexture(final Bitmap bitmap) {
        Texture[] texture = new Texture[2];
        // The bitmap is split at width/2. For example, a 2688-wide bitmap gives two 1344-wide
        // halves, bound to texture units 0 and 1.
        Bitmap bmpL = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
        Bitmap bmpR = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0,
                bitmap.getWidth() / 2, bitmap.getHeight());
        texture[0] = new Texture(bmpL, GLES20.GL_TEXTURE0);
        texture[1] = new Texture(bmpR, GLES20.GL_TEXTURE1);
        // Recycling the halves right away relies on the Texture constructor having already
        // uploaded their pixels with texImage2D. The source bitmap is left to the caller.
        bmpL.recycle();
        bmpR.recycle();
        return texture;
    }

    /** 作成完了を通知するリスナー. */
    public interface onCreateListener {
        /** 作成完了を通知する.
         * @param isSuccess 結果 */
        void onCreate(boolean isSuccess);
    }

}
