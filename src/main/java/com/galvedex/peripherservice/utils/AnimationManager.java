/*
 * Plays a frame animation in an ImageView by decoding a list of drawable resources one at a time
 * on a timer. The single shared instance is set up with initDrawableList and into. start then
 * subscribes an RxJava interval that decodes the next frame on an io thread and shows it on the
 * main thread. pause halts decoding and display without ending that subscription, start resumes
 * it, and stopAnimation disposes it. start adds no new subscription while one is stored in the
 * deque.
 */
package com.galvedex.peripherservice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnimationManager {

    /**帧间隔(毫秒)*/
    private long frameInterval;

    private Bitmap currentBitmap;
    private Bitmap nextBitmap;
    private int oneImage;

    private int[] resourceIds;

    /**
     * Index of the next frame to decode; it wraps to 0 after the last frame.
     */
    private int count = 0;

    private int length = 0;
    /**设置显示*/
    private ImageView intoView;

    /**
     * Sampling options measured from the first frame and reused for every frame of the list.
     */
    private BitmapFactory.Options decodeOptions;

    private static AnimationManager sAnimationManager;

    private ConcurrentLinkedDeque<WeakReference<Disposable>> disposableQueue = new ConcurrentLinkedDeque<WeakReference<Disposable>>();

    private AtomicBoolean isPause = new AtomicBoolean(false);

    private AnimationManager(){}

    /**
     * Created on the first call and returned on every later one, so the frame list, interval and
     * target view are shared by all callers.
     */
    public static AnimationManager getInstance(){
        if (sAnimationManager == null){
            sAnimationManager = new AnimationManager();
        }
        return sAnimationManager;
    }

    /**
     * frameInterval and resourceIds are stored before the empty check, so a failed call has already replaced
     * them. Resetting count makes the next tick recompute decode options.
     */
    public AnimationManager initDrawableList(long frameInterval, int... resourceIds){
        this.frameInterval = frameInterval;
        this.resourceIds = resourceIds;
        count = 0;

        if (resourceIds.length == 0){
            throw new RuntimeException("不能是空数组");
        }
        oneImage = resourceIds[0];
        length = resourceIds.length;
        return this;
    }

    public AnimationManager into(ImageView intoView){
        this.intoView = intoView;
        return this;
    }

    /**
     * The sample size is the larger of the whole-number ratios of image size to screen size. A
     * 2160x3840 image on a 1080x1920 screen gives 2 on both axes, so frames decode at half size.
     * An image smaller than the screen gives 0, which BitmapFactory treats as 1.
     */
    private BitmapFactory.Options getOptions(Integer resourceId){

        BitmapFactory.Options  options = new BitmapFactory.Options();
        // 只加载图片尺寸存到options中，不加载到内存
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(intoView.getResources(), resourceId, options);

        // 监听当前机型分辨率  再获取压缩比例
        int width = options.outWidth;
        int height = options.outHeight;
        int heightSampleSize = height / getScreenHeight(intoView.getContext());
        int widthSampleSize = width / getScreenWidth(intoView.getContext());

        int sampleSize = Math.max(widthSampleSize,heightSampleSize);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;


        return options;
    }

    public static int getScreenWidth(Context context){
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context){
        return context.getResources().getDisplayMetrics().heightPixels;
    }



    public synchronized void start() {

        // Clearing the pause flag first lets start resume a paused animation, even though the
        // existing subscription makes it return early.
        isPause.set(false);

        if (disposableQueue.size() > 0){
            return;
        }

        Log.i("njm","创建次数");

        // Ticks come every frameInterval ms. Decoding runs on an io thread and setImageBitmap runs on the
        // main thread.
        disposableQueue.add(new WeakReference<Disposable>(Observable.interval(frameInterval, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .map(new Function<Long, Boolean>() {
                    @Override
                    public Boolean apply(Long aLong) throws Exception {


                        if (!isPause.get()) {
                            // The list is read once per tick, and count is kept inside it, since
                            // initDrawableList may swap in a shorter list meanwhile.
                            int[] resourceIds = AnimationManager.this.resourceIds;
                            if (count >= resourceIds.length) {
                                count = 0;
                            }

                            if (count == 0) {
                                decodeOptions = getOptions(resourceIds[0]);
                            }


                            // Every frame uses the options measured on the first one, so frames of
                            // other sizes are scaled by the same factor.
                            nextBitmap = BitmapFactory.decodeResource(intoView.getResources(), resourceIds[count], decodeOptions);

                            // If a frame fails to decode, the previous bitmap stays as
                            // currentBitmap and is shown again.
                            if (nextBitmap != null) {
                                currentBitmap = nextBitmap;
                            }


                            count++;

                            // With three frames the ticks decode 0, 1, 2 and then 0 again, and
                            // that return to 0 also recomputes decodeOptions.
                            if (count >= resourceIds.length) {
                                count = 0;
                            }

                        }
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                        // The pause flag is read again because pause may be called between
                        // decoding on the io thread and this main-thread callback.
                        if (!isPause.get() && intoView.getContext() != null) {
                            intoView.setImageBitmap(currentBitmap);
                        }
                    }
                })));




    }

    public void pause(){
        isPause.set(true);
    }

    public void stopAnimation(){
        try {
            // Only the oldest stored subscription is disposed and removed, which lets a later
            // start create a new one. With the deque empty, getFirst throws NoSuchElementException
            // and the call does nothing.
            disposableQueue.getFirst().get().dispose();
            disposableQueue.removeFirst();
        } catch (NoSuchElementException e){

        }

    }
}
