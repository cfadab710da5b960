package com.galvedex.peripherservice.scannerstatus;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * One-shot delays: doNext runs once on the main thread after the given milliseconds.
 */
public class RxTimerUtil {

    public interface IRxNext {
        void doNext(long number);
    }

    public static void timer(long milliseconds, final IRxNext next) {
        Observable.timer(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long number) {
                        next.doNext(number);
                    }
                });
    }
}
