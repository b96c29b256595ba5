/*
 * Publishes each lifecycle step of the activity into a subject that Rx chains can watch, so a
 * chain ends when a chosen step is reached, and passes every permission result on to the
 * application's shared PermissionChecker.
 */
package com.talmezo.cdiengage.common;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.trello.rxlifecycle.ActivityEvent;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * An action bar activity that publishes its lifecycle events, so subscriptions can be bound to
 * them, and hands permission results to the application's shared PermissionChecker.
 */
public class RxActionBarActivity extends AppCompatActivity {

    /**
     * A BehaviorSubject replays its latest event to each new subscriber, so binding to the step
     * the activity is already in ends the chain at once.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * Completes the observable it is composed with when this activity reaches the given event.
     */
    public <T> Observable.Transformer<T, T> bindUntilEvent(ActivityEvent event) {
        // For example, bindUntilEvent(PAUSE) applied after onResume lets items through until
        // onPause publishes PAUSE.
        return observable -> observable.takeUntil(lifecycleSubject.filter(event::equals));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        // Teardown events go out before super, so bound chains end while the activity is still
        // intact.
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super, which has already handed the result to the activity's own handling.
        CDIEngageApplication.defaultPermissionChecker().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
