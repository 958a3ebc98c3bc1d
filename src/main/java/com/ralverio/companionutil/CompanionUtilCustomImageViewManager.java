/*
 * Builds background images that fill the screen from drawable resources and caches them as PNG
 * files in app-private storage, one per orientation and resource ID. Each PNG has a matching
 * ".ver" file that holds the version number. getDrawable first asks getStoredImage for a cached
 * PNG, which is accepted only when its stored version is not below VERSION. On a miss, createImage
 * decodes the resource, crops it, scales it to the display height less a status bar allowance,
 * writes both files, and the cache is read again. initialize must run before getDrawable, because
 * every step reads the stored Context, and isReady tells whether it has.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public enum CompanionUtilCustomImageViewManager {
    INSTANCE;
	/** 読みこみ最終バージョン */
	private static final float VERSION = 0.25f;
	
	/** ステータスバーの高さ(デフォルトの時) */
	private static final int STATUS_BAR_DP = 25;
	
	/** タグ */
	private static final String TAG = CompanionUtilCustomImageViewManager.class.getSimpleName();

	/**
	 * Null until initialize is called; isReady checks exactly this field.
	 */
	private Context mContext;
	
	/** 初期化
	 * @param context Context
	 */
	public void initialize(Context context) {
		CompanionUtilLogUtil.i(TAG, "initialize");
		mContext = context;
	}
	
	public boolean isReady() {
		return mContext != null;
	}
	
	public Drawable getDrawable(final int resId) {
    	// A null result means the resource could not be decoded as a bitmap or the cache could not
    	// be written, because the second lookup then still misses.
    	Drawable drawable = getStoredImage(resId, VERSION);
        if (drawable == null) {
            createImage(resId, VERSION);
            drawable = getStoredImage(resId, VERSION);
        }
        return drawable;
	}

	/**
	 * The PNG is decoded before the version is read, so it is decoded even when the version check
	 * later rejects it. A missing file, an empty or non-numeric .ver file, or any other exception
	 * is logged and gives null, which getDrawable treats as a miss.
	 */
	private Drawable getStoredImage(final int resId, final float version) {
    	Drawable drawable = null;
        
        String resourceFileName = resourceFileName(resId, version);
        try {
            InputStream inputStream = mContext.openFileInput(resourceFileName + ".png");
            Drawable imageDrawable = Drawable.createFromStream(inputStream,"");
            inputStream.close();
            // The same variable is reused for the second file; the first stream was closed just
            // above.
            inputStream = mContext.openFileInput(resourceFileName + ".ver");
                
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String verStr = br.readLine();
            
            inputStream.close();
                
            final float fileVer = Float.parseFloat(verStr );
            // A file written as 0.25 passes while VERSION is 0.25; if VERSION were raised to 0.3,
            // the same file would fail and null would be returned.
            if (fileVer < version) {
                // Version Check false
            } else {
                CompanionUtilLogUtil.i(TAG, "getStoredImage(): " + resourceFileName);
                drawable = imageDrawable;
            }
        }catch(final FileNotFoundException ffe) {
            CompanionUtilLogUtil.i(TAG, "getStoredImage():FileNotFound ");
        } catch (final IOException ioe) {
            CompanionUtilLogUtil.e(TAG, "getStoredImage():IOException " + ioe.getMessage());
            
        }catch (final Exception e) {
            CompanionUtilLogUtil.e(TAG, "getStoredImage():" + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        return drawable;
    }

	private String resourceFileName(final int resId, final float version) {
		 // The version argument does not enter the name, because it is tracked in the separate
		 // .ver file. The prefix keeps portrait and landscape caches apart; resource 123 in
		 // portrait becomes "Port123".
		 return (CompanionUtilAdjustUtil.isLandscape(CompanionUtilAdjustUtil.getDisplay(mContext))? "Land" : "Port")
		            + resId;
    }
    
	/** 再カスタマイズ処理
     * ディスプレイが回転された場合に再カスタマイズ処理
     * @param resId 背景画像のリソースID
     * @param version バージョン
     * @return void
     */
    private void createImage(int resId, final float version) {
        FileOutputStream stream = null;
        try {
        	String resourceFileName = resourceFileName(resId, version);
        	
            /* ディスプレイ取得 */
            final float density = mContext.getResources().getDisplayMetrics().density;
            // Status bar allowance in pixels; it is taken off the height so the image fits the
            // area below the bar.
            final int statusH = (int)(STATUS_BAR_DP * density);
            
            final float hardDisplayW = CompanionUtilAdjustUtil.getDisplayWidth(mContext);
            final float hardDisplayH = CompanionUtilAdjustUtil.getDisplayHeight(mContext) - statusH;
            
            float scaleW = 1.0f;
            float scaleH = 1.0f;
            float scale = 1.0f;

            int targetWidth = 0;
            int targetHeight = 0;
            
            /* 余白カット */
            int left = 0;
            int specialW = 0; // 特別区画幅
            
            // Sample:Option
            BitmapFactory.Options sampleOpt = new BitmapFactory.Options();
            // This first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            sampleOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), resId, sampleOpt);
            
            CompanionUtilLogUtil.i(TAG, "Hard w:" + hardDisplayW + " h:" + hardDisplayH + " BG w:" + sampleOpt.outWidth + " h:" + sampleOpt.outHeight);
            
            // Ratio of image size to target size on each axis; a 2160x3840 image on a 1080x1870
            // target gives scaleW 2.0 and scaleH about 2.05.
            scaleW = sampleOpt.outWidth / hardDisplayW;
            scaleH = sampleOpt.outHeight / hardDisplayH;

            /* ビットマップ取得 */
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // getRoundDownPower2 returns a value strictly below the smaller ratio (1 at least), so
            // the sampled bitmap stays larger than the target on both axes. In the example above,
            // 2.0 gives a sample size of 1.
            options.inSampleSize = getRoundDownPower2( Math.min(scaleW, scaleH) ); // 画像を1/xで取得
            options.inJustDecodeBounds = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // 21未満の場合にのみ必要
                options.inPurgeable = true;
            }
            // Non-bitmap drawables decode to null here and are handled just below.
            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), resId, options);
            if (bmp == null) {
                // Not a bitmap (a shape, selector or vector): nothing is stored, and the view keeps
                // the drawable it has.
                CompanionUtilLogUtil.e(TAG, "getCreateImage():not a bitmap " + resId);
                return;
            }
            float bmpW = bmp.getWidth();
            float bmpH = bmp.getHeight();
            
            CompanionUtilLogUtil.i(TAG, "scale w:" + scaleW + " h:" + scaleH + " scale:" + Math.min(scaleW, scaleH) + " Sample:" + options.inSampleSize + " Bmp w:" + bmpW + " h:" + bmpH);
            
            // リサイズ
            scaleW = hardDisplayW / bmpW;
            scaleH = hardDisplayH / bmpH;
            // Taking the larger ratio makes the scaled image cover the target on both axes; the
            // excess along one axis is cropped next.
            scale = Math.max(scaleW, scaleH);
            
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
                
            CompanionUtilLogUtil.i(TAG, "Matrix scale w:" + scaleW + " h:" + scaleH + " scale:" + Math.max(scaleW, scaleH));

            /* 左右中央揃え・上端基準でトリミング */
            if (scaleW > scaleH) {
                targetWidth = bmp.getWidth();
                targetHeight = (int) (hardDisplayH / scale);
            } else {
                targetHeight = bmp.getHeight();
                targetWidth = (int) (hardDisplayW / scale);
            }
            specialW = targetWidth;
            // In the first branch targetWidth equals the bitmap width, so left is 0 and only the
            // bottom is cut.
            left = (int) (bmpW - specialW) / 2;
            bmp = Bitmap.createBitmap(bmp, left, 0, targetWidth, targetHeight, null, false);

            
            CompanionUtilLogUtil.i(TAG, "Cut w:" + targetWidth + " h:" + targetHeight + " scale:" + scale + " Bmp w:" + bmp.getWidth() + " h:" + bmp.getHeight());
            
            // The crop is scaled to the exact target size; the float target sizes are truncated to
            // whole pixels.
            bmp = Bitmap.createScaledBitmap(bmp, (int)hardDisplayW, (int)hardDisplayH, true);
                        
            CompanionUtilLogUtil.i(TAG, "Bmp(scaled) w:" + bmp.getWidth() + " h:" + bmp.getHeight());
            
            
            // MODE_PRIVATE replaces any existing file of the same name, so a stale image for this
            // orientation and resource is overwritten.
            stream = mContext.openFileOutput(resourceFileName + ".png", Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            
            if (!bmp.isRecycled()) {
                // The final scaled bitmap is not used after compressing, so its pixel memory is
                // released here.
                bmp.recycle();
            }
            
            stream = mContext.openFileOutput(resourceFileName + ".ver", Context.MODE_PRIVATE);           
            // The float is written as its decimal string, for example "0.25", which getStoredImage
            // reads back with Float.parseFloat.
            String verStr = ""+version;
            stream.write(verStr.getBytes());
            stream.close();
            CompanionUtilLogUtil.i(TAG, "getCreateImage():Create New StoreImage " + resourceFileName);
                
        }catch (final IOException ioe) {
            // Only logged; getDrawable's second lookup then decides what the caller gets.
            CompanionUtilLogUtil.e(TAG, "getCreateImage():IOException" + ioe.getMessage());
            
        }
    }
    
    /**
     * Returns the largest power of two strictly below num, with a floor of 1. Traces: 3 gives 2;
     * 4.0 also gives 2, because the loop stops at shift 4; 2 gives 1; 0.5 gives 1.
     */
    public static int getRoundDownPower2(final float num) {
        int shift = 1;
        while ( num > (shift) ) {
            shift = shift << 1;
        }
        return Math.max(1, shift >> 1); //1以下なら1
    }
	
	
	
	
}
